/*
 * Builds an in-memory XML tree that mirrors an FXML document while the loader reports what it
 * reads through LoadListener callbacks; XmlAstTree can later write that tree back out as text.
 * Each begin callback pushes a Context onto the contexts stack. Attribute and comment callbacks go
 * to the top context, which records them on its element. endElement pops the context, stores the
 * loaded object on its element, and then either hands that element to the new top as a child or
 * makes it the root when the stack is empty. Processing instructions, and comments read while no
 * element is open, are collected in headers, and finished() wraps root and headers in an
 * XmlAstTree.
 */
package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.util.Utils;
import javafx.fxml.LoadListener;

import java.util.List;

/**
 * FxmlAstLoadListener is a LoadListener that builds an AST
 * of the FXML file being loaded.
 */
public final class FxmlAstLoadListener implements LoadListener {
    /**
     * Stack of open element contexts; the last entry belongs to the innermost element that is
     * still open.
     */
    private final List<Context> contexts = Utils.newList();
    /**
     * Import and language instructions, plus comments seen outside any element, in the order they
     * were read; they are written before the root element.
     */
    private final List<XmlAstHeader> headers = Utils.newList();

    //
    // XmlAst types
    //

    public static class XmlAstAttribute implements XmlAstWritable {
        public final String name;
        public final String value;
        /**
         * Stays null until setReferencedValue is called; that method is package-private, so only
         * code in this package can set it.
         */
        private Object referencedValue; // e.g a Color or Number value

        /**
         * Returns true when the attribute value is a "$" reference
         */
        public boolean isReference() {
            // A single leading "$" marks a reference, while "$$" is an escaped literal dollar:
            // "$fill" is a reference, but "$$5" is not.
            return value.startsWith("$") && !value.startsWith("$$");
        }

        /**
         * Returns the referenced ID of the attribute, or null if not a reference
         */
        public String getReferencedId() {
            // Drops only the leading "$": "$fill" gives "fill", while "$$5" and "red" give null.
            return isReference() ? value.substring(1) : null;
        }

        /**
         * Sets the value referenced by this attribute
         */
        void setReferencedValue(Object value) {
            this.referencedValue = value;
        }

        /**
         * Returns the value referenced by this attribute
         */
        public Object getReferencedValue() {
            return referencedValue;
        }

        public XmlAstAttribute(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public StringBuilder write(StringBuilder sb) {
            return sb.append(name).append('=').append('"').append(SaveFxml.escapeSpecials(value)).append('"');
        }

        @Override
        public String toString() {
            return write(new StringBuilder()).toString();
        }
    }

    /**
     * Holds an internal attribute (the kind the Context docs describe as fx:id="foo"); its value
     * is never read as a reference.
     */
    public static class XmlAstFxAttribute extends XmlAstAttribute {
        public XmlAstFxAttribute(String name, String value) {
            super(name, value);
        }

        @Override
        public boolean isReference() {
            return false; // never treated as a reference
        }
    }

    /**
     * Holds an event handler attribute; a leading "$" in its value is not read as a reference.
     */
    public static class XmlAstEventHandler extends XmlAstAttribute {
        public XmlAstEventHandler(String name, String value) {
            super(name, value);
        }

        @Override
        public boolean isReference() {
            return false; // never treated as a reference
        }
    }

    public static class XmlAstStaticAttribute extends XmlAstAttribute {
        public final Class<?> type;

        /**
         * The stored name gets the declaring class's simple name as a prefix, so "rowIndex" with
         * GridPane becomes "GridPane.rowIndex"; the class itself is also kept in type.
         */
        public XmlAstStaticAttribute(String name, Class<?> type, String value) {
            super(type.getSimpleName() + "." + name, value);
            this.type = type;
        }
    }

    /**
     * Holds a static attribute whose owning class was not resolved; the name is kept exactly as
     * read, with no class prefix added.
     */
    public static class XmlAstUnknownStaticAttribute extends XmlAstAttribute {
        public XmlAstUnknownStaticAttribute(String name, String value) {
            super(name, value);
        }
    }

