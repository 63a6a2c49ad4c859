/*
 * Rebuilds an authoring design from FXD content. FXDLoader reads the FXD, and the first child of
 * its root group becomes the root Element. A reflective walk (visit, visitChildren, postLoad) then
 * goes over every reachable object: it creates Elements for nested nodes, records master and
 * per-state property values in the scene ComponentState, and collects behaviors, bindings and
 * imported component instances from the FXD metadata. loadProject runs the full sequence for a
 * project directory: it creates the Project, loads the tree, copies screen metadata into
 * ScreenData, cuts to the last state, applies the collected bindings, then loads imported
 * components. The walk fills instance fields that those later steps read, so loadElement must run
 * first.
 */
package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.AbstractProject;
import com.oracle.javafx.authoring.ComponentImporter;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.ScreenData;
import com.oracle.javafx.authoring.ToolRepository;
import com.oracle.javafx.authoring.binding.ATBinding;
import com.oracle.javafx.authoring.dnd.BehaviorTransferable;
import com.oracle.javafx.authoring.model.DesignData;
import com.oracle.javafx.authoring.runtime.Behavior;
import com.oracle.javafx.authoring.runtime.ComponentState;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementStates;
import com.oracle.javafx.authoring.runtime.JavaFXComponent;
import com.oracle.javafx.authoring.stage.NodePosition;
import com.oracle.javafx.authoring.util.IdentitySet;
import com.oracle.javafx.authoring.util.IoUtilities;
import com.oracle.javafx.authoring.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxd.FXDContent;
import javafx.fxd.FXDException;
import javafx.fxd.FXDLoader;
import javafx.geometry.BoundingBox;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.image.ImageBuilder;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.media.Media;
import javafx.scene.media.MediaBuilder;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;

/**
 * One instance serves one load. The fields filled during loadElement are read afterwards by
 * initScreenData and loadProject, and the bindings and componentInstances collections only grow,
 * so reusing an instance for a second load would mix both results.
 */
@SuppressWarnings("unchecked")
public class LoadFxd {

    /**
     * Set only by the directory constructor and null for the text constructors; loadProject passes
     * it to Project.make.
     */
    private final File projectDir;
    // URI string of the project directory, or "(none)"
    private final String projectDirUri;
    /**
     * Either the project's own FXD file from ToolRepository or a temporary file holding the
     * supplied text.
     */
    private final File fxdFile;
    /**
     * True only for the temporary file, which loadElement deletes once parsing has produced a root
     * group.
     */
    private final boolean deleteFxdAfterLoad;
    /**
     * Set by loadElement. getMetaData, initScreenData and loadProject all read it, so calling them
     * before a load fails with a NullPointerException.
     */
    private FXDContent fxdContent;
    /**
     * First child of the FXD root group. loadElement removes it from that group at the end.
     */
    private Node sceneRoot;
    private Project project;
    /**
     * State store of the loaded root element. addTargetProperty records nothing while this is
     * null, so it must be set before the walk starts.
     */
    private ComponentState sceneComponentState;
    /**
     * Shelf groups of imported component instances, keyed by their importedFrom value. They are
     * filled during the walk and passed to the component importer in loadProject.
     */
    private Map<String, List<Group>> componentInstances = new HashMap<String, List<Group>>();
    /**
     * Bindings read from metadata during the walk. Only loadProject binds them, after the whole
     * tree exists; a bare loadElement call leaves them collected but unbound.
     */
    private List<ATBinding.Binding> bindings = new ArrayList<ATBinding.Binding>();

    /**
     * Loads the project's own FXD file in place and keeps it. The directory URI becomes the base
     * for asset URLs and marks the load as file-based.
     */
    public LoadFxd(File projectDir) {
        this(projectDir, projectDir.toURI().toString(),
             ToolRepository.getFxdFile(projectDir), false);
    }

    // Note: loadElement will delete the fxdFile it creates
    public LoadFxd(String fxdText) {
        // The placeholder URI does not start with "file", so isProjectLoading is false. Asset URLs
        // built from it have no scheme, so adjustAsset leaves images and media unchanged.
        this(null, "(none)", makeTempFxdFile(fxdText), true);
    }

    // Note: loadElement will delete the fxdFile it creates
    public LoadFxd(String projectDirUri, String fxdText) {
        // The given URI decides both how asset URLs are rewritten and, when it starts with file,
        // whether component roots and imported components are resolved.
        this(null, projectDirUri, makeTempFxdFile(fxdText), true);
    }

    /**
     * All public constructors end here. Temporary files are created while the this(...) arguments
     * are evaluated, so a write failure surfaces from the constructor as a RuntimeException.
     */
    private LoadFxd(File projectDir, String projectDirUri, File fxdFile,
                    boolean deleteFxdAfterLoad) {
        this.projectDir = projectDir;
        this.projectDirUri = projectDirUri;
        this.fxdFile = fxdFile;
        this.deleteFxdAfterLoad = deleteFxdAfterLoad;
    }

