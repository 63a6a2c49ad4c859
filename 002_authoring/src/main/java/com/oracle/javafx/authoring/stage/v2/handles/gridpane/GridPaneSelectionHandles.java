package com.oracle.javafx.authoring.stage.v2.handles.gridpane;

import com.oracle.javafx.authoring.preferences.SBPreferences;
import com.oracle.javafx.authoring.stage.v2.handles.GenericSelectionHandles;
import com.oracle.javafx.authoring.stage.v2.handles.HandlesV2;
import com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneMosaic.TileId;
import com.oracle.javafx.authoring.util.Utils;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;

import static com.oracle.javafx.authoring.stage.ControlPointRole.CELL_HGAP;
import static com.oracle.javafx.authoring.stage.ControlPointRole.CELL_VGAP;
import static com.oracle.javafx.authoring.stage.ControlPointRole.CELL_XGAP;
import static com.oracle.javafx.authoring.stage.ControlPointRole.EAST_ROW_TRAY;
import static com.oracle.javafx.authoring.stage.ControlPointRole.NORTH_COLUMN_TRAY;
import static com.oracle.javafx.authoring.stage.ControlPointRole.SOUTH_COLUMN_TRAY;
import static com.oracle.javafx.authoring.stage.ControlPointRole.WEST_ROW_TRAY;
import static com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneMosaic.TileId.CELL;
import static com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneMosaic.TileId.EGAP;
import static com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneMosaic.TileId.ETRAY;
import static com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneMosaic.TileId.HGAP;
import static com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneMosaic.TileId.NETRAY;
import static com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneMosaic.TileId.NGAP;
import static com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneMosaic.TileId.NTRAY;
import static com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneMosaic.TileId.NWTRAY;
import static com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneMosaic.TileId.SETRAY;
import static com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneMosaic.TileId.SGAP;
import static com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneMosaic.TileId.STRAY;
import static com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneMosaic.TileId.SWTRAY;
import static com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneMosaic.TileId.UNDEFINED;
import static com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneMosaic.TileId.VGAP;
import static com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneMosaic.TileId.WGAP;
import static com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneMosaic.TileId.WTRAY;
import static com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneMosaic.TileId.XGAP;

/**
 * Designer view selection handle controller for GridPane nodes
 */
public class GridPaneSelectionHandles extends GenericSelectionHandles<GridPane> {

    /**
     * Stylesheet class selector for normal cell tiles.
     */
    public static final String CELL_SHAPE_CSS_SELECTOR = "stage-view-gridpane-cell-shape";

    /**
     * Stylesheet class selector for selected cell tiles.
     */
    public static final String SELECTED_CELL_SHAPE_CSS_SELECTOR = "stage-view-gridpane-cell-shape-selected";

    /**
     * Stylesheet class selector for divider tiles.
     */
    public static final String GAP_SHAPE_CSS_SELECTOR = "stage-view-gridpane-gap-shape";

    /**
     * Stylesheet class selector for tray tiles.
     */
    public static final String TRAY_SHAPE_CSS_SELECTOR = "stage-view-gridpane-tray-shape";

    /**
     * Stylesheet class selector for labels in selected row/column trays.
     */
    public static final String SELECTED_TRAY_LABEL_CSS_SELECTOR = "stage-view-gridpane-tray-label-selected";
    
    /**
     * Stylesheet class selector for the label of tray that is currently hovered over.
     */
    public static final String HOVERING_LABEL_CSS_SELECTOR = "stage-view-hovering-label";

    /**
     * Thickness given to both mosaics when they are built, and passed again when hover labels are
     * made.
     */
    public static final double TRAY_SIZE = 15;

    /**
     * Key used for setting the gridpane column index in grid tile objects.
     */
    private static final String COLUMN_INDEX_PROPERTY_KEY = "ColumnIndex";

    /**
     * Key used for setting the gridpane row index in grid tile objects.
     */
    private static final String ROW_INDEX_PROPERTY_KEY = "RowIndex";

    /**
     * Key used for setting the gridpane tile identifier property in grid tile objects
     */
    private static final String TILE_ID_PROPERTY_KEY = "TileId";