    /**
     * Anything that can append its own XML text to a builder and return that same builder for
     * chaining.
     */
    public interface XmlAstWritable {
        public StringBuilder write(StringBuilder sb);
    }

    /**
     * An item that can appear before the root element; writeHeader appends its text there.
     */
    public interface XmlAstHeader {
        public String getValue();

        public StringBuilder writeHeader(StringBuilder sb);
    }

    /**
     * A node that can sit among an element's children and may carry an fx id.
     */
    public abstract static class XmlAstItem implements XmlAstWritable {
        protected XmlAstItem() {
            // avoid default visibility constructor
        }

        @Override
        public abstract StringBuilder write(StringBuilder sb);

        public abstract String getFxId();

        /**
         * Null-tolerant helper that returns null for a null item instead of throwing.
         */
        public static String getFxId(XmlAstItem item) {
            return item == null ? null : item.getFxId();
        }
    }

    /**
     * A comment that can be either a child of an element or a header before the root.
     */
    public static class XmlAstComment extends XmlAstItem implements XmlAstHeader {
        public final String comment;
        public XmlAstComment(String comment) {
            this.comment = comment;
        }

        @Override
        public String getValue() {
            return comment;
        }

        @Override
        public String getFxId() {
            return null;
        }

        @Override
        public StringBuilder write(StringBuilder sb) {
            // As a child, the comment is framed by SaveFxml.NOFORMATMARKER and REFORMATMARKER
            // lines; as a header, only writeHeader runs, so no markers are written.
            sb.append(SaveFxml.NOFORMATMARKER).append('\n');
            writeHeader(sb);
            return sb.append(SaveFxml.REFORMATMARKER).append('\n');
        }

        @Override
        public StringBuilder writeHeader(StringBuilder sb) {
            return sb.append("<!--").append(getValue()).append("-->\n");
        }

        @Override
        public String toString() {
            return SaveFxml.indent(write(new StringBuilder()).toString());
        }
    }

    /**
     * A processing instruction kept as its raw value; each subclass supplies the target name it
     * writes.
     */
    public static abstract class XmlAstPI implements XmlAstHeader {
        public final String value;
        public XmlAstPI(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return value;
        }

        public abstract StringBuilder writeHeader(StringBuilder sb);

        @Override
        public String toString() {
            return writeHeader(new StringBuilder()).toString();
        }
    }

    public static class XmlAstImportPI extends XmlAstPI {
        public XmlAstImportPI(String value) {
            super(value);
        }

        @Override
        public StringBuilder writeHeader(StringBuilder sb) {
            // For example, the value "javafx.scene.control.*" is written as <?import
            // javafx.scene.control.*?> after escaping.
            return sb.append("<?import ").append(SaveFxml.escapeSpecials(getValue())).append("?>\n");
        }
    }

    public static class XmlAstLanguagePI extends XmlAstPI {
        public XmlAstLanguagePI(String value) {
            super(value);
        }

        @Override
        public StringBuilder writeHeader(StringBuilder sb) {
            return sb.append("<?language ").append(SaveFxml.escapeSpecials(getValue())).append("?>\n");
        }
    }

    public abstract static class XmlAstBaseElement extends XmlAstItem {
        public final String name;
        /**
         * Attributes are kept in the order they were read; the list is package-visible so
         * XmlAstTree.write can insert the namespace attribute into it.
         */
        final List<XmlAstAttribute> attributes = Utils.newList();

        public XmlAstBaseElement(String name) {
            this.name = name;
        }

        @Override
        public String getFxId() {
            // Returns the value of the first internal attribute named SaveFxml.FX_ID; ordinary
            // attributes with that name are not considered, and null means the element has no id.
            for (XmlAstFxAttribute attr : Utils.filter(attributes, XmlAstFxAttribute.class)) {
                if (SaveFxml.FX_ID.equals(attr.name)) {
                    return attr.value;
                }
            }
            return null;
        }