    /**
     * Writes the text to a new temporary .fxd file in the default temp directory. The IOException
     * is wrapped unchecked so the method can be called inside a this(...) argument list.
     */
    private static File makeTempFxdFile(String fxdText) {
        try {
            File tmp = File.createTempFile("tmp", ".fxd");
            IoUtilities.writeFile(tmp, fxdText);
            return tmp;
        } catch (IOException e) {
            throw new RuntimeException("Cannot make temporary FXD file", e);
        }
    }

    /**
     * Properties of Node objects left out of loading. mustStoreInMaster and visitChildren both
     * skip any property name this set ignores for the object at hand.
     */
    public static final IgnoreProperties ignoreAtLoad = IgnoreProperties.make(
            new Object[] {
                IgnoreProperties.isClass(Node.class), "maxHeight",
                "maxWidth", "minHeight", "minWidth", "prefWidth",
                "prefHeight"});

    /**
     * Static and shared by all instances. makeResolver only consults it when it is non-null at the
     * time of the call.
     */
    private static FXDLoader.ExternalResolver globalResolver;

    public static void setGlobalResolver(FXDLoader.ExternalResolver resolver) {
        globalResolver = resolver;
    }

    /**
     * Returns the given resolver unchanged when no global one is set. Otherwise it wraps the given
     * resolver so the global one answers first, and the given one is asked only when the global
     * returns null. A resolver returned before setGlobalResolver is called never consults the
     * global one.
     */
    public static FXDLoader.ExternalResolver
    makeResolver(final FXDLoader.ExternalResolver resolver) {
        if (globalResolver == null) {
            return resolver;
        }
        else {
            return new FXDLoader.ExternalResolver() {
                @Override
                public Object resolve(String id, Class type,
                                      FXDLoader.ResolutionContext context)
                        throws FXDException {
                    Object global =
                        globalResolver.resolve(id, type, context);
                    if (global != null) {
                        return global;
                    }
                    else {
                        return resolver.resolve(id, type, context);
                    }
                }
            };
        }
    }

    /**
     * Loads without registering the element as the screen root. If a project is given, the node is
     * still tagged with it.
     */
    public Element loadElement(AbstractProject project,
                               final FXDLoader.ExternalResolver resolver) {
        return loadElement(project, resolver, false);
    }

    private Element loadElement(AbstractProject project,
                                final FXDLoader.ExternalResolver resolver,
                                final boolean loadingRoot) {
        try {
            // Parse failures are logged with the absolute file path and rethrown unchanged.
            fxdContent = FXDLoader.loadContent(fxdFile.toURI().toString(), resolver);
        }
        catch (RuntimeException x) {
            logSevere("Failed to load project FXD file '" +
                      fxdFile.getAbsolutePath() + "': " + x);
            throw x;
        }
        // A null content or a null root group is reported as an invalid file. In that case the
        // temporary file is not deleted, because deletion happens only in the else branch.
        if (fxdContent == null || fxdContent.getRoot() == null) {
            throw new IllegalArgumentException(
                    "File is not a valid FXD file: " + fxdFile);
        }
        else {
            // The file is deleted once the content is held in memory. A failed delete is only
            // logged and does not stop the load.
            if (deleteFxdAfterLoad) { // See notes on constructors
                boolean deleted =  fxdFile.delete();
                if (!deleted) {
                    logSevere("Could not delete temporary file " + fxdFile);
                }
            }
            Group fxdRoot = fxdContent.getRoot();
            ObservableList<Node> fxdRootContent = fxdRoot.getChildren();
            // An empty root group throws before any Element is created.
            if (fxdRootContent.isEmpty()) {
                throw new IllegalArgumentException("Project has no scenegraph");
            }
            // Only the first child is loaded; any further children of the root group are left
            // where they are.
            sceneRoot = fxdRootContent.get(0);

            // The Element is built from metadata before the walk, so visit can record properties
            // against it.
            Element loadedElement = makeElement(sceneRoot);
            if (project != null) {
                // Only loadProject passes loadingRoot as true. That makes this element the
                // ScreenData root, which initScreenData later sizes.
                if (loadingRoot && (project instanceof Project)) {
                    ((Project)project).getScreenData().setRootElement(loadedElement);
                }
                Map<Object, Object> properties = loadedElement.getNode().getProperties();
                // The project is stored in the node's properties map under Project.PROPERTY_KEY.
                properties.put(Project.PROPERTY_KEY, project);
            }

            sceneComponentState = ElementStates
                    .getLoadedComponentState(loadedElement);
            // Tracks objects by identity, so shared or cyclic references in the object graph are
            // walked only once.
            IdentitySet seen = IdentitySet.make();
            // visit records the root's own properties, behaviors and bindings. visitChildren then
            // descends into its property values, creating Elements for nested nodes.
            visit(null, sceneRoot, loadedElement, seen);
            visitChildren(sceneRoot, loadedElement, seen);
            // For a component, the state store is cut to its last state once every target property
            // has been registered.
            if (loadedElement.isComponent()) {
                sceneComponentState.cutToState(sceneComponentState.getLastState());
            }
            // Detaches the loaded node from the FXD root group, since a JavaFX node can have only
            // one parent.
            fxdRootContent.remove(0);
            return loadedElement;
        }
    }

