/*
 * Keeps a registry of one-way property bindings between scene elements and their behaviors, where
 * each bound target has a listener on its source that copies the source value across whenever the
 * source invalidates. Operands come either from node, bean and Prop triples or from paths such as
 * "/panel/button.b1.text", which BindingPath resolves against a context element;
 * pathForBindingOperand turns an operand back into such a path. The map from target to source and
 * the observable bindingList are kept in step by bind and removeBind. Registered with the
 * project's transaction manager, it answers element or behavior removals by queuing
 * DeleteBindAction objects in the same transaction, and answers additions by freeing node
 * properties named in behavior metadata. Path-based binding needs the scene element set by the
 * Project constructor; with the no-argument constructor those calls end in
 * IllegalArgumentException because the context is null.
 */
package com.oracle.javafx.authoring.binding;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.metadata.Info;
import com.oracle.javafx.authoring.metadata.PropertyMeta;
import com.oracle.javafx.authoring.metadata.PropertySet;
import com.oracle.javafx.authoring.model.TransactionListener;
import com.oracle.javafx.authoring.model.transactions.AbstractAction;
import com.oracle.javafx.authoring.model.transactions.AddBehaviorAction;
import com.oracle.javafx.authoring.model.transactions.AddElementChildAction;
import com.oracle.javafx.authoring.model.transactions.DeleteBehaviorAction;
import com.oracle.javafx.authoring.model.transactions.DeleteBindAction;
import com.oracle.javafx.authoring.model.transactions.RemoveElementChildAction;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.model.transactions.events.ActionRegistered;
import com.oracle.javafx.authoring.model.transactions.events.TransactionEvent;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Behavior;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementStates;
import com.oracle.javafx.authoring.util.IdentitySet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;

/**
 * Keeps list of bindings between Elements at runtime.
 *
 * Basically stores and creates bindings.
 *
 */
public class ATBinding implements TransactionListener {

    @Override
    public void receive(TransactionEvent event) {
        // Only ActionRegistered events are acted on; every other TransactionEvent is ignored, and
        // so are actions of any type not tested below.
        if (event instanceof ActionRegistered) {
            AbstractAction action = ((ActionRegistered) event).getAction();
            if (action instanceof RemoveElementChildAction) {
                /* remove binds for element */
                removeBindsForElement(
                        ((RemoveElementChildAction) action).getChild(),
                        action.getTransaction());
            } else if (action instanceof DeleteBehaviorAction) {
                Behavior b = ((DeleteBehaviorAction) action).getBehavior();
                /* remove binds for behavior */
                removeBindsForBean(b, action.getTransaction());
            } else if (action instanceof AddElementChildAction) {
                AddElementChildAction ae = (AddElementChildAction) action;
                Element child = ae.getChild();
                Transaction transaction = ae.getTransaction();
                // Each behavior already attached to the added child gets the same property freeing
                // that an AddBehaviorAction would trigger for a single behavior.
                for (Behavior b : child.getBehaviors()) {
                    freeNodePropertiesFor(transaction, child, b);
                }
            } else if (action instanceof AddBehaviorAction) {
                Behavior b = ((AddBehaviorAction) action).getBehavior();
                Element element = action.getElement();
                Transaction transaction = action.getTransaction();
                freeNodePropertiesFor(transaction, element, b);
            }
        }
    }

