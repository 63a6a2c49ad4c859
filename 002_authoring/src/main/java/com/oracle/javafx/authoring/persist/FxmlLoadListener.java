/*
 * Turns the event stream that FXMLLoader sends to a LoadListener into the authoring model. Each
 * begin callback pushes a Context onto a stack, and attribute and comment callbacks go to the
 * context on top. endElement pops that context, passes it the loaded object, and hands the
 * FxmlItem it produces to the parent context. An element context keeps its items until its object
 * exists, then replays them through addToModel so that properties, coercions, comments and
 * default-property content reach ModelTracker and Model. Elements whose class cannot be found are
 * also fed to an FxmlAstLoadListener, whose XML tree takes the place of the missing object. Most
 * problems become messages in an ErrorTracker instead of exceptions.
 */
package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.model.HandleMap;
import com.oracle.javafx.authoring.persist.FxmlAstLoadListener.XmlAstAttribute;
import com.oracle.javafx.authoring.persist.FxmlAstLoadListener.XmlAstElement;
import com.oracle.javafx.authoring.persist.FxmlAstLoadListener.XmlAstEventHandler;
import com.oracle.javafx.authoring.persist.FxmlAstLoadListener.XmlAstFxAttribute;
import com.oracle.javafx.authoring.persist.FxmlAstLoadListener.XmlAstItem;
import com.oracle.javafx.authoring.persist.FxmlAstLoadListener.XmlAstStaticAttribute;
import com.oracle.javafx.authoring.persist.FxmlAstLoadListener.XmlAstTree;
import com.oracle.javafx.authoring.persist.FxmlAstLoadListener.XmlAstUnknownStaticAttribute;
import com.oracle.javafx.authoring.persist.PropUtils.FxmlStaticProperty;
import com.oracle.javafx.authoring.persist.PropUtils.LayoutConstraint;
import com.oracle.javafx.authoring.persist.SaveFxml.XmlPreservedElement;
import com.oracle.javafx.authoring.runtime.DefaultPropertyCollectionModel;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.FxDefineElement;
import com.oracle.javafx.authoring.runtime.FxmlData;
import com.oracle.javafx.authoring.runtime.Model;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.runtime.ModelPropertyList;
import com.oracle.javafx.authoring.runtime.ModelTracker;
import com.oracle.javafx.authoring.runtime.TabElement;
import com.oracle.javafx.authoring.runtime.TargetPropertyValue;
import com.oracle.javafx.authoring.util.Utils;
import com.sun.javafx.fxml.BeanAdapter;
import javafx.fxml.LoadListener;

import java.lang.reflect.Type;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.image.Image;
import javafx.scene.media.Media;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.web.WebView;

/**
 * State builds up across one parse: the context stack, named objects, copies, unknown types and
 * messages. Nothing here clears these collections, so the getters read the result of everything
 * this instance has received.
 */
final class FxmlLoadListener implements LoadListener {

    /**
     * May be null. It is read only when an ElementContext finishes a Node, to report the Element
     * wrapping that node.
     */
    private final ElementVisitor elementVisitor;


    /**
     * Unchecked, so it can escape LoadListener callbacks, which declare no checked exceptions. It
     * wraps a ClassNotFoundException naming the unknown type when unknown-type loading is turned
     * off.
     */
    static class LoadListenerException extends RuntimeException {
        private static final long serialVersionUID = 119L;

        LoadListenerException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Shared empty ignore list used by the shorter constructors.
     */
    private static final String[] NONE = new String[0];

    /**
     * Static attributes matched by this filter are not recorded in FxmlAttribute.addToModel. It is
     * built from the HandleMap class and the name "ref".
     */
    private static final IgnoreProperties unstoredStaticProperties =
        IgnoreProperties.make(IgnoreProperties.isClass(HandleMap.class), "ref");

    /**
     * Names of internal attributes that ElementContext neither stores as meta attributes nor
     * records as items. fx:id is still tracked as the context id even when it is listed here.
     */
    final List<String> ignores;
    /**
     * When true, the outermost Node element is created as the root Element, and Element.asRoot is
     * applied once the stack empties.
     */
    final boolean loadingRoot;

    /**
     * Taken from the fx:controller attribute of any element context that does not ignore it. A
     * later one replaces an earlier one.
     */
    private String controllerClass;

    /**
     * Single collector shared by every context and item of this load.
     */
    private final ErrorTracker errorTracker = new ErrorTracker();

    /**
     * The context stack, with the top at the end. There is one entry per open element, and make*
     * pushes while endElement pops.
     */
    private final List<Context> contexts = new ArrayList<>();

    /**
     * Keyed by object identity. It maps each fx:copy result to its source text, or to null when
     * there was none. hasFxCopy reads only whether it is empty.
     */
    private final Map<Object, String> copies = new IdentityHashMap<>();

    /**
     * Comments are dropped until this is set. Most begin callbacks set it, but beginRootElement
     * and the unknown-type callbacks do not, so comments that arrive before any other element
     * starts are ignored.
     */
    boolean bodyReached = false;
    /**
     * Keyed by identity on the object the loader reports when an unknown element ends. A later
     * fx:reference that resolves to that same object is replaced by the element's XML AST root.
     */
    private final Map<Object, Context> unknownInstanceRefs = new IdentityHashMap<>();
    // only used for local references to unknown types (non Elements)
    private final Map<String, Object> namedObjects = Utils.newMap();

    /**
     * Set when the outermost context ends. It is either the loaded object or an XML AST for an
     * unknown root.
     */
    private Object rootObject = null;

    /**
     * Insertion order is kept, and a name seen twice is listed once.
     */
    private final Set<String> unknownTypes = new LinkedHashSet<>();
    /**
     * Non-null from the first unknown element until its tree is finished. While set, most element
     * and attribute events are mirrored into it as well as into the normal context stack.
     */
    private FxmlAstLoadListener unknownTypeLoader;
    /**
     * Checked by the three unknown-type callbacks. When true, they record the name and then throw
     * LoadListenerException.
     */
    private final boolean unknowTypeLoadingDisabled;


    /**
     * Root load, with no visitor and no ignored attributes.
     */
    public FxmlLoadListener() {
        this(NONE);
    }

    /**
     * Root load that reports each Node Element to the visitor.
     */
    public FxmlLoadListener(ElementVisitor visitor) {
        this(true, visitor, NONE);
    }

    /**
     * Root load that ignores the given internal attribute names.
     */
    public FxmlLoadListener(String... ignores) {
        this(true, null, ignores);
    }

    /**
     * Every other constructor ends here. The ignores array is wrapped as a fixed-size list view.
     */
    public FxmlLoadListener(boolean loadingRoot, ElementVisitor elementVisitor, String... ignores) {
        this.ignores = Arrays.asList(ignores);
        this.loadingRoot = loadingRoot;
        this.elementVisitor = elementVisitor;
        this.unknowTypeLoadingDisabled = false;
    }

    /**
     * One parsed piece of an element's content, such as an attribute, child object, comment,
     * script or define, held until the owner object exists. addToModel then records it against
     * that owner. isContextElement marks items that may take the comments just before them as
     * header comments. isObject marks child content, which makes an element use its default
     * property.
     */
    private abstract static class FxmlItem {

        abstract void addToModel(ErrorTracker tracker, Object owner);

        boolean isContextElement() { return false; }

        boolean isObject() { return false; }

    }

    /**
     * A child object together with the context that produced it. coerced starts out as the object
     * itself and changes only when checkForCoercion finds the converted value that FXML actually
     * stored.
     */
    private static final class FxmlObject extends FxmlItem {

        final Context context;
        final Object object;
        private Object coerced = null;

        public FxmlObject(Context context, Object object) {
            this.context = context;
            this.object = object;
            coerced = object;
        }

        @Override boolean isObject() { return true; }

        public void setCoercedObject(Object coerced) {
            this.coerced = coerced;
        }

        public boolean isCoerced() {
            // Compared by identity, so an equal but distinct value still counts as coerced.
            return coerced != object;
        }

        /**
         * Coerced objects are recorded with both the source object and the value stored in the
         * owner, so saving can go back from the stored value to what the file wrote.
         */
        @Override void addToModel(ErrorTracker tracker, Object owner) {
            if (!isCoerced()) {
                ModelTracker.addNestedObject(owner, object);
            } else {
                ModelTracker.addCoercedObject(owner, object, coerced);
            }
        }

        /**
         * Only objects built by an ElementContext can carry header comments. For references and
         * other contexts, the comment is lost and a single "XML comments" message is recorded.
         */
        void addHeaderComment(ErrorTracker errorTracker, String comment) {
            if (context instanceof ElementContext) {
                ((ElementContext)context).addHeaderComment(comment, object);
            } else {
                errorTracker.recordLocalizedMessage(
                    "XML comments",
                        localize("project.file.unsupported.xmlcomments"));
            }
        }

        @Override boolean isContextElement() {
            return context instanceof ElementContext;
        }

        /**
         * Keeps only the FxmlObject entries of a mixed item list.
         */
        public static Iterable<FxmlObject> filter(Iterable<FxmlItem> list) {
            return Utils.filter(list, FxmlObject.class);
        }

    }