    /**
     * Copies root metadata entries whose names match ScreenData properties into screenData, then
     * gives a Region root the stage size as its preferred size. It requires loadElement to have
     * run and the ScreenData root element to be set.
     */
    public void initScreenData(ScreenData screenData) {
        Map<String, Object> screenMeta =
            fxdContent.getMetaData(fxdContent.getRoot());
        if (screenMeta == null) {
            screenMeta = Collections.emptyMap();
        }
        for (Prop prop: Prop.propsInClass(ScreenData.class).values()) {
            if (screenMeta.containsKey(prop.name)) {
                Object value = screenMeta.get(prop.name);
                if (value != null) {
                    String valueStr = value.toString();
                    // A value such as "Color.RED" is replaced by Color's public static field RED;
                    // substring(6) drops the six characters of "Color.". If no such field exists,
                    // the exception is swallowed and the original value is set.
                    if (valueStr.startsWith("Color.")) {
                        String whichColor = valueStr.substring(6);
                        try {
                            Field f = Color.class.getField(whichColor);
                            value = f.get(null);
                        } catch (Exception e) { }
                    }
                }
                // Keys present with a null value are still applied, as null.
                prop.set(screenData, value);
            }
        }
        Node root = screenData.getRootElement().getNode();
        // Only a Region root gets a preferred size; other node types keep their own sizing.
        if (root instanceof Region) {
            Region rootRegion = (Region) root;
            rootRegion.setPrefWidth(screenData.getStageWidth());
            rootRegion.setPrefHeight(screenData.getStageHeight());
            assert(root.prefWidth(-1) == screenData.getStageWidth());
            assert(root.prefHeight(-1) == screenData.getStageHeight());
        }
    }

    public Project loadProject() throws IOException {
        this.project = Project.make(projectDir, false);
        ScreenData screenData = project.getScreenData();
        project.checkForUpdates();
        // The resolver wraps a RefResolver for this project, with the global resolver asked first
        // when one is set.
        FXDLoader.ExternalResolver resolver =
                makeResolver(new RefResolver(project));
        // Passing loadingRoot as true registers the element as the screen root, which
        // initScreenData needs next.
        Element sceneElement = loadElement(project, resolver, true);
        initScreenData(screenData);
        // Reads the component state back from the element. The assertion guards the cutToState
        // call on the following lines.
        sceneComponentState = sceneElement.getComponentState();
        assert(sceneComponentState != null);
        sceneComponentState
                .cutToState(sceneComponentState.getLastState());

        // Bindings are applied only here, once every node and bean they refer to has been loaded.
        // A binding that fails is logged and the rest are still bound.
        for (ATBinding.Binding b : bindings){
            try {
                project
                .getBindings()
                .bind(b);
            } catch (Exception ex) {
                Logger.getLogger(LoadFxd.class.getName())
                      .log(Level.SEVERE, null, ex);
            }
        }

        // Imported components are loaded only when the project URI starts with file.
        if (isProjectLoading()) {
            Map<String, Object> screenMeta =
                fxdContent.getMetaData(fxdContent.getRoot());
            // A flat list of triples: name, relative path and importedFrom. The loop takes three
            // entries per pass, so six entries load two components.
            Object[] compList =
                (Object[]) screenMeta.get("imported-components");

            if (compList != null && compList.length >= 3) {
                for (int i = 0; i < compList.length;) {

                    String name = (String) compList[i++];
                    String relativePath = (String) compList[i++];
                    String importedFrom = (String) compList[i++];
                    try {

                        // Receives the shelf groups collected during the walk, keyed by
                        // importedFrom. Any failure is logged and aborts the whole load as a
                        // RuntimeException.
                        project.getComponentImporter().loadComponent(name,
                                relativePath, importedFrom, componentInstances);
                    } catch (Exception ex) {
                        logSevere(ex.toString());
                        throw new RuntimeException(ex);
                    }
                }
                // Runs once, after every listed component has been loaded.
                project.getComponentImporter().refreshComponents();
            }
        }

        return this.project;
    }

    /**
     * True if the project directory URI is a file URI, i.e. a project
     * is being loaded from disk.
     */
    private boolean isProjectLoading() {
        // The comparison is done on lowercase text, so "FILE:" matches as well as "file:", while
        // "(none)" does not.
        return projectDirUri.toLowerCase().startsWith("file");
    }

