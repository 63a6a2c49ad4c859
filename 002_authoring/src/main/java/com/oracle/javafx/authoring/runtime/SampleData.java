/*
 * Fills JavaFX list, tree, table and chart controls with placeholder content at design time, and
 * later removes only what it added. showHideSampleDataRecursively walks a component tree with
 * SampleDataVisitor, whose visit method picks a handler by control type. When showing, empty
 * controls get Lorem-ipsum text, a generated tree, or random chart values. When hiding, the
 * handlers strip only entries that are recognisable as samples, either by their marker type
 * (SampleDataString, SampleDataStringProperty, SampleDataStringFactory) or by a name taken from
 * the lorem array. A failure on one control is recorded and logged while the walk goes on, and it
 * is rethrown once at the end. Static counters in the nested helpers are shared, so successive
 * samples keep cycling through the text.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.relation.ComponentIndexedReference;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.util.Utils;

import static com.oracle.javafx.authoring.util.Utils.*;

import java.util.Arrays;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.BubbleChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.ScatterChart;
import javafx.scene.chart.StackedAreaChart;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Color;
import javafx.scene.shape.CircleBuilder;
import javafx.scene.shape.RectangleBuilder;

/**
 * Sample data to visualize at design time.
 */
public class SampleData {
    
    /**
     * Only static members are used; the assert flags any construction when assertions are enabled.
     */
    private SampleData() {
        assert false;
    }
    
    
    // ============ sample data

        
    private static final String[] lorem = new String[] {
        "Lorem ipsum ", 
        "dolor sit amet, ", 
        "consectetur adipiscing elit. ", 
        "Donec eu justo ", 
        "at tortor porta ", 
        "commodo nec vitae magna. ", 
        "Maecenas tempus ", 
        "hendrerit elementum. ", 
        "Nam sed mi ", 
        "a lorem tincidunt ", 
        "luctus sed non sem. ", 
        "Aliquam erat volutpat. ", 
        "Donec tempus egestas ", 
        "libero a cursus. ", 
        "In lectus nunc, ", 
        "dapibus vel suscipit vel, ", 
        "faucibus eget justo. ", 
        "Aliquam erat volutpat. ", 
        "Nulla facilisi. ", 
        "Donec at enim ipsum, ", 
        "sed facilisis leo. ", 
        "Aliquam tincidunt ", 
        "adipiscing euismod. ", 
        "Sed aliquet eros ", 
        "ut libero congue ", 
        "quis bibendum ", 
        "felis ullamcorper. ", 
        "Vestibulum ipsum ante, ", 
        "semper eu sollicitudin rutrum, ", 
        "consectetur a enim. ", 
        "Ut eget nisl sed turpis ", 
        "egestas viverra ", 
        "ut tristique sem. ", 
        "Nunc in neque nulla. "
    };

    /**
     * Fill colours for tree item graphics, chosen by index modulo 4.
     */
    private static final Color[] colors = new Color[] {
        Color.AZURE,
        Color.CHARTREUSE, 
        Color.CRIMSON,
        Color.DARKCYAN
    };

    
    
    /**
     * Item type for list and tree samples; visitList and visitTree recognise their own entries by
     * this class, and toString supplies the displayed text.
     */
    public static class SampleDataString {
        String str;
        public SampleDataString() {
            this("Lorem ipsum");
        }
        public SampleDataString(String str) {
            this.str = str;
        }
        public String getStr() {
            return str;
        }
        public void setStr(String str) {
            this.str = str;
        }
        public String toString() {
            return str;
        }
        
    }
    
    /**
     * Row type for table samples; SampleDataStringFactory reaches its text through strProperty.
     */
    public static class SampleDataStringProperty {
        
        private static int where = 0;
        int at;
        
        /**
         * Hands out start offsets 0, 5, 10, ... from a static counter shared by all instances, so
         * consecutive rows begin on different fragments.
         */
        static int where() {
            int res = where;
            where = where + 5;
            return res;
        }
        
        public SampleDataStringProperty() {
            this(where());
        }
        
        public SampleDataStringProperty(int at) {
            this.at = at;
            // The overridden get and getValue return lorem[at] and then advance at, so each read
            // yields the next fragment. For example, at = 5 returns "commodo nec vitae magna. "
            // and then lorem[6], wrapping after index 33 because the array has 34 entries.
            str = new SimpleStringProperty(lorem[at % (lorem.length) ]) {
                public String get() {
                    return lorem[SampleDataStringProperty.this.at++ % (lorem.length) ];
                }
                public String getValue() {
                    return lorem[SampleDataStringProperty.this.at++ % (lorem.length) ];
                }
                
            };
        }
        private final SimpleStringProperty str;
        
