/*
 * Draws a parent ring around a GridPane as a mosaic of tray, gap and corner tiles, and shows the
 * cells that the picked child covers. Each tile is tagged with the PARENT_RING role and points
 * back to this handles object. Each update throws away all children. Only when both the ring and
 * the grid pane are in a scene does it rebuild the mosaic, put the shared hovering group on top
 * and re-apply any stored hover. Callers report the hovered tray through setHoveringLabel, which
 * builds the index label right away if layout is clean.
 */
package com.oracle.javafx.authoring.stage.v2.handles.gridpane;

import com.oracle.javafx.authoring.Deprecation;
import com.oracle.javafx.authoring.preferences.SBPreferences;
import com.oracle.javafx.authoring.stage.ControlPointRole;
import com.oracle.javafx.authoring.stage.v2.handles.HandlesV2;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.shape.Shape;

public class GridPaneParentRing extends HandlesV2<GridPane> {
  /**
   * May be null, in which case updateSpan leaves every cell hidden.
   */
  private final Node pickedChild;
  
  /**
   * Replaced by a new mosaic on every rebuild, and null until the first update creates children.
   */
  private GridPaneMosaic mosaic;
  /**
   * Stays null until setHoveringLabel is first called, and update only redraws the label when it
   * is set, because the switch in updateHoveringLabel cannot take null.
   */
  private GridPaneMosaic.TileId hoveringTileId;
  /**
   * Holds a row index for WTRAY/ETRAY and a column index for NTRAY/STRAY.
   */
  private int hoveringIndex;
  /**
   * Kept across rebuilds: update clears it out of the children list and createChildren adds the
   * same group back.
   */
  private final Group hoveringGroup = new Group();
  
  public GridPaneParentRing(
    final GridPane node, 
    final Node pickedChild) {
    super(node);
    this.pickedChild = pickedChild;
  }

  /**
   * Updates the hovering row/column index only if it differs from the current
   * index. If the indexes have changed and the target layout is clean, the
   * hovering label is updated at once.
   * 
   * @param tileId
   *          the tile id
   * @param index
   *          the row / column index
   * 
   */
  public void setHoveringLabel(
    final GridPaneMosaic.TileId tileId, 
    final int index
  ) {
    assert  ((tileId == GridPaneMosaic.TileId.NTRAY) 
          || (tileId == GridPaneMosaic.TileId.STRAY)
          || (tileId == GridPaneMosaic.TileId.WTRAY) 
          || (tileId == GridPaneMosaic.TileId.ETRAY)
          || (tileId == GridPaneMosaic.TileId.UNDEFINED));
    // UNDEFINED means no tray is hovered, so its index may be -1, but a tray must carry a real
    // index.
    assert (tileId == GridPaneMosaic.TileId.UNDEFINED) || (index != -1);
    
    // Either value changing triggers a redraw, so moving from NTRAY 2 to STRAY 2 still replaces
    // the label.
    if ((tileId != hoveringTileId) || (index != hoveringIndex)) {
      hoveringTileId = tileId;
      hoveringIndex = index;

      // Outside a clean layout pass the new values are stored and applied by the next update.
      if (isTargetLayoutClean()) {
        updateHoveringLabel();
      }

    }
  }
  
  @Override
  protected void update() {
    // Clearing first means a ring whose scene is gone ends up empty rather than showing tiles from
    // the last build.
    getChildren().clear();

    if ((getScene() != null) && (getTarget().getScene() != null)) {
      assert getScene() == getTarget().getScene();

      createChildren();
      if (hoveringTileId != null) {
        // The label is made from the newly built mosaic, so it has to be rebuilt after
        // createChildren for the stored hover to line up with the current tiles.
        updateHoveringLabel();
      }
      Deprecation.processCSS(this, true);
    }
  }
  
  protected void createChildren() {
    createGridDividers();
    
    // Added after the mosaic so the hovering label paints above the tiles.
    getChildren().add(hoveringGroup);
  }

