package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.ComponentImporter;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.ToolRepository;
import com.oracle.javafx.authoring.model.transactions.AddStateAction;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.stage.StageUtils;
import com.oracle.javafx.authoring.util.IoUtilities;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.image.ImageView;
import javafx.scene.media.MediaView;

/**
 * Support pasting between projects if properly constructed. Notes the state
 * from which transient states are pasted and does the conversion to Master
 * state of relevant portions of the tree. If pasting between projects,
 * assets, sources and components are re-imported into the target project.
 *
 * @see ElementCopy
 *
 */
public class ElementPaste {

    public static enum PasteMethod {

        /**
         * Keeps the transient state data of the copy for all its states, adding
         * states missing in the target component.
         */
        SPECIAL,
        /**
         * Simplest method: Pasting just adds a new Element. The state data of
         * the state the copy was made from is applied and converted to Master;
         * the other transient state data is dropped.
         */
        SIMPLE;
    }

    final Element targetComponent;
    final Element clipboardCopy;
    final PasteMethod method;

    final List<String> addedStates = new ArrayList<String>();
    final Project targetProject;
    final Project sourceProject;
    final boolean importAssets;
    final String sourceProjectURI;
    final String copiedFromState;

    /**
     * Paste into existing component
     *
     * @param targetComponent
     * @param copy element
     * @param method
     */
    public ElementPaste(Element targetComponent, Element copy, PasteMethod method) {
        this(null, targetComponent, copy, null, method, false);
    }

    /**
     * Paste into other component (from project)
     *
     * @param targetProject
     * @param copy element
     * @param sourceProject
     * @param method
     */
    public ElementPaste(Project targetProject, Element copy,
            Project sourceProject, PasteMethod method) {
        this(targetProject, targetProject.getScreenData().getRootElement(), copy,
                sourceProject, method, true);
    }

    private ElementPaste(Project targetProject, Element targetComponent,
            Element copy, Project sourceProject, PasteMethod method,
            boolean importAssets) {
        assert targetProject != null || !importAssets;
        this.targetComponent = targetComponent;
        clipboardCopy = copy;
        this.method = method;
        String fromState = ElementCopy.getCopiedFrom(clipboardCopy);

        // A copy without a recorded state is treated as coming from the current state of its
        // containing component.
        if (fromState == null && clipboardCopy.getContainingGadget() != null) {
            // assume it is pasted from the current state of its component
            fromState = clipboardCopy.getContainingGadget().getComponentState().getLastState();
        }
        assert targetComponent == null || fromState != null : "element should have been obtained from duplicateElementForCopy";
        this.copiedFromState = fromState;
        this.targetProject = targetProject;
        this.importAssets = importAssets;

        sourceProjectURI = sourceProject == null ? null : IoUtilities.fileToUri(sourceProject.getProjectDir());

        this.sourceProject = sourceProject;
    }

    /**
     * Adjust state(s) and copy. The result depends on how the element was
     * copied but normal case it's from current state.
     *
     * @return a brand new element
     */
    Element makeCopy() {
        Logger.getLogger(ElementPaste.class.getName()).log(Level.FINE, "Making copy for PASTE {0} from {1}", new Object[]{method, copiedFromState});
        Map<String, String> localUriMap;
        // Assets, sources and classes are imported only for cross-project pastes; otherwise URIs
        // are left as they are.
        if (importAssets && sourceProject != targetProject) {
            localUriMap = new HashMap<String, String>();
            importAssets(targetProject, sourceProjectURI, localUriMap, clipboardCopy);

            // Sources and classes are copied before duplication so the reloaded copy can find its
            // behaviors and component classes.
            copySources();
            copyLibAndClasses();
        } else {
            localUriMap = Collections.emptyMap();
        }
        Element copy = ElementCopy.duplicateElementForComponent(targetComponent, clipboardCopy, copiedFromState, sourceProjectURI, localUriMap);
        return copy;
    }

    private void copyLibAndClasses() {
        //copy compiled classes
        try {
            IoUtilities.copyDirectory(sourceProject.getUserLibImporter().getClassesDir(),
                    targetProject.getUserLibImporter().getClassesDir());

            targetProject.getUserLibImporter().loadImportedJars(sourceProject.getUserLibImporter().getImportedJarMap());
        } catch (Exception ex) {
            Logger.getLogger(ElementPaste.class.getName()).log(Level.SEVERE, "Failed to copy Component ", ex);
        }
    }

