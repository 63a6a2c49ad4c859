/*
 * Keeps the registry of components imported into a project, and tracks the scene-graph instances
 * that use them. A component's data comes from a descriptor read from a file under the project's
 * components directory. Each instance is a Group whose child is the UI of a JavaFXComponent
 * created through a URLClassLoader over that file. Two node property keys tie an instance back to
 * its Component record and to its live JavaFXComponent. Re-importing from the original location
 * rebuilds instances in place, and removal transactions drop instances from their component's
 * list.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.export.ExportUtil;
import com.oracle.javafx.authoring.files.AssetManager;
import com.oracle.javafx.authoring.model.TransactionListener;
import com.oracle.javafx.authoring.model.transactions.AbstractAction;
import com.oracle.javafx.authoring.model.transactions.RemoveElementChildAction;
import com.oracle.javafx.authoring.model.transactions.events.ActionRegistered;
import com.oracle.javafx.authoring.model.transactions.events.TransactionEvent;
import com.oracle.javafx.authoring.runtime.ATComponent;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementStates;
import com.oracle.javafx.authoring.runtime.JavaFXComponent;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.geometry.Bounds;
import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.Image;

/**
 * One importer serves one project. The component list belongs to each importer, while the loader
 * cache and the key constants are shared by all of them.
 */
public class ComponentImporter implements TransactionListener {

    public final static String UI_PROP = "UI"; //NOI18N

    /**
     * Holds data about an imported component.
     */
    public class Component {

        private String name;
        private Project project;
        //this is relative path to the Components folder
        private String relativePath;
        private String className;
        private String description;
        private String iconPath;
        private Image icon;
        /**
         * Stays -1 when the descriptor gives no width; height behaves the same way.
         */
        private float width = -1;
        private float height = -1;
        private String version;
        private String importedFrom;
        /**
         * Groups currently showing this component. newComponentInstance adds to this list, and
         * receive removes an instance when its element is removed.
         */
        private List<Group> instances;

        /**
         * Turns a null instance list into a new empty list. Every given Group is tagged with this
         * record under COMPONENT_KEY, so lookups from the node find the record.
         */
        public Component(String name, String importedFrom, Project project, String relativePath, String className,
                String description, String iconPath, Number height, Number width, String version, List<Group> instances) {
            this.name = name;
            this.importedFrom = importedFrom;
            this.project = project;
            this.relativePath = relativePath;
            this.className = className;
            this.iconPath = iconPath;
            this.description = description;
            if(height != null) {
                this.height = height.floatValue();
            }
            if(width != null) {
                this.width = width.floatValue();
            }
            this.version = version;
            this.instances = instances == null ? new ArrayList<Group>() : instances;
            Iterator iterator = this.instances.iterator();
            while(iterator.hasNext()) {
                Group n = (Group)iterator.next();
                //add property to each instance
                putProperty(n, COMPONENT_KEY, this);
            }
        }

        /**
         * Combines name, importedFrom and className with a multiplier of 41, counting a null as 0.
         */
        @Override
        public int hashCode() {
            int hash = 3;
            hash = 41 * hash + (this.name != null ? this.name.hashCode() : 0);
            hash = 41 * hash + (this.importedFrom != null ? this.importedFrom.hashCode() : 0);
            hash = 41 * hash + (this.className != null ? this.className.hashCode() : 0);
            return hash;
        }