        void addAttribute(String attr, Class<?> type, String value) {
            // A null type means a plain property attribute; a non-null type makes a static
            // attribute whose name gets the class prefix.
            if (type == null) {
                attributes.add(new XmlAstAttribute(attr, value));
            } else {
                attributes.add(new XmlAstStaticAttribute(attr, type, value));
            }
        }

        void addInternalAttribute(String attr, String value) {
            attributes.add(new XmlAstFxAttribute(attr, value));
        }

        void addUnknownStaticAttribute(String attr, String value) {
            attributes.add(new XmlAstUnknownStaticAttribute(attr, value));
        }

        void addEventHandler(String attr, String value) {
            attributes.add(new XmlAstEventHandler(attr, value));
        }

        /**
         * Receives the object the loader produced for this element when the element closes.
         */
        abstract void end(Object bean);

        /**
         * Writes "<name" followed by each attribute with a leading space, but leaves the tag open
         * so that callers choose between "/>" and ">".
         */
        StringBuilder open(StringBuilder sb) {
            sb.append("<").append(name);
            for (XmlAstAttribute attr : attributes) {
                attr.write(sb.append(' ')); // NOI18N
            }
            return sb;
        }

        @Override
        public String toString() {
            return SaveFxml.indent(write(new StringBuilder()).toString());
        }
    }

    public static class XmlAstElement extends XmlAstBaseElement {

        final List<XmlAstItem> children = Utils.newList();
        /**
         * Stays null until end is called for this element.
         */
        public Object bean = null;

        public XmlAstElement(String name) {
            super(name);
        }

        void addComment(String comment) {
            addChild(new XmlAstComment(comment));
        }

        void addChild(XmlAstItem child) {
            children.add(child);
        }

        @Override
        void end(Object bean) {
            this.bean = bean;
        }

        @Override
        public StringBuilder write(StringBuilder sb) {
            open(sb);
            // An element with no children is written self-closing even if it has attributes;
            // otherwise each child writes itself, and then the closing tag follows.
            if (children.isEmpty()) {
                return sb.append(" />\n");
            }
            sb.append(">\n");
            for (XmlAstItem item : children) {
                item.write(sb);
            }
            return sb.append("</").append(name).append(">\n");
        }
    }

    public static class XmlAstUnknownStaticPropertyElement extends XmlAstElement {
        public XmlAstUnknownStaticPropertyElement(String name) {
            super(name);
        }
    }

    /**
     * A property element whose name is either the bare property name or "Type.prop" for a static
     * property, as the assertions check.
     */
    public static class XmlAstPropertyElement extends XmlAstElement {
        public final Class<?> type;
        public final String propName;

        public XmlAstPropertyElement(String name, String propName, Class<?> type) {
            super(name);
            this.type = type;
            this.propName = propName;
            // For example, name "GridPane.rowIndex" with propName "rowIndex" and type GridPane
            // passes both checks; with a null type, the name must equal propName.
            assert type != null || name.equals(propName);
            assert name.endsWith(propName);
        }
    }

    public static class XmlAstUnknownInstanceElement extends XmlAstElement {
        public XmlAstUnknownInstanceElement(String name) {
            super(name);
        }
    }

    public static class XmlAstIncludeElement extends XmlAstElement {
        public XmlAstIncludeElement() {
            super(SaveFxml.FX_INCLUDE);
        }
    }

    public static class XmlAstCopyElement extends XmlAstElement {
        public XmlAstCopyElement() {
            super(SaveFxml.FX_COPY);
        }
    }

    public static class XmlAstDefineElement extends XmlAstElement {
        public XmlAstDefineElement() {
            super(SaveFxml.FX_DEFINE);
        }
    }

    public static class XmlAstInstanceElement extends XmlAstElement {
        public final Class<?> type;

