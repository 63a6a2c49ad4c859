/*
 * A tab pane holding three paint editors: a solid colour editor, a linear gradient editor and a
 * radial gradient editor. It publishes their results through two properties: livePaintProperty for
 * in-progress colour changes and paintProperty for the committed paint. The constructor builds all
 * three editors and seeds only the one whose type matches the initial paint; the others start at
 * black or null. It then selects that editor's tab, wires the listeners, and finally pushes the
 * initial paint into both properties. The gradient editors write paintProperty themselves through
 * the chooser reference they receive, while the colour editor is mirrored by listeners here.
 * setPaint sends an outside paint to the matching editor and tab.
 */
package com.oracle.javafx.authoring.choosers;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.RadialGradient;

public class PaintChooserPane2 extends TabPane {

    /**
     * Fed only by the colour editor's live value, plus the initial paint set at the end of the
     * constructor; gradient edits never pass through it.
     */
    public ObjectProperty<Paint> livePaintProperty = new SimpleObjectProperty(Color.BLACK);
    /**
     * The committed paint, written by the colour editor listener, by selecting the colour tab, by
     * a gradient editor's Apply button and by setPaint.
     */
    public ObjectProperty<Paint> paintProperty = new SimpleObjectProperty(Color.BLACK);
    /**
     * Package-private so that PaintGradientEditor's third button can switch back to this tab.
     */
    final Tab colorTab = new Tab("Color");
    private final Tab linearTab = new Tab("LinearGradient");
    private final Tab radialTab = new Tab("RadialGradient");
    private final PaintChooserPane colorEditor;
    private final PaintGradientEditor linearEditor;
    private final PaintGradientEditor radialEditor;

    public PaintChooserPane2(Paint paint) {
        super();
        setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        setPrefSize(290, 320);

        // A null paint is treated as black and so takes the Color branch below.
        if (paint == null) {
            paint = Color.BLACK;
        }
        Tab selected;
        // Any other Paint subclass, for example ImagePattern, reaches the final branch and aborts
        // construction with an exception.
        if (paint instanceof Color) {
            colorEditor = new PaintChooserPane((Color) paint);
            linearEditor = new PaintGradientEditor(null, this, PaintGradientEditor.TYPE.LINEAR);
            radialEditor = new PaintGradientEditor(null, this, PaintGradientEditor.TYPE.RADIAL);
            selected = colorTab;
        } else if (paint instanceof LinearGradient) {
            colorEditor = new PaintChooserPane(Color.BLACK);
            linearEditor = new PaintGradientEditor(paint, this, PaintGradientEditor.TYPE.LINEAR);
            radialEditor = new PaintGradientEditor(null, this, PaintGradientEditor.TYPE.RADIAL);
            selected = linearTab;
        } else if (paint instanceof RadialGradient) {
            colorEditor = new PaintChooserPane(Color.BLACK);
            linearEditor = new PaintGradientEditor(null, this, PaintGradientEditor.TYPE.LINEAR);
            radialEditor = new PaintGradientEditor(paint, this, PaintGradientEditor.TYPE.RADIAL);
            selected = radialTab;
        } else {
            throw new RuntimeException("Unknow Paint object: " + paint);
        }
        // This runs before the tab listeners below are registered, so none of them reacts to the
        // initial selection.
        getSelectionModel().select(selected);

        // add all the listener
        this.colorEditor.livePaintProperty.addListener(new ChangeListener<Paint>() {

            @Override
            public void changed(ObservableValue<? extends Paint> ov, Paint t, Paint t1) {
                livePaintProperty.setValue(colorEditor.livePaintProperty.getValue());
            }
        });

        this.colorEditor.paintProperty.addListener(new ChangeListener<Paint>() {

            @Override
            public void changed(ObservableValue<? extends Paint> ov, Paint t, Paint t1) {
                // The equality check keeps an equal but distinct Paint instance from replacing the
                // committed one and firing paintProperty listeners again.
                if (!same(paintProperty.getValue(), colorEditor.paintProperty.getValue())) {
                    paintProperty.setValue(colorEditor.paintProperty.getValue());
                }
            }
        });

        colorTab.selectedProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean t1) {
                // Returning to the colour tab re-commits the colour editor's paint, so leaving a
                // gradient tab restores the solid colour as the current paint.
                if (t1) {
                    if (!same(paintProperty.getValue(), colorEditor.paintProperty.getValue())) {
                        paintProperty.setValue(colorEditor.paintProperty.getValue());
                    }
                }
            }
        });

        linearTab.selectedProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean t1) {
                if (t1) {
                    // On entering the tab, Apply is disabled if the committed paint is already a
                    // linear gradient. Otherwise disableButtons(false) enables it, unless the
                    // editor text is blank.
                    if (paintProperty.getValue() instanceof LinearGradient) {
                        linearEditor.disableButtons(true);
                    } else {
                        linearEditor.disableButtons(false);
                    }
                }
            }
        });
        radialTab.selectedProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean t1) {
                if (t1) {
                    // Same rule as the linear tab, tested against RadialGradient.
                    if (paintProperty.getValue() instanceof RadialGradient) {
                        radialEditor.disableButtons(true);
                    } else {
                        radialEditor.disableButtons(false);
                    }
                }
            }
        });

        //now sets the contents
        colorTab.setContent(colorEditor);
        linearTab.setContent(linearEditor);
        radialTab.setContent(radialEditor);
        getTabs().addAll(colorTab, linearTab, radialTab);

        // finally
        livePaintProperty.setValue(paint);
        paintProperty.setValue(paint);
    }

    /**
     * Returns the committed paint, not the live one.
     */
    public Paint getPaint() {
        return paintProperty.getValue();
    }

    /**
     * Does nothing when the paint equals the committed one. isLive is passed only to the colour
     * editor. Selecting the colour tab can fire its listener, but the last line overwrites
     * paintProperty with the given paint in every case. A null or unrecognised paint changes no
     * editor or tab and is still stored.
     */
    public void setPaint(Paint paint, boolean isLive) {
        if (same(paint, paintProperty.getValue())) {
            return;
        }

        if (paint instanceof Color) {
            colorEditor.setPaint(paint, isLive);
            this.getSelectionModel().select(colorTab);
        } else if (paint instanceof LinearGradient) {
            linearEditor.setPaintGradien((LinearGradient) paint);
            this.getSelectionModel().select(linearTab);
        } else if (paint instanceof RadialGradient) {
            radialEditor.setPaintGradien((RadialGradient) paint);
            this.getSelectionModel().select(radialTab);
        }

        paintProperty.setValue(paint);
    }

    /**
     * Null-safe equality: two nulls match through ==, and a null first argument against a non-null
     * second gives false.
     */
    private static boolean same(Object o1, Object o2) {
        return (o1 == o2) ? true : ((o1 == null) ? false : o1.equals(o2));
    }
}
