/*
 * Keeps a reference-counted set of the files an authoring project depends on (master FXML,
 * included FXML, stylesheets, images from CSS or inline styles, media, controller class, i18n
 * files) and registers them with FileWatcher. When FileWatcher reports a change or removal, the
 * lookup is re-posted with Platform.runLater and the Runnable stored for that file runs,
 * refreshing CSS, the controller class, or signalling an external edit. Files are found by walking
 * Elements and their target property values with FileVisitor implementations. Per-property
 * handlers, chosen by Prop from a static map, both extract source URIs and swap watches when a
 * property value changes. The constructor runs init, resyncPostMigration runs close before init
 * again, and saveStart must precede the project's own write of the master FXML.
 */
package com.oracle.javafx.authoring.watch;

import com.oracle.javafx.authoring.Deprecation;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.ProjectEvent;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.model.WeakIdentityHashMap;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.persist.XmlIncludes;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.Model;
import com.oracle.javafx.authoring.runtime.PersistenceItemList;
import com.oracle.javafx.authoring.runtime.TargetPropertyValue;
import com.oracle.javafx.authoring.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

public class ProjectWatcher implements FileWatcher.Watcher {
    private final Project project;

    /**
     * Maps each watched file to its Runner; the first add for a file fixes which Runnable fires,
     * and later adds only raise the count.
     */
    private Map<File, Runner> torun = new HashMap<>();

    /**
     * Set by saveStart and cleared by the next masterRunnable run, so the change event caused by
     * the project's own save is swallowed instead of being reported as an external edit; saveEnd
     * does not reset it.
     */
    private boolean saving;

    /**
     * Used for stylesheets and images referenced from CSS; CSS is reloaded first, then the
     * transaction manager is told that unknown changes are starting and have happened, in that
     * order.
     */
    private final Runnable cssRunnable = new Runnable() {

        @Override
        public void run() {
            project.refreshCss();
            project.getTransactionManager().notifyUnknownChangesStarting();
            project.getTransactionManager().notifyUnknownChanges();
        }
    };

    /**
     * Used for images, media, included FXML and i18n files; it only marks the project as needing a
     * refresh.
     */
    private final Runnable migrationRunnable = new Runnable() {

        @Override
        public void run() {
            project.needsRefresh();
        }
    };

    /**
     * Fired for the master FXML: either consumes the saving flag once or announces an
     * EXTERNAL_EDIT event to project listeners.
     */
    private final Runnable masterRunnable = new Runnable() {

        @Override
        public void run() {
            if (saving) {
                saving = false;
            } else {
                project.notifyEventListeners(
                        new ProjectEvent(project, ProjectEvent.Type.EXTERNAL_EDIT));
            }
        }
    };

    /**
     * Reloads the controller class, then signals unknown changes the same way cssRunnable does.
     */
    private final Runnable controllerClassRunnable = new Runnable() {

        @Override
        public void run() {
            project.refreshControllerClass();
            project.getTransactionManager().notifyUnknownChangesStarting();
            project.getTransactionManager().notifyUnknownChanges();
        }
    };

    /**
     * Calling init without close first would register every file a second time and double each
     * Runner count.
     */
    public void resyncPostMigration(List<Element> loadedElements) {
        // removes all watchers
        close();
        // adds watchers for all files
        init(loadedElements);
    }
    
    /**
     * retrieveSource lists the source URIs of a property value for the initial walk;
     * propertyChanged unwatches the old value's files and watches the new value's. A fresh handler
     * is built per call and holds only the watcher.
     */
    private static abstract class PropertyHandler {
        ProjectWatcher watcher;
        PropertyHandler(ProjectWatcher watcher) {
            this.watcher = watcher;
        }
        abstract List<String> retrieveSource(TargetPropertyValue tpv);
        abstract void propertyChanged(Object node, Prop prop, Object newValue, Object oldValue);
    } 
    
