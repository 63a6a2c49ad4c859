/*
 * Keeps a per-project cache of imported asset files, persisted as assets.dat, that maps each
 * source path to its copy inside the project's assets directory. Static entry points get the
 * project's manager through getAssetManagerFor, which creates it on first use, loads assets.dat
 * and writes it back, and then holds it in a WeakHashMap keyed by project. An import reuses a
 * cache entry that is not stale and otherwise copies the file through ToolRepository, then
 * registers the copy in both maps and stores the file. A refresh or reload of a media element
 * checks asset types and file URIs and reuses an up-to-date cached copy when there is one.
 * Otherwise it runs the copy on a background thread through RefreshTaskController and
 * AsyncCacheRefresh, whose success handler calls cacheRefreshed to register the copy and re-point
 * the element.
 */
package com.oracle.javafx.authoring.files;

import com.oracle.javafx.authoring.Action;
import com.oracle.javafx.authoring.AssetTypes;
import com.oracle.javafx.authoring.DesignerTool;
import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.ToolRepository;
import com.oracle.javafx.authoring.controls.AsyncTask;
import com.oracle.javafx.authoring.controls.FileExtensions;
import com.oracle.javafx.authoring.model.DesignData;
import com.oracle.javafx.authoring.panels.resource.FileNode;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.StageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.WorkerStateEvent;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class AssetManager {

    public static boolean isAbsoluteURI(String s) {
        final String schemeSep = ":";
        final String err = "/?#";
        int p;
        boolean foundScheme = false;
        int end = s.length();

        for (p = 0; p < end; p++) {
            char c = s.charAt(p);
            if (err.indexOf(c) >= 0) {
                return false;
            }
            if (schemeSep.indexOf(c) >= 0) {
                foundScheme = true;
                break;
            }
        }
        // p > 0 rejects a string that starts with the colon, such as ":x", which has an empty
        // scheme.
        return foundScheme && p > 0;
    }

    /**
     * True only when the element's media URI exists, parses, and has the scheme "file". A null URI
     * gives false, and so does a malformed one after it is printed to stderr.
     */
    public static boolean isFileURI(Element actor) {
        String uriStr = MediaElementFactory.getMediaURI(actor.getNode());
        if (uriStr == null) {
            return false;
        }
        URI uri = null;
        try {
            uri = new URI(uriStr);
        } catch (URISyntaxException ex) {
            System.err.println("Badly formated URI " + ex);
            return false;
        }
        return "file".equals(uri.getScheme());
    }

    /**
     * The cache file sits directly in the project's assets directory, which is the same directory
     * store checks for.
     */
    public static File getAssetcacheFile(Project projectHandle) {
        return new File(projectHandle.getAssetsDir(), "assets.dat");
    }
    /**
     * Holds one manager per project, with weak keys so that an entry can go once its project is no
     * longer strongly referenced elsewhere.
     */
    private final static WeakHashMap<Project, AssetManager> projectMap = new WeakHashMap<Project, AssetManager>();

    /**
     * Keys are absolute, not canonical, paths, so two spellings of the same file (for example one
     * containing "..") do not match.
     */
    private static AssetCache findCache(Map<String, AssetCache> map, File fileToImport) {
        String path = fileToImport.getAbsolutePath();
        AssetCache cache = map.get(path);
        return cache;
    }

    /**
     * The cache file and assets directory must be set before load, because load reads the file and
     * makeAbsolute resolves against the directory. If load throws, nothing is put in the map and
     * the next call tries again. The store that follows writes back only the entries that passed
     * validation, and it creates assets.dat when it was missing.
     */
    private static AssetManager getAssetManagerFor(Project projectHandle)
            throws IOException {
        AssetManager assetManager = projectMap.get(projectHandle);
        if (assetManager == null) {
            assetManager = new AssetManager();
            assetManager.setAssetCacheFile(getAssetcacheFile(projectHandle));
            assetManager.setAssetsDir(projectHandle.getAssetsDir());
            // load the cache
            assetManager.load();
            projectMap.put(projectHandle, assetManager);
            // ensure assets.dat is written the first time 
            assetManager.store();
        }
        return assetManager;
    }

    /**
     * Returns the project-side copy of the file, either from the cache or freshly copied.
     */
    public static File importAsset(Project projectHandle, File file)
            throws IOException {
        return getAssetManagerFor(projectHandle).importAssetInProject(projectHandle, file);
    }

    /**
     * Setters must be called before the task starts, because create reads the project and source.
     * call runs the copy on the task's own thread. AsyncCacheRefresh catches every Throwable, so a
     * failed copy still ends in the succeeded handler, with the error passed to the callback.
     */
    static class RefreshTaskController extends AsyncTask<Object> {

        private Element actor;
        private Project projectHandle;
        private File source;


        private OnRefreshDone callback;
        private AsyncCacheRefresh async;

        RefreshTaskController() {
            setOnSucceeded(new EventHandler<WorkerStateEvent>() {

                @Override
                public void handle(WorkerStateEvent t) {
                    // async is set by create(), which call() calls, so it is non-null by the
                    // time the done handler runs after call.
                    String copy = RefreshTaskController.this.async.getCopy();
                    // With no callback set, the result is dropped.
                    if (getCallback() != null) {
                        callback.call(getProjectHandle(), getActor(), getSource(), copy,
                                async.getError());
                    }
                }
            });
        }

        public Element getActor() {
            return actor;
        }

        public void setActor(Element actor) {
            this.actor = actor;
        }

        public Project getProjectHandle() {
            return projectHandle;
        }

        public void setProjectHandle(Project projectHandle) {
            this.projectHandle = projectHandle;
        }

        public File getSource() {
            return source;
        }

        public void setSource(File source) {
            this.source = source;
        }

        public OnRefreshDone getCallback() {
            return callback;
        }

        public void setCallback(OnRefreshDone callback) {
            this.callback = callback;
        }

        @Override
        public Runnable create() {
            // Each call replaces async. call invokes create once, so the handler reads the
            // instance that actually ran.
            return async = new AsyncCacheRefresh(getProjectHandle(), getSource());
        }

        @Override
        public Object call() throws Exception {
            create().run();
            return null;
        }

        /**
         * copy is the asset name relative to the assets directory, and exception is non-null only
         * when the copy failed.
         */
        interface OnRefreshDone {

            void call(Project projectHandle, Element actor, File source, String copy,
                    Throwable exception);
        }
    }

    /**
     * Thin static wrappers like this one resolve the project's manager and delegate to it.
     */
    static void startRefreshCacheAndReload(Project projectHandle, Element actor) throws IOException, URISyntaxException {
        getAssetManagerFor(projectHandle).startRefreshCacheFor(projectHandle, actor);
    }

    static void startImportAndSetMediaURI(Project projectHandle, Element actor, String sourceURI) throws IOException, URISyntaxException {
        getAssetManagerFor(projectHandle).startChangeURIFor(projectHandle, actor, sourceURI);
    }

    static void startReload(Project projectHandle, Element actor) throws IOException, URISyntaxException {
        getAssetManagerFor(projectHandle).startReloadFor(projectHandle, actor);
    }

    /**
     * Returns null when the element's file is not cached, so callers must check for null. Failures
     * in the action are logged at WARNING and not rethrown.
     */
    public static Action getCacheRefreshAction(final Project projectHandle, final Element actor) {
        Action action = null;
        if (MediaElementFactory.isFileCached(actor)) {
            action = new Action();
            action.setDisplayName("Refresh Cache and Reload");
            action.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent e) {
                    try {
                        startRefreshCacheAndReload(projectHandle, actor);
                    } catch (Exception ex) {
                        Logger log = Logger.getLogger(AssetManager.class.getName());
                        log.log(Level.WARNING, "Error while refreshing cache.", ex);
                    }
                }
            });
        }
        return action;
    }

    /**
     * Returns null unless the element can be reloaded. The action re-applies the element's current
     * media and source URIs.
     */
    public static Action getReloadAction(final Project projectHandle, final Element actor) {
        Action action = null;
        if (MediaElementFactory.canReload(actor)) {
            action = new Action();
            action.setDisplayName("Reload");
            action.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent e) {
                    try {
                        startReload(projectHandle, actor);
                    } catch (Exception ex) {
                        Logger log = Logger.getLogger(AssetManager.class.getName());
                        log.log(Level.WARNING, "Error while refreshing cache.", ex);
                    }
                }
            });
        }
        return action;
    }

    /**
     * @return the assetCacheFile
     */
    public File getAssetCacheFile() {
        return assetCacheFile;
    }

    /**
     * @param assetCacheFile the assetCacheFile to set
     */
    public void setAssetCacheFile(File assetCacheFile) {
        this.assetCacheFile = assetCacheFile;
    }
    private File assetCacheFile;

    /**
     * @return the assetsDir
     */
    public File getAssetsDir() {
        return assetsDir;
    }

    /**
     * @param assetsDir the assetsDir to set
     */
    public void setAssetsDir(File assetsDir) {
        this.assetsDir = assetsDir;
    }
    private File assetsDir;

    /**
     * This table contains the map of paths in the original name.
     */
    public final Map<String, AssetCache> originals = new HashMap<String, AssetCache>();
    /**
     * This table contains the map of paths between the copied name is the key.
     */
    public final Map<String, AssetCache> copies = new HashMap<String, AssetCache>();
    /**
     * Converts this remaining path component to be relative to the assets directory within the
     * project.
     */
    public final NodeSequence.Function1<String, String> makeRelative = new NodeSequence.Function1<String, String>() {
        // Walks up the parent directories, prepending each name, until one canonicalizes to the
        // assets directory. With assets at /p/assets, "/p/assets/img/a.png" becomes "a.png", then
        // "img/a.png", and stops at /p/assets. A path outside the directory walks up to the root,
        // so /tmp/x.png yields "tmp/x.png".
        public String invoke(String name) {
            try {
                if (getAssetsDir() == null) {
                    return name; // don't transform
                }
                File file = new File(name);
                File relative = new File(file.getName());
                String dirPath = getAssetsDir().getAbsoluteFile()
                        .getCanonicalPath();
                File d = file.getParentFile();
                // Canonical paths are compared so that symbolic links and ".." segments do not
                // stop the match.
                while (d != null && !d.getAbsoluteFile().getCanonicalPath().equals(dirPath)) {
                    relative = new File(d.getName(), relative.getPath());
                    d = d.getParentFile();
                }
                return relative.getPath();
            } catch (IOException ioe) {
                // IOException from canonicalization is wrapped because invoke cannot throw checked
                // exceptions.
                throw new RuntimeException(ioe);
            }
        }
    };
    /**
     * Converts a path relative to the assets directory within the project into an absolute path.
     */
    public final NodeSequence.Function1<String, String> makeAbsolute = new NodeSequence.Function1<String, String>() {
        public String invoke(String name) {
            // This is the inverse of makeRelative and is used by load, so names stored relative to
            // the assets directory come back as absolute paths.
            return new File(getAssetsDir(), name).getAbsolutePath();
        }
    };

    /**
     * Load the assets.dat file. It may not exist in which case we start with an empty cache.
     *
     * @throws java.io.FileNotFoundException
     */
    public void load() throws FileNotFoundException, IOException {
        if (!getAssetCacheFile().exists()) {
            return;
        }
        InputStream asfin = new FileInputStream(getAssetCacheFile());
        try {
            asfin = new BufferedInputStream(asfin);
            // Paths read from the file are made absolute with makeAbsolute, which undoes the
            // makeRelative applied in store.
            ObservableList<AssetCache> assets = AssetCache.read(asfin, getAssetCacheFile().getPath(), makeAbsolute);
            for (AssetCache ass : assets) {
                File copy = new File(ass.getCopiedTo());
                // An entry survives only if its copy is readable, has the recorded modification
                // time, and has the same quick checksum. Dropped entries are simply not
                // registered, so the next store leaves them out.
                if (copy.canRead() && copy.lastModified() == ass.getCopyLastModified()
                        && AssetCache.computeQuickCheckSum(copy).equals(ass.getQuickCheckSum())) {
                    // Only keep entries that have copies that are unchanged.
                    register(ass);
                }
            }
        } finally {
            // Closing the buffered wrapper also closes the underlying file stream.
            asfin.close();
        }
    }

    /**
     * Store the assets.dat file. The cache should be updated before this method is invoked.
     *
     * @throws java.io.IOException
     */
    public void store() throws IOException {
        // Writes every entry in the copies map, with paths made relative to the assets directory.
        // A missing file needs an existing directory, or an IOException is raised.
        File dir = getAssetCacheFile().getParentFile();
        String name = getAssetCacheFile().getName();
        if (!getAssetCacheFile().exists()) {
            if (!dir.exists()) {
                throw new IOException("can't create " + name + ": " + dir.getPath()
                        + " file not found.");
            }
        } else {
            // The old file becomes assets.dat.bak. The rename result is ignored, and if it fails,
            // the stream below truncates and overwrites the existing file.
            new File(getAssetCacheFile().getAbsolutePath()).renameTo(new File(dir, name + ".bak"));
        }
        getAssetCacheFile().createNewFile();

        OutputStream asfout = new FileOutputStream(getAssetCacheFile());
        try {
            asfout = new BufferedOutputStream(asfout);
            // Entries are sorted by copy path so that the written order does not depend on HashMap
            // iteration.
            for (String key : new TreeSet<String>(copies.keySet())) {
                AssetCache.write(asfout, copies.get(key), makeRelative);
            }
        } finally {
            asfout.close();
        }
    }

    /**
     * Looks up the path as an original first. That hit is returned only when neither its import
     * data nor its copy data is stale, and a stale entry is removed from both maps and null is
     * returned, forcing a fresh copy. If the path is not an original, it is looked up as a copy
     * and returned without a staleness check. The removal reaches disk only at the next store.
     */
    public AssetCache findImportedFile(File fileToImport) {
        AssetCache cache = findCache(originals, fileToImport);
        if (cache == null) {
            return findCache(copies, fileToImport);
        }
        if (!cache.isImportDataStale() && !cache.isCopyDataStale()) {
            return cache;
        }
        remove(cache);
        return null;
    }

    public void remove(AssetCache cache) {
        // values().remove drops one mapping whose value equals cache, whatever its key.
        originals.values().remove(cache);
        copies.values().remove(cache);
    }

    public void register(AssetCache cache) {
        // A new entry replaces any old one under the same source or copy path. An old entry keyed
        // by a different path in the other map stays there.
        originals.put(cache.getImportedFrom(), cache);
        copies.put(cache.getCopiedTo(), cache);
    }

    public File copyAssetToProject(Project projectHandle, File file) throws IOException {
        String assetName = null;
        try {
            // The returned name is resolved against the assets directory by registerCopiedAsset.
            assetName = ToolRepository.importAssetIfNeeded(projectHandle, file);
        } catch (UncheckedIOException ex) {
            // Unwraps the exception so that callers see a plain IOException.
            throw ex.getCause();
        }
        return registerCopiedAsset(projectHandle, assetName, file);
    }

    /**
     * Registers and stores at once, so assets.dat tracks every new copy. If store throws, the
     * in-memory entry stays registered. The assets node in an open frame is refreshed so that the
     * new file appears.
     */
    private File registerCopiedAsset(Project projectHandle, String assetName, File file) throws IOException {
        File assetRootBase = projectHandle.getAssetsDir();
        File assetFile = new File(assetRootBase, assetName);
        AssetCache cache = AssetCache.make(file, assetFile);
        register(cache);
        store();
        Frame frame = Frame.get(projectHandle);
        if (frame != null) {
            FileNode assetsNode = FileNode.getFileNode(frame, assetRootBase, FileNode.ASSET_TYPE);
            if (assetsNode != null) {
                assetsNode.updateChildren();
            }
        }
        return assetFile;
    }

    public File importAssetInProject(Project projectHandle, File file) throws IOException {
        AssetCache cache = findImportedFile(file);
        // Reuses the cached copy's path when the lookup succeeds, and copies the file otherwise.
        return (cache != null)
                ? new File(cache.getCopiedTo()) : copyAssetToProject(projectHandle, file);
    }

    /**
     * The message is shown in every case, but only a success registers the copy and re-points the
     * element. The element's media URI becomes the copy inside the assets directory, and its
     * source URI becomes the original file's URI.
     */
    public void cacheRefreshed(Project projectHandle, Element actor, File source, String copy, Throwable exception) throws IOException {
        String message = exception != null
                ? "Failed to refresh cache: " + exception : "cache refreshed";

        DesignerTool.showMessage(Frame.get(projectHandle), message);
        if (exception == null) {
            System.currentTimeMillis();
            registerCopiedAsset(projectHandle, copy, source);
            String mediaURI = new File(projectHandle.getAssetsDir(), copy).toURI().toString();
            MediaElementFactory.doResetMediaFile(projectHandle, actor, mediaURI, source.getAbsoluteFile().toURI().toString());

        }
    }

    public void resetURI(Project projectHandle, Element actor, String uri) {
        // The same URI serves as both media and source, because a non-file URI is used in place
        // without being copied.
        MediaElementFactory.doResetMediaFile(projectHandle, actor, uri, uri);
        // IMPORTED_FROM is recorded only if the reset actually took effect, that is, if the media
        // URI now equals uri.
        if (MediaElementFactory.getMediaURI(actor.getNode()).equals(uri)) {
            DesignData.IMPORTED_FROM.set(actor.getNode(), uri);
        }
    }

    public void startChangeURIFor(Project projectHandle, Element actor, String sourceURI)
            throws URISyntaxException, IOException {
        // A current type of null accepts any new type, while a known type must equal the type
        // derived from the new URI's path extension.
        AssetTypes mediaType = StageUtils.getAssetType(actor);
        AssetTypes newType = FileExtensions.getAssetType(new File(new URI(sourceURI).getPath()));

        if (mediaType != null && !mediaType.equals(newType)) {
            String message = "Bad asset type: " + newType + ". Cannot replace " + mediaType + " with " + newType;
            DesignerTool.showMessage(Frame.get(projectHandle), message);
            return;
        }
        // File URIs are copied into the project through the cache, and any other URI is assigned
        // directly.
        if (sourceURI.startsWith("file:")) {
            startRefreshCacheFor(projectHandle, actor, sourceURI);
        } else {
            resetURI(projectHandle, actor, sourceURI);
        }
    }

    /**
     * Re-applies the element's existing media and source URIs after the same type check, without
     * consulting the cache.
     */
    public void startReloadFor(Project projectHandle, Element actor) throws URISyntaxException {
        AssetTypes mediaType = StageUtils.getAssetType(actor);
        String mediaURI = MediaElementFactory.getMediaURI(actor.getNode());
        String sourceURI = MediaElementFactory.getSourceURI(actor.getNode());
        AssetTypes newType = FileExtensions.getAssetType(new File(new URI(mediaURI).getPath()));

        if (mediaType != null && !mediaType.equals(newType)) {
            String message = "Bad asset type: " + newType + ". Cannot replace " + mediaType + " with " + newType;
            DesignerTool.showMessage(Frame.get(projectHandle), message);
            return;
        }
        MediaElementFactory.doResetMediaFile(projectHandle, actor, mediaURI, sourceURI);
    }

    public void startRefreshCacheFor(Project projectHandle, Element actor)
            throws URISyntaxException, IOException {
        // Uses the source URI stored on the element, not its current media URI.
        String sourceURI = MediaElementFactory.getSourceURI(actor.getNode());
        startRefreshCacheFor(projectHandle, actor, sourceURI);
    }

    private void startRefreshCacheFor(Project projectHandle, final Element actor, String sourceURI) throws URISyntaxException, IOException {
        // Each guard below reports a message and returns without throwing: a missing source, a
        // non-file scheme, or an unreadable file.
        if (sourceURI == null || sourceURI.equals("")) {
            DesignerTool.showMessage(Frame.get(projectHandle), "Cannot refresh cache: source not specified");
            return;
        }

        URI uri = new URI(sourceURI);
        if (!"file".equals(uri.getScheme())) {
            DesignerTool.showMessage(Frame.get(projectHandle), "Cannot refresh cache for " + uri.getScheme());
            return;
        }

        File file = new File(uri);
        if (!file.canRead()) {
            DesignerTool.showMessage(Frame.get(projectHandle), "Cannot refresh cache: source file not readable");
            return;
        }

        // A valid cache entry avoids copying. The element is left alone if it already shows the
        // copy, and is otherwise re-pointed to the copy.
        AssetCache cache = findImportedFile(file);
        if (cache != null) {
            // A media URI with another scheme cannot point at the cached copy, so the actor is
            // re-pointed directly; new File(URI) accepts only file URIs.
            if (!isFileURI(actor)) {
                // Only the copy's file name is passed, because cacheRefreshed resolves it against
                // the assets directory.
                cacheRefreshed(projectHandle, actor, file, new File(cache.getCopiedTo()).getName(), null);
                return;
            }
            File mediaFile = new File(new URI(MediaElementFactory.getMediaURI(actor.getNode())));
            String fileURI = mediaFile.getName();
            File copyFile = new File(cache.getCopiedTo());
            String copy = copyFile.getName();
            Logger log = Logger.getLogger(AssetManager.class.getName());
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "Refresh: found uptodate copy of source in cache: ");
                log.log(Level.FINE, "   source: {0}", file.getCanonicalPath());
                log.log(Level.FINE, "   media: {0}", mediaFile.getCanonicalPath());
                log.log(Level.FINE, "   copy: {0}", copyFile.getCanonicalPath());
            }
            // Up to date means the element's media file is the cached copy, matching both by name
            // and by canonical path.
            if (fileURI.equals(copy) && (mediaFile.getCanonicalPath().equals(copyFile.getCanonicalPath()))) {
                DesignerTool.showMessage(Frame.get(projectHandle), "Cache is up to date. No action performed.");
                return;
            }

            // The element points somewhere other than the valid copy, so it is re-pointed without
            // copying again.
            cacheRefreshed(projectHandle, actor, file, copy, null);
            return;
        }

        // No usable cache entry exists, so the copy runs in the background and the outcome is
        // reported through cacheRefreshed.
        DesignerTool.showMessage(Frame.get(projectHandle), "Checking cache...");

        RefreshTaskController task = new RefreshTaskController();
        task.setActor(actor);
        task.setProjectHandle(projectHandle);
        task.setSource(file);
        task.setCallback(new RefreshTaskController.OnRefreshDone() {
            public void call(Project projectHandle, Element element, File source, String copy, Throwable exception) {
                try {
                    cacheRefreshed(projectHandle, element, source, copy, exception);
                } catch (IOException ex) {
                    // An IOException from registering or storing is only printed, because the
                    // callback cannot throw it.
                    System.err.println("Error refreshing cache " + ex);
                }
            }
        });
        // Starts a plain thread and returns at once. The user sees the result only through the
        // messages shown by cacheRefreshed.
        new Thread(task).start();
    }
}
