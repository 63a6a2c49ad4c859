/*
 * A pane that serves as the visible handle of a splitter. It holds a rectangle filling the whole
 * pane with the given paint, plus a 20-unit grip made of two paths, each with two short parallel
 * lines. The constructor fixes orientation, cursor and grip geometry. On each layout pass,
 * layoutChildren resizes the rectangle to the pane, centres the grip along the bar's length and
 * pushes it toward the far edge across the bar; the flip flag is read only there.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.util.Utils;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Rectangle;

public class SplitterBar extends Pane {
    /**
     * Span of the grip along the bar; each line runs from 0.9 to 19.1, so it stops just short of
     * both ends.
     */
    private final static int SPLITTER_GRIP_LENGTH = 20;
    private boolean vertical = true;
    private boolean getVertical() { return vertical; }
    private boolean flip = false;
    public boolean getFlip() { return flip; }
    public void setFlip(boolean flip) { this.flip = flip; }
    private Paint fill = Color.TRANSPARENT;
    private Paint getFill() { return fill; }
    
    private Rectangle clickRect;
    private Path gripperLines;
    private Path gripperLinesHighlight;

    public SplitterBar(boolean vertical, Paint fill) {
        Utils.setBlocksMouse(this, true);

        this.vertical = vertical;
        this.fill = fill;

        setCursor(getVertical() ? Cursor.W_RESIZE : Cursor.S_RESIZE);

        // Children are collected first and added together at the end; the rectangle goes in first
        // so both grip paths paint above it.
        ObservableList<Node> children = FXCollections.observableArrayList();
        clickRect = new Rectangle();
        clickRect.setFill(getFill());
        clickRect.setSmooth(true);
        // getId() is read during construction, before any caller can set an id, so the suffix is
        // appended to the pane's default id.
        clickRect.setId(getId()+"ClickRect");
        children.add(clickRect);

        ObservableList<PathElement> pathElements;

        gripperLines = new Path();
        if (getVertical()) {
            pathElements = FXCollections.observableArrayList();
            pathElements.addAll(
                new MoveTo(0, 0.9f),
                new LineTo(0, SPLITTER_GRIP_LENGTH - 0.9f),
                new MoveTo(2, 0.9f),
                new LineTo(2, SPLITTER_GRIP_LENGTH - 0.9f));
        } else {
            pathElements = FXCollections.observableArrayList();
            pathElements.addAll(
            new MoveTo(0.9f, 0),
            new LineTo(SPLITTER_GRIP_LENGTH - 0.9f, 0),
            new MoveTo(0.9f, 2),
            new LineTo(SPLITTER_GRIP_LENGTH - 0.9f, 2));
        }
        gripperLines.getElements().clear();
        gripperLines.getElements().addAll(pathElements);
        gripperLines.setStroke(Style.COLOR_19);
        children.add(gripperLines);
                
        gripperLinesHighlight = new Path();
        if (getVertical()) {
            pathElements = FXCollections.observableArrayList();
            // Offset one unit from gripperLines (x = 1 and 3 against 0 and 2), so each line of
            // this path sits right beside a line of the other path.
            pathElements.addAll(
                new MoveTo(1, 0.9f),
                new LineTo(1, SPLITTER_GRIP_LENGTH - 0.9f),
                new MoveTo(3, 0.9f),
                new LineTo(3, SPLITTER_GRIP_LENGTH - 0.9f));
        } else {
            pathElements = FXCollections.observableArrayList();
            pathElements.addAll(
            new MoveTo(0.9f, 1),
            new LineTo(SPLITTER_GRIP_LENGTH - 0.9f, 1),
            new MoveTo(0.9f, 3),
            new LineTo(SPLITTER_GRIP_LENGTH - 0.9f, 3));
        }
        gripperLinesHighlight.getElements().clear();
        gripperLinesHighlight.getElements().addAll(pathElements);
        gripperLinesHighlight.setStroke(Style.COLOR_99);
        children.add(gripperLinesHighlight);

        getChildren().addAll(children);

    }
    
    @Override protected void layoutChildren() {
        clickRect.setWidth(getWidth());
        clickRect.setHeight(getHeight());
        if (getVertical()) {
            // The cast truncates before the integer division by 2: a height of 101.5 gives
            // (int)81.5 = 81, then 81 / 2 = 40, placing the 20-unit grip at y 40..60; a height
            // under 20 gives a negative offset.
            double tmp = (int) (getHeight() - SPLITTER_GRIP_LENGTH)/2;
            gripperLines.setLayoutY(tmp);
            gripperLinesHighlight.setLayoutY(tmp);
            // The if guards only the gripperLines call. The highlight path always moves to width -
            // 3, while gripperLines keeps its x unless flip is set; with width 6 the highlight
            // lines land at x = 4 and 6.
            if (getFlip()) gripperLines.setLayoutX(getWidth() - 3);
            gripperLinesHighlight.setLayoutX(getWidth() - 3);
        } else {
            double tmp = (int) (getWidth() - SPLITTER_GRIP_LENGTH)/2;
            gripperLines.setLayoutX(tmp);
            gripperLinesHighlight.setLayoutX(tmp);
            // Same rule across a horizontal bar: only gripperLines depends on flip.
            if (getFlip()) gripperLines.setLayoutY(getHeight() - 3);
            gripperLinesHighlight.setLayoutY(getHeight() - 3);
        }
    }
}
