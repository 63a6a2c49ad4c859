/*
 * Holds one open FXML document together with its screen data, selection, undo history, file
 * watcher and an observable list of user messages. The static factories (create, forFxml, reload)
 * generate or load the file and then pass it to finish. finish builds the Project, binds the
 * controller class name to a discovered controller class, hooks the root node's scene and
 * registers titled projects in a static weak map, so a later request for the same file returns the
 * open instance. Edits go through a lazily created TransactionManager, and the document counts as
 * dirty when the latest transaction differs from the one recorded at the last save or when a
 * manual flag is set. close tears down the watcher, history and transactions and records the file
 * in a static recent list of at most eight entries.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.code.FXMLControllerClass;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.model.DesignData;
import com.oracle.javafx.authoring.model.Handle;
import com.oracle.javafx.authoring.model.Migrator;
import com.oracle.javafx.authoring.model.transactions.AbstractAction;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.model.transactions.TransactionManager;
import com.oracle.javafx.authoring.model.transactions.UndoHistory;
import com.oracle.javafx.authoring.persist.FXMLDocument;
import com.oracle.javafx.authoring.persist.FxmlResourceBundle;
import com.oracle.javafx.authoring.persist.LoadFxml;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.persist.SaveFxml;
import com.oracle.javafx.authoring.persist.Template;
import com.oracle.javafx.authoring.runtime.AbstractElement;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.Model;
import com.oracle.javafx.authoring.runtime.ModelTracker;
import com.oracle.javafx.authoring.stage.NodePosition;
import com.oracle.javafx.authoring.stage.StageUtils;
import com.oracle.javafx.authoring.util.IoUtilities;
import com.oracle.javafx.authoring.util.Utils;
import com.oracle.javafx.authoring.watch.ProjectWatcher;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.paint.Color;

public final class Project extends AbstractProject implements MessageEmitter {

    public static final String TOOL_DIR_NAME = "JavaFX Scene Builder";
    /**
     * Root element, root tab, author stylesheets, classpath and controller class name of the
     * document. ChangeRootAction reaches this field through the transaction manager to swap the
     * root element.
     */
    private final ScreenData screenData;
    /**
     * Null until getTransactionManager first builds it over history; close calls close on it.
     */
    private TransactionManager transactionManager;

    /**
     * A user-visible message. It is an inner class so that acknowledging it can remove it from the
     * enclosing project's messages list. Equality uses the text and emitter only, which lets
     * isDuplicate recognise a repeated message.
     */
    public class Message implements ChangeListener<Boolean> {

        private final MessageEmitter emitter;
        private BooleanProperty ack;

        public BooleanProperty acknowledgeProperty() {
            return ack;
        }

        public boolean getAcknowledge() {
            return acknowledgeProperty().get();
        }

        public void setAcknowledge(boolean b) {
            acknowledgeProperty().set(b);
        }
        private StringProperty message;

        public StringProperty messageProperty() {
            return message;
        }

        public final String getMessage() {
            return messageProperty().get();
        }

        public final void setMessage(String msg) {
            messageProperty().set(msg);
        }

        /**
         * Private, so messages are only built by the project's add methods, which first localise
         * and trim through preMessage. The listener is attached after the text is set, so the
         * initial value never triggers removal.
         */
        private Message(MessageEmitter emitter, String content) {
            this.ack = new SimpleBooleanProperty();
            this.message = new SimpleStringProperty();
            this.emitter = emitter;
            setMessage(content);
            initListeners();
        }

        private void initListeners() {
            acknowledgeProperty().addListener(this);
        }

        public final MessageEmitter getEmitter() {
            return emitter;
        }

        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            // Setting acknowledge to true removes this message from the project list and detaches
            // the listener, so later changes to the flag do nothing. Setting it to false while
            // still listed leaves the message in place.
            if (newValue) {
                messages.remove(this);
                acknowledgeProperty().removeListener(this);
            }
        }

        /**
         * Subclasses are not told apart and the acknowledge flag is ignored: a ThrowableMessage
         * and a plain Message with the same emitter and text are equal. A null text or emitter
         * matches only null.
         */
        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            if (other == null) {
                return false;
            }
            if (!(other instanceof Message)) {
                return false;
            }
            final Message otherMsg = (Message) other;
            final boolean isSameMessage;
            if (getMessage() == null) {
                isSameMessage = otherMsg.getMessage() == null;
            } else {
                isSameMessage = getMessage().equals(otherMsg.getMessage());
            }
            final boolean isSameEmitter;
            if (emitter == null) {
                isSameEmitter = otherMsg.getEmitter() == null;
            } else {
                isSameEmitter = emitter.equals(otherMsg.getEmitter());
            }
            return isSameEmitter && isSameMessage;
        }

        @Override
        public int hashCode() {
            int hash = 3;
            // Mixes the same two fields as equals, so equal messages hash alike. For a null
            // emitter and null text the result is 17 * (17 * 3 + 0) + 0 = 867.
            hash = 17 * hash + (emitter != null ? emitter.hashCode() : 0);
            hash = 17 * hash + (message.getValue() != null ? message.getValue().hashCode() : 0);
            return hash;
        }
    }

    /**
     * Keeps the exception that caused the warning. The throwable takes no part in equality, so two
     * reports of the same text from the same emitter within 250 ms still collapse into one.
     */
    public class ThrowableMessage extends Message {

        private final Throwable throwable;

        private ThrowableMessage(MessageEmitter emitter, String content, Throwable throwable) {
            super(emitter, content);
            this.throwable = throwable;
        }

        public Throwable getThrowable() {
            return throwable;
        }
    }

    /**
     * Adds no state; only its type separates informational messages from warnings for anyone
     * reading the list.
     */
    public class InfoMessage extends Message {

        private InfoMessage(MessageEmitter emitter, String content) {
            super(emitter, content);
        }
    }

    /**
     * The project starts in STATIC. setEditMode migrates the model before the new value is stored.
     */
    public enum EditMode {

        STATIC,
        LIVE
    }

    /**
     * isInlineCopy is true for DEFAULT and UNTITLED and false only for PRESERVECOPY. The private
     * constructor asserts that PRESERVECOPY is used only while unit tests run. isUntitled is true
     * only for UNTITLED.
     */
    public enum ProjectOptions {

        DEFAULT,
        UNTITLED,
        PRESERVECOPY;

        public boolean isInlineCopy() {
            switch (this) {
                case PRESERVECOPY:
                    return false;
                default:
                    return true;
            }
        }

        public boolean isUntitled() {
            switch (this) {
                case UNTITLED:
                    return true;
                default:
                    return false;
            }
        }
    }
    /**
     * Shared with the TransactionManager built over it. isDirty compares its latest transaction
     * with savedTransaction, and close resets it.
     */
    private UndoHistory history = new UndoHistory();
    private final SelectionContext selection;
    /**
     * Used as a weak set of open titled projects: values are always null and the keys are compared
     * by identity, because Project does not override equals. forFxml and findFor scan it by file.
     * An entry disappears once nothing else holds the project.
     */
    private static final WeakHashMap<Project, Void> projectHandles = new WeakHashMap<>();
    /**
     * Supplies the file, class loader, resource bundle, unknown types and load errors; saveAs
     * points it at the new file.
     */
    private FXMLDocument fxmlDoc;
    /**
     * Static and shared by every project. close puts the closed file first and trims the list to
     * eight entries; saveAs and loadRecentProject append at the end.
     */
    private static List<RecentProject> recentProjects = new ArrayList<>();
    private final List<ProjectEventListener> listeners = new ArrayList<>();
    /**
     * Outline display flag. showOutlines and showSampleData keep it and showSampleDataProperty
     * from both being true.
     */
    private final BooleanProperty showRimsProperty = new SimpleBooleanProperty(false);
    private final BooleanProperty showSampleDataProperty = new SimpleBooleanProperty(false);
    private String projectName;
    private boolean untitledProject;
    /**
     * Copied from ProjectOptions.isInlineCopy. reload reuses it, and finish checks it to decide
     * whether fx:copy content forces a refresh and a Save As.
     */
    private boolean forceInlineCopy;
    /**
     * Set when the content can only be kept by saving under a new name, for instance after fx:copy
     * was inlined or when unsafe data remains after a classpath reload.
     */
    private boolean needsSaveAs;
    /**
     * Manual dirty mark that isDirty() ORs with the transaction comparison. Saving clears it.
     */
    private boolean isDirty = false;
    private final ProjectWatcher watcher;
    /**
     * This strong reference is what keeps the listener alive: the root node receives it wrapped in
     * a WeakChangeListener, so the root's scene property alone does not retain the project.
     */
    private final ChangeListener<Scene> sceneListener;
    /**
     * Written under the projectHandles lock in close. SceneListener reads it so that a closed
     * project no longer refreshes CSS.
     */
    private boolean closed = false;
    /* 
     * true if sample data was on while outline was shown:
     * used to restore sample data when outline is no more shown
     */
    private boolean sampleDataWasOn = false;
    /**
     * Source folder found for the controller class during finish. getSrcDir falls back to a src
     * folder beside the document when this is null.
     */
    private File srcDir;
    /**
     * Live list returned by messagesProperty. Acknowledged messages remove themselves from it, and
     * preMessage drops the oldest entry once it holds maxMessages.
     */
    private final ObservableList<Message> messages = FXCollections.observableArrayList();
    private static final int maxMessages = 50;
    /**
     * Time and value of the last message passed to isDuplicate, used to drop identical messages
     * that arrive within 250 ms of each other.
     */
    private long lastReceivedSingletonMessageTime;
    private Message lastReceivedSingletonMessage;
    /**
     * Controller class whose name matches the screen data's controller class. The listener
     * installed in finish keeps it current and moves the watcher to its file.
     */
    private FXMLControllerClass currentClass;

    /**
     * Builds emitter-less warnings and adds them with one addAll, so list observers see a single
     * change. No duplicate filtering is applied to the batch.
     */
    private void addWarningMessages(List<String> messages) {
        List<Message> lst = Utils.newList();
        for (String msg : messages) {
            // The cast passes a null array instead of an array holding one null, which makes
            // preMessage look up the key without running MessageFormat.
            final String imessage = preMessage(msg, (Object[]) null);
            final Message message = new Message(null, imessage);
            lst.add(message);
        }
        this.messages.addAll(lst);
    }

    /**
     * Same as addWarningMessages, but the messages are InfoMessages carrying the given emitter.
     */
    public void addInfoMessages(MessageEmitter emitter, List<String> messages) {
        final List<Message> lst = Utils.newList();
        for (String msg : messages) {
            final String imessage = preMessage(msg, (Object[]) null);
            final Message message = new InfoMessage(emitter, imessage);
            lst.add(message);
        }
        this.messages.addAll(lst);
    }

    /**
     * Mutable and observable; getMessages gives a read-only view of the same list.
     */
    public ObservableList<Message> messagesProperty() {
        return messages;
    }

    public List<Message> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    /**
     * Before a message is built, drops the oldest entry when the list already holds 50. The text
     * is then treated as a key: if the i18n bundle has it, the localised text is used, run through
     * MessageFormat whenever the argument array is not null. For example, a bundle value "Cannot
     * load {0}" with argument "a.fxml" becomes "Cannot load a.fxml". Text that is not a key is
     * returned unchanged and unformatted.
     */
    private String preMessage(String message, Object... messageArguments) {
        if (messages.size() >= maxMessages) {
            messages.remove(0);
        }
        if (Utils.getI18N().containsKey(message)) {
            if (messageArguments != null) {
                // i18n!
                message = MessageFormat.format(Utils.getI18N().getString(message), messageArguments);
            } else {
                message = Utils.getI18N().getString(message);
            }
        }
        return message;
    }

    /**
     * Records every message as the latest, even one reported as a duplicate, so a message repeated
     * every 200 ms stays suppressed after the first. For example, A kept at 0 ms, A dropped at 200
     * ms, A kept at 500 ms, because 300 ms have passed since the last A was seen.
     */
    private boolean isDuplicate(Message msg) {
        boolean ret = false;
        final long now = System.currentTimeMillis();
        if ((now - lastReceivedSingletonMessageTime) < 250) {
            // Same as previous message so ignore it
            if (lastReceivedSingletonMessage != null && lastReceivedSingletonMessage.equals(msg)) {
                ret = true;
            }
        }
        lastReceivedSingletonMessage = msg;
        lastReceivedSingletonMessageTime = now;
        return ret;
    }

    public void addWarningMessage(MessageEmitter emitter, String message, Object... messageArguments) {
        // Trimming in preMessage happens before the duplicate check, so a message that is then
        // dropped may still have removed the oldest entry.
        message = preMessage(message, messageArguments);
        final Message msg = new Message(emitter, message);
        if (!isDuplicate(msg)) {
            messages.add(msg);
        }
    }

    public void addWarningMessage(MessageEmitter emitter, Throwable throwable, String message,
            Object... messageArguments) {
        message = preMessage(message, messageArguments);
        final Message msg = new ThrowableMessage(emitter, message, throwable);
        if (!isDuplicate(msg)) {
            messages.add(msg);
        }
    }

    public void addInfoMessage(MessageEmitter emitter, String message, Object... messageArguments) {
        message = preMessage(message, messageArguments);
        final Message msg = new InfoMessage(emitter, message);
        if (!isDuplicate(msg)) {
            messages.add(msg);
        }
    }

    /**
     * With a null emitter and a non-empty list, only the newest message is removed. Otherwise
     * every message whose emitter equals the given one is removed through the iterator, which
     * allows removal while walking the list.
     */
    public void removeMessage(MessageEmitter emitter) {
        if (emitter == null && !messages.isEmpty()) {
            messages.remove(messages.size() - 1);
        } else {
            final Iterator it = messages.iterator();
            while (it.hasNext()) {
                final Message msg = (Message) it.next();
                if (emitter.equals(msg.getEmitter())) {
                    it.remove();
                }
            }
        }
    }

    private void setSourceDir(File f) {
        srcDir = f;
    }

    public File getSourceDir() {
        return srcDir;
    }

    /**
     * Runs discovery on each call and caches nothing; the listener in finish searches this set for
     * the configured class name.
     */
    public Set<FXMLControllerClass> getFXMLControllerClasses() {
        return FXMLControllerClass.discoverFXMLControllerClasses(this);
    }

    /**
     * Replaces the current controller class with an updated copy from FXMLControllerClass.update;
     * does nothing when no class is matched.
     */
    public void refreshControllerClass() {
        if (currentClass == null) {
            return;
        }
        currentClass = FXMLControllerClass.update(currentClass);
    }

    public FXMLControllerClass getFXMLControllerClass() {
        return currentClass;
    }

    /**
     * Static nested class holding the project explicitly. When the root node enters a scene and
     * the project is still open, it reapplies CSS; leaving a scene (null) is ignored.
     */
    private static final class SceneListener implements ChangeListener<Scene> {

        final Project project;

        public SceneListener(Project project) {
            this.project = project;
        }

        @Override
        public void changed(ObservableValue<? extends Scene> observable, Scene oldValue, Scene newValue) {
            if (newValue != null) {
                if (!project.closed) {
                    project.refreshCss();
                }
            }
        }
    }

    /**
     * Returns a new list without entries whose file is no longer a regular file; the static list
     * itself keeps them.
     */
    public static List<RecentProject> getRecentProjects() {
        List<RecentProject> list = Utils.newList();
        for (RecentProject recent : recentProjects) {
            if (recent.fxmlFile.isFile()) {
                list.add(recent);
            }
        }
        return list;
    }
    
    public ProjectWatcher getWatcher() {
        return watcher;
    }

    public static List<File> getRecentLayoutFiles() {
        List<File> list = Utils.newList();
        List<RecentProject> projects = getRecentProjects();
        for (RecentProject project : projects) {
            list.add(project.getFile());
        }
        return list;
    }

    /**
     * Compares with File.equals over the filtered list, so the path must match in the same form,
     * not merely resolve to the same canonical file.
     */
    public static RecentProject getRecentProject(File file) {
        for (RecentProject project : getRecentProjects()) {
            if (file.equals(project.getFile())) {
                return project;
            }
        }
        return null;
    }

    /**
     * RecentProject equality uses the canonical path, so any entry for the same file is replaced
     * by this instance, and its settings, at the front.
     */
    public static void setAsFirstRecentProject(RecentProject recent) {
        recentProjects.remove(recent);
        recentProjects.add(0, recent);
    }
    private ObjectProperty<EditMode> editModeProperty = new SimpleObjectProperty<>(EditMode.STATIC);

    public EditMode getEditMode() {
        return editModeProperty.getValue();
    }
    /**
     * Increased by needsRefresh each time a reload yields a new root element, so observers can
     * react to content reloads.
     */
    private LongProperty refreshCountProperty = new SimpleLongProperty(0);

    public Long getRefreshCount() {
        return refreshCountProperty.getValue();
    }
    /**
     * Last-modified time of the FXML file at load or at the last successful save; needsOverwrite
     * compares the file's current time against it.
     */
    private long timestamp;
    static final String UNTITLED_BASE = "Untitled";
    /**
     * Static counter shared by all untitled projects: the first is named "Untitled", the next
     * "Untitled 1", then "Untitled 2".
     */
    static int currentUntitled = 0;
    /**
     * Latest history transaction at the last successful save; isDirty compares it by identity.
     */
    private Transaction savedTransaction;

    /**
     * FXML has changed on disk and need to be loaded again
     *
     */
    public void needsRefresh() {
        // The selection is snapshotted and cleared before the reload, because the migration may
        // rebuild the element tree. It is restored in both branches, but the refresh count and the
        // info message only happen when the root element object actually changed.
        final SelectionContext.SelectionSnapshot snapshot = getSelection().takeSnapshot();
        getSelection().clear();
        final Element previousRoot = getScreenData().getRootElement();
        refreshContent();
        if (getScreenData().getRootElement() != previousRoot) {
            increaseRefreshCount();
            getSelection().restoreSelection(snapshot);
            Utils.printInfo(this, MessageFormat.format(Utils.getI18N().getString("project.file.refreshed.info"),
                isUntitledProject() ? getProjectName() : getProjectFxmlFile()));
        } else {
            getSelection().restoreSelection(snapshot);
        }
    }

    private void increaseRefreshCount() {
        refreshCountProperty.setValue(refreshCountProperty.getValue() + 1);
    }

    public LongProperty refreshCountProperty() {
        return refreshCountProperty;
    }

    public FxmlResourceBundle getResourceBundle() {
        return fxmlDoc.getResourceBundle();
    }

    public ClassLoader getClassLoader() {
        return fxmlDoc.getFxmlClassLoader();
    }

    public void setClassLoader(ClassLoader classLoader) {
        fxmlDoc.setFxmlClassLoader(classLoader);
    }

    public void markDirty() {
        isDirty = true;
    }

    /**
     * True when the document uses fx:copy or contains types that could not be resolved.
     * reloadWithClasspath sets the Save As flag from it.
     */
    public boolean hasUnsafeData() {
        return fxmlDoc.hasFxCopy() || !fxmlDoc.getUnknownTypes().isEmpty();
    }

    /**
     * Changing to the current mode does nothing. The new mode is stored only when migration
     * completes, and initRootNode runs in both cases. Any failure is reported through the frame's
     * message bar with the requested mode as argument.
     */
    public void setEditMode(final EditMode mode) {
        try {
            if (getEditMode() == mode) {
                // Nothing to do
                return;
            }
            try {
                Migrator.migrate(this, mode);
                editModeProperty.setValue(mode);
            } finally {
                // Re-initialize the root node whether or not the migration succeeded
                initRootNode(this);
            }
        } catch (Exception ex) {
            final Frame frame = Frame.get(this);
            frame.printWarning("messagebar.mode.switch.fail", ex, mode);
        }
    }

    /**
     * Reloads by migrating to STATIC whatever the current edit mode, without changing
     * editModeProperty. initRootNode runs even if migration fails. Failures go to the frame, or to
     * the console when the project has no frame.
     */
    private void refreshContent() {
        try {
            try {
                Migrator.migrate(this, EditMode.STATIC);
            } finally {
                initRootNode(this);
            }
        } catch (Exception ex) {
            final Frame frame = Frame.get(this);
            if (frame != null) {
                frame.printWarning("messagebar.refresh.fail", ex);
            } else {
                Utils.println("messagebar.refresh.fail", ex);
            }
        }
    }

    /**
     * Asks the watcher to check its files now rather than wait for its own schedule.
     */
    public void checkForUpdates() {
        watcher.watchNow();
    }

    public ObservableObjectValue<EditMode> editModeProperty() {
        return editModeProperty;
    }

    public ObservableBooleanValue showRimsProperty() {
        return showRimsProperty;
    }

    /**
     * Turning outlines on while sample data is shown hides the sample data and remembers it, so
     * hideOutlines can bring it back. Sequence: sample data on, showOutlines (sample off, flag
     * set), hideOutlines (sample on again, flag cleared).
     */
    public void showOutlines() {
        if (isShowSampleData()) {
            // simulate mutual exclusivity
            hideSampleData();
            sampleDataWasOn = true;
        }
        showRimsProperty.setValue(true);
    }

    public void hideOutlines() {
        showRimsProperty.setValue(false);
        if (sampleDataWasOn) {
            showSampleData();
            sampleDataWasOn = false;
        }
    }

    public boolean isShowOutlines() {
        return showRimsProperty.get();
    }

    public ObservableBooleanValue showSampleDataProperty() {
        return showSampleDataProperty;
    }

    /**
     * Hiding the outlines first may switch sample data back on through hideOutlines; the end state
     * is sample data on, outlines off, flag cleared.
     */
    public void showSampleData() {
        if (isShowOutlines()) {
            // simulate mutual exclusivity
            hideOutlines();
        }
        showSampleDataProperty.setValue(true);
        // ModelTracker applies the sample data flag to every element below the root.
        ModelTracker.showHideSampleDataRecursively(this, getScreenData().getRootElement(), true);
    }

    public void hideSampleData() {
        showSampleDataProperty.setValue(false);
        ModelTracker.showHideSampleDataRecursively(this, getScreenData().getRootElement(), false);
    }

    public boolean isShowSampleData() {
        return showSampleDataProperty.get();
    }

    /**
     * Test-only entry point: PRESERVECOPY keeps fx:copy as is, and the assertion only fires when
     * assertions are enabled.
     */
    public Project(FXMLDocument fxmlDoc, ScreenData screenData) throws IOException {
        this(fxmlDoc, screenData, ProjectOptions.PRESERVECOPY);
        assert Utils.isRunningUnitTests();
    }

    /**
     * The order matters: untitledProject and fxmlDoc must be set before createProjectName reads
     * them, and syncPI runs last, once screenData and the rest are assigned. The scene listener is
     * only created here; initRootNode attaches it to the root node.
     */
    private Project(FXMLDocument fxmlDoc, ScreenData screenData, ProjectOptions options) throws IOException {
        assert options.isInlineCopy() || Utils.isRunningUnitTests();
        selection = createSelectionContext();
        forceInlineCopy = options.isInlineCopy();
        this.fxmlDoc = fxmlDoc;
        timestamp = fxmlDoc.getFxmlFile().lastModified();
        this.screenData = screenData;
        untitledProject = options.isUntitled();
        needsSaveAs = false;
        projectName = createProjectName();

        // The watcher starts with the elements the loader read from the file.
        watcher = new ProjectWatcher(this, fxmlDoc.getLoadedElements());
        sceneListener = new SceneListener(this);
        syncPI();
    }

    public Set<String> getUnknownTypes() {
        return fxmlDoc.getUnknownTypes();
    }

    private SelectionContext createSelectionContext() {
        return SelectionContext.create(this);
    }

    /**
     * The file has changed since the project was created / loaded / saved
     */
    public boolean needsOverwrite() {
        // Strictly later than the recorded timestamp: a file that still carries the time of this
        // project's own save does not count as changed.
        return (fxmlDoc.getFxmlFile().lastModified() > timestamp);
    }

    public boolean isInlineCopyForced() {
        return forceInlineCopy;
    }

    private void syncPI() throws IOException {
        screenData.syncPI(this);
    }

    public void removeAsRecentProject() {
        recentProjects.remove(new RecentProject(getProjectFxmlFile()));
    }

    /**
     * Entry of the recent list. Identity comes from the canonical path, and it carries either the
     * UI settings map captured at close or an XmlElement of loaded settings; the other one is
     * null.
     */
    public static final class RecentProject {

        private final File fxmlFile;
        private final Map<String, Object> settings;
        private final XmlElement loadedSettings;
        /**
         * Computed once; the empty string when the file is null or cannot be resolved, so two such
         * entries compare equal.
         */
        private final String path; // serves of file ref id

        RecentProject(File fxmlFile) {
            this(fxmlFile, null, null);
        }

        private RecentProject(File fxmlFile, Map<String, Object> settings) {
            this(fxmlFile, null, settings);
        }

        private RecentProject(File fxmlFile, XmlElement loadedSettings) {
            this(fxmlFile, loadedSettings, null);
        }

        /**
         * Returns an empty string rather than throwing, for both a null file and an IOException;
         * the failure is only logged.
         */
        static String getCanonicalPath(File f) {
            if (f == null) {
                return "";
            }
            try {
                return f.getCanonicalPath();
            } catch (IOException io) {
                Utils.println("Failed to compute canonical path for " + f, io);
            }
            return "";
        }

        private RecentProject(File fxmlFile, XmlElement loadedSettings, Map<String, Object> settings) {
            this.fxmlFile = fxmlFile;
            this.settings = settings;
            this.loadedSettings = loadedSettings;
            this.path = getCanonicalPath(fxmlFile);
        }

        public File getFile() {
            return fxmlFile;
        }

        public Map<String, Object> getFrameUISettings() {
            return settings;
        }

        public XmlElement getLoadedUISettings() {
            return loadedSettings;
        }

        /**
         * Only the canonical path is compared, so two entries naming the same file through
         * different relative paths are equal and settings are ignored.
         */
        @Override
        public boolean equals(Object recentP) {
            if (this == recentP) {
                return true;
            }
            if (!(recentP instanceof RecentProject)) {
                return false;
            }
            RecentProject other = (RecentProject) recentP;
            return this.path.equals(other.path);
        }

        @Override
        public int hashCode() {
            int hash = 5;
            hash = 59 * hash + (fxmlFile != null ? fxmlFile.hashCode() : 0);
            return hash;
        }

        @Override
        public String toString() {
            return fxmlFile.getName();
        }
    }

    /**
     * Scans the whole static list, including entries whose file no longer exists, and compares raw
     * path strings, not canonical paths.
     */
    public static RecentProject getRecentProject(Project project) {
        RecentProject recent = null;
        for (RecentProject rp : recentProjects) {
            if (rp.getFile().getPath().equals(project.getProjectFxmlFile().getPath())) {
                recent = rp;
                break;
            }
        }
        return recent;
    }

    /**
     * Appends without removing an equal entry, so successive calls keep their call order.
     */
    public static void loadRecentProject(File fxmlFile, XmlElement settings) {
        RecentProject recent = new RecentProject(fxmlFile, settings);
        recentProjects.add(recent);
    }

    /**
     * Listeners are told about the CSS change first; then ModelTracker refreshes everything
     * contained under the current root element.
     */
    public void refreshCss() {
        notifyEventListeners(new ProjectEvent(this, ProjectEvent.Type.CSS_CHANGED));
        final Element rootElement = getScreenData().getRootElement();
        ModelTracker.refreshContained(rootElement, this);
    }

    /**
     * Test helper: the third ScreenData argument is null and the background is set to white.
     */
    private static ScreenData newScreenData(Tab rootTab, Element rootElement) {
        assert Utils.isRunningUnitTests() : "This method is for tests only";
        final ScreenData sd = new ScreenData(rootTab, rootElement, null);
        sd.setBackgroundColor(Color.WHITE);
        return sd;
    }

    /**
     * Create a new FXML with a Parent root. The project &amp; root are not
     * attached to the scene graph.
     *
     * @param fxmlFile FXML file that the project will wrap
     * @param root a non-attached root Parent
     * @return the new project
     */
    public static Project create(File fxmlFile, Parent root) {
        assert Utils.isRunningUnitTests() : "This method is for tests only - it does not initializes the model correctly";
        return create(fxmlFile, null, root);
    }

    /**
     * Create a new FXML with an existing Tab used as the root. The project &amp;
     * Tab are not attached to the scene graph.
     *
     * @param fxmlFile FXML file that the project will wrap
     * @param root a non-attached root Tab
     * @return the new project
     */
    public static Project create(File fxmlFile, Tab root) {
        assert Utils.isRunningUnitTests() : "This method is for tests only - it does not initializes the model correctly";
        return create(fxmlFile, root, root.getContent());
    }

    /**
     * Refuses an existing file, creates it empty, wraps rootNode as a user-defined element, then
     * saves once so the file holds real FXML. Any IOException is logged and rethrown as a
     * RuntimeException.
     */
    private static Project create(File fxmlFile, Tab rootTab, Node rootNode) {
        assert rootNode != null;
        assert rootTab == null || rootTab.getContent() == rootNode;
        assert Utils.isRunningUnitTests() : "This method is for tests only - it does not initializes the model correctly";

        if (fxmlFile.exists()) {
            throw new IllegalArgumentException("File already exists: " + fxmlFile);
        }
        try {
            IoUtilities.createNewFile(fxmlFile);
            final FXMLDocument fxmlDoc = FXMLDocument.of(fxmlFile);
            Element rootElement = Element.create(rootNode, true/*user defined*/);
            final Project project = finish(fxmlDoc, newScreenData(rootTab, rootElement), ProjectOptions.DEFAULT);
            project.save();
            return project;
        } catch (IOException ex) {
            Utils.println("Create " + fxmlFile, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Create a new FXML from a Template.
     *
     * @param fxmlFile FXML file that the project will wrap
     * @param type template type
     * @return the new project
     */
    public static Project create(File fxmlFile, Template type) throws IOException {
        // Checked before the template runs, so an existing document is never overwritten.
        if (fxmlFile.exists()) {
            throw new IllegalArgumentException("File already exists: " + fxmlFile);
        }
        return create(type, fxmlFile, ProjectOptions.DEFAULT);
    }

    /**
     * Create a new untitled FXML from a Template, backed by a temporary file.
     *
     * @param type template type
     * @return the new project
     */
    public static Project create(Template type) {
        // The temporary file is removed when the JVM exits. UNTITLED gives the project an
        // "Untitled" name and keeps it out of projectHandles until saveAs.
        try {
            File fxmlFile = File.createTempFile("scenebuilder", ".fxml");
            fxmlFile.deleteOnExit();
            final Project proj = create(type, fxmlFile, ProjectOptions.UNTITLED);
            return proj;
        } catch (IOException ex) {
            Utils.println("Create " + type, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * The template writes the file, which is then loaded like any document from disk.
     */
    private static Project create(Template type, File fxmlFile, ProjectOptions options) {
        try {
            type.generate(fxmlFile);
            final Project project = forFxml(fxmlFile, options, null);
            return project;
        } catch (IOException ex) {
            Utils.println("Create " + fxmlFile, ex);
            throw new RuntimeException(ex);
        }
    }

    public static Project forFxml(File fxmlFile) throws IOException {
        return forFxml(fxmlFile, ProjectOptions.DEFAULT, null);
    }

    public static Project forFxml(File fxmlFile, ClassLoader classLoader) throws IOException {
        return forFxml(fxmlFile, ProjectOptions.DEFAULT, classLoader);
    }

    public static Project forFxml(File fxmlFile, boolean inlineCopy) throws IOException {
        assert Utils.isRunningUnitTests() : "Method reserved for tests!";
        // A false inlineCopy maps to PRESERVECOPY, which the private constructor accepts only
        // while unit tests run.
        return forFxml(fxmlFile, inlineCopy ? ProjectOptions.DEFAULT : ProjectOptions.PRESERVECOPY, null);
    }

    /**
     * An already open project for the same File is returned as is, without applying options or
     * classLoader. Otherwise the document is read in STATIC mode and passed to finish; load errors
     * are logged and rethrown unchanged.
     */
    private static Project forFxml(File fxmlFile, ProjectOptions options, ClassLoader classLoader) throws IOException {
        for (Project ph : projectHandles.keySet()) {
            if (fxmlFile.equals(ph.getProjectFxmlFile())) {
                return ph;
            }
        }
        try {

            final FXMLDocument doc = FXMLDocument.of(fxmlFile);
            if (classLoader != null) {
                // classLoader must be set before instantiating LoadFxml
                doc.setFxmlClassLoader(classLoader);
            }
            final LoadFxml loader = new LoadFxml(doc, EditMode.STATIC);
            final ScreenData screenData = loader.loadScreenData();
            return finish(doc, screenData, options);
        } catch (IOException io) {
            Utils.println("Failed to load " + fxmlFile, io);
            throw io;
        } catch (RuntimeException r) {
            Utils.println("Failed to load " + fxmlFile, r);
            throw r;
        }
    }

    /**
     * Same lookup as forFxml, but returns null instead of loading.
     */
    public static Project findFor(File fxmlFile) {
        for (Project ph : projectHandles.keySet()) {
            if (fxmlFile.equals(ph.getProjectFxmlFile())) {
                return ph;
            }
        }
        return null;
    }

    /**
     * Reload from disk oldProject.getProjectFxmlFile() by carefully cloning the
     * previous state which is then closed.
     *
     * @param oldProject the Project to close
     * @return the new Project which is opened
     */
    static Project reload(Project oldProject) throws IOException {
        // The new screen data is loaded before the old project is closed, so a failing load leaves
        // the old project open. Closing first removes it from projectHandles, letting finish
        // register the new one. sampleDataWasOn is copied last because showOutlines and
        // showSampleData change it.
        final FXMLDocument doc = FXMLDocument.of(oldProject.getProjectFxmlFile());
        final LoadFxml loader = new LoadFxml(doc, EditMode.STATIC);
        final ScreenData screenData = loader.loadScreenData();
        oldProject.close();
        final Project project = finish(doc, screenData, oldProject.forceInlineCopy ? ProjectOptions.DEFAULT : ProjectOptions.PRESERVECOPY);
        if (oldProject.isShowOutlines()) {
            project.showOutlines();
        }
        if (oldProject.isShowSampleData()) {
            project.showSampleData();
        }
        project.sampleDataWasOn = oldProject.sampleDataWasOn;
        return project;
    }

    /**
     * The previous catalog stops being watched, the new one is set, and the content is reloaded so
     * texts resolve through it; the new file is then watched. isDirty ends true when the file
     * changed. Examples: a to null gives true from the first block; a to a gives false; null to
     * null leaves it untouched.
     */
    public void setI18nCatalogFile(File f) throws IOException {
        final File previous = getResourceBundle().getI18nCatalogFile();
        if (previous != null) {
            watcher.remove(previous);
            isDirty = !previous.equals(f);
        }
        getResourceBundle().setI18nCatalogFile(f);
        needsRefresh();
        if (f != null) {
            watcher.addI18nFile(f);
            isDirty = !f.equals(previous);
        }
    }

    public File getI18nCatalogFile() {
        return getResourceBundle().getI18nCatalogFile();
    }

    /**
     * Order matters: the root node is hooked first; the controller-class listener is installed
     * before setControllerClass so it resolves currentClass; the source folder is discovered
     * afterwards. Titled projects are registered only after ModelTracker has the project, and load
     * errors are added last as warnings.
     */
    private static Project finish(FXMLDocument doc, ScreenData screenData, ProjectOptions options) throws IOException {
        final Project project = new Project(doc, screenData, options);
        initRootNode(project);
        project.getScreenData().controllerClassProperty().addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue prop, String oldValue, String newValue) {
                // The previous class file stops being watched before any match is made. A null or
                // empty name leaves currentClass null; otherwise the first discovered class whose
                // name matches exactly is used and its file watched.
                if (project.currentClass != null) {
                    project.getWatcher().remove(project.currentClass.getFile());
                }
                project.currentClass = null;
                if (newValue == null || newValue.length() == 0) {
                    return;
                }
                for (FXMLControllerClass fxmlClass : project.getFXMLControllerClasses()) {
                    if (fxmlClass.getClassName().equals(newValue)) {
                        project.currentClass = fxmlClass;
                        project.getWatcher().addControllerClass(project.currentClass.getFile());
                        break;
                    }
                }
            }
        });
        project.getScreenData().setControllerClass(doc.getControllerClass());
        project.setSourceDir(FXMLControllerClass.discoverSourceDir(project));
        // When the file uses fx:copy and inline copies are forced, the content is reloaded, Save
        // As becomes required, and a notice is added to the document's messages.
        if (doc.hasFxCopy() && project.isInlineCopyForced()) {
            project.needsRefresh();
            project.setSaveAsNeeded(true);
            doc.addMessageTitle(Utils.getI18N().getString("project.file.fxcopy.inlined"));
        }

        final File catalogFile = doc.getResourceBundle().getI18nCatalogFile();
        if (catalogFile != null) {
            project.getWatcher().addI18nFile(catalogFile);
        }

        ModelTracker.projectLoaded(project);
        // BELOW Perform initialization tasks that need a valid instance of project
        // such as registration or firing events.
        if (!project.isUntitledProject()) {
            // The Project itself is weakly reachable by this collection.
            projectHandles.put(project, null);
        }
        project.addWarningMessages(doc.getErrorMessages());
        return project;
    }

    /**
     * The root node's properties keep a weak reference to the owning project under the
     * SceneListener class name. The scene listener is added only when that mark is missing or
     * names another project, and CSS is refreshed immediately when the root is already in a scene.
     */
    private static void initRootNode(Project project) {
        final Parent root = (Parent) project.getScreenData().getRootElement().getNode();
        if (root instanceof Parent) {
            FocusHelper.keepTraversabilityInside(root);
        }
        if (root instanceof Node) {
            final Object listener = root.getProperties().get(SceneListener.class.getName());
            assert !Utils.assertionsEnabled || listener == null;
            // Register the scene listener only once per project
            if (!(listener instanceof Reference) || ((Reference) listener).get() != project) {
                if (root.getScene() != null) {
                    project.refreshCss();
                }
                root.getProperties().put(SceneListener.class.getName(), new WeakReference<>(project));
                root.sceneProperty().addListener(new WeakChangeListener<Scene>(project.sceneListener));
            }
        }
        // The current root gets LOCK_SEL set to TRUE; ChangeRootAction sets it back to FALSE on
        // the root it replaces.
        DesignData.LOCK_SEL.set(project.getScreenData().getRootElement().getNode(), Boolean.TRUE);
    }

    public void close() {
        close(Collections.<String, Object>emptyMap());
    }

    /**
     * The recent entry is built first, while the file and settings are still at hand.
     * Unregistering and the closed flag change under the same lock disposeAll uses. Untitled
     * projects only drop their entry; titled ones go to the front, and the list is cut back to
     * eight by removing index 8 repeatedly.
     */
    public void close(Map<String, Object> uiSettings) {
        // Take snapshot of existing settings
        final RecentProject recent = new RecentProject(getProjectFxmlFile(), uiSettings);
        ModelTracker.projectClosed(this);
        CssUtils.projectClosed(this);
        synchronized (projectHandles) {
            projectHandles.remove(this);
            closed = true;
        }
        selection.clear();
        history.reset();
        watcher.close();
        transactionManager.close();
        // Setup recent project entry
        recentProjects.remove(recent);
        if (!isUntitledProject()) {
            // Use the one built with inserted settings.
            recentProjects.add(0, recent);
        }
        while (recentProjects.size() > 8) {
            recentProjects.remove(8);
        }
        messages.clear();
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * After this, findFor returns null and forFxml loads a fresh project even for files that are
     * still open.
     */
    @KeepUnused
    public static void disposeAll() {
        synchronized (projectHandles) {
            projectHandles.clear();
        }
    }

    public ScreenData getScreenData() {
        return screenData;
    }

    public SelectionContext getSelection() {
        return selection;
    }

    public String getProjectName() {
        return projectName;
    }

    /**
     * Increments the static counter on every untitled name: 0 gives "Untitled", then 1 gives
     * "Untitled 1". A titled project takes the file's name, for example "Main.fxml".
     */
    private String createProjectName() {
        if (isUntitledProject()) {
            final String id = currentUntitled == 0 ? "" : " " + currentUntitled;
            currentUntitled++;
            return UNTITLED_BASE + id;
        } else {
            return fxmlDoc.getFxmlFile().getName();
        }
    }

    public boolean isUntitledProject() {
        return untitledProject;
    }

    public boolean isSaveAsNeeded() {
        return needsSaveAs;
    }

    public void setSaveAsNeeded(boolean needsSaveAs) {
        this.needsSaveAs = needsSaveAs;
    }

    public File getProjectFxmlFile() {
        return fxmlDoc.getFxmlFile();
    }

    /**
     * saveStart is skipped when the watcher already needs a resync; in that case resyncMasterFxml
     * runs after writing. saveEnd runs in the finally block even when the save fails, and the
     * timestamp is only updated after a successful write.
     */
    public void save() throws IOException {
        try {
            if (watcher.needsResync() == false) {
                watcher.saveStart();
            }
            save(fxmlDoc.getFxmlFile());
            if (watcher.needsResync()) {
                watcher.resyncMasterFxml();
            }
            timestamp = fxmlDoc.getFxmlFile().lastModified();
        } finally {
            watcher.saveEnd();
        }
    }

    /**
     * Compares transactions by identity. After saving at transaction T5, a new edit T6 makes the
     * project dirty even if markDirty was never called.
     */
    public boolean isDirty() {
        return (savedTransaction != history.getLatestTransaction()) || isDirty;
    }

    /**
     * Serialises the root element to FXML text and writes it as UTF-8; the saved transaction and
     * the cleared flag are recorded only after the write succeeds. IOException, runtime exceptions
     * and errors pass through unchanged, and any other exception is wrapped in an IOException
     * naming the project file.
     */
    private void save(File fxmlFile) throws IOException {
        try {

            final Element fxmlContent = getScreenData().getRootElement();
            final SaveFxml saveFxml = new SaveFxml(this, fxmlContent, fxmlFile);
            final String content = saveFxml.save();
            IoUtilities.saveUTF8(fxmlFile, content);
            savedTransaction = history.getLatestTransaction();
            isDirty = false;
        } catch (IOException ioe) {
            throw ioe;
        } catch (RuntimeException r) {
            throw r;
        } catch (Error e) {
            throw e;
        } catch (Exception x) {
            throw new IOException("Failed to save project to '" + getProjectFxmlFile() + "'", x);
        }
    }

    /**
     * Saving to its own file is a plain save. A file already open in another project is refused.
     * Otherwise the project is written, retargeted and registered, so an untitled project becomes
     * findable by its new file. Its recent entry is appended at the end rather than put first.
     */
    public void saveAs(File fxmlFile) throws IOException {
        if (getProjectFxmlFile().equals(fxmlFile)) {
            save();
            setSaveAsNeeded(false);
            return;
        } else if (findFor(fxmlFile) != null) {
            throw new IOException("FXML File already edited: " + fxmlFile);
        }
        save(fxmlFile);
        watcher.saveAs(fxmlFile);
        projectHandles.put(this, null);
        fxmlDoc.savedAs(fxmlFile);
        setSaveAsNeeded(false);
        projectName = fxmlFile.getName();
        untitledProject = false;
        timestamp = fxmlFile.lastModified();
        final RecentProject recent = new RecentProject(fxmlFile);
        recentProjects.remove(recent);
        recentProjects.add(recent);
    }

    /**
     * Created on first use under the project lock; the assertion checks that the manager belongs
     * to this project.
     */
    public synchronized TransactionManager getTransactionManager() {
        if (transactionManager == null) {
            transactionManager = new TransactionManager(this, history);
        }
        assert transactionManager.getProject() == this;
        return transactionManager;
    }

    public UndoHistory getUndoHistory() {
        return history;
    }

    @Override
    public String toString() {
        return "Project[" + getProjectName() + " " + getProjectFxmlFile() + "]";
    }

    public void addProjectEventListener(ProjectEventListener l) {
        listeners.add(l);
    }

    public void removeProjectEventListener(ProjectEventListener l) {
        listeners.remove(l);
    }

    public void notifyEventListeners(ProjectEvent e) {
        // make safe copy because we are iterating over listeners and 
        // may concurrently try to add / remove one 
        final List<ProjectEventListener> safeListeners = Utils.newList(listeners);
        for (ProjectEventListener l : safeListeners) {
            l.handleProjectEvent(e);
        }
    }

    /**
     * Undoable swap of the author stylesheet list: apply installs the new list and reverse the old
     * one. Both remove repeats, keeping first occurrences, so [a.css, b.css, a.css] becomes
     * [a.css, b.css], and then CSS is refreshed.
     */
    private class UpdateStylesheetsAction extends AbstractAction {

        private final List<File> oldStylesheets;
        private final List<File> newStylesheets;

        UpdateStylesheetsAction(List<File> oldStylesheets, List<File> newStylesheets) {
            this.oldStylesheets = oldStylesheets;
            this.newStylesheets = newStylesheets;
        }

        @Override
        public Element getElement() {
            return Project.this.getScreenData().getRootElement();
        }

        @Override
        public void apply() throws Exception {
            doIt(newStylesheets);
        }

        @Override
        public void reverse() throws Exception {
            doIt(oldStylesheets);
        }

        @Override
        public Object getTarget() {
            return null;
        }

        private void doIt(List<File> cp) {
            final List<File> copy = new ArrayList<File>();
            for (File f : cp) {
                if (!copy.contains(f)) {
                    copy.add(f); //dont add twice the same css file.
                }
            }
            Project.this.getScreenData().setAuthorCss(getProject(), copy);
            Project.this.refreshCss();
        }
    }

    /**
     * Builds a SaveFxml only to read its fx:id map, so the map is recomputed on each call.
     */
    public Map<String, List<Object>> lookupAllFxIds() {
        final SaveFxml save = new SaveFxml(this);
        final Map<String, List<Object>> fxIdMap = save.getFxIdMap();
        return fxIdMap;
    }

    /**
     * An fx:id that is not in the map gives an empty list, never null.
     */
    public List<Object> lookupFxId(String id) {
        final Map<String, List<Object>> fxIdMap = lookupAllFxIds();
        final List<Object> objs = fxIdMap.get(id);
        return objs == null ? Collections.<Object>emptyList() : objs;
    }

    public List<File> getStylesheets() {
        return screenData.getAuthorCss();
    }

    /**
     * A null list clears the stylesheets. Each path is resolved against the FXML file, so
     * "style.css" becomes style.css in the document's folder. The old list is copied before the
     * change, and the transaction is closed in finally even if registering throws.
     */
    public void setStylesheets(List<File> cssList) {
        if (cssList == null) {
            cssList = Collections.emptyList();
        }
        final List<File> absolutes = new ArrayList<File>();
        for (File css : cssList) {
            absolutes.add(Utils.getAbsoluteFile(getProjectFxmlFile(), css.getPath()));
        }
        final List<File> oldStylesheets = new ArrayList<File>(getScreenData().getAuthorCss());
        final Transaction t = getTransactionManager().create("transaction.update.stylesheets");
        try {
            t.register(new UpdateStylesheetsAction(oldStylesheets, absolutes));
        } finally {
            t.close();
        }
    }

    public List<ComponentReference> lookupComponentReferences(Object component) {
        assert component != null;
        assert ComponentDictionary.lookupDefinition(component.getClass()) != null;
        throw new UnsupportedOperationException("To be implemented...");
    }

    /**
     * Matches by identity. A matching path is recorded and its subtree skipped; other nodes are
     * descended into, so a component reachable along several paths yields several entries.
     */
    public List<ComponentPath> lookupComponentPath(final Object component) {
        final List<ComponentPath> found = Utils.<ComponentPath>newList();
        final Utils.ComponentVisitor visitor = new Utils.ComponentVisitor() {
            @Override
            public Utils.Visit visit(Project project, ComponentPath path) {
                if (path.getTargetChild() == component) {
                    found.add(path);
                    return Utils.Visit.SKIP;
                } else {
                    return Utils.Visit.DESCEND;
                }
            }
        };
        Utils.visit(this, getRootPath(), visitor);
        return found;
    }

    /**
     * Without a parent, only a Node or Tab root can be user-defined, decided by
     * AbstractElement.mustIgnore; any other child returns false once assertions are off. With a
     * parent, the answer comes from ModelTracker for that parent, child property and child.
     */
    public boolean isComponentUserDefined(ComponentReference componentReference) {
        final Object child = componentReference.getChildComponent();
        final Object parent = componentReference.getParentComponent();
        if (parent == null) {
            if (child instanceof Node || child instanceof Tab) {
                return !AbstractElement.mustIgnore(child);
            } else {
                assert false : "isComponentUserDefined: don't know how to handle null parent with " + child;
                assert false : "isComponentUserDefined: don't know how to handle " + componentReference;
                return false;
            }
        } else {
            Prop prop = componentReference.getChildProp();
            assert prop != null : "isComponentUserDefined: don't know how to handle null Prop in " + componentReference;
            return ModelTracker.isUserDefined(parent, prop, child);
        }
    }

    public boolean isNodeUserDefined(Node node) {
        assert node != null;

        return !AbstractElement.mustIgnore(node);
    }

    /**
     * Returns the node of the element StageUtils finds enclosing the given node, which may be the
     * node itself or an ancestor under the project root.
     */
    public Node findEnclosingNodeComponent(Node node) {
        assert node != null;
        assert Utils.isDescendantOf(getRootComponent(), node);
        assert Element.forNode(getRootComponent()) != null;
        Element enclosingElement = StageUtils.getActorFor(node);
        assert enclosingElement != null;
        return enclosingElement.getNode();
    }

    public Node getRootComponent() {
        return getScreenData().getRootElement().getNode();
    }

    public ComponentPath getRootPath() {
        return ComponentPath.root(getRootComponent());
    }

    public boolean isProjectDisplayed() {
        return getRootComponent().getScene() != null;
    }

    /**
     * An empty classpath needs a refresh only when a class loader is still set; a non-empty one
     * always does when no loader exists. Otherwise the answer is whether it differs from the
     * recorded classpath. Example: [a.jar] against a recorded [a.jar] with a loader gives false.
     */
    public boolean needsRefreshFor(final List<File> classpath) {
        if (classpath.isEmpty()) {
            return getClassLoader() != null;
        }

        if (getClassLoader() == null) {
            return true;
        }

        return !classpath.equals(getScreenData().getClasspath());
    }

    public boolean hasUnknownTypes() {
        return !getUnknownTypes().isEmpty();
    }

    public boolean hasCustomTypes() {
        return getClassLoader() != null || hasUnknownTypes();
    }

    /**
     * Returns false only when there is nothing to load or unload. It marks the project dirty only
     * if the classpath changed, yet still records it, swaps or clears the class loader, reloads
     * and recomputes the Save As flag.
     */
    public boolean reloadWithClasspath(final List<File> classpath) {
        if (classpath.isEmpty() && getClassLoader() == null) {
            return false;
        }

        if (!classpath.equals(getScreenData().getClasspath())) {
            markDirty();
        }
        getScreenData().classpathLoaded(this, classpath);
        if (!classpath.isEmpty()) {
            setClassLoader(Utils.newClassLoader(classpath));
        } else {
            setClassLoader(null);
        }
        needsRefresh();
        setSaveAsNeeded(hasUnsafeData());
        return true;
    }

    /**
     * Each setting is copied only when this project lacks it. A class loader comes with its
     * classpath; otherwise an empty classpath is filled from the other project. Stylesheets go
     * through setStylesheets, so that copy is undoable. Every copy marks the project dirty.
     */
    public void importPreviewSettingsFrom(final Project project) {
        if (getClassLoader() == null && project.getClassLoader() != null) {
            setClassLoader(project.getClassLoader());
            getScreenData().classpathLoaded(this, project.getScreenData().getClasspath());
            markDirty();
        } else if (getScreenData().getClasspath().isEmpty()) {
            getScreenData().classpathLoaded(this, project.getScreenData().getClasspath());
            markDirty();
        }

        if (getScreenData().isBackgroundColorNull() && !project.getScreenData().isBackgroundColorNull()) {
            getScreenData().setBackgroundColor(project.getScreenData().getBackgroundColor());
            markDirty();
        }

        if (getScreenData().getAuthorCss().isEmpty()) {
            setStylesheets(project.getScreenData().getAuthorCss());
            markDirty();
        }
    }

    /**
     * Undoable root swap that refers to the nodes through Handles. It is static, so it reaches the
     * project through its transaction manager, and it asks for the selection to be cleared and the
     * project refreshed after it runs.
     */
    private static final class ChangeRootAction extends AbstractAction {

        private final Handle<Node> oldroot;
        private final Handle<Node> newroot;

        public ChangeRootAction(Node oldroot, Node newroot) {
            this.oldroot = Handle.make(oldroot);
            this.newroot = Handle.make(newroot);
        }

        @Override
        public Object getTarget() {
            return null;
        }

        @Override
        public Element getElement() {
            // NOT ASSOCIATED TO OLDROOT!
            return Element.forNode(newroot.get());
        }

        @Override
        public void apply() throws Exception {
            // The outgoing root loses its LOCK_SEL mark before the new root element is installed;
            // reverse does the same for the other node.
            DesignData.LOCK_SEL.set(oldroot.get(), Boolean.FALSE);
            getTransactionManager().getProject().screenData.impl_changeRootElement(Element.forNode(newroot.get()));
        }

        @Override
        public void reverse() throws Exception {
            DesignData.LOCK_SEL.set(newroot.get(), Boolean.FALSE);
            getTransactionManager().getProject().screenData.impl_changeRootElement(Element.forNode(oldroot.get()));
        }

        @Override
        public boolean needsSelectionCleared() {
            return true;
        }

        @Override
        public boolean needsProjectRefresh() {
            return true;
        }
    }

    /**
     * Changes nothing: on apply and reverse it prints the object's persistence items and identity
     * hash to the console.
     */
    private static final class DebugModelAction extends AbstractAction {

        private final Handle<Object> object;

        public DebugModelAction(Object obj) {
            this.object = Handle.make(obj);
        }

        @Override
        public Object getTarget() {
            return null;
        }

        @Override
        public Element getElement() {
            return null;
        }

        @Override
        public void apply() throws Exception {
            Utils.println("Apply: " + object.get() + " has: " + Model.get(object.get()).getPersistenceItems());
            Utils.println("Apply: " + object.get() + ": " + System.identityHashCode(object.get()));
        }

        @Override
        public void reverse() throws Exception {
            Utils.println("Reverse: " + object.get() + " has: " + Model.get(object.get()).getPersistenceItems());
            Utils.println("Reverse: " + object.get() + ": " + System.identityHashCode(object.get()));
        }
    }

    /**
     * Runs inside the caller's transaction. A root tab's content is switched first, then the new
     * root's X and Y positions are unset. The root swap is registered last, taking the old root
     * from getRootComponent before the swap happens.
     */
    private void changeRoot(Transaction transaction, Node newRoot) {
        // Put the new root into the root tab, drop its position, then swap the root element
        final Tab rootTab = screenData.getRootTab();
        if (rootTab != null) {
            transaction.setProperty(screenData.getRootElement(), rootTab, PropUtils.Tab_CONTENT, newRoot, null);
        }
        NodePosition.unsetX(Element.forNode(newRoot), newRoot, transaction);
        NodePosition.unsetY(Element.forNode(newRoot), newRoot, transaction);
        transaction.register(new ChangeRootAction(getRootComponent(), newRoot));
    }

    /**
     * The selection is cleared first. The layout bounds are read before constraints are removed
     * and the node leaves its parent, so the resize keeps the size it had on screen. For example,
     * an 80 by 25 button inside a VBox becomes an 80 by 25 root.
     */
    public void setAsRoot(Transaction transaction, final ComponentPath currentNewRootParentPath, final ComponentReference newRootRef) {
        getSelection().clear();

        final Object newRootObj = newRootRef.getChildComponent();
        assert newRootObj instanceof Node;
        final Node newRoot = (Node) newRootObj;
        final Object currentNewRootParent = currentNewRootParentPath.getTargetChild();
        final ContainerComponentDefinition parentDef = ComponentDictionary.lookupContainerDefinition(currentNewRootParent.getClass());
        final ContainerComponentDefinition newdef = ComponentDictionary.lookupContainerDefinition(newRoot.getClass());
        final Bounds b = newRoot.getLayoutBounds();
        // Detach layout constraints before removing the node from its parent
        final Element newRootElement = Element.forNode(newRoot);
        for (PropUtils.LayoutConstraint<?> c : PropUtils.LayoutConstraint.getConstraints(newRoot)) {
            transaction.removeLayoutConstraintFor(newRootElement, newRoot, c);
        }
        parentDef.removeChild(currentNewRootParent, newRootObj, transaction);
        // Keep the previous layout size as explicit sizing
        newdef.resize(newRoot, b.getWidth(), b.getHeight(), transaction);
        changeRoot(transaction, newRoot);
    }

    // Folders of the older file layout, where a project was a folder: they sit in the folder that
    // holds the document and are made when first asked for.

    /** The folder that holds the document. */
    public File getProjectDir() {
        // The absolute form is taken first, because a relative "a.fxml" has no parent otherwise.
        return getProjectFxmlFile().getAbsoluteFile().getParentFile();
    }

    /** The folder the project's images, media and components are copied to. */
    public File getAssetsDir() {
        return projectFolder(getProjectDir(), "assets");
    }

    /** The folder of the imported components, inside the assets folder. */
    public File getComponentsDir() {
        return projectFolder(getAssetsDir(), "components");
    }

    /** The source folder: the controller's source folder when one was found, else src beside the document. */
    public File getSrcDir() {
        // When no controller source folder was found, asking creates a src folder beside the
        // document as a side effect.
        return (getSourceDir() != null) ? getSourceDir() : projectFolder(getProjectDir(), "src");
    }

    /** The folder the imported jars are copied to. */
    public File getLibDir() {
        return projectFolder(getProjectDir(), "lib");
    }

    /** The folder deleted project files are moved to. */
    public File getTrashDir() {
        return projectFolder(getProjectDir(), "trash");
    }

    /** The folder in which exported artifacts are built. */
    public File getProjectStagingDir() {
        return projectFolder(getProjectDir(), "staging");
    }

    /**
     * Creates the folder and its parents on demand. A failure is only logged, and the File is
     * returned anyway.
     */
    private static File projectFolder(File parent, String name) {
        final File dir = new File(parent, name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Utils.println("Could not create folder " + dir);
        }
        return dir;
    }

    // Services of the script and behavior model (script/Scripts, binding/ATBinding,
    // importer/UserLibImporter, ComponentImporter), each made when first asked for.

    private com.oracle.javafx.authoring.script.Scripts scripts;
    private com.oracle.javafx.authoring.importer.UserLibImporter userLibImporter;
    private ComponentImporter componentImporter;
    private com.oracle.javafx.authoring.binding.ATBinding bindings;

    /**
     * The project of the element's root: the one stored on the root's node, else the open document whose root it is;
     * null when there is none.
     */
    public static Project forElement(Element element) {
        // The lookup through AbstractProject is tried first. Otherwise open frames are scanned for
        // a project whose root element is the element's root, compared by identity.
        final AbstractProject project = AbstractProject.forElement(element);
        if (project instanceof Project) {
            return (Project) project;
        }
        for (Frame frame : Frame.getFrames()) {
            if (frame.getProject() != null && frame.getProject().getScreenData().getRootElement() == element.getRootElement()) {
                return frame.getProject();
            }
        }
        return null;
    }

    /** The scripts (behavior prototypes) of the project, loaded from its source folder. */
    @Override
    public synchronized com.oracle.javafx.authoring.script.Scripts getScripts() {
        // Built once from getSrcDir, which may create the src folder; later changes to the source
        // folder do not affect the cached instance.
        if (scripts == null) {
            scripts = com.oracle.javafx.authoring.script.Scripts.make(getSrcDir());
        }
        return scripts;
    }

    /** The importer of the user's jars and classes into the project. */
    public synchronized com.oracle.javafx.authoring.importer.UserLibImporter getUserLibImporter() {
        // Made once per project under the project lock, like the other lazily created services
        // below.
        if (userLibImporter == null) {
            userLibImporter = com.oracle.javafx.authoring.importer.UserLibImporter.make(this);
        }
        return userLibImporter;
    }

    /** The importer of packaged components into the project. */
    public synchronized ComponentImporter getComponentImporter() {
        if (componentImporter == null) {
            componentImporter = new ComponentImporter(this);
        }
        return componentImporter;
    }

    private IsolationContext isolation;

    /** The isolation of one element of the project for editing (runtime/ElementTree, ElementTreeNode). */
    public synchronized IsolationContext getIsolation() {
        // Created on first use; IsolationContext.create takes no project argument.
        if (isolation == null) {
            isolation = IsolationContext.create();
        }
        return isolation;
    }

    /** The bindings between the properties of the project's elements and behaviors. */
    public synchronized com.oracle.javafx.authoring.binding.ATBinding getBindings() {
        if (bindings == null) {
            bindings = new com.oracle.javafx.authoring.binding.ATBinding(this);
        }
        return bindings;
    }

    // Project folders of the older layout (ToolRepository, export): a folder holds one document,
    // named after the folder.

    /**
     * The project of the document in projectDir (projectDir/name-of-the-folder.fxml): with create,
     * a new empty document made there; else the document already there.
     */
    public static Project make(File projectDir, boolean create) throws IOException {
        // The file is named after the folder: /work/Shop gives /work/Shop/Shop.fxml. With create,
        // an existing file makes the template path throw IllegalArgumentException.
        final File fxmlFile = new File(projectDir, projectDir.getName() + ".fxml");
        return create ? create(fxmlFile, Template.EMPTY_FXML) : forFxml(fxmlFile);
    }

    /** When the project was last brought up to date by an export; 0: not since it last failed. */
    private long lastUpdateTime;

    public void setLastUpdateTime(long time) {
        lastUpdateTime = time;
    }
}