    /**
     * Reads the behavior's metadata and frees each listed node property within the given
     * transaction. Any exception is logged at SEVERE and swallowed, so receive carries on; refs
     * after the failing one are then not freed.
     */
    private static void freeNodePropertiesFor(Transaction transaction, Element element, Behavior b) {
        try {
            Info info = Info.getFor(b);
            /* Free some special eventual properties defined by the Behavior */
            List<Prop> refs = info.getNodePropertiesToFree();
            for (Prop ref : refs) {
                ElementStates.makePropertyFree(transaction, element, element.getNode(), ref);
            }
        } catch (Exception ex) {
            Logger.getLogger(ATBinding.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Immutable pair of source and target operands. Equality compares both operands, which lets
     * bindingList.remove(new Binding(...)) find a listed entry built elsewhere from equal
     * operands.
     */
    public static class Binding {

        private BindingOperand source;
        private BindingOperand target;

        public Binding(BindingOperand source, BindingOperand target) {
            this.source = source;
            this.target = target;
        }

        public BindingOperand getSource() {
            return source;
        }

        public BindingOperand getTarget() {
            return target;
        }

        @Override
        public String toString() {
            return source.toString() + "->" + target.toString();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof Binding)) {
                return false;
            }
            Binding other = (Binding) obj;
            // Operands compare by bean and Prop only, so two Bindings built on different Node
            // arguments can still be equal.
            if (!other.source.equals(source)) {
                return false;
            }
            if (!other.target.equals(target)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hash = 5;
            hash = 29 * hash + target.hashCode();
            hash = 29 * hash + source.hashCode();
            return hash;
        }
    }

    /**
     * Keyed by target operand, so a target has at most one source; binding a new source to the
     * same target replaces the old one.
     */
    private Map<BindingOperand, BindingSource> bindings = new HashMap<BindingOperand, BindingSource>();

    /* manages the list of current bindings */
    private ObservableList<Binding> bindingList = FXCollections.observableArrayList();

    /**
     * Root of the project's screen. Path resolution starts here, and BindingPath rejects any
     * element whose root differs from it.
     */
    private Element sceneElement;

    private BindingPipe pipe;

    public ATBinding(Project project) {
        registerListenerWith(project);
        sceneElement = project.getScreenData().getRootElement();
        pipe = new BindingPipe(project, this);
    }

    /**
     * registers with the transaction manager
     */
    private void registerListenerWith(Project project) {
        project.getTransactionManager().addListener(this);
    }

    /**
     * Creates an instance not attached to any project; the scene element stays unset.
     */
    public ATBinding() {
        pipe = new BindingPipe(this);
    }

    /**
     * Delegates to BindingPipe, which was given this instance at construction.
     */
    public void bindElement(Element e) throws Exception {
        pipe.bindElement(e);
    }

    /**
     * Copies the source's current value into the target once. A Number is converted only when the
     * declared Prop types differ, e.g. an Integer 3 sent to a double target becomes 3.0; a null
     * value or a non-number goes through as is.
     */
    public static void setValue(Prop sourceProp, Object source, Prop targetProp, Object target) {
        if (targetProp.isWritableOrObservableList()) {
            Object v = sourceProp.get(source);
            if (v != null && v instanceof Number && !targetProp.getType().equals(sourceProp.getType())) {
                Class<? extends Number> type = (Class) targetProp.getType();
                v = getAdaptedNumberValue(type, (Number) v);
            }
            setProperty(targetProp, target, v);
        } else {
            // Read-only targets are refused here. bind() calls this before changing any of its
            // state, so the exception reaches the caller of bind() and nothing is left bound.
            throw new UnsupportedOperationException("Can't bind " + targetProp);
        }
    }

    private static void setProperty(Prop targetProp, Object target, Object value) {
        targetProp.set(target, value);
    }

    /**
     * Each branch matches both the primitive and the wrapper class, since a Prop type may be
     * either. Conversion narrows by the usual Java rules: 3.7 to int gives 3, and 300 to byte
     * gives 44. An unlisted type returns the value unchanged.
     */
    private static Number getAdaptedNumberValue(Class<?> targetType, Number value) {
        Number adapted = value;
        if (targetType.equals(float.class) || targetType.equals(Float.class)) {
            adapted = value.floatValue();
        } else if (targetType.equals(double.class) || targetType.equals(Double.class)) {
            adapted = value.doubleValue();
        } else if (targetType.equals(long.class) || targetType.equals(Long.class)) {
            adapted = value.longValue();
        } else if (targetType.equals(int.class) || targetType.equals(Integer.class)) {
            adapted = value.intValue();
        } else if (targetType.equals(byte.class) || targetType.equals(Byte.class)) {
            adapted = value.byteValue();
        } else if (targetType.equals(short.class) || targetType.equals(Short.class)) {
            adapted = value.shortValue();
        }
        return adapted;
    }

    /**
     * Names one property on one bean (a node, a behavior or an object reached from a node)
     * together with the node of the owning element. The path and the element are computed on first
     * use and cached.
     */
    public static class BindingOperand {

        private final Prop property;

        private final Object bean;

        private String path;

        private final Node node;

        private Element element;

        public Object getBean() {
            return bean;
        }

        public Prop getProp() {
            return property;
        }

        public BindingOperand(Node node, Object bean, Prop property) {
            // All three parts are required; the node is needed later to find the owning Element.
            if ((node == null) || (bean == null) || (property == null)) {
                throw new IllegalArgumentException("Not, Bean nor Prop can't be null");
            }
            this.node = node;
            this.bean = bean;
            this.property = property;
        }

        /* a path is something like  /root/id.id.propname  */
        public String getPath() {
            // Cached once computed, so later id or container changes do not alter a path already
            // returned.
            if (path == null) {
                path = pathForBindingOperand(this);
            }
            return path;
        }

        @Override
        public String toString() {
            return new StringBuilder().
                    append("{").
                    append(bean).
                    append("}").
                    append(".").
                    append(property.name).
                    toString();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof BindingOperand)) {
                return false;
            }
            BindingOperand other = (BindingOperand) obj;
            // The node is left out of equality and hashCode, so operands on the same bean and
            // property collide as map keys.
            if (!other.bean.equals(bean)) {
                return false;
            }
            if (!other.property.equals(property)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hash = 5;
            hash = 29 * hash + (this.property != null ? this.property.hashCode() : 0);
            hash = 29 * hash + (this.bean != null ? this.bean.hashCode() : 0);
            return hash;
        }

        public Element getElement() {
            // Resolved lazily from the node and kept for later calls.
            if (element == null) {
                element = Element.forNode(node);
            }
            return element;
        }
    }

    /**
     * Resolves the path relative to the scene root, so "button.text" and "/button.text" name the
     * same operand.
     */
    public BindingOperand newBindingOperand(String path) throws Exception {
        return newBindingOperand(path, sceneElement);
    }

    /* create the binding operand, use BindingPath */
    private BindingOperand newBindingOperand(String path, Element context) throws Exception {
        BindingPath p = new BindingPath(path, context);
        BindingOperand bo = new BindingOperand(p.getNode(), p.getBean(), p.getProperty());
        return bo;
    }

    /* from a binding operand build a path */
    private static String pathForBindingOperand(BindingOperand op) {
        StringBuilder pathbuff = new StringBuilder();
        Object b = op.getBean();
        String behaviorId = "";
        String propertyPath = ".";
        if (b instanceof Behavior) {
            Behavior behavior = (Behavior) b;
            behaviorId = "." + behavior.getId();
        } else if (b instanceof Node) {
            Node n = (Node) b;
        } else {
            propertyPath = "." + findPropertyPath(op) + ".";
        }
        String elementPath = buildElementPath(op.getElement());
        return elementPath + behaviorId + propertyPath + op.getProp().name;
    }

    /* walk through the property's properties dead-loops don't happen */
    private static String findPropertyPath(BindingOperand op) {
        Object search = op.getBean();
        Element rootElement = op.getElement();
        Node node = rootElement.getNode();
        IdentitySet seen = IdentitySet.make();
        return makePropertyPath(node, search, seen);
    }

    /* recurse properties of propery to find the one property that holds the object */
    private static String makePropertyPath(Object obj, Object search, IdentitySet seen) {
        //walk onto the properties
        for (Prop prop : Prop.propsInClass(obj.getClass()).values()) {
            if (!prop.isReadable()) {
                continue;
            }

            Object v = prop.get(obj);
            if ((seen.contains(v))) {
                continue;
            }
            if (v == null) {
                continue;
            }
            if (v.getClass().isPrimitive()) {
                continue;
            }
            // Values of java.lang classes such as strings and boxed numbers are not descended
            // into.
            if (v.getClass().getName().startsWith("java.lang.")) {
                continue;
            }
            // Skipping the parent link keeps the walk within the node's own subtree instead of
            // climbing into its container.
            if (prop.equals(PropUtils.PARENT)) {
                continue;
            }

            // Marked before the comparison and recursion, so an object met again through a cycle
            // or a second route is skipped and the walk ends.
            seen.add(v);
            if (v == search) {
                return prop.name;   //found
            }

            String path = makePropertyPath(v, search, seen);
            if (path != null) {
                return prop.name + "." + path; //found
            }
        }
        return null;
    }

    /**
     * One source side of a binding: bind attaches it to a target, unbind detaches whatever bind
     * attached.
     */
    private abstract static class BindingSource {

        BindingOperand sourceOperand;

        abstract void bind(BindingOperand target) throws Exception;

        abstract void unbind() throws Exception;
    }

    /**
     * Upon the source property invalidation, triggers the setValue( )
     */
    private static class ListenerBindingSource extends BindingSource {

        /**
         * Set by bind and passed to removeListener by unbind.
         */
        InvalidationListener listener;

        private ListenerBindingSource() {
        }

        @SuppressWarnings("unchecked")
        private ObservableValue<?> observableValue() {
            Prop prop = sourceOperand.property;
            return prop.model(sourceOperand.bean);
        }

        @Override
        void unbind() {
            observableValue().removeListener(listener);
        }

        @Override
        void bind(final BindingOperand target) {
            // setValue reads the source value, which revalidates a lazily computed observable so
            // later invalidations notify again.
            listener = new InvalidationListener() {
                @Override
                public void invalidated(Observable ov) {
                    setValue(sourceOperand.property, sourceOperand.bean, target.property, target.bean);
                }
            };
            observableValue().addListener(listener);
        }
    }

    /**
     * Throws IllegalArgumentException from BindingOperand if any node, bean or Prop argument is
     * null.
     */
    public Binding bind(
            Node sourceNode, Prop sourceProp, Object source,
            Node targetNode, Prop targetProp, Object target) throws Exception {
        BindingOperand sourceOperand = new BindingOperand(sourceNode, source, sourceProp);
        BindingOperand targetOperand = new BindingOperand(targetNode, target, targetProp);
        return bind(sourceOperand, targetOperand);
    }

    public Binding bind(Binding binding) throws Exception {
        return bind(binding.getSource(), binding.getTarget());
    }

    /**
     * The order matters: push the value once, which refuses a read-only target before anything
     * changes and puts the target in sync straight away, then unbind and unlist the old source,
     * attach the new listener, record it and list it.
     */
    private Binding bind(BindingOperand source, BindingOperand target) throws Exception {
        BindingSource alreadyBoundSource = bindings.get(target);
        if (alreadyBoundSource != null) {
            // Rebinding the same source to the same target changes nothing and pushes no value;
            // the returned Binding equals the listed one.
            if (alreadyBoundSource.sourceOperand.equals(source)) {
                /* same binding cancel the command */
                return new Binding(source, target);
            }
        }
        setValue(source.property, source.bean, target.property, target.bean);

        /* replace another binding */
        if (alreadyBoundSource != null) {
            alreadyBoundSource.unbind();
            // Removed by equality, so the listed entry built earlier with other Node arguments but
            // the same beans and props is found.
            bindingList.remove(new Binding(alreadyBoundSource.sourceOperand, target));
        }

        //build new binding source
        BindingSource newBindingSource = new ListenerBindingSource();
        newBindingSource.sourceOperand = source;
        // An exception from attaching the listener is logged and not rethrown; the binding is
        // still recorded in the map and listed below.
        try {
            newBindingSource.bind(target);
        } catch (Exception ex) {
            Logger.getLogger(ATBinding.class.getName()).log(Level.SEVERE, null, ex);
        }
        bindings.put(target, newBindingSource);

        //update list
        Binding binding = new Binding(source, target);
        // A replaced source's Binding was taken out of the list above, so each target is listed
        // once.
        bindingList.add(binding);

        return binding;
    }

    /**
     * Both paths resolve against the scene root; with the no-argument constructor this throws
     * IllegalArgumentException.
     */
    public Binding bind(String sourcePath, String targetPath) throws Exception {
        return bind(sourcePath, sceneElement, targetPath, sceneElement);
    }

    /* List<Binding>, returns an unmodifiable  */
    public ObservableList<Binding> getBindings() {
        // Read-only view over bindingList, so observers see later additions and removals made
        // through bind, removeBind and clearBindings.
        return FXCollections.unmodifiableObservableList(bindingList);
    }

    /* remove all the stored bindings */
    public void clearBindings() {
        // Empties the target map and the listed bindings together so the two stay in step.
        bindings.clear();
        bindingList.clear();
    }

    private void removeBindsForBean(Object bean, Transaction transaction) {
        // Matches are collected into a separate list first, and each is queued as a
        // DeleteBindAction in the transaction rather than removed here.
        List<Binding> toRemove = bindingsFor(bean);
        for (Binding b : toRemove) {
            transaction.register(new DeleteBindAction(this, b));
        }
    }

    private void removeBindsForElement(Element element, Transaction transaction) {
        // Covers bindings on the element's node and on each of its behaviors.
        removeBindsForBean(element.getNode(), transaction);
        for (Behavior b : element.getBehaviors()) {
            removeBindsForBean(b, transaction);
        }
    }

    //return the list of existing binding involved with "bean"
    private List<Binding> bindingsFor(Object bean) {
        // A binding matches when the bean is on either side, compared with equals; the result is a
        // new list, empty when nothing matches.
        List<Binding> result = new ArrayList<>();
        for (Binding b : bindingList) {
            if (!b.getSource().getBean().equals(bean) && !b.getTarget().getBean().equals(bean)) {
                continue;
            }
            result.add(b);
        }
        return result;
    }

    public Binding bind(String sourcePath, Element sourceContext, String targetPath,
            Element targetContext) throws Exception {
        // Every path needs its own context element; paths are resolved relative to that context.
        if ((sourcePath == null) || (sourceContext == null) || (targetPath == null) || (targetContext == null)) {
            throw new IllegalArgumentException("Binding args can't be null");
        }
        BindingOperand source = newBindingOperand(sourcePath, sourceContext);
        BindingOperand target = newBindingOperand(targetPath, targetContext);
        return bind(source, target);
    }

    public boolean removeBind(Binding binding) throws Exception {
        // Lookup is by the binding's target alone; false means no source is bound to that target
        // and nothing changes.
        BindingSource src = bindings.remove(binding.getTarget());
        if (src == null) {
            return false;
        }
        src.unbind();
        bindingList.remove(binding);
        return true;
    }

    /**
     * Parses "elementPath.[behaviorId.]property[.property...]" and resolves it to a node, a bean
     * and a Prop; construction throws IllegalArgumentException on any part it cannot resolve.
     */
    private class BindingPath {

        private Prop property;
        private Object bean;
        private String original, normalizedPath;
        private Element element;

        BindingPath(String path, Element context) throws Exception {
            if ((path == null) || (context == null)) {
                throw new IllegalArgumentException("null argument");
            }
            this.original = path;
            this.normalizedPath = normalizePath(path);
            // The first dot ends the element path, so element ids containing a dot cannot be
            // addressed.
            int dotIndex = normalizedPath.indexOf(".");
            if (dotIndex == -1) {
                throw new IllegalArgumentException("Invalid property for " + path);
            }
            String elementPath = normalizedPath.substring(0, dotIndex);
            String propertyPath = normalizedPath.substring(dotIndex + 1, normalizedPath.length());
            element = retrieveElement(elementPath, context);
            if (element == null) {
                throw new IllegalArgumentException("Invalid path " + path);
            }
            // Identity check against the scene root: elements found from a context outside this
            // scene are refused.
            if (element.getRootElement() != sceneElement) {
                throw new IllegalArgumentException("Element " + element + " not in scene graph");
            }
            Object rootBean = retrieveRootBean(element, propertyPath);
            // When the first property segment names a behavior, that segment is dropped: "b1.text"
            // becomes "text" on behavior b1. Otherwise "effect.radius" stays whole and starts from
            // the node.
            if (rootBean instanceof Behavior) {
                propertyPath = propertyPath.substring(propertyPath.indexOf(".") + 1, propertyPath.length());
            }
            init(rootBean, propertyPath);
        }

        String getPath() {
            return normalizedPath;
        }

        public Node getNode() {
            return element.getNode();
        }

        /**
         * Every segment but the last is read as a property of the current bean, moving one object
         * deeper each time; the last segment is looked up on the final bean. For "effect.radius"
         * it reads the node's effect, then finds radius on that object.
         */
        private void init(Object root, String propertyPath) throws Exception {
            this.bean = root; //Node or Behavior
            int nextDotIndex = 0;

            while ((nextDotIndex = propertyPath.indexOf(".")) != -1) {
                String currentProperty = propertyPath.substring(0, nextDotIndex);
                property = propFor(bean, currentProperty);
                propertyPath = propertyPath.substring(nextDotIndex + 1, propertyPath.length());
                bean = property.get(bean);
            }
            if (bean == null) {
                throw new IllegalArgumentException("null bean, invalid binding bean " + original);
            }

            property = propFor(bean, propertyPath);
            if (property == null) {
                throw new IllegalArgumentException("null property, invalid binding property " + propertyPath);
            }
        }

        /**
         * Behaviors resolve names through the property names in their metadata categories and
         * return null when none matches; any other owner is resolved through Prop.of on its class.
         */
        private Prop propFor(Object owner, String name) throws Exception {
            if (owner instanceof Behavior) {
                Info info = Info.getFor(owner);
                for (PropertySet ps : info.getCategories()) {
                    for (PropertyMeta p : ps.getProperties()) {
                        if (p.getName().equals(name)) {
                            Prop ref = p.getProp();
                            return ref;
                        }
                    }
                }
                return null;
            }
            return retrieveRef(owner.getClass(), name);
        }

        /**
         * returns Node or Behavior
         */
        private Object retrieveRootBean(Element element, String propertyPath) {
            int endIndex = propertyPath.indexOf(".");
            Object rootBean = element.getNode();
            if (endIndex != -1) {
                String behaviorName = propertyPath.substring(0, endIndex);
                for (Behavior b : element.getBehaviors()) {
                    String id = b.getId();
                    if (id.equals(behaviorName)) {
                        rootBean = b;
                        break;
                    }
                }
            }
            return rootBean;
        }

        /**
         * Walks one direct child per segment: "/panel/button" from the root finds child "panel",
         * then its child "button". A bare "/" yields the context itself, "//x" is rejected, and an
         * unknown id throws from findDirectChild.
         */
        private Element retrieveElement(String elementPath, Element context) {
            Element current = context;
            int startIndex = 0;
            while ((startIndex = elementPath.indexOf("/")) != -1) {
                String reminder = elementPath.substring(startIndex + 1, elementPath.length());
                int nextSlashIndex = reminder.indexOf("/");
                int endIndex = nextSlashIndex == -1 ? reminder.length() : nextSlashIndex;
                String elementName = null;
                // Only reached with nothing after the last slash; a slash directly after it means
                // an empty segment.
                if (startIndex == 0 && endIndex == 0) {
                    /* start */
                    if (nextSlashIndex != -1) {
                        throw new IllegalArgumentException("Invalid // in path");
                    }
                    break;
                } else {
                    elementName = reminder.substring(0, endIndex);
                }
                current = findDirectChild(current, elementName);
                elementPath = elementPath.substring(startIndex + 1, elementPath.length());

            }
            return current;
        }

        private Element findDirectChild(Element parent, String id) {
            // The first direct child with a matching id is used; deeper descendants are not
            // searched.
            for (Element child : parent.getContained()) {
                if (child.getId().equals(id)) {
                    return child;
                }
            }
            throw new IllegalArgumentException("Invalid element id " + id + " in parent " + parent.getId());
        }

        public Object getBean() throws Exception {
            return bean;
        }

        public Prop getProperty() throws Exception {
            return property;
        }
    }

    private static String normalizePath(String path) {
        // make sure the path starts with a '/'
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return path;
    }

    private static Prop retrieveRef(Class<?> type, String name) {
        return Prop.of(type, name);
    }

    /* For Elements for now, assume id is mandatory */
    public static String buildElementPath(Element current) {
        if (current == current.getRootElement()) {
            return "";
        }
        /* depth first, recurse */
        String up = buildElementPath(current.getContainer());
        return up + "/" + current.getId();
    }
}