    /**
     * <p>Gridpane nodes land in multiple rectangular tiles outside the
     * defined column extents. There is one tile for every grid column and
     * one tile for every grid row.These tiles are progressively larger than
     * the columns they coexist with depending on the margin and cell insets
     * present. These tiles are rendered offset from actual grid tiles and
     * represent an unassigned gridpane area. These tiles are rendered below
     * the grid, and can thus safely overlap with layout margins.</p>
     * <p>The mosiac will leave a slight gap between the center tiles and these
     * tiles to create additional offsets for selection locations.</p>
     */
    private GridPaneMosaic backMosaic;

    /**
     * Foreground mosaic holding the transparent, interactive gap tiles.
     */
    private GridPaneMosaic frontMosaic;

    /** Current column selection. */
    private int selectedColumnIndex = -1;

    /** Current row selection. */
    private int selectedRowIndex = -1;

    /** Labels painted over the selected column. */
    private Group selectedColumnLabelGroup;

    /** Labels painted over the selected row. */
    private Group selectedRowLabelGroup;
    
    /** Identifier of the row/column tray the cursor is hovering over. */
    private TileId hoveringTileId;

    /** Row or column index of the row/column tray the cursor is hovering over.
     * index is -1 if no row/column tray hovering label is being painted. */
    private int hoveringIndex;

    /** Group containing any label being displayed over the row/column tray the cursor is hovering over, if any. */
    private final Group hoveringGroup = new Group();

    /**
     * Creates a new selection handle controller for gridpane nodes.
     * @param node gridpane whose selection needs to be painted
     */
    public GridPaneSelectionHandles(GridPane node) {
        super(node);
    }

    /**
     * Returns the index of the column the user has selected.
     * @return a column of the gridpane; -1 if nothing is selected
     */
    public int getSelectedColumnIndex() {
        return selectedColumnIndex;
    }

    // allow user to modify selected column

    /**
     * Sets the column to be selected by the user.
     * @param selectedColumnIndex column to be selected for handle painting; -1 if nothing is selected
     */
    public void setSelectedColumnIndex(int selectedColumnIndex) {
        if (this.selectedColumnIndex != selectedColumnIndex) {
            // The old highlight is cleared before the index changes, because the clear method
            // reads selectedColumnIndex to find the tiles to restyle. Both steps are skipped until
            // the back mosaic exists and the layout is clean. In that case only the index is
            // stored, and createGridDividerChildren paints it later.
            if (this.selectedColumnIndex != -1
                && backMosaic != null && isTargetLayoutClean()) {
                clearColumnHighlight();
            }

            this.selectedColumnIndex = selectedColumnIndex;

            if (this.selectedColumnIndex != -1 && backMosaic != null
                && isTargetLayoutClean()) {
                paintColumnHighlight();
            }
        }
    }

    /**
     * Returns the index of the row the user has selected.
     * @return a row of the gridpane; -1 if nothing is selected
     */
    public int getSelectedRowIndex() {
        return selectedRowIndex;
    }

    // allow user to modify selected row

    /**
     * Sets the row to be selected by the user.
     * @param selectedRowIndex row to be selected for handle painting; -1 if nothing is selected
     */
    public void setSelectedRowIndex(int selectedRowIndex) {
        if (this.selectedRowIndex != selectedRowIndex) {
            // The old highlight is cleared before the index changes, because the clear method
            // reads selectedRowIndex to find the tiles to restyle. Both steps are skipped until
            // the back mosaic exists and the layout is clean. In that case only the index is
            // stored, and createGridDividerChildren paints it later.
            if (this.selectedRowIndex != -1
                && backMosaic != null && isTargetLayoutClean()) {
                clearRowHighlight();
            }

            this.selectedRowIndex = selectedRowIndex;

            if (this.selectedRowIndex != -1 && backMosaic != null
                && isTargetLayoutClean()) {
                paintRowHighlight();
            }
        }
    }

