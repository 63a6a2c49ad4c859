/*
 * Edits a Paint-valued slot through a PaintChooserPane and a small preview chip. setValue pushes
 * an outside value into the chip, the preview string and, once it exists, the chooser. The
 * chooser's two paint properties flow back through updateModel into setModelValue, with a
 * transaction only for paintProperty. The paint field is shared by both directions: it is null
 * before any value is set and for an undeterminate value, which the chip shows as a
 * multi-selection image laid over the rectangle.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.choosers.PaintChooserPane;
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

public class ColorCustomizer extends SlotValueCustomizer
{

    private PaintChooserPane pcp;
    private Paint paint;
    private ColorPreview preview;

    public ColorCustomizer(Frame frame, String slotName)
    {
        super(frame, slotName);
        // The chip is 28 by 9 pixels, with smoothing turned off.
        Rectangle previewRect = new Rectangle(28, 9);
        previewRect.getStyleClass().add("colour-chip-stroke");
        previewRect.setSmooth(false);
        preview = new ColorPreview(slotName, previewRect);
    }

    @Override
    protected Node createContent()
    {
        // Built from whatever paint is current, which may still be null if setValue has not yet
        // received a usable value.
        pcp = new PaintChooserPane(paint);
        // Changes of livePaintProperty reach the model without a transaction, while paintProperty
        // changes below are wrapped in one.
        pcp.livePaintProperty.addListener(new ChangeListener<Paint>()
        {
            @Override
            public void changed(ObservableValue<? extends Paint> observable, Paint oldValue, Paint newValue)
            {
                updateModel(newValue, false);
            }
        });
        pcp.paintProperty.addListener(new ChangeListener<Paint>()
        {
            @Override
            public void changed(ObservableValue<? extends Paint> observable, Paint oldValue, Paint newValue)
            {
                updateModel(newValue, true);
            }
        });
        return pcp;
    }

    private void updateModel(Paint newValue, boolean useTransaction)
    {
        // On the first change while paint is null, the chooser's current paint is committed in a
        // transaction before newValue is applied, so the model first receives a starting value.
        if (paint == null)
        {
            paint = pcp.getPaint();
            setModelValue(paint, true);
        }
        paint = newValue;
        preview.updatePreviewRectangleColor(paint);
        setPreviewString(getPreviewString(paint));
        setModelValue(paint, useTransaction);
    }

    @Override
    public void setValue(Object value)
    {
        // Null input and the same Paint object already held are ignored, so when a Paint this
        // customizer just wrote comes back through setValue, it returns at once.
        if (value == null || value == paint)
        {
            return;
        }

        // Update preview.
        if (isUndeterminate(value))
        {
            setUndeterminate(true);
            preview.setMultiSelection();
            paint = null;
        } else
        {
            setUndeterminate(false);
            assert value instanceof Paint;
            paint = (Paint) value;
            preview.updatePreviewRectangleColor(paint);
        }
        setPreviewGraphic(preview);
        // Only a Color gets a new preview string here; for other paints and undeterminate values
        // the previous string is left as it was.
        if (paint instanceof Color)
        {
            setPreviewString(getPreviewString(paint));
        }

        // Update editor.
        if (pcp != null)
        {
            pcp.setPaint(paint, false);
        }
    }

    /**
     * Builds the chip text: a Color through PaintChooserPane.colorValueToWeb, any other paint by
     * its simple class name (for example LinearGradient), and null as an empty string.
     */
    private String getPreviewString(Paint paint)
    {
        if (paint instanceof Color)
        {
            return PaintChooserPane.colorValueToWeb((Color) paint);
        } else if (paint != null)
        {
            return paint.getClass().getSimpleName();
        }
        return "";
    }

    @Override
    public Object getValue()
    {
        return paint;
    }

    @Override
    public Class<?> getValueType()
    {
        return Paint.class;
    }
    private static final Image multiSelBackgroundImage = Utils.getImage(Frame.class, "images/ui/color-chip-multi-selection.png");
    /**
     * One image view per customizer; ColorPreview lays it over the chip while the value is
     * undeterminate.
     */
    private final ImageView multiSelectionPreviewBackground = new ImageView(multiSelBackgroundImage);

    /**
     * Chip used as the value preview: an AnchorPane holding a StackPane, which holds the rectangle
     * and, when undeterminate, the multi-selection image on top.
     */
    private class ColorPreview extends AnchorPane
    {

        Rectangle previewRectangle;
        StackPane sp;

        public ColorPreview(String slotName, Rectangle previewRectangle)
        {
            super();
            // The id joins the slot name and a suffix, so slot fill gives fillColorPreview.
            setId(slotName + "ColorPreview");
            this.previewRectangle = previewRectangle;
            buildPreview();
        }

        public void updatePreviewRectangleColor(Paint paint)
        {

            // In case of a multiselect, the multiSelectionPreviewBackground is
            // added to the StackPane.
            // Remove it so that the previewRectangle is shown again.
            if (sp.getChildren().contains(multiSelectionPreviewBackground))
            {
                sp.getChildren().remove(multiSelectionPreviewBackground);
                if (!sp.getChildren().contains(previewRectangle))
                {
                    sp.getChildren().add(previewRectangle);
                }
            }
            this.previewRectangle.setFill(paint);
        }

        public void setMultiSelection()
        {
            // Removing first keeps the image from being added twice and puts it last, so it is
            // drawn above the rectangle.
            if (sp.getChildren().contains(multiSelectionPreviewBackground))
            {
                sp.getChildren().remove(multiSelectionPreviewBackground);
            }
            sp.getChildren().add(multiSelectionPreviewBackground);
        }

        private void buildPreview()
        {
            sp = new StackPane();
            sp.setFocusTraversable(true);
            sp.setEventDispatcher(new HierarchyTraversalEventDispatcher(sp));
            sp.getChildren().add(previewRectangle);
            getChildren().clear();
            getChildren().add(sp);
            AnchorPane.setLeftAnchor(sp, 0.0);
        }

        /**
         * Focus requests go to the inner StackPane, which is the focus-traversable part.
         */
        @Override
        public void requestFocus()
        {
            sp.requestFocus();
        }
    }
}
