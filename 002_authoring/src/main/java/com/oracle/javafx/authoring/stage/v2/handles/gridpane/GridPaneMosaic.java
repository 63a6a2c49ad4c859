/*
 * Builds a layer of JavaFX Path tiles that splits a GridPane's area, and a band around it, into
 * shapes that can be styled separately: cell interiors, the strips between rows and columns, the
 * squares where those strips cross, trays along the four outer edges, gap strips inside those
 * trays, and four corner trays. The constructor reads the row and column counts from
 * GridPaneDesignInfo. For each tile it computes a Quad in grid coordinates from cell bounds,
 * converts the corners through TrackerV4, and adds the result as a closed Path child. Callers then
 * fetch single tiles with getTile, restyle a whole kind at once with the setTile methods, or
 * recompute a Quad or a placed Label with another tray size. The compute methods re-read cell
 * bounds from the live GridPane, while the stored Paths keep the shape they had when built.
 */
package com.oracle.javafx.authoring.stage.v2.handles.gridpane;

import com.oracle.javafx.authoring.preferences.SBPreferences;
import com.oracle.javafx.authoring.stage.v2.handles.TrackerV4;
import com.oracle.javafx.authoring.util.Quad;
import com.oracle.javafx.authoring.util.Utils;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.GridPaneDesignInfo;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeType;
import javafx.scene.transform.Rotate;

import static java.lang.Math.atan2;
import static java.lang.Math.min;
import static java.lang.Math.round;
import static java.lang.Math.sqrt;

/**
 * Children are added in build order: for each cell its interior and then its gaps, then all row
 * trays, then all column trays, then the corners. Later children paint above earlier ones wherever
 * shapes overlap.
 */
public class GridPaneMosaic extends Parent {

    /**
     * Tile kinds. CELL is a cell interior. HGAP is the strip between two adjacent columns within
     * one row, and VGAP the strip between two adjacent rows within one column. XGAP is the square
     * where those strips cross. The N, S, W and E trays lie outside the grid edges, the matching
     * GAP kinds carry the column or row gaps out through the trays, and the four corner trays fill
     * the outer corners. UNDEFINED is never built, and every switch here sends it to the
     * assert-false default.
     */
    public enum TileId {
        CELL, HGAP, VGAP, XGAP,
        NTRAY, NGAP,
        STRAY, SGAP,
        WTRAY, WGAP,
        ETRAY, EGAP,
        NWTRAY, NETRAY, SWTRAY, SETRAY,
        UNDEFINED
        }

    /**
     * The grid being overlaid. Every compute method makes a new GridPaneDesignInfo and queries
     * this grid's counts and cell bounds again.
     */
    private final GridPane gridPane;
    /**
     * Converts each Quad corner from grid coordinates into this mosaic's coordinates, always with
     * the snap flag set to true.
     */
    private final TrackerV4 tracker;
    /**
     * Tray depth used while the tiles are built and by the three-argument makeTileLabel;
     * computeTileQuad and the tray compute methods take their own size instead.
     */
    private final double traySize;
    /**
     * Smallest width any gap strip may have. A gap that is narrower, or cells that overlap, is
     * widened around its midpoint to exactly this size.
     */
    private final double minGapSize;
    /**
     * When true, no cell, edge-tray or corner-tray paths are built; only the in-grid gaps and the
     * tray gaps exist. getTile and the three setTile methods assert against this flag for the
     * kinds that were not built.
     */
    private final boolean onlyGap;

    /**
     * Indexed [row][column]. cells is rows by columns, vgap has one row fewer, hgap one column
     * fewer, and xgap one fewer of each. When onlyGap is set the cells array is still allocated at
     * full size but its entries stay null.
     */
    private final Path[][] cells;
    private final Path[][] vgap;
    private final Path[][] hgap;
    private final Path[][] xgap;

    /**
     * Edge tray arrays are indexed by column (north, south) or by row (west, east). Gap arrays are
     * one shorter because they sit between neighbours. With onlyGap, the tray arrays exist but
     * hold nulls.
     */
    private final Path[] ntray;
    private final Path[] stray;
    private final Path[] wtray;
    private final Path[] etray;
    private final Path[] ngap;
    private final Path[] sgap;
    private final Path[] wgap;
    private final Path[] egap;
    /**
     * Corner tray paths; all four are null when the grid is empty or onlyGap is set.
     */
    private final Path nwtray;
    private final Path netray;
    private final Path setray;
    private final Path swtray;

    /**
     * All tiles are built here. The tile set is therefore fixed to the row and column counts at
     * construction, and the edge trays take traySize as their depth.
     */
    public GridPaneMosaic(GridPane gridPane,
                          TrackerV4 tracker,
                          double traySize,
                          double minGapSize,
                          boolean onlyGap) {
        this.gridPane = gridPane;
        this.tracker = tracker;
        this.traySize = traySize;
        this.minGapSize = minGapSize;
        this.onlyGap = onlyGap;

        GridPaneDesignInfo di = new GridPaneDesignInfo();
        int rowCount = di.getRowCount(gridPane);
        int colCount = di.getColumnCount(gridPane);
        // If the grid has 0 cols (or 0 rows), treat it as empty (0,0).
        if (rowCount == 0 || colCount == 0) {
            rowCount = 0;
            colCount = 0;
        }

        // Worked sizes for a 3-row by 4-column grid: 12 cells, vgap 2x4, hgap 3x3, xgap 2x3, ntray
        // and stray 4, ngap and sgap 3, wtray and etray 3, wgap and egap 2. Allocating rowCount -
        // 1 needs at least one row, which is why the empty case is handled apart.
        if (rowCount >= 1 && colCount >= 1) {
            cells = new Path[rowCount][colCount];
            vgap = new Path[rowCount - 1][colCount];
            hgap = new Path[rowCount][colCount - 1];
            xgap = new Path[rowCount - 1][colCount - 1];

            ntray = new Path[colCount];
            stray = new Path[colCount];
            wtray = new Path[rowCount];
            etray = new Path[rowCount];
            ngap = new Path[colCount - 1];
            sgap = new Path[colCount - 1];
            wgap = new Path[rowCount - 1];
            egap = new Path[rowCount - 1];
        } else {
            cells = new Path[0][0];
            vgap = new Path[0][0];
            hgap = new Path[0][0];
            xgap = new Path[0][0];

            ntray = new Path[0];
            stray = new Path[0];
            wtray = new Path[0];
            etray = new Path[0];
            ngap = new Path[0];
            sgap = new Path[0];
            wgap = new Path[0];
            egap = new Path[0];
        }

        // Each step adds one cell and the gaps it owns: right, below and diagonally below-right.
        // The last row and last column therefore add fewer gaps, which matches the shorter gap
        // arrays.
        for (int r = 0; r < rowCount; r += 1) {
            for (int c = 0; c < colCount; c += 1) {
                addCellAndGaps(r, c);
            }
        }

        // Row trays go in after all cells and gaps, so they draw above them.
        for (int r = 0; r < rowCount; r += 1) {
            addRowTrays(r);
        }

        for (int c = 0; c < colCount; c += 1) {
            addColumnTrays(c);
        }

        // The corner quads read the bounds of cell (0,0) and of the last row and column, so they
        // are only computed when at least one cell exists. In onlyGap mode the tray gaps built
        // above still exist, but no corners are made.
        if (rowCount >= 1 && colCount >= 1 && (!onlyGap)) {
            // Now, finalize the corners.
            Quad nwTrayQuad  = computeNWTrayQuad(traySize);
            Quad neTrayQuad  = computeNETrayQuad(traySize);
            Quad swTrayQuad  = computeSWTrayQuad(traySize);
            Quad seTrayQuad  = computeSETrayQuad(traySize);
            nwtray = makePath(nwTrayQuad);
            netray = makePath(neTrayQuad);
            swtray = makePath(swTrayQuad);
            setray = makePath(seTrayQuad);
            getChildren().add(nwtray);
            getChildren().add(netray);
            getChildren().add(swtray);
            getChildren().add(setray);
        } else {
            // Java requires every final field to be assigned, so the corners are set to null
            // explicitly in this branch.
            nwtray = netray = swtray = setray = null;
        }
    }

