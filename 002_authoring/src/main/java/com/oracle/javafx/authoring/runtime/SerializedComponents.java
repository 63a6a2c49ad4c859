/*
 * Turns a list of live model objects into FXML text and back, for copying and duplicating objects
 * between projects. marshall puts the originals in an FxDefineElement on an empty group root named
 * "sb-clipboard" and registers each one as a nested object. Unless it is duplicating, it saves
 * that tree and loads it once more so the text comes from a full load/save, then saves it again.
 * unmarshall loads the text against a target file, resource bundle and class loader, finds the
 * define element on the loaded root, and returns its content. duplicateObjects runs marshall and
 * then unmarshall on the same project.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.CoverageCritical;
import com.oracle.javafx.authoring.KeepUnused;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.persist.FxmlResourceBundle;
import com.oracle.javafx.authoring.persist.LoadFxml;
import com.oracle.javafx.authoring.persist.SaveFxml;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.GroupBuilder;
import javafx.scene.Node;
import javafx.util.Builder;

@CoverageCritical
public final class SerializedComponents implements Serializable {

    private static final long serialVersionUID = 632596142795427L;

    /**
     * FXML text; unmarshall asserts that it starts with the UTF-8 XML declaration and contains the
     * JavaFX FXML namespace.
     */
    private String serializedForm;
    /**
     * FXML file the objects were marshalled from; when no target file is given, its parent
     * directory becomes the load location.
     */
    private File sourceFile;

    private SerializedComponents() {
        this(null, null);
    }
    
    public SerializedComponents(String serializedForm, File sourceFile) {
        this.serializedForm = serializedForm;
        this.sourceFile = sourceFile;
    }

    /**
     * Uses the destination project's FXML file, resource bundle and class loader as the load
     * context.
     */
    public List<Object> unmarshall(Project destination) {
        return unmarshall(destination.getProjectFxmlFile(),
                destination.getResourceBundle(), destination.getClassLoader());
    }

    public List<Object> unmarshall(final File targetProjectFile,
            final ResourceBundle targetResources, final ClassLoader targetClassLoader) {

        // First, load the doc back
        final Element copied
                = unmarshall(sourceFile, targetProjectFile, targetResources, targetClassLoader, serializedForm);

        // Takes the first FxDefineElement among the root's local items, which marshall placed
        // there; if there is none, next() throws NoSuchElementException.
        final FxDefineElement items =
                Utils.filter(ModelPropertyList.get(copied.bean()).getLocalItems(), FxDefineElement.class).iterator().next();
        // Each content entry must pair with one contained object, in the same count.
        assert items.getContent().size() == items.getContainedObjects().size();

        return Utils.newList(items.getContent());
    }

    public String getSerializedForm() {
        return this.serializedForm;
    }

    @Override
    public String toString() {
        return serializedForm;
    }

    private static String toString(Element element) {
        final SaveFxml save = new SaveFxml(null, element);
        final String text = save.save();

        return text;
    }

    /**
     * Load location: the target file's absolute URL if there is one, else the original file's
     * parent directory, else null. For example, with no target and an original of /p/a.fxml,
     * relative references resolve against /p/.
     */
    private static Element unmarshall(File originalFxmlFile, File targetFxmlFile,
            ResourceBundle targetResources, ClassLoader targetClassLoader, String serializedForm) {

        // These preconditions are checked only when assertions are enabled.
        assert (serializedForm != null && !serializedForm.isEmpty());
        assert (serializedForm.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
        assert (serializedForm.contains("http://javafx.com/fxml"));

        final String text = serializedForm;

        try {
            final URL location = targetFxmlFile != null ? targetFxmlFile.getAbsoluteFile().toURI().toURL()
                    : (originalFxmlFile != null ? originalFxmlFile.getParentFile().toURI().toURL() : null);
            final LoadFxml load = new LoadFxml(text, location, targetResources, targetClassLoader);
            final Element copy = load.loadElement(false);

            return copy;
        } catch (Exception e) {
            // Logs the failure, then rethrows it unchecked so callers see a RuntimeException.
            Utils.println("Could not load duplicated object", e);
            throw wrapExceptionIfNeeded(e);
        }
    }

    /**
     * A RuntimeException comes back as is. A checked exception leaves this method as a
     * RuntimeException that wraps it, with the message "Failed to duplicate object".
     */
    private static RuntimeException wrapExceptionIfNeeded(Exception e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException)e;
        }
        throw new RuntimeException("Failed to duplicate object", e);
    }

    public static SerializedComponents marshall(Project source, List<?> originals) {
        return marshall(source, originals, false);
    }

    private static SerializedComponents marshall(Project source, List<?> originals, boolean duplicate) {
        return marshall(source.getProjectFxmlFile(), source.getClassLoader(), originals, duplicate);
    }

    public static SerializedComponents marshall(File sourceFile, ClassLoader classLoader, List<?> originals) {
        return marshall(sourceFile, classLoader, originals, false);
    }

    /**
     * Test helper: with duplicate set to true, the text is saved straight from the built tree and
     * skips the normalising reload.
     */
    @KeepUnused
    public static String toString(Project project, List<?> objects) {
        assert Utils.isRunningUnitTests();
        return marshall(project.getProjectFxmlFile(), project.getClassLoader(), objects, true).getSerializedForm();
    }

    private static SerializedComponents marshall(File sourceFile, ClassLoader targetClassLoader, List<?> originals, boolean duplicate) {

        // Ensure that none of the originals is an element
        assert (originals != null);
        // The originals must be plain objects, not authoring elements.
        assert (!Utils.filter(originals, AbstractElement.class).iterator().hasNext());

        Element root; // what will be returned as a root element
        // Throwaway group root; its node hosts the define element that owns the copied objects.
        root = ModelTracker.createEmpty(GroupBuilder.create(), "sb-clipboard");
        final Node group = root.getNode();
        final ObservableList<Object> toCopy = FXCollections.observableArrayList();
        toCopy.setAll(originals);
        final FxDefineElement define = new FxDefineElement(toCopy, group);
        ModelTracker.addDefineElement(group, define);

        // Setup object model for FX Nested
        for (Object obj : originals) {
            // Registers each original as a nested object of the define list, in list order.
            ModelTracker.addNestedObject(toCopy, obj);
        }
        // The define element must report exactly the originals, in the same order.
        assert (define.getContainedObjects().equals(originals)) : define.getContainedObjects() + " != " + originals;

        // normalize the serialization by full load / save
        if (!duplicate) {
            // Reloads the saved text against the source file with a new FxmlResourceBundle, so the
            // stored text is the output of a full load/save.
            root = unmarshall(sourceFile, sourceFile, new FxmlResourceBundle(), targetClassLoader, toString(root));
        }

        // Keeps sourceFile so that a later unmarshall without a target file can still resolve
        // locations.
        return new SerializedComponents(toString(root), sourceFile);
    }

    /**
     * Marshalls without the reload pass, then loads the text straight back into the same project,
     * which yields new instances.
     */
    public static List<Object> duplicateObjects(Project source, List<?> originals) {
        return marshall(source, originals, true).unmarshall(source);
    }

    @KeepUnused
    public static Element unmarshallSingleElement(Project destination, SerializedComponents serialized) {
        List<Object> copy = serialized.unmarshall(destination);
        assert (copy.size() == 1);
        Object obj = copy.get(0);
        assert (obj instanceof Node);
        Element res = Element.forNode((Node)obj);
        assert (res != null);
        return res;
    }

    @SuppressWarnings("unused")
    private static List<Element> unmarshallMultipleElement(Project destination, SerializedComponents serialized) {
        List<Object> copy = serialized.unmarshall(destination);
        List<Element> res = new ArrayList<>(copy.size());
        for (Object obj : copy) {
            assert (obj instanceof Node);
            Element e = Element.forNode((Node) obj);
            assert (e != null);
            res.add(e);
        }
        return res;
    }
}
