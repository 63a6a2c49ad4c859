package com.oracle.javafx.authoring.stage.v2.handles.gridpane;

import static com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneMosaic.TileId.*;

import com.oracle.javafx.authoring.preferences.SBPreferences;
import com.oracle.javafx.authoring.stage.ControlPointRole;
import com.oracle.javafx.authoring.stage.v2.handles.HandlesV2;
import com.oracle.javafx.authoring.stage.v2.handles.ring.GenericDropTargetRing;

import javafx.scene.Node;
import javafx.scene.layout.GridPane;
import javafx.scene.shape.Shape;

/**
 * GridPane specific drop target highlight support. Displays a single selection
 * target ring outline around the nodes that correspond to the current target
 * indexes (rowIndex, columnIndex)
 */
public class GridPaneDropTargetRing extends GenericDropTargetRing<GridPane> {
  /**
   * Together with the column index, this names the target; -1 in one of them means the whole row
   * or column is targeted, as read by the paint and clear methods.
   */
  private int targetRowIndex;
  private int targetColumnIndex;
  private GridPaneMosaic backMosaic;
  private GridPaneMosaic frontMosaic;
  
  public GridPaneDropTargetRing(
    final GridPane node, 
    final String fxId
  ) {
    super(node, fxId);
  }

  /**
   * Sets the target indexes to the given values
   * 
   * @param rowIndex   the target row index [0..]
   * @param columnIndex the target column index [0..]
   */
  public void setTargetIndexes(
    final int rowIndex,
    final int columnIndex
  ) {
    // At least one index must be a real index; both -1 would leave nothing to highlight.
    assert  (rowIndex >= 0) || (columnIndex >= 0);
    
    // Nothing to do if the current target is not changing

    if (rowIndex != targetRowIndex || columnIndex != targetColumnIndex) {

      // Must first undraw any highlight before updating the target locus

      if ((backMosaic != null) && isTargetLayoutClean()) {
        // Clearing must run before the fields change, because it uses the old indexes to find the
        // tiles to hide.
        clearTargetHighlight();
      }

      // Target locus has changed. We now need to redraw the highlight.

      targetRowIndex = rowIndex;
      targetColumnIndex = columnIndex;

      // backMosaic is null until createChildren has run. When both mosaics are built,
      // createGridDividers paints the stored target itself.
      if ((backMosaic != null) && isTargetLayoutClean()) {
        paintTargetHighlight();
      }
    }
  }

  @Override
  protected void createChildren() {
    createGridDividers();
    final Node ring = makeRing(
      -7.0,
      SBPreferences.getPreferences().getDropTargetRing()
    );
    getChildren().add(ring);

    final Node hud = makeHud();
    getChildren().add(hud);
  }