    /**
     * Comes from the allocated cells array, not the live grid, so it still reports the
     * construction-time count after the GridPane changes, and it works in onlyGap mode where the
     * cell entries are null.
     */
    public int getRowCount() {
        return cells.length;
    }

    public int getColumnCount() {
        int result;
        // An empty array has no row 0 to measure, so the empty case is handled first to avoid an
        // index error.
        if (cells.length == 0) {
            result = 0;
        } else {
            result = cells[0].length;
        }
        return result;
    }

    /**
     * Gets the given tile. rowIndex and columnIndex are used for the tile's
     * relative position. Use the following guide:
     * <ul>
     * <li>Specify a value of -1 for an index corresponding to a tile which
     * exists outside the grid.</li>
     * <li>otherwise rowIndex must be less than getRowCount()</li>
     * <li>otherwise columnIndex must be less than getColumnCount()</li>
     * <li>otherwise rowIndex must be less than getRowCount()-1</li>
     * <li>otherwise columnIndex must be less than getColumnCount()-1</li>
     * </ul>
     *
     * Using x and y to represent arbitrary row-column values, then a call should
     * take on one of these forms:
     *
     * <pre><code>
    grid.getTile(TileId.CELL,   x,  y);
    grid.getTile(TileId.HGAP,   x,  y);
    grid.getTile(TileId.VGAP,   x,  y);
    grid.getTile(TileId.XGAP,   x,  y);
    grid.getTile(TileId.NTRAY,  -1, x);
    grid.getTile(TileId.NGAP,   -1, x);
    grid.getTile(TileId.STRAY,  -1, x);
    grid.getTile(TileId.SGAP,   -1, x);
    grid.getTile(TileId.WTRAY,  x,  -1);
    grid.getTile(TileId.WGAP,   x,  -1);
    grid.getTile(TileId.ETRAY,  x,  -1);
    grid.getTile(TileId.EGAP,   x,  -1);
    grid.getTile(TileId.NWTRAY, -1, -1);
    grid.getTile(TileId.NETRAY, -1, -1);
    grid.getTile(TileId.SWTRAY, -1, -1);
    grid.getTile(TileId.SETRAY, -1, -1);
     * </code></pre>
     */
    public Shape getTile(TileId tileId, int rowIndex, int columnIndex) {
        // Returns the stored Path itself, so changes made to it show in the mosaic. For kinds that
        // were not built (onlyGap), the entry is null. With assertions disabled, an index out of
        // range surfaces as ArrayIndexOutOfBoundsException; the index documented as -1 is never
        // used to index an array.
        Shape result;

        switch (tileId) {
            case CELL:
                assert !onlyGap;
                assert rowIndex < getRowCount();
                assert columnIndex < getColumnCount() : columnIndex + " is not < to " + getColumnCount();
                // cells is indexed row first, matching the [row][column] layout used throughout.
                result = cells[rowIndex][columnIndex];
                break;

            case HGAP:
                assert rowIndex < getRowCount();
                assert columnIndex < getColumnCount() - 1;
                result = hgap[rowIndex][columnIndex];
                break;

            case VGAP:
                assert rowIndex < getRowCount() - 1;
                assert columnIndex < getColumnCount();
                result = vgap[rowIndex][columnIndex];
                break;

            case XGAP:
                assert rowIndex < getRowCount() - 1;
                assert columnIndex < getColumnCount() - 1;
                result = xgap[rowIndex][columnIndex];
                break;

            case NTRAY:
                assert !onlyGap;
                assert rowIndex == -1;
                assert columnIndex < getColumnCount();
                result = ntray[columnIndex];
                break;

            case NGAP:
                assert rowIndex == -1;
                assert columnIndex < getColumnCount() - 1;
                result = ngap[columnIndex];
                break;

            case STRAY:
                assert !onlyGap;
                assert rowIndex == -1;
                assert columnIndex < getColumnCount();
                result = stray[columnIndex];
                break;

            case SGAP:
                assert rowIndex == -1;
                assert columnIndex < getColumnCount() - 1;
                result = sgap[columnIndex];
                break;

            case WTRAY:
                assert !onlyGap;
                assert rowIndex < getRowCount();
                assert columnIndex == -1;
                result = wtray[rowIndex];
                break;

            case WGAP:
                assert rowIndex < getRowCount() - 1;
                assert columnIndex == -1;
                result = wgap[rowIndex];
                break;

            case ETRAY:
                assert !onlyGap;
                assert rowIndex < getRowCount();
                assert columnIndex == -1;
                result = etray[rowIndex];
                break;

            case EGAP:
                assert rowIndex < getRowCount() - 1;
                assert columnIndex == -1;
                result = egap[rowIndex];
                break;

            case NWTRAY:
                assert !onlyGap;
                assert rowIndex == -1;
                assert columnIndex == -1;
                result = nwtray;
                break;

            case NETRAY:
                assert !onlyGap;
                assert rowIndex == -1;
                assert columnIndex == -1;
                result = netray;
                break;

            case SWTRAY:
                assert !onlyGap;
                assert rowIndex == -1;
                assert columnIndex == -1;
                result = swtray;
                break;

            case SETRAY:
                assert !onlyGap;
                assert rowIndex == -1;
                assert columnIndex == -1;
                result = setray;
                break;

            default:
                assert false;
                result = null;
                break;
        }

        return result;
    }