    /**
     * Never returns null: an object without metadata gets an empty immutable map, so callers can
     * look up keys directly.
     */
    private Map<String, Object> getMetaData(Object obj) {
        Map<String, Object> meta = fxdContent.getMetaData(obj);
        if (meta == null) {
            meta = Collections.emptyMap();
        }
        return meta;
    }

    /**
     * Converts the metadata array to String[] entry by entry. A non-String entry throws
     * ClassCastException, and null input returns null.
     */
    private String[] makeStateNames(Object[] states) {
        if (states == null) {
            return null;
        }
        else {
            String[] stateNames = new String[states.length];
            for (int i = 0; i < states.length; i++) {
                stateNames[i] = (String) states[i];
            }
            return stateNames;
        }
    }

    // node != null
    private Element makeElement(Node node) {
        // Builds the Element for a node from its metadata: the state names, the component flag,
        // selection lock, anchors, layout values and the onAllPages visibility.
        Map<String, Object> meta = getMetaData(node);
        if (meta == null) {
            meta = Collections.emptyMap();
        }
        // For example, elementStates ["Over","Pressed"] with isComponent absent gives a component
        // with two states. isComponent false gives a plain element, and an empty or missing array
        // never makes a component.
        Object states[] = (Object[]) meta.get("elementStates");
        Boolean isStandAlone = (Boolean) meta.get("isComponent");
        boolean hasState = (states != null) && (states.length > 0);
        boolean isComponent =
            hasState && (isStandAlone == null || Boolean.TRUE
                    .equals(isStandAlone));

        // State names are passed even when the element is not a component.
        Element element = Element.create(node, isComponent,
                makeStateNames(states));

        if (Boolean.TRUE.equals(meta.get("elementLockSel"))) {
            DesignData.LOCK_SEL.set(element.getNode(), true);
        }

        // Each anchor saved under its own name is restored as a double; a value that is not a
        // Double throws ClassCastException.
        for (NodePosition.Anchor anchor : NodePosition.Anchor.values()) {
            Object val = meta.get(anchor.saveAnchorName());
            if (val != null) {
                anchor.setFor(node, ((Double) val).doubleValue());
            }
        }
        // Layout properties for the node's class that appear in metadata are recorded in master
        // state rather than set directly here.
        Map<String, Prop> layoutMap =
            PropUtils.LayoutProperties.allOf(node.getClass());
        for (String key : layoutMap.keySet()) {
            Object val = meta.get(key);
            if (val != null) {
                ElementStates.storeInMaster(element, node, layoutMap.get(key),
                        val);
            }
        }
        // A node shown on all pages has its current visibility recorded in master state.
        Object onAllPages = meta.get("onAllPages");
        if (onAllPages != null && Boolean.TRUE.equals(onAllPages)) {
            ElementStates.storeInMaster(element, element.getNode(),
                    PropUtils.VISIBLE, element.getNode().isVisible());
        }
        return element;
    }

    // fromProp can be null
    private void postLoad(Prop fromProp, Object obj, Element containingElement,
                          IdentitySet seen) {
        // Skips nulls, objects already seen, java.lang values, enums, bounding boxes and images.
        // Anything else is walked, and a Node starts a new Element that its own properties are
        // recorded against.
        if (obj == null || seen.contains(obj)) {
        }
        else if (obj.getClass().getName().startsWith("java.lang.")) {
        }
        else if (obj instanceof Enum<?>) {
        }
        else if (obj instanceof BoundingBox) {
        }
        else if (obj instanceof Image) {
        }
        else {
            // Marked before visiting, so a reference back to this object from its own properties
            // is skipped.
            seen.add(obj);
            if (obj instanceof Node) {
                // Nested nodes get their own Element; other objects stay under the containing
                // element.
                containingElement = makeElement((Node) obj);
            }
            visit(fromProp, obj, containingElement, seen);
            visitChildren(obj, containingElement, seen);
        }
    }

    /**
     * Default for metadata arrays that are absent, so the loops over them run zero times.
     */
    private static final Object[] NO_OBJECTS = new Object[0];

    /**
     * Compared by reference in mustStoreInMaster, so that transforms is accepted even though it is
     * not otherwise admitted.
     */
    private static final Prop TRANSFORMS =
        Prop.of(Node.class, "transforms");

    /**
     * Accepts the transforms property, or any persistable property that is not iterable. In either
     * case, names that ignoreAtLoad ignores for obj are rejected.
     */
    private boolean mustStoreInMaster(Prop prop, Object obj) {
        return (prop == TRANSFORMS || SaveFxd.persistable(prop, obj) &&
                !prop.isIterable()) &&
                !ignoreAtLoad.ignore(obj, prop.name);
    }

