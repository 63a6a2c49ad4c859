/*
 * Builds a property panel out of buns: each added bun's VBox node is refilled with a padded
 * StackPane holding a three-column GridPane (a fixed label column, a stretchable value column and
 * a 5-pixel third column), and that node is then placed in this pane. add walks the bun's elements
 * in order, laying out the title, pairs, sub-sections, nodes and separators one row at a time. The
 * row and col fields act as a cursor shared by the private helpers, and each helper appends one
 * RowConstraints for every row it uses. update rebuilds a bun in place, and the buns list lets an
 * enclosing pane inspect nested panes.
 */
package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.util.Utils;

import java.util.Iterator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class LabelValuePane extends VBox {
    /**
     * List of buns to update when a property is set in the right panel
     */
    private ObservableList<LabelValueBun> buns = FXCollections.observableArrayList();
    /**
     * Next GridPane row to fill. It is reset at the start of each add and advanced by the helpers
     * with row++.
     */
    private int row;
    /**
     * Column cursor. Only the standard-width pair layout advances it (label to value), and every
     * helper sets it back to 0 when its row is done.
     */
    private int col;
    // Whether a padding needs to be applied on the LabelValuePane or not
    private boolean padding = true;
    /**
     * Minimum height given to each standard-width pair row, so those rows line up evenly.
     */
    private static final double ROW_MIN_HEIGHT = 19.0;

    /**
     * Overloads Region.setPadding(Insets) rather than replacing it. It only decides whether buns
     * added afterwards get the 5/6/5/17 StackPane insets.
     */
    public void setPadding(boolean padding) {
        this.padding = padding;
    }

    /**
     * Passing -1 makes add append the bun's node at the end.
     */
    public void add(LabelValueBun labelValueBun) {
        add(-1, labelValueBun);
    }

    /**
     * Loop on all the Buns and build the corresponding right panel
     */
    public void add(int index, LabelValueBun labelValueBun) {
        // A new grid is built on every call, so a rebuild never reuses the rows of an earlier
        // build.
        GridPane bunPane = createGridPane(labelValueBun.isStandardWidth());
        buns.add(labelValueBun);

        // The cursor fields keep values from the previous add, so they must be reset before any
        // helper runs.
        row = 0;
        col = 0;
        // The bun's node must be a VBox, or this cast throws. Clearing it drops the StackPane of a
        // previous build, so update does not stack two grids.
        VBox vbox = (VBox) labelValueBun.getNode();
        vbox.getChildren().clear();

        String bunTitle = labelValueBun.getTitle();
        if (bunTitle != null) {
            addTitleInGridPane(bunPane, bunTitle);
        }

        Iterator<BunElement> it = labelValueBun.getBunElements().iterator();
        int nbBunElement = labelValueBun.getBunElements().size();
        // Prevents two separators in a row: step 4 sets this after a node or sub-section, step 2
        // then skips, and a pair resets it. Example [pair, node, node]: pair, separator, node,
        // separator, node, with nothing after the last element.
        boolean separatorAlreadyAdded = false;
        for (int ii = 0; it.hasNext(); ++ii) {
            BunElement bunElement = it.next();

            // 1. Add a LabelValuePair
            if ((bunElement instanceof LabelValuePair)) {
                LabelValuePair lvPair = (LabelValuePair) bunElement;
                addLvpInGridPane(labelValueBun, bunPane, lvPair);
                separatorAlreadyAdded = false;
            } else if ((bunElement instanceof LabelValueSubSection) || (bunElement instanceof LabelValueNode)) {
                // 2. Add a Separator in-between LabelValuePairs
                if ((!this.getChildren().isEmpty() || (!bunPane.getChildren().isEmpty()))
                        && separatorAlreadyAdded == false && (containLabelValuePair(bunElement) == false)) {
                    // Placed only when something is already shown (earlier buns here or rows in
                    // this grid), no separator was just added, and the element is not a nested
                    // pane whose content starts with a pair.
                    addSeparatorInGridPane(bunPane);
                }

                if (bunElement instanceof LabelValueSubSection) {
                    LabelValueSubSection lvSubSection = (LabelValueSubSection) bunElement;
                    
                    // Add sub-section title
                    if (lvSubSection.hasTitle()) {
                        addSubSectionTitleInGridPane(bunPane, lvSubSection.getTitle());
                    }
                    // Add sub-section Elements
                    for (BunElement bunElem : lvSubSection.getBunElements()) {
                        // 3.a Add a sub-LabelValuePair
                        if (bunElem instanceof LabelValuePair) {
                            LabelValuePair lvp = (LabelValuePair) bunElem;
                            // The sub-section, not the bun, is passed as the container, so the
                            // sub-section's own width type decides how its pairs are laid out.
                            // Elements that are neither pairs nor nodes are skipped.
                            addLvpInGridPane(lvSubSection, bunPane, lvp);
                        } // 3.b Add a sub-Node
                        else if (bunElem instanceof LabelValueNode) {
                            LabelValueNode lvNode = (LabelValueNode) bunElem;
                            addNodeInGridPane(lvNode, bunPane);
                        }
                    }
                } // 3.b Add a Node
                else {
                    // This cast cannot fail, because this branch is reached only for sub-sections
                    // or nodes and sub-sections were handled above.
                    LabelValueNode lvNode = (LabelValueNode) bunElement;
                    addNodeInGridPane(lvNode, bunPane);
                }

                // 4. Add a Separator in-between LabelValueNodes
                if (ii != nbBunElement - 1 && (containLabelValuePair(bunElement) == false)) {
                    addSeparatorInGridPane(bunPane);
                    separatorAlreadyAdded = true;
                }
            }
        }

        // Padding
        StackPane stackPane = new StackPane();
        if (padding) {
            // Insets go top, right, bottom, left, so the 17 indents the grid from the left.
            stackPane.setPadding(new Insets(5d, 6d, 5d, 17d));
        }
        
        stackPane.getChildren().add(bunPane);
        vbox.getChildren().add(stackPane);
        HBox.setHgrow(labelValueBun.getNode(), Priority.ALWAYS);

        // The index form inserts at a given position, which update relies on to keep a bun where
        // it was.
        if (index == -1) {
            getChildren().add(labelValueBun.getNode());
        } else {
            getChildren().add(index, labelValueBun.getNode());
        }
    }

    public void update(LabelValueBun labelValueBun) {
        // A bun whose node is not a child gives -1, so update does nothing for it.
        int index = getChildren().indexOf(labelValueBun.getNode());
        if (index != -1) {
            // The node is removed first so that add(index, ...) puts the rebuilt node back into
            // the same slot.
            getChildren().remove(labelValueBun.getNode());
            add(index, labelValueBun);
        }
    }

    public void clear() {
        getChildren().clear();
        buns.clear();
    }

    public void remove(LabelValueBun bun) {
        getChildren().remove(bun.getNode());
        buns.remove(bun);
    }

    public ObservableList<LabelValueBun> getBuns() {
        return buns;
    }

    /**
     * Returns true only when the element is a LabelValueNode wrapping a LabelValuePane and the
     * first bun there that has elements starts with a LabelValuePair. Buns with no elements are
     * skipped, and the first bun that has elements decides the answer.
     */
    private boolean containLabelValuePair(BunElement bunElement) {
        if (bunElement instanceof LabelValueNode) {
            Node node = ((LabelValueNode) bunElement).getNode();
            if (node instanceof LabelValuePane) {
                LabelValuePane lvp = (LabelValuePane) node;
                ObservableList<LabelValueBun> bunList = lvp.getBuns();
                for (LabelValueBun bun : bunList) {
                    ObservableList<BunElement> bunElements = bun.getBunElements();
                    Iterator<BunElement> bunElementIterator = bunElements.iterator();
                    if (bunElementIterator.hasNext()) {
                        BunElement bunElem = bunElementIterator.next();
                        if (bunElem instanceof LabelValuePair) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void addSeparatorInGridPane(GridPane bunPane) {
        Separator sep = new Separator();
        sep.getStyleClass().add("info");
        bunPane.getChildren().add(sep);
        // Spans the label and value columns, not the narrow third column, then moves to the next
        // row.
        GridPane.setConstraints(sep, col, row++, 2, 1);
        // Save this row size
        this.addRowConstraint(bunPane, VPos.CENTER);
        col = 0;
    }

    private void addSubSectionTitleInGridPane(GridPane bunPane, String title) {
        Label subSectionTitle = new Label(title);
        subSectionTitle.getStyleClass().addAll("info");
        StackPane stackPane = new StackPane();
        stackPane.setAlignment(Pos.CENTER_LEFT);

        stackPane.getChildren().add(subSectionTitle);
        bunPane.getChildren().add(stackPane);
        // Spans two columns like a separator, and takes one row with its own constraint.
        GridPane.setConstraints(stackPane, col, row++, 2, 1);
        // Save this row size
        this.addRowConstraint(bunPane, VPos.CENTER);
        col = 0;
    }

    private void addTitleInGridPane(GridPane bunPane, String title) {
        StackPane stackpane = new StackPane();
        HBox hbox = new HBox();
        // The StackPane centres this 2-pixel bar and the label on top of each other.
        hbox.setMaxHeight(2d);
        hbox.getStyleClass().add("sub-section-background");
        stackpane.getChildren().add(hbox);

        Label label = new Label(title);
        label.getStyleClass().add("sub-section-label");

        stackpane.getChildren().add(label);
        bunPane.getChildren().add(stackpane);
        GridPane.setConstraints(stackpane, col, row++, 2, 1);
        // Save this row size
        this.addRowConstraint(bunPane, VPos.CENTER);
        col = 0;
    }

    private void addNodeInGridPane(LabelValueNode labelValueNode, GridPane bunPane) {
        Node node = labelValueNode.getNode();
        bunPane.getChildren().add(node);
        // Nodes span all three columns, including the narrow third one.
        GridPane.setConstraints(node, col, row++, 3, 1);
        // Save this row size
        this.addRowConstraint(bunPane, VPos.CENTER);
        col = 0;
    }

    /**
     * In standard width the label goes in column 0 and the value in column 1 of the same row. In
     * wide width a labelled pair uses two rows: the label spanning columns 0–1, then the value
     * starting at column 0. Each row used gets exactly one constraint, which keeps rows and
     * constraints in step.
     */
    private void addLvpInGridPane(LabelValueContainer lvContainer, GridPane bunPane, LabelValuePair lvPair) {
        Label label = lvPair.getLabel();
        Node value = lvPair.getValue();
        if (lvPair.getName() != null) {
            // For example, the name "width" gives the ids "widthLabel" and "widthValue".
            label.setId(lvPair.getName() + "Label");
            value.setId(lvPair.getName() + "Value");
        }
        if (lvPair.hasLabel()) {
            bunPane.getChildren().add(label);
        }

        // Standard width: 2 columns
        if (lvContainer.isStandardWidth()) {
            // col++ moves the value into column 1 of the same row.
            GridPane.setConstraints(label, col++, row);
        } // Wide width: 1 column
        else if (lvPair.hasLabel()) {
            GridPane.setConstraints(label, col, row++, 2, 1);
            // Column constraints apply to the whole grid, so this left-aligns column 0 for every
            // row, including earlier ones.
            bunPane.getColumnConstraints().get(0).setHalignment(HPos.LEFT);
            // Save this row size
            this.addRowConstraint(bunPane, lvPair.getLabelVPos());
        }

        // Standard width: 2 columns
        if (lvContainer.isStandardWidth()) {
            String labelText = lvPair.getLabel().getText();
            // Labels whose text exactly matches one of these (case-sensitive) are aligned to the
            // bottom with 3 pixels of bottom padding. This is set before addRowConstraint reads
            // getLabelVPos, so the row itself also becomes BOTTOM.
            if (lvPair.hasLabel()
                    && (labelText.equals("Padding")
                    || labelText.equals("Insets")
                    || labelText.equals("margin")
                    || labelText.equals("Label Padding")
                    || labelText.equals("Rotation Axis"))) {
                lvPair.setLabelVPos(VPos.BOTTOM);
                lvPair.getLabel().setStyle("-fx-padding: 0 0 3 0;");
            }
            if (lvPair.hasCogButton()) {
                // With a cog button, the value spans into the narrow third column.
                GridPane.setConstraints(value, col, row, 2, 1);
            } else {
                GridPane.setConstraints(value, col, row);
            }
            // Save this row size
            this.addRowConstraint(bunPane, lvPair.getLabelVPos());

            // Make sure all the rows have the same min height
            int gpSize = bunPane.getRowConstraints().size();
            // The last constraint is the one just added for this pair's row.
            bunPane.getRowConstraints().get(gpSize - 1).setMinHeight(ROW_MIN_HEIGHT);
        } // Wide width: 1 column
        else {
            if (lvPair.hasCogButton()) {
                // col is still 0 here, so a wide value spans three columns, or two without a cog.
                GridPane.setConstraints(value, col, row, 3, 1);
            } else {
                GridPane.setConstraints(value, col, row, 2, 1);
            }
            // Save this row size
            this.addRowConstraint(bunPane, lvPair.getLabelVPos());
        }
        bunPane.getChildren().add(value);
        // Advances past the value row. The standard layout never incremented row earlier, so it
        // stays one row per pair.
        row++;
        col = 0;
    }

    /**
     * The label column is fixed at min = pref = max = Frame.getRightPanelLabelWidth(), so label
     * columns line up across buns. Standard width right-aligns labels against their values, and
     * wide width centres them.
     */
    private GridPane createGridPane(boolean isStandardWidth) {
        final GridPane gridPane = new GridPane();
        gridPane.setHgap(5);
        gridPane.setVgap(5);

        final ColumnConstraints colInfo = new ColumnConstraints();

        double labelColumnWidth = Frame.getRightPanelLabelWidth();

        colInfo.setPrefWidth(labelColumnWidth);
        colInfo.setMinWidth(labelColumnWidth);
        colInfo.setMaxWidth(labelColumnWidth);

        if (isStandardWidth) {
            colInfo.setHalignment(HPos.RIGHT);
        } else {
            colInfo.setHalignment(HPos.CENTER);
        }
        gridPane.getColumnConstraints().add(colInfo);

        final ColumnConstraints colInfo2 = Utils.getExtensibleColumnInfo();
        gridPane.getColumnConstraints().add(colInfo2);

        final ColumnConstraints colInfo3 = new ColumnConstraints();
        double cogColumnWidth = 5d;
        colInfo3.setPrefWidth(cogColumnWidth);
        colInfo3.setMinWidth(cogColumnWidth);
        colInfo3.setMaxWidth(cogColumnWidth);
        colInfo3.setHalignment(HPos.CENTER);
        gridPane.getColumnConstraints().add(colInfo3);

        return gridPane;
    }

    /**
     * GridPane matches row constraints to rows by index, so every row a helper fills must make
     * exactly one call, in row order.
     */
    private void addRowConstraint(GridPane gridPane, VPos vpos) {
        RowConstraints rowConstraint = new RowConstraints();
        rowConstraint.setValignment(vpos);
        gridPane.getRowConstraints().add(rowConstraint);
    }
}