  /**
   * Builds the back mosaic (highlight) and the front mosaic (gap tiles with
   * control point roles) and paints the current target highlight.
   */
  private void createGridDividers() {
    // The back mosaic holds the visible outlines. It is added to the children before the front
    // mosaic, so the front tiles draw above it and are hit first by the mouse.
    backMosaic = new GridPaneMosaic(
      getTarget(),
      this,
      15.0,// offset
      1.0,// border
      /*shouldFill*/false
    );

    // Drop target is either a full cell, or a row/column selection ring, so
    // we remove the other tiles

    backMosaic.setTileVisibility(CELL, Boolean.FALSE);
    // Only HGAP, VGAP and XGAP stay visible. CELL is hidden here and shown only when a single cell
    // is targeted.
    backMosaic.setTileVisibility(NGAP, Boolean.FALSE);
    backMosaic.setTileVisibility(SGAP, Boolean.FALSE);
    backMosaic.setTileVisibility(WGAP, Boolean.FALSE);
    backMosaic.setTileVisibility(EGAP, Boolean.FALSE);
    backMosaic.setTileVisibility(NWTRAY, Boolean.FALSE);
    backMosaic.setTileVisibility(NETRAY, Boolean.FALSE);
    backMosaic.setTileVisibility(SWTRAY, Boolean.FALSE);
    backMosaic.setTileVisibility(SETRAY, Boolean.FALSE);
    backMosaic.setTileVisibility(NTRAY, Boolean.FALSE);
    backMosaic.setTileVisibility(STRAY, Boolean.FALSE);
    backMosaic.setTileVisibility(WTRAY, Boolean.FALSE);
    backMosaic.setTileVisibility(ETRAY, Boolean.FALSE);

    backMosaic.setTileStyleClass(
      CELL,
      "stage-view-gridpane-cell-shape-selected"
    );
    backMosaic.setTileStyleClass(
      HGAP,
      "stage-view-gridpane-gap-shape"
    );
    backMosaic.setTileStyleClass(
      VGAP,
      "stage-view-gridpane-gap-shape"
    );
    backMosaic.setTileStyleClass(
      XGAP,
      "stage-view-gridpane-gap-shape"
    );

    getChildren().add(backMosaic);

    // Add clickable tile outlines to construct nodes to select grid cells

    frontMosaic = new GridPaneMosaic(
      getTarget(),
      this,
      15.0,// offset
      10.0,// border
      /*shouldFill*/true
    );

    // Front gap tiles are filled, with a wider border (10.0 against 1.0), but start fully
    // transparent. They still take mouse events while invisible, and a row or column highlight
    // raises their opacity to 1.
    frontMosaic.setTileOpacity(HGAP, 0);
    frontMosaic.setTileOpacity(VGAP, 0);
    frontMosaic.setTileOpacity(XGAP, 0);
    frontMosaic.setTileOpacity(NGAP, 0);
    frontMosaic.setTileOpacity(SGAP, 0);
    frontMosaic.setTileOpacity(WGAP, 0);
    frontMosaic.setTileOpacity(EGAP, 0);

    frontMosaic.setTileStyleClass(
      HGAP,
      "stage-view-gridpane-cell-shape-selected"
    );
    frontMosaic.setTileStyleClass(
      VGAP,
      "stage-view-gridpane-cell-shape-selected"
    );
    frontMosaic.setTileStyleClass(
      XGAP,
      "stage-view-gridpane-cell-shape-selected"
    );

    // Add CONTROL POINT ROLE handling

    final int rowCount = frontMosaic.getRowCount();
    // Gap tiles exist only between neighbours: VGAP below every row but the last, HGAP right of
    // every column but the last, XGAP where both meet. A 3x3 grid gets 6 VGAP, 6 HGAP and 4 XGAP
    // tiles.
    for (int i = 0; i < rowCount; i++) {
      final int columnCount = frontMosaic.getColumnCount();
      for (int j = 0; j < columnCount; j++) {
        if ((i + 1) < rowCount) {
          final Shape vgap = frontMosaic.getTile(VGAP, i, j);
          HandlesV2.setHandles(vgap, this);
          HandlesV2.setRole(vgap, ControlPointRole.CELL_VGAP);
          GridPaneSelectionHandles.setRowIndex(vgap, i);
          GridPaneSelectionHandles.setColumnIndex(vgap, j);
        }

        if ((j + 1) < columnCount) {
          final Shape hgap = frontMosaic.getTile(HGAP, i, j);
          HandlesV2.setHandles(hgap, this);
          HandlesV2.setRole(hgap, ControlPointRole.CELL_HGAP);
          GridPaneSelectionHandles.setRowIndex(hgap, i);
          GridPaneSelectionHandles.setColumnIndex(hgap, j);
        }

        if (((i + 1) < rowCount) && ((j + 1) < columnCount)) {
          final Shape xgap = frontMosaic.getTile(XGAP, i, j);
          HandlesV2.setRole(xgap, ControlPointRole.CELL_XGAP);
          HandlesV2.setHandles(xgap, this);
          GridPaneSelectionHandles.setRowIndex(xgap, i);
          GridPaneSelectionHandles.setColumnIndex(xgap, j);
        }
      }
    }

    getChildren().add(frontMosaic);

    // Runs last because it reads tiles from both mosaics.
    paintTargetHighlight();
  }