    private void copySources() {
        /*
         * Copies any behaviors for the component. This re-copies the entire /src folder, so if both
         * projects share the same folder we avoid the copy.
         */
        try {
            // The whole src folder is copied, so it is skipped when both projects share it;
            // checkForUpdates then picks up the new files.
            if (!targetProject.getSrcDir().equals(sourceProject.getSrcDir())) {
                IoUtilities.copyDirectory(sourceProject.getSrcDir(), targetProject.getSrcDir(), false);
                targetProject.checkForUpdates();
            }
        } catch (Exception x) {
            Logger.getLogger(ElementPaste.class.getName()).log(Level.WARNING, "Failed to copy behaviors ", x);
        }
    }

    /**
     * Copy resources so that the source project arrives in the target too.
     *
     * @param localUriMap ancilliary information about which resources were
     * copied to a central location.
     */
    private boolean importAssets(Project targetProject, String sourceURI, Map<String, String> localUriMap, Element copy) {
        boolean copied = false;
        //retrieve uri for media and images
        Node n = copy.getNode();
        String urlStr = null;
        String targetProjectURI = IoUtilities.fileToUri(targetProject.getProjectDir());
        if (n instanceof ImageView) {
            ImageView imgView = (ImageView) n;
            urlStr = imgView.getImage().getUrl();
        } else if (n instanceof MediaView) {
            MediaView mediaView = (MediaView) n;
            urlStr = mediaView.getMediaPlayer().getMedia().getSource();
        } else if (ComponentImporter.isImportedComponent(n)) {
            String name = ComponentImporter.getComponentName(n);
            // Current component was imported into the source project. Also import it into the target which
            // may have more known Components.
            File jarFile = sourceProject.getComponentImporter().getComponentJarFile(n);
            URI uri = jarFile == null ? null : jarFile.toURI();
            if (uri == null) {
                Logger.getLogger(ElementPaste.class.getName()).log(Level.WARNING, "Failed to find a Jar file to re-import {0}", name);
            } else {
                try {
                    ComponentImporter.Component reImported = targetProject.getComponentImporter().importComponent(name, uri);
                    ComponentImporter.updateComponent(n, reImported);
                    // FIXME Need to copy the resources as well into the target folder.
                } catch (Exception x) {
                    Logger.getLogger(ElementPaste.class.getName()).log(Level.WARNING, "Failed to re-import {0}", x);
                }
            }
        }
        // if image or media then do the import
        if (urlStr != null) {
            try {
                // Only file URLs can be imported; other schemes fail in new File(uri) and are
                // logged.
                URI uri = new URL(urlStr).toURI();
                //will import asset only once
                String assetname = ToolRepository.importAssetIfNeeded(targetProject, new File(uri));
                // The mapped value is relative to the project, e.g. "assets/pic.png" for assets
                // dir "assets" and asset "pic.png".
                localUriMap.put(urlStr, targetProject.getAssetsDir().getName() + "/" + assetname);
                copied = true;
            } catch (Exception x) {
                Logger.getLogger(ElementPaste.class.getName()).log(Level.WARNING, "Failed to import {0} into {1}", new Object[]{urlStr, targetProjectURI});
            }
        }
        // check for children
        for (Element child : copy.getContained()) {
            if (importAssets(targetProject, sourceURI, localUriMap, child)) {
                copied = true;
            }
        }
        return copied;
    }

    /**
     * Makes the copy and adjusts its state data. Note that the resulting
     * element is not added to screenData
     *
     * @return a new copy
     */
    public Element toPaste() {
        return toPaste(null);
    }

    public Element toPaste(Transaction transaction) {
        Element copy = makeCopy();
        if (method == PasteMethod.SPECIAL) {
            toPasteSpecial(transaction, copy);
        } else {
            toPasteSimple(transaction, copy);
        }
        // cleanup 
        copy.getNode().getProperties().remove(ElementCopy.COPIED_FROM);
        copy.getNode().getProperties().remove(Element.TRANSIENT_STATES);
        return copy;
    }

