/*
 * Resizes a MediaView in the editor by recording new fit width and fit height values through the
 * transaction, not by changing its scale or layout bounds.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.NodeComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;

import javafx.scene.media.MediaView;

public class MediaViewComponentDefinition extends NodeComponentDefinition {

    public MediaViewComponentDefinition() {
        super(MediaView.class);
    }

    @Override
    public void resize(Object component, double w, double h, Transaction t) {
        assert component instanceof MediaView;
        assert Element.forNode((MediaView) component) != null;
        assert getInstanceClass().isInstance(component);

        // Zero passes these checks; in JavaFX a fit size of zero or less means the media's own
        // size is used on that axis.
        assert w >= 0.0;
        assert h >= 0.0;

        // Element.forNode supplies the element that the transaction records both property changes
        // against.
        MediaView mediaView = (MediaView) component;
        Element e = Element.forNode(mediaView);
        // both fit properties are always set together
        t.setProperty(e, mediaView, PropUtils.MediaView_FIT_WIDTH, w, null);
        t.setProperty(e, mediaView, PropUtils.MediaView_FIT_HEIGHT, h, null);
    }
}