  /**
   * Clears the current target highlight. The hightlight may only be removed
   * when we are not in layout pass otherwise the layout system will think we
   * have mutated the scene graph from within a layout pass.
   * <p>
   * Current algorithm is as follows:
   * <p>
   * We can apply highlight to all grid cells of a currently selected row (the
   * coordinates of grid cells are given by (row, *)) by applying returning a
   * row ring. The same is true of a column, whose grid cell coordinates are
   * given by (*, column). Its ring can be drawn by returning a column ring.
   * <p>
   * Row and Column rings can be combined to represent a single cell
   * coordinate: (row, column) this is done by just drawing a cell highlight
   * quad (similar to cell selection)
   * 
   * @see #setTargetIndexes(int, int)
   */
  private void clearTargetHighlight() {
    // erase shading of added rectangle
    if ((targetRowIndex != -1)
        && (targetColumnIndex != -1)) {
      // (ROW,COLUMN) therefore cell has been deselected
      final Node node = backMosaic.getTile(
        CELL,
        targetRowIndex,
        targetColumnIndex
      );
      node.setVisible(false);
    } else if (targetRowIndex != -1) {
      // (ROW,*) therefore entire row has been deselected
      setVGapOpacityAtColumnIndex(targetRowIndex, 0);
    } else if (targetColumnIndex != -1) {
      // (*, COLUMN) therefore column has been deselected
      setHGapOpacityAtColumnIndex(targetColumnIndex, 0);
    }
  }

  /**
   * 
   * Paints the current target highlight. The hightlight may only be drawn when
   * we are not in layout pass otherwise the layout system will think we have
   * mutated the scene graph from within a layout pass.
   * <p>
   * Current algorithm is as follows:
   * <p>
   * We can apply highlight to all grid cells of a currently selected row (the
   * coordinates of grid cells are given by (row, *)) by applying returning a
   * row ring. The same is true of a column, whose grid cell coordinates are
   * given by (*, column). Its ring can be drawn by returning a column ring.
   * <p>
   * Row and Column rings can be combined to represent a single cell
   * coordinate: (row, column) this is done by just drawing a cell highlight
   * quad (similar to cell selection)
   * 
   * @see #setTargetIndexes(int, int)
   * 
   */
  private void paintTargetHighlight() {
    // draw shading of added rectangle
    if ((targetRowIndex != -1)
        && (targetColumnIndex != -1)) {
      // (ROW,COLUMN) therefore cell has been selected
      final Node node = backMosaic.getTile(
        CELL,
        targetRowIndex,
        targetColumnIndex
      );
      node.setVisible(true);
    } else if (targetRowIndex != -1) {
      // (ROW,*) therefore entire row has been selected
      setVGapOpacityAtColumnIndex(targetRowIndex, 1);
    } else if (targetColumnIndex != -1) {
      // (*, COLUMN) therefore column has been selected
      setHGapOpacityAtColumnIndex(targetColumnIndex, 1);
    }
  }

  /**
   * Sets the opacity of the HGAP and XGAP tiles of the given column.
   * 
   * @param colIndex
   *          the column
   * @param opacity
   *          the new opacity
   */
  private void setHGapOpacityAtColumnIndex(
    final int colIndex,
    final double opacity
  ) {
    // HGAP tiles exist only between columns, so the last column has none. For 4 columns, colIndex
    // is 0..2.
    assert (colIndex) < (frontMosaic.getColumnCount() - 1);

    final int rowCount = frontMosaic.getRowCount();
    for (int i = 0; i < rowCount; i++) {
      final Node hgap = frontMosaic
          .getTile(HGAP, i, colIndex);
      hgap.setOpacity(opacity);

      // The last row has no XGAP tile below it.
      if ((i + 1) < rowCount) {
        final Node xgap = frontMosaic.getTile(XGAP, i, colIndex);
        xgap.setOpacity(opacity);
      }
    }
  }

  /**
   * Sets the opacity of the VGAP and XGAP tiles of the given row.
   * 
   * @param rowIndex
   *          the row
   * @param opacity
   *          the new opacity
   */
  private void setVGapOpacityAtColumnIndex(
    final int rowIndex,
    final double opacity
  ) {
    // VGAP tiles exist only between rows, so the last row has none.
    assert (rowIndex) < (frontMosaic.getRowCount() - 1);

    final int columnCount = frontMosaic.getColumnCount();
    for (int j = 0; j < columnCount; j++) {
      final Node vgap = frontMosaic.getTile(VGAP, rowIndex, j);
      vgap.setOpacity(opacity);

      // The last column has no XGAP tile to its right.
      if ((j + 1) < columnCount) {
        final Node xgap = frontMosaic.getTile(XGAP, rowIndex, j);
        xgap.setOpacity(opacity);
      }
    }
  }
}
