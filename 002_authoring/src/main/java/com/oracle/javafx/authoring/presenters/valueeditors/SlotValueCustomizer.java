/*
 * Base for slot editors that show a value through custom content plus a drop-down preview button.
 * create builds the content through the createContent hook, then loads the current model value
 * with the model-change flag raised, and getNode calls it only while initialized is false. The
 * button's text comes from getPreviewString, an explicit text or else the model value, and is
 * refreshed when object holders change or the preview text or graphic is set.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.panels.SlotEditorMaker;
import com.oracle.javafx.authoring.util.Utils;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableObjectValue;
import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;

/**
 * Superclass for all classes that customize how a slot value is displayed or
 * edited.
 */
public abstract class SlotValueCustomizer extends SlotValueEditor {
    /**
     * Starts true, so getNode builds content only after a subclass clears it; create clears it
     * while building and sets it again afterwards.
     */
    protected boolean initialized = true;
    protected Node customizerContent;
    private DropDownMenuButton previewButton;
    private String previewButtonText = null;
    private Node previewButtonGraphic = null;
    /**
     * Always holds the same button; updateValuePreview sets it again after changing the text.
     */
    private ObjectProperty<DropDownMenuButton> valuePreviewProperty;
    private boolean alwaysOpen;

    public SlotValueCustomizer(Frame frame, String slotName) {
        this(frame, slotName, false);
    }

    public SlotValueCustomizer(Frame frame, String slotName, boolean alwaysOpen) {
        super(frame, slotName);
        this.alwaysOpen = alwaysOpen;

        previewButton = new DropDownMenuButton();
        previewButton.setGraphicTextGap(10.0);
        previewButton.setAlignment(Pos.CENTER_LEFT);
        Utils.makeLayoutStretchable(previewButton);

        getObjectHolders().addListener(new ListChangeListener<SlotEditorMaker.ObjectHolder>() {
            public void onChanged(ListChangeListener.Change<? extends SlotEditorMaker.ObjectHolder> c) {
                // Changes that leave the holder list empty don't update the text.
                if (getObjectHolders().size() == 0) {
                    return;
                }
                previewButton.setText(getPreviewString());
            }
        });
        valuePreviewProperty = new SimpleObjectProperty<>(previewButton);
    }

    @Override
    public Node getNode() {
        if (!initialized) {
            create();
        }
        if (isBindingMode()) {
            return super.getNode();
        }
        return customizerContent;
    }

    /**
     * Content is built before setValue so the value is loaded into the new controls.
     */
    public Node create() {
        initialized = false;
        customizerContent = createContent();
        initialized = true;
        setModelChange(true);
        setValue(getModelValue());
        setModelChange(false);

        return customizerContent;
    }

    /**
     * Default returns null, so getNode returns null content unless a subclass overrides this.
     */
    protected Node createContent() {
        return null;
    }

    public String getPreviewString() {
        // An explicit preview text wins; setPreviewString(null) falls back to the model value
        // formatted by Utils.valueAsString.
        if (previewButtonText == null) {
            return Utils.valueAsString(getModelValue());
        } else {
            return previewButtonText;
        }
    }

    public Node getPreviewGraphic() {
        return previewButtonGraphic;
    }

    public DropDownMenuButton getValuePreview() {
        return valuePreviewProperty.getValue();
    }

    public void setPreviewGraphic(Node valuePreview) {
        previewButton.setGraphic(valuePreview);
        updateValuePreview();
    }

    public void setPreviewString(String text) {
        previewButtonText = text;
        updateValuePreview();
    }

    public ObservableObjectValue<DropDownMenuButton> valuePreviewProperty() {
        return valuePreviewProperty;
    }

    public void updateValuePreview() {
        if (previewButton != null) {
            previewButton.setText(getPreviewString());
            valuePreviewProperty.setValue(previewButton);
        }
    }

    public boolean canAlwaysOpen() {
        return alwaysOpen;
    }
}