    /**
     * Adds a component instance to the shelf group and records the shelf under importedFrom. It
     * then applies master values and records them, and records per-state values. masterProperties
     * alternates name and value, with an optional Object[] of free names; stateProperties
     * alternates a state name and a value array.
     */
    private void deserializeImportedComponent(Group shelf, Element element,
                                              String className,
                                              String importedFrom,
                                              URI componentRoot,
                                              String relativePath,
                                              Object[] masterProperties,
                                              Object[] stateProperties) throws
            Exception {

        /* Inserts the JavaFXComponent into the shelf group. */
        ComponentImporter.addComponentInstance(shelf, className, componentRoot,
                                               relativePath);
        // The instance just added to the shelf; the steps below set and record its properties.
        JavaFXComponent fxcomp = ComponentImporter.getFXComponent(shelf);

        // here after: fxcomp, the newly added JavaFXComponent

        List<Group> nodes = componentInstances.get(importedFrom);
        // Creates the list the first time a source appears, so several instances from one source
        // share a single list.
        if (nodes == null) {
            nodes = new ArrayList<Group>();
            componentInstances.put(importedFrom, nodes);
        }
        nodes.add(shelf);

        // Scans name/value pairs two at a time for the first Object[] entry, which lists the names
        // that are free in master. For example, {"a",1,{"a"}} marks a as free, and the scan stops
        // there.
        Set<String> masterFree = Utilities.newSet();
        for (int i = 0; i < masterProperties.length;) {
            if (masterProperties[i] instanceof Object[]) {
                Object[] transList = (Object[]) masterProperties[i];
                for (Object t : transList) {
                    masterFree.add((String) t);
                }
                break;
            } else
                i += 2;
        }

        // Non-String keys, such as the free list, are skipped. Each value is set on the instance
        // and recorded in Master, flagged free if listed.
        for (int masterIndex = 0; masterIndex < masterProperties.length;
                masterIndex
                += 2) {
            if (!(masterProperties[masterIndex] instanceof String)) continue;
            String name = (String) masterProperties[masterIndex];
            Object value = masterProperties[masterIndex + 1];
            Prop pr = Prop.of(fxcomp, name);
            pr.set(fxcomp, value);
            addTargetProperty("Master", sceneComponentState, element, fxcomp,
                              pr, valueToStore(value),
                              masterFree.contains(name));
        }
        // Each state pairs its name with an array. String keys there carry values, and String[]
        // entries name properties that are transparent in that state. State values are recorded
        // only, never applied to the instance.
        for (int stateIndex = 0; stateIndex < stateProperties.length;
                stateIndex
                += 2) {
            if (stateProperties[stateIndex] instanceof String) {
                String stateName = (String) stateProperties[stateIndex];
                Object[] stateValues =
                    (Object[]) stateProperties[stateIndex + 1];
                for (int j = 0; j < stateValues.length; j += 2) {
                    Object x = stateValues[j];
                    if (x instanceof String) {
                        String propName = (String) x;
                        Object propValue = stateValues[j + 1];
                        Prop pr = Prop.of(fxcomp, propName);
                        addTargetProperty(stateName, sceneComponentState,
                                          element, fxcomp, pr,
                                          valueToStore(propValue), false);
                    } else if (x instanceof String[]) {
                        // transparency in state
                        String[] transparents = (String[]) x;
                        for (String propName : transparents) {
                            Prop pr = Prop.of(fxcomp, propName);
                            // Transparent properties are recorded with a null value and the free
                            // flag set.
                            addTargetProperty(stateName, sceneComponentState,
                                              element, fxcomp, pr, null, true);
                        }
                    } else {
                        // Any other entry is logged and skipped; the loop moves on by two.
                        String what =
                            (x == null) ? "" : ", a " + x.getClass().getName();
                        logSevere("Unexpected value: " + x + what);
                    }
                }
            }
        }
    }

    /**
     * Uses the same metadata layout as imported components. The behavior is created from the
     * transferable for this element, and master values are applied through Behavior.set before
     * being recorded.
     */
    private Behavior deserializeBehavior(Element element,
                                         BehaviorTransferable bt,
                                         Object[] masterProperties,
                                         Object[] stateProperties) {
        Behavior b = bt.createBehaviorFor(element);
        Set<String> masterFree = Utilities.newSet();
        for (int i = 0; i < masterProperties.length;) {
            if (masterProperties[i] instanceof Object[]) {
                Object[] transList = (Object[]) masterProperties[i];
                for (Object t : transList) {
                    masterFree.add((String) t);
                }
                break;
            } else
                i += 2;
        }

        for (int masterIndex = 0; masterIndex < masterProperties.length;
                masterIndex
                += 2) {
            if (!(masterProperties[masterIndex] instanceof String)) continue;
            String name = (String) masterProperties[masterIndex];
            Object value = masterProperties[masterIndex + 1];
            b.set(name, value);
            Prop pr = Prop.of(b, name);
            addTargetProperty("Master", sceneComponentState, element, b, pr,
                              valueToStore(value),
                              masterFree.contains(name));
        }
        for (int stateIndex = 0; stateIndex < stateProperties.length;
                stateIndex
                += 2) {
            if (stateProperties[stateIndex] instanceof String) {
                String stateName = (String) stateProperties[stateIndex];
                Object[] stateValues =
                    (Object[]) stateProperties[stateIndex + 1];
                for (int j = 0; j < stateValues.length; j += 2) {
                    Object x = stateValues[j];
                    if (x instanceof String) {
                        String propName = (String) x;
                        Object propValue = stateValues[j + 1];
                        Prop pr = Prop.of(b, propName);
                        addTargetProperty(stateName, sceneComponentState,
                                          element, b, pr,
                                          valueToStore(propValue), false);
                    } else if (x instanceof String[]) {
                        // transparency in state
                        String[] transparents = (String[]) x;
                        for (String propName : transparents) {
                            Prop pr = Prop.of(b, propName);
                            addTargetProperty(stateName, sceneComponentState,
                                              element, b, pr, null, true);
                        }
                    } else {
                        String what =
                            (x == null) ? "" : ", a " + x.getClass().getName();
                        logSevere("Unexpected value: " + x + what);
                    }
                }
            }
        }

        return b;
    }