    /**
     * Sets the label that should be displayed over the row/column tray the cursor is hovering over
     * @param tileId one of TileId.NTRAY, TileId.STRAY, TileId.ETRAY, TileId.WTRAY, or TileId.UNDEFINED to indicate no tray is hovered
     * @param index row or column index of the hovered tray; if TileId.UNDEFINED is passed, this is ignored and can be -1
     */
    public void setHoveringLabel(TileId tileId, int index) {
        assert (tileId == NTRAY || tileId == STRAY || tileId == WTRAY || tileId == ETRAY || tileId == UNDEFINED);
        // Every tray other than UNDEFINED needs a real row or column index.
        assert (tileId == UNDEFINED || index != -1);

        // The label is rebuilt only when the hovered tray actually changes. Changes made while the
        // layout is not clean are dropped rather than stored.
        if ((tileId != hoveringTileId || index != hoveringIndex) && isTargetLayoutClean()) {
            hoveringTileId = tileId;
            hoveringIndex  = index;
            updateHoveringLabel();
        }
    }

    /**
     * Sets the gridpane column index property of the argument node.
     * @param node a JavaFX scene graph node property object
     * @param colIndex -1; otherwise a non-negative gridpane column the node coexists with
     */
    public static void setColumnIndex(Node node, int colIndex) {
        assert(node != null);

        // Any negative index removes the property, so getColumnIndex then reports -1.
        if (colIndex < 0) {
            node.getProperties().remove(COLUMN_INDEX_PROPERTY_KEY);
        } else {
            node.getProperties().put(COLUMN_INDEX_PROPERTY_KEY, colIndex);
        }
    }

    /**
     * Retrieves the gridpane column index property of the argument node.
     * @param node a JavaFX scene graph node property object
     * @return a non-negative gridpane column the node coexists with; -1 otherwise
     */
    public static int getColumnIndex(Node node) {
        assert(node != null);

        // retrieve index

        Object result = node.getProperties().get(COLUMN_INDEX_PROPERTY_KEY);
        assert(result == null || result instanceof Integer);

        // Nodes that were never tagged read as -1.
        return result == null ? -1 : (Integer) result;
    }

    /**
     * Sets the gridpane row index property of the argument node.
     * @param node a JavaFX scene graph node property object
     * @param rowIndex -1; otherwise a non-negative gridpane row the node coexists with
     */
    public static void setRowIndex(Node node, int rowIndex) {
        assert(node != null);

        // update the row index property

        if (rowIndex < 0) {
            node.getProperties().remove(ROW_INDEX_PROPERTY_KEY);
        } else {
            node.getProperties().put(ROW_INDEX_PROPERTY_KEY, rowIndex);
        }
    }

    /**
     * Retrieves the gridpane row index property of the argument node.
     * @param node a JavaFX scene graph node property object
     * @return a non-negative gridpane row the node coexists with; -1 otherwise
     */
    public static int getRowIndex(Node node) {
        assert(node != null);

        // retrieve index

        Object result = node.getProperties().get(ROW_INDEX_PROPERTY_KEY);
        assert(result == null || result instanceof Integer);

        return result == null ? -1 : (Integer) result;
    }

    /**
     * Sets the tile identifier property of the argument node.
     * @param node a JavaFX scene graph node property object
     * @param tileId the identifier of the tile captured by the node
     */
    public static void setTileId(Node node, TileId tileId) {
        assert(node != null);

        // UNDEFINED is stored as no entry at all, which matches what getTileId returns when the
        // key is absent.
        if (tileId == UNDEFINED) {
            node.getProperties().remove(TILE_ID_PROPERTY_KEY);
        } else {
            node.getProperties().put(TILE_ID_PROPERTY_KEY, tileId);
        }
    }

    /**
     * Retrieves the tile identifier property of the argument node.
     * @param node a JavaFX scene graph node property object
     * @return the identifier of the tile the node is painted over
     */
    public static TileId getTileId(Node node) {
        assert(node != null);

        Object result = node.getProperties().get(TILE_ID_PROPERTY_KEY);
        assert(result == null || result instanceof TileId);

        return result == null ? TileId.UNDEFINED : (TileId) result;
    }

    @Override
    protected void createChildren() {
        // The divider tiles are added before the hover group and before the children the
        // superclass adds, so they are painted beneath both.
        createGridDividerChildren();
        getChildren().add( hoveringGroup );

        super.createChildren();
    }