  /*
   * Builds the mosaic of parent ring tiles around the grid pane and shows
   * the cells spanned by the picked child.
   */
  private void createGridDividers() {
    mosaic = new GridPaneMosaic(
      getTarget(),
      this,
      7.0, // offset
      1.0, // border
      /*shouldFill*/false);

    // Every cell starts hidden, and updateSpan then reveals only the picked child's cells.
    mosaic.setTileVisibility(GridPaneMosaic.TileId.CELL, Boolean.FALSE);
    mosaic.setTileStyleClass(
      GridPaneMosaic.TileId.CELL,
      "stage-view-gridpane-cell-shape-selected");
    mosaic.setTileStyleClass(
      GridPaneMosaic.TileId.HGAP,
      "stage-view-gridpane-gap-shape");
    mosaic.setTileStyleClass(
      GridPaneMosaic.TileId.VGAP,
      "stage-view-gridpane-gap-shape");
    mosaic.setTileStyleClass(
      GridPaneMosaic.TileId.XGAP,
      "stage-view-gridpane-gap-shape");

    // Add picking mechanism to construct nodes to select grid cells

    final int rowCount = mosaic.getRowCount();
    // For n rows this tags n west and n east trays but only n-1 gaps on each side.
    for (int i = 0; i < rowCount; i++) {
      // Side trays belong to a row only, so the column argument is -1.
      final Shape wtray = mosaic.getTile(GridPaneMosaic.TileId.WTRAY, i, -1);
      final Shape etray = mosaic.getTile(GridPaneMosaic.TileId.ETRAY, i, -1);

      HandlesV2.setRole(wtray, ControlPointRole.PARENT_RING);
      HandlesV2.setRole(etray, ControlPointRole.PARENT_RING);

      HandlesV2.setHandles(wtray, this);
      HandlesV2.setHandles(etray, this);

      GridPaneSelectionHandles.setRowIndex(wtray, i);
      GridPaneSelectionHandles.setRowIndex(etray, i);

      // Only trays record their tile id, matching the tile ids that setHoveringLabel accepts.
      GridPaneSelectionHandles.setTileId(wtray, GridPaneMosaic.TileId.WTRAY);
      GridPaneSelectionHandles.setTileId(etray, GridPaneMosaic.TileId.ETRAY);

      wtray.setStroke(null);
      etray.setStroke(null);
      wtray.setFill(SBPreferences.getPreferences().getParentRing());
      etray.setFill(SBPreferences.getPreferences().getParentRing());

      // Gaps lie between rows, so the last row has none.
      if ((i + 1) < rowCount) {
        final Shape wgap = mosaic.getTile(GridPaneMosaic.TileId.WGAP, i, -1);
        final Shape egap = mosaic.getTile(GridPaneMosaic.TileId.EGAP, i, -1);

        HandlesV2.setRole(wgap, ControlPointRole.PARENT_RING);
        HandlesV2.setRole(egap, ControlPointRole.PARENT_RING);
        
        HandlesV2.setHandles(wgap, this);
        HandlesV2.setHandles(egap, this);

        GridPaneSelectionHandles.setRowIndex(wgap, i);
        GridPaneSelectionHandles.setRowIndex(egap, i);
        wgap.setStroke(null);
        egap.setStroke(null);
        wgap.setFill(SBPreferences.getPreferences().getParentRing());
        egap.setFill(SBPreferences.getPreferences().getParentRing());
      }
    }

    final int columnCount = mosaic.getColumnCount();
    for (int j = 0; j < columnCount; j++) {
      // North and south trays belong to a column only, so the row argument is -1.
      final Shape ntray = mosaic.getTile(GridPaneMosaic.TileId.NTRAY, -1, j);
      final Shape stray = mosaic.getTile(GridPaneMosaic.TileId.STRAY, -1, j);

      HandlesV2.setRole(ntray, ControlPointRole.PARENT_RING);
      HandlesV2.setRole(stray, ControlPointRole.PARENT_RING);
      HandlesV2.setHandles(ntray, this);
      HandlesV2.setHandles(stray, this);
      
      GridPaneSelectionHandles.setColumnIndex(ntray, j);
      GridPaneSelectionHandles.setColumnIndex(stray, j);

      GridPaneSelectionHandles.setTileId(ntray, GridPaneMosaic.TileId.NTRAY);
      GridPaneSelectionHandles.setTileId(stray, GridPaneMosaic.TileId.STRAY);

      ntray.setStroke(null);
      stray.setStroke(null);
      ntray.setFill(SBPreferences.getPreferences().getParentRing());
      stray.setFill(SBPreferences.getPreferences().getParentRing());

      if ((j + 1) < columnCount) {
        final Shape ngap = mosaic.getTile(GridPaneMosaic.TileId.NGAP, -1, j);
        final Shape sgap = mosaic.getTile(GridPaneMosaic.TileId.SGAP, -1, j);

        HandlesV2.setRole(ngap, ControlPointRole.PARENT_RING);
        HandlesV2.setRole(sgap, ControlPointRole.PARENT_RING);
        HandlesV2.setHandles(ngap, this);
        HandlesV2.setHandles(sgap, this);
        
        GridPaneSelectionHandles.setColumnIndex(ngap, j);
        GridPaneSelectionHandles.setColumnIndex(sgap, j);
        ngap.setStroke(null);
        sgap.setStroke(null);
        ngap.setFill(SBPreferences.getPreferences().getParentRing());
        sgap.setFill(SBPreferences.getPreferences().getParentRing());
      }
    }

    // Corner trays

    if ((mosaic.getColumnCount() >= 1) && (mosaic.getRowCount() >= 1)) {
      final Shape nwtray = mosaic.getTile(
        GridPaneMosaic.TileId.NWTRAY, -1, -1);
      final Shape netray = mosaic.getTile(
        GridPaneMosaic.TileId.NETRAY, -1, -1);
      final Shape swtray = mosaic.getTile(
        GridPaneMosaic.TileId.SWTRAY, -1, -1);
      final Shape setray = mosaic.getTile(
        GridPaneMosaic.TileId.SETRAY, -1, -1);

      nwtray.setStroke(null);
      nwtray.setFill(SBPreferences.getPreferences().getParentRing());
      netray.setStroke(null);
      netray.setFill(SBPreferences.getPreferences().getParentRing());
      swtray.setStroke(null);
      swtray.setFill(SBPreferences.getPreferences().getParentRing());
      setray.setStroke(null);
      setray.setFill(SBPreferences.getPreferences().getParentRing());

      HandlesV2.setRole(nwtray, ControlPointRole.PARENT_RING);
      HandlesV2.setHandles(nwtray, this);
      HandlesV2.setRole(netray, ControlPointRole.PARENT_RING);
      HandlesV2.setHandles(netray, this);
      HandlesV2.setRole(swtray, ControlPointRole.PARENT_RING);
      HandlesV2.setHandles(swtray, this);
      HandlesV2.setRole(setray, ControlPointRole.PARENT_RING);
      HandlesV2.setHandles(setray, this);
    }

    getChildren().add(mosaic);

    // And update the span

    updateSpan();
  }
  