    /**
     * An ObservableList is copied into a new list with the same elements, so later changes to the
     * live property do not alter the recorded state. Other values are stored as they are.
     */
    static Object valueToStore(Object value) {
        // Observable lists are stored as a copy
        return (value instanceof ObservableList) ?
        FXCollections.observableArrayList((ObservableList<Object>) value) :
        value;
    }

    /**
     * Transforms are always recorded. Any other value is recorded only when SaveFxd.propIsSame
     * finds it differs from the same property on a default instance for the object's class.
     */
    private boolean toBeSavedInMaster(Prop prop, Object containingObj,
                                      Object valueInMaster) {
        if (prop.owner == Node.class && prop.name.equals("transforms")) {
            return true;
        }

        Class<?> c = containingObj.getClass();
        Object defaultInstance = SaveFxd.defaultInstanceForClass(prop, c);
        return !SaveFxd.propIsSame(prop, valueInMaster, defaultInstance);
    }

    // fromProp can be null
    // obj is in containingElement
    private void visit(Prop fromProp, Object obj, Element containingElement,
                       IdentitySet seen) {
        // Asset URLs are rewritten before any property is read, so the recorded master values hold
        // the rebuilt Image or MediaPlayer.
        if (obj instanceof ImageView) {
            adjustAsset(((ImageView) obj));
        } else {
            if (obj instanceof MediaView)
                adjustAsset((MediaView)obj);
        }
        Map<String, Object> meta = getMetaData(obj);

        // The states metadata alternates state names and value arrays, and may hold an Object[] of
        // names that are free in master.
        Object[] stateMeta;
        if (meta.containsKey("states")) {
            stateMeta = (Object[]) meta.get("states");
        } else {
            stateMeta = NO_OBJECTS;
        }
        Set<String> masterFree = Utilities.newSet();
        if (stateMeta != null) {
            for (int i = 0; i < stateMeta.length;) {
                if (stateMeta[i] instanceof Object[]) {
                    Object[] transList = (Object[]) stateMeta[i];
                    for (Object t : transList) {
                        masterFree.add((String) t);
                    }
                    break;
                } else
                    i += 2;
            }
        }

        // Every property of the class is checked. Those kept by mustStoreInMaster have their value
        // walked through postLoad, and are recorded in Master when free or when differing from the
        // default.
        Map<String, Prop> props = Prop.propsInClass(obj.getClass());
        for (Prop prop : props.values()) {
            if (mustStoreInMaster(prop, obj)) {
                Object v = prop.get(obj);
                // Visibility is recorded in master as false, whatever the node's current value,
                // and is not walked.
                if (prop.equals(PropUtils.VISIBLE))
                    v = false;
                else {
                    if (v != null)
                        postLoad(prop, v, containingElement, seen);
                }
                boolean free = masterFree.contains(prop.name);
                if (free ||
                    toBeSavedInMaster(prop, obj, v)) {
                    addTargetProperty("Master", sceneComponentState,
                                      containingElement, obj, prop,
                                      valueToStore(v), free);

                }
            }
        }

        // A property name unknown to the object's class is ignored, whether it appears with a
        // value or in a transparency list.
        for (int i = 0; i < stateMeta.length; i += 2) {
            if (stateMeta[i] instanceof String) {
                String stateName = (String) stateMeta[i];
                Object[] stateValues = (Object[]) stateMeta[i + 1];
                for (int j = 0; j < stateValues.length; j += 2) {
                    Object x = stateValues[j];
                    if (x instanceof String) {
                        String propName = (String) x;
                        Object propValue = stateValues[j + 1];
                        Prop prop = props.get(propName);
                        if (prop != null) { // unknown properties are ignored
                            addTargetProperty(stateName, sceneComponentState,
                                              containingElement, obj, prop,
                                              valueToStore(propValue), false);
                            // Non-null state values other than visibility are also walked, so
                            // nodes that appear only as a state value still get Elements.
                            if (!prop.equals(PropUtils.VISIBLE) &&
                                propValue != null) {
                                postLoad(prop, propValue, containingElement,
                                         seen);
                            }
                        }
                    }
                    else if (x instanceof String[]) {
                        // transparency in state
                        String[] transparents = (String[]) x;
                        for (String propName : transparents) {
                            Prop prop = props.get(propName);
                            if (prop != null) {
                                addTargetProperty(stateName,
                                                  sceneComponentState,
                                                  containingElement, obj, prop,
                                                  null, true);
                            }
                        }
                    } else {
                        String what =
                            (x == null) ? "" : ", a " + x.getClass().getName();
                        logSevere("Unexpected value: " + x + what);
                    }
                }
            }
        }
        // Behaviors and imported components apply only to nodes.
        if (obj instanceof Node) {
            visitNode((Node) obj, meta);
        }

        // Bindings are collected for every visited object, not just nodes, with the object as the
        // binding target.
        deserializeBindings(meta, containingElement, obj);
    }