        public ObservableValue<String> strProperty() {
            return str;
        }
        public String getStr() {
            return str.get();
        }
        public String toString() {
            // Reads the same index without advancing it, so it shows the fragment the next get
            // would return.
            return lorem[at % (lorem.length) ];
        }
        
    }
    
    /**
     * A PropertyValueFactory for property "str", which uses strProperty when it exists and
     * otherwise getStr. Its class doubles as a marker, so hiding clears only the factories that
     * this code installed.
     */
    public static class SampleDataStringFactory extends PropertyValueFactory<Object, Object> {
        public SampleDataStringFactory() {
            super("str");
        }
    }

    
    
    // ============= PieChart.Data
    
    private static class PieChartData {
        
         static int at = 0;
         /**
          * Slice names cycle through lorem via the static counter; values fall in [0, 100).
          */
         public static PieChart.Data make() {
             return new PieChart.Data(lorem[at++ % lorem.length], Math.random() * 100.0);
         }
         
         public static boolean isSample(PieChart.Data data) {
             return Arrays.asList(lorem).contains(data.getName()) ;
         }
        
    }
    
    private static class XYChartSeries {

        // distinct instances, so that removeYear only drops the categories added by addSeries
        private static final String[] years = {new String("2007"), new String("2008"), new String("2009"), new String("2010")};
        
        /**
         * Only applies to a StackedBarChart with a CategoryAxis, and compares categories by
         * identity against years. A category the user typed as "2007" is therefore a different
         * instance and stays.
         */
        private static void removeYear(XYChart<?,?> chart) {
            if (chart instanceof StackedBarChart && chart.getXAxis() instanceof CategoryAxis) {
                CategoryAxis cat = (CategoryAxis)chart.getXAxis();
                if (cat.getCategories().isEmpty()) {
                    return;
                }
                List<String> toRemove = Utils.newList();
                for (Object o : cat.getCategories()) {
                    for (int i = 0; i < years.length; i++) {
                        if (years[i] == o) {
                            toRemove.add((String)o);
                        }
                    }
                }
                if (!toRemove.isEmpty()) {
                    cat.getCategories().removeAll(toRemove);
                }
            }
        }
        
        static int at = 0;
         public static void addSeries(XYChart<Object, Object> chart) {
            // If a stacked bar chart's category axis already has categories, the method returns
            // before adding any series at all. Otherwise the axis is set to the four years. Then
            // three series are named from lorem through the shared counter, each with one random
            // value in [0, 100) per year.
            if (chart instanceof StackedBarChart && (Object) chart.getXAxis() instanceof CategoryAxis) {
                CategoryAxis cat = (CategoryAxis) (Object) chart.getXAxis();
                if (!cat.getCategories().isEmpty()) {
                    return;
                }
                cat.getCategories().setAll(years);
            }
            XYChart.Series<Object, Object> series1 = new XYChart.Series<Object, Object>();
            series1.setName(lorem[at++ % lorem.length]);
            
            XYChart.Series<Object, Object> series2 = new XYChart.Series<Object, Object>();
            series2.setName(lorem[at++ % lorem.length]);
            
            XYChart.Series<Object, Object> series3 = new XYChart.Series<Object, Object>();
            series3.setName(lorem[at++ % lorem.length]);

            List<XYChart.Series<Object, Object>> series = Utils.newList((XYChart.Series<Object, Object>[])new XYChart.Series[] { series1, series2, series3 });
            
            for (XYChart.Series<Object, Object> serie : series) {
                for (int i = 0; i < years.length; i++) {
                    serie.getData().add(new XYChart.Data<Object, Object>(years[i], Math.random() * 100));
                }
            }

            chart.getData().addAll(series);
         }
         
         public static boolean isSample(XYChart.Series<?, ?> data) {
             return Arrays.asList(lorem).contains(data.getName()) ;
         }
         
         /**
          * Matches exact classes only, so subclasses of these charts are not recognised, and visit
          * returns DESCEND for them without adding data.
          */
         public static boolean isKnownXYChart(Object obj) {
             if (!(obj instanceof XYChart)) {
                 return false;
             }
             return obj.getClass() == BarChart.class  ||  
                    obj.getClass() == AreaChart.class  ||  
                    obj.getClass() == BubbleChart.class  ||  
                    obj.getClass() == LineChart.class  ||
                    obj.getClass() == ScatterChart.class ||  
                    obj.getClass() == StackedBarChart.class ||  
                    obj.getClass() == StackedAreaChart.class ;
         }
        
    }
    