  /**
   * Updates the span for the picked child in the grid pane. All cells
   * spanned by the picked child are made visible.
   */
  private void updateSpan() {
    // Min indexes are inclusive and max indexes exclusive.
    int minRowIndex;
    int maxRowIndex;
    int minColIndex;
    int maxColIndex;

    if (pickedChild != null) {
      final GridPaneDesignInfoX di = new GridPaneDesignInfoX(); 
      int rowSpan = di.getChildRowSpan(pickedChild);
      int colSpan = di.getChildColumnSpan(pickedChild);

      minRowIndex = di.getChildRowIndex(pickedChild);
      minColIndex = di.getChildColumnIndex(pickedChild);

      // A REMAINING span reaches to the grid's row count.
      if (rowSpan == GridPane.REMAINING) {
        maxRowIndex = di.getRowCount(getTarget());
      } else {
        // Example: row index 1 with span 2 gives max 3, covering rows 1 and 2.
        maxRowIndex = minRowIndex + rowSpan;
      }

      if (colSpan == GridPane.REMAINING) {
        maxColIndex = di.getColumnCount(getTarget());
      } else {
        maxColIndex = minColIndex + colSpan;
      }
    } else {
      // An empty range, so the loop below never runs and all cells stay hidden.
      minRowIndex = maxRowIndex = 0;
      minColIndex = maxColIndex = 0;
    }

    // Clamped to the mosaic size: with row index 1, span 2 and a 2-row mosaic, max becomes 2 and
    // only row 1 is shown.
    maxRowIndex = Math.min(
      maxRowIndex, 
      mosaic.getRowCount());
    maxColIndex = Math.min(
      maxColIndex, 
      mosaic.getColumnCount());

    for (int i = minRowIndex; i < maxRowIndex; i++) {
      for (int j = minColIndex; j < maxColIndex; j++) {
        final boolean b = (minRowIndex <= i) && (i < maxRowIndex)
                          && (minColIndex <= j) && (j < maxColIndex);
        final Node node = mosaic.getTile(
          GridPaneMosaic.TileId.CELL, i, j);
        node.setVisible(b);
      }
    }
  }
  
  /**
   * Updates the hovering label to reflect the found tile. The hovering
   * label may only be updated when we are not in a layout pass, otherwise the
   * layout system will think we have mutated the scene graph from within a
   * layout pass.
   * <p>
   * If the found tile is not a tray, then no label is drawn.
   * 
   */
  private void updateHoveringLabel() {
    final Label hoveringLabel; 
        
    // hoveringTileId must be non-null here, and both callers ensure that.
    switch (hoveringTileId) {
    case NTRAY:
    case STRAY:
      // North and south trays are addressed by column, so the row argument is -1.
      hoveringLabel = mosaic.makeTileLabel(
        hoveringTileId, 
        -1, 
        hoveringIndex, 
        15.0);
      break;
      
    case WTRAY:
    case ETRAY:
      hoveringLabel = mosaic.makeTileLabel(
        hoveringTileId, 
        hoveringIndex, 
        -1, 
        15.0);
      break;
      
    default: 
      // UNDEFINED and any non-tray id land here, so the group is just emptied.
      hoveringLabel = null;
      break;
    }
    
    // Clean out the hovering group each time, and only add the hovering
    // label if there is one
    
    hoveringGroup.getChildren().clear();
    if (hoveringLabel != null) {
      // The label shows the raw index, e.g. hovering column 3 shows "3".
      hoveringLabel.setText(String.valueOf(hoveringIndex));
      // Keeps the label from taking mouse events, so the tray tiles under it can still be picked.
      hoveringLabel.setMouseTransparent(true);
      hoveringGroup.getChildren().add(hoveringLabel);
    }      
  }  
}
