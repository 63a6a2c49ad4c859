package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.NodeComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;

import java.util.List;

import javafx.scene.image.ImageView;
import javafx.scene.input.DataFormat;

/**
 * Makes an ImageView resizable through fitWidth and fitHeight, and offers its image on the
 * clipboard in the IMAGE format.
 */
public class ImageViewComponentDefinition extends NodeComponentDefinition {
    public ImageViewComponentDefinition() {
        super(ImageView.class);
    }

    /**
     * Resizes by setting fitWidth and fitHeight.
     */
    @Override
    public void resize(Object component, double w, double h, Transaction t) {
        assert (component instanceof ImageView);
        assert (Element.forNode((ImageView) component)) != null;
        assert (getInstanceClass().isInstance(component));
        assert (w >= 0 && h >= 0);
        ImageView imageView = (ImageView) component;
        Element element = Element.forNode(imageView);
        // fitWidth and fitHeight scale the displayed image and leave the image itself unchanged; a
        // size of 0 makes JavaFX fall back to the image's own dimension.
        t.setProperty(element, imageView, PropUtils.ImageView_FIT_WIDTH, w, null);
        t.setProperty(element, imageView, PropUtils.ImageView_FIT_HEIGHT, h, null);
    }

    @Override
    public List<DataFormat> getClipboardDataFormat() {
        List<DataFormat> formats = Utils.newList();
        formats.add(DataFormat.IMAGE);
        return formats;
    }

    @Override
    public Object getClipboardData(Object component, DataFormat dataFormat) {
        // Only the IMAGE format returns data; any other format returns null.
        if (DataFormat.IMAGE.equals(dataFormat)) {
            ImageView imageView = (ImageView)component;
            return imageView.getImage();
        }
        return null;
    }
}