    /**
     * Creates tiles painted around the gridpane site we track
     */
    private void createGridDividerChildren() {
        backMosaic = new GridPaneMosaic(getTarget(), this, TRAY_SIZE, 1.0, false);

        // choose style for decoration tiles

        if (backMosaic.getRowCount() > 0 && backMosaic.getColumnCount() > 0) {
            backMosaic.setTileStyleClass(CELL, CELL_SHAPE_CSS_SELECTOR);
            backMosaic.setTileStyleClass(NGAP, CELL_SHAPE_CSS_SELECTOR);
            backMosaic.setTileStyleClass(SGAP, CELL_SHAPE_CSS_SELECTOR);
            backMosaic.setTileStyleClass(WGAP, CELL_SHAPE_CSS_SELECTOR);
            backMosaic.setTileStyleClass(EGAP, CELL_SHAPE_CSS_SELECTOR);
            backMosaic.setTileStyleClass(NWTRAY, CELL_SHAPE_CSS_SELECTOR);
            backMosaic.setTileStyleClass(NETRAY, CELL_SHAPE_CSS_SELECTOR);
            backMosaic.setTileStyleClass(SWTRAY, CELL_SHAPE_CSS_SELECTOR);
            backMosaic.setTileStyleClass(SETRAY, CELL_SHAPE_CSS_SELECTOR);
            backMosaic.setTileStyleClass(HGAP, GAP_SHAPE_CSS_SELECTOR);
            backMosaic.setTileStyleClass(VGAP, GAP_SHAPE_CSS_SELECTOR);
            backMosaic.setTileStyleClass(XGAP, GAP_SHAPE_CSS_SELECTOR);
            backMosaic.setTileStyleClass(NTRAY, TRAY_SHAPE_CSS_SELECTOR);
            backMosaic.setTileStyleClass(STRAY, TRAY_SHAPE_CSS_SELECTOR);
            backMosaic.setTileStyleClass(WTRAY, TRAY_SHAPE_CSS_SELECTOR);
            backMosaic.setTileStyleClass(ETRAY, TRAY_SHAPE_CSS_SELECTOR);
        }

        // disable interaction with cells

        for (int r = 0, rCount = backMosaic.getRowCount(); r < rCount; ++r) {
            for (int c = 0, cCount = backMosaic.getColumnCount(); c < cCount; ++c) {
                Shape cellTile = backMosaic.getTile(CELL, r, c);
                cellTile.setMouseTransparent(true);
            }
        }

        // setup row trays

        for (int r = 0, rCount = backMosaic.getRowCount(); r < rCount; ++r) {
            Shape wtrayTile = backMosaic.getTile(WTRAY, r, -1);
            Shape etrayTile = backMosaic.getTile(ETRAY, r, -1);

            HandlesV2.setRole(wtrayTile, WEST_ROW_TRAY);
            HandlesV2.setRole(etrayTile, EAST_ROW_TRAY);

            HandlesV2.setHandles(wtrayTile, this);
            HandlesV2.setHandles(etrayTile, this);

            setTileId(wtrayTile, WTRAY);
            setTileId(etrayTile, ETRAY);

            setRowIndex(wtrayTile, r);
            setRowIndex(etrayTile, r);
        }

        // setup column trays

        for (int c = 0, cCount = backMosaic.getColumnCount(); c < cCount; ++c) {
            Shape ntrayTile = backMosaic.getTile(NTRAY, -1, c);
            Shape strayTile = backMosaic.getTile(STRAY, -1, c);

            HandlesV2.setRole(ntrayTile, NORTH_COLUMN_TRAY);
            HandlesV2.setRole(strayTile, SOUTH_COLUMN_TRAY);

            HandlesV2.setHandles(ntrayTile, this);
            HandlesV2.setHandles(strayTile, this);

            setColumnIndex(ntrayTile, c);
            setColumnIndex(strayTile, c);

            setTileId(ntrayTile, NTRAY);
            setTileId(strayTile, STRAY);
        }

        getChildren().add(backMosaic);

        // add scratch space for row and column selections, and refresh selection

        selectedColumnLabelGroup = new Group();
        selectedRowLabelGroup = new Group();
        getChildren().add(selectedColumnLabelGroup);
        getChildren().add(selectedRowLabelGroup);

        // create foreground gap decoration tiles

        frontMosaic = new GridPaneMosaic(getTarget(), this, TRAY_SIZE, 6.0, true);

        // The front tiles are fully transparent, yet they still take mouse events. This gives
        // invisible, wider hit areas over the gaps for the gap roles.
        frontMosaic.setOpacity(0.0);

        for (int r = 0, rCount = frontMosaic.getRowCount(); r < rCount; ++r) {
            for (int c = 0, cCount = frontMosaic.getColumnCount(); c < cCount; ++c) {
                // paint in gaps lines

                if (r < rCount - 1) {
                    Shape vgapTile = frontMosaic.getTile(VGAP, r, c);
                    vgapTile.setFill(Color.BLACK);
                    HandlesV2.setRole(vgapTile, CELL_VGAP);
                    HandlesV2.setHandles(vgapTile, this);
                    setRowIndex(vgapTile, r);
                    setColumnIndex(vgapTile, c);
                }

                if (c < cCount - 1) {
                    Shape hgapTile = frontMosaic.getTile(HGAP, r, c);
                    hgapTile.setFill(Color.BLACK);
                    HandlesV2.setRole(hgapTile, CELL_HGAP);
                    HandlesV2.setHandles(hgapTile, this);
                    setRowIndex(hgapTile, r);
                    setColumnIndex(hgapTile, c);
                }

                // fill the empty spot left out in the middle of four gap tiles

                if (r < rCount - 1 && c < cCount - 1) {
                    Shape xgapShape = frontMosaic.getTile(XGAP, r, c);
                    xgapShape.setFill(Color.BLACK);
                    HandlesV2.setRole(xgapShape, CELL_XGAP);
                    HandlesV2.setHandles(xgapShape, this);
                    setRowIndex(xgapShape, r);
                    setColumnIndex(xgapShape, c);
                }
            }
        }

        getChildren().add(frontMosaic);

        // clean up selection

        selectedRowIndex = Math.min(selectedRowIndex, backMosaic.getRowCount() - 1);
        selectedColumnIndex = Math.min(selectedColumnIndex, backMosaic.getColumnCount() - 1);

        // refresh background

        if (selectedRowIndex != -1) {
            paintRowHighlight();
        }
        if (selectedColumnIndex != -1) {
            paintColumnHighlight();
        }
    }

