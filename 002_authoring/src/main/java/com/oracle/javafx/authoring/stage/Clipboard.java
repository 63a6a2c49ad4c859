package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.runtime.Behavior;
import com.oracle.javafx.authoring.runtime.Element;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Java implementation of clipboard. Notice this is not the NSPasteboard and Java's
 * SystemClipboard, which are different things and not synchronized at all.
 */
public class Clipboard {

    /** The single instance of this class. */
    private static final Clipboard INSTANCE = new Clipboard();

    /**
     * The current data (clipboard contents) or {@code null} if the clipboard is empty. The data
     * can be a single element or multiple.
     */
    @Nullable
    private Data contents;

    private Clipboard() {
    }

    /**
     * Returns the instance of this class.
     *
     * @return The clipboard.
     */
    @Nonnull
    public static Clipboard get() {
        return INSTANCE;
    }

    /**
     * Does this clipboard have any contents? It has contents once they have been set and not
     * cleared since.
     *
     * @return True if this clipboard has some contents, false if it's empty.
     */
    public boolean hasContents() {
        // Contents set with both lists null still count as contents here, while hasElements and
        // hasBehaviors both report false.
        return contents != null;
    }

    /**
     * Copies the given contents into the clipboard. Notice the previous contents are overwritten
     * by the given ones.
     *
     * @param projectDir the javafx authoring project dir
     * @param elements a list of elements or null
     * @param behaviors a list of behaviors or null
     */
    public void setContents(File projectDir, List<? extends Element> elements,
            List<? extends Behavior> behaviors) {
        // The lists are stored as given, not copied, so later changes by the caller show up in the
        // clipboard.
        this.contents = new Data(projectDir, elements, behaviors);
    }

    /**
     * Clears any content from this clipboard.
     */
    public void clear() {
        contents = null;
    }

    /**
     * Returns an (immutable) list of elements held by this clipboard, if any. If the clipboard
     * does not contain any elements, returns an empty list.
     *
     * @return List of clipboard elements (immutable), or empty list.
     */
    public List<? extends Element> getElements() {
        // Guarding with hasElements means a null or empty list comes back as the shared empty
        // list.
        if (hasElements()) {
            // This is a read-only view, not a snapshot: changes to the stored list remain visible
            // through it.
            return Collections.unmodifiableList(contents.elements);
        }
        return Collections.emptyList();
    }

    /**
     * Returns an (immutable) list of behaviors held by this clipboard, if any. If the clipboard
     * does not contain any behaviors, returns an empty list.
     *
     * @return List of clipboard behaviors (immutable) or empty list.
     */
    public List<? extends Behavior> getBehaviors() {
        if (hasBehaviors()) {
            return Collections.unmodifiableList(contents.behaviors);
        }
        return Collections.emptyList();
    }

    /**
     * Returns the project dir.
     *
     * @return The project dir.
     */
    public File getProjectDir() {
        // Returns null when the clipboard is empty; otherwise it gives the directory passed to
        // setContents, which may itself be null.
        return (contents != null ? contents.projectDir : null);
    }

    /**
     * Does this clipboard have any elements? Only true if there is a non-empty list of elements.
     *
     * @return True if clipboard has elements, false otherwise.
     */
    public boolean hasElements() {
        return (contents != null && contents.elements != null && contents.elements.size() > 0);
    }

    /**
     * Does this clipboard have any behaviors? Only true if there is a non-empty list of
     * behaviors.
     *
     * @return True if clipboard has behaviors, false otherwise.
     */
    public boolean hasBehaviors() {
        return (contents != null && contents.behaviors != null && contents.behaviors.size() > 0);
    }

    /**
     * An internal data structure that stores the clipboard data in a composite form, i.e.,
     * clipboard data can contain multiple contents. Either list may be null.
     */
    static class Data {

        /** The elements stored. */
        private final List<? extends Element> elements;
        /** The behaviors stored. */
        private final List<? extends Behavior> behaviors;
        /** The project dir from where elements come from. */
        private File projectDir;

        public Data(File projectDir, List<? extends Element> elements,
                List<? extends Behavior> behaviors) {
            this.projectDir = projectDir;
            this.elements = elements;
            this.behaviors = behaviors;
        }
    }

}