    /**
     * Handles behavior and imported-component metadata for a node, using the element that
     * Element.forNode gives for it.
     */
    private void visitNode(Node node, Map<String, Object> meta) {
        Element containingElement = Element.forNode(node);


        if (meta.containsKey("behaviors")) {
            Object[] behaviorList = (Object[]) meta.get("behaviors");
            // A flat list of groups of four: a reference, an id, master properties and state
            // properties. An unknown or unrecognized reference skips its three following entries,
            // so the groups stay aligned.
            for (int i = 0; i < behaviorList.length;) {
                Object behaviorRef = behaviorList[i++];
                if (behaviorRef instanceof RefResolver.Unknown) {
                    i += 3;
                    logSevere("Ignored unknown behavior reference " +
                                      ((RefResolver.Unknown) behaviorRef)
                                              .ref);
                } else if (behaviorRef instanceof BehaviorTransferable) {
                    String id = (String) behaviorList[i++];
                    Behavior behavior =
                        deserializeBehavior(containingElement, (BehaviorTransferable) behaviorRef,
                                            (Object[]) behaviorList[i++],
                                            (Object[]) behaviorList[i++]);
                    behavior.setElement(containingElement);
                    // Registers the behavior under its saved id.
                    behaviorIds.put(id, behavior);
                } else {
                    i += 3;
                }
            }
            try {
                // Runs once, after all of the node's behaviors are set. Failures are logged and do
                // not stop the load.
                new ATBinding().bindElement(containingElement);
            } catch (Exception ex) {
                Logger.getLogger(LoadFxd.class.getName())
                      .log(Level.SEVERE, null, ex);
            }
        }

        // Holds the class name, relative path, importedFrom, master properties and state
        // properties, in that order. The node is cast to Group and used as the shelf.
        if (meta.containsKey("imported-component")) {
            Object[] compList =
                (Object[]) meta.get("imported-component");
            if (compList != null) {
                String className = (String) compList[0];
                String relativePath = (String) compList[1];
                String importedFrom = (String) compList[2];
                try {
                    URI compRoot = null;

                    // The component root is resolved only for file-based project URIs; otherwise
                    // null is passed on.
                    if (isProjectLoading()) {
                        File projDir = new File(new URI(projectDirUri));
                        compRoot = ToolRepository.getComponentsDir(projDir).toURI();
                    }
                    deserializeImportedComponent((Group) node,
                                                 containingElement, className,
                                                 importedFrom, compRoot,
                                                 relativePath,
                                                 (Object[]) compList[3],
                                                 (Object[]) compList[4]);
                } catch (Exception ex) {
                    // Any failure is logged and aborts the load as a RuntimeException.
                    logSevere(ex.toString());
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * When the image URL lies outside the project directory and its metadata has localUrl,
     * rebuilds the Image with URL projectDirUri + localUrl. For example, file:/p/ and images/a.png
     * give file:/p/images/a.png. Other settings are copied through Builders.builderFrom.
     */
    private void adjustAsset(ImageView imageView) {
        Image image = imageView.getImage();
        if (image != null) {
            String imageUrl = image.getUrl();
            if (imageUrl != null && !imageUrl.startsWith(projectDirUri)) {
                Map<String, Object> meta = getMetaData(image);
                String localUrl = (String)meta.get("localUrl");
                if (localUrl != null) {
                    String fullUrl = projectDirUri + localUrl;

                    try {
                        URI uri = new URI(fullUrl);
                        // A placeholder project URI such as "(none)" gives a URL with no scheme,
                        // which cannot be loaded, so the image is kept as it is.
                        if (uri.getScheme() == null) {
                            return;
                        }
                        if (uri.getScheme().equalsIgnoreCase("file")) {
                            new File(uri);
                        }
                    }
                    catch (URISyntaxException ex) {
                        // A malformed combined URL is rethrown unchecked and stops the load.
                        throw Utilities.runtimeException(ex);
                    }
                    ImageBuilder builder =
                        Builders.builderFrom(image, ImageBuilder.class);
                    builder.url(fullUrl);
                    imageView.setImage(builder.build());
                }
            }
        }
    }

    /**
     * Applies the same rewrite to media. The view receives a new MediaPlayer built around the
     * rebuilt Media.
     */
    private void adjustAsset(MediaView mediaView) {
        MediaPlayer mediaPlayer = mediaView.getMediaPlayer();
        if (mediaPlayer != null) {
            Media media = mediaPlayer.getMedia();
            if (media != null) {
                String mediaUrl = media.getSource();
                if (mediaUrl != null && !mediaUrl.startsWith(projectDirUri)) {
                    Map<String, Object> meta = getMetaData(media);
                    String localUrl = (String)meta.get("localUrl");
                    if (localUrl != null) {
                        String fullUrl = projectDirUri + localUrl;
                        // As for images, a URL with no scheme cannot be loaded, so the media is
                        // kept as it is.
                        if (URI.create(fullUrl).getScheme() == null) {
                            return;
                        }
                        MediaBuilder builder =
                            Builders.builderFrom(media, MediaBuilder.class);
                        builder.source(fullUrl);
                        mediaPlayer = new MediaPlayer(builder.build());
                        mediaView.setMediaPlayer(mediaPlayer);
                    }
                }
            }
        }
    }

    /**
     * Reads groups of four: the target property name on this object, the source node, the source
     * bean and the source property name. Eight entries yield two bindings, which are only
     * collected here.
     */
    private void deserializeBindings(Map<String, Object> meta,
                                     Element containing,
                                     Object target) {

        Object[] bindingMeta;
        if (meta.containsKey("bindings")) {
            bindingMeta = (Object[]) meta.get("bindings");
        } else {
            bindingMeta = NO_OBJECTS;
        }

        for (int i = 0; i < bindingMeta.length; /* i+=4 */ ) {
            String targetProperty = (String) bindingMeta[i++];
            Node sourceNode = (Node) bindingMeta[i++];
            Object sourceBean = bindingMeta[i++];
            String sourceProperty = (String) bindingMeta[i++];
            Prop sourceProp = Prop.of(sourceBean, sourceProperty);
            Prop targetProp = Prop.of(target, targetProperty);

            ATBinding.BindingOperand src = new ATBinding.BindingOperand(sourceNode, sourceBean, sourceProp);
            ATBinding.BindingOperand trgt = new ATBinding.BindingOperand(containing.getNode(), target, targetProp);
            ATBinding.Binding binding = new ATBinding.Binding(src, trgt);
            bindings.add(binding);
        }
    }

    /**
     * Behaviors by their saved id, filled in visitNode.
     */
    private Map<String, Behavior> behaviorIds = Utilities.newMap();

    /**
     * Walks each readable, non-ignored, non-primitive property value except parent, going into
     * every element of iterable values. Skipping parent keeps the walk from climbing back up the
     * scene graph.
     */
    private void visitChildren(Object obj, Element containingElement,
                               IdentitySet seen) {
        for (Prop prop : Prop.propsInClass(obj.getClass()).values()) {
            if (prop.isReadable()) {
                if (!SaveFxd.ignoreProperties.ignore(obj, prop.name) &&
                    !ignoreAtLoad.ignore(obj, prop.name)) {
                    Object v = prop.get(obj);
                    if (v != null && !prop.isPrimitive()) {
                        if (!prop.equals(PropUtils.PARENT)) {
                            // The children list of a Parent that ComponentImporter reports as an
                            // imported component is not walked, so no Elements are made for its
                            // contents.
                            if (!(Parent.class.isAssignableFrom(prop.owner) &&
                                  prop.name.equals("children") &&
                                  ComponentImporter.isImportedComponent((Node) obj))) {
                                if (prop.isIterable()) {
                                    Iterable<?> it = (Iterable<?>) v;
                                    for (Object x : it) {
                                        postLoad(prop, x, containingElement,
                                                 seen);
                                    }
                                } else {
                                    postLoad(prop, v, containingElement, seen);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static final Logger logger =
        Logger.getLogger(LoadFxd.class.getName());

    void logSevere(String message) {
        logger.severe(message);
    }

    /**
     * Delegates to ElementStates only when a state store is passed; with a null store the call
     * does nothing.
     */
    private void addTargetProperty(final String stateName,
                                   final ComponentState sceneComponentState,
                                   final Element containingElement, Object obj,
                                   final Prop property,
                                   final Object valueToStore,
                                   final boolean isFree) {

        if (sceneComponentState != null) {
            ElementStates.addTargetProperty(stateName, sceneComponentState, containingElement, obj, property, valueToStore, isFree);
        }
    }
}