    /**
     * Set visibility on all the tiles of the given tileId.
     */
    public void setTileVisibility(TileId tileId, boolean visible) {
        // Each array case loops over the built count of its kind: full rows or columns for cells
        // and trays, one fewer for gaps. On an empty grid those bounds are 0 or -1, so the loops
        // do nothing.
        switch (tileId) {
            case CELL: {
                assert !onlyGap;

                int rowCount = getRowCount();
                for (int r = 0; r < rowCount; r += 1) {
                    int colCount = getColumnCount();
                    for (int c = 0; c < colCount; c += 1) {
                        cells[r][c].setVisible(visible);
                    }
                }
                break;
            }

            case HGAP: {
                int rowCount = getRowCount();
                for (int r = 0; r < rowCount; r += 1) {
                    // Gaps per row are one fewer than the columns; for a one-column grid this is 0
                    // and the inner loop is skipped.
                    int colCount = getColumnCount() - 1;
                    for (int c = 0; c < colCount; c += 1) {
                        hgap[r][c].setVisible(visible);
                    }
                }
                break;
            }

            case VGAP: {
                // Gaps per column are one fewer than the rows, so a one-row grid has no VGAP
                // tiles.
                int rowCount = getRowCount() - 1;
                for (int r = 0; r < rowCount; r += 1) {
                    int colCount = getColumnCount();
                    for (int c = 0; c < colCount; c += 1) {
                        vgap[r][c].setVisible(visible);
                    }
                }
                break;
            }

            case XGAP: {
                int rowCount = getRowCount() - 1;
                for (int r = 0; r < rowCount; r += 1) {
                    int colCount = getColumnCount() - 1;
                    for (int c = 0; c < colCount; c += 1) {
                        xgap[r][c].setVisible(visible);
                    }
                }
                break;
            }

            case NTRAY: {
                assert !onlyGap;

                int colCount = getColumnCount();
                for (int c = 0; c < colCount; c += 1) {
                    ntray[c].setVisible(visible);
                }
                break;
            }

            case NGAP: {
                int colCount = getColumnCount() - 1;
                for (int c = 0; c < colCount; c += 1) {
                    ngap[c].setVisible(visible);
                }
                break;
            }

            case STRAY: {
                assert !onlyGap;

                int colCount = getColumnCount();
                for (int c = 0; c < colCount; c += 1) {
                    stray[c].setVisible(visible);
                }
                break;
            }

            case SGAP: {
                int colCount = getColumnCount() - 1;
                for (int c = 0; c < colCount; c += 1) {
                    sgap[c].setVisible(visible);
                }
                break;
            }

            case WTRAY: {
                assert !onlyGap;

                int rowCount = getRowCount();
                for (int r = 0; r < rowCount; r += 1) {
                    wtray[r].setVisible(visible);
                }
                break;
            }

            case WGAP: {
                int rowCount = getRowCount() - 1;
                for (int r = 0; r < rowCount; r += 1) {
                    wgap[r].setVisible(visible);
                }
                break;
            }

            case ETRAY: {
                assert !onlyGap;

                int rowCount = getRowCount();
                for (int r = 0; r < rowCount; r += 1) {
                    etray[r].setVisible(visible);
                }
                break;
            }

            case EGAP: {
                int rowCount = getRowCount() - 1;
                for (int r = 0; r < rowCount; r += 1) {
                    egap[r].setVisible(visible);
                }
                break;
            }

            case NWTRAY:
                assert !onlyGap;
                nwtray.setVisible(visible);
                break;

            case NETRAY:
                assert !onlyGap;
                netray.setVisible(visible);
                break;

            case SWTRAY:
                assert !onlyGap;
                swtray.setVisible(visible);
                break;

            case SETRAY:
                assert !onlyGap;
                setray.setVisible(visible);
                break;

            default:
                assert false;
                break;
        }
    }

    /**
     * Sets the opacity for all the tiles of the given tileId.
     */
    public void setTileOpacity(TileId tileId, double opacity) {
        // Same case structure and loop bounds as setTileVisibility, but writes the opacity to each
        // path of the chosen kind.
        switch (tileId) {
            case CELL: {
                assert !onlyGap;

                int rowCount = getRowCount();
                for (int r = 0; r < rowCount; r += 1) {
                    int colCount = getColumnCount();
                    for (int c = 0; c < colCount; c += 1) {
                        cells[r][c].setOpacity(opacity);
                    }
                }
                break;
            }

            case HGAP: {
                int rowCount = getRowCount();
                for (int r = 0; r < rowCount; r += 1) {
                    int colCount = getColumnCount() - 1;
                    for (int c = 0; c < colCount; c += 1) {
                        hgap[r][c].setOpacity(opacity);
                    }
                }
                break;
            }

            case VGAP: {
                int rowCount = getRowCount() - 1;
                for (int r = 0; r < rowCount; r += 1) {
                    int colCount = getColumnCount();
                    for (int c = 0; c < colCount; c += 1) {
                        vgap[r][c].setOpacity(opacity);
                    }
                }
                break;
            }

            case XGAP: {
                int rowCount = getRowCount() - 1;
                for (int r = 0; r < rowCount; r += 1) {
                    int colCount = getColumnCount() - 1;
                    for (int c = 0; c < colCount; c += 1) {
                        xgap[r][c].setOpacity(opacity);
                    }
                }
                break;
            }

            case NTRAY: {
                assert !onlyGap;

                int colCount = getColumnCount();
                for (int c = 0; c < colCount; c += 1) {
                    ntray[c].setOpacity(opacity);
                }
                break;
            }

            case NGAP: {
                int colCount = getColumnCount() - 1;
                for (int c = 0; c < colCount; c += 1) {
                    ngap[c].setOpacity(opacity);
                }
                break;
            }

            case STRAY: {
                assert !onlyGap;

                int colCount = getColumnCount();
                for (int c = 0; c < colCount; c += 1) {
                    stray[c].setOpacity(opacity);
                }
                break;
            }

            case SGAP: {
                int colCount = getColumnCount() - 1;
                for (int c = 0; c < colCount; c += 1) {
                    sgap[c].setOpacity(opacity);
                }
                break;
            }

            case WTRAY: {
                assert !onlyGap;

                int rowCount = getRowCount();
                for (int r = 0; r < rowCount; r += 1) {
                    wtray[r].setOpacity(opacity);
                }
                break;
            }

            case WGAP: {
                int rowCount = getRowCount() - 1;
                for (int r = 0; r < rowCount; r += 1) {
                    wgap[r].setOpacity(opacity);
                }
                break;
            }

            case ETRAY: {
                assert !onlyGap;

                int rowCount = getRowCount();
                for (int r = 0; r < rowCount; r += 1) {
                    etray[r].setOpacity(opacity);
                }
                break;
            }

            case EGAP: {
                int rowCount = getRowCount() - 1;
                for (int r = 0; r < rowCount; r += 1) {
                    egap[r].setOpacity(opacity);
                }
                break;
            }

            case NWTRAY:
                assert !onlyGap;
                nwtray.setOpacity(opacity);
                break;

            case NETRAY:
                assert !onlyGap;
                netray.setOpacity(opacity);
                break;

            case SWTRAY:
                assert !onlyGap;
                swtray.setOpacity(opacity);
                break;

            case SETRAY:
                assert !onlyGap;
                setray.setOpacity(opacity);
                break;

            default:
                assert false;
                break;
        }
    }