        /**
         * Two records are equal when name, relative path and class name agree. The relative path
         * may be null on both sides, while name and class name are compared directly.
         */
        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof Component)) {
                return false;
            }
            Component comp = (Component)obj;
            return getName().equals(comp.getName())
                    && (getRelativePath() == null ? comp.getRelativePath() == null : getRelativePath().equals(comp.getRelativePath()))
                    && getClassName().equals(comp.getClassName());
        }

        @Override
        public String toString() {
            return name + " / " + importedFrom;
        }

        public List<Group> getInstances() {
            return instances;
        }

        public String getName() {
            return name;
        }

        public Project getProject() {
            return project;
        }

        public String getImportedFrom() {
            return importedFrom;
        }

        public String getRelativePath() {
            return relativePath;
        }

        /**
         * Stores the path before rebuilding, because refreshComponentInstance reads it back
         * through the record attached to each Group to form the new code base. A failure on one
         * instance propagates and stops the loop.
         */
        public void refresh(String relativePath) throws Exception {
            this.relativePath = relativePath;
            for(Group i : getInstances()) {
                refreshComponentInstance(i);
            }
        }

        public String getClassName() {
            return className;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Loads the icon lazily, the first time it is asked for. A new URLClassLoader over the
         * component file loads the class, and the icon resource is resolved through that class's
         * loader. On failure the method logs, returns null and tries again on the next call.
         */
        public Image getIcon() {
            if(icon == null && iconPath != null) {
                String jarPath = ATComponent.toJarResourcePath(iconPath);
                URI absolutePath = new File(project.getComponentsDir(), relativePath).toURI();
                try {
                    URL[] arr = new URL[]{absolutePath.toURL()};
                    URLClassLoader loader = new URLClassLoader(arr);
                    Class<?> clazz = loader.loadClass(className);
                    icon = new Image(clazz.getClassLoader().getResource(jarPath).toString());
                } catch(Exception ex) {
                    Logger.getLogger(ComponentImporter.class.getName()).log(Level.SEVERE, "Can't retrieve component icon resource " + ex);
                }
            }
            return icon;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        public String getVersion() {
            return version;
        }
    }
    /**
     * Registry for this project, filled by loadComponent. It is observable so that views can
     * follow additions and replacements.
     */
    private ObservableList<Component> components = FXCollections.observableArrayList();
    /**
     * Node property keys. This one maps an instance to its Component record, and the next maps it
     * to its live JavaFXComponent.
     */
    private static final String COMPONENT_KEY = Component.class.getName();
    private static final String FX_COMPONENT_KEY = JavaFXComponent.class.getName();
    /**
     * Class loaders keyed by code base URI. newFXComponent checks this cache before building a new
     * loader.
     */
    private static final Map<URI, ClassLoader> loaders = new HashMap<URI, ClassLoader>();
    private Project project;

    /**
     * Registers this importer as a transaction listener, so receive can unlink instances when
     * their elements are removed.
     */
    public ComponentImporter(Project project) {
        this.project = project;
        // listen for changes in elements to detect when
        // element for a component is deleted
        project.getTransactionManager().addListener(this);
    }

    /**
     * Picks a loader in this order: the thread context loader for a null code base, else a cached
     * loader, else a new URLClassLoader over the URLs reported by the class path visitor. The
     * class needs a public no-argument constructor and must implement JavaFXComponent, or
     * instantiation or the cast fails.
     */
    private static JavaFXComponent newFXComponent(String className, URI codebase) throws Exception {
        ClassLoader loader = null;
        if(codebase == null) {
            loader = Thread.currentThread().getContextClassLoader();
        } else {
            loader = loaders.get(codebase);
        }
        if(loader == null) {
            VisitedDependenciesTask task = new VisitedDependenciesTask();
            File file = new File(codebase);
            ExportUtil.ClassPathVisitor visitor = new ExportUtil.ClassPathVisitor(file, task);
            visitor.visit();

            URL[] arr = new URL[task.urls.size()];
            loader = new URLClassLoader(task.urls.toArray(arr));
            // The new loader also becomes the thread's context loader, so later calls on this
            // thread with a null code base load through it.
            Thread.currentThread().setContextClassLoader(loader);
        }

        Class<?> clazz = loader.loadClass(className);
        return (JavaFXComponent)clazz.newInstance();
    }

    /**
     * Collects only the root of each visit. Dependencies reported through found are not added to
     * the loader's URLs.
     */
    static class VisitedDependenciesTask implements ExportUtil.ClassPathVisitor.VisitTask {

        List<URL> urls = new ArrayList<URL>();

        @Override
        public void found(File parent, File dependency) throws IOException {
        // ignore
        }

        @Override
        public void start(File parent) throws IOException {
            // just add the class dir for now
            urls.add(parent.toURI().toURL());
        }
    }

    /**
     * Reads the descriptor of the named entry in the component file. The record's name and class
     * come from the descriptor, not from the componentName argument. Throws
     * IllegalArgumentException when no descriptor exists, and a ClassCastException when a
     * descriptor value has another type.
     */
    public Component newComponent(String componentName, String relativePath, String importedFrom, List<Group> instances)
            throws IllegalArgumentException {
        File componentFile = new File(project.getComponentsDir(), relativePath);
        Map<String, Object> descriptor = ExportUtil.getComponentDescriptor(componentName, componentFile.toURI());
        if(descriptor == null) {
            throw new IllegalArgumentException("No component at URI " + componentFile.getAbsolutePath());
        }
        String name = (String)(descriptor.get("name"));
        String clazz = (String)(descriptor.get("class"));
        String description = (String)(descriptor.get("description"));
        String iconPath = (String)(descriptor.get("iconPath"));
        Number height = (Number)(descriptor.get("height"));
        Number width = (Number)(descriptor.get("width"));
        String version = (String)(descriptor.get("version"));
        return new Component(name, importedFrom, project, relativePath, clazz, description, iconPath, height, width, version, instances);
    }

    public ObservableList<Component> getComponents() {
        return components;
    }

    /**
     * A node counts as imported once it holds a live component, whether or not its Component
     * record is attached yet.
     */
    public static boolean isImportedComponent(Node node) {
        return node.getProperties().containsKey(FX_COMPONENT_KEY);
    }

    public static JavaFXComponent getFXComponent(Node node) {
        JavaFXComponent c = (JavaFXComponent)node.getProperties().get(FX_COMPONENT_KEY);
        return c;
    }

    public static String getComponentRelativePath(Node node) {
        return getComponentFor(node).getRelativePath();
    }

    public static String getComponentName(Node node) {
        return getComponentFor(node).getName();
    }

    public static String getImportedFrom(Node node) {
        return getComponentFor(node).getImportedFrom();
    }

    /**
     * Returns null for nodes without a live component. It also returns null for imported nodes
     * whose record has not been attached yet.
     */
    private static Component getComponentFor(Node node) {
        if(!isImportedComponent(node)) {
            return null;
        }
        Component c = (Component)node.getProperties().get(COMPONENT_KEY);
        return c;
    }

    public static boolean isComponent(File f) {
        return ExportUtil.getComponentEntry(f) != null;
    }

    /** 
     * Checks wether the file is a component from another Project.
     * @param project The current project
     * @param f The component file
     * @return true if the component is from a different project
     */
    public static boolean isValidComponent(Project project, File f) {


        if(f == null || !f.exists()) {
            return false;
        }
        // Uses a plain path-prefix test. For example, a staging dir of /work/p/staging excludes
        // /work/p/staging/dist/p.jar.
        String exportAbsPath = project.getProjectStagingDir().getAbsolutePath();
        String componentAbsPath = f.getAbsolutePath();

        // components inside this project's staging dir are excluded;
        // comparing projects directly would not work since class reloading
        // makes classes different
        boolean isCurrentComponent = componentAbsPath.startsWith(exportAbsPath);
        return isComponent(f) && !isCurrentComponent;
    }

    /**
     * Builds a new instance whose Group id is the component name and whose child is a freshly
     * created UI. The Group is linked to the record and appended to its instance list, so callers
     * need not register it again.
     */
    public static Group newComponentInstance(Component c) throws Exception {
        Group shelf = new Group();
        shelf.setId(c.getName());
        URI componentDir = c.getProject().getComponentsDir().toURI();
        addComponentInstance(shelf, c.getClassName(), componentDir, c.getRelativePath());
        // put linking property so we can modify the component instance
        // when changing the component metadata
        putProperty(shelf, COMPONENT_KEY, c);
        c.getInstances().add(shelf);
        return shelf;
    }

    /**
     * The code base is componentRoot/relativePath. A null componentRoot passes no code base, so
     * the class is loaded through the thread context loader.
     */
    public static void addComponentInstance(Group componentShelf, String className, URI componentRoot, String relativePath) throws Exception {
        URI codeBase = null;
        if(componentRoot != null) {
            File rootDir = new File(componentRoot);
            codeBase = new File(rootDir, relativePath).toURI();
        }
        JavaFXComponent comp = newFXComponent(className, codeBase);
        Node node = comp.getUI();
        putProperty(componentShelf, FX_COMPONENT_KEY, comp);
        componentShelf.getChildren().add(node);
    }

    /**
     * Swaps in a new JavaFXComponent loaded from the current relative path. State migration runs
     * before the UI is replaced, while the old component is still reachable. The Group, its
     * Element and its record stay the same.
     */
    private void refreshComponentInstance(Group componentShelf) throws Exception {
        Element element = Element.forNode(componentShelf);
        JavaFXComponent oldComponent = getFXComponent(componentShelf);

        Component component = getComponentFor(componentShelf);
        URI codeBase = new File(project.getComponentsDir(), component.getRelativePath()).toURI();
        JavaFXComponent newComponent = newFXComponent(component.getClassName(), codeBase);

        ElementStates.migrateImportedComponent(element, oldComponent, newComponent);

        Node node = newComponent.getUI();
        putProperty(componentShelf, FX_COMPONENT_KEY, newComponent);

        componentShelf.getChildren().clear();
        componentShelf.getChildren().add(node);
    }

    /**
     * Relinks a node to a different record without touching its live component or any instance
     * list.
     */
    public static void updateComponent(Node componentShelf, Component reImported) {
        putProperty(componentShelf, COMPONENT_KEY, reImported);
    }

    /**
     * Retrieve an component from the registry or create it if not present.
     * A registered component with the same relative path (and name, if given) is reused.
     * @param componentName
     * @param relativePath
     * @param importedFrom
     * @param instances
     * @return
     */
    public Component loadComponent(String componentName, String relativePath, String importedFrom, Map<String, List<Group>> instances) throws Exception {

        // Reuses an existing record when its relative path matches and, if a name is given, its
        // name matches too. A null name matches on the path alone.
        for(Component c : components) {
            if((c.getRelativePath().equals(relativePath))
                    && ((componentName == null ? true : c.getName().equals(componentName)))) {
                return c;
            }
        }

        //there is none, create a new one
        List<Group> componentInstances = instances.get(importedFrom);
        // When instances holds nothing for importedFrom, null is passed here and the constructor
        // replaces it with an empty list.
        Component comp = newComponent(componentName, relativePath, importedFrom, componentInstances);
        components.add(comp);
        return comp;
    }

    /**
     * Copies the file into the project through AssetManager. It then registers the copy under a
     * folder/file path and records where the file came from, as built by buildImportPath.
     */
    public Component importComponent(String componentName, URI componentRef) throws Exception {
        File toImport = new File(componentRef);
        File importedFile = AssetManager.importAsset(project, toImport);
        String componentRelativePath = computeRelativeName(importedFile);
        return loadComponent(componentName, componentRelativePath, buildImportPath(project, toImport), Collections.<String, List<Group>>emptyMap());
    }

    /**
     * Keeps only the last folder and the file name. For example, .../components/chart/chart.jar
     * gives chart/chart.jar.
     */
    private static String computeRelativeName(File importedFile) {
        //compute the name based on the parent's name
        File componentDir = importedFile.getParentFile();
        return componentDir.getName() + "/" + importedFile.getName(); //NOI18N
    }

    /**
     * Re-imports each component from its importedFrom location, resolved against the project
     * directory when that location is relative. A component's instances are rebuilt only when the
     * new copy lands at a different relative path. Failures are logged per component and the loop
     * goes on.
     */
    public void refreshComponents() {
        int n = components.size();
        for(int i = 0; i < n; i++) {
            Component c = components.get(i);
            try {
                String importedFrom = c.getImportedFrom();
                if(importedFrom != null) {
                    String localPath = c.getRelativePath();
                    if(localPath != null) {
                        File compJarFile = new File(importedFrom);
                        if(!compJarFile.isAbsolute()) {
                            compJarFile = new File(project.getProjectDir(), importedFrom).getCanonicalFile();
                        }
                        File reImported = AssetManager.importAsset(project, compJarFile);
                        String newRelative = computeRelativeName(reImported);
                        if(!newRelative.equals(localPath)) {
                            c.refresh(newRelative);
                            // Writes the same record back, so listeners of the observable list see
                            // a replacement for it.
                            components.set(i, c);
                        }
                    } else {
                        Logger.getLogger(ComponentImporter.class.getName()).log(Level.WARNING, "No imported location for component");
                    }
                } else {
                    Logger.getLogger(ComponentImporter.class.getName()).log(Level.SEVERE,
                            "Component can't be refreshed, no original location");
                }
            } catch(Exception ex) {
                Logger.getLogger(ComponentImporter.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Links a node that holds a live component to its registered record. Element 1 of the
     * imported-component metadata array holds the relative jar path. An unknown path is logged and
     * raises IllegalArgumentException. A node that is already linked is left as it is.
     */
    public void attachInstance(Node n) {
        if(!isImportedComponent(n)) {
            return;
        }
        // already attached
        if(n.getProperties().containsKey(COMPONENT_KEY)) {
            return;
        }
        Object[] metadata = (Object[])n.getProperties().get("imported-component"); //NOI18N
        String relJarPath = (String)metadata[1];
        Component c = getComponent(relJarPath);
        if(c == null) {
            Logger.getLogger(ComponentImporter.class.getName()).log(Level.WARNING,
                    "Corrupted component " + relJarPath + "instance " + n.getId());
            throw new IllegalArgumentException("Corrupted Component " + n.getId());
        }
        putProperty(n, COMPONENT_KEY, c);
    }

    private Component getComponent(String relativePath) {
        for(Component c : components) {
            if(c.getRelativePath().equals(relativePath)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Recurses to the root before adding, so names come out root first. For example, /a/b gives
     * the root's empty name, then a, then b.
     */
    private static void reversePath(File f, List<String> reversed) {
        if(f != null) {
            reversePath(f.getParentFile(), reversed);
            reversed.add(f.getName());
        }
    }

    private static List<String> toReversedList(File p) {
        List<String> lst = new ArrayList<String>();
        reversePath(p, lst);
        return lst;
    }

    /**
     * Describes toImport's location as seen from the project directory. After the shared leading
     * segments, it adds one ../ per remaining project segment, then the remaining import folders,
     * then the file name. For example, project /home/u/proj and /home/u/lib/c.jar share root, home
     * and u, which gives ../lib/c.jar.
     */
    private static String buildImportPath(Project project, File toImport) {
        File currentProjectDir = project.getProjectDir();
        File currentImportedParentDir = toImport.getParentFile();

        List<String> currentPath = toReversedList(currentProjectDir);
        List<String> importedPath = toReversedList(currentImportedParentDir);

        StringBuilder pathBuilder = new StringBuilder();
        int i = 0;
        for(; i < currentPath.size() && i < importedPath.size(); i++) {
            String current = currentPath.get(i);
            if(current.equals(importedPath.get(i)) == true) //NOI18N
            {
                continue;
            } else {
                break;
            }
        }

        String retPath;

        if(i != 0) {
            // if they're not in the same drive of root, then they're not nested
            // otherwise, if the asset folder is in the same dir 
            // no computation needed

            // go backwards on the projectDir path
            for(int from = i; from != currentPath.size(); from++) {
                pathBuilder.append("../"); //NOI18N
            }
            // go forward on the import path
            for(int from = i; from != importedPath.size(); from++) {
                pathBuilder.append(importedPath.get(from)).append("/"); //NOI18N
            }
            retPath = pathBuilder.toString();
        } else {
            retPath = toImport.getAbsolutePath();
        }

        retPath += toImport.getName();
        return retPath;
    }

    /**
     * Prefers the original file named by importedFrom, resolved against the project directory when
     * it is relative. If importedFrom is absent or the file does not exist, it falls back to the
     * copy under the components directory. Non-imported nodes give null. If canonical resolution
     * fails, the error is logged and the value resolved so far is returned.
     */
    public File getComponentJarFile(Node n) {
        if(!isImportedComponent(n)) {
            return null;
        }
        File compSource = null;

        try {
            Component c = getComponentFor(n);
            String importedFrom = c.getImportedFrom();
            if(importedFrom != null) {
                compSource = new File(importedFrom);
                if(!compSource.isAbsolute()) {
                    compSource = new File(project.getProjectDir(), importedFrom).getCanonicalFile();
                }
            }

            if(compSource == null || !compSource.exists()) {
                String local = c.getRelativePath();
                //original location is missing, fall back to the imported file
                Logger.getLogger(ComponentImporter.class.getName()).log(Level.WARNING, null,
                        "Original conmponent " + compSource + "doesn't exist, using Imported file: " + local);
                compSource = new File(project.getComponentsDir(), local);
            }
        } catch(IOException ex) {
            Logger.getLogger(ComponentImporter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return compSource;
    }

    /**
     * Finds the component's original jar, then walks up its folders until ToolRepository
     * recognizes one as a project, and opens that project's layout. Otherwise the user gets a
     * message. Errors are logged, not thrown.
     */
    public static void openComponentForEdition(final Frame frame, Node node) {

        if(!isImportedComponent(node)) {
            return;
        }
        final String relativePath = getComponentRelativePath(node);

        try {
            String importedFrom = getImportedFrom(node);
            if(importedFrom != null) {
                //importedFrom should be the component JAR
                //but we need the project dir!
                File compJarFile = new File(importedFrom);
                if(!compJarFile.isAbsolute()) {
                    //resolve relative to project Dir
                    compJarFile = new File(frame.getProject().getProjectDir(), importedFrom);
                }
                // walk up to the enclosing project directory
                File parent = compJarFile.getParentFile();
                while(parent != null && !ToolRepository.isProject(parent)) {
                    parent = parent.getParentFile();
                }
                if(parent == null) {
                    DesignerTool.showMessage(frame, "Project can't be edited, no project at location. " + compJarFile);
                } else {
                    // we got the parent project
                    DesignerTool.loadFXMLLayout(frame, ToolRepository.getFxdFile(parent));
                }

            } else {
                DesignerTool.showMessage(frame, "Project can't be edited, no project for " + relativePath);
            }
        } catch(Exception ex) {
            Logger.getLogger(ComponentImporter.class.getName()).log(Level.SEVERE, null, ex);
        }


    }

    /**
     * Collects every component used anywhere in the screen's element tree, visiting depth first.
     * The set merges duplicates through Component's equals and hashCode.
     */
    public void retrieveSubComponents(Set<Component> set) {
        retrieveSubComponents(project.getScreenData().getRootElement(), set);
    }

    private void retrieveSubComponents(Element root, Set<Component> set) {
        for(Element child : root.getContained()) {
            Component c = getComponentFor(child.getNode());
            if(c != null) {
                set.add(c);
            }
            retrieveSubComponents(child, set);
        }
    }

    /**
     * Imports the jar built in the given project's staging dist folder into the frame's current
     * project, creates one instance and drops it on the stage view. A null name makes
     * loadComponent match on the relative path alone.
     */
    public static void importAndDropComponent(Frame frame, Project compDir) throws Exception {
        // now copy the generated jar in the library
        DesignerTool.showMessage(frame, "Adding Component to Library.");
        String validName = ExportUtil.toValidFileName(compDir.getProjectName());
        File compJarFile = new File(compDir.getProjectStagingDir(), "dist/" + validName + ".jar"); //NOI18N
        Component c = frame.getProject().getComponentImporter().importComponent(
                null, compJarFile.toURI());
        Group grp = ComponentImporter.newComponentInstance(c);
        // at this point we do the drag and drop hook
        DesignerTool.showMessage(frame, "Spawning new instance.");
        Element element = Element.create(grp);
        // drop the new instance on the stage, in the middle of the view
        Bounds view = frame.getStageView().localToScene(frame.getStageView().getLayoutBounds());
        frame.getStageView().drop(element, view.getCenterX(), view.getCenterY(), false, null);
    }
    /**
     * Tracks when a component instance is deleted
     * @param event 
     */
    @Override
    public void receive(TransactionEvent event) {
        // Handles only registered child removals. If the removed node is an imported instance, it
        // leaves its component's instance list. A missing record, or a node that is not in the
        // list, is logged instead.
        if(event instanceof ActionRegistered) {
            // this could be caused by redo/undo
            AbstractAction action = ((ActionRegistered)event).getAction();
            if(action instanceof RemoveElementChildAction) {
                RemoveElementChildAction rm = (RemoveElementChildAction)action;
                Node childNode = rm.getChildNode();
                if(isImportedComponent(childNode)) {
                    Component c = getComponentFor(childNode);
                    if(c == null) {
                        Logger.getLogger(ComponentImporter.class.getName()).log(Level.SEVERE, "Can't retrieve component for element " + childNode);
                    } else {
                        boolean removed = c.getInstances().remove(childNode);
                        if(!removed) {
                            Logger.getLogger(ComponentImporter.class.getName()).log(Level.SEVERE, "Can't remove instance for component " + c);
                        }
                    }
                }
            }
        }
    }

    private static void putProperty(Node node, String key, Object value) {
        node.getProperties().put(key, value);
    }
}