    /**
     * Extending XYChartSeries gives this class the same static counter, so its series names
     * continue the parent's sequence; its addSeries hides the parent's and never touches axis
     * categories.
     */
    private static class BubbleChartSeries extends XYChartSeries {
        
        private BubbleChartSeries() {}
        
        public static void addSeries(XYChart<Object, Object> chart) {
        
            XYChart.Series<Object, Object> series1 = new XYChart.Series<Object, Object>();
            series1.setName(lorem[at++ % lorem.length]);
            
            XYChart.Series<Object, Object> series2 = new XYChart.Series<Object, Object>();
            series2.setName(lorem[at++ % lorem.length]);
            
            XYChart.Series<Object, Object> series3 = new XYChart.Series<Object, Object>();
            series3.setName(lorem[at++ % lorem.length]);

            List<XYChart.Series<Object, Object>> series = Utils.newList((XYChart.Series<Object, Object>[])new XYChart.Series[] { series1, series2, series3 });
            
            // Non-bubble charts pin the first x to 0 and the last x to 100. The other points, and
            // every bubble point, get x = 20*i plus a random value in [0, 20); for example, i = 2
            // gives x in [40, 60). The third value, in [0, 10), is the extra value that
            // BubbleChart uses as the bubble radius.
            boolean xStartsWithZero = !(chart instanceof BubbleChart);
            for (XYChart.Series<Object, Object> serie : series) {
                double x = 0;
                for (int i = 0; i < 5; i++) {
                    serie.getData().add(
                            new XYChart.Data<Object, Object>(
                                xStartsWithZero && i == 0 ? 0 : xStartsWithZero && i == 4 ? 100 : x + Math.random() * 20,
                                Math.random() * 100,
                                Math.random() * 10
                                )
                        );
                    x += 20;
                }
            }

            chart.getData().addAll(series);
            
        }
        
    }

    private static SampleDataString data(int i) {
        return new SampleDataString(lorem[i % lorem.length]);
    }
    
    /**
     * Builds a root with 10 expanded children of 3 grandchildren each, 41 items in all, with texts
     * advancing through lorem and wrapping by modulo. Graphic colours use i after the increment.
     * For example, the first child takes data(1), then i becomes 2, so it gets CRIMSON, and its
     * first grandchild gets DARKCYAN.
     */
    private static TreeItem<Object> treeViewData() {
        int i = 0;
        TreeItem<Object> root = new TreeItem<Object>(data(i++));
        root.setExpanded(true);
        for (int j = 0; j < 10; j++) {
            TreeItem<Object> child = new TreeItem<Object>(data(i++));
            child.setExpanded(true);
            child.setGraphic(RectangleBuilder.create().width(10).height(10).fill(colors[i % colors.length]).build());
            for (int k = 0; k < 3; k++) {
                TreeItem<Object> child2 = new TreeItem<Object>(data(i++));
                child2.setExpanded(true);
                child2.setGraphic(CircleBuilder.create().radius(5).fill(colors[i % colors.length]).build());
                child.getChildren().add(child2);
            }
            root.getChildren().add(child);
        }
        
        return root;
    }
    