    /**
     * Sets the styleClass for all the tiles of the given tileId.
     */
    public void setTileStyleClass(TileId tileId, String styleClass) {
        // Only the tray style class gets an extra inline fill, taken from the tray color in the
        // preferences; any other class leaves trayStyle null, so no inline style is written.
        String trayStyle = null;
        if ("stage-view-gridpane-tray-shape".equals(styleClass)) {
            trayStyle = Utils.makeFillStyle(SBPreferences.getPreferences().getTray());
        }

        switch (tileId) {
            case CELL: {
                assert !onlyGap;

                int rowCount = getRowCount();
                for (int r = 0; r < rowCount; r += 1) {
                    int colCount = getColumnCount();
                    for (int c = 0; c < colCount; c += 1) {
                        // setAll replaces every style class on the path with this single class, so
                        // earlier classes do not build up.
                        cells[r][c].getStyleClass().setAll(styleClass);
                    }
                }
                break;
            }

            case HGAP: {
                int rowCount = getRowCount();
                for (int r = 0; r < rowCount; r += 1) {
                    int colCount = getColumnCount() - 1;
                    for (int c = 0; c < colCount; c += 1) {
                        hgap[r][c].getStyleClass().setAll(styleClass);
                    }
                }
                break;
            }

            case VGAP: {
                int rowCount = getRowCount() - 1;
                for (int r = 0; r < rowCount; r += 1) {
                    int colCount = getColumnCount();
                    for (int c = 0; c < colCount; c += 1) {
                        vgap[r][c].getStyleClass().setAll(styleClass);
                    }
                }
                break;
            }

            case XGAP: {
                int rowCount = getRowCount() - 1;
                for (int r = 0; r < rowCount; r += 1) {
                    int colCount = getColumnCount() - 1;
                    for (int c = 0; c < colCount; c += 1) {
                        xgap[r][c].getStyleClass().setAll(styleClass);
                    }
                }
                break;
            }

            case NTRAY: {
                assert !onlyGap;

                int colCount = getColumnCount();
                for (int c = 0; c < colCount; c += 1) {
                    ntray[c].getStyleClass().setAll(styleClass);
                    // An inline style set with setStyle takes priority over stylesheet rules for
                    // the same property, so the preference color wins over the class's own fill.
                    // Nothing here clears that inline style later, so a tray keeps it after
                    // another class is set. The gap kinds never receive it.
                    if (trayStyle != null) {
                        ntray[c].setStyle(trayStyle);
                    }
                }
                break;
            }

            case NGAP: {
                int colCount = getColumnCount() - 1;
                for (int c = 0; c < colCount; c += 1) {
                    ngap[c].getStyleClass().setAll(styleClass);
                }
                break;
            }

            case STRAY: {
                assert !onlyGap;

                int colCount = getColumnCount();
                for (int c = 0; c < colCount; c += 1) {
                    stray[c].getStyleClass().setAll(styleClass);
                    if (trayStyle != null) {
                        stray[c].setStyle(trayStyle);
                    }
                }
                break;
            }

            case SGAP: {
                int colCount = getColumnCount() - 1;
                for (int c = 0; c < colCount; c += 1) {
                    sgap[c].getStyleClass().setAll(styleClass);
                }
                break;
            }

            case WTRAY: {
                assert !onlyGap;

                int rowCount = getRowCount();
                for (int r = 0; r < rowCount; r += 1) {
                    wtray[r].getStyleClass().setAll(styleClass);
                    if (trayStyle != null) {
                        wtray[r].setStyle(trayStyle);
                    }
                }
                break;
            }

            case WGAP: {
                int rowCount = getRowCount() - 1;
                for (int r = 0; r < rowCount; r += 1) {
                    wgap[r].getStyleClass().setAll(styleClass);
                }
                break;
            }

            case ETRAY: {
                assert !onlyGap;

                int rowCount = getRowCount();
                for (int r = 0; r < rowCount; r += 1) {
                    etray[r].getStyleClass().setAll(styleClass);
                    if (trayStyle != null) {
                        etray[r].setStyle(trayStyle);
                    }
                }
                break;
            }

            case EGAP: {
                int rowCount = getRowCount() - 1;
                for (int r = 0; r < rowCount; r += 1) {
                    egap[r].getStyleClass().setAll(styleClass);
                }
                break;
            }

            case NWTRAY: {
                assert !onlyGap;

                assert nwtray != null;
                nwtray.getStyleClass().setAll(styleClass);
                if (trayStyle != null) {
                    nwtray.setStyle(trayStyle);
                }
                break;
            }

            case NETRAY: {
                assert !onlyGap;
                netray.getStyleClass().setAll(styleClass);
                if (trayStyle != null) {
                    netray.setStyle(trayStyle);
                }
                break;
            }

            case SWTRAY: {
                assert !onlyGap;
                swtray.getStyleClass().setAll(styleClass);
                if (trayStyle != null) {
                    swtray.setStyle(trayStyle);
                }
                break;
            }

            case SETRAY: {
                assert !onlyGap;
                setray.getStyleClass().setAll(styleClass);
                if (trayStyle != null) {
                    setray.setStyle(trayStyle);
                }
                break;
            }

            default:
                assert false;
                break;
        }
    }

    /**
     * Computes a "pathQuad" for the given gap or tile row-column.
     * The caller can then use the quad to obtain and manipulate
     * all the path points.
     *
     * Trays are sized with customTraySize.
     */
    public Quad computeTileQuad(TileId tileId, int rowIndex, int columnIndex, double customTraySize) {
        // Unlike getTile, builds a new Quad from the current cell bounds instead of reading the
        // stored Path, so it reflects layout changes and any tray depth. customTraySize affects
        // only the tray and tray-gap kinds; cell and in-grid gap quads ignore it.
        Quad result;
        switch (tileId) {
            case CELL:
                assert rowIndex < getRowCount();
                assert columnIndex < getColumnCount();
                result = computeCellOrGapQuad(TileId.CELL, rowIndex, columnIndex);
                break;

            case HGAP:
                assert rowIndex < getRowCount();
                assert columnIndex < getColumnCount() - 1;
                result = computeCellOrGapQuad(TileId.HGAP, rowIndex, columnIndex);
                break;

            case VGAP:
                assert rowIndex < getRowCount() - 1;
                assert columnIndex < getColumnCount();
                result = computeCellOrGapQuad(TileId.VGAP, rowIndex, columnIndex);
                break;

            case XGAP:
                assert rowIndex < getRowCount() - 1;
                assert columnIndex < getColumnCount() - 1;
                result = computeCellOrGapQuad(TileId.XGAP, rowIndex, columnIndex);
                break;

            case NTRAY:
                assert !onlyGap;
                assert rowIndex == -1;
                assert columnIndex < getColumnCount();
                result = computeColumnTrayQuad(TileId.NTRAY, columnIndex, customTraySize);
                break;

            case NGAP:
                assert rowIndex == -1;
                assert columnIndex < getColumnCount() - 1;
                result = computeColumnTrayQuad(TileId.NGAP, columnIndex, customTraySize);
                break;

            case STRAY:
                assert !onlyGap;
                assert rowIndex == -1;
                assert columnIndex < getColumnCount();
                result = computeColumnTrayQuad(TileId.STRAY, columnIndex, customTraySize);
                break;

            case SGAP:
                assert rowIndex == -1;
                assert columnIndex < getColumnCount() - 1;
                result = computeColumnTrayQuad(TileId.SGAP, columnIndex, customTraySize);
                break;

            case WTRAY:
                assert rowIndex < getRowCount();
                assert columnIndex == -1;
                result = computeRowTrayQuad(TileId.WTRAY, rowIndex, customTraySize);
                break;

            case WGAP:
                assert rowIndex < getRowCount() - 1;
                assert columnIndex == -1;
                result = computeRowTrayQuad(TileId.WGAP, rowIndex, customTraySize);
                break;

            case ETRAY:
                assert rowIndex < getRowCount();
                assert columnIndex == -1;
                result = computeRowTrayQuad(TileId.ETRAY, rowIndex, customTraySize);
                break;

            case EGAP:
                assert rowIndex < getRowCount() - 1;
                assert columnIndex == -1;
                result = computeRowTrayQuad(TileId.EGAP, rowIndex, customTraySize);
                break;

            case NWTRAY:
                assert rowIndex == -1;
                assert columnIndex == -1;
                result = computeNWTrayQuad(customTraySize);
                break;

            case NETRAY:
                assert rowIndex == -1;
                assert columnIndex == -1;
                result = computeNETrayQuad(customTraySize);
                break;

            case SWTRAY:
                assert rowIndex == -1;
                assert columnIndex == -1;
                result = computeSWTrayQuad(customTraySize);
                break;

            case SETRAY:
                assert rowIndex == -1;
                assert columnIndex == -1;
                result = computeSETrayQuad(customTraySize);
                break;

            default:
                assert false;
                result = null;
                break;
        }

        return result;
    }

