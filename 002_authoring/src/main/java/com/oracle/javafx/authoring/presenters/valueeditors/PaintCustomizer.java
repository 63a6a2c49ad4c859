/*
 * Connects a paint property to a paint chooser pane and a small colour-swatch preview. The chooser
 * is built only when createContent runs, and its two paint properties both feed updateModel.
 * updateModel stores the paint, refreshes the swatch and preview text, and writes the paint to the
 * model. setValue goes the other way: it copies a model value into the field, the swatch, the text
 * and the chooser, if the chooser exists. The paint field is the one shared current value;
 * getValue returns it and createContent seeds the chooser with it.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.choosers.PaintChooserPane;
import com.oracle.javafx.authoring.choosers.PaintChooserPane2;
import com.oracle.javafx.authoring.controls.HierarchyTraversalEventDispatcher;
import com.oracle.javafx.authoring.util.Utils;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;

/**
 * A customizer for paint property. Invokes {@link PaintChooserPane2} as a custom
 * editor. A custom editor replaces a standard value editor from the inspector.
 *
 */
public class PaintCustomizer extends SlotValueCustomizer {

    /**
     * Stays null until createContent runs, so setValue checks it before pushing a paint into the
     * chooser.
     */
    private PaintChooserPane2 pcp;
    /**
     * Current paint; null before any value arrives and whenever the value is undeterminate.
     */
    private Paint paint;
    private ColorPreview preview;
    /**
     * The images are static and shared, but each instance wraps them in its own ImageView, because
     * a JavaFX node can have only one parent.
     */
    private static final Image stdPreviewBackgroundImage = Utils.getImage(Frame.class, "images/ui/color-chip.png");
    private final ImageView stdPreviewBackground = new ImageView(stdPreviewBackgroundImage);
    private static final Image multiSelBackgroundImage = Utils.getImage(Frame.class, "images/ui/color-chip-multi-selection.png");
    private final ImageView multiSelectionPreviewBackground = new ImageView(multiSelBackgroundImage);

    public PaintCustomizer(Frame frame, String slot) {
        super(frame, slot);
        // A 28x7 swatch with smoothing off; its fill is replaced on every value change.
        Rectangle previewRect = new Rectangle(28,7);
        previewRect.getStyleClass().add("colour-chip-stroke");
        previewRect.setSmooth(false);
        preview = new ColorPreview(slot, previewRect);
    }

    @Override
    protected Node createContent() {
        // Seeds the chooser with the current paint, which may be null.
        pcp = new PaintChooserPane2(paint);
        // Live (in-progress) changes pass false as the flag to setModelValue, while paintProperty
        // changes pass true.
        pcp.livePaintProperty.addListener(new ChangeListener<Paint>() {
            @Override
            public void changed(ObservableValue<? extends Paint> observable, Paint oldValue, Paint newValue) {
                updateModel(newValue, false);
            }
        });
        pcp.paintProperty.addListener(new ChangeListener<Paint>() {
            @Override
            public void changed(ObservableValue<? extends Paint> observable, Paint oldValue, Paint newValue) {
                updateModel(newValue, true);
            }
        });
        return pcp;
    }

    /**
     * When paint is null, the chooser's current paint is first written with the flag true, and
     * then newValue overwrites it with the caller's flag; both writes happen because paint is
     * reassigned only after that check.
     */
    private void updateModel(Paint newValue, boolean useTransaction) {
        if (paint == null) {
            paint = pcp.getPaint();
            setModelValue(paint, true);
        }
        paint = newValue;
        preview.updatePreviewRectangleColor(paint);
        setPreviewString(getPreviewString(paint));
        setModelValue(paint, useTransaction);
    }

    @Override
    public void setValue(Object value) {
        // An identity check, not equals, so an equal but distinct Paint is still applied; null is
        // ignored and never clears the field.
        if (value == null || value == paint) {
            return;
        }

        if (isUndeterminate(value)) {
            setUndeterminate(true);
            paint = null;
        } else {
            setUndeterminate(false);

            // The assert runs only with assertions enabled; otherwise a non-Paint fails on the
            // cast with ClassCastException.
            assert (value instanceof Paint);
            paint = (Paint) value;
        }
        // The swatch is refreshed before it is installed, so it never shows a stale fill.
        preview.updatePreviewRectangleColor(paint);
        setPreviewGraphic(preview);
        setPreviewString(getPreviewString(paint));
        if (pcp != null) {
            pcp.setPaint(paint, false);
        }
    }

    /**
     * Color.RED gives the web string from PaintChooserPane.colorValueToWeb, a LinearGradient gives
     * "LinearGradient", and null gives "".
     */
    private String getPreviewString(Paint paint) {
        if (paint instanceof Color) {
            return PaintChooserPane.colorValueToWeb((Color) paint);
        } else if (paint != null) {
            return paint.getClass().getSimpleName();
        } else {
            return "";
        }
    }

    @Override
    public Object getValue() {
        return paint;
    }

    @Override
    public Class<?> getValueType() {
        return Paint.class;
    }

    /**
     * Swatch made of a background image stacked under the paint rectangle, inside an AnchorPane
     * pinned to the left.
     */
    private class ColorPreview extends AnchorPane {
        Rectangle previewRectangle;
        StackPane sp;

        public ColorPreview(String id, Rectangle previewRectangle) {
            setId(id + "ColorPreview");
            this.previewRectangle = previewRectangle;
            buildPreview();
        }

        public void updatePreviewRectangleColor(Paint paint) {
            // Keeps exactly one background at child index 0, below the rectangle: the
            // multi-selection image while undeterminate and the standard chip otherwise. The
            // contains checks prevent adding the same child twice, which JavaFX rejects.
            if (isUndeterminate()) {
                if (sp.getChildren().contains(stdPreviewBackground)) {
                    sp.getChildren().remove(stdPreviewBackground);
                }
                if (!sp.getChildren().contains(multiSelectionPreviewBackground)) {
                    sp.getChildren().add(0, multiSelectionPreviewBackground);
                }
            } else {
                if (sp.getChildren().contains(multiSelectionPreviewBackground)) {
                    sp.getChildren().remove(multiSelectionPreviewBackground);
                }
                if (!sp.getChildren().contains(stdPreviewBackground)) {
                    sp.getChildren().add(0, stdPreviewBackground);
                }
            }
            previewRectangle.setFill(paint);
        }

        /**
         * Starts with the standard background; updatePreviewRectangleColor swaps it later as
         * needed.
         */
        private void buildPreview() {
            sp = new StackPane();
            sp.setFocusTraversable(true);
            sp.setEventDispatcher(new HierarchyTraversalEventDispatcher(sp));
            sp.getChildren().addAll(stdPreviewBackground, previewRectangle);
            getChildren().clear();
            getChildren().add(sp);
            AnchorPane.setLeftAnchor(sp, 0.0);
        }

        /**
         * Sends focus to the focus-traversable stack pane instead of this AnchorPane.
         */
        @Override
        public void requestFocus() {
            sp.requestFocus();
        }
    }
}