        public XmlAstInstanceElement(Class<?> type) {
            // A top-level class uses its simple name, such as "Button"; a nested class uses its
            // full binary name with "$" turned into ".", so "a.b.Outer$Inner" becomes
            // "a.b.Outer.Inner".
            super(type.getEnclosingClass() == null ? type.getSimpleName() : type.getName().replace("$", "."));
            this.type = type;
        }
    }

    /**
     * A script element whose body is the string the loader passes to end; only untyped attributes
     * are expected on it.
     */
    public static class XmlAstScript extends XmlAstBaseElement {
        String script = null;

        public XmlAstScript() {
            super(SaveFxml.FX_SCRIPT);
        }

        public String getScript() {
            return script;
        }

        @Override
        void addAttribute(String attr, Class<?> type, String value) {
            // These asserts state what is expected, but when assertions are disabled the call
            // still goes ahead and the attribute is added.
            assert type == null : "should not come here!";
            super.addAttribute(attr, type, value);
        }

        @Override
        void addUnknownStaticAttribute(String attr, String value) {
            assert false : "should not come here!";
            super.addUnknownStaticAttribute(attr, value);
        }

        @Override
        void addEventHandler(String attr, String value) {
            assert false : "should not come here!";
            super.addEventHandler(attr, value);
        }

        @Override
        void end(Object bean) {
            // The loaded object for a script element is expected to be its source text; any
            // non-String value throws ClassCastException here.
            this.script = (String) bean;
        }

        @Override
        public StringBuilder write(StringBuilder sb) {
            // Expects end to have run first so that script is set. The whole element is framed by
            // the no-format markers. A blank script such as "  \n" gives a self-closing tag;
            // otherwise the text is placed unescaped inside a CDATA section.
            sb.append(SaveFxml.NOFORMATMARKER).append('\n');
            open(sb);
            if (script.trim().isEmpty()) {
                return sb.append("/>\n").append(SaveFxml.REFORMATMARKER).append('\n');
            }
            return sb.append(">")
                    .append("<![CDATA[").append(script).append("]]>")
                    .append("</").append(name).append(">\n")
                    .append(SaveFxml.REFORMATMARKER).append('\n');
        }
    }

    public static class XmlAstReference extends XmlAstElement {
        public XmlAstReference() {
            super(SaveFxml.FX_REFERENCE);
        }
    }

    /**
     * A base context that forwards every attribute callback and the end callback to the element
     * from getElement; subclasses choose the element type and how comments and children are
     * handled.
     */
    private abstract class ContextBase implements Context {
        public final String name;
        ContextBase(String name) {
            this.name = name;
        }
        protected abstract XmlAstBaseElement getElement();

        @Override
        public XmlAstItem getItem() {
            return getElement();
        }

        @Override
        public void attributeLoaded(String attr, Class<?> type, String value) {
            getElement().addAttribute(attr, type, value);
        }

        @Override
        public void unknownStaticAttributeFound(String name, String value) {
            getElement().addUnknownStaticAttribute(name, value);
        }

        @Override
        public void internalAttributeLoaded(String attr, String value) {
            getElement().addInternalAttribute(attr, value);
        }

        @Override
        public void endElement(Object obj) {
            getElement().end(obj);
        }

        @Override
        public void eventHandlerLoaded(String name, String value) {
            getElement().addEventHandler(name, value);
        }

    }

    /**
     * A context for a script element; comments and nested elements are not expected inside it, and
     * when assertions are disabled they are silently dropped.
     */
    private class ScriptContext extends ContextBase {
        final XmlAstScript element = new XmlAstScript();
        public ScriptContext() {
            super(SaveFxml.FX_SCRIPT);
        }

        @Override
        protected XmlAstScript getElement() {
            return element;
        }

        @Override
        public void commentLoaded(String comment) {
            assert false : "Should not come here";
        }

        @Override
        public void childContextLoaded(Context child, Object childObj) {
            assert false : "Should not come here";
        }
    }

    /**
     * A context for a reference element; its element is created eagerly and accepts both comments
     * and children.
     */
    private class ReferenceContext extends ContextBase {
        final XmlAstReference element = new XmlAstReference();
        public ReferenceContext() {
            super(SaveFxml.FX_REFERENCE);
        }

