package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.persist.LoadFxd;
import com.oracle.javafx.authoring.persist.RefResolver;
import com.oracle.javafx.authoring.persist.SaveFxd;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class to make a fragment that can be inserted as a copy into several
 * components.
 * <p>
 * Same class can be used to paste elements between components.
 * <p>
 * If the source of the element is outside the target component the duplication
 * needs to re-import scripts and assets. {@link ElementPaste} supports this using
 * a {@link Project} as source.
 * <p>
 * If the source is within the same component use either this class or
 * {@link ElementPaste} to make transient copies.
 * <p>
 * In any case, the actual copy must be injected later, as the duplication part
 * doesn't know where to inject.
 *
 * @see ElementPaste
 *
 */
public class ElementCopy {

    static final String COPIED_FROM = ElementCopy.class.getName() + ".copiedFromState";

    final Element original;
    final Element component;
    final String fromState;

    /**
     * Helper for creating transient copies.
     * <p>
     * It uses the containing component of the original to propagate used
     * scripts and constructor needs.
     *
     * @param original the element to duplicate
     */
    public ElementCopy(Element original) {
        // Copies into the component that contains the original, from that component's last state.
        this(original.getContainingGadget(), original);
    }

    /**
     * For creating transient copies. We assume that you use the current state.
     * <p>
     * Note that this state must be kept for {@link ElementPaste} in particular.
     *
     * @param component where to copy to
     * @param original the element to duplicate
     */
    private ElementCopy(Element component, Element original) {
        this(component, original, component.getComponentState().getLastState());
    }

    /**
     * For creating transient copies, pre-gadget or cross-gadget.
     *
     * @param component where to copy to
     * @param original the element to duplicate
     * @param fromState the currently viewed state.
     */
    ElementCopy(Element component, Element original, String fromState) {
        this.original = original;
        this.component = component;
        this.fromState = fromState;
        // Asserted only after the fields are set; the private constructor already dereferenced the
        // component.
        assert component != null : "A source component is needed to use ElementCopy";
    }

    /**
     * @return a copy with state data preserved but not associated with anything
     * yet.
     */
    public Element makeCopy() {
        // No project URI and no URI remapping, so asset references are kept unchanged.
        final Map<String, String> map = Collections.emptyMap();
        return duplicateElementForComponent(component, original, fromState, null, map);
    }

    /**
     * Makes a copy of the input element by saving it to FXD text and loading it
     * back.
     *
     * The copy is returned as a floating element, without any particular parent
     * so should not be alive. The state it was copied from is recorded on the
     * copy.
     *
     * <p>
     * The resulting element instance may not be used apart by an
     * {@link ElementPaste}.
     *
     * @param component a floating component for creating scripts and any
     * dependant behaviors. May be null when only copying pre-gadget elements
     * @param original the element to make a transient copy of
     * @return a new element compatible with the same component parent
     */
    static Element duplicateElementForComponent(Element component, Element original, String fromState, String projectURI, Map<String, String> localUriMap) {

        // A state is required whenever a component is given; a copy of a copy must come from the
        // same state it was first copied from.
        assert component == null || fromState != null : "need a state to copy from";
        assert component == null || component.isComponent() : "Element.isComponent() must be true for components";
        assert getCopiedFrom(original) == null || fromState.equals(getCopiedFrom(original)) : "Element " + original + " was not copied from '" + fromState + "' but from " + getCopiedFrom(original);
        if (component == null && original.getContainingGadget() == null && original.getGadget() == null) {
            Logger.getLogger(ElementCopy.class.getName()).log(Level.WARNING, "No component available for {0}. "
                    + "Duplication of behaviors will fail.", original);
        }

        SaveFxd save = new SaveFxd(original, projectURI, localUriMap);
        // The copy is made by serialising to FXD and loading it back, so only what SaveFxd writes
        // survives.
        String text = save.save();

        final Element copy;
        if (component == null) {
            // Without a component the copy is loaded with no project, so behaviors cannot be
            // resolved.
            LoadFxd load = new LoadFxd(text);
            copy = load.loadElement(null, null);
        } else {
            Project project = Project.forElement(component);
            File projectDir = project.getProjectDir();
            LoadFxd load = new LoadFxd(projectDir.toURI().toString(), text);
            copy = load.loadElement(project, new RefResolver(project));
        }
        if (fromState != null) {
            // The source state is stored in the node's property map, where ElementPaste reads it
            // and toPaste later removes it.
            setCopiedFrom(copy, fromState);
        }
        return copy;
    }

    static void setCopiedFrom(Element copy, String fromState) {
        copy.getNode().getProperties().put(COPIED_FROM, fromState);
    }

    static String getCopiedFrom(Element copy) {
        return (String) copy.getNode().getProperties().get(COPIED_FROM);
    }

}
