/*
 * Copies design components to the system clipboard and reads them back through a cache. setContent
 * marshals the components into a serializable bundle together with their bounds. It places that
 * bundle on the clipboard along with the serialized text, an optional image and a fresh random
 * UUID tag. The nested cache keeps the last bundle and its tag, and reads the clipboard again only
 * when the tag is missing or differs. It also keeps the unmarshalled objects for one project. All
 * state is static and the class is not meant to be instantiated.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.runtime.SerializedComponents;
import com.oracle.javafx.authoring.util.SerializableBounds;
import com.oracle.javafx.authoring.util.Utils;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javafx.geometry.BoundingBox;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;

public class ClipboardController {
    /**
     * Custom formats for the serialized text, the component bundle and its UUID tag.
     */
    private static final DataFormat FXML_DATA_FORMAT = new DataFormat("text/fxml", "com.oracle.javafx.fxml");
    private static final DataFormat SB_DATA_FORMAT = new DataFormat("application/javafx-scenebuilder", "com.oracle.javafx.scenebuilder");
    private static final DataFormat SB_UUID_FORMAT = new DataFormat("application/javafx-scenebuilder-uuid", "com.oracle.javafx.scenebuilder.uuid");
    
    /**
     * All the cache state below mirrors what was last read from or written to this one clipboard.
     */
    private static final Clipboard clipboard = Clipboard.getSystemClipboard();
    
    private ClipboardController() {
        assert false; // prevent instantiation
    }
    
    /**
     * True only when a bundle is present and its serialized form is non-empty; the bundle is read
     * through the cache.
     */
    public static boolean hasSBContent() {
        final SBContent content = clipboard.hasContent(SB_DATA_FORMAT)? getSBContent(): null;        
        return content != null && content.getSerializedComponents() != null && !content.getSerializedComponents().getSerializedForm().isEmpty();
    }   
    
    private static SBContent getSBContent() {
        final SBContent content = ClipboardCache.getContent();
        return content; 
    }    
    
    /*
     * We cache the result of the demarshalling of the clipboard. We set a new UUID each time SBContent is put into the clipboard.
     * If the UUIDs do not match, we are dealing with an external SBContent object and keep
     * it around in order to make sure the cached objects does not change because we check each time if the UUIDs are still good.  
     */
    private static class ClipboardCache {
        /**
         * Project the cached objects were unmarshalled for; getComponents compares it by identity.
         */
        private final Project project;
        private final List<Object> cachedObjects;
        
        private ClipboardCache(Project project, List<Object> cachedObjects) {
            this.project = project;
            this.cachedObjects = cachedObjects;
        }

        /**
         * Last unmarshalled objects, last bundle and its tag; invalidate clears all three
         * together.
         */
        private static ClipboardCache cached = null;
        private static UUID uuid = null;
        private static SBContent sbContent = null;

        private static UUID getClipboardUUID() {
            final UUID clipboardUuid = clipboard.hasContent(SB_UUID_FORMAT) ? (UUID) clipboard.getContent(SB_UUID_FORMAT) : null;
            return clipboardUuid;
        }
        
        private static SBContent getContent() {
            final UUID clipboardUuid = getClipboardUUID();
            // The clipboard is read again when any cached piece is missing or the tag changed, for
            // example after another copy. Content without a tag is therefore reread on every call.
            // The old unmarshalled objects are dropped because they belong to the previous bundle.
            if (uuid == null || sbContent == null || clipboardUuid == null || !uuid.equals(clipboardUuid)) {
                sbContent = (SBContent) clipboard.getContent(SB_DATA_FORMAT);
                uuid = clipboardUuid;
                cached = null;
            }
            return sbContent;
        }
        /**
         * Unmarshals once per bundle and project, and asking with a different project replaces the
         * cache. It needs bundle content on the clipboard, which hasSBContent checks.
         */
        private static List<Object> getComponents(Project project) {
            final SBContent content = getContent();
            if (cached == null || cached.project != project) {
                cached = new ClipboardCache(project, content.getSerializedComponents().unmarshall(project));
            }
            return cached.cachedObjects;
        }
        private static void invalidate() {
            cached = null;
            uuid = null;
            sbContent = null;
        }
        /**
         * Registers the bundle as current under a new random tag. setContent puts the same tag on
         * the clipboard, so the next getContent can reuse the bundle without reading it again.
         */
        private static UUID makeUIDFor(SBContent content) {
            sbContent = content;
            uuid = UUID.randomUUID();
            return uuid;
        }
    }    
    
    public static List<Object> getCachedComponents(Project project) {
        return ClipboardCache.getComponents(project);
    }
    
    /**
     * These getters read through the cache and expect bundle content to be present.
     */
    public static SerializedComponents getSerializedComponents() {
        return getSBContent().getSerializedComponents();
    }
    
    public static List<SerializableBounds> getSerializedBounds() {
        return getSBContent().getSerializedBounds();
    }
    
    public static SerializableBounds getSelectionBounds() {
        return getSBContent().getSelectionBounds();
    }

    private static final BoundingBox NOBOUNDS = new BoundingBox(0,0,0,0);
    public static void setContent(Project project, List<? extends Object> components,
            List<SerializableBounds> originalBounds, SerializableBounds selectionBounds) {
        // The old cache is cleared before marshalling; the new bundle is registered by makeUIDFor
        // just before the clipboard is set.
        ClipboardCache.invalidate();

        // These checks run only with assertions on: each object must be a known component, and
        // Node components need selection bounds.
        if (Utils.assertionsEnabled) {
            for(Object o : components) {
                assert ComponentDictionary.lookupDefinition(o.getClass(), false)!=null : o + " is not a component!";
                assert !(o instanceof Node) || selectionBounds != null;
            }
        }
        
        // Null arguments become an empty list and a zero-size box at the origin, so the bundle
        // never holds null bounds.
        if (originalBounds == null) { originalBounds = Collections.emptyList(); }
        if (selectionBounds == null) { selectionBounds = new SerializableBounds(NOBOUNDS); }
        
        final SerializedComponents serializedComponents = SerializedComponents.marshall(project.getProjectFxmlFile(), project.getClassLoader(), components);
        final SBContent sbContent = new SBContent(serializedComponents, originalBounds, selectionBounds);
        final String stringContent = serializedComponents.getSerializedForm();
        Image imageContent = null;
        // An image is offered only for a single component whose definition lists the image format;
        // copying two components puts no image.
        if (components.size() == 1) {
            final Object component = components.get(0);
            ComponentDefinition definition = ComponentDictionary.lookupDefinition(component.getClass());
            List<DataFormat> formats = definition.getClipboardDataFormat();
            if (formats != null && formats.contains(DataFormat.IMAGE)) {
                imageContent = (javafx.scene.image.Image) definition.getClipboardData(component, DataFormat.IMAGE);
            }
        }
        
        final ClipboardContent cc = new ClipboardContent(); 
        cc.put(SB_DATA_FORMAT, sbContent);
        cc.put(FXML_DATA_FORMAT, stringContent);
        // The same text goes under the text format and as a plain string, so other applications
        // can paste it.
        cc.putString(stringContent);
        if (imageContent != null)
        {
            cc.putImage(imageContent);
        }
        // The tag stored here is the one the cache now holds for this bundle, so reads right after
        // this copy hit the cache.
        cc.put(SB_UUID_FORMAT, ClipboardCache.makeUIDFor(sbContent));
        
        clipboard.setContent(cc);
    }
    

    // Helper class to pack all required information into a single entry.
    private static class SBContent implements Serializable {
        
        private static final long serialVersionUID = 663718649908123L;

        private SerializedComponents serializedComponents;
        private List<SerializableBounds> serializedBounds;
        private SerializableBounds selectionBounds;
        
        SBContent(
                SerializedComponents serializedComponents,
                List<SerializableBounds> serializedBounds,
                SerializableBounds selectionBounds) {

            this.serializedComponents = serializedComponents;
            this.serializedBounds = serializedBounds;
            this.selectionBounds = selectionBounds;
        }

        SerializedComponents getSerializedComponents() {
            return serializedComponents;
        }

        List<SerializableBounds> getSerializedBounds() {
            return serializedBounds;
        }

        SerializableBounds getSelectionBounds() {
            return selectionBounds;
        }

        @Override
        public String toString() {
            // Renders the bounds as a markup comment followed by the serialized components.
            return "<!-- Selection: " + selectionBounds + " Bounds: "
                    + getSerializedBounds() + " -->\n" + serializedComponents;
        }
    }

}