    /**
     * Uses the depth the mosaic was built with, so the label lines up with the stored tray paths.
     */
    public Label makeTileLabel(TileId tileId, int r, int c) {
        return makeTileLabel(tileId, r, c, traySize);
    }

    /**
     * Places a label over the tile in the mosaic's coordinates. Its width runs along the edge from
     * the quad's first corner to the second, its height along the edge from the first corner to
     * the fourth, and it is rotated so its top edge follows the first edge.
     */
    public Label makeTileLabel(TileId tileId, int r, int c, double traySize) {
        Quad tileQuad = computeTileQuad(tileId, r, c, traySize);
        Label result = new Label();
        result.getStyleClass().add("stage-view-hovering-label");
        result.setStyle(Utils.makeBackgroundStyle(SBPreferences.getPreferences().getHoverTray()));
        // relocate puts the label's top-left at the quad's first corner, which is also the
        // rotation pivot because the Rotate below turns about the label's local origin.
        result.relocate(tileQuad.getP0().getX(), tileQuad.getP0().getY());
        // Worked example with a 30-pixel-high row and tray depth 10, assuming the conversion keeps
        // the grid's orientation. A west tray runs its first edge upward along the row, so the
        // width is 30 and the height is 10.
        result.setPrefWidth(distance(tileQuad.getP0(), tileQuad.getP1()));
        result.setPrefHeight(distance(tileQuad.getP0(), tileQuad.getP3()));
        // Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so the minimum size
        // follows the preferred size and layout cannot shrink the label below the tile.
        result.setMinWidth(Double.NEGATIVE_INFINITY);
        result.setMinHeight(Double.NEGATIVE_INFINITY);
        // The vector of the first edge decides the rotation. North and south trays run left to
        // right, giving 0 degrees. A west tray runs upward, for example (0, -30), giving -90
        // degrees. An east tray runs downward, giving 90 degrees.
        double x01 = tileQuad.getP1().getX() - tileQuad.getP0().getX();
        double y01 = tileQuad.getP1().getY() - tileQuad.getP0().getY();
        double angle = angle(1, 0, x01, y01);
        result.getTransforms().add(Rotate.rotate(angle, 0.0D, 0.0D));
        return result;
    }

    /**
     * Adds the tiles owned by cell (r, c): its interior, plus the strips to its right, below and
     * at its lower-right, each stored at [r][c].
     */
    private void addCellAndGaps(int r, int c) {
        GridPaneDesignInfo di = new GridPaneDesignInfo();
        // The counts are read again from the grid rather than from the array sizes. They agree
        // with the arrays only while the grid's counts are the ones seen at the start of
        // construction.
        int rowCount = di.getRowCount(gridPane);
        int colCount = di.getColumnCount(gridPane);

        //
        // Cell
        //
        if (!onlyGap) {
            Quad cellQuad = computeCellOrGapQuad(TileId.CELL, r, c);
            cells[r][c] = makePath(cellQuad);
            getChildren().add(cells[r][c]);
        }

        //
        // HGap
        //
        if (c < colCount - 1) {
            Quad hgapQuad = computeCellOrGapQuad(TileId.HGAP, r, c);
            hgap[r][c] = makePath(hgapQuad);
            getChildren().add(hgap[r][c]);
        }

        //
        // VGap
        //
        if (r < rowCount - 1) {
            Quad vgapQuad = computeCellOrGapQuad(TileId.VGAP, r, c);
            vgap[r][c] = makePath(vgapQuad);
            getChildren().add(vgap[r][c]);
        }

        //
        // XGap
        //
        if (c < colCount - 1 && r < rowCount - 1) {
            Quad xgapQuad = computeCellOrGapQuad(TileId.XGAP, r, c);
            xgap[r][c] = makePath(xgapQuad);
            getChildren().add(xgap[r][c]);
        }
    }

    /**
     * Adds the west and east trays for row r and, for every row except the last, the tray gaps
     * below it on both sides.
     */
    private void addRowTrays(int r) {
        GridPaneDesignInfo di = new GridPaneDesignInfo();
        int rowCount = di.getRowCount(gridPane);

        //
        // WTray
        //
        if (!onlyGap) {
            Quad wtrayQuad = computeRowTrayQuad(TileId.WTRAY, r, traySize);
            wtray[r] = makePath(wtrayQuad);
            getChildren().add(wtray[r]);
        }

        //
        // ETray
        //
        if (!onlyGap) {
            Quad etrayQuad = computeRowTrayQuad(TileId.ETRAY, r, traySize);
            etray[r] = makePath(etrayQuad);
            getChildren().add(etray[r]);
        }

        //
        // WGap and EGap
        //
        if (r < rowCount - 1) {
            Quad wgapQuad = computeRowTrayQuad(TileId.WGAP, r, traySize);
            wgap[r] = makePath(wgapQuad);
            getChildren().add(wgap[r]);

            Quad egapQuad = computeRowTrayQuad(TileId.EGAP, r, traySize);
            egap[r] = makePath(egapQuad);
            getChildren().add(egap[r]);
        }
    }

    /**
     * The column counterpart of addRowTrays: north and south trays for column c, and the tray gaps
     * to its right except after the last column.
     */
    private void addColumnTrays(int c) {
        GridPaneDesignInfo di = new GridPaneDesignInfo();
        int colCount = di.getColumnCount(gridPane);

        //
        // NTray
        //
        if (!onlyGap) {
            Quad ntrayQuad = computeColumnTrayQuad(TileId.NTRAY, c, traySize);
            ntray[c] = makePath(ntrayQuad);
            getChildren().add(ntray[c]);
        }

        //
        // STray
        //
        if (!onlyGap) {
            Quad strayQuad = computeColumnTrayQuad(TileId.STRAY, c, traySize);
            stray[c] = makePath(strayQuad);
            getChildren().add(stray[c]);
        }

        //
        // NGap and SGap
        //
        if (c < colCount - 1) {
            Quad ngapQuad = computeColumnTrayQuad(TileId.NGAP, c, traySize);
            ngap[c] = makePath(ngapQuad);
            getChildren().add(ngap[c]);

            Quad sgapQuad = computeColumnTrayQuad(TileId.SGAP, c, traySize);
            sgap[c] = makePath(sgapQuad);
            getChildren().add(sgap[c]);
        }
    }

