/*
 * Lays out effect-editing controls as rows in a three-column grid: a right-aligned title label, a
 * middle column that takes all spare width, and a final column. Rows are appended one at a time by
 * addEditingLine or addSingleNode, and each appends a RowConstraints entry, so the next row index
 * is always the current constraint count. followDoubleValueEditor connects a DoubleValueEditor to
 * a Callback and bumps revisionProperty or liveRevisionProperty on each change. Outside code can
 * therefore watch these two counters instead of every control.
 */
package com.oracle.javafx.authoring.choosers;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.ColumnConstraintsBuilder;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.RowConstraintsBuilder;

/**
 * Grid pane supporting line layout. It is used to create "Pill panes" for
 * controlling effects.
 *
 */
public class EditorPane extends GridPane {

    /**
     * Callback used when slider updates.
     */
    public interface Callback {

        /**
         * live is true when the value comes from the editor's live value and false when it comes
         * from its committed value, as wired in followDoubleValueEditor.
         */
        void change(double value, boolean live);
    }
    /**
     * Incremented by one after each committed value change of any followed editor; listeners only
     * care that it changed, not about its number.
     */
    public IntegerProperty revisionProperty = new SimpleIntegerProperty(0);
    /**
     * Incremented by one after each live value change of any followed editor, kept apart from
     * revisionProperty so listeners can tell live updates from committed ones.
     */
    public IntegerProperty liveRevisionProperty = new SimpleIntegerProperty(0);
    /**
     * Width of title.
     */
    public static final double TITLE_WIDTH = 0;
    /**
     * Width of slider.
     */
    public static final double SLIDER_WIDTH = 0;
    /**
     * Width of text.
     */
    public static final double TEXT_WIDTH = 0;

    /**
     * Creates a new editor pane.
     */
    public EditorPane() {
        this(TITLE_WIDTH, SLIDER_WIDTH, TEXT_WIDTH);
    }

    /**
     * The three constraints are added in column order, matching addEditingLine, which puts the
     * label in column 0 and controls in columns 1 and 2.
     */
    public EditorPane(double titleWidth, double sliderWidth, double textWidth) {
        {
            ColumnConstraints c1 = ColumnConstraintsBuilder
                    .create()
                    .halignment(HPos.RIGHT)
                    .build();
            getColumnConstraints().add(c1);
        }
        {
            ColumnConstraints c2 = ColumnConstraintsBuilder
                    .create()
                    .hgrow(Priority.ALWAYS)
                    .build();
            getColumnConstraints().add(c2);
        }
        {
            ColumnConstraints c3 = ColumnConstraintsBuilder.create().build();
            getColumnConstraints().add(c3);
        }

        setVgap(5);
        setHgap(6);
    }

    /**
     * Both listeners stay registered for the life of the editor, so following the same editor
     * twice makes every change call the callback twice. The callback runs before the counter is
     * bumped, so a listener on the counter sees the effect already updated.
     */
    protected void followDoubleValueEditor(final DoubleValueEditor doubleValueEditor,
            final Callback callback) {
        doubleValueEditor.liveValueProperty().addListener(
                new ChangeListener<Double>() {
                    public void changed(ObservableValue<? extends Double> observable,
                            Double oldValue,
                            Double newValue) {
                        // Reads the property again instead of using newValue; both give the same
                        // value here.
                        callback.change(doubleValueEditor.liveValueProperty().getValue(), true);
                        liveRevisionProperty.setValue(liveRevisionProperty.getValue() + 1);
                    }
                });
        doubleValueEditor.valueProperty().addListener(
                new ChangeListener<Double>() {
                    public void changed(ObservableValue<? extends Double> observable,
                            Double oldValue,
                            Double newValue) {
                        callback.change(doubleValueEditor.valueProperty().getValue(), false);
                        revisionProperty.setValue(revisionProperty.getValue() + 1);
                    }
                });

    }

    public void addEditingLine(final String id, Node... nodes) {
        addEditingLine(20, id, nodes);
    }

    /**
     * The row index is the number of row constraints so far, e.g. after two lines size() is 2 and
     * the new row goes to index 2; this holds only while every row is added through these methods.
     */
    public void addEditingLine(final double prefHeight, final String id, Node... nodes) {
        // At most two controls, filling columns 1 and 2; the assert is only checked when
        // assertions are enabled.
        assert nodes.length < 3;
        int rowInd = getRowConstraints().size();
        RowConstraints row = RowConstraintsBuilder
                .create()
                .prefHeight(prefHeight)
                .minHeight(prefHeight)
                .valignment(VPos.CENTER)
                .build();
        getRowConstraints().add(row);

        add(new Label(id), 0, rowInd);
        for (int i = 0; i < nodes.length; i++) {
            add(nodes[i], i + 1, rowInd);
        }
    }

    /**
     * The row has no fixed height, so it sizes to the node, which lands in column 0 and takes that
     * column's right alignment.
     */
    public void addSingleNode(Node n) {
        int rowInd = getRowConstraints().size();
        RowConstraints row = RowConstraintsBuilder
                .create()
                .valignment(VPos.CENTER)
                .build();
        getRowConstraints().add(row);

        add(n, 0, rowInd);
    }
}
