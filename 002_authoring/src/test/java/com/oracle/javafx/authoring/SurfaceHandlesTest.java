/*
 * Drives the surface's editing handles through simulated clicks and drags on the SHAPES document.
 * The tests check the changed property values, their undo, and that Program.errors stays empty.
 * Each test loads the document afresh and selects a node by clicking it. It then drags a point
 * given in the node's local coordinates or as fractions of its bounds. The GridPane test also
 * reads the selection's column indexes.
 */
package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.SurfaceSelectTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.GridPane;
import javafx.scene.shape.CubicCurve;
import javafx.scene.shape.Line;

import org.junit.jupiter.api.Test;

/** Jobs 41, 42, 43: curve points, SplitPane dividers, GridPane trays, row/column resize and cells. */
class SurfaceHandlesTest {

    /**
     * The tests count on this geometry. The Line runs from (0,0) to (100,50) at layout (20,20),
     * and the curve's second control point is at (80,0). The SplitPane is 200 wide with its
     * divider in the middle. The GridPane has two 100-px columns and two 50-px rows, so it is 200
     * by 100.
     */
    static final String SHAPES = HEAD + "<AnchorPane id=\"root\" prefWidth=\"500\" prefHeight=\"400\" xmlns:fx=\"http://javafx.com/fxml\">"
            + "<children><Line id=\"line\" layoutX=\"20\" layoutY=\"20\" startX=\"0\" startY=\"0\" endX=\"100\" endY=\"50\"/>"
            + "<CubicCurve id=\"curve\" layoutX=\"200\" layoutY=\"20\" startX=\"0\" startY=\"50\" controlX1=\"20\" controlY1=\"0\""
            + " controlX2=\"80\" controlY2=\"0\" endX=\"100\" endY=\"50\" fill=\"WHITE\" stroke=\"BLACK\"/>"
            + "<SplitPane id=\"split\" layoutX=\"20\" layoutY=\"100\" prefWidth=\"200\" prefHeight=\"100\" dividerPositions=\"0.5\">"
            + "<items><AnchorPane/><AnchorPane/></items></SplitPane>"
            + "<GridPane id=\"grid\" layoutX=\"250\" layoutY=\"150\" gridLinesVisible=\"true\">"
            + "<columnConstraints><ColumnConstraints prefWidth=\"100\"/><ColumnConstraints prefWidth=\"100\"/></columnConstraints>"
            + "<rowConstraints><RowConstraints prefHeight=\"50\"/><RowConstraints prefHeight=\"50\"/></rowConstraints>"
            + "<children><Button id=\"cell\" text=\"Cell\" GridPane.columnIndex=\"0\" GridPane.rowIndex=\"0\"/></children></GridPane>"
            + "<Button id=\"b1\" layoutX=\"20\" layoutY=\"300\" text=\"One\"/>"
            + "</children></AnchorPane>";

    /**
     * Turns a point in the node's local coordinates into scene coordinates, so an end or control
     * point can be hit wherever the shape sits.
     */
    static Point2D local(Node n, double x, double y) throws Exception {
        return Program.fx(() -> n.localToScene(x, y));
    }