    /**
     * Stands in for an object whose class could not be loaded, holding its XML AST root.
     * isStaticProp is true for unknown static property elements, which are not child objects and
     * so do not count toward the default property.
     */
    private static final class UnknownTypeItem extends FxmlItem {

        public final String unknownTypeName;
        public final XmlAstTree xmlAstTree;
        public final XmlAstItem root;
        public final boolean isStaticProp;

        /**
         * Used once the AST loader has finished a whole tree; the root is taken from that tree.
         */
        public UnknownTypeItem(String unknownTypeName, XmlAstTree tree, boolean isStaticProp) {
            this.unknownTypeName = unknownTypeName;
            this.xmlAstTree = tree;
            this.root = tree.root;
            this.isStaticProp = isStaticProp;
        }
        /**
         * Used for a nested unknown element while the enclosing tree is still being built, so
         * there is no tree, only the last AST item.
         */
        public UnknownTypeItem(String unknownTypeName, XmlAstItem root, boolean isStaticProp) {
            this.unknownTypeName = unknownTypeName;
            this.xmlAstTree = null;
            this.root = root;
            this.isStaticProp = isStaticProp;
        }

        @Override boolean isObject() { return !isStaticProp; }

        /**
         * Only attributes on the root element are resolved. Each attribute that names an fx:id
         * gets the object registered under that id so far. An id that is registered later in the
         * document resolves to null.
         */
        public void fixIds(Map<String, Object> namedObjects) {
            if (root instanceof XmlAstElement) {
                XmlAstElement elem = (XmlAstElement) root;
                for (XmlAstAttribute attr : elem.attributes) {
                    String ref = attr.getReferencedId();
                    if (ref != null) {
                        attr.setReferencedValue(namedObjects.get(ref));
                    }
                }
            }
        }

        /**
         * A static-property item is not added when its owner is itself an AST item. Any other
         * owner receives the AST root as an unknown nested object.
         */
        @Override void addToModel(ErrorTracker tracker, Object owner) {
            if (isStaticProp) {
                if (!(owner instanceof XmlAstItem)) {
                    ModelTracker.addUnknownNestedObject(owner, root);
                }
            } else {
                ModelTracker.addUnknownNestedObject(owner, root);
            }
        }

    }

    /**
     * An fx:script element, kept as a preserved XML element so it can be written back unchanged.
     */
    private static final class FxmlScript extends FxmlItem {

        final SaveFxml.XmlPreservedElement value;

        public FxmlScript(SaveFxml.XmlPreservedElement value) {
            this.value = value;
        }

        @Override void addToModel(ErrorTracker tracker, Object owner) {
            ModelTracker.createInitialPersistenceItem(owner, value);
        }

    }

    /**
     * Children of fx:define. They are gathered into definedObjects, which becomes the owner of
     * each child's model entries, and the define element itself is attached to the outer owner.
     */
    private static final class FxmlDefine extends FxmlItem {

        final List<FxmlItem> items;
        final ObservableList<Object> definedObjects;
        FxDefineElement content;

        public FxmlDefine(List<FxmlItem> items) {
            this.items = items;
            definedObjects = FXCollections.observableArrayList();
        }

        @Override void addToModel(ErrorTracker tracker, Object owner) {
            // A define is added to a model only once, since content is created here.
            assert content == null;
            content = new FxDefineElement(definedObjects, owner);
            // Each object is put in the list before its own addToModel runs, so nested calls see
            // it as a member. Comments and scripts are modeled with the list as owner but are not
            // put in it.
            for (FxmlItem item : items) {
                if (item instanceof FxmlObject) {
                    definedObjects.add(((FxmlObject)item).object);
                }
                item.addToModel(tracker, definedObjects);
            }
            ModelTracker.addDefineElement(owner, content);
        }

    }

    /**
     * A plain XML comment turned into a persistence item for its owner.
     */
    private static final class FxmlComment extends FxmlItem {

        final String comment;

        public FxmlComment(String comment) {
            this.comment = comment;
        }

        @Override void addToModel(ErrorTracker tracker, Object owner) {
            ModelTracker.createInitialPersistenceItem(owner, SaveFxml.createComment(comment));
        }

    }

    /**
     * Items that name a property. find returns the first item whose FXML name matches exactly.
     * Static attributes match on "Type.prop", for example "GridPane.rowIndex", and plain ones on
     * the bare name.
     */
    private abstract static class FxmlProperty extends FxmlItem {

        abstract TargetPropertyValue.FxmlInputType getFxmlInputType();
        abstract String getFxmlInput();
        abstract String getFxmlPropName();

        static FxmlProperty find(List<FxmlItem> items, String propName) {
            return find(FxmlProperty.class, items, propName);
        }

        /**
         * Returns null when nothing matches, and only items of the given class are searched.
         */
        static <T extends FxmlProperty> T find(Class<T> type, List<FxmlItem> items, String propName) {
            for (T p : Utils.filter(items, type)) {
                if (propName.equals(p.getFxmlPropName())) {
                    return p;
                }
            }
            return null;
        }

    }

    /**
     * An event handler attribute, stored with input type HANDLER so saving writes back the handler
     * text rather than a value.
     */
    private static final class FxmlHandler extends FxmlProperty {

        public final String attributeName;
        public final String handlerValue;

        public FxmlHandler(String attributeName, String handlerValue) {
            this.attributeName = attributeName;
            this.handlerValue = handlerValue;
        }
        @Override TargetPropertyValue.FxmlInputType getFxmlInputType() { return TargetPropertyValue.FxmlInputType.HANDLER; }
        @Override String getFxmlInput() { return handlerValue; }
        @Override String getFxmlPropName() { return attributeName; }

        /**
         * Like a plain attribute, but the property value is always read back from the owner, and
         * nothing is recorded when mustStoreInMaster rejects it.
         */
        @Override void addToModel(ErrorTracker tracker, Object owner) {
            assert owner != null;
            Prop prop = Prop.fromFxml(owner, attributeName);
            if (LoadFxml.mustStoreInMaster(prop, owner)) {
                ModelTracker.createInitialTargetProperty(owner, ModelProperty.of(prop),
                    LoadFxml.valueToStore(prop, prop.get(owner)),
                    getFxmlInputType(), getFxmlInput(), null);
            }
        }

        @Override public String toString() { return attributeName + "=\"" + handlerValue + "\""; }

    }

    /**
     * An fx:-namespace attribute kept as an item so find can locate it. It adds nothing to the
     * model, because ElementContext stores these as meta attributes instead.
     */
    private static class FxmlInternalAttribute extends FxmlItem {

        final String name;
        final String value;

        public FxmlInternalAttribute(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /**
         * Compares the name exactly and returns the first match, or null.
         */
        static FxmlInternalAttribute find(List<FxmlItem> items, String attr) {
            for (FxmlInternalAttribute p : Utils.filter(items, FxmlInternalAttribute.class)) {
                if (attr.equals(p.name)) {
                    return p;
                }
            }
            return null;
        }

        @Override void addToModel(ErrorTracker tracker, Object owner) {
        }

    }

    /**
     * A property given either as attribute text or as a property element's object. type is the
     * declaring class for static properties, or null for the owner's own properties.
     */
    private static class FxmlAttribute extends FxmlProperty {

        public final String attributeName;
        public final Class<?> type;
        public final String attributeValue;
        public final Object objOrNull;
        public final String fxmlPropName;
        // XML comments can only be "footer" comments
        public final List<String> footerComments;

        public FxmlAttribute(String attributeName, Class<?> type, String attributeValue, Object objOrNull) {
            this(attributeName, type, attributeValue, objOrNull, Collections.<String>emptyList());
        }

        public FxmlAttribute(String attributeName, Class<?> type, String attributeValue, Object objOrNull, List<String> footerComments) {
            this.attributeName = attributeName;
            this.type = type;
            this.attributeValue = attributeValue;
            this.objOrNull = objOrNull;
            // A null list is turned into an empty one, so later code can call isEmpty without a
            // null check.
            this.footerComments = footerComments == null ? Collections.<String>emptyList() : footerComments;
            // For example, type GridPane with name rowIndex gives "GridPane.rowIndex", while a
            // null type with name text gives "text".
            fxmlPropName = (type == null ? "" : type.getSimpleName() + ".") + attributeName;
        }

        @Override String getFxmlPropName() { return fxmlPropName; }