    private void clearColumnHighlight() {
        assert(backMosaic != null);
        assert(selectedColumnIndex != -1);
        // Clearing expects exactly the two tray labels that paintColumnHighlight adds. Painting
        // and clearing must therefore alternate, or these asserts fail.
        assert(selectedColumnLabelGroup.getChildren().size() == 2);

        for (int r = 0, rCount = backMosaic.getRowCount(); r < rCount; ++r) {
            // set style to normal

            Shape cellTile = backMosaic.getTile(CELL, r, selectedColumnIndex);

            // The cell where the selected row and column cross keeps the selected style, because
            // it still belongs to the selected row.
            if (r != selectedRowIndex) {
                cellTile.getStyleClass().setAll(CELL_SHAPE_CSS_SELECTOR);
            }
        }

        selectedColumnLabelGroup.getChildren().clear();

        // show tile trays

        backMosaic.getTile(NTRAY, -1, selectedColumnIndex).setVisible(true);
        backMosaic.getTile(STRAY, -1, selectedColumnIndex).setVisible(true);
    }

    private void paintColumnHighlight() {
        assert(backMosaic != null);
        assert(selectedColumnIndex != -1);
        assert(selectedColumnLabelGroup.getChildren().isEmpty());

        for (int r = 0, rCount = backMosaic.getRowCount(); r < rCount; ++r) {
            // set style to selected

            Shape cellTile = backMosaic.getTile(CELL, r, selectedColumnIndex);
            cellTile.getStyleClass().setAll(SELECTED_CELL_SHAPE_CSS_SELECTOR);
        }

        // Trays of the selected column are hidden, and a label showing the index replaces each of
        // them. clearColumnHighlight undoes exactly this.
        Label topLabel = backMosaic.makeTileLabel(NTRAY, -1, selectedColumnIndex);
        Label botLabel = backMosaic.makeTileLabel(STRAY, -1, selectedColumnIndex);
        String msg = String.valueOf(selectedColumnIndex);
        topLabel.setText(msg);
        botLabel.setText(msg);
        topLabel.getStyleClass().add(SELECTED_TRAY_LABEL_CSS_SELECTOR);
        topLabel.setStyle(Utils.makeBackgroundStyle(SBPreferences.getPreferences().getSelectedTray()));
        botLabel.getStyleClass().add(SELECTED_TRAY_LABEL_CSS_SELECTOR);
        botLabel.setStyle(Utils.makeBackgroundStyle(SBPreferences.getPreferences().getSelectedTray()));
        selectedColumnLabelGroup.getChildren().add(topLabel);
        selectedColumnLabelGroup.getChildren().add(botLabel);

        // hide tile trays

        backMosaic.getTile(NTRAY, -1, selectedColumnIndex).setVisible(false);
        backMosaic.getTile(STRAY, -1, selectedColumnIndex).setVisible(false);
    }

