/*
 * A component item whose builder must be a NodeElementBuilder and whose MIME type is fixed to the
 * element type. The builder is held twice, once in the superclass as a ComponentBuilder and once
 * here with the narrower type, so the overridden getBuilder returns a NodeElementBuilder without a
 * cast. Drags produce an ElementItemTransferable, a distinct subclass with the same behaviour as
 * its parent.
 */
package com.oracle.javafx.authoring.library;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.controls.Transferable;

public class ElementLibraryItem extends ComponentLibraryItem {

    private final NodeElementBuilder builder;

    public static final String ELEMENT_MIME_TYPE = "application/fx-actor";

    protected ElementLibraryItem(
            IconFactory iconFactory,
            String displayName, String hint, String className,
            NodeElementBuilder builder,
            String mimeType) {
        super(iconFactory, displayName, hint, className, builder, mimeType);
        // The assert is only checked when assertions are enabled; with them off, a different MIME
        // type would still reach the superclass field.
        assert ELEMENT_MIME_TYPE.equals(mimeType);
        this.builder = builder;
    }

    @Override
    public NodeElementBuilder getBuilder() {
        return builder;
    }

    protected static class XBuilder<B extends XBuilder<B>> extends ComponentLibraryItem.XBuilder<B> {

        /**
         * Setting the type here means a builder chain that never calls mimeType(...) still
         * produces an element item.
         */
        protected XBuilder() {
            this.mimeType = ELEMENT_MIME_TYPE;
        }

        @Override
        public B builder(ComponentBuilder builder) {
            // With assertions off, a builder of another kind passes here and only fails later,
            // with a ClassCastException in getBuilder when build() runs.
            assert builder instanceof NodeElementBuilder;
            this.builder = builder;
            return self();
        }

        @Override
        public B mimeType(String mimeType) {
            assert ELEMENT_MIME_TYPE.equals(mimeType);
            this.mimeType = mimeType;
            return self();
        }

        protected NodeElementBuilder getBuilder() {
            return (NodeElementBuilder) builder;
        }

        @Override
        public ElementLibraryItem build() {
            // The element MIME type is passed directly instead of the mimeType field, so the built
            // item always carries it.
            return new ElementLibraryItem(iconFactory, displayName, hint,
                    className, getBuilder(), ELEMENT_MIME_TYPE);
        }
    }

    public static XBuilder<?> create() {
        return new XBuilder();
    }

    public static class ElementItemTransferable extends ComponentItemTransferable {
    }

    @Override
    public Transferable createTransferable(Project project) {
        // Same steps as the superclass, but producing the element subclass of the transferable.
        ElementItemTransferable elementTransferable = new ElementItemTransferable();
        elementTransferable.setProject(project);
        elementTransferable.setItem(this);
        elementTransferable.setMimeType(getMimeType());
        return elementTransferable;
    }
}