        @Override
        protected XmlAstReference getElement() {
            return element;
        }

        @Override
        public void commentLoaded(String comment) {
            getElement().addComment(comment);
        }

        @Override
        public void childContextLoaded(Context child, Object childObj) {
            getElement().addChild(child.getItem());
        }

    }

    private class ElementContextBase extends ContextBase {
        protected XmlAstElement element;
        public ElementContextBase(String name) {
            super(name);
        }

        /**
         * A factory hook that subclasses override to build a more specific element from their own
         * fields.
         */
        protected XmlAstElement createXmlAstElement() {
            return new XmlAstElement(name);
        }

        @Override
        protected XmlAstElement getElement() {
            // Creation waits until first use because subclass fields such as type are assigned
            // only after this class's constructor returns; building the element in the constructor
            // would see those fields unset.
            if (element == null) {
                element = createXmlAstElement();
            }
            return element;
        }

        @Override
        public void commentLoaded(String comment) {
            getElement().addComment(comment);
        }

        @Override
        public void childContextLoaded(Context child, Object childObj) {
            getElement().addChild(child.getItem());
        }
    }

    private class InstanceContext extends ElementContextBase {
        final Class<?> type;
        InstanceContext(Class<?> type) {
            // The context name uses only the simple name; the element derives its own tag from the
            // type, as XmlAstInstanceElement does.
            super(type.getSimpleName());
            this.type = type;
        }
        @Override
        protected XmlAstElement createXmlAstElement() {
            return new XmlAstInstanceElement(type);
        }
    }

    private static String makePropertyElementContextName(Class<?> type, String propName) {
        // A null type gives the bare property name; otherwise the result is "Type.prop", so
        // (GridPane, "rowIndex") gives "GridPane.rowIndex", which matches the assertions in
        // XmlAstPropertyElement.
        return type == null ? propName : type.getSimpleName() + "." + propName;
    }

    private class PropertyElementContext extends ElementContextBase {
        final Class<?> type;
        final String propName;

        public PropertyElementContext(String propName, Class<?> type) {
            super(makePropertyElementContextName(type, propName));
            this.type = type;
            this.propName = propName;
        }

        @Override
        protected XmlAstElement createXmlAstElement() {
            return new XmlAstPropertyElement(name, propName, type);
        }
    }

    private class UnkownStaticPropertyElementContext extends ElementContextBase {
        final String staticPropName;
        public UnkownStaticPropertyElementContext(String staticPropName) {
            super(staticPropName);
            this.staticPropName = staticPropName;
        }

        @Override
        protected XmlAstElement createXmlAstElement() {
            return new XmlAstUnknownStaticPropertyElement(staticPropName);
        }
    }

    private class DefineContext extends ElementContextBase {
        public DefineContext() {
            super(SaveFxml.FX_DEFINE);
        }

        @Override
        protected XmlAstElement createXmlAstElement() {
            return new XmlAstDefineElement();
        }
    }

    private class CopyContext extends ElementContextBase {
        public CopyContext() {
            super(SaveFxml.FX_COPY);
        }

        @Override
        protected XmlAstElement createXmlAstElement() {
            return new XmlAstCopyElement();
        }
    }

    private class IncludeContext extends ElementContextBase {
        public IncludeContext() {
            super(SaveFxml.FX_INCLUDE);
        }

        @Override
        protected XmlAstElement createXmlAstElement() {
            return new XmlAstIncludeElement();
        }
    }

    /**
     * The root context uses the plain XmlAstElement named SaveFxml.FX_ROOT.
     */
    private class FxRootContext extends ElementContextBase {
        public FxRootContext() {
            super(SaveFxml.FX_ROOT);
        }
    }

    private class UnknownTypeContext extends ElementContextBase {
        public UnknownTypeContext(String name) {
            super(name);
        }

        @Override
        protected XmlAstElement createXmlAstElement() {
            return new XmlAstUnknownInstanceElement(name);
        }

    }

