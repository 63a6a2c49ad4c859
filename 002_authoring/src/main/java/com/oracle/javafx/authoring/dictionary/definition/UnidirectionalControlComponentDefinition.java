/*
 * Describes, for the editor, controls laid out along one axis chosen by an Orientation property,
 * reached through a Prop fixed at construction. The one-argument constructor looks up the property
 * named "orientation" on the component class. Both overrides read the component's current
 * orientation and switch on it. getSizingMask returns a one-element sizing set for that axis, and
 * getPresentationInfo returns a localized label in parentheses.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.BaseControlComponentDefinition;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.util.Utils;

import java.util.EnumSet;
import java.util.Set;

import javafx.geometry.Orientation;
import javafx.scene.control.Control;

/**
 * ComponentDefinition class for Controls with an orientation property.
 */
public class UnidirectionalControlComponentDefinition extends BaseControlComponentDefinition {

    /**
     * Read again on every call, so the answers follow the component's current orientation. The
     * constructor asserts the property has Orientation type, which the casts below rely on.
     */
    final Prop orientationProperty;

    public UnidirectionalControlComponentDefinition(Class<? extends Control> componentType) {
        this(componentType, Prop.of(componentType, "orientation"));
    }

    public UnidirectionalControlComponentDefinition(Class<? extends Control> componentType, Prop orientationProperty) {
        super(componentType);
        this.orientationProperty = orientationProperty;
        assert orientationProperty.owner.isAssignableFrom(componentType);
        assert Orientation.class.equals(orientationProperty.getType()) ;
    }

    @Override
    public Set<ComponentDefinition.Sizing> getSizingMask(Object component) {
        assert getInstanceClass().isInstance(component);
        Orientation orientation = (Orientation)  orientationProperty.get(component);
        assert orientation != null;
        // A horizontal control yields {HORIZONTAL} and a vertical one yields {VERTICAL}.
        switch (orientation) {
            case HORIZONTAL :
                return EnumSet.of(ComponentDefinition.Sizing.HORIZONTAL);
            case VERTICAL :
                return EnumSet.of(ComponentDefinition.Sizing.VERTICAL);
            // Orientation has only HORIZONTAL and VERTICAL, so this branch is unreachable. With
            // assertions off it falls back to the base class mask.
            default :
                assert false : "unexpected orientation: " + orientation;
                return super.getSizingMask(component);
        }
    }

    @Override
    public String getPresentationInfo(Object component) {
        assert getInstanceClass().isInstance(component);
        Orientation orientation = (Orientation)  orientationProperty.get(component);
        assert orientation != null;
        // Stays null on the default path, so callers get null rather than an empty label.
        String info = null;
        switch (orientation) {
            case HORIZONTAL :
                // Wraps the localized text for the horizontal key in parentheses.
                info = "(" + Utils.getI18N().getString("hierarchy.info.horizontal") + ")";
                break;
            case VERTICAL :
                info = "(" + Utils.getI18N().getString("hierarchy.info.vertical") + ")";
                break;
            default :
                assert false : "unexpected orientation: " + orientation;
                break;
        }
        return info;
    }

}