    @Test
    void dragLineEndAndCurveControlPoint() throws Exception {
        Frame frame = load(SHAPES);
        Line line = (Line) node(frame, "line");
        // (50,25) is the midpoint of the line, so the click lands on its stroke.
        click(frame, local(line, 50, 25), 1, false, false);
        assertEquals(List.of("line"), selected(frame));
        // Both points are in the line's local space, and the drag moves only the end, so the end
        // becomes (120,70).
        drag(frame, local(line, 100, 50), local(line, 120, 70), false);
        assertArrayEquals(new double[] {120, 70}, Program.fx(() -> new double[] {line.getEndX(), line.getEndY()}));
        menu(frame, "undoMenuItem");
        assertArrayEquals(new double[] {100, 50}, Program.fx(() -> new double[] {line.getEndX(), line.getEndY()}));

        CubicCurve curve = (CubicCurve) node(frame, "curve");
        // (50,40) lies inside the curve's white fill.
        click(frame, local(curve, 50, 40), 1, false, false);
        assertEquals(List.of("curve"), selected(frame));
        // Grabs the second control point at (80,0) and moves it 10 right and 10 up.
        drag(frame, local(curve, 80, 0), local(curve, 90, -10), false);
        assertArrayEquals(new double[] {90, -10}, Program.fx(() -> new double[] {curve.getControlX2(), curve.getControlY2()}));
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void dragSplitPaneDivider() throws Exception {
        Frame frame = load(SHAPES);
        SplitPane split = (SplitPane) node(frame, "split");
        click(frame, at(split, .5, .5), 1, false, false);
        assertEquals(List.of("split"), selected(frame));
        drag(frame, at(split, .5, .5), at(split, .7, .5), false);
        // The divider moves from half to 0.7 of the width; the .02 tolerance allows 4 px on the
        // 200-px pane.
        assertEquals(.7, Program.fx(() -> split.getDividerPositions()[0]), .02);
        menu(frame, "undoMenuItem");
        assertEquals(.5, Program.fx(() -> split.getDividerPositions()[0]), .02);
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void gridPaneTraySelectsAColumnTheGapResizesAndACellTakesADrop() throws Exception {
        Frame frame = load(SHAPES);
        GridPane grid = (GridPane) node(frame, "grid");
        // 0.75 of each dimension falls inside cell (1,1).
        click(frame, at(grid, .75, .75), 1, false, false);
        assertEquals(List.of("grid"), selected(frame));
        // north tray of column 1, just above the grid
        click(frame, at(grid, .75, 0).subtract(0, 7), 1, false, false);
        // The tray click leaves column 1 as the only selected column index.
        assertArrayEquals(new int[] {1}, Program.fx(() -> frame.getProject().getSelection().getSelectedColumns()));
        // the gap between columns 0 and 1, dragged 20 px right
        click(frame, at(grid, .75, .75), 1, false, false);
        // The grid is clicked again first to reselect it as a whole. The column gap lies at x 100,
        // half of the 200-px width.
        drag(frame, at(grid, .5, .25), at(grid, .5, .25).add(20, 0), false);
        // The drag moves width from column 1 to column 0: 100 + 20 = 120 and 100 − 20 = 80, so the
        // total stays 200.
        assertEquals(120, Program.fx(() -> grid.getColumnConstraints().get(0).getPrefWidth()), 1);
        assertEquals(80, Program.fx(() -> grid.getColumnConstraints().get(1).getPrefWidth()), 1);
        menu(frame, "undoMenuItem");
        assertEquals(100, Program.fx(() -> grid.getColumnConstraints().get(0).getPrefWidth()), 1);
        // the gap between rows 0 and 1, dragged 15 px down
        drag(frame, at(grid, .25, .5), at(grid, .25, .5).add(0, 15), false);
        // The row gap lies at y 50; 15 px down gives 65 and 35, so the total stays 100.
        assertEquals(65, Program.fx(() -> grid.getRowConstraints().get(0).getPrefHeight()), 1);
        assertEquals(35, Program.fx(() -> grid.getRowConstraints().get(1).getPrefHeight()), 1);
        // b1 dropped into cell (1, 1)
        Node b1 = node(frame, "b1");
        click(frame, at(b1, .5, .5), 1, false, false);
        // The drop lands at x 150, past column 0's 100 px (restored by the undo), and at y 75,
        // past row 0's 65 px, so it lands in cell (1,1).
        drag(frame, at(b1, .5, .5), at(grid, .75, .75), false);
        assertSame(grid, Program.fx(() -> b1.getParent()));
        assertArrayEquals(new Integer[] {1, 1}, Program.fx(() -> new Integer[] {GridPane.getColumnIndex(b1), GridPane.getRowIndex(b1)}));
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void percentColumnsStayAtAHundredPercentWhenTheirGapIsDragged() throws Exception {
        // A 200-px grid split into two 50-percent columns.
        Frame frame = load(HEAD + "<AnchorPane id=\"root\" prefWidth=\"500\" prefHeight=\"400\" xmlns:fx=\"http://javafx.com/fxml\"><children>"
                + "<GridPane id=\"grid\" layoutX=\"50\" layoutY=\"50\" prefWidth=\"200\" gridLinesVisible=\"true\">"
                + "<columnConstraints><ColumnConstraints percentWidth=\"50\"/><ColumnConstraints percentWidth=\"50\"/></columnConstraints>"
                + "<rowConstraints><RowConstraints prefHeight=\"100\"/></rowConstraints>"
                + "<children><Button text=\"Cell\"/></children></GridPane></children></AnchorPane>");
        GridPane grid = (GridPane) node(frame, "grid");
        click(frame, at(grid, .75, .75), 1, false, false);
        assertEquals(List.of("grid"), selected(frame));
        // the gap between the columns, dragged 20.5 px right
        drag(frame, at(grid, .5, .5), at(grid, .5, .5).add(20.5, 0), false);
        // Percent columns trade percentages rather than pixels. 20.5 px of 200 is 10.25 percent,
        // which gives about 60.25 and 39.75, and their sum must stay 100 within .01.
        assertEquals(100, Program.fx(() -> grid.getColumnConstraints().get(0).getPercentWidth()
                + grid.getColumnConstraints().get(1).getPercentWidth()), .01);
        assertEquals(60, Program.fx(() -> grid.getColumnConstraints().get(0).getPercentWidth()), .5);
        assertEquals(List.of(), Program.errors);
    }
}