        /**
         * At most one of attributeValue and objOrNull is set. When the text is set, the stored
         * value is read back from the owner after loading, so it reflects coercion; so is a
         * constructor argument, for which FXML hands over its builder's record. Image url, URL
         * value and WebView location are not stored here, because they are kept as a source meta
         * attribute or are not tracked.
         */
        @Override void addToModel(ErrorTracker tracker, Object owner) {
            assert owner != null;
            assert attributeValue == null || objOrNull == null; // only one of the two is set!
            ModelProperty modelProp = null;
            // Instance property. The early returns for Image, URL and WebView skip modelAddedFor
            // entirely.
            if (type == null) {
                if ((owner instanceof Image) && "url".equalsIgnoreCase(attributeName)) {
                    // url is kept as the fx source meta attribute,
                    // we don't keep track of it as an additional property.
                    return;
                } else if ((owner instanceof URL) && "value".equalsIgnoreCase(attributeName)) {
                    return;
                } else if ((owner instanceof WebView) && "location".equalsIgnoreCase(attributeName)) {
                    return;
                } else if (owner instanceof Map) {
                    ModelTracker.addMapEntry(owner, attributeName, attributeValue == null ? objOrNull : ((Map<?, ?>)owner).get(attributeName));
                    return;
                }
                Prop prop = Prop.fromFxml(owner, attributeName);
                // Properties that mustStoreInMaster rejects are not recorded. Their comments can
                // then only be reported.
                if (LoadFxml.mustStoreInMaster(prop, owner)) {
                    modelProp = ModelProperty.of(prop);
                    // Text input reads the property back from the owner. An element value is used
                    // directly when the property is writable, but for a read-only property, such
                    // as a list filled in place, the owner's current value is stored.
                    ModelTracker.createInitialTargetProperty(owner, modelProp,
                        LoadFxml.valueToStore(prop, attributeValue == null && prop.isWritable() ? objOrNull : prop.get(owner)),
                            getFxmlInputType(), getFxmlInput(), footerComments);
                } else if (!footerComments.isEmpty()) {
                    tracker.recordLocalizedMessage("comments in properties of immutable elements",
                        localize("project.file.unsupported.immutable.properties.xmlcomments"));
                }
            } else if (!unstoredStaticProperties.ignoreType(type, attributeName)) {
                // Layout constraints are per-node values held by the node, so text input is read
                // back with getFor on the owner Node.
                LayoutConstraint constraint = LayoutConstraint.of(type, attributeName);
                if (constraint != null) {
                    assert owner instanceof Node;
                    modelProp = ModelProperty.of(constraint);
                    ModelTracker.createInitialTargetProperty(owner, modelProp,
                        attributeValue == null ? objOrNull : constraint.getFor((Node)owner),
                            getFxmlInputType(), getFxmlInput(), footerComments);
                } else {
                    // When Prop.staticPropOf fails, prop stays null, the attribute is reported,
                    // and the value falls back to the raw text below.
                    Prop prop = null;
                    try {
                        prop = Prop.staticPropOf(type, attributeName);
                    } catch (Exception x) {
                        tracker.unsupported(fxmlPropName);
                        Utils.println("WARNING: static property not saved in model " + fxmlPropName);
                        // fall through and treat readable/writable as false
                    }
                    FxmlStaticProperty staticProp = FxmlStaticProperty.of(prop, type.getSimpleName(), attributeName);
                    modelProp = ModelProperty.of(staticProp);
                    // Priority order is the element value, then the read-back value if the
                    // property is readable, then the attribute text as written.
                    ModelTracker.createInitialTargetProperty(owner, modelProp,
                        attributeValue == null ? objOrNull : (staticProp.isReadable() ? staticProp.getFor(owner) : attributeValue),
                            getFxmlInputType(), getFxmlInput(), footerComments);
                }
            }

            // Reached with a null modelProp when the property was not stored or the static type
            // was excluded. Overrides have to allow for that.
            modelAddedFor(tracker, owner, modelProp);
        }

        void modelAddedFor(ErrorTracker tracker, Object owner, ModelProperty prop) {
            // do nothing, overridden in subclasses if necessary
        }

        @Override TargetPropertyValue.FxmlInputType getFxmlInputType() {
            if (attributeValue != null && !attributeValue.isEmpty()) {
                if (attributeValue.startsWith("%") && !attributeValue.startsWith("%%")) {
                    return TargetPropertyValue.FxmlInputType.I18NKEY;
                } else if (attributeValue.startsWith("${") || attributeValue.startsWith("#{")) {
                    return TargetPropertyValue.FxmlInputType.BINDINGS;
                } else if (attributeValue.startsWith("$") && !attributeValue.startsWith("$$") && !attributeValue.equals("$null")) {
                    return TargetPropertyValue.FxmlInputType.SPECIAL;
                } else if (attributeValue.startsWith("@") && !attributeValue.startsWith("@@")) {
                    return TargetPropertyValue.FxmlInputType.SPECIAL;
                } else {
                    return TargetPropertyValue.FxmlInputType.VALUE;
                }
            } else {
                return TargetPropertyValue.FxmlInputType.VALUE;
            }
        }

        @Override String getFxmlInput() { return attributeValue; }

        /**
         * The element form uses fxmlPropName for the closing tag, which has the simple class name,
         * while the opening tag prints the class itself.
         */
        @Override public String toString() {
            if (attributeValue != null) {
                return (type == null ? "" : type + ".") + attributeName + "=\"" + attributeValue + "\"";
            } else {
                return "<" + (type == null ? "" : type + ".") + attributeName + ">" + objOrNull + "</" + fxmlPropName + ">";
            }
        }

    }

    /**
     * A static attribute whose declaring class was not found. It is stored as raw text under the
     * qualified name the file used, since no property can be read back.
     */
    private static class FxmlUnknownStaticAttribute extends FxmlAttribute {

        public FxmlUnknownStaticAttribute(String attributeName, String attributeValue) {
            this(attributeName, attributeValue, Collections.<String>emptyList());
        }

        public FxmlUnknownStaticAttribute(String attributeName, String attributeValue, List<String> footerComments) {
            super(attributeName, null, attributeValue, null, footerComments);
        }

        /**
         * Everything after the last dot. For example, "a.b.Owner.prop" gives "prop", and a name
         * with no dot is returned whole.
         */
        @Override String getFxmlPropName() { return attributeName.substring(attributeName.lastIndexOf(".")+1); }

        @Override void addToModel(ErrorTracker tracker, Object owner) {
            assert owner != null;
            assert !(owner instanceof XmlAstItem);
            assert attributeValue != null && objOrNull == null;
            FxmlStaticProperty staticProp = FxmlStaticProperty.of(null,
                    attributeName.substring(0, attributeName.lastIndexOf(".")),
                    getFxmlPropName());
            // The static property built from the owner part and the short name has to reproduce
            // the full attribute name, or it would be saved under a different name.
            assert staticProp.getFxmlName().equals(attributeName);
            ModelProperty modelProp = ModelProperty.of(staticProp);
            ModelTracker.createInitialTargetProperty(owner, modelProp, attributeValue,
                getFxmlInputType(), getFxmlInput(), footerComments);
            modelAddedFor(tracker, owner, modelProp);
        }

    }

    /**
     * Returns the shared immutable empty list when there are no comments, otherwise a new list in
     * the same order.
     */
    static List<String> commentsToString(List<FxmlComment> comments) {
        if (comments.isEmpty()) {
            return Collections.<String>emptyList();
        } else {
            List<String> res = new ArrayList<>(comments.size());
            for (FxmlComment comment : comments) {
                res.add(comment.comment);
            }
        return res;
        }
    }

    // comments at the end of the list, in their original order
    static List<FxmlComment> getFooterComments(List<FxmlItem> content) {
        // Walks backwards until the first item that is not a comment. For example, [attr, c1, obj,
        // c2, c3] gives [c2, c3]. Comments are added at the front, so document order is kept.
        int last = content.size();
        // Stays the immutable empty list when the content is empty or ends with a non-comment.
        List<FxmlComment> res = Collections.emptyList();
        while (--last>-1) {
            FxmlItem lastItem = content.get(last);
            if (!(lastItem instanceof FxmlComment)) {
                break;
            } else {
                FxmlComment comment = (FxmlComment) lastItem;
                if (res.isEmpty()) {
                    res = Collections.singletonList(comment);
                } else if (res.size() == 1) {
                    res = Utils.<FxmlComment>newList(comment, res.get(0));
                } else {
                    res.add(0, comment);
                }
            }
        }
        return res;
    }

    /**
     * FXML converts a child to a collection's element type when the types differ. This repeats
     * that conversion with BeanAdapter, finds an equal element, and records it as the coerced
     * value. valueList is created lazily and passed back into each call, and every matched element
     * is removed from it, so two equal converted children each claim a different entry.
     */
    private static List<?> checkForCoercion(ErrorTracker tracker, Object value, Type contentType, List<?> valueList,
            FxmlObject item, Object where) {
        Object itemObj = item.object;
        assert !item.isCoerced();
        if ((itemObj != null) && (contentType instanceof Class<?>)) {
            Class<?> contentClass = (Class<?>) contentType;
            // A null child, a non-class content type or an instance of the content class needs no
            // coercion.
            if (!contentClass.isInstance(itemObj)) {
                // coercing happened
                Object coerced = BeanAdapter.coerce(itemObj, contentClass);
                // A non-iterable value, meaning a single-valued property, is treated as a
                // one-element list so the same search works.
                if (valueList == null && value instanceof Iterable<?>) {
                    valueList = Utils.<Object>newList((Iterable<?>)value);
                } else if (valueList == null) {
                    valueList = Utils.newList(Collections.singletonList(value));
                }
                int coercedIndex = valueList.indexOf(coerced);
                if (coercedIndex > -1) {
                    item.setCoercedObject(valueList.remove(coercedIndex));
                } else {
                    // No equal element was found, so the child cannot be linked to what the owner
                    // holds. The load goes on with a message, and only an assertion stops it.
                    tracker.recordLocalizedMessage("uncoerced object of type " + itemObj.getClass() + " in " + where,
                        localize("project.file.unsupported.uncoerced", itemObj.getClass(), where));
                    assert false : "uncoerced object of type " + itemObj.getClass() + " in " + where;
                }
            }
        }
        return valueList;
    }

