package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.CacheHint;
import javafx.scene.Node;

/**
 * Edits a boolean that is dependent on the value of another property. In
 * other words, if user changes some other property to a non-default value then
 * the value is automatically changed as well.
 * 
 * One such dependent boolean is cache. The cache boolean automatically becomes
 * true when user sets the cacheHint property.
 * 
 */
public class SlotValueDependentBooleanEditor extends SlotValueBooleanEditor {

    private boolean initialized = false;
    private ChangeListener<CacheHint> cacheHintListener;

    public SlotValueDependentBooleanEditor(Frame frame, String slotName) {
        super(frame, slotName);

        getObjectHolders().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                // Runs only once, at the first holder change, and reads only the first holder; an
                // empty list at that point throws.
                if (!initialized) {
                    final Object fxObject = getObjectHolders().get(0).getFxObject();

                    if (getSlotName().equals("cache") && fxObject instanceof Node) {
                        final Node node = (Node) fxObject;
                        cacheHintListener = new ChangeListener<CacheHint>() {
                            @Override
                            public void changed(ObservableValue<? extends CacheHint> observable,
                                    CacheHint oldCacheHint, CacheHint newCacheHint) {
                                // Going back to DEFAULT never turns cache off; only a non-default
                                // hint turns it on.
                                if (newCacheHint != CacheHint.DEFAULT) {
                                    setValue(true);
                                }
                            }
                        };
                        // The strong reference is kept in a field, so the weak wrapper stays alive
                        // as long as this editor does, and the node does not keep the editor
                        // alive.
                        node.cacheHintProperty()
                                .addListener(new WeakChangeListener<CacheHint>(cacheHintListener));
                    }
                    initialized = true;
                }
            }
        });
    }
}
