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
        return gridPane.getCellBounds(columnIndex, rowIndex);
    }
}
