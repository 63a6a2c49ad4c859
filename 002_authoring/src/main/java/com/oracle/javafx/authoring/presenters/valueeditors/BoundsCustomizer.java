/*
 * Shows a Bounds slot value as a one-line preview of its min corner and size, with a
 * BoundsViewerPane listing every coordinate and extent as the expanded content. setValue stores
 * the bounds or marks the value undeterminate, rebuilds the preview string and passes new bounds
 * to the viewer once it exists. createContent builds the viewer from whatever bounds are held when
 * it is first asked for.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.util.Utils;

import javafx.geometry.Bounds;
import javafx.scene.Node;

public class BoundsCustomizer extends SlotValueCustomizer {

    private BoundsViewerPane boundsViewer;
    private Bounds bounds;

    public BoundsCustomizer(Frame frame, String slotName) {
        super(frame, slotName, true);
    }

    @Override
    protected Node createContent() {
        updatePreview();
        boundsViewer = new BoundsViewerPane(bounds);
        return boundsViewer;
    }

    @Override
    public void setValue(Object value) {
        // The same instance as the one already held needs no work.
        if (value == null || (value == bounds)) {
            return;
        }
        if (isUndeterminate(value)) {
            setUndeterminate(true);
            bounds = null;
        } else {
            setUndeterminate(false);
            // The assert runs only with assertions enabled; otherwise a non-Bounds value fails at
            // the cast.
            assert (value instanceof Bounds);
            bounds = (Bounds) value;
        }
        updatePreview();
        // The viewer exists only after createContent has run, and an undeterminate value leaves it
        // holding its earlier bounds.
        if (boundsViewer != null && bounds != null) {
            boundsViewer.setBounds(bounds);
        }
    }

    private void updatePreview() {
        String previewStr;
        if (isUndeterminate()) {
            previewStr = "-";
        } else {
            // Built as "minX,minY  widthxheight", with each number formatted by
            // Utils.valueAsString.
            previewStr = Utils.valueAsString(bounds.getMinX()) + "," + Utils.valueAsString(bounds.getMinY()) + "  "
                    + Utils.valueAsString(bounds.getWidth()) + "x" + Utils.valueAsString(bounds.getHeight());
        }
        setPreviewString(previewStr);
    }

    @Override
    public Object getValue() {
        return bounds;
    }

    @Override
    public Class<?> getValueType() {
        return Bounds.class;
    }
}
