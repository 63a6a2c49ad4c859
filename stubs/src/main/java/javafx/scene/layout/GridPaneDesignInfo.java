// Stand-in for the JavaFX 2.x javafx.scene.layout.GridPaneDesignInfo, gone from JavaFX 21: hands the grid
// measures on to GridPane's own public getRowCount, getColumnCount and getCellBounds (JavaFX 9 and later).
package javafx.scene.layout;

import javafx.geometry.Bounds;

public class GridPaneDesignInfo {

    public int getRowCount(GridPane gridPane) {
        return gridPane.getRowCount();
    }

    public int getColumnCount(GridPane gridPane) {
        return gridPane.getColumnCount();
    }

    public Bounds getCellBounds(GridPane gridPane, int columnIndex, int rowIndex) {
        try {
            return gridPane.getCellBounds(columnIndex, rowIndex);
        } catch (ArrayIndexOutOfBoundsException notMeasuredYet) {
            // JavaFX 21 measures the cells in the layout pass: measure a grid that was not laid out since it changed
            gridPane.requestLayout();
            gridPane.layout();
            return gridPane.getCellBounds(columnIndex, rowIndex);
        }
    }
}