    private static interface PropertyHandlerFactory {
        PropertyHandler newHandler(ProjectWatcher watcher);
    }
    private static class StyleSheetsHandlerFactory implements PropertyHandlerFactory {
        public PropertyHandler newHandler(ProjectWatcher watcher) {return new StyleSheetsHandler(watcher);}
    }
    private static class MediaPlayerHandlerFactory implements PropertyHandlerFactory {
        public PropertyHandler newHandler(ProjectWatcher watcher) {return new MediaPlayerHandler(watcher);}
    }
    private static class StyleHandlerFactory implements PropertyHandlerFactory {
        public PropertyHandler newHandler(ProjectWatcher watcher) {return new StyleHandler(watcher);}
    }
    
    private static class MediaPlayerHandler extends PropertyHandler {
        MediaPlayerHandler(ProjectWatcher watcher) {
            super(watcher);
        }
        /**
         * A null old or new player throws inside its own try and is swallowed, so the other half
         * still runs; removal always happens before the add.
         */
        void propertyChanged(Object node, Prop prop, Object newValue, Object oldValue) {
            MediaPlayer oldPlayer = (javafx.scene.media.MediaPlayer) oldValue;
            MediaPlayer newPlayer = (javafx.scene.media.MediaPlayer) newValue;
            try {
                watcher.removeMedia(oldPlayer.getMedia());
            } catch (Exception ex) {}
            try {
                watcher.addMedia(newPlayer.getMedia());
            } catch (Exception ex) {}
        }
        /**
         * Returns an empty list when the player has no Media.
         */
        List<String> retrieveSource(TargetPropertyValue tpv) {
            List<String> ret = Utils.newList();
            Object value = tpv.getValue();
            MediaPlayer mp = (MediaPlayer) value;
            Media media = mp.getMedia();
            if (media != null) {
                ret.add(media.getSource());
            }
            return ret;
        } 
    }
    
    private static class ImageHandlerFactory implements PropertyHandlerFactory {
        public PropertyHandler newHandler(ProjectWatcher watcher) {return new ImageHandler(watcher);}
    }

    private static class ImageHandler extends PropertyHandler {
        ImageHandler(ProjectWatcher watcher) {
            super(watcher);
        }
        /**
         * removeImg and addImg ignore null images; URL or File conversion errors are swallowed per
         * half.
         */
        void propertyChanged(Object node, Prop prop, Object newValue, Object oldValue) {
            javafx.scene.image.Image oldImg = (javafx.scene.image.Image) oldValue;
            javafx.scene.image.Image newImg = (javafx.scene.image.Image) newValue;
            try {
                watcher.removeImg(oldImg);
            } catch (Exception ex) {}
            try {
                watcher.addImg(newImg);
            } catch (Exception ex) {}
        }
        List<String> retrieveSource(TargetPropertyValue tpv) {
            List<String> ret = Utils.newList();
            ret.add(Deprecation.getUrl((javafx.scene.image.Image)tpv.getValue()));
            return ret;
        }        
    }
  
    private static class StyleHandler extends PropertyHandler {
        StyleHandler(ProjectWatcher watcher) {
            super(watcher);
        }
        /**
         * Image URIs found in the old inline style are unwatched and those in the new style are
         * watched with cssRunnable, one count per file.
         */
        void propertyChanged(Object node, Prop prop, Object newValue, Object oldValue) {
            String newStyle = (String) newValue;
            String oldStyle = (String)oldValue;
            try {
                Set<String> files = CssUtils.lookupImagesInStyle(oldStyle);
                if (files != null) {
                    for (String f : files) watcher.remove(new File(new URI(f)));
                }
            } catch (Exception ex) {}
            try {
                Set<String> files = CssUtils.lookupImagesInStyle(newStyle);
                if (files != null && !files.isEmpty()) {
                    for (String f : files) watcher.addCssImage(new File(new URI(f)));
                }
            } catch (Exception ex) {}
        }
        /**
         * Returns every image URI CssUtils finds in the inline style string.
         */
        List<String> retrieveSource(TargetPropertyValue tpv) {
            List<String> ret = Utils.newList();
            String style = (String) tpv.getValue();
            Set<String> files = CssUtils.lookupImagesInStyle(style);
            ret.addAll(files);
            return ret;
        }     
    }

