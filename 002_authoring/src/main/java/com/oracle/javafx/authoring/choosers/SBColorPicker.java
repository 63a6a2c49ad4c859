/*
 * Grid of 225 clickable colour squares, 25 columns by 9 rows, filled from a static palette, with
 * one colour tracked as the current colour. Clicking a square calls setColor. setColor gives the
 * "selected" style class to every square whose fill equals that colour and removes it from all the
 * others. Callers read the result through getColor, since no property or listener is exposed.
 */
package com.oracle.javafx.authoring.choosers;

import com.oracle.javafx.authoring.util.Utils;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;

public class SBColorPicker extends GridPane {

    private static final int SQUARE_SIZE = 10;
    private static final int NUM_OF_COLUMNS = 25;
    private static final int HALF_ROWS = 4;
    private static final int NUM_OF_ROWS = HALF_ROWS + HALF_ROWS + 1;
    /**
     * Stays null when the constructor is given null, because setColor returns early when both
     * values are null.
     */
    private Color currentColor = null;
    private final List<ColorSquare> squares;

    public SBColorPicker(Color initPaint) {

        setId("ColorCustomizerColorGrid");
        setGridLinesVisible(true);

        int columnIndex = 0;
        int rowIndex = 0;

        squares = FXCollections.observableArrayList();

        int numColors = colors.length;
        for (int i = 0; i < numColors; i++) {
            ColorSquare cs = new ColorSquare(colors[i]);
            squares.add(cs);
        }

        // Fills rows left to right, so square i lands at column i % 25 and row i / 25, matching
        // the palette index row * 25 + column.
        for (ColorSquare square : squares) {
            add(square, columnIndex, rowIndex);
            columnIndex++;

            if (columnIndex == NUM_OF_COLUMNS) {
                columnIndex = 0;
                rowIndex++;
            }
        }

        setColor(initPaint);
    }

    /**
     * The early return compares references, so an equal but distinct Color runs the loop again
     * with the same outcome. A colour absent from the palette, or null, clears every square's
     * selection but is still stored as the current colour.
     */
    public void setColor(Color color) {
        if (color == currentColor) {
            return;
        }

        for (ColorSquare cs : squares) {
            if (cs.getFill().equals(color)) {
                // The style class list accepts duplicates, so the check keeps "selected" present
                // at most once.
                if (!cs.getStyleClass().contains("selected")) {
                    cs.getStyleClass().add("selected");
                }
            } else {
                cs.getStyleClass().remove("selected");
            }
        }
        currentColor = color;

    }

    public Color getColor() {
        return currentColor;
    }

    private class ColorSquare extends Rectangle {

        public ColorSquare(Color color) {
            setFill(color);
            setSmooth(false);

            Utils.setBlocksMouse(this, true);

            setWidth(SQUARE_SIZE);
            setHeight(SQUARE_SIZE);
            setStrokeType(StrokeType.INSIDE);

            getStyleClass().add("color-square");

            addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

                @Override
                public void handle(MouseEvent event) {
                    // Only single clicks select a colour; the event is then consumed so it goes no
                    // further.
                    if (event.getClickCount() == 1 && getFill() != null) {
                        if (getFill() instanceof Color) {
                            setColor((Color) getFill());
                        }
                        event.consume();
                    }
                }
            });
        }
    }

    /**
     * 25 columns times 9 rows gives 225 entries.
     */
    static final Color[] colors = new Color[(NUM_OF_COLUMNS) * (HALF_ROWS + 1 + HALF_ROWS)];
    static { // STATIC INITIALIZER

        // In each row, column 0 is a grey with brightness row * 0.125, from 0 in row 0 to 1 in row
        // 8. The other 24 columns step the hue by 360 / 25 = 14.4 degrees from the row's starting
        // hue. Rows start at brightness 0.2, and brightness rises by 0.2 per row until it is
        // capped at 1. After that, saturation falls by 0.2 per row, down to a floor of 0.
        double rowAdjustment = 0.2;
        Color c = Color.hsb(0, 1, rowAdjustment);
        double saturation = c.getSaturation();
        double brightness = c.getBrightness();

        for (int row = 0; row < NUM_OF_ROWS; row++) {
            double hue = c.getHue();
            for (int column = 0; column < NUM_OF_COLUMNS; column++) {
                if (column == 0) {
                    Double gray = (0 + (row * 0.125));
                    Color grayScale = Color.hsb(0, 0, gray);
                    colors[row * NUM_OF_COLUMNS + column] = grayScale;
                    continue;
                }
                Color c2 = Color.hsb(hue, c.getSaturation(), c.getBrightness());
                colors[row * NUM_OF_COLUMNS + column] = c2;
                hue += 360.0 / NUM_OF_COLUMNS;
            }
            if (brightness < 1) {
                brightness += rowAdjustment;
                brightness = Math.min(1, brightness);
            }
            c = Color.hsb(c.getHue(), saturation, brightness);
            // The saturation drop is applied after the next row's colour is built, so the first
            // row to reach full brightness keeps the previous saturation.
            if (brightness == 1.0) {
                saturation -= rowAdjustment;
                saturation = Math.max(0, saturation);
            }
        }
    }
}