    /**
     * Each make method pushes a new context, which stays current until endElement pops it.
     */
    private void makeInstanceContext(Class<?> type) {
        contexts.add(new InstanceContext(type));
    }

    private void makePropertyElementContext(String propName, Class<?> type) {
        contexts.add(new PropertyElementContext(propName, type));
    }

    private void makeScriptContext() {
        contexts.add(new ScriptContext());
    }

    private void makeDefineContext() {
        contexts.add(new DefineContext());
    }

    private void makeReferenceContext() {
        contexts.add(new ReferenceContext());
    }

    private void makeCopyContext() {
        contexts.add(new CopyContext());
    }

    private void makeIncludeContext() {
        contexts.add(new IncludeContext());
    }

    private void makeUnknownTypeContext(String name) {
        contexts.add(new UnknownTypeContext(name));
    }

    private void makeFxRootContext() {
        contexts.add(new FxRootContext());
    }

    private void makeUnknownStaticPropertyElementContext(String staticPropName) {
        contexts.add(new UnkownStaticPropertyElementContext(staticPropName));
    }

    private Context getCurrentContext() {
        // The current context is the top of the stack, so these two methods must only be called
        // while an element is open.
        assert contexts.size() > 0;
        return contexts.get(contexts.size() - 1);
    }

    private Context removeCurrentContext() {
        assert contexts.size() > 0;
        return contexts.remove(contexts.size() - 1);
    }

    /**
     * The item of the outermost element, set when endElement empties the stack; null until then.
     */
    private XmlAstItem root;
    /**
     * The most recently closed context at any depth; getLastItem reads it.
     */
    private Context lastClosedContext = null;

    public void readImportProcessingInstruction(String value) {
        headers.add(new XmlAstImportPI(value));
    }

    public void readLanguageProcessingInstruction(String value) {
        headers.add(new XmlAstLanguagePI(value));
    }

    public void readComment(String comment) {
        // With no element open, either before the root opens or after it closes, the comment
        // becomes a header; otherwise it becomes a child of the innermost open element.
        if (contexts.isEmpty()) {
            headers.add(new XmlAstComment(comment));
        } else {
            getCurrentContext().commentLoaded(comment);
        }
    }

    public void beginInstanceDeclarationElement(Class<?> type) {
        makeInstanceContext(type);
    }

    public void beginUnknownTypeElement(String name) {
        makeUnknownTypeContext(name);
    }

    public void beginIncludeElement() {
        makeIncludeContext();
    }

    public void beginReferenceElement() {
        makeReferenceContext();
    }

    public void beginCopyElement() {
        makeCopyContext();
    }

    public void beginRootElement() {
        makeFxRootContext();
    }

    public void beginPropertyElement(String propName, Class<?> type) {
        makePropertyElementContext(propName, type);
    }

    public void beginUnknownStaticPropertyElement(String staticPropName) {
        makeUnknownStaticPropertyElementContext(staticPropName);
    }

    public void beginScriptElement() {
        makeScriptContext();
    }

    public void beginDefineElement() {
        makeDefineContext();
    }

    public void readInternalAttribute(String name, String value) {
        // Attribute callbacks always go to the innermost open element, so they must arrive between
        // that element's begin call and its endElement.
        getCurrentContext().internalAttributeLoaded(name, value);
    }

    public void readPropertyAttribute(String name, Class<?> type, String value) {
        getCurrentContext().attributeLoaded(name, type, value);
    }

    public void readUnknownStaticPropertyAttribute(String name, String value) {
        getCurrentContext().unknownStaticAttributeFound(name, value);
    }

    public void readEventHandlerAttribute(String name, String value) {
        getCurrentContext().eventHandlerLoaded(name, value);
    }