    /**
     * Static and shared by all watchers: per target object, the image URIs last registered through
     * addCssImages, so the next addCssImages or clearCssImages can release exactly those.
     */
    private final static WeakIdentityHashMap<Object, Set<String>> WATCHED_CSS_IMAGES = WeakIdentityHashMap.make();

    private static class StyleSheetsHandler extends PropertyHandler {
        StyleSheetsHandler(ProjectWatcher watcher) {
            super(watcher);
        }

        /**
         * Unwatches each old stylesheet URI, drops the parent from every parentRunnables set, then
         * watches the new list and the images those stylesheets reference; an entry that is not a
         * valid file URI is skipped on its own.
         */
        @Override
        public void propertyChanged(Object node, Prop prop, Object newValue, Object oldValue) {
            assert node instanceof Parent;
            Parent p = (Parent) node;
            Collection<String> old = (Collection<String>) oldValue;
            if (old != null) {
                for (String s : old) {
                    try {
                        watcher.remove(new File(new URI(s)));
                    } catch (Exception ex) {}
                }
            }
            watcher.clearParentStylesheets(p);
            Collection<String> newList = (Collection<String>) newValue;

            if (newValue != null) {
                List<File> files = Utils.newList();
                for (String s : newList) {
                    try {
                        files.add(new File(new URI(s)));
                    } catch (Exception ex) {}
                }
                watcher.addStylesheets(p, files);
                retrieveImages(node, newList);
            }
        }

        /**
         * Collects the union of images referenced by all given CSS files; a file that fails to
         * parse adds nothing. addCssImages then replaces the target's previous image set.
         */
        private void retrieveImages(Object target, Collection<String> cssFiles) {
            Set<String> imgs = Utils.newSet();
            for (String s : cssFiles) {
                try {
                    URI uri = new URI(s);
                    Set<String> set = CssUtils.lookupImagesInCssFile(watcher.project, uri);
                    if (set != null) imgs.addAll(set);
                } catch (Exception ex) {}
            }
            watcher.addCssImages(target, imgs);
        }

        /**
         * Returns the stylesheet URIs (an empty list when the value is null) and, as a side
         * effect, watches the images those stylesheets reference for the bean.
         */
        @Override
        List<String> retrieveSource(TargetPropertyValue tpv) {
            List<String> ret = Utils.newList();
            List<String> lst = (List<String>) tpv.getValue();
            if (lst != null) {
              ret.addAll(lst);
            } else {
                lst = Collections.emptyList();
            }
            retrieveImages(tpv.getBean(), lst);
            return lst;
        }          
    }
    
    /**
     * Filled by the static block with four props; any other prop is ignored by propertyChanged and
     * yields no files in retrievePropertyFiles.
     */
    private final static Map<Prop, PropertyHandlerFactory> HANDLERS =
            new HashMap<Prop, PropertyHandlerFactory>();
    
    public void propertyChanged(Object node, Prop prop, Object newValue, Object oldValue) {
        PropertyHandlerFactory factory = HANDLERS.get(prop);
        if (factory != null)
            factory.newHandler(this).propertyChanged(node, prop, newValue, oldValue);
    }

    /**
     * When the value is an fx:include, its included files are returned and no handler is
     * consulted; otherwise handler sources go through toFile and null results are dropped.
     */
    private List<File> retrievePropertyFiles(TargetPropertyValue tpv) {
        Object value = tpv.getValue();
        List<File> includedFiles = getAllIncludedSources(value);
        if (includedFiles != null && !includedFiles.isEmpty()) {
            return includedFiles;
        }
        List<File> files = Utils.newList();
        if (tpv.getProperty().isProp()) {
            Prop prop = tpv.getProperty().getProp();
            PropertyHandlerFactory factory = HANDLERS.get(prop);
            if (factory != null) {
                List<String> lst = factory.newHandler(this).retrieveSource(tpv);
                for (String s : lst) {
                    File f = toFile(s);
                    if (f != null) files.add(f);
                }
            }
        }
        return files;
    }

    /**
     * new File(URI) throws IllegalArgumentException for a non-file URI, so callers must catch;
     * MediaPlayerHandler and ImageHandler do.
     */
    private void removeImg(javafx.scene.image.Image img) throws Exception {
        if (img == null) return;
        String url = Deprecation.getUrl(img);
        remove(new File(new URI(url)));        
    }
    private void addImg(javafx.scene.image.Image img) throws Exception {
        if (img == null) return;
        String url = Deprecation.getUrl(img);
        add(new File(new URI(url)), migrationRunnable);        
    }