    private void clearRowHighlight() {
        assert(backMosaic != null);
        assert(selectedRowIndex != -1);
        assert(selectedRowLabelGroup.getChildren().size() == 2);

        for (int c = 0, cCount = backMosaic.getColumnCount(); c < cCount; ++c) {
            // set style to normal

            Shape cellTile = backMosaic.getTile(CELL, selectedRowIndex, c);

            // The cell where the selected row and column cross keeps the selected style, because
            // it still belongs to the selected column.
            if (c != selectedColumnIndex) {
                cellTile.getStyleClass().setAll(CELL_SHAPE_CSS_SELECTOR);
            }
        }

        selectedRowLabelGroup.getChildren().clear();

        // show tile trays

        backMosaic.getTile(WTRAY, selectedRowIndex, -1).setVisible(true);
        backMosaic.getTile(ETRAY, selectedRowIndex, -1).setVisible(true);
    }

    private void paintRowHighlight() {
        assert(backMosaic != null);
        assert(selectedRowIndex != -1);
        assert(selectedRowLabelGroup.getChildren().isEmpty());

        for (int c = 0, cCount = backMosaic.getColumnCount(); c < cCount; ++c) {
            // set style to selected

            Shape cellTile = backMosaic.getTile(CELL, selectedRowIndex, c);
            cellTile.getStyleClass().setAll(SELECTED_CELL_SHAPE_CSS_SELECTOR);
        }

        // Trays of the selected row are hidden, and a label showing the index replaces each of
        // them. clearRowHighlight undoes exactly this.
        Label westLabel = backMosaic.makeTileLabel(WTRAY, selectedRowIndex, -1);
        Label eastLabel = backMosaic.makeTileLabel(ETRAY, selectedRowIndex, -1);
        String msg = String.valueOf(selectedRowIndex);
        westLabel.setText(msg);
        eastLabel.setText(msg);
        westLabel.getStyleClass().add(SELECTED_TRAY_LABEL_CSS_SELECTOR);
        westLabel.setStyle(Utils.makeBackgroundStyle(SBPreferences.getPreferences().getSelectedTray()));
        eastLabel.getStyleClass().add(SELECTED_TRAY_LABEL_CSS_SELECTOR);
        eastLabel.setStyle(Utils.makeBackgroundStyle(SBPreferences.getPreferences().getSelectedTray()));
        selectedRowLabelGroup.getChildren().add(westLabel);
        selectedRowLabelGroup.getChildren().add(eastLabel);

        // hide tile trays

        backMosaic.getTile(WTRAY, selectedRowIndex, -1).setVisible(false);
        backMosaic.getTile(ETRAY, selectedRowIndex, -1).setVisible(false);
    }

    /**
     * Replaces whatever hover label is showing. UNDEFINED, or any other id, leaves the group
     * empty.
     */
    private void updateHoveringLabel() {
        Label hoveringLabel;
        switch (hoveringTileId) {
            case NTRAY:
            case STRAY:
                hoveringLabel = backMosaic.makeTileLabel(hoveringTileId, -1, hoveringIndex, TRAY_SIZE);
                break;
            case WTRAY:
            case ETRAY:
                hoveringLabel = backMosaic.makeTileLabel(hoveringTileId, hoveringIndex, -1, TRAY_SIZE);
                break;
            default:
                hoveringLabel = null;
                break;
        }

        hoveringGroup.getChildren().clear();
        if(hoveringLabel != null) {
            hoveringLabel.setText(String.valueOf(hoveringIndex));
            // The label sits over the tray tile, so it must not take mouse events that are meant
            // for the tray underneath.
            hoveringLabel.setMouseTransparent(true);
            hoveringGroup.getChildren().add(hoveringLabel);
        }
    }
}
