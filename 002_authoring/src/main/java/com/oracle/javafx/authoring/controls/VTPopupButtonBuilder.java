/*
 * Builds a VTPopupButton in the ButtonBuilder style, copying the button settings collected on the
 * builder onto it.
 */
package com.oracle.javafx.authoring.controls;

import javafx.scene.control.ButtonBuilder;

/**
 * Class to build VTPopupButtion.
 */
public class VTPopupButtonBuilder extends ButtonBuilder<VTPopupButtonBuilder> {

    /**
     * Instances come from create().
     */
    protected VTPopupButtonBuilder() {
    }

    public static VTPopupButtonBuilder create() {
        return new VTPopupButtonBuilder();
    }

    @Override
    public VTPopupButton build() {
        VTPopupButton button = new VTPopupButton();
        super.applyTo(button);
        return button;
    }

}