    /**
     * A property element such as <children> or <padding>, whose nested items are kept in content
     * and handled after the property itself has been recorded.
     */
    private static final class FxmlPropertyAttribute extends FxmlAttribute {

        final List<FxmlItem> content;

        public FxmlPropertyAttribute(String attributeName, Class<?> type, String attributeValue, Object objOrNull,
            List<FxmlItem> content) {
            // Trailing comments are taken out before the superclass stores them as the property's
            // footer comments.
            super(attributeName, type, attributeValue, objOrNull, commentsToString(getFooterComments(content)));
            this.content = content;
        }

        @Override
        void modelAddedFor(ErrorTracker tracker, Object owner, ModelProperty modelProp) {
            // Those footer comments were already stored through super. Removing them stops them
            // from being treated again below as children or header comments.
            content.removeAll(getFooterComments(content));
            if (modelProp == null) {
                return;
            }
            Object value = null;
            // Write-only properties leave value null, so collection handling below is skipped for
            // them.
            if (modelProp.isReadable()) {
                value = modelProp.get(owner);
            }
            if (content.isEmpty()) {
                return;
            }
            boolean contentHandled = false;
            Prop prop = (modelProp.isProp()) ? modelProp.getProp() : null;
            boolean isIterable = prop == null ? false : prop.isIterable();
            // A collection property that can hold its own model. Each nested item is recorded
            // against the collection rather than the owner.
            if (SaveFxml.canHaveModelProperties(value) && isIterable) {
                Type contentType = Prop.getListContentTypeFor(prop);
                contentHandled = true;
                List<?> valueList = null;
                for (FxmlItem item : content) {
                    if (item instanceof FxmlObject) {
                        Object itemObj = ((FxmlObject)item).object;
                        // Identity with objOrNull, or with the value a constructor argument took
                        // (a chart's data), means the item is the property value itself, not an
                        // entry of it.
                        if (itemObj == objOrNull || itemObj == value) {
                            // skip the object created while loading, we'll assume
                            // value was either added or is an empty container
                            continue;
                        } else {
                            // prop is passed only so that a failure message can name the property.
                            valueList = checkForCoercion(tracker, value, contentType, valueList, (FxmlObject)item, prop);
                        }
                    }
                    // Comments and unknown items in the collection are also recorded with the
                    // collection as owner, which keeps their position among the children.
                    item.addToModel(tracker, value);
                }
                // Marked only after every child has been recorded.
                Model.markInitialized(Model.get(value));
            } else {
                // A single-valued property can take one unknown-type value, attached to the
                // property's target value. Any further ones are reported, and an assertion expects
                // none.
                Iterator<UnknownTypeItem> itu = Utils.filter(content, UnknownTypeItem.class).iterator();
                if (itu.hasNext()) {
                    UnknownTypeItem unknown = itu.next();
                    ModelPropertyList ownerList = ModelPropertyList.get(owner);
                    if (ownerList != null) {
                        TargetPropertyValue tpv = ownerList.findTargetFor(owner, modelProp);
                        if (tpv != null) {
                            tpv.setUnknownValue(unknown.root);
                        } else {
                            tracker.recordLocalizedMessage("unknown type value in property element: " + unknown.root,
                                localize("project.file.unsupported.element", unknown.root));
                        }
                    } else {
                        tracker.recordLocalizedMessage("unknown type value in property element: " + unknown.root,
                            localize("project.file.unsupported.element", unknown.root));
                    }
                    assert !itu.hasNext();
                    while (itu.hasNext()) {
                        UnknownTypeItem u = itu.next();
                        tracker.recordLocalizedMessage("unknown type value in property element: " + u.root,
                            localize("project.file.unsupported.element", u.root));
                    }
                }
            }
            // In a non-collection property element, the remaining comments become header comments
            // of the property's target value, in document order. When no target can be found, they
            // are reported instead.
            if (!contentHandled) {
                Iterable<FxmlComment> iterable = Utils.filter(content, FxmlComment.class);
                if (iterable.iterator().hasNext()) {
                    ModelPropertyList ownerList = ModelPropertyList.get(owner);
                    if (ownerList != null) {
                        TargetPropertyValue tpv = ownerList.findTargetFor(owner, modelProp);
                        if (tpv != null) {
                            // The target is expected to have no header comments yet, so the new
                            // list starts out empty.
                            assert tpv.getHeaderComments().isEmpty();
                            List<String> headerComments = Utils.<String>newList(tpv.getHeaderComments());
                            for (FxmlComment fxc : iterable) {
                                headerComments.add(fxc.comment);
                            }
                            tpv.setHeaderComments(headerComments);
                        } else {
                            tracker.recordLocalizedMessage(
                                "comments inside property element for " + modelProp.getFxmlName(),
                                    localize("project.file.unsupported.properties.xmlcomments",
                                            modelProp.getFxmlName()));
                        }
                    } else {
                        tracker.recordLocalizedMessage(
                            "comments inside property element for " + modelProp.getFxmlName(),
                                localize("project.file.unsupported.properties.xmlcomments",
                                        modelProp.getFxmlName()));
                    }
                }
            }
        }

    }

    /**
     * Synthesized by ElementContext when child objects appeared without a property element. It
     * takes the default property's current value from the owner and marks it as
     * AT_DEFAULT_PROPERTY, so saving writes the children without a wrapper element.
     */
    private static final class FxmlDefaultProperty extends FxmlAttribute {

        final Prop prop;

        public FxmlDefaultProperty(Object owner, Prop prop) {
            // The text value is null and the object is the owner's current value, so addToModel
            // stores either that object or, for a read-only property, the value read again.
            super(prop.getFxmlName(), null, null, prop.get(owner));
            this.prop = prop;
            if (prop.isIterable()) {
                // Collection default properties get their collection model here, before the item
                // is recorded.
                DefaultPropertyCollectionModel.createOrGetModelForProp(owner, prop, objOrNull);
            }
        }

        @Override void addToModel(ErrorTracker tracker, Object owner) {
            super.addToModel(tracker, owner);
        }

        @Override TargetPropertyValue.FxmlInputType getFxmlInputType() {
            return TargetPropertyValue.FxmlInputType.AT_DEFAULT_PROPERTY;
        }

    }

    /**
     * Looks up the key in the application resource bundle and fills the {n} placeholders with
     * args.
     */
    private static String localize(String key, Object... args) {
        return MessageFormat.format(Utils.getI18N().getString(key), args);
    }

    /**
     * Gathers load problems without stopping the load. Unsupported features are keyed by a unique
     * text, so repeats collapse and the last message wins. Duplicate fx:ids are grouped into one
     * message per id, and title messages come last.
     */
    private static final class ErrorTracker {

        private final Map<String, Object> loadedIds = Utils.newMap();
        private final Map<String, StringBuilder> fxIdMessages = Utils.newMap();

        private final Map<String, String> unsupportedFeatures = Utils.newMap();

        private List<String> headmessages  = Utils.newList();

        /**
         * The first object with an id is remembered. A second one opens a message naming the
         * first, and each further one is appended. For example, id "b" on A, B and C produces the
         * duplicate message for A followed by ", B, C".
         */
        private void newElement(String fxid, Object elementValue) {
            Object target = loadedIds.get(fxid);
            if (target == null) {
                loadedIds.put(fxid, elementValue);
            } else {
                StringBuilder builder = fxIdMessages.get(fxid);
                if (builder == null) {
                    builder = new StringBuilder();
                    fxIdMessages.put(fxid, builder);
                    builder.append(localize("project.file.fxid.duplicate",
                            SaveFxml.FX_ID, fxid, target));
                }
                builder.append(", ").append(elementValue);
            }
        }

        private void unsupported(String element) {
            recordLocalizedMessage(element, localize("project.file.unsupported.element", element));
        }

        private void recordLocalizedMessage(String unique, String message) {
            unsupportedFeatures.put(unique, message);
        }

        private void head(String message) {
            headmessages.add(message);
        }

        /**
         * Duplicate-id messages come first, then unsupported features, then the titles added
         * through head.
         */
        private List<String> getErrorMessages() {
            List<String> messages = new ArrayList<>();
            if (!fxIdMessages.isEmpty()) {
                for (StringBuilder builder : fxIdMessages.values()) {
                    messages.add(builder.toString());
                }
            }
            if (!unsupportedFeatures.isEmpty()) {
                for (String un : unsupportedFeatures.values()) {
                    messages.add(un);
                }
            }
            messages.addAll(headmessages);
            return messages;
        }

    }

    /**
     * A context that drops attributes and produces no item. It reports comments, event handlers
     * and fx:script children it cannot keep, and asserts against the last two.
     */
    private class NoOpContext implements Context {

        @Override public void endElement(@SuppressWarnings("unused") Object obj) {}

        @Override public void internalAttributeLoaded(@SuppressWarnings("unused") String attr, @SuppressWarnings("unused") String value) {}

        @Override public void attributeLoaded(@SuppressWarnings("unused") String attr, @SuppressWarnings("unused") Class<?> type,
             @SuppressWarnings("unused") String value, @SuppressWarnings("unused") Object objOrNull) {}

        @Override
        public void unknownStaticAttributeLoaded(@SuppressWarnings("unused") String attr, @SuppressWarnings("unused") String value) {}

