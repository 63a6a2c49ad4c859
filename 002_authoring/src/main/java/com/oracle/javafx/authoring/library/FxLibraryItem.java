/*
 * Library items backed by a JavaFX class name, made through a fluent, self-typed XBuilder. By
 * default getObject creates a new instance of the named class by reflection; the nested Factory
 * replaces that with a call to a javafx.util.Builder. Dragging an item produces an
 * FxItemTransferable that shows the item's icon as its preview and calls getObject for its data.
 * The transferable here is always tagged with the effect MIME type, whatever class the item names.
 */
package com.oracle.javafx.authoring.library;

import com.oracle.javafx.authoring.KeepUnused;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.controls.Transferable;
import com.oracle.javafx.authoring.util.Utils;

import javafx.scene.Node;
import javafx.util.Builder;

/*
 * Library item backed by a JavaFX class, instantiated by class name.
 */

public class FxLibraryItem extends LibraryItem {

    private final String className;

    public static final String EFFECT_MIME_TYPE = "application/fx-effect";

    protected FxLibraryItem(IconFactory iconFactory,
            String displayName, String hint, String className) {
        super(iconFactory, displayName, hint);
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    protected static class XBuilder<B extends XBuilder<B>> extends LibraryItem.XBuilder<B> {

        protected String className;

        public B className(String className) {
            this.className = className;
            return self();
        }

        public FxLibraryItem build() {
            return new FxLibraryItem(iconFactory, displayName, hint, className);
        }
    }

    public static XBuilder<?> create() {
        return new XBuilder();
    }

    /**
     * Final with a private constructor, so instances only come from create2() and its builder
     * chain.
     */
    public static final class Factory<T> extends FxLibraryItem {

        private final Builder<T> builder;

        private Factory(IconFactory iconFactory,
                String displayName, String hint, String className, Builder<T> builder) {
            super(iconFactory, displayName, hint, className);
            this.builder = builder;
        }

        public Builder<T> getBuilder() {
            return builder;
        }

        public static class XBuilder<T, B extends Factory.XBuilder<T, B>>
                extends FxLibraryItem.XBuilder<B> {

            private Builder<T> builder;

            private XBuilder() {
            }

            public B builder(Builder<T> builder) {
                this.builder = builder;
                return self();
            }

            @Override
            public Factory<T> build() {
                return new Factory<T>(iconFactory, displayName,
                        hint, className, builder);
            }
        }

        @KeepUnused
        public static <T> XBuilder<T, ?> create2() {
            return new XBuilder();
        }

        @Override
        public Object getObject() {
            // Each call builds a new object through the stored builder; the class name is kept for
            // display but is not used here.
            return builder.build();
        }
    }

    public static class FxItemTransferable extends Transferable {

        FxLibraryItem item;

        public FxLibraryItem getItem() {
            return item;
        }

        public void setItem(FxLibraryItem item) {
            this.item = item;
        }

        @Override
        public Node createVisual() {
            // The item must have been set first; the preview is the item's icon, not an instance
            // of the class.
            return item.getIcon();
        }

        @Override
        public Object getData() {
            Object obj = getItem().getObject();
            return obj;
        }
    }

    /**
     * Loads the class by name and calls its no-argument constructor, for example
     * javafx.scene.effect.DropShadow gives a new DropShadow; any Throwable, such as an unknown
     * class or a failing constructor, is logged and turns into null, so callers must handle null.
     */
    public Object getObject() {
        try {
            Class<?> template = Class.forName(getClassName());
            Object newInstance = template.newInstance();
            return newInstance;
        } catch (Throwable ex) {
            Utils.println("Could not get new instance of " + getClassName(), ex);
            return null;
        }
    }

    @Override
    public Transferable createTransferable(Project project) {
        FxItemTransferable fxTransferable =
                new FxItemTransferable();
        fxTransferable.setItem(this);
        // No project is stored, because getObject needs only the class name.
        fxTransferable.setMimeType(EFFECT_MIME_TYPE);

        return fxTransferable;
    }
}