    /**
     * Walks nested columns breadth-first. A table qualifies only if every column at every level
     * has no factory or the sample factory, and every existing item is a SampleDataStringProperty;
     * an empty item list therefore qualifies.
     */
    private static boolean canFilltableView(TableView<?> tableView) {
        List<TableColumn<?, ?>> columns = Utils.newList(tableView.getColumns());
        while (!columns.isEmpty()) {
            TableColumn<?, ?> c = columns.remove(0);
            if (c.getCellValueFactory() != null && !((Object) c.getCellValueFactory() instanceof SampleDataStringFactory)) {
                return false;
            }
            columns.addAll(c.getColumns());
        }
        for (Object o : tableView.getItems()) {
            if (!(o instanceof SampleDataStringProperty)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Installs the sample factory only where a column has none, and adds 10 rows only when the
     * table has no items, so repeated calls do not duplicate data.
     */
    private static void fillTableView(TableView<Object> tableView) {
        List<TableColumn<?, ?>> columns = Utils.newList(tableView.getColumns());
        while (!columns.isEmpty()) {
            TableColumn<Object, Object> c = (TableColumn<Object, Object>)columns.remove(0);
            if (c.getCellValueFactory() == null) {
                c.setCellValueFactory(new SampleDataStringFactory());
            }
            columns.addAll(c.getColumns());
        }
        if (tableView.getItems().isEmpty()) {
            for (int i = 0; i < 10; i++) {
                tableView.getItems().add(new SampleDataStringProperty());
            }
        }
    }
    
    /**
     * Reverses fillTableView at every column level, clearing only sample factories and removing
     * only SampleDataStringProperty rows.
     */
    private static void emptyTableView(TableView<Object> tableView) {
        List<TableColumn<?, ?>> columns = Utils.newList(tableView.getColumns());
        while (!columns.isEmpty()) {
            TableColumn<Object, Object> c = (TableColumn<Object, Object>)columns.remove(0);
            if (c.getCellValueFactory() instanceof SampleDataStringFactory) {
                c.setCellValueFactory(null);
            }
            columns.addAll(c.getColumns());
        }
        tableView.getItems().removeAll(Utils.newList(Utils.filter(tableView.getItems(), SampleDataStringProperty.class)));
    }

    final static class SampleDataVisitor implements ComponentPathEventHandler {
        
        boolean seen = false;
        final boolean showData;
        final Object root;
        /**
         * Holds the most recent exception caught in visit; a later failure replaces an earlier
         * one.
         */
        private RuntimeException failure = null;
        
        SampleDataVisitor(Object root, boolean showData) {
            this.root = root;
            this.showData = showData;
            // The root's class must have a component definition, which is checked only when
            // assertions are enabled.
            assert ComponentDictionary.lookupDefinition(root.getClass()) != null;
        }
        
        @Override public Visit push(ComponentReference ref) {
            return visit(ref.getChildComponent());
        }
        
        @Override public void pop() {
            
        }

        /**
         * User-set factories or user rows block filling. A relayout is forced only when the table
         * is in a scene, and hiding always runs emptyTableView.
         */
        public Visit visitTable(TableView<Object> tableView) {
            if (showData && canFilltableView(tableView)) {
                fillTableView(tableView);
                if (tableView.getScene() != null) {
                    forceMultipleLayout(tableView);
                }
            } else if (!showData) {
                emptyTableView(tableView);
            }
            return Visit.SKIP;
        }
            

        /**
         * Handles a column reached on its own: it gets the sample factory only when it has none
         * and the whole table qualifies, and then empty rows are filled. Hiding clears the factory
         * only when it is the sample one.
         */
        public Visit visitTableColumn(TableColumn<Object, Object> tableColumn) {
            TableView<Object> view = tableColumn.getTableView();
            Object cellValueFactory = tableColumn.getCellValueFactory();
            if (showData && view != null && cellValueFactory == null && canFilltableView(view)) {
                tableColumn.setCellValueFactory(new SampleDataStringFactory());
                if (view.getScene() != null) {
                    forceMultipleLayout(view);
                }
                if (view.getItems().isEmpty() && canFilltableView(view)) {
                    fillTableView(view);
                    if (view.getScene() != null) {
                        forceMultipleLayout(view);
                    }
                }
            } else if (!showData && cellValueFactory instanceof SampleDataStringFactory) {
                tableColumn.setCellValueFactory(null);
                if (view.getScene() != null) {
                    forceMultipleLayout(view);
                }
            }
            return Visit.DESCEND;
        }
        
        
        public Visit visitList(ListView<Object> listView) {
            // Adds 10 SampleDataString items only to an empty list; hiding removes items of that
            // type and keeps all others.
            if (showData && listView.getItems().isEmpty()) {
                for (int i = 0; i < 10; i++) {
                    listView.getItems().add(data(i));
                }
            } else if (!showData && !listView.getItems().isEmpty()) {
                listView.getItems().removeAll(Utils.newList(Utils.filter(listView.getItems(), SampleDataString.class)));
            }
            return Visit.SKIP;
        }

        public Visit visitTree(TreeView<Object> treeView) {
            // A root is generated only when none exists, and it is cleared only when its value is
            // a SampleDataString, so a user-built tree is left alone.
            if (showData && treeView.getRoot() == null) {
                treeView.setRoot(treeViewData());
            } else if (!showData && treeView.getRoot() != null && treeView.getRoot().getValue() instanceof SampleDataString) {
                treeView.setRoot(null);
            }
            return Visit.SKIP;
        }
        
        // ============= XYChart data and series

        public Visit visitXYChart(XYChart<Object, Object> chart) {
            assert XYChartSeries.isKnownXYChart(chart);
            if (showData && chart.getData().isEmpty()) {
                // Bubble charts, or charts with numeric axes on both sides (&& binds tighter than
                // ||), get numeric x values; category-by-number charts get year categories. Any
                // other combination of axes gets nothing.
                if (chart instanceof BubbleChart || (Object) chart.getXAxis() instanceof NumberAxis && (Object) chart.getYAxis() instanceof NumberAxis) {
                    BubbleChartSeries.addSeries(chart);
                } else if ((Object) chart.getXAxis() instanceof CategoryAxis && (Object) chart.getYAxis() instanceof NumberAxis) {
                    XYChartSeries.addSeries(chart);
                }
            } else if (!showData && !chart.getData().isEmpty()) {
                // Collects series whose names are lorem fragments; the year categories are dropped
                // only if at least one such series was found, and before the series themselves are
                // removed.
                List<XYChart.Series<Object, Object>> list = Utils.newList();
                List<String> loremList = Arrays.asList(lorem);
                for (XYChart.Series<Object, Object> s : chart.getData()) {
                    if (loremList.contains(s.getName())) {
                        list.add(s);
                    }
                }
                if (!list.isEmpty()) {
                    XYChartSeries.removeYear(chart);
                }
                chart.getData().removeAll(list);
            }
            return Visit.SKIP;
        }
        
        public Visit visitPieChart(PieChart chart) { 
            // Adds five slices only to an empty chart; hiding removes slices by lorem name.
            if (showData && chart.getData().isEmpty()) {
                for (int i = 0; i < 5; i++) {
                    chart.getData().add(PieChartData.make());
                }
            } else if (!showData && !chart.getData().isEmpty()) {
                List<PieChart.Data> list = Utils.newList();
                List<String> loremList = Arrays.asList(lorem);
                for (PieChart.Data d : chart.getData()) {
                    if (loremList.contains(d.getName())) {
                        list.add(d);
                    }
                }
                chart.getData().removeAll(list);
            }
            return Visit.SKIP;
        }

        /**
         * Picks a handler by runtime type, with TableView checked before TableColumn. Unhandled
         * objects return DESCEND. A RuntimeException is stored and logged, and SKIP is returned so
         * the rest of the tree is still processed.
         */
        public Utils.Visit visit(Object obj) {
            try {
                if (obj instanceof ListView) {
                    @SuppressWarnings(value={"unchecked"})
                    ListView<Object> listView = (ListView<Object>)obj;
                    return visitList(listView);
                } else if (obj instanceof TreeView) {
                    @SuppressWarnings(value={"unchecked"})
                    TreeView<Object> treeView = (TreeView<Object>)obj;
                    return visitTree(treeView);
                } else if (obj instanceof TableView) {
                    @SuppressWarnings(value={"unchecked"})
                    TableView<Object> tableView = (TableView<Object>)obj;
                    return visitTable(tableView);
                } else if (obj instanceof TableColumn) {
                    @SuppressWarnings(value={"unchecked"})
                    TableColumn<Object, Object> tableColumn = (TableColumn<Object, Object>)obj;
                    return visitTableColumn(tableColumn);
                } else if (obj instanceof XYChart && XYChartSeries.isKnownXYChart(obj)) {
                    @SuppressWarnings({"unchecked"})
                    XYChart<Object, Object> chart = (XYChart<Object, Object>)obj;
                    return visitXYChart(chart);
                } else if (obj instanceof PieChart) {
                    PieChart chart = (PieChart)obj;
                    return visitPieChart(chart);
                }
                return Visit.DESCEND;
            } catch (RuntimeException r) {
                failure = r;
                println("Failed to display sample data for: " + obj, r);
                return Visit.SKIP;
            }
        }
        
    }
    
    public static void  showHideSampleDataRecursively(Node node, boolean showData) {
        SampleDataVisitor visitor = new SampleDataVisitor(node, showData);
        // The root reference has no parent. Once the whole walk is done, any recorded failure is
        // rethrown wrapped, so earlier controls keep the changes already made.
        visit(new ComponentIndexedReference(null, node), visitor);
        if (visitor.failure != null) {
            throw new RuntimeException("Failed to display all sample data", visitor.failure);
        }
    }
    
}