        @Override public void eventHandlerLoaded(@SuppressWarnings("unused") String name, @SuppressWarnings("unused") String value) {
            assert false : "event handlers element not expected here.";
            errorTracker.recordLocalizedMessage(
                    "event handlers",
                        localize("project.file.unsupported.event.handler"));
        }

        @Override public void commentLoaded(@SuppressWarnings("unused") String comment) {
            errorTracker.recordLocalizedMessage(
                    "XML comments",
                        localize("project.file.unsupported.xmlcomments"));
        }

        @Override public void childContextLoaded(Context child, @SuppressWarnings("unused") Object childObj) {
            if (child.getFxmlItem() instanceof FxmlScript) {
                assert false : "script element not expected here.";
                errorTracker.unsupported(SaveFxml.FX_SCRIPT);
            }
        }

        @Override
        public FxmlItem getFxmlItem() { return null; }

    }

    /**
     * Keeps a context's items in document order. items starts as the shared immutable empty list
     * and is replaced on the first add.
     */
    private abstract class ContextBase implements Context {

        List<FxmlItem> items = Collections.<FxmlItem>emptyList();
        protected String id = null;

        public void itemLoaded(FxmlItem item) {
            if (items.isEmpty()) {
                items = Utils.<FxmlItem>newList();
            }
            // Comments directly before an element child become that child's header comments. For
            // example, [attr, c1, c2] followed by element E leaves [attr, E], with c1 and c2 on E.
            // Literal values do not take comments, which then stay in place.
            if (item.isContextElement()) {
                int before = items.size();
                // find where the trailing run of comments starts
                while (before-->0 && items.get(before) instanceof FxmlComment) {}
                // The loop stops one below the first comment, or at -1 when every item is a
                // comment, so this step moves to the first comment of the run.
                before++;
                // move those comments onto the new element as header comments
                while (before < items.size()) {
                    FxmlItem previous = items.get(before);
                    if (SaveFxml.isLiteralValue(((FxmlObject)item).object)) {
                        break;
                    } else {
                        ((FxmlObject)item).addHeaderComment(errorTracker, ((FxmlComment) previous).comment);
                        // Removing the item shifts later comments down to index before, so the
                        // loop goes on without changing the index.
                        items.remove(previous);
                    }
                }
            }
            items.add(item);
        }

        @Override
        public void endElement(@SuppressWarnings("unused") Object obj) {
            return;
        }

        /**
         * Every internal attribute is kept as an item. The id is also remembered so later
         * references to unknown-type objects can find this element.
         */
        @Override
        public void internalAttributeLoaded(String attr, String value) {
            itemLoaded(new FxmlInternalAttribute(attr, value));
            // id is tracked to resolve references to objects of unknown types
            if (SaveFxml.FX_ID.equals(attr)) {
                id = value;
            }
        }

        @Override
        public void attributeLoaded(String attr, Class<?> type, String value, Object objOrNull) {
            itemLoaded(new FxmlAttribute(attr, type, value, objOrNull));
        }

        @Override
        public void unknownStaticAttributeLoaded(String attr, String value) {
            itemLoaded(new FxmlUnknownStaticAttribute(attr, value));
        }

        @Override
        public void eventHandlerLoaded(String name, String value) {
            itemLoaded(new FxmlHandler(name, value));
        }

        @Override
        public void commentLoaded(String comment) {
            itemLoaded(new FxmlComment(comment));
        }

        /**
         * Children that produce no item, such as those handled by NoOpContext, are left out of the
         * content.
         */
        @Override
        public void childContextLoaded(Context child, @SuppressWarnings("unused") Object childObj) {
            FxmlItem childItem = child.getFxmlItem();
            if (childItem != null) {
                itemLoaded(childItem);
            }
        }

    }

    /**
     * fx:reference. Its attributes and meta attributes are dropped, and its item is the resolved
     * object given to endElement, with no model of its own.
     */
    private final class ReferenceContext extends ContextBase {

        FxmlItem fxmlItem;

        @Override
        public void attributeLoaded(String attr, Class<?> type, String value, @SuppressWarnings("unused") Object objOrNull) {
            assert type == null : SaveFxml.FX_REFERENCE + " elements are not supposed to have static attributes";
            /* don't delegate to super - at this time the element reference has not yet been
             * resolved, so meta-attributes like fx:id, fx:value, etc.
             * are not available!
             */
        }

        @Override
        public void internalAttributeLoaded(@SuppressWarnings("unused") String attr, @SuppressWarnings("unused") String value) {
            /* ignore! these internal attributes are meta data and are not required
             * once the reference gets resolved.
             */
        }

        @Override public void endElement(Object obj) {
            fxmlItem = new FxmlObject(this, obj);
        }

        /**
         * Only an assertion guards this, so with assertions off the handler is dropped without a
         * message.
         */
        @Override public void eventHandlerLoaded(@SuppressWarnings("unused") String name,
                @SuppressWarnings("unused") String value) {
            assert false : SaveFxml.FX_REFERENCE + " elements are not supposed to have event handlers";
            StringBuilder sb = new StringBuilder();
        }

        @Override public void commentLoaded(String comment) {
            assert false : SaveFxml.FX_REFERENCE + " elements are not supposed to have nested XML comments";
            errorTracker.recordLocalizedMessage(
                    "nested comments in " + SaveFxml.FX_REFERENCE,
                        localize("project.file.unsupported.nested.xmlcomments",
                                SaveFxml.FX_REFERENCE));
        }

        @Override public void childContextLoaded(@SuppressWarnings("unused") Context child,
                @SuppressWarnings("unused") Object childObj) {
            // no nested element or properties of fx:reference
            assert false : SaveFxml.FX_REFERENCE + " elements are not supposed to have nested xml elements";
            errorTracker.recordLocalizedMessage(
                    "nested elements in " + SaveFxml.FX_REFERENCE,
                        localize("project.file.unsupported.nested.elements", SaveFxml.FX_REFERENCE));
        }

        @Override
        public FxmlItem getFxmlItem() {
            return fxmlItem;
        }

    }

    /**
     * fx:copy. The plain "source" meta attribute is replaced by a qualified CopySource, and the
     * copied object is recorded in copies before normal element handling.
     */
    private final class CopyContext extends ElementContext {

        @Override public void endElement(Object obj) {
            String source = null;
            if (metaAttributes.containsKey("source")) {
                putMetaAttribute(FxmlData.qualified("source"),
                        FxmlData.CopySource.make(source = (String) metaAttributes.remove("source")));
            }
            copies.put(obj, source);
            super.endElement(obj);
        }

    }

    /**
     * fx:define. Its children are collected as items and wrapped in an FxmlDefine at the end.
     * Attributes on the element itself are reported and kept as AST attributes in attributes.
     */
    private final class DefineContext extends ContextBase {

        List<XmlAstAttribute> attributes = Collections.emptyList();
        FxmlItem fxmlItem;

        @Override
        public void internalAttributeLoaded(String attr, String value) {
            assert false : "internal attribute not expected in fx:define element.";
            errorTracker.recordLocalizedMessage(
                    "<fx:define ... " + attr + "=\"" + value + "\" ...>",
                        localize("project.file.unsupported.define.attribute",
                                attr + "=\"" + value + "\""));
            if (attributes.isEmpty()) {
                attributes = Utils.<XmlAstAttribute> newList();
            }
            attributes.add(new XmlAstFxAttribute(attr, value));
        }

        @Override
        public void attributeLoaded(String attr, Class<?> type, String value,
                @SuppressWarnings("unused") Object objOrNull) {
            assert false : "attribute not expected in fx:define element";
            errorTracker.recordLocalizedMessage(
                    "<fx:define ... " + (type == null ? "" : type.getSimpleName() + ".") + attr
                    + "=\"" + (value != null ? value : objOrNull) + "\" ...>",
                        localize("project.file.unsupported.define.attribute",
                                attr + "=\"" + (value != null ? value : objOrNull) + "\""));
            StringBuilder sb = new StringBuilder();
            if (type == null) {
                if (attributes.isEmpty()) {
                    attributes = Utils.<XmlAstAttribute> newList();
                }
                attributes.add(new XmlAstAttribute(attr, value));
            } else {
                assert false : "fx:define elements are not supposed to have static attributes";
                if (attributes.isEmpty()) {
                    attributes = Utils.<XmlAstAttribute> newList();
                }
                attributes.add(new XmlAstStaticAttribute(attr, type, value));
            }
        }

        @Override
        public void endElement(Object obj) {
            // The item list is handed over as it is, so the define's items are exactly the
            // children seen here.
            fxmlItem = new FxmlDefine(items);
        }

        @Override
        public FxmlItem getFxmlItem() {
            return fxmlItem;
        }

    }

    /**
     * fx:script. Attributes, including event handlers and static ones, are collected as XML AST
     * attributes and combined with the script text into a preserved element. Nested comments and
     * elements are reported.
     */
    private final class ScriptContext implements Context {

        List<XmlAstAttribute> attributes = Collections.emptyList();
        final Context parent;
        FxmlItem fxmlItem;

        public ScriptContext(Context parent) {
            this.parent = parent;
        }