    private void removeMedia(Media media) throws Exception {
        if (media == null) return;
        String url = media.getSource();
        remove(new File(new URI(url)));        
    }
    private void addMedia(javafx.scene.media.Media media) throws Exception {
        if (media == null) return;
        String url = media.getSource();
        add(new File(new URI(url)), migrationRunnable);        
    }   

    /**
     * count equals the add calls minus the remove calls for one file; the runnable is whichever
     * one the first add supplied.
     */
    final static class Runner {
        private long count; //amount of times the given file is being watched
        private Runnable runnable;
        
        long getCount () {
            return count;
        }
                
        Runnable getRunnable () {
            return runnable;
        }
    }
    
    public ProjectWatcher(Project project, List<Element> loaded) {
        this.project = project;
        init(loaded);
    }
    
    /**
     * The master FXML is watched only for a titled project; each loaded element is visited alone,
     * without descending into contained elements.
     */
    private void init(List<Element> loaded) {
        if (!project.isUntitledProject()) {
            addMasterFxml(project.getProjectFxmlFile());
        }
        for (Element el : loaded) {
            FileVisitor adder = new AddVisitor(el.getNode());
            visitElement(el, adder);
        }
    }

    /**
     * Re-registers the master FXML only when FileWatcher no longer knows it.
     */
    public void resyncMasterFxml() {
        if (needsResync()) {
            addMasterFxml(project.getProjectFxmlFile());
        }
    }

    /**
     * 
     * @return true if the project fxml file should be registered with 
     * FileWatcher but it is not.
     */
    public boolean needsResync() {
        // Checks FileWatcher's static registry rather than torun.
        return !FileWatcher.getWatchedFiles().containsKey(project.getProjectFxmlFile());
    }

