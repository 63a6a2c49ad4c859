/*
 * Puts three kinds of editable property behind one interface: an ordinary Prop, a layout
 * constraint applied to a Node, and a static property. Each kind supports get/set, readability,
 * FXML naming and ordering. Instances come only from the static of() factories. These go through
 * one ModelCache per kind, so the same descriptor yields the same wrapper for as long as that
 * wrapper stays reachable. getModelPropertyType and getFxmlInputString find the owner's Model and
 * ask its list for the TargetPropertyValue recorded for this property. When sorted, ordinary props
 * come first, then constraints, then static props.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.scene.Node;

public abstract class ModelProperty implements Comparable<ModelProperty> {

    public static enum ModelPropertyType {
        PLAIN, I18N, BINDING, EXPRESSION, HANDLER;

        /**
         * Maps each named FxmlInputType constant to its counterpart; any other input type falls
         * back to PLAIN.
         */
        public static ModelPropertyType valueOf(TargetPropertyValue.FxmlInputType fxmlInputType) {
            switch (fxmlInputType) {
                case BINDINGS:
                    return BINDING;
                case HANDLER:
                    return HANDLER;
                case I18NKEY:
                    return I18N;
                case EXPRESSION:
                    return EXPRESSION;
                default:
                    return PLAIN;
            }
        }
    }

    public abstract Object get(Object owner);

    public abstract void set(Object owner, Object val);

    public abstract boolean isReadable();

    public abstract boolean isWritable();

    public abstract boolean isPrimitive();

    /**
     * Each of the three kind flags is overridden to true by exactly one private subclass. Callers
     * test these flags before calling the matching getter, because the base getters throw.
     */
    public boolean isProp() {
        return false;
    }

    public boolean isLayoutConstraint() {
        return false;
    }

    public boolean isStaticProp() {
        return false;
    }

    /**
     * ModelProp and ModelStaticProp override this; ModelConstraint keeps the default true.
     */
    public boolean canApply() {
        return true;
    }

    public boolean isFor(Prop prop) {
        return false;
    }

    /**
     * Dispatches on the kind flags. It only throws for a subclass that sets none of them, and the
     * three private subclasses each set one.
     */
    public String getFxmlName() {
        if (isProp()) {
            return getProp().getFxmlName();
        } else if (isLayoutConstraint()) {
            return getLayoutConstraint().getFxmlName();
        } else if (isStaticProp()) {
            return getStaticProp().getFxmlName();
        } else {
            throw new UnsupportedOperationException("getFxmlName not supported for " + getClass());
        }
    }

    /**
     * Returns PLAIN both when the owner has no Model and when no value is recorded for this
     * property, so a PLAIN result does not show which case occurred.
     */
    public ModelPropertyType getModelPropertyType(Object owner) {
        Model model = Model.get(owner);
        if (model == null) {
            return ModelPropertyType.PLAIN;
        }
        TargetPropertyValue tpv = model.list.findTargetFor(owner, this);
        if (tpv == null) {
            return ModelPropertyType.PLAIN;
        }
        return ModelPropertyType.valueOf(tpv.getFxmlInputType());


    }

    /**
     * Gives null in the same two cases where getModelPropertyType gives PLAIN; otherwise it
     * returns the raw FXML input text of the recorded value.
     */
    public String getFxmlInputString(Object owner) {
        Model model = Model.get(owner);
        if (model == null) {
            return null;
        }
        TargetPropertyValue tpv = model.list.findTargetFor(owner, this);
        if (tpv == null) {
            return null;
        }
        return tpv.getFxmlInput();
    }
    /**
     * This set holds only PLAIN.
     */
    private static final Set<ModelPropertyType> PLAIN_TYPES = Collections.unmodifiableSet(
            EnumSet.of(ModelPropertyType.PLAIN));
    /**
     * Every type except I18N: PLAIN, BINDING, EXPRESSION and HANDLER.
     */
    private static final Set<ModelPropertyType> HANDLER_TYPES = Collections.unmodifiableSet(
            EnumSet.complementOf(EnumSet.of(ModelPropertyType.I18N)));
    /**
     * Every type except HANDLER: PLAIN, I18N, BINDING and EXPRESSION.
     */
    private static final Set<ModelPropertyType> STRING_TYPES = Collections.unmodifiableSet(
            EnumSet.complementOf(EnumSet.of(ModelPropertyType.HANDLER)));
    /**
     * Neither I18N nor HANDLER: PLAIN, BINDING and EXPRESSION.
     */
    private static final Set<ModelPropertyType> DEFAULT_TYPES = Collections.unmodifiableSet(
            EnumSet.complementOf(EnumSet.of(ModelPropertyType.I18N, ModelPropertyType.HANDLER)));

    /**
     * The order of the checks decides the result. The first test short-circuits on !isProp(), so
     * getProp() is never called on a constraint or static prop, where it would throw. A read-only
     * Prop that is not a constructor argument gets PLAIN only. The String check runs before the
     * handler check, so a writable String prop gets STRING_TYPES and never HANDLER.
     */
    public Set<ModelPropertyType> accepts() {
        if (!isProp() || (!isWritable() && !getProp().isConstructor())) {
            return PLAIN_TYPES;
        } else if (getProp().getType() == String.class) {
            return STRING_TYPES;
        } else if (Prop.isEventHandler(getProp())) {
            return HANDLER_TYPES;
        } else {
            return DEFAULT_TYPES;
        }
    }

    /**
     * The kind check comes first so that getLayoutConstraint is not called on another kind, where
     * it would throw; the static-property overload below works the same way.
     */
    public boolean isFor(PropUtils.LayoutConstraint<?> constraint) {
        return this.isLayoutConstraint() && this.getLayoutConstraint().equals(constraint);
    }

    public boolean isFor(PropUtils.FxmlStaticProperty staticProp) {
        return this.isStaticProp() && this.getStaticProp().equals(staticProp);
    }

    /**
     * The three getters throw unless a subclass of the matching kind overrides them; guard each
     * call with isProp, isLayoutConstraint or isStaticProp.
     */
    public Prop getProp() {
        throw new UnsupportedOperationException("Not supported on " + getClass());
    }

    public PropUtils.LayoutConstraint<Object> getLayoutConstraint() {
        throw new UnsupportedOperationException("Not supported on " + getClass());
    }

    public PropUtils.FxmlStaticProperty getStaticProp() {
        throw new UnsupportedOperationException("Not supported on " + getClass());
    }

    /**
     * True only when this property matches one of the three listed descriptors: the toggle's
     * selected state or a grid column or row index.
     */
    public boolean isComplex() {
        return isFor(PropUtils.Toggle_SELECTED)
                || isFor(PropUtils.GRID_COLUMN_INDEX)
                || isFor(PropUtils.GRID_ROW_INDEX);
    }

    public abstract String toStringFor(Object owner);

    /**
     * Wraps a non-static Prop. The constructor asserts that the Prop is not static; of(Prop) sends
     * static props to ModelStaticProp instead.
     */
    private static final class ModelProp extends ModelProperty {

        private final Prop prop;

        ModelProp(Prop prop) {
            assert prop != null;
            assert !prop.isStatic() : "Use " + PropUtils.FxmlStaticProperty.class + " instead";
            this.prop = prop;
        }

        @Override
        public boolean isFor(Prop prop1) {
            return prop.equals(prop1);
        }

        @Override
        public boolean isReadable() {
            return prop.isReadable();
        }

        @Override
        public boolean isWritable() {
            return prop.isWritable();
        }

        /**
         * Uses isWritableOrObservableList, so an observable-list property can be applied even when
         * it is not writable; the static-property kind instead needs both read and write access.
         */
        @Override
        public boolean canApply() {
            return prop.isWritableOrObservableList();
        }

        @Override
        public Object get(Object owner) {
            return prop.get(owner);
        }

        @Override
        public void set(Object owner, Object val) {
            prop.set(owner, val);
        }

        @Override
        public boolean isPrimitive() {
            return prop.isPrimitive();
        }

        @Override
        public boolean isProp() {
            return true;
        }

        @Override
        public Prop getProp() {
            return prop;
        }

        /**
         * Equality and hashCode both come from the wrapped Prop alone, so two wrappers of the same
         * Prop are equal even if the cache built them separately.
         */
        @Override
        public boolean equals(Object obj) {
            return (obj instanceof ModelProp) && ((ModelProp) obj).prop.equals(prop);
        }

        @Override
        public int hashCode() {
            return prop.hashCode();
        }

        @Override
        public String toString() {
            return prop.toString();
        }

        @Override
        public String toStringFor(Object owner) {
            // Produces the owner's string value, a dot, and the Prop's name.
            return String.valueOf(owner) + "." + prop.name;
        }
        /**
         * A single static cache is shared by all ModelProp lookups; valueOf below is the only path
         * to construction apart from the constructor itself.
         */
        private static final ModelCache<Prop, ModelProp> cache = new ModelCache<Prop, ModelProp>() {
            @Override
            ModelProp make(Prop prop) {
                return new ModelProp(prop);
            }
        };

        static ModelProp valueOf(Prop prop) {
            return cache.valueOf(prop);
        }

        /**
         * Two props compare by Prop's own ordering; any other kind compares greater, so plain
         * props sort first.
         */
        @Override
        public int compareTo(ModelProperty t) {
            if (t.isProp()) {
                return prop.compareTo(t.getProp());
            } else {
                assert (t instanceof ModelConstraint) || (t instanceof ModelStaticProp);
                return -1; // order ModelProp < ModelConstraint < ModelStaticProp
            }
        }
    }

    /**
     * Wraps a layout constraint that is read and written on a Node. The constructor does an
     * unchecked cast to LayoutConstraint<Object> so that set can pass values of any type.
     */
    private static final class ModelConstraint extends ModelProperty {

        private final PropUtils.LayoutConstraint<Object> constraint;

        ModelConstraint(PropUtils.LayoutConstraint<?> constraint) {
            assert constraint != null;
            this.constraint = (PropUtils.LayoutConstraint<Object>) constraint;
        }

        @Override
        public boolean isReadable() {
            return constraint.isReadable();
        }

        @Override
        public boolean isWritable() {
            return constraint.isWritable();
        }

        /**
         * get and set assume the owner is a Node. With assertions disabled, a non-Node owner fails
         * at the cast with ClassCastException.
         */
        @Override
        public Object get(Object owner) {
            assert owner instanceof Node : String.valueOf(owner) + " is not a node";
            return constraint.getFor((Node) owner);
        }

        @Override
        public void set(Object owner, Object val) {
            assert owner instanceof Node;
            constraint.setFor((Node) owner, val);
        }

        @Override
        public boolean isLayoutConstraint() {
            return true;
        }

        /**
         * Constraints never report themselves as primitive.
         */
        @Override
        public boolean isPrimitive() {
            return false;
        }

        @Override
        public PropUtils.LayoutConstraint<Object> getLayoutConstraint() {
            return constraint;
        }

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof ModelConstraint) && ((ModelConstraint) obj).constraint.equals(constraint);
        }

        @Override
        public int hashCode() {
            return constraint.hashCode();
        }

        @Override
        public String toString() {
            return constraint.toString();
        }

        @Override
        public String toStringFor(Object owner) {
            // Formats as the constraint's FXML name followed by the owner in parentheses.
            return constraint.getFxmlName() + "(" + String.valueOf(owner) + ")";
        }

        /**
         * Constraints sort after plain props and before static props, and among themselves by the
         * constraint's own ordering.
         */
        @Override
        public int compareTo(ModelProperty t) {
            if (t.isLayoutConstraint()) {
                return constraint.compareTo(t.getLayoutConstraint());
            } else if (t.isStaticProp()) {
                return -1; // order ModelProp < ModelConstraint < ModelStaticProp
            } else {
                assert t instanceof ModelProp;
                return 1; // order ModelProp < ModelConstraint < ModelStaticProp
            }
        }
        private static final ModelCache<PropUtils.LayoutConstraint<?>, ModelConstraint> cache =
                new ModelCache<PropUtils.LayoutConstraint<?>, ModelConstraint>() {
                    @Override
                    ModelConstraint make(PropUtils.LayoutConstraint<?> prop) {
                        return new ModelConstraint(prop);
                    }

                };

        static ModelConstraint valueOf(PropUtils.LayoutConstraint<?> constraint) {
            return cache.valueOf(constraint);
        }
    }

    /**
     * Wraps a static property whose value is read and written on an owner object through the
     * property's own accessors.
     */
    private static final class ModelStaticProp extends ModelProperty {

        private final PropUtils.FxmlStaticProperty prop;

        ModelStaticProp(PropUtils.FxmlStaticProperty prop) {
            assert prop != null;
            this.prop = prop;
        }

        @Override
        public Object get(Object owner) {
            return prop.getFor(owner);
        }

        @Override
        public void set(Object owner, Object val) {
            prop.setFor(owner, val);
        }

        @Override
        public boolean isStaticProp() {
            return true;
        }

        @Override
        public boolean isReadable() {
            return prop.isReadable();
        }

        @Override
        public boolean isWritable() {
            return prop.isWritable();
        }

        /**
         * Unlike ModelProp, this kind can only be applied when it is both readable and writable.
         */
        @Override
        public boolean canApply() {
            return prop.isReadable() && prop.isWritable();
        }

        /**
         * The return type may be a generic Type rather than a Class, and only a Class can be
         * primitive. For example, a getter returning int yields true, while a parameterized return
         * type yields false.
         */
        @Override
        public boolean isPrimitive() {
            return (prop.getReturnType() instanceof Class)
                    && ((Class) prop.getReturnType()).isPrimitive();
        }

        @Override
        public PropUtils.FxmlStaticProperty getStaticProp() {
            return prop;
        }

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof ModelStaticProp)
                    && ((ModelStaticProp) obj).prop.equals(prop);
        }

        @Override
        public int hashCode() {
            return prop.hashCode();
        }

        @Override
        public String toString() {
            return prop.toString();
        }

        @Override
        public String toStringFor(Object owner) {
            // Formats as the getter's name followed by the owner in parentheses.
            return prop.getGetterName() + "(" + String.valueOf(owner) + ")";
        }
        private static final ModelCache<PropUtils.FxmlStaticProperty, ModelStaticProp> cache =
                new ModelCache<PropUtils.FxmlStaticProperty, ModelStaticProp>() {
                    @Override
                    ModelStaticProp make(PropUtils.FxmlStaticProperty prop) {
                        return new ModelStaticProp(prop);
                    }
                };

        static ModelStaticProp valueOf(PropUtils.FxmlStaticProperty prop) {
            return cache.valueOf(prop);
        }

        /**
         * Static props compare greater than both other kinds, so they sort last; among themselves
         * they use the static property's own ordering.
         */
        @Override
        public int compareTo(ModelProperty t) {
            if (t.isStaticProp()) {
                return prop.compareTo(t.getStaticProp());
            } else {
                assert (t instanceof ModelConstraint) || (t instanceof ModelProp);
                return 1; // order ModelProp < ModelConstraint < ModelStaticProp
            }
        }
    }

    /**
     * Maps each descriptor to its wrapper. Keys sit in a WeakHashMap and values are wrapped in
     * weak references, so the cache keeps neither the descriptor nor the wrapper alive.
     */
    private static abstract class ModelCache<P, M> {

        private final WeakHashMap<P, CacheReference> cacheMap = new WeakHashMap<P, CacheReference>();
        private final ReferenceQueue<M> queue = new ReferenceQueue<M>();

        /**
         * Registered with the queue so that purge learns when the wrapper is collected. It also
         * keeps its own weak link to the key, so purge can find the map entry to drop.
         */
        private final class CacheReference extends WeakReference<M> {

            final WeakReference<P> propRef;

            CacheReference(P prop, M ref) {
                super(ref, queue);
                this.propRef = new WeakReference<P>(prop);
            }
        }

        abstract M make(P prop);

        /**
         * Reuses the cached wrapper unless the entry is missing or its wrapper was collected; in
         * that case it makes a new one and replaces the entry. purge then runs on every lookup, so
         * stale entries are cleared gradually without any separate thread.
         */
        final M valueOf(P prop) {
            CacheReference ref = cacheMap.get(prop);
            M res = null;
            if (ref == null || (res = ref.get()) == null) {
                res = make(prop);
                ref = new CacheReference(prop, res);
                cacheMap.put(prop, ref);
            }
            purge();
            return res;
        }

        /**
         * The identity check makes sure the entry still holds this exact reference. If valueOf has
         * already replaced a cleared wrapper for the same key, the newer entry is kept. If the key
         * itself was collected, the WeakHashMap drops that entry on its own.
         */
        private void purge() {
            Reference<? extends M> obsolete;
            while ((obsolete = queue.poll()) != null) {
                CacheReference cached = (CacheReference) obsolete;
                P key = cached.propRef.get();
                if (key != null && cacheMap.get(key) == cached) {
                    cacheMap.remove(key);
                }
            }
        }
    }

    /**
     * Static Props are first converted to a FxmlStaticProperty, so a ModelProp never wraps a
     * static Prop.
     */
    public static ModelProperty of(Prop prop) {
        assert prop != null;
        if (prop.isStatic()) {
            return of(PropUtils.FxmlStaticProperty.of(prop));
        } else {
            return ModelProp.valueOf(prop);
        }
    }

    public static ModelProperty of(PropUtils.FxmlStaticProperty prop) {
        assert prop != null;
        return ModelStaticProp.valueOf(prop);
    }

    public static ModelProperty of(PropUtils.LayoutConstraint<?> constraint) {
        assert constraint != null;
        return ModelConstraint.valueOf(constraint);
    }
}