        @Override
        public void attributeLoaded(String attr, Class<?> type, String value, @SuppressWarnings("unused") Object objOrNull) {
            if (attributes.isEmpty()) {
                attributes = Utils.<XmlAstAttribute> newList();
            }
            StringBuilder sb = new StringBuilder();
            if (type == null) {
                attributes.add(new XmlAstAttribute(attr, value));
            } else {
                assert false : "script elements are not supposed to have static attributes";
                attributes.add(new XmlAstStaticAttribute(attr, type, value));
            }
        }

        @Override
        public void unknownStaticAttributeLoaded(String attr, String value) {
            assert false : "script elements are not supposed to have static attributes";
            if (attributes.isEmpty()) {
                attributes = Utils.<XmlAstAttribute> newList();
            }
            attributes.add(new XmlAstUnknownStaticAttribute(attr, value));
        }

        @Override
        public void internalAttributeLoaded(String attr, String value) {
            StringBuilder sb = new StringBuilder();
            if (attributes.isEmpty()) {
                attributes = Utils.<XmlAstAttribute> newList();
            }
            attributes.add(new XmlAstFxAttribute(attr, value));
        }

        @Override
        public void endElement(Object obj) {
            // The loader is expected to pass the script body as a String.
            XmlPreservedElement preserved = SaveFxml.createScriptElement(attributes, (String) obj);
            fxmlItem = new FxmlScript(preserved);
        }

        @Override
        public void eventHandlerLoaded(String name, String value) {
            assert false : "script elements are not supposed to have event handlers";
            StringBuilder sb = new StringBuilder();
            if (attributes.isEmpty()) {
                attributes = Utils.<XmlAstAttribute> newList();
            }
            attributes.add(new XmlAstEventHandler(name, value));
        }

        @Override
        public void commentLoaded(String comment) {
            assert false : "script elements are not supposed to have nested XML comments";
            errorTracker.recordLocalizedMessage(
                    "nested comments in " + SaveFxml.FX_SCRIPT,
                        localize("project.file.unsupported.nested.xmlcomments",
                                SaveFxml.FX_SCRIPT));
        }

        @Override
        public void childContextLoaded(Context child, @SuppressWarnings("unused") Object childObj) {
            assert false : "script elements are not supposed to have nested xml elements";
            errorTracker.recordLocalizedMessage(
                    "nested elements in " + SaveFxml.FX_SCRIPT,
                        localize("project.file.unsupported.nested.elements", SaveFxml.FX_SCRIPT));
        }

        @Override
        public FxmlItem getFxmlItem() {
            return fxmlItem;
        }

    }

    /**
     * A property element, kept together with the context that was on top when it began, so
     * endElement can tell whether that parent can hold a property.
     */
    private final class PropertyElementContext extends ContextBase {

        final String propName;
        final Class<?> type;
        final Context parent;
        FxmlItem fxmlItem;

        PropertyElementContext(String propName, Class<?> type, Context parent) {
            this.propName = propName;
            this.type = type;
            this.parent = parent;
        }

        @Override public void endElement(Object obj) {
            // For a Map value, each nested item is recorded against the map itself, and the
            // property item itself is left with empty content.
            if (obj instanceof Map) {
                // map value: nested items are added to the map itself
                fxmlItem = new FxmlPropertyAttribute(propName, type, null, obj, Collections.<FxmlItem>emptyList());
                for (FxmlItem i : items) {
                    i.addToModel(errorTracker, obj);
                }
            } else {
                fxmlItem = new FxmlPropertyAttribute(propName, type, null, obj, items);
                // Only ContextBase parents gather child items. Under a script or no-op parent, the
                // property is reported as unsupported, and so are its trailing comments.
                if (!(parent instanceof ContextBase)) {
                    // trailing comments in the element cannot be kept here
                    List<FxmlComment> comments = getFooterComments(items);
                    if (!comments.isEmpty()) {
                        errorTracker.recordLocalizedMessage(
                            "XML comments",
                                localize("project.file.unsupported.xmlcomments"));
                    }
                    errorTracker.unsupported(
                            (type == null ? "" : type.getSimpleName() + ".") + propName);
                }
            }
        }

        @Override
        public FxmlItem getFxmlItem() {
            return fxmlItem;
        }

    }

    /**
     * An object element. Items and meta attributes gather while it is open, and endElement
     * finishes the loaded object in a fixed order. That order is id registration, source meta
     * attributes, model creation, Element wrapping, meta comments, replaying items, default
     * property, marking initialized and notifying the visitor. The model has to exist before items
     * are replayed into it.
     */
    private class ElementContext extends ContextBase {

        int scriptid = 0;
        int commentid = 0;
        /**
         * fx:-prefixed data for FxmlData, created lazily on the first put.
         */
        Map<String, Object> metaAttributes = Collections.emptyMap();
        /**
         * Comments starting with "SceneBuilder: ", applied to the object once it exists.
         */
        List<String> metacomments = Collections.emptyList();
        FxmlItem fxmlItem;

        /**
         * Null unless the element declared its class, as in InstanceContext. It is used in error
         * text and model creation.
         */
        protected Class<?> getType() {
            return null;
        }

        void putMetaAttribute(String name, Object value) {
            if (metaAttributes.isEmpty()) {
                metaAttributes = new HashMap<>();
            }
            metaAttributes.put(name, value);
        }

        /**
         * When fx:id="ok" set a Node's id to "ok" and no id attribute was written, an "id"
         * attribute is added so the model records it. It runs before items are replayed, so the
         * added item is replayed as well.
         */
        private void fixId(Object obj) {
            String actualId = obj instanceof Node ? ((Node) obj).getId() : null;
            if (id != null && id.equals(actualId) && FxmlProperty.find(items, "id") == null) {
                // the id was set through fx:id only, record it as a property too
                attributeLoaded("id", null, id, null);
            }
        }

        @Override public void endElement(Object obj) {
            // Set before the null check, so the item exists even when the exception below is
            // thrown.
            fxmlItem = new FxmlObject(this, obj);
            if (obj == null) {
                throw new UnsupportedOperationException("Failed to create element"
                        + (getType() == null ? "" : " " + getType().getSimpleName()));
            }
            // The qualified fx:id key is present only when that attribute was not ignored, and it
            // should equal the id tracked from the internal attribute.
            String fxid = (String) metaAttributes.get(FxmlData.qualified("id"));
            if (fxid != null) {
                assert fxid.equals(id);
                errorTracker.newElement(fxid, obj);
                namedObjects.put(fxid, obj);
            }
            // Image, Media and URL keep their source text, for example "@photo.png", as a
            // qualified source meta attribute. FxmlAttribute.addToModel skips the Image url and
            // URL value attributes so they are not stored twice.
            if (obj instanceof Image) {
                // url is saved as FxmlData.InputSource (FxInputType.source)
                FxmlProperty url = FxmlProperty.find(items, "url");
                if (url != null) {
                    putMetaAttribute(FxmlData.qualified("source"), FxmlData.InputSource.make(url.getFxmlInput()));
                }
            } else if (obj instanceof Media) {
                // url is saved as FxmlData.InputSource (FxInputType.source)
                FxmlProperty url = FxmlProperty.find(items, "source");
                if (url != null) {
                    putMetaAttribute(FxmlData.qualified("source"), FxmlData.InputSource.make(url.getFxmlInput()));
                }
            } else if (obj instanceof URL) {
                FxmlProperty url = FxmlProperty.find(items, "value");
                if (url != null) {
                    putMetaAttribute(FxmlData.qualified("source"), FxmlData.InputSource.make(url.getFxmlInput()));
                }
            }
            // Paints other than plain Colors, such as gradients, get a literal model. Every other
            // object gets FxmlData only where needed.
            if (obj instanceof Paint && !(obj instanceof Color)) {
                Model.makeModelForLiteral(getType(), obj, metaAttributes);
            } else {
                Model.makeFxmlDataIfNeeded(getType(), obj, metaAttributes);
            }
            if (obj instanceof Node) {
                // A Node is wrapped once.
                if (Element.forNode((Node) obj) == null) {
                    // Only the outermost element of a root load, the one whose context was popped
                    // leaving the stack empty, is created as the root Element.
                    Element.create((Node) obj, loadingRoot && contexts.isEmpty());
                } // else, element already wrapped (e.g. rootObj)
                fixId(obj);
            } else if (obj instanceof Tab) {
                TabElement.create((Tab) obj);
            }
            // A meta comment that fails to parse is printed and skipped, and the load goes on.
            for (String mc : metacomments) {
                try {
                    SaveFxml.parseMetaComment(obj, mc);
                } catch (Exception x){
                    Utils.println("Failed to parse meta comment \"" + mc + "\"", x);
                }
            }
            // Objects that need no model skip every attribute item, including property elements
            // and the default property. Other items are still replayed.
            boolean hasModel = ResetProperties.mustAddResetValuesFor(obj);
            boolean isIterable = obj instanceof Iterable<?>;
            boolean defaultPropertyUsed = false;
            Prop defaultProp = null;
            Type contentType = isIterable ? Prop.getListContentTypeFor(obj.getClass()) : null;
            List<?> valueList = null;
            for (FxmlItem item : items) {
                // In a non-collection element, the first child object turns this on for the rest
                // of the items. In a collection element, such as a list, children are entries of
                // the object itself.
                defaultPropertyUsed = defaultPropertyUsed || !isIterable && item.isObject();
                if (!hasModel && item instanceof FxmlAttribute) {
                    continue;
                }
                if (defaultPropertyUsed) {
                    assert !isIterable;
                    // The default property is looked up once. The content type becomes its element
                    // type for collections, or its declared type for single values, and is used
                    // for coercion checks.
                    if (defaultProp == null && obj != null) {
                        defaultProp = Prop.getDefaultProperty(obj.getClass());
                        contentType = defaultProp.isIterable()
                                    ? Prop.getListContentTypeFor(defaultProp)
                                    : defaultProp.getType();
                    }
                }
                if (item instanceof FxmlObject) {
                    Object itemObj = ((FxmlObject)item).object;
                    if (itemObj == obj) {
                        // skip the object created while loading
                        continue;
                    } else {
                        if (defaultPropertyUsed) {
                            assert !isIterable;
                            if (defaultProp != null) {
                                // Coercion is checked against the default property's current
                                // value, such as a pane's children list, rather than the element
                                // object.
                                valueList = checkForCoercion(errorTracker, defaultProp.get(obj),
                                        contentType, valueList, (FxmlObject)item, defaultProp);
                            }
                        } else {
                            assert isIterable;
                            valueList = checkForCoercion(errorTracker, obj,
                                    contentType, valueList, (FxmlObject)item, obj == null ? "null" : obj.getClass());
                        }
                    }
                }
                // Each remaining item, in document order, is recorded with this object as owner.
                item.addToModel(errorTracker, obj);
            }
            if (defaultPropertyUsed) {
                if (defaultProp == null) {
                    errorTracker.recordLocalizedMessage(
                        "@DefaultProperty for " + obj.getClass().getSimpleName(),
                            localize("project.file.unsupported.default.property",
                                    obj.getClass().getSimpleName()));
                    throw new UnsupportedOperationException("No @DefaultProperty annotation for " + obj.getClass());
                } else {
                    assert defaultProp != null;
                    // Appended after all children and recorded last, so the default property's
                    // value already reflects every child. itemLoaded does not move comments onto
                    // it, because it is not a context element.
                    FxmlItem defItem = new FxmlDefaultProperty(obj, defaultProp);
                    itemLoaded(defItem);
                    defItem.addToModel(errorTracker, obj);
                }
            }
            // Marked only after the object's items and default property have been recorded.
            Model.markInitialized(Model.get(obj));
            if (obj instanceof Node && elementVisitor != null) {
                Node node = (Node) obj;
                Element el =  Element.forNode(node);
                // The visitor sees each Node's Element once its model is complete. Tabs and other
                // objects do not trigger it.
                elementVisitor.elementLoaded(el);
            }
        }