    /**
     * Traces the quad's corners in order and closes the path back to the first, so the corner
     * order chosen in the compute methods decides the outline's winding.
     */
    private Path makePath(Quad q) {
        Path result = new Path();
        List<PathElement> elements = result.getElements();
        // An INSIDE stroke is drawn within the outline, so a tile's border does not spill onto the
        // tiles next to it.
        result.setStrokeType(StrokeType.INSIDE);
        elements.clear();
        elements.add(new MoveTo(q.getP0().getX(), q.getP0().getY()));
        elements.add(new LineTo(q.getP1().getX(), q.getP1().getY()));
        elements.add(new LineTo(q.getP2().getX(), q.getP2().getY()));
        elements.add(new LineTo(q.getP3().getX(), q.getP3().getY()));
        elements.add(new ClosePath());
        return result;
    }

    /**
     * Works out the cell's inner edges x1, y1, x2, y2 and the far sides of its right and lower
     * gaps, x3 and y3, widening any gap thinner than minGapSize. It then builds the requested quad
     * from those lines. For a given row, the right side of column c and the left side of column c
     * + 1 come from the same pair of bounds, so their widened values match and neighbouring tiles
     * meet with no gap or overlap.
     */
    private Quad computeCellOrGapQuad(TileId tileId, int r, int c) {
        GridPaneDesignInfo di = new GridPaneDesignInfo();
        int rowCount = di.getRowCount(gridPane);
        int colCount = di.getColumnCount(gridPane);

        double x0;
        Bounds left;
        double x1;
        // getCellBounds takes the column before the row, the reverse of this method's parameters.
        Bounds cellBounds = di.getCellBounds(gridPane, c, r);
        if (1 <= c) {
            left = di.getCellBounds(gridPane, c-1, r);
            x0 = left.getMaxX();
            x1 = cellBounds.getMinX();
            // If the cells overlap, the left cell's max is past this cell's min; clamping both to
            // x1 makes the gap empty, and the check below then widens it.
            x0 = min(x0, x1);
            // Worked example with minGapSize 6, left maxX 100 and this minX 101: the gap is 1, its
            // midpoint 100.5, x0 = round(97.5) = 98 and x1 = 104. The cell's left edge therefore
            // moves right of its real bounds.
            if (x1 - x0 < minGapSize) {
                double xm = (x0 + x1) / 2;
                x0 = round(xm - (minGapSize / 2));
                x1 = x0 + minGapSize;
            }
        } else {
            // The first column has no gap to its left, so x1 is the cell's own edge and x0 is not
            // needed for any tile built here.
            x1 = cellBounds.getMinX();
        }

        double y1;
        // Same as the horizontal case: the top edge is shared with the row above and widened to at
        // least minGapSize.
        if (1 <= r) {
            Bounds top = di.getCellBounds(gridPane, c, r-1);
            double y0 = top.getMaxY();
            y1 = cellBounds.getMinY();
            y0 = min(y0, y1);
            if (y1 - y0 < minGapSize) {
                double ym = (y0 + y1) / 2;
                y0 = round(ym - (minGapSize / 2));
                y1 = y0 + minGapSize;
            }
        } else {
            y1 = cellBounds.getMinY();
        }

        // The gap to the right uses this cell's maxX and the next cell's minX, the same pair the
        // next column uses for its left side.
        double x2;
        double x3;
        if (c < colCount - 1) {
            Bounds right = di.getCellBounds(gridPane, c+1, r);
            x2 = cellBounds.getMaxX();
            x3 = right.getMinX();
            x2 = min(x2, x3);
            if (x3 - x2 < minGapSize) {
                double xm = (x2 + x3) / 2;
                x2 = round(xm - (minGapSize / 2));
                x3 = x2 + minGapSize;
            }
        } else {
            // In the last column there is no right gap, so x3 equals x2 and any strip using it
            // would have zero width.
            x2 = x3 = cellBounds.getMaxX();
        }

        double y2;
        double y3;
        if (r < rowCount - 1) {
            Bounds bottom = di.getCellBounds(gridPane, c, r+1);
            y2 = cellBounds.getMaxY();
            y3 = bottom.getMinY();
            y2 = min(y2, y3);
            if (y3 - y2 < minGapSize) {
                double ym = (y2 + y3) / 2;
                y2 = round(ym - (minGapSize / 2));
                y3 = y2 + minGapSize;
            }
        } else {
            // In the last row, y3 equals y2, so a lower strip here would have zero height.
            y2 = y3 = cellBounds.getMaxY();
        }

        final boolean snapToPixel = true;
        Point2D cellP1 = tracker.targetToTracker(x1, y1, snapToPixel);
        Point2D cellP2 = tracker.targetToTracker(x2, y1, snapToPixel);
        Point2D cellP3 = tracker.targetToTracker(x2, y2, snapToPixel);
        Point2D cellP4 = tracker.targetToTracker(x1, y2, snapToPixel);

        Quad result;

        switch (tileId) {
            case CELL:
                // Corners go clockwise from the top-left in grid coordinates, where y grows
                // downward.
                result = new Quad(cellP1, cellP2, cellP3, cellP4);
                break;

            // The strip between this column and the next spans x2 to x3 across the cell's rows y1
            // to y2. It reuses the cell's right-edge corners, so both tiles share that edge
            // exactly.
            case HGAP: {
                assert c < colCount - 1;
                // Holds whenever minGapSize is positive, because widening makes x3 - x2 at least
                // minGapSize.
                assert x2 < x3;
                Point2D vgapP1 = cellP2;
                Point2D vgapP2 = tracker.targetToTracker(x3, y1, snapToPixel);
                Point2D vgapP3 = tracker.targetToTracker(x3, y2, snapToPixel);
                Point2D vgapP4 = cellP3;
                result = new Quad(vgapP1, vgapP2, vgapP3, vgapP4);
                break;
            }

            // The strip between this row and the next spans y2 to y3 across the cell's columns x1
            // to x2, sharing the cell's bottom-edge corners.
            case VGAP: {
                assert r < rowCount - 1;
                assert y2 < y3;
                Point2D hgapP1 = cellP4;
                Point2D hgapP2 = cellP3;
                Point2D hgapP3 = tracker.targetToTracker(x2, y3, snapToPixel);
                Point2D hgapP4 = tracker.targetToTracker(x1, y3, snapToPixel);
                result = new Quad(hgapP1, hgapP2, hgapP3, hgapP4);
                break;
            }

            // The crossing square spans x2 to x3 and y2 to y3, starting at the cell's lower-right
            // corner.
            case XGAP: {
                assert x2 < x3 && y2 < y3;
                assert x2 < x3;
                assert y2 < y3;
                Point2D xgapP1 = cellP3;
                Point2D xgapP2 = tracker.targetToTracker(x3, y2, snapToPixel);
                Point2D xgapP3 = tracker.targetToTracker(x3, y3, snapToPixel);
                Point2D xgapP4 = tracker.targetToTracker(x2, y3, snapToPixel);
                result = new Quad(xgapP1, xgapP2, xgapP3, xgapP4);
                break;
            }

            default:
                assert false : "should not be invoked with tileId " + tileId;
                result = null;
                break;
        }

        return result;
    }

