/*
 * Shows a read-only table preview of a slot's current value, which may be a Java array, a Rhino
 * script object or a Map. For arrays whose first non-null element converts to a Map or List, that
 * element supplies the column names, and up to 20 elements become rows of key→value maps. Other
 * non-empty arrays show their first 5 raw items in a single column. A non-array value that
 * converts to a map is shown as property/value rows. The table sits in a horizontally scrolling
 * pane under a title label. setValue ignores its input and getValue returns an empty string, so
 * the customizer never edits the slot.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.datasource.DataSource;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;

public class SlotStreamCustomizer extends SlotValueCustomizer {

    private static final float TABLE_WIDTH = 600;
    private static final int SAMPLE_SIZE = 20;
    /** Height of a table row (and of the header), so that all sampled rows show at once. */
    private static final double ROW_HEIGHT = 24;

    /**
     * The data of a column's cell, looked up by row index.
     */
    private interface GetCellData {
        /**
         * Returns the value for one cell, given the row index worked out by setGetCellData.
         */
        Object get(TableView<?> table, int row, TableColumn<Object, Object> column);
    }

    /**
     * Fills the cells of the column from the given lookup, by the row index of each cell's item.
     */
    private static void setGetCellData(final TableColumn<Object, Object> column, final GetCellData data) {
        column.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Object, Object>, ObservableValue<Object>>() {
            @Override
            public ObservableValue<Object> call(TableColumn.CellDataFeatures<Object, Object> features) {
                TableView<Object> table = features.getTableView();
                // The row is found with indexOf on the table's items, which compares with equals.
                // Items that are equal to each other therefore all read the data of the first
                // matching row.
                return new ReadOnlyObjectWrapper<Object>(data.get(table, table.getItems().indexOf(features.getValue()), column));
            }
        });
    }

    public SlotStreamCustomizer(Frame frame, String slotName) {
        super(frame, slotName);
    }

    /**
     * Converts a script NativeObject through DataSource.toMap, and uses a Map, or a
     * NativeJavaObject that wraps a Map, as it is. Any other value gives null, which callers treat
     * as "not a map".
     */
    private Map<String, Object> toMap(Object val) {
        Map<String, Object> map = null;
        if (val instanceof NativeObject) {
            map = DataSource.toMap((NativeObject) val);
        } else {
            if (val instanceof Map) {
                Map<String, Object> m = (Map<String, Object>) val;
                map = m;
            }
            if (val instanceof NativeJavaObject) {
                Object unwrapped = ((NativeJavaObject) val).unwrap();

                if (unwrapped instanceof Map) {
                    Map<String, Object> m = (Map<String, Object>) unwrapped;
                    map = m;
                }
            }
        }
        return map;
    }

    /**
     * Chooses the sample used for column names. A NativeObject becomes a list through
     * DataSource.toList, and a NativeJavaObject is unwrapped. Anything else, including a plain
     * Java Map, gives null, which sends the array to the single-column item view.
     */
    private Object toJavaStructure(Object val) {
        Object dataStructure = null;
        if (val instanceof NativeObject) {
            dataStructure = DataSource.toList((NativeObject) val);
        } else if (val instanceof NativeJavaObject) {
            dataStructure = ((NativeJavaObject) val).unwrap();
        }
        return dataStructure;
    }

    @Override
    protected Node createContent() {
        Object currentValue = getModelValue();
        // With no value there is nothing to tabulate, so only a styled label is returned.
        if (currentValue == null) {
            final Label nullLabel = new Label("Null Value");
            Style.configure(nullLabel);
            return nullLabel;
        }

        final TableView<Object> tableView = new TableView<Object>();
        tableView.setMaxWidth(TABLE_WIDTH);

        ObservableList<?> model = FXCollections.<Object>observableArrayList();
        String title = null;
        int rowsPerPage;
        rowsPerPage = 0;

        final boolean isArray = currentValue.getClass().isArray();
        if (isArray) {
            int size = Array.getLength(currentValue);

            if (size > 0) {
                Object sample = null;
                // Only the first non-null element is converted. Its keys (or list entries) decide
                // every column, and elements with other keys show empty cells for the missing
                // ones.
                for (int i = 0; i < size; i++) {
                    Object val = Array.get(currentValue, i);
                    if (val != null) {
                        sample = toJavaStructure(val);
                        break;
                    }
                }

                if (sample != null) {
                    final ObservableList<Map<String, Object>> seq = FXCollections.observableArrayList();

                    if (sample instanceof Map) {
                        Map<Object, Object> map = (Map<Object, Object>) sample;
                        for (Map.Entry<Object, Object> e : map.entrySet()) {
                            TableColumn<Object, Object> column = new TableColumn<Object, Object>();
                            final String name = e.getKey().toString();
                            column.setText(name);
                            setGetCellData(column, new GetCellData() {
                                public Object get(TableView<?> table, int row, TableColumn<Object, Object> column) {
                                    return seq.get(row).get(name);
                                }
                            });
                            tableView.getColumns().add(column);
                        }
                    } else if (sample instanceof List) {
                        List<Object> lst = (List<Object>) sample;
                        for (Object obj : lst) {
                            TableColumn<Object, Object> column = new TableColumn<Object, Object>();
                            tableView.getColumns().add(column);
                            // For a List sample, each entry's string is both the column title and
                            // the key looked up in each row map.
                            final String name = obj.toString();
                            column.setText(name);
                            setGetCellData(column, new GetCellData() {
                                public Object get(TableView<?> table, int row, TableColumn<Object, Object> column) {
                                    return seq.get(row).get(name);
                                }
                            });
                        }
                    }
                    // At most SAMPLE_SIZE (20) elements become rows; for example, an array of 35
                    // shows 20 rows and an array of 7 shows all 7.
                    int sampleSize = (size >= SAMPLE_SIZE) ? SAMPLE_SIZE : size;

                    for (int i = 0; i < sampleSize; i++) {
                        Object val = Array.get(currentValue, i);

                        Map<String, Object> map = toMap(val);
                        // A row that cannot become a map is logged and replaced by a map that puts
                        // the error text under every column title, so the row still fills the
                        // table.
                        if (map == null) {
                            map = new HashMap<String, Object>();

                            Logger.getLogger(SlotStreamCustomizer.class.getName()).log(Level.SEVERE, "Can't convert to map " + val);
                            for (Object col : tableView.getColumns()) {
                                TableColumn<?, ?> column = (TableColumn<?, ?>) col;
                                map.put(column.getText(), "ERROR. Check traces.");
                            }
                        }
                        seq.add(map);
                    }
                    rowsPerPage = sampleSize;
                    model = seq;
                    title = "Table rows:";
                } else {
                    ObservableList<Object> seq = FXCollections.<Object>observableArrayList();
                    TableColumn<Object, Object> itemColumn = new TableColumn<Object, Object>();
                    tableView.getColumns().addAll(itemColumn);

                    // The raw-item view samples only the first 5 elements; for example, an array
                    // of 12 shows 5 rows.
                    int sampleSize = (size >= 5) ? 5 : size;
                    for (int i = 0; i < sampleSize; i++) {
                        Object val = Array.get(currentValue, i);
                        seq.add(val);
                    }

                    final ObservableList<Object> seq1 = seq;
                    setGetCellData(itemColumn, new GetCellData() {
                        public Object get(TableView<?> table, int row, TableColumn<Object, Object> column) {
                            return seq1.get(row);
                        }
                    });
                    rowsPerPage = sampleSize;
                    title = "Array items:";
                    model = seq1;
                }
            }
        } else {
            final Map<String, Object> map = toMap(currentValue);
            if (map != null) {
                // The rows here are the map's keys. The value column looks each key up in the same
                // map, so its order follows the map's entry order.
                final ObservableList<String> seq = FXCollections.<String>observableArrayList();

                TableColumn<Object, Object> propertyColumn = new TableColumn<Object, Object>();
                propertyColumn.setText("property");

                setGetCellData(propertyColumn, new GetCellData() {
                    public Object get(TableView<?> table, int row, TableColumn<Object, Object> column) {
                        String key = seq.get(row);
                        return key;
                    }
                });

                TableColumn<Object, Object> valueColumn = new TableColumn<Object, Object>();
                valueColumn.setText("value");
                setGetCellData(valueColumn, new GetCellData() {
                    public Object get(TableView<?> table, int row, TableColumn<Object, Object> column) {
                        String key = seq.get(row);
                        return map.get(key);
                    }
                });

                tableView.getColumns().addAll(propertyColumn, valueColumn);
                for (Map.Entry<String, Object> e : map.entrySet()) {
                    seq.add(e.getKey());
                }
                rowsPerPage = seq.size();
                title = "Object properties / values:";
                model = seq;
            } else {
                // The value is neither an array nor convertible to a map, so only its string form
                // is shown in the title and the table's items stay the initial empty list.
                if (currentValue != null) {
                    title = "Value: " + currentValue;
                } else {
                    title = "No content.";
                }
            }
        }

        ObservableList<Object> seqObj = (ObservableList<Object>) model;

        tableView.setItems(seqObj);

        final Label label = new Label(title);
        Pane pane = null;
        if (model != null) {
            final int offsetY = 20;
            // The height allows one row per sampled item plus the header, all at ROW_HEIGHT. For
            // example, 20 rows give 24 × 21 = 504, which is why the vertical scroll bar can stay
            // off.
            tableView.setPrefHeight(ROW_HEIGHT * (rowsPerPage + 1));
            tableView.scrollTo(0);

            for (Object col : tableView.getColumns()) {
                TableColumn<?, ?> column = (TableColumn<?, ?>) col;
                column.setMinWidth(50);
            }

            // With a minimum of 50 per column and unconstrained resizing, many columns can make
            // the table wider than TABLE_WIDTH, and the scroll pane then scrolls horizontally.
            tableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

            final ScrollPane scroll = new ScrollPane();
            scroll.setVbarPolicy(ScrollBarPolicy.NEVER);
            scroll.setContent(tableView);

            // The scroll pane is pushed down by offsetY, so the title label, left at y 0, sits
            // above the table.
            scroll.setLayoutY(offsetY);

            pane = new Pane() {
                // The preferred width is the table's own width, capped at TABLE_WIDTH (600); the
                // preferred height adds the 20-pixel label offset to the table height.
                public double computePrefWidth(double height) {
                    return Math.min(tableView.prefWidth(height), TABLE_WIDTH);
                }

                public double computePrefHeight(double height) {
                    return tableView.prefHeight(height) + offsetY;
                }

                @Override
                protected void layoutChildren() {
                    super.layoutChildren();
                    // After the default layout, the scroll pane is given the capped table width
                    // and the full table height, so all sampled rows show and only wide tables
                    // scroll.
                    scroll.resize(Math.min(TABLE_WIDTH, tableView.prefWidth(-1)), tableView.prefHeight(-1));
                }
            };

            pane.getChildren().add(scroll);
        } else {
            pane = new Pane() {
                public double computePrefWidth(double height) {
                    return label.prefWidth(-1) + 20;
                }

                public double computePrefHeight(double height) {
                    return 20;
                }
            };
        }
        pane.getChildren().add(label);

        label.setLayoutX(10);
        return pane;
    }

    /**
     * The preview text is fixed, because the value is shown only by opening the table content.
     */
    @Override
    public String getPreviewString() {
        return "[Click on me]";
    }

    @Override
    public void setValue(Object value) {
        // The customizer is read-only, so incoming values are ignored; the table reads the model
        // value each time createContent runs.
        return;
    }

    @Override
    public Object getValue() {
        return "";
    }

    @Override
    public Class<?> getValueType() {
        return Object.class;
    }
}