        @Override
        public void internalAttributeLoaded(String name, String value) {
            // Ignored names are neither stored nor recorded. fx:controller goes to controllerClass
            // instead of the meta attributes but is still recorded as an item.
            if (!ignores.contains(name)) {
                if (FxmlData.qualified("controller").equals(name)) {
                    controllerClass = value;
                } else {
                    putMetaAttribute(name, value);
                }
                super.internalAttributeLoaded(name, value);
            } // else ignore the attribute
            // Tracked even when fx:id is listed in ignores.
            if (SaveFxml.FX_ID.equals(name)) {
                id = value;
            }
        }

        @Override
        public void commentLoaded(String comment) {
            // The prefix is tested after trimming, so leading whitespace does not stop a meta
            // comment.
            if (comment.trim().startsWith("SceneBuilder: ")) {
                metaCommentLoaded(comment.trim());
            } else {
                super.commentLoaded(comment);
            }
        }

        public void metaCommentLoaded(String comment) {
            if (metacomments.isEmpty()) {
                metacomments = new ArrayList<>();
            }
            metacomments.add(comment.trim());
        }

        /**
         * The comment is stored on the object's model, to be written just before its element.
         */
        void addHeaderComment(String comment, Object obj) {
            Model.addHeaderComment(obj, comment);
        }

        @Override
        public FxmlItem getFxmlItem() {
            return fxmlItem;
        }

    }

    /**
     * An element whose class is known from its tag.
     */
    private final class InstanceContext extends ElementContext {

        private final Class<?> type;

        private InstanceContext(Class<?> type) {
            this.type = type;
        }

        @Override
        public Class<?> getType() {
            return type;
        }

    }

    /**
     * fx:include. The plain "source" meta attribute is replaced by a qualified IncludeSource
     * before normal element handling.
     */
    private final class IncludeContext extends ElementContext {

        @Override public void endElement(Object obj) {
            if (metaAttributes.containsKey("source")) {
                putMetaAttribute(FxmlData.qualified("source"),
                        FxmlData.IncludeSource.make((String) metaAttributes.remove("source")));
            }
            super.endElement(obj);
        }

    }

    /**
     * fx:root. The plain "type" meta attribute is replaced by a qualified FxRootSource before
     * normal element handling.
     */
    private final class RootContext extends ElementContext {

        @Override public void endElement(Object obj) {
            if (metaAttributes.containsKey("type")) {
                putMetaAttribute(FxmlData.qualified("type"),
                        FxmlData.FxRootSource.make((String) metaAttributes.remove("type")));
            }
            super.endElement(obj);
        }

    }

    /**
     * An element whose class is unknown. It receives either a finished tree or the last AST item,
     * and its item becomes that AST.
     */
    private final class UnknownElementContext extends ContextBase {

        final String unknownTypeName;
        UnknownTypeItem item = null;

        public UnknownElementContext(String unknownTypeName) {
            this.unknownTypeName = unknownTypeName;
        }

        @Override public FxmlItem getFxmlItem() {
            return item;
        }

        @Override public void endElement(Object obj) {
            assert (obj == null)
                || (obj instanceof XmlAstTree) || (obj instanceof XmlAstItem)
                || (obj instanceof Map)
                : "obj is " + obj;
            XmlAstTree tree = (obj instanceof XmlAstTree) ?  (XmlAstTree)obj : null;
            XmlAstItem root = (obj instanceof XmlAstItem) ?  (XmlAstItem) obj : null;
            if (tree != null) {
                item = new UnknownTypeItem(unknownTypeName, tree, false);
            } else {
                item = new UnknownTypeItem(unknownTypeName, root, false);
            }
            // resolve references to other named objects
            item.fixIds(namedObjects);
            // register this object under its fx:id
            if (id != null) {
                assert item.root != null;
                // Registering the AST root lets later unknown elements refer to this one by fx:id.
                namedObjects.put(id, item.root);
            }
        }

    }

    /**
     * Unknown static property element. Unlike UnknownElementContext, it neither resolves ids nor
     * registers one.
     */
    private final class UnknownStaticPropertyElementContext extends ContextBase {

        final String unknownTypeName;
        UnknownTypeItem item = null;

        public UnknownStaticPropertyElementContext(String unknownTypeName) {
            this.unknownTypeName = unknownTypeName;
        }

        @Override public FxmlItem getFxmlItem() {
            return item;
        }

        @Override public void endElement(Object obj) {
            assert (obj == null)
                    || (obj instanceof XmlAstTree) || (obj instanceof XmlAstItem)
                    || (obj instanceof Map)
                    : "obj is " + obj;
            XmlAstTree tree = (obj instanceof XmlAstTree) ?  (XmlAstTree)obj : null;
            XmlAstItem root = (obj instanceof XmlAstItem) ?  (XmlAstItem)obj : null;
            if (tree != null) {
                item = new UnknownTypeItem(unknownTypeName, tree, true);
            } else {
                item = new UnknownTypeItem(unknownTypeName, root, true);
            }
        }

    }


    private void makeUnknownElementContext(String name) {
        contexts.add(new UnknownElementContext(name));
    }

    private void makeUnknownStaticPropertyElementContext(String name) {
        contexts.add(new UnknownStaticPropertyElementContext(name));
    }

    private void makeInstanceContext(Class<?> type) {
        contexts.add(new InstanceContext(type));
    }

    /**
     * The parent is captured before the push, since the new context becomes the top.
     */
    private void makePropertyElementContext(String propName, Class<?> type) {
        contexts.add(new PropertyElementContext(propName, type, getCurrentContext()));
    }

