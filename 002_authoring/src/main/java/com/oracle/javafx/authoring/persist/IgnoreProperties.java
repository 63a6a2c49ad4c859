/*
 * Maps property names to predicates that decide whether a property's value, or a property of a
 * given type, should be skipped. make builds the map from a flat argument sequence in which each
 * Ignore applies to the names that follow it. The three static factories supply predicates based
 * on classes, and varsStartingWith can produce a batch of names through bean introspection.
 * Callers then query ignore or ignoreType with a property name, and a name with no predicate is
 * never ignored.
 */
package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.KeepUnused;
import com.oracle.javafx.authoring.util.Utils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

public class IgnoreProperties {

    /**
     * A predicate pair: ignore tests a value, and ignoreType tests a declared type.
     */
    public interface Ignore {
        public boolean ignore(Object object);
        public boolean ignoreType(Class<?> cls);
    }

    private final Map<String, Ignore> ignoreMap;

    private IgnoreProperties(Map<String, Ignore> ignoreMap) {
        this.ignoreMap = ignoreMap;
    }

    /**
     * The sequence alternates predicates and names, and each name binds to the most recent Ignore
     * before it. Example: make(isClass(A.class), "a", new String[]{"b","c"}, isClass(B.class),
     * "d") binds a, b and c to isClass(A) and binds d to isClass(B).
     */
    public static IgnoreProperties make(Object... seq) {
        Map<String,Ignore> ignoreMap = Utils.newMap();
        Ignore ignore = null;
        for (Object item : seq) {
            // A lone String is wrapped in an array, so single names and name arrays take the same
            // path.
            Object value = (item instanceof String) ? new String[]{(String)item} : item;
            if (value instanceof String[]) {
                // Names that come before any Ignore, or after a null item, have no predicate to
                // bind to.
                if (ignore == null) {
                    throw new AssertionError("Array must start with an instance of Ignore");
                }
                for (String x : (String[])value) {
                    Ignore old = ignoreMap.put(x, ignore);
                    // Each name may be bound only once; a second binding fails, even when it uses
                    // the same predicate.
                    if (old != null) {
                        throw new AssertionError("Property " + x + " has two ignore functions " +
                                old + " and " + ignore);
                    }
                }
            } else {
                // Any other item must be an Ignore, or the cast throws ClassCastException; it
                // governs the names that follow until the next Ignore.
                ignore = (Ignore) value;
            }
        }
        return new IgnoreProperties(ignoreMap);
    }

    @KeepUnused
    public static Ignore isClass(Class<?> c) {
        return new IsClass(c);
    }

    @KeepUnused
    public static Ignore isOneOfClasses(Class<?>... classes) {
        return new IsOneOfClasses(classes);
    }

    @KeepUnused
    public static Ignore isAssignableFromClass(Class<?> c) {
        return new IsAssignableFromClass(c);
    }


    private static class IsClass implements Ignore {
        final Class<?> c;

        IsClass(Class<?> c) {
            this.c = c;
        }

        @Override
        public boolean ignore(Object x) {
            // Class.isInstance is true for instances of c or its subtypes and false for null.
            return c.isInstance(x);
        }

        @Override
        public boolean ignoreType(Class<?> x) {
            // True when x is c itself or a subtype of c.
            return c.isAssignableFrom(x);
        }

        @Override
        public String toString() {
            return "isClass(" + c.getName() + ")";
        }
    }

    private static class IsOneOfClasses implements Ignore {
        final List<IsClass> classes = new ArrayList<>();

        IsOneOfClasses(Class<?>... classes) {
            for (Class<?> c : classes) {
                this.classes.add(new IsClass(c));
            }
        }

        @Override
        public boolean ignore(Object x) {
            boolean ignore = false;
            for (IsClass ign : classes) {
                // Ors over every member without stopping early; an empty list yields false.
                ignore |= ign.ignore(x);
            }
            return ignore;
        }

        @Override
        public boolean ignoreType(Class<?> x) {
            boolean ignore = false;
            for (IsClass ign : classes) {
                ignore |= ign.ignoreType(x);
            }
            return ignore;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            for (IsClass ic : classes) {
                builder.append(ic.toString()).append(",");
            }
            return "isOneOfClasses(" + builder + ")";
        }
    }

    private static class IsAssignableFromClass implements Ignore {
        final Class<?> c;

        IsAssignableFromClass(Class<?> c) {
            this.c = c;
        }

        @Override
        public boolean ignore(Object x) {
            // Only Class objects can match: the value is treated as a type and tested for being c
            // or a subtype of c.
            if (x instanceof Class) {
                return c.isAssignableFrom((Class) x);
            } else {
                return false;
            }
        }

        @Override
        public boolean ignoreType(Class<?> x) {
            return ignore(x);
        }

        @Override
        public String toString() {
            return "isClass(" + c.getName() + ")";
        }
    }

    @KeepUnused
    public static String[] varsStartingWith(Class<?> start, Class<?> stop, String prefix) {
        try {
            List<String> names = Utils.newList();
            BeanInfo bi = Introspector.getBeanInfo(start, stop);
            for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
                String name = pd.getName();
                if (name.startsWith(prefix)) {
                    names.add(pd.getName());
                }
            }
            return names.toArray(new String[names.size()]);
        } catch (IntrospectionException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * A name with no registered predicate is never ignored.
     */
    public boolean ignore(Object object, String varName) {
        Ignore ignore = ignoreMap.get(varName);
        return (ignore != null) && ignore.ignore(object);
    }

    public boolean ignoreType(Class<?> type, String varName) {
        Ignore ignore = ignoreMap.get(varName);
        return (ignore != null) && ignore.ignoreType(type);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("IgnoreProperties{\n");
        // Sorted by name, so the output order does not depend on the map's iteration order.
        SortedSet<String> varNames = Utils.newSortedSet(ignoreMap.keySet());
        for (String varName : varNames) {
            Ignore ignore = ignoreMap.get(varName);
            sb.append("    ").append(varName).append(": ").append(ignore).append("\n");
        }
        sb.append("}\n");
        return sb.toString();
    }
}