    /**
     * Moves the transient state data of the copy into the states of the target
     * component, adding the states the target doesn't have yet.
     *
     * @param transaction
     * @param copy
     */
    private void toPasteSpecial(Transaction transaction, Element copy) {
        // Cleared so addedStates reports only the states added by this paste.
        addedStates.clear();

        ComponentState transientStates = ElementStates.getTransientComponentState(copy);
        ComponentState targetStates = targetComponent.getComponentState();
        assert transientStates != null || copy.getStateValues().isEmpty();
        if (transientStates == null) {
            // there can't be live state data (ie. if copied from everywhere) 
            return;
        }

        // FIXME: cleanup relevance factor, superflous state values, 
        for (String state : transientStates.getStates()) {
            // Removes this state's data from the copy before it is rebuilt in the target
            // component.
            List<StateData> preserve = transientStates.removeStateData(copy, state);
            String targetState = state;
            if (!targetStates.hasState(state)) {
                String added;
                if (transaction != null) {
                    // Within a transaction the state is added through an undoable action; its
                    // final name may differ from the requested one, so that name is recorded.
                    AddStateAction action = new AddStateAction(targetComponent, state);
                    transaction.register(action);
                    added = action.getStateName();
                } else {
                    added = targetStates.addNewState(state);

                }
                addedStates.add(added);
                targetState = added;
            }
            for (StateData data : preserve) {
                for (TargetPropertyValue tpv : data.properties.getTargetProperties()) {
                    // The data is filed under the final name of the state in the target
                    // component.
                    targetStates.addTargetProperty(targetState, data.element, tpv);
                }
            }


        }
    }

    /**
     * Pastes by replacing the transient or master of the copied element as the
     * new Master
     *
     * @param transaction
     * @param copy
     */
    private void toPasteSimple(Transaction transaction, Element copy) {

        ComponentState transientStates = ElementStates.getTransientComponentState(copy);
        assert transientStates != null || copy.getStateValues().isEmpty();
        if (transientStates == null) {
            // there can't be live state data (ie. if copied from everywhere) 
            return;
        }
        // Children absent in the source state are pruned first, so they do not become visible in
        // Master.
        removeChildrenIfNotPresent(transientStates, copy);
        // FIXME: cleanup relevance factor, superflous state values, 
        for (String state : transientStates.getStates()) {
            // Every state except the source one is discarded; the source state's diff becomes the
            // new Master.
            if (copiedFromState.equals(state)) {
                continue;
            }
            // Remove transientState data irrelevant to the copiedFromState 
            // but keeps diff data that will be later applied as the master
            transientStates.removeStateData(copy, state);
        }
        // Now iterate and apply the correct state data to the copy and scrap the rest
        transientStates.applyStateValuesRecursively(copy, copiedFromState);

        List<StateData> preserve = transientStates.removeStateData(copy, copiedFromState);

        // now we have the remaining state data, which we need to convert to MASTER 
        for (StateData data : preserve) {
            for (TargetPropertyValue tpv : data.properties.getTargetProperties()) {
                TargetPropertyValue mpv = transientStates.findPropertyTarget("Master", data.element, tpv.getBean(), tpv.getProperty().getProp());
                if (mpv == null) {
                    transientStates.addTargetProperty("Master", data.element, tpv);
                } else {
                    // Visibility from the source state is not copied into an existing Master
                    // value.
                    if (tpv.isFor(data.element.getNode(), PropUtils.VISIBLE)) {
                    } else {
                        // FREE control lets the value from the source state override the Master
                        // value.
                        mpv.setControlType(TargetPropertyValue.ControlType.FREE);
                        mpv.setValue(tpv.getValue());
                    }
                }
            }
            assert data.element.getStateValues().isEmpty() || data.element.getStateValues().getModifiedStates().equals(Collections.singleton(ComponentState.MASTER));
        }
    }

    private void removeChildrenIfNotPresent(ComponentState states, Element parent) {
        // children may be not present in the copied-from state; empty containers are dropped too
        for (Element e : parent.getContained()) {
            boolean remove = false;
            if (!states.isPresentIn(e, copiedFromState)) {
                remove = true;
            } else {
                // Components are not searched; their inner states belong to them.
                if (!e.isComponent()) {
                    removeChildrenIfNotPresent(states, e);
                    // A container left empty after pruning is also removed.
                    if (StageUtils.getChildrenProperty(e.getNode()) != null) {
                        if (((Parent) e.getNode()).getChildrenUnmodifiable().isEmpty()) {
                            remove = true;
                        }
                    }
                }
            }
            if (remove) {
                StageUtils.getChildrenSequence(e.getNode().getParent()).remove(e.getNode());
            }
        }
    }

    /**
     * Test hook giving access to the package-private makeCopy.
     */
    public static Element invokeMakeCopyForTest(ElementPaste p) {
        return p.makeCopy();
    }
}