    /**
     * The parent is captured before the push, for the same reason as property elements.
     */
    private void makeScriptContext() {
        contexts.add(new ScriptContext(getCurrentContext()));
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

    private void makeRootContext() {
        contexts.add(new RootContext());
    }

    /**
     * The top context. Callers have to be inside an element.
     */
    private Context getCurrentContext() {
        assert contexts.size() > 0;
        return contexts.get(contexts.size() - 1);
    }

    private void removeCurrentContext() {
        assert contexts.size() > 0;
        contexts.remove(contexts.size() - 1);
    }

    @Override
    public void readImportProcessingInstruction(@SuppressWarnings("unused") String string) {

    }

    @Override
    public void readLanguageProcessingInstruction(@SuppressWarnings("unused") String string) {

    }

    @Override
    public void readComment(String string) {
        // Inside an unknown element, comments go only to the AST loader. Otherwise they go to the
        // top context.
        if (bodyReached) {
            if (unknownTypeLoader != null) {
                unknownTypeLoader.readComment(string);
            } else {
                getCurrentContext().commentLoaded(string);
            }
        }
    }

    @Override
    public void beginInstanceDeclarationElement(Class<?> type) {
        bodyReached = true;
        // Known elements nested inside an unknown element are mirrored into the AST too. A normal
        // context is still pushed so the stack stays in step with endElement.
        if (unknownTypeLoader != null) {
            unknownTypeLoader.beginInstanceDeclarationElement(type);
        }
        makeInstanceContext(type);
    }

    @Override
    public void beginIncludeElement() {
        bodyReached = true;
        if (unknownTypeLoader != null) {
            unknownTypeLoader.beginIncludeElement();
        }
        makeIncludeContext();
    }

    /**
     * Not mirrored and does not set bodyReached, so comments that arrive before any other element
     * starts are still dropped.
     */
    @Override
    public void beginRootElement() {
        makeRootContext();
    }

    @Override
    public void beginReferenceElement() {
        bodyReached = true;
        if (unknownTypeLoader != null) {
            unknownTypeLoader.beginReferenceElement();
        }

        makeReferenceContext();
    }

    @Override
    public void beginCopyElement() {
        bodyReached = true;
        if (unknownTypeLoader != null) {
            unknownTypeLoader.beginCopyElement();
        }

        makeCopyContext();
    }

    @Override
    public void beginPropertyElement(String propertyName, Class<?> type) {
        bodyReached = true;
        if (unknownTypeLoader != null) {
            unknownTypeLoader.beginPropertyElement(propertyName, type);
        }

        makePropertyElementContext(propertyName, type);
    }

    @Override
    public void beginScriptElement() {
        bodyReached = true;
        if (unknownTypeLoader != null) {
            unknownTypeLoader.beginScriptElement();
        }
        makeScriptContext();
    }

    @Override
    public void beginDefineElement() {
        bodyReached = true;
        if (unknownTypeLoader != null) {
            unknownTypeLoader.beginDefineElement();
        }
        makeDefineContext();
    }

    @Override
    public void beginUnknownTypeElement(String name) {
        // The name is recorded even when loading then aborts.
        unknownTypes.add(name);
        if (unknowTypeLoadingDisabled) {
            throw new LoadListenerException(new ClassNotFoundException(name));
        }
        Utils.println("Warning - loading unknown type element: " + name);
        // One AST loader serves the outermost unknown element and everything nested in it.
        // endElement drops it when its tree is finished.
        if (unknownTypeLoader == null) {
            unknownTypeLoader = new FxmlAstLoadListener();
        }
        unknownTypeLoader.beginUnknownTypeElement(name);
        makeUnknownElementContext(name);
    }

    @Override
    public void beginUnknownStaticPropertyElement(String name) {
        unknownTypes.add(name);
        if (unknowTypeLoadingDisabled) {
            throw new LoadListenerException(new ClassNotFoundException(name));
        }
        Utils.println("Warning - loading unknown static property element: " + name);
        if (unknownTypeLoader == null) {
            unknownTypeLoader = new FxmlAstLoadListener();
        }
        unknownTypeLoader.beginUnknownStaticPropertyElement(name);
        makeUnknownStaticPropertyElementContext(name);
    }

    @Override
    public void readUnknownStaticPropertyAttribute(String name, String value) {
        unknownTypes.add(name);
        if (unknowTypeLoadingDisabled) {
            throw new LoadListenerException(new ClassNotFoundException(name));
        }
        Utils.println("Warning - loading unknown static property attribute: " + name);
        // Inside an unknown element the attribute goes only to the AST. Otherwise the current
        // context keeps it as raw text.
        if (unknownTypeLoader != null) {
            unknownTypeLoader.readUnknownStaticPropertyAttribute(name, value);
        } else {
            getCurrentContext().unknownStaticAttributeLoaded(name, value);
        }
    }

    @Override
    public void readInternalAttribute(String name, String value) {
        // Internal attributes go to both, so the normal context still sees fx:id for reference
        // handling.
        if (unknownTypeLoader != null) {
            unknownTypeLoader.readInternalAttribute(name, value);
        }
        getCurrentContext().internalAttributeLoaded(name, value);
    }

    @Override
    public void readPropertyAttribute(String name, Class<?> type, String value) {
        // Unlike unknown static attributes, these reach both the AST and the normal context.
        if (unknownTypeLoader != null) {
            // push this to unknownTypeLoader
            unknownTypeLoader.readPropertyAttribute(name, type, value);
        }
        // but also push it onto the regular top level context
        getCurrentContext().attributeLoaded(name, type, value, null);
    }

    @Override
    public void readEventHandlerAttribute(String name, String value) {
        if (unknownTypeLoader != null) {
            unknownTypeLoader.readEventHandlerAttribute(name, value);
        }
        getCurrentContext().eventHandlerLoaded(name, value);
    }

    @Override
    public void endElement(Object o) {
        // The context is popped first, so in ElementContext.endElement an empty stack means this
        // is the outermost element.
        Context current = getCurrentContext();
        removeCurrentContext();
        Context parent = contexts.isEmpty() ? null : getCurrentContext();

        // A property element under an unknown element has a value that only the AST can represent.
        if (current instanceof PropertyElementContext && parent instanceof UnknownElementContext) {
            // property element nested in an unknown type element: its value is not used
            o = null;
        } else if (current instanceof UnknownElementContext) {
            // prepare assignment via fx:reference
            unknownInstanceRefs.put(o, current);
            o = null;
        } else if (current instanceof ReferenceContext) {
            // replace a reference to an unknown type object with its XmlAst root
            Context ref = unknownInstanceRefs.get(o);
            // Only references to unknown-type objects are replaced. Other references keep the
            // resolved object.
            if (ref != null) {
                o = ref.getFxmlItem();
                assert o instanceof UnknownTypeItem;
                o = ((UnknownTypeItem)o).root;
            }
        }

        XmlAstTree xmlAstTree = null;;
        // The AST loader sees the adjusted object. A non-null tree means its outermost unknown
        // element has just closed.
        if (unknownTypeLoader != null) {
            unknownTypeLoader.endElement(o);
            xmlAstTree = unknownTypeLoader.finished();
        }

        if (xmlAstTree != null) {
            // The loader is dropped, so later events are no longer mirrored until another unknown
            // element begins.
            unknownTypeLoader = null;
            assert (o == null) || (o instanceof Map);
            o = xmlAstTree;
            assert (current instanceof UnknownElementContext)
                    || (current instanceof UnknownStaticPropertyElementContext)
                    : "current is " + current;
        } else if (current instanceof UnknownElementContext) {
            assert (o == null) || (o instanceof Map);
            // tree not finished yet, push the last loaded item
            o = unknownTypeLoader.getLastItem();
        } else if (current instanceof UnknownStaticPropertyElementContext) {
            assert (o == null) || (o instanceof Map);
            o = unknownTypeLoader.getLastItem();
        }

        current.endElement(o);

        // The parent receives the finished child. Its getFxmlItem is valid only after endElement
        // has run.
        if (parent != null) {
            parent.childContextLoaded(current, o);
        } else {
            // A Node root is used directly, and a Tab root through its content. Objects with no
            // Element, such as non-Node roots, are left unchanged.
            Node n = getRootNode(current, o);
            if (n != null && Element.forNode(n) != null && loadingRoot) {
                // ^^^ Having the root node checks ensures that we don't do anything funny with Tab since they don't yet have an
                // Element
                Element.asRoot(Element.forNode(n));
            }
            // Set for every outermost element, so it holds the last one that ended.
            rootObject = o;
        }
    }

    public Set<String> getUnknownTypes() {
        return unknownTypes;
    }

    public List<String> getErrorMessages() {
        return errorTracker.getErrorMessages();
    }

    /**
     * Title messages are returned after the duplicate-id and unsupported-feature messages.
     */
    public void addMessageTitle(String msg) {
        errorTracker.head(msg);
    }

    public String getControllerClass() {
        return controllerClass;
    }
    
    private Node getRootNode(Context current, Object obj) {
        if (obj instanceof Node) {
            return (Node) obj;
        } else if (obj instanceof Tab) {
            // A Tab root that comes from fx:include gives no root node, so the included content is
            // not turned into the root.
            if (IncludeContext.class.isInstance(current)) {
                // we don't want to modify the loaded node
                // when it's actually an include
                return null;
            }
            return ((Tab) obj).getContent();
        } else {
            return null;
        }
    }

    boolean hasFxCopy() {
        return !copies.isEmpty();
    }

    Object getRootObject() { return rootObject; }
    /**
     * True when the outermost element ended as an AST element instead of a loaded object.
     */
    boolean isRootUnknown() { return rootObject instanceof XmlAstElement; }

    /**
     * Callbacks received by a context. While its element is open, it receives attributes, comments
     * and finished children. It then gets endElement once with the final object, after which the
     * parent reads getFxmlItem.
     */
    private interface Context {

        void attributeLoaded(String attr, Class<?> type, String value, Object objOrNull);

        void unknownStaticAttributeLoaded(String attr, String value);

        void internalAttributeLoaded(String attr, String value);

        void endElement(Object obj);

        void eventHandlerLoaded(String name, String value);

        void commentLoaded(String comment);

        void childContextLoaded(Context context, Object obj);

        FxmlItem getFxmlItem();

    }

    /**
     * Receives the Element of each loaded Node after its model is complete.
     */
    interface ElementVisitor {

        void elementLoaded(Element val);

    }

}