    /**
     * Column trays of n, s kinds, as well as n-gaps and s-gaps.
     */
    private Quad computeColumnTrayQuad(TileId tileId, int c, double customTraySize) {
        GridPaneDesignInfo di = new GridPaneDesignInfo();
        int colCount = di.getColumnCount(gridPane);
        int rowCount = di.getRowCount(gridPane);

        //
        // Y positions for baseline of cells, and baseline of trays.
        //
        Bounds topCellBounds = di.getCellBounds(gridPane, c, 0);
        Bounds botCellBounds = di.getCellBounds(gridPane, c, rowCount - 1);
        double y1 = topCellBounds.getMinY();
        double y2 = botCellBounds.getMaxY();
        assert customTraySize >= 0;
        // The north band lies customTraySize above the grid and the south band the same distance
        // below; a depth of 0 gives flat quads.
        double y0 = y1 - customTraySize;
        double y3 = y2 + customTraySize;

        //
        // X positions for cell corners.
        //
        double x0;
        double x1;
        Bounds left;
        if (1 <= c) {
            left = di.getCellBounds(gridPane, c-1, 0);
            x0 = left.getMaxX();
            x1 = topCellBounds.getMinX();
            x0 = min(x0, x1);
            if (x1 - x0 < minGapSize) {
                double xm = (x0 + x1) / 2;
                x0 = round(xm - (minGapSize / 2));
                x1 = x0 + minGapSize;
            }
        } else {
            x1 = topCellBounds.getMinX();
        }

        double x2;
        double x3;
        if (c < colCount - 1) {
            Bounds right = di.getCellBounds(gridPane, c+1, 0);
            x2 = topCellBounds.getMaxX();
            x3 = right.getMinX();
            x2 = min(x2, x3);
            if (x3 - x2 < minGapSize) {
                double xm = (x2 + x3) / 2;
                x2 = round(xm - (minGapSize / 2));
                x3 = x2 + minGapSize;
            }
        } else {
            x2 = x3 = topCellBounds.getMaxX();
        }

        //
        // Tray shape corners.
        //
        final boolean snapToPixel = true;
        // The north tray spans the band y0 to y1 over the column's edges x1 to x2.
        Point2D ntrayP1 = tracker.targetToTracker(x1, y0, snapToPixel);
        Point2D ntrayP2 = tracker.targetToTracker(x2, y0, snapToPixel);
        Point2D ntrayP3 = tracker.targetToTracker(x2, y1, snapToPixel);
        Point2D ntrayP4 = tracker.targetToTracker(x1, y1, snapToPixel);

        // The south tray mirrors the north one in the band y2 to y3.
        Point2D strayP1 = tracker.targetToTracker(x1, y2, snapToPixel);
        Point2D strayP2 = tracker.targetToTracker(x2, y2, snapToPixel);
        Point2D strayP3 = tracker.targetToTracker(x2, y3, snapToPixel);
        Point2D strayP4 = tracker.targetToTracker(x1, y3, snapToPixel);

        //
        // Tray shapes.
        //
        Quad result;
        switch (tileId) {
            case NTRAY:
                result = new Quad(ntrayP1, ntrayP2, ntrayP3, ntrayP4);
                break;

            case NGAP: {
                assert x2 < x3;

                // The north tray gap continues the column gap x2 to x3 up through the north band
                // and shares the tray's right edge.
                Point2D ngapP1 = ntrayP2;
                Point2D ngapP2 = tracker.targetToTracker(x3, y0, snapToPixel);
                Point2D ngapP3 = tracker.targetToTracker(x3, y1, snapToPixel);
                Point2D ngapP4 = ntrayP3;
                result = new Quad(ngapP1, ngapP2, ngapP3, ngapP4);
                break;
            }

            case STRAY:
                result = new Quad(strayP1, strayP2, strayP3, strayP4);
                break;

            case SGAP: {
                // The south tray gap continues the column gap down through the south band and
                // shares the south tray's right edge.
                Point2D sgapP1 = strayP2;
                Point2D sgapP2 = tracker.targetToTracker(x3, y2, snapToPixel);
                Point2D sgapP3 = tracker.targetToTracker(x3, y3, snapToPixel);
                Point2D sgapP4 = strayP3;
                result = new Quad(sgapP1, sgapP2, sgapP3, sgapP4);
                break;
            }

            default:
                assert false : "should not be invoked with tileId " + tileId;
                result = null;
                break;
        }

        return result;
    }

    /**
     * Row trays of w, e kinds, as well as w-gaps and e-gaps.
     */
    private Quad computeRowTrayQuad(TileId tileId, int r, double customTraySize) {
        GridPaneDesignInfo di = new GridPaneDesignInfo();
        int rowCount = di.getRowCount(gridPane);
        int colCount = di.getColumnCount(gridPane);

        //
        // X positions for baseline of cells, and baseline of trays.
        //
        Bounds leftCellBounds = di.getCellBounds(gridPane, 0, r);
        Bounds rightCellBounds = di.getCellBounds(gridPane, colCount - 1, r);
        double x1 = leftCellBounds.getMinX();
        double x2 = rightCellBounds.getMaxX();
        assert customTraySize >= 0;
        double x0 = x1 - customTraySize;
        double x3 = x2 + customTraySize;

        //
        // Y positions for cell corners.
        //
        double y0;
        double y1;
        Bounds topCellBounds;
        if (1 <= r) {
            topCellBounds = di.getCellBounds(gridPane, 0, r-1);
            y0 = topCellBounds.getMaxY();
            y1 = leftCellBounds.getMinY();
            y0 = min(y0, y1);
            if (y1 - y0 < minGapSize) {
                double ym = (y0 + y1) / 2;
                y0 = round(ym - (minGapSize / 2));
                y1 = y0 + minGapSize;
            }
        } else {
            y1 = leftCellBounds.getMinY();
        }

        double y2;
        double y3;
        if (r < rowCount - 1) {
            Bounds bottomCellBounds = di.getCellBounds(gridPane, 0, r+1);
            y2 = leftCellBounds.getMaxY();
            y3 = bottomCellBounds.getMinY();
            y2 = min(y2, y3);
            if (y3 - y2 < minGapSize) {
                double ym = (y2 + y3) / 2;
                y2 = round(ym - (minGapSize / 2));
                y3 = y2 + minGapSize;
            }
        } else {
            y2 = y3 = leftCellBounds.getMaxY();
        }

        //
        // Tray shape corners.
        //
        final boolean snapToPixel = true;
        // The west tray starts at its bottom-left and goes up first, so makeTileLabel lays its
        // text along the row, rotated -90 degrees.
        Point2D wtrayP1 = tracker.targetToTracker(x0, y2, snapToPixel);
        Point2D wtrayP2 = tracker.targetToTracker(x0, y1, snapToPixel);
        Point2D wtrayP3 = tracker.targetToTracker(x1, y1, snapToPixel);
        Point2D wtrayP4 = tracker.targetToTracker(x1, y2, snapToPixel);

        // The east tray starts at its top-right and goes down first, giving a +90 degree label
        // that reads top to bottom.
        Point2D etrayP1 = tracker.targetToTracker(x3, y1, snapToPixel);
        Point2D etrayP2 = tracker.targetToTracker(x3, y2, snapToPixel);
        Point2D etrayP3 = tracker.targetToTracker(x2, y2, snapToPixel);
        Point2D etrayP4 = tracker.targetToTracker(x2, y1, snapToPixel);

        //
        // Tray shapes.
        //
        Quad result;
        switch (tileId) {
            case WTRAY:
                result = new Quad(wtrayP1, wtrayP2, wtrayP3, wtrayP4);
                break;

            case WGAP: {
                assert r < rowCount - 1;
                assert y2 < y3;

                // The west tray gap fills x0 to x1 between y2 and y3, below this row's west tray
                // and sharing its bottom-right corner.
                Point2D wgapP1 = tracker.targetToTracker(x0, y2, snapToPixel);
                Point2D wgapP2 = wtrayP4;
                Point2D wgapP3 = tracker.targetToTracker(x1, y3, snapToPixel);
                Point2D wgapP4 = tracker.targetToTracker(x0, y3, snapToPixel);
                result = new Quad(wgapP1, wgapP2, wgapP3, wgapP4);
                break;
            }

            case ETRAY:
                result = new Quad(etrayP1, etrayP2, etrayP3, etrayP4);
                break;

            case EGAP: {
                assert r < rowCount - 1;
                assert y2 < y3;

                // The east tray gap fills x2 to x3 between y2 and y3, below this row's east tray.
                Point2D egapP1 = tracker.targetToTracker(x2, y2, snapToPixel);
                Point2D egapP2 = etrayP2;
                Point2D egapP3 = tracker.targetToTracker(x3, y3, snapToPixel);
                Point2D egapP4 = tracker.targetToTracker(x2, y3, snapToPixel);
                result = new Quad(egapP1, egapP2, egapP3, egapP4);
                break;
            }

            default:
                assert false : "should not be invoked with tileId " + tileId;
                result = null;
                break;
        }

        return result;
    }

