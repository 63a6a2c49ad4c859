package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.util.Utils;
import com.sun.javafx.fxml.PropertyName;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.DefaultProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Tooltip;

/**
 * Bean property (accessible via a getXxx/setXxx method pair). Instances of this class should be retrieved via the
 * static factories {@link #of(Object, String)} or {@link #of(Class, String)}.
 */
public abstract class Prop implements Comparable<Prop> {
    public final Class<?> owner;
    public final String name;

    private Prop(Class<?> owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    private static PropertyName getPropertyName(Method getter, Method setter) {
        PropertyName propertyName;
        if (getter != null) {
            propertyName = getter.getAnnotation(PropertyName.class);
        } else {
            propertyName = null;
        }
        return propertyName;
    }

    private static class BeanProp extends Prop {
        final Method getter;
        private final Method setter;
        private final Method model;
        private final PropertyName propertyName;

        // Replaces a non-public owner class by its first public interface or,
        // failing that, by its nearest public superclass.
        static Class<?> fixOwner(Class<?> owner) {
            Class<?> c = owner;
            // Only the first declared interface is considered. If it is not public, the walk goes
            // up the superclasses until it reaches a public one.
            if (Modifier.isPublic(c.getModifiers())) {
                return c;
            }

            // Prefer the interface over a superclass
            if (c.getInterfaces().length > 0 &&
                    Modifier.isPublic(c.getInterfaces()[0].getModifiers())) {
                c = c.getInterfaces()[0];
            } else {
                while (!Modifier.isPublic(c.getModifiers())) {
                    c = c.getSuperclass();
                }
            }
            return c;
        }

        BeanProp(Class<?> owner, String name, Method getter, Method setter, Method model) {
            // The owner is normalized to a public type so that toString, equals and hashCode refer
            // to an accessible class rather than a private implementation.
            super(fixOwner(owner), name);
            this.getter = getter;
            this.setter = setter;
            this.model = model;
            this.propertyName = Prop.getPropertyName(getter, setter);
        }

        @Override
        public Object get(Object target) {
            if (target == null) {
                throw new NullPointerException("Null target for " + this);
            }
            try {
                return getter.invoke(target);
            } catch (Exception e) {
                // InvocationTargetException is unwrapped so that the message and cause come from
                // the getter itself, not from the reflection wrapper.
                Throwable cause = e instanceof InvocationTargetException ?
                                    e.getCause() :
                                    e;
                throw new RuntimeException("Cannot get " + this + " in a " + target.getClass().getName() + ": " + cause.getMessage(), cause);
            }
        }

        @Override
        public void set(Object target, Object value) {
            if (setter != null) {
                try {
                    setter.invoke(target, value);
                } catch (Exception e) {
                    String valueClass = value == null ? "" : " (a " + value.getClass().getName() + ")";
                    Throwable cause = e instanceof InvocationTargetException ?
                                        e.getCause() :
                                        e;
                    Utils.println("Failed to set " + this + " to " + value + valueClass, cause);
                    throw new IllegalArgumentException("Failed to set " + this + " to " + value + valueClass, cause);
                }
            } else if (isObservableList() && value instanceof Collection) {
                // A read-only ObservableList property is filled with the contents of the given collection
                @SuppressWarnings("unchecked")
                Collection<Object> collectionValue = (Collection<Object>) value;
                @SuppressWarnings("unchecked")
                ObservableList<Object> targetObservableList = (ObservableList<Object>) get(target);
                try {
                    // setAll replaces the list's contents but keeps the list instance the bean
                    // owns. This makes a read-only ObservableList property settable from a
                    // collection.
                    targetObservableList.setAll(collectionValue);
                } catch (Exception e) {
                    Utils.println("Failed to set " + this + " to " + value, e);
                    throw new IllegalArgumentException("Failed to set " + this + " to " + value, e);
                }
            } else {
                // Reached when there is no setter and the value cannot be copied into an
                // ObservableList, for example when the value is not a Collection.
                throw new UnsupportedOperationException("Property is not writable: " + this);
            }
        }

        @Override
        public boolean isReadable() {
            return getter != null;
        }

        @Override
        public boolean isWritable() {
            return setter != null;
        }

        @Override
        public Type getType() {
            if (getter == null && setter != null) {
                return setter.getGenericParameterTypes()[0];
            }
            return getter.getGenericReturnType();
        }

        @Override
        PropertyName getPropertyName() {
            return propertyName;
        }

        @Override
        public boolean isTransient() {
            return getter != null && getter.isAnnotationPresent(Transient.class);
        }

        @Override
        public ObservableValue<?> model(Object bean) {
            if (model == null) {
                return null;
            }
            try {
                // The model is the bean's xxxProperty() accessor. Its result is cast to
                // ObservableValue without any check.
                return (ObservableValue) model.invoke(bean);
            } catch (Exception e) {
                Throwable cause;

                if (e instanceof InvocationTargetException) {
                    cause = e.getCause();
                } else {
                    cause = e;
                }

                throw new RuntimeException("Cannot get model for " + this, cause);
            }
        }

        @Override
        public boolean isConstructor() {
            // This delegates to BuilderInfo on every call, using the normalized owner and the bean
            // property name.
            Set<String> constructorProperties = BuilderInfo.getConstructorPropertiesFor(owner);
            return constructorProperties.contains(name);
        }
    }

    // Static "properties" represent static setXxx and getXxx methods.
    // The static setter takes the bean and the value, the static getter
    // takes only the bean.
    private static class StaticProp extends Prop {
        final Method getter;
        private final Method setter;
        private final PropertyName propertyName;


        StaticProp(Class<?> owner, String name, Method getter, Method setter) {
            super(owner, name);
            this.getter = getter;
            this.setter = setter;
            this.propertyName = Prop.getPropertyName(getter, setter);
        }

        @Override
        public Object get(Object target) {
            if (target == null) {
                throw new NullPointerException("Null target for " + this);
            }
            try {
                // The receiver is null because the getter is static; the bean is passed as the
                // only argument.
                return getter.invoke(null, target);
            } catch (Exception e) {
                Throwable cause = e instanceof InvocationTargetException ?
                                    e.getCause() :
                                    e;
                throw new RuntimeException("Cannot get " + this + " in a " + target.getClass().getName() + ": " + cause.getMessage(), cause);
            }
        }

        @Override
        public void set(Object target, Object value) {
            if (setter != null) {
                try {
                    // The static setter receives the bean first and the value second.
                    setter.invoke(null, target, value);
                } catch (Exception e) {
                    String valueClass = value == null ? "" : " (a " + value.getClass().getName() + ")";
                    Throwable cause = e instanceof InvocationTargetException ?
                                        e.getCause() :
                                        e;
                    throw new IllegalArgumentException("Failed to set " + this + " to " + value + valueClass, cause);
                }
            } else {
                throw new UnsupportedOperationException("Property is not writable: " + this);
            }
        }

        @Override
        public boolean isReadable() {
            return getter != null;
        }

        @Override
        public boolean isWritable() {
            return setter != null;
        }

        @Override
        public Type getType() {
            if (getter != null) {
                return getter.getGenericReturnType();
            } else if (setter != null) {
                // Index 1 is the value parameter; index 0 is the bean.
                return setter.getGenericParameterTypes()[1];
            } else {
                throw new UnsupportedOperationException("no getter and no setter for " + name);
            }
        }

        @Override
        PropertyName getPropertyName() {
            return propertyName;
        }

        @Override
        public boolean isTransient() {
            return false;
        }

        @Override
        public ObservableValue<?> model(Object bean) {
            return null;
        }

        @Override
        public boolean isConstructor() {
            return false;
        }
    }


    private static final Map<Class<?>, SoftReference<Map<String, Prop>>> cache = Utils.newWeakMap();     // keeps all the actual Prop instances
    private static final Map<Class<?>, SoftReference<Map<String, Prop>>> staticCache = Utils.newWeakMap();

    private static final ReferenceQueue<BeanProp> cacheQueue = new ReferenceQueue<>();
    private static final ReferenceQueue<StaticProp> staticCacheQueue = new ReferenceQueue<>();

    /**
     * If the queue has anything enqueued, drains it and removes all cache
     * entries whose soft references have been cleared.
     */
    private static void purgeCache(Map<Class<?>, SoftReference<Map<String,Prop>>> cache, ReferenceQueue<? extends Prop> queue) {
        // poll() removes one entry, and any rest is drained below. When the queue is empty, the
        // map scan is skipped entirely.
        if (queue.poll() == null) {
            // common case: nothing released since the last check
            return;
        }

        // drain the queue
        while (queue.poll() != null) {}

        // Entries whose map has been collected are dropped. Live entries stay, whatever was
        // dequeued.
        Iterator<SoftReference<Map<String, Prop>>> it = cache.values().iterator();
        while (it.hasNext()) {
            SoftReference<?> ref = it.next();
            if (ref != null && ref.get() == null) {
                it.remove();
            }
        }
    }

    /**
     * Returns the property of an object, identified by property name.
     *
     * @param bean    the object
     * @param name    the property name (not the fxml name!)
     * @return        a property, never null
     */
    public static Prop of(Object bean, String name) {
        // The runtime class of bean is used, not its declared type.
        return of(bean.getClass(), name);
    }

    /**
     * Returns the (bean) property of a bean, identified by property fxml name.
     *
     * @param bean    the object
     * @param name    the property fxml name (not the property name!)
     * @return        a property, never null
     */
    public static Prop fromFxml(Object bean, String name) {
        Class<?> c = bean.getClass();
        // Lookup order: the exact property name, then its capitalized form, then a scan comparing
        // each Prop's FXML name. The first match wins.
        Map<String, Prop> props = propsInClass(c);
        Prop prop = props.get(name);

        if (prop == null) {
            prop = props.get(capitalize(name));
        }

        if (prop == null) {
            // This is a linear scan over all properties. It is reached only when neither key
            // lookup found a match.
            for (Prop p : props.values()) {
                if (p.getFxmlName().equals(name)) {
                    prop = p;
                    break;
                }
            }
        }

        if (prop == null) {
            throw new IllegalArgumentException("No such property " + c.getName() + "." + name);
        }
        return prop;
    }

    /**
     * Returns the property of an object, identified by property name.
     *
     * @param owner   the object class
     * @param name    the property name (not the fxml name!)
     * @return        a property, never null
     */
    public static Prop of(Class<?> owner, String name) {
        Map<String, Prop> props = propsInClass(owner);
        Prop prop = props.get(name);
        if (prop == null) {
            throw new IllegalArgumentException("No such property " + owner.getName() + "." + name);
        }
        return prop;
    }

    /**
     * Returns (creating it if needed) the <i>static</i> property of a class.
     * A property already cached under the specified name is returned as is.
     *
     * @param owner the class of the static property
     * @param name the name of the static property
     * @return the static property introspected from the class
     */
    /* package */ static Prop staticPropOf(Class<?> owner, String name) {
        // Synchronize on the static cache only.
        synchronized (staticCache) {

            // property names must not be capitalized
            name = decapitalize(name);

            purgeCache(staticCache, staticCacheQueue);

            SoftReference<Map<String, Prop>> propRef = staticCache.get(owner);
            Map<String, Prop> props = null;
            if (propRef != null) {
                props = propRef.get();
                if (props != null) {
                    Prop prop = props.get(name);
                    if (prop != null) {
                        return prop;
                    }
                }
            }

            Method setter = null;
            Method getter = null;
            // Only methods declared on owner itself are examined; inherited static methods are
            // not. The static setter takes two parameters (bean, value) and the static getter
            // takes one (bean).
            for (Method m : owner.getDeclaredMethods()) {
                int modifiers = m.getModifiers();
                if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)) {
                    if (m.getName().equals("set" + capitalize(name)) && m.getParameterTypes().length == 2) {
                        setter = m;
                    } else if (m.getName().equals("get" + capitalize(name)) && m.getParameterTypes().length == 1) {
                        getter = m;
                    }
                    if (getter != null && setter != null) {
                        break;
                    }
                }
            }
            // At least one of the two methods must exist; either may be absent. A getter-only
            // static prop is read-only, and a setter-only one derives its type from the setter.
            if (getter == null && setter == null) {
                throw new IllegalArgumentException("No such static property: "
                        + owner.getName() + "." + name);
            }
            StaticProp prop = new StaticProp(owner, name, getter, setter);
            // props is null when nothing is cached for owner or its soft reference was cleared. A
            // fresh mutable map is then installed. Otherwise the new prop is added to the existing
            // map.
            if (props == null) {
                props = Utils.newSortedMap();
                propRef = new SoftReference<Map<String, Prop>>(props);
                staticCache.put(owner, propRef);
            }
            props.put(name, prop);
            return prop;
        }
    }

    /**
     * Returns all the properties of an object.
     *
     * @param owner the object class
     * @return      a map of Prop objects keyed by name
     */
    public static Map<String, Prop> propsInClass(Class<?> owner) {
        // The introspection, the supertype recursion and the cache update run under one lock, so
        // two threads never build separate maps for the same class.
        synchronized (cache) {

            purgeCache(cache, cacheQueue);

            SoftReference<Map<String, Prop>> propRef = cache.get(owner);
            if (propRef != null) {
                Map<String, Prop> props = propRef.get();
                if (props != null) {
                    return props;
                }
            }

            BeanInfo bi;
            try {
                // Introspection failures are turned into an unchecked AssertionError, so callers
                // never see a checked exception.
                bi = Introspector.getBeanInfo(owner);
            } catch (Exception e) {
                throw new AssertionError(e);
            }

            PropertyDescriptor[] pds = bi.getPropertyDescriptors();

            List<Class<?>> sups = Utils.newList();
            if (owner.getSuperclass() != null) {
                sups.add(owner.getSuperclass());
            }
            sups.addAll(Arrays.asList(owner.getInterfaces()));
            Map<String, Prop> supProps;
            // With one direct supertype, its cached map is used as is. With several, the
            // superclass is merged first and then the interfaces in declaration order, so a later
            // interface's Prop replaces an earlier one of the same name.
            switch (sups.size()) {
                case 0:
                    supProps = Collections.emptyMap();
                    break;
                case 1:
                    // This recurses into propsInClass while the lock on cache is held. This is
                    // allowed because Java monitors are reentrant, and it fills the cache for
                    // every supertype on the way.
                    supProps = propsInClass(sups.get(0));
                    break;
                default:
                    supProps = Utils.newSortedMap();
                    for (Class<?> sup : sups) {
                        supProps.putAll(propsInClass(sup));
                    }
                    break;
            }

            Map<String, Prop> props;
            // Only a public class contributes its own descriptors. Properties of a non-public
            // class are reached through its supertypes.
            if (Modifier.isPublic(owner.getModifiers())) {
                props = Utils.newSortedMap();
                for (PropertyDescriptor pd : pds) {
                    // The inherited property is reused when it agrees with this
                    // class's property on writability; otherwise this class's one is taken.
                    String name = pd.getName();
                    Prop supProp = supProps.get(name);
                    Prop thisProp = Prop.of(owner, pd);

                    // The inherited Prop object is reused, and it keeps the supertype as its
                    // owner, so equals, hashCode and toString match across the hierarchy. Only
                    // when writability differs, for example when a subclass adds a setter, does
                    // this class get its own Prop.
                    if (supProp != null &&
                            supProp.isWritable() == thisProp.isWritable()) {
                        props.put(name, supProp);
                    } else {
                        props.put(name, thisProp);
                    }
                }
            } else {
                // A non-public class only exposes the properties of its supertypes
                props = supProps;
            }
            Map<String, Prop> result;
            // When this class adds or changes nothing, the supertype's map instance is cached and
            // shared, so a subclass costs no extra map. A non-public class always lands here,
            // because its props are exactly supProps.
            if (supProps.equals(props)) {
                result = supProps;      // reduce memory usage
            } else {
                result = Collections.unmodifiableMap(props);
            }

            // The cached value is either the shared supertype map or an unmodifiable view, so
            // callers cannot change what the cache holds. A SoftReference lets the map be
            // reclaimed under memory pressure, and it is rebuilt on the next call.
            cache.put(owner, new SoftReference<Map<String,Prop>>(result));
            return result;
        }
    }

    /**
     * Creator of a newly introspected BeanProp that corresponds to a property identified
     * by the introspector. A property descriptor will always describe a property
     * that belongs to {@code owner}.
     */
    private static Prop of(Class<?> owner, PropertyDescriptor pd) {
        Method model;
        try {
            // For the name "text", this looks for a public no-argument textProperty(), including
            // inherited ones. Any lookup failure means the property has no model.
            model = owner.getMethod(pd.getName() + "Property");
        } catch (Exception e) {
            model = null;
        }

        return new BeanProp(owner, pd.getName(), pd.getReadMethod(), pd.getWriteMethod(), model);
    }

    /**
     * Gets the value of this property on the given object.
     *
     * @param target the object to get the property value from
     * @return the property value, possibly {@code null}
     */
    public abstract Object get(Object target);

    /**
     * Sets the value of this property on the given object.
     *
     * @param target the object to set the property value on
     * @param value the value to set, possibly {@code null}
     */
    public abstract void set(Object target, Object value);

    /**
     * Returns {@code true} if this property supports getting, otherwise {@code false}.
     *
     * @return {@code true} if this property supports getting, otherwise {@code false}
     */
    public abstract boolean isReadable();

    /**
     * Returns {@code true} if this property supports setting, otherwise {@code false}.
     *
     * @return {@code true} if this property supports setting, otherwise {@code false}
     */
    public abstract boolean isWritable();

    /**
     * Returns the property type.
     *
     * @return the property type
     */
    public abstract Type getType();

    abstract /* package */ PropertyName getPropertyName();

    /**
     * Returns the name to use for this property in FXML: the value of its
     * {@link PropertyName} annotation if it has one, else the decapitalized property name.
     * @return the FXML name of this property
     */
    public String getFxmlName() {
        // A PropertyName annotation on the getter takes precedence. Otherwise "Text" becomes
        // "text".
        PropertyName propertyName = getPropertyName();
        if (propertyName != null) {
            return propertyName.value();
        }
        return decapitalize(name);
    }

    /**
     * Returns {@code true} if this property refers to an object that may be
     * iterated over, otherwise {@code false}.
     * A property is assumed to be iterable if its type is assignable to {@link Iterable}.
     * @return {@code true} if this property is iterable, otherwise {@code false}
     */
    public boolean isIterable() {
        Type type = getType();
        // Type variables, wildcards and generic arrays are treated as not iterable.
        if (type instanceof Class) {
            return Iterable.class.isAssignableFrom((Class<?>)type);
        } else if (type instanceof ParameterizedType) {
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            return Iterable.class.isAssignableFrom(raw);
        } else {
            return false;
        }
    }

    /**
     * Returns {@code true} if this property refers to a Map or any
     * class that implements {@link Map}, otherwise {@code false}.
     * @return {@code true} if this property is a Map, otherwise {@code false}
     */
    public boolean isMap() {
        Type type = getType();
        if (type instanceof Class) {
            return Map.class.isAssignableFrom((Class<?>)type);
        } else if (type instanceof ParameterizedType) {
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            return Map.class.isAssignableFrom(raw);
        } else {
            return false;
        }
    }

    /**
     * Returns {@code true} if this property refers to an array,
     * otherwise {@code false}.
     * @return {@code true} if this property is an array, otherwise {@code false}
     */
    public boolean isArray() {
        Type type = getType();
        // A generic array type such as T[] is not a Class, so it is reported as not an array.
        if (type instanceof Class) {
            return ((Class<?>)type).isArray();
        } else {
            return false;
        }
    }

    /**
     * Returns {@code true} if this property refers to an ObservableList,
     * otherwise {@code false}.
     * @return {@code true} if this property is an observable list, otherwise {@code false}
     */
    public boolean isObservableList() {
        // Only the exact ObservableList type matches, raw or parameterized. Subinterfaces and
        // implementing classes do not.
        Type type = getType();
        return type == ObservableList.class ||
               ((type instanceof ParameterizedType) &&
                ((ParameterizedType)type).getRawType() == ObservableList.class);
    }

    /**
     * Whether a property is either writable or is an observable list which could potentially
     * be modified directly.
     * @return {@code true} if this property is either writable or is an observable list
     * @see #isWritable()
     * @see #isObservableList()
     */
    public boolean isWritableOrObservableList() {
        return isWritable() || isObservableList();
    }

    /**
     * Returns {@code true} if this property refers to an primitive value,
     * otherwise {@code false}.
     * @return {@code true} if this property is a primitive, otherwise {@code false}
     */
    public boolean isPrimitive() {
        Type type = getType();
        return type instanceof Class && ((Class<?>) type).isPrimitive();
    }

    /**
     * Returns {@code true} if this property is a static property, i.e. one
     * represented by a static setXxx/getXxx method pair, otherwise {@code false}.
     * @return {@code true} if this property is static, otherwise {@code false}
     */
    public boolean isStatic() {
        return this instanceof StaticProp;
    }

    /**
     * Whether this property is marked as {@link Transient}.
     * @return {@code true} if this property is transient, otherwise {@code false}
     */
    public abstract boolean isTransient();

    /**
     * Returns the observable value backing this property on the given bean,
     * obtained from its xxxProperty() method, or {@code null} if there is none.
     */
    public abstract ObservableValue<?> model(Object bean);

    /**
     * Whether this property is one of the constructor properties of its owner class.
     * @return whether this property is a constructor property
     */
    public abstract boolean isConstructor();

    /**
     * Properties are naturally sorted according to their names.
     * @param o the object to be compared.
     * @return a negative integer, zero, or a positive integer as this object is less than,
     *         equal to, or greater than the specified object.
     */
    @Override
    public final int compareTo(Prop o) {
        // Props are ordered by name, then by owner class name. equals is defined through this
        // ordering, so props with the same name and the same owner name compare as equal.
        int cmp = name.compareTo(o.name);
        if (cmp != 0) {
            return cmp;
        }
        // properties with the same name in different classes are ordered by owner class name
        return owner.getName().compareTo(o.owner.getName());
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Prop)) {
            return false;
        }
        Prop p = (Prop) o;
        return compareTo(p) == 0;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal props share the name, and they share the owner class.
        return owner.hashCode() + name.hashCode();
    }

    /**
     * Capitalizes the first character in a string.
     *
     * @param name the string
     * @return the capitalized string
     */
    public static String capitalize(String name) {
        // Null, empty and already-uppercase strings are returned unchanged. "text" becomes "Text".
        if (name != null && !name.isEmpty() && !Character.isUpperCase(name.charAt(0))) {
            return Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        return name;
    }

    /**
     * Decapitalizes the first character in a string.
     *
     * @param name the string
     * @return the decapitalized string
     */
    public static String decapitalize(String name) {
        // Null, empty and already-lowercase strings are returned unchanged. "Text" becomes "text".
        if (name != null && !name.isEmpty() && !Character.isLowerCase(name.charAt(0))) {
            return Character.toLowerCase(name.charAt(0)) + name.substring(1);
        }
        return name;
    }

    @Override
    public String toString() {
        return owner.getName() + "." + name;
    }

    /*
     * writes out all properties as SimpleName{key1: value1, ...}
     */
    public static String toString(Object x) {
        if (x == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(x.getClass().getSimpleName()).append("{");

        String sep = "";
        for (Prop p : propsInClass(x.getClass()).values()) {
            // Properties appear in the map's name order. Write-only properties print
            // "<unreadable>", and an exception thrown by a getter propagates to the caller.
            sb.append(sep).append(p.name).append(": ").append(p.isReadable() ? p.get(x) : "<unreadable>");
            sep = ", ";
        }
        return sb.append("}").toString();
    }

    /**
     * Returns the type parameter of the collection in the case where <code>prop</code> is iterable.
     * If the property type is a Collection such as a List&lt;T&gt; then the type T is returned.
     *
     * @param prop   the property to get the collection type of
     * @return the type parameter T of the list, if it can be determined, otherwise Object.class
     */
    public static Type getListContentTypeFor(Prop prop) {
        assert prop != null;
        assert prop.isIterable();

        Type type = prop.getType();

        return getListContentTypeFor(type);
    }

    public static Type getListContentTypeFor(Type type) {
        assert type != null;

        if (type instanceof ParameterizedType) {
            Type raw = ((ParameterizedType) type).getRawType();
            if (raw instanceof Class && Collection.class.isAssignableFrom((Class<?>)raw)) {

                Type[] params = ((ParameterizedType) type).getActualTypeArguments();

                // The type argument is returned only for a Collection with exactly one type
                // argument: List<String> gives String. Anything else, including a raw List or a
                // Map, gives Object.class.
                if (params != null && params.length == 1) {
                    return params[0];
                }
            }
        }
        return Object.class;
    }

    /**
     * Returns the DefaultProperty property of a class, if any. If the class has none, it returns {@code null}
     * @param type the class to get the DefaultProperty of
     * @return the DefaultProperty property of type or null if none
     */
    public static Prop getDefaultProperty(Class<?> type) {
        DefaultProperty defaultProperty = type.getAnnotation(DefaultProperty.class);
        if (defaultProperty == null) {
            return null;
        }
        String defaultPropertyName = defaultProperty.value();
        // This throws IllegalArgumentException if the annotation names a property the class does
        // not have.
        return Prop.of(type, defaultPropertyName);
    }

    /**
     * Tells whether prop is an EventHandler property.
     * @param prop the property to check
     * @return whether prop is an EventHandler property
     */
    public static boolean isEventHandler(Prop prop) {
        return isOfClass(prop, EventHandler.class);
    }

    /**
     * Tells whether prop is a Tooltip property.
     * @param prop the property to check
     * @return whether prop is a Tooltip property
     */
    public static boolean isTooltip(Prop prop) {
        return isOfClass(prop, Tooltip.class);
    }

    /**
     * Tells whether prop is a ContextMenu property.
     * @param prop the property to check
     * @return whether prop is a ContextMenu property
     */
    public static boolean isContextMenu(Prop prop) {
        return isOfClass(prop, ContextMenu.class);
    }

    private static boolean isOfClass(Prop prop, Class<?> clazz) {
        Type type = prop.getType();
        // Class types and the raw type of a parameterized type are tested for assignability. Type
        // variables and wildcards never match.
        if (type instanceof Class) {
            return clazz.isAssignableFrom((Class<?>)type);
        } else if (type instanceof ParameterizedType) {
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            return clazz.isAssignableFrom(raw);
        } else {
            return false;
        }
    }

    // Props of script behaviors and of constant values (runtime/JsBehavior, JsBehaviorInfo,
    // datasource/DataSource).

    /**
     * A property of a script behavior, read and written through the behavior's get and set by
     * name; its model is the behavior's observable for that name.
     */
    public static Prop js(String name, boolean readOnly, boolean isTransient) {
        return new JsProp(name, readOnly, isTransient);
    }

    /** A read-only property of the given owner class that always has the given value. */
    public static Prop constant(Class<?> owner, String name, Object value) {
        return new ConstantProp(owner, name, value);
    }

    private static final class JsProp extends Prop {
        private final boolean readOnly;
        private final boolean isTransient;

        JsProp(String name, boolean readOnly, boolean isTransient) {
            super(com.oracle.javafx.authoring.runtime.JsBehavior.class, name);
            this.readOnly = readOnly;
            this.isTransient = isTransient;
        }

        @Override
        public Object get(Object target) {
            return ((com.oracle.javafx.authoring.runtime.Behavior) target).get(name);
        }

        @Override
        public void set(Object target, Object value) {
            if (readOnly) {
                throw new UnsupportedOperationException("Read-only property " + this);
            }
            ((com.oracle.javafx.authoring.runtime.Behavior) target).set(name, value);
        }

        @Override
        public boolean isReadable() {
            return true;
        }

        @Override
        public boolean isWritable() {
            return !readOnly;
        }

        @Override
        public Type getType() {
            return Object.class;
        }

        @Override
        PropertyName getPropertyName() {
            return null;
        }

        @Override
        public boolean isTransient() {
            return isTransient;
        }

        @Override
        public ObservableValue<?> model(Object bean) {
            return (bean instanceof com.oracle.javafx.authoring.runtime.JsBehavior)
                    ? ((com.oracle.javafx.authoring.runtime.JsBehavior) bean).modelFor(name) : null;
        }

        @Override
        public boolean isConstructor() {
            return false;
        }
    }

    private static final class ConstantProp extends Prop {
        private final Object value;

        ConstantProp(Class<?> owner, String name, Object value) {
            super(owner, name);
            this.value = value;
        }

        @Override
        public Object get(Object target) {
            return value;
        }

        @Override
        public void set(Object target, Object value) {
            throw new UnsupportedOperationException("Constant property " + this);
        }

        @Override
        public boolean isReadable() {
            return true;
        }

        @Override
        public boolean isWritable() {
            return false;
        }

        @Override
        public Type getType() {
            return value == null ? Object.class : value.getClass();
        }

        @Override
        PropertyName getPropertyName() {
            return null;
        }

        @Override
        public boolean isTransient() {
            return true;
        }

        @Override
        public ObservableValue<?> model(Object bean) {
            return null;
        }

        @Override
        public boolean isConstructor() {
            return false;
        }
    }
}
