/*
 * A library item that carries a ComponentBuilder and a drag MIME type, made through a fluent
 * XBuilder that collects the fields before build() creates the item. When a drag starts,
 * createTransferable wraps the item and the current project into a ComponentItemTransferable. That
 * transferable asks the item's builder for a preview node through createVisual and for the real
 * component through build, passing both the same project. The item's MIME type is copied onto the
 * transferable, so a tab, tooltip, menu or table column can be told apart from other components by
 * type alone.
 */
package com.oracle.javafx.authoring.library;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.controls.Transferable;
import com.oracle.javafx.authoring.util.Utils;

import javafx.scene.Node;

/*
 * Superclass for component library items.
 */

public class ComponentLibraryItem extends FxLibraryItem {

    private final ComponentBuilder builder;
    private final String mimeType;

    // Dedicated MimeType for TAB Container and for TAB component
    public static final String TAB_MIME_TYPE = "application/fx-tab";

    // Dedicated MimeType for Tooltip
    public static final String TOOLTIP_MIME_TYPE = "application/fx-tooltip";

    // Dedicated MimeType for ContextMenu
    public static final String CONTEXT_MENU_MIME_TYPE = "application/fx-context-menu";

    // Dedicated MimeType for MenuItem
    public static final String MENU_ITEM_MIME_TYPE = "application/fx-menu-item";

    // Dedicated MimeType for Menu
    public static final String MENU_MIME_TYPE = "application/fx-menu";

    // Dedicated MimeType for TableColumn-like
    public static final String TABLE_COLUMN_MIME_TYPE = "application/fx-table-column";

    protected ComponentLibraryItem(IconFactory iconFactory,
            String displayName, String hint, String className,
            ComponentBuilder builder, String mimeType) {
        super(iconFactory, displayName, hint, className);
        this.builder = builder;
        this.mimeType = mimeType;
    }

    public ComponentBuilder getBuilder() {
        return builder;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * The self-referencing type B lets setters inherited from the superclass builders return the
     * most derived builder, so a chain such as className(...).builder(...).mimeType(...) keeps its
     * type in every subclass.
     */
    protected static class XBuilder<B extends XBuilder<B>> extends FxLibraryItem.XBuilder<B> {

        protected ComponentBuilder builder;
        protected String mimeType;

        public B builder(ComponentBuilder builder) {
            this.builder = builder;
            return self();
        }

        public B mimeType(String mimeType) {
            this.mimeType = mimeType;
            return self();
        }

        @Override
        public ComponentLibraryItem build() {
            return new ComponentLibraryItem(iconFactory, displayName, hint,
                    className, builder, mimeType);
        }
    }

    public static XBuilder<?> create() {
        return new XBuilder();
    }

    public static class ComponentItemTransferable extends FxItemTransferable {

        Project project;

        @Override
        public Node createVisual() {
            // Each call builds a new preview node from the item's builder using the stored
            // project, so setProject must have been called first; the node is drawn at 0.7 opacity
            // and set not to block the mouse.
            Node node = ((ComponentLibraryItem) getItem()).getBuilder().createVisual(project);
            node.setOpacity(0.7f);
            Utils.setBlocksMouse(node, false);
            return node;
        }

        @Override
        public Object getData() {
            // Each call runs the builder again, so two calls give two separate components built
            // against the same project.
            Object component = ((ComponentLibraryItem) getItem()).newComponent(project);
            return component;
        }

        public Project getProject() {
            return project;
        }

        public void setProject(Project project) {
            this.project = project;
        }
    }

    @Override
    public Transferable createTransferable(Project project) {
        // The transferable keeps a reference to this item rather than a copy of its builder, so
        // its later createVisual and getData calls go through this item's getBuilder.
        ComponentItemTransferable componentTransferable =
                new ComponentItemTransferable();
        componentTransferable.setProject(project);
        componentTransferable.setItem(this);
        componentTransferable.setMimeType(getMimeType());
        return componentTransferable;
    }

    private Object newComponent(Project project) {
        return getBuilder().build(project);
    }
}