    public void endElement(Object obj) {
        // The context is popped first so that getCurrentContext then returns the parent. For
        // <VBox><Button/></VBox>, closing Button adds its element to VBox's children; closing VBox
        // empties the stack and makes VBox the root.
        Context context = removeCurrentContext();
        context.endElement(obj);
        if (contexts.isEmpty()) {
            root = context.getItem();
        } else {
            getCurrentContext().childContextLoaded(context, obj);
        }
        lastClosedContext = context;
    }

    public XmlAstItem getLastItem() {
        // Returns the element of the most recent endElement call, or null if no element has closed
        // yet.
        return lastClosedContext == null ? null : lastClosedContext.getItem();
    }

    /**
     * A complete document ready to write: the XML declaration, then the headers, then the indented
     * root element.
     */
    public static final class XmlAstTree implements XmlAstWritable {

        /**
         * The namespace declaration for the fx prefix; it is not kept in the root's attributes and
         * is added only while writing.
         */
        public static final XmlAstAttribute XMLNS_ATTRIBUTE = new XmlAstAttribute("xmlns:fx", "http://javafx.com/fxml");

        final XmlAstItem root;
        final List<XmlAstHeader> headers;

        public XmlAstTree(XmlAstItem root, List<XmlAstHeader> headers) {
            this.root = root;
            this.headers = Utils.newList(headers);
        }

        @Override
        public StringBuilder write(StringBuilder sb) {
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n"); // NOI18N
            for (XmlAstHeader h : headers) {
                h.writeHeader(sb);
            }
            // temporarily insert the XML namespace attribute before fx:controller (or at the end)
            if (root instanceof XmlAstBaseElement) {
                // Finds the index of the first attribute named SaveFxml.FX_CONTROLLER, or the list
                // size when there is none; for attributes [a, b, controller], i ends at 2, so the
                // namespace lands just before the controller.
                int i = 0;
                for (XmlAstAttribute attr : ((XmlAstBaseElement)root).attributes) {
                    if (attr.name.equals(SaveFxml.FX_CONTROLLER)) {
                        break;
                    }
                    i++;
                }
                ((XmlAstBaseElement)root).attributes.add(i, XMLNS_ATTRIBUTE);
            }
            // The finally block removes the inserted attribute even if writing throws, so the
            // root's list is restored and repeated writes do not pile up namespace attributes.
            try {
                return sb.append("\n").append(SaveFxml.indent(root.write(new StringBuilder()).toString())); // NOI18N
            } finally {
                ((XmlAstBaseElement)root).attributes.remove(XMLNS_ATTRIBUTE);
            }
        }

        @Override
        public String toString() {
            return write(new StringBuilder()).toString();
        }

    }

    public XmlAstTree finished() {
        // Returns null when no element has closed with the stack empty, as after an empty or
        // unfinished load.
        return root == null ? null : new XmlAstTree(root, headers);
    }

    /**
     * An implementation of this interface represent a "loading context"
     * corresponding to an element, such as an object definition.
     */
    private static interface Context {

        /**
         * Called when an attribute is loaded
         * @param name
         * @param type may be null for simple attributes, or not null for static attributes
         * @param value
         */
        public void attributeLoaded(String name, Class<?> type, String value);

        /**
         * Called when an internal attribute (e.g. fx:id="foo") is loaded
         * @param name
         * @param value
         */
        public void internalAttributeLoaded(String name, String value);

        /**
         * Called when a static attribute whose name is not resolved is loaded
         * @param name the unknown name
         * @param value the value of the attribute
         */
        public void unknownStaticAttributeFound(String name, String value);

        /**
         * Called once when the element closes, with the object the loader built for it.
         */
        public void endElement(Object obj);

        /**
         * Called for an event handler attribute on this element.
         */
        public void eventHandlerLoaded(String name, String value);

        /**
         * Called for a comment read inside this element.
         */
        public void commentLoaded(String comment);

        /**
         * Called on the parent when a nested element closes; child is the closed context, and the
         * implementations here add its item as a child.
         */
        public void childContextLoaded(Context child, Object childObj);

        /**
         * Returns the XML item built by this context
         */
        public XmlAstItem getItem();
    }
}