    /**
     * A square of side customTraySize whose lower-right corner is the top-left of cell (0,0). That
     * corner is the same point where the column-0 north tray and the row-0 west tray start, so the
     * three meet.
     */
    private Quad computeNWTrayQuad(double customTraySize) {
        GridPaneDesignInfo di = new GridPaneDesignInfo();
        Bounds cellBounds = di.getCellBounds(gridPane, 0, 0);
        double x1 = cellBounds.getMinX();
        double y1 = cellBounds.getMinY();
        double x0 = x1 - customTraySize;
        double y0 = y1 - customTraySize;

        final boolean snapToPixel = true;
        Point2D nwtrayP1 = tracker.targetToTracker(x0, y0, snapToPixel);
        Point2D nwtrayP2 = tracker.targetToTracker(x1, y0, snapToPixel);
        Point2D nwtrayP3 = tracker.targetToTracker(x1, y1, snapToPixel);
        Point2D nwtrayP4 = tracker.targetToTracker(x0, y1, snapToPixel);
        return new Quad(nwtrayP1, nwtrayP2, nwtrayP3, nwtrayP4);
    }

    /**
     * The north-east square sits against the top-right of the last column's first cell, matching
     * the right edge of the last north tray.
     */
    private Quad computeNETrayQuad(double customTraySize) {
        GridPaneDesignInfo di = new GridPaneDesignInfo();
        int colCount = di.getColumnCount(gridPane);
        Bounds cellBounds = di.getCellBounds(gridPane, colCount - 1, 0);
        double x1 = cellBounds.getMaxX();
        double y1 = cellBounds.getMinY();
        double x2 = x1 + customTraySize;
        double y0 = y1 - customTraySize;

        final boolean snapToPixel = true;
        Point2D netrayP1 = tracker.targetToTracker(x1, y0, snapToPixel);
        Point2D netrayP2 = tracker.targetToTracker(x2, y0, snapToPixel);
        Point2D netrayP3 = tracker.targetToTracker(x2, y1, snapToPixel);
        Point2D netrayP4 = tracker.targetToTracker(x1, y1, snapToPixel);
        return new Quad(netrayP1, netrayP2, netrayP3, netrayP4);
    }

    /**
     * The south-west square sits against the bottom-left of column 0's last cell, matching the
     * ends of the last west tray and the first south tray.
     */
    private Quad computeSWTrayQuad(double customTraySize) {
        GridPaneDesignInfo di = new GridPaneDesignInfo();
        int rowCount = di.getRowCount(gridPane);
        Bounds cellBounds = di.getCellBounds(gridPane, 0, rowCount - 1);
        double x1 = cellBounds.getMinX();
        double y1 = cellBounds.getMaxY();
        double x0 = x1 - customTraySize;
        double y2 = y1 + customTraySize;

        final boolean snapToPixel = true;
        Point2D swtrayP1 = tracker.targetToTracker(x0, y1, snapToPixel);
        Point2D swtrayP2 = tracker.targetToTracker(x1, y1, snapToPixel);
        Point2D swtrayP3 = tracker.targetToTracker(x1, y2, snapToPixel);
        Point2D swtrayP4 = tracker.targetToTracker(x0, y2, snapToPixel);
        return new Quad(swtrayP1, swtrayP2, swtrayP3, swtrayP4);
    }

    /**
     * The south-east square sits against the bottom-right of the last cell, where the last east
     * and south trays end.
     */
    private Quad computeSETrayQuad(double customTraySize) {
        GridPaneDesignInfo di = new GridPaneDesignInfo();
        int colCount = di.getColumnCount(gridPane);
        int rowCount = di.getRowCount(gridPane);
        Bounds cellBounds = di.getCellBounds(gridPane, colCount - 1, rowCount - 1);
        double x1 = cellBounds.getMaxX();
        double y1 = cellBounds.getMaxY();
        double x2 = x1 + customTraySize;
        double y2 = y1 + customTraySize;

        final boolean snapToPixel = true;
        Point2D setrayP1 = tracker.targetToTracker(x1, y1, snapToPixel);
        Point2D setrayP2 = tracker.targetToTracker(x2, y1, snapToPixel);
        Point2D setrayP3 = tracker.targetToTracker(x2, y2, snapToPixel);
        Point2D setrayP4 = tracker.targetToTracker(x1, y2, snapToPixel);
        return new Quad(setrayP1, setrayP2, setrayP3, setrayP4);
    }

    /**
     * Euclidean length, used for label sizes so that a tile turned by the tracker still gets its
     * edge length rather than its axis-aligned extent.
     */
    private static double distance(Point2D p0, Point2D p1) {
        double x01 = p1.getX() - p0.getX();
        double y01 = p1.getY() - p0.getY();
        return sqrt(x01 * x01 + y01 * y01);
    }

    /**
     * Signed angle in degrees that turns the first vector onto the second. With the first fixed at
     * (1, 0), the result is atan2 of the second in degrees: (0, -30) gives -90 and (-5, 0) gives
     * 180.
     */
    private static double angle(double vx0, double vy0, double vx1, double vy1) {
        double radians = atan2(vy1, vx1) - atan2(vy0, vx0);
        return 180 * radians / Math.PI;
    }
}
