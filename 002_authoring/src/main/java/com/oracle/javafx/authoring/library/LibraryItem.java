package com.oracle.javafx.authoring.library;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.controls.Transferable;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/*
 * An entry of the library: a name, a hint and an icon, and the payload it inserts or drags.
 */

public class LibraryItem {

    /**
     * Icons are asked for as a 16 x 16 box.
     */
    private static final double ICON_SIZE = 16.0;

    /**
     * Null means the item has no icon. The builder leaves it null unless iconImage is called.
     */
    private final IconFactory iconFactory;
    private final String displayName;
    private final String hint;

    protected LibraryItem(IconFactory iconFactory, String displayName, String hint) {
        this.iconFactory = iconFactory;
        this.displayName = displayName;
        this.hint = hint;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHint() {
        return hint;
    }

    /**
     * A new icon node on each call, or null when the item has no icon.
     */
    public Node getIcon() {
        // A new node on each call, since a JavaFX node can sit under only one parent.
        return iconFactory == null ? null : iconFactory.makeIcon(ICON_SIZE, ICON_SIZE);
    }

    /**
     * The payload that inserting or dragging this item carries; null here, since a plain item
     * (such as a category) inserts nothing. Subclasses override it.
     */
    public Transferable createTransferable(Project project) {
        return null;
    }

    /**
     * Base of the self-typed builder chain of the library items.
     */
    public static class XBuilder<B extends XBuilder<B>> {

        protected IconFactory iconFactory;
        protected String displayName;
        protected String hint;

        public B displayName(String displayName) {
            this.displayName = displayName;
            return self();
        }

        /**
         * The icon is the image, scaled to the size asked for.
         */
        public B iconImage(final Image image) {
            // The factory captures the image. Every icon made from it is a new ImageView sharing
            // that one Image.
            this.iconFactory = new IconFactory() {
                @Override
                public Node makeIcon(double w, double h) {
                    ImageView view = new ImageView(image);
                    view.setFitWidth(w);
                    view.setFitHeight(h);
                    // The image fits inside w x h with its ratio kept, for example a 32 x 16 image
                    // at 16 x 16 shows as 16 x 8.
                    view.setPreserveRatio(true);
                    return view;
                }
            };
            return self();
        }

        @SuppressWarnings("unchecked")
        protected B self() {
            // Unchecked because of erasure. A builder declared with the wrong B fails with a
            // ClassCastException at the caller.
            return (B) this;
        }
    }
}