    /**
     * The lookup happens later on the FX thread; if the file was unwatched in between, torun
     * returns null and nothing runs.
     */
    @Override
    public void changed(final File f) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Runner runs = torun.get(f);
                if (runs != null) {
                    runs.runnable.run();
                }
            }
        });
    }

    /**
     * Drops the Runner whatever its count and runs its action once; the FileWatcher registration
     * is not removed here.
     */
    @Override
    public void removed(final File f) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Runner runs = torun.remove(f);
                if (runs != null) {
                    runs.runnable.run();
                }
            }
        });
    }

    /**
     * Example: an image shown by two ImageViews has count 2; the first remove leaves it watched
     * and the second unregisters it. Files not in torun are ignored.
     */
    public void remove(File toWatch) {
        if (toWatch == null) {
            return;
        }
        Runner runner = torun.get(toWatch);
        if (runner != null) {
            runner.count--;
            if (runner.count == 0) {
                torun.remove(toWatch);
                FileWatcher.remove(toWatch, this);
            }
        }
    }

    /**
     * Releases one reference to the current master file and watches newFile with masterRunnable;
     * if newFile does not exist yet, add only warns.
     */
    public void saveAs(File newFile) {
        remove(project.getProjectFxmlFile());
        addMasterFxml(newFile);
    }

    public void addCss(File toWatch) {
        add(toWatch, cssRunnable);
    }

    public void addCssImage(File toWatch) {
        add(toWatch, cssRunnable);
    }    
    
    /**
     * Releases one count per image recorded for the target and forgets the target; bad URIs are
     * logged and skipped.
     */
    public void clearCssImages(Object target) {
        Set<String> oldImages = WATCHED_CSS_IMAGES.remove(target);
        if (oldImages != null) {
            for (String f : oldImages) {
                try {
                    remove(new File(new URI(f)));
                } catch (Exception ex) {
                    Utils.println(ex.toString());
                }
            }
        }
    }
    
    /**
     * Clears the target's old images first so counts do not pile up; an empty set leaves no entry,
     * and the given set object itself is stored.
     */
    public void addCssImages(Object target, Set<String> toWatch) {
        clearCssImages(target);
        for (String f : toWatch) {
            try {
                addCssImage(new File(new URI(f)));
            } catch (Exception ex) {
                Utils.println(ex.getMessage(), ex);
            }
        }
        if (!toWatch.isEmpty()) WATCHED_CSS_IMAGES.put(target, toWatch);
    }    

    public void addControllerClass(File toWatch) {
        add(toWatch, controllerClassRunnable);
    }

    public void addI18nFile(File toWatch) {
        add(toWatch, migrationRunnable);
    }

    public void saveStart() {
        saving = true;
    }

    public void saveEnd() {
    }

    private void addMasterFxml(File newFile) {
        add(newFile, masterRunnable);
    }

    /**
     * Stylesheet values go through addStylesheets with this element's node, which must be a
     * Parent, and return early.
     */
    private class AddVisitor implements FileVisitor {
        private Node node;

        AddVisitor(Node node) {
            this.node = node;
        }

        @Override
        public void visit(File f) {
            add(f, migrationRunnable);
        }

        @Override
        public void visit(TargetPropertyValue val, List<File> files) {
            if (val.getProperty().isProp()) {
                Prop prop = val.getProperty().getProp();
                if (prop.equals(PropUtils.Parent_STYLESHEETS)) {
                    assert node instanceof Parent;
                    Parent parent = (Parent) node;
                    ProjectWatcher.this.addStylesheets(parent, files);
                    return;
                } else if (prop.equals(PropUtils.Node_STYLE)) {
                    for (File f : files) {
                        ProjectWatcher.this.add(f, cssRunnable);
                    }
                }
            }
            for (File f : files) {
                visit(f);
            }
        }
    }

    /**
     * Contained elements are visited depth-first before the element itself.
     */
    private void visitElementRecursive(Element el, FileVisitor visitor) {
        for (Element e : el.getContained()) {
            visitElementRecursive(e, visitor);
        }
        visitElement(el, visitor);
    }

    /**
     * Files pulled in by the node's own fx:include come first, then files for each target property
     * value.
     */
    private void visitElement(Element el, FileVisitor visitor) {
        PersistenceItemList tl = el.getTargetPropertyList();
        List<File> nodeFiles = retrieveNodeFiles(el.getNode());
        for (File f : nodeFiles) {
            visitor.visit(f);
        }
        for (TargetPropertyValue tpv : tl.properties()) {
            List<File> files = retrievePropertyFiles(tpv);
            visitor.visit(tpv, files);
        }
    }

    /**
     * Parent stylesheet sets are cleared only for the top element's node, before the recursive
     * removal.
     */
    public void removeFiles(Element el) {
        FileVisitor remover = new FileVisitor() {

            @Override
            public void visit(File f) {
                remove(f);
            }

            @Override
            public void visit(TargetPropertyValue val, List<File> files) {
                for (File f : files) {
                    visit(f);
                }
            }
        };
        if (el.getNode() instanceof Parent) {
            Parent p = (Parent) el.getNode();
            clearParentStylesheets(p);
        }
        visitElementRecursive(el, remover);
    }

    /**
     * Removes p from every stylesheet's parent set and drops sets left empty; the files stay in
     * torun until their counts reach zero.
     */
    private void clearParentStylesheets(Parent p) {
        List<File> toremove = Utils.newList();
        for (Map.Entry<File, Set<Parent>> entry : parentRunnables.entrySet()) {
            Set<Parent> set = entry.getValue();
            // clear the p
            if (set.contains(p)) {
                set.remove(p);
            }
            if (set.isEmpty()) {
                toremove.add(entry.getKey());
            }
        }
        for (File f : toremove) {
            parentRunnables.remove(f);
        }
    }

    public void addFiles(Element el) {
        FileVisitor adder = new AddVisitor(el.getNode());
        visitElementRecursive(el, adder);
    }
    /**
     * For each stylesheet file, the Parents currently using it; the file's runnable reads this set
     * when it fires, so it updates the current users.
     */
    private final Map<File, Set<Parent>> parentRunnables = Utils.newMap();

    
    static {
        HANDLERS.put(PropUtils.Parent_STYLESHEETS, new StyleSheetsHandlerFactory());
        HANDLERS.put(PropUtils.ImageView_IMAGE, new ImageHandlerFactory());
        HANDLERS.put(PropUtils.MediaView_MEDIA_PLAYER, new MediaPlayerHandlerFactory());
        HANDLERS.put(PropUtils.Node_STYLE, new StyleHandlerFactory());
    }
    
    /**
     * Each file's runnable is fixed by the first add, so a later call for the same file only adds
     * its parent to the set and raises the count. Example: a.css added for P1 then P2 has count 2
     * and set {P1, P2}; on change both are updated with the css list captured by P1's call, then
     * cssRunnable runs once.
     */
    private void addStylesheets(
            final Parent parent, final List<File> css) {
        for (final File f : css) {
            Set<Parent> parents = parentRunnables.get(f);
            if (parents == null) {
                parents = Utils.newSet();
                parentRunnables.put(f, parents);
            }
            parents.add(parent);
            Runnable parentRunnable = new Runnable() {

                @Override
                public void run() {
                    Set<Parent> parents = parentRunnables.get(f);
                    for (Parent p : parents) {
                        try {
                            CssUtils.updateStylesheets(project, p, css);
                        } catch (Throwable thr) {
                            Utils.println("Can't update stylesheets", thr);
                        }
                    }
                    cssRunnable.run();
                }
            };
            add(f, parentRunnable);
        }
    }
 
    /**
     * Passes the watched files to FileWatcher for an immediate check.
     */
    public void watchNow() {
        FileWatcher.watchFilesNow(torun.keySet());
    }
    
    /**
     * Unregisters every file whatever its count and empties both maps; the static
     * WATCHED_CSS_IMAGES is left as is.
     */
    public void close() {
        for (Map.Entry<File, Runner> entry : torun.entrySet()) {
            File f = entry.getKey();
            FileWatcher.remove(f, this);
        }
        parentRunnables.clear();
        torun.clear();
    }

    private List<File> retrieveNodeFiles(Node node) {
        return getAllIncludedSources(node);
    }
          
    /**
     * Only an fx:include model yields files: the nested includes found in the included file, then
     * that file last. Any failure is logged and the list built so far is returned, empty when the
     * include scan fails.
     */
    private List<File> getAllIncludedSources(Object obj) {
        List<File> lst = Utils.newList();
        if (obj == null) return lst;
        try {
            Model model = Model.get(obj);
            boolean isFxInclude = Model.isIncluded(model);
            if (isFxInclude) {
                String topLevelInclude = Model.getSource(model);
                if (topLevelInclude == null) return lst;
                File importFile = toFile(topLevelInclude);
                
                List<File> imported = Utils.newList(
                        XmlIncludes.findAllIncludes(importFile, 
                        new BufferedInputStream(new FileInputStream(importFile))));
                lst.addAll(imported);
                lst.add(importFile);
            }
        } catch (Exception ex) {
            Utils.println(ex.getMessage(), ex);
        }
        return lst;
    }
    
    private File toFile(String source) { 
        return Utils.toFile(project, source, "URL can''t be watched");
    }

    /**
     * A missing file gets a message-bar warning and is not tracked; only the first add of a file
     * registers it with FileWatcher.
     */
    private void add(File toWatch, Runnable toRun) {
        if (!toWatch.exists()) {
            String msg = MessageFormat.format(
                    Utils.getI18N().getString("messagebar.file.non.existent"), toWatch.getName());
            Utils.printWarning(project, msg);
            return;
        }
        Runner runner = torun.get(toWatch);
        if (runner == null) {
            runner = new Runner();
            torun.put(toWatch, runner);
            runner.runnable = toRun;
            FileWatcher.add(toWatch, this);
        }
        runner.count++;
    }

    /**
     * Read-only view that still reflects later changes to torun.
     */
    Map<File, Runner> getWatched() {
        return Collections.unmodifiableMap(torun);
    }

    /**
     * The single-file visit handles files of the node itself; the other receives a property value
     * together with the files derived for it.
     */
    private static interface FileVisitor {

        void visit(File f);

        void visit(TargetPropertyValue val, List<File> files);
    }
    
}
