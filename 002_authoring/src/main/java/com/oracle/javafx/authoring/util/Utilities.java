/*
 * Groups static helpers: reflective calls into two non-public Node methods, operating-system
 * checks, a cached test for whether assertions are on, extension-list parsing, collection
 * factories, an old/new value pair, and exception wrapping and chaining. markDirty and setParent
 * both go through the shared DummyNode instance, whose Method handles are looked up once when that
 * class initialises. NODE is created during class initialisation, so a failed lookup makes every
 * helper here unusable, even the unrelated ones.
 */
package com.oracle.javafx.authoring.util;

import com.oracle.javafx.authoring.model.transactions.SetPropertyAction;
import com.sun.javafx.scene.DirtyBits;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;

public class Utilities {

    // Gives reflective access to non-public Node methods
    private static final DummyNode NODE = new DummyNode();

    /**
     * A Group subclass that only holds the Method handles and their invoke wrappers; the call
     * always targets the node argument, not this instance.
     */
    private static final class DummyNode extends Group {

        private static final Method MARK_DIRTY;
        private static final Method SET_PARENT;

        /**
         * Looks up Node.doMarkDirty(DirtyBits) and makes it callable despite its access level. Any
         * failure is logged as SEVERE and rethrown as ExceptionInInitializerError, which aborts
         * initialisation of DummyNode and, through NODE, of Utilities.
         */
        private static Method initMarkDirty() {
            Method markDirtyMethod;
            try {
                markDirtyMethod = Node.class.getDeclaredMethod("doMarkDirty", DirtyBits.class);
                markDirtyMethod.setAccessible(true);
            } catch (Exception ex) {
                Logger.getLogger(Utilities.class.getName()).log(Level.SEVERE,
                        "can't find method 'Node.doMarkDirty(DirtyBits)'", ex);
                throw new ExceptionInInitializerError(ex);
            }
            return markDirtyMethod;
        }

        /**
         * Same lookup pattern as initMarkDirty, for Node.setParent(Parent).
         */
        private static Method initSetParent() {
            Method setParentMethod;
            try {
                setParentMethod = Node.class.getDeclaredMethod("setParent", Parent.class);
                setParentMethod.setAccessible(true);
            } catch (Exception ex) {
                Logger.getLogger(Utilities.class.getName()).log(Level.SEVERE,
                        "can't find method 'Node.setParent(Parent)'", ex);
                throw new ExceptionInInitializerError(ex);
            }
            return setParentMethod;
        }

        static {
            // Both lookups run once, when DummyNode is first initialised, and every later
            // invocation reuses the same handles.
            MARK_DIRTY = initMarkDirty();
            SET_PARENT = initSetParent();
        }

        /**
         * Any failure during the call, such as a wrong argument type or an exception thrown inside
         * doMarkDirty, is logged at INFO and swallowed, so the caller gets no signal.
         */
        public final void invokeMarkDirty(Node node, DirtyBits dirtyBits) {
            try {
                MARK_DIRTY.invoke(node, dirtyBits);
            } catch (Exception ex) {
                Logger.getLogger(Utilities.class.getName()).log(Level.INFO,
                        "Failed to invoke method 'Node.doMarkDirty(DirtyBits)'", ex);
            }
        }

        public final void invokeSetParent(Node node, Parent parent) {
            try {
                SET_PARENT.invoke(node, parent);
            } catch (Exception ex) {
                Logger.getLogger(Utilities.class.getName()).log(Level.INFO,
                        "Failed to invoke method 'Node.setParent(Parent)'", ex);
            }
        }
    }

    private Utilities() {
    }

    public static void markDirty(Node node, DirtyBits dirtyBits) {
        NODE.invokeMarkDirty(node, dirtyBits);
    }

    public static boolean isLinux() {
        return System.getProperty("os.name").equals("Linux");
    }

    public static boolean isSolaris() {
        return System.getProperty("os.name").equals("SunOS");
    }

    /**
     * Matches names that begin with "Windows " including the trailing space; "Windows XP", for
     * example, satisfies both this check and isWindowsXP.
     */
    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows ");
    }

    public static boolean isWindowsXP() {
        return System.getProperty("os.name").startsWith("Windows XP");
    }

    public static boolean isMac() {
        return System.getProperty("os.name").equals("Mac OS X");
    }

    private static Boolean assertionsEnabled = null;

    /**
     * Lazy initialization of whether or not we have assertions enabled.
     */
    public static boolean assertionsEnabled() {
        if (assertionsEnabled == null) {
            // The assignment inside the assert runs only when assertions are enabled for this
            // class, which leaves the field true. With assertions off the expression is never
            // evaluated and the field stays null.
            assert (assertionsEnabled = true) == true;
            if (assertionsEnabled == null) {
                assertionsEnabled = false;
            }
        }
        // The identity comparison works because autoboxing true yields the cached Boolean.TRUE
        // instance.
        return assertionsEnabled == Boolean.TRUE;
    }

    public static String getStackAsString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static void setParent(Node node, Parent parent) {
        NODE.invokeSetParent(node, parent);
    }

    public static void toFront(Node node) {
        Parent p = node.getParent();
        node.toFront();
        // Checks that reordering the node among its siblings kept the same parent; the check runs
        // only with assertions enabled.
        assert node.getParent() == p :
                "toFront() changed the parent. Check that SDK build >= 351, " +
                        "or reopen RT-9569!";
    }

    public static void toBack(Node node) {
        Parent p = node.getParent();
        node.toBack();
        assert node.getParent() == p :
                "toBack() changed the parent. Please log a bug against the SDK!";
    }

    /**
     * Adds each comma-separated entry to the set after trimming and lower-casing it, and skips
     * empty entries, so " Jpg, ,PNG" adds "jpg" and "png".
     */
    public static void addExtensions(String extensionList, Set<String> extensionSet) {
        String ext;
        // parse the extensions from the comma-separated String
        String[] extensions = extensionList.split(",");
        for (String e : extensions) {
            ext = e.trim().toLowerCase();
            if (ext.length() != 0) {
                extensionSet.add(ext);
            }
        }
    }

    /**
     * A missing property defaults to the empty string, which adds nothing; the set passed in is
     * mutated and then returned.
     */
    public static Set<String> addExtraExtensions(Properties config, String property, Set<String> extensionSet) {
        String extensionList = config.getProperty(property, "");

        addExtensions(extensionList, extensionSet);

        return extensionSet;
    }

    public static <E> List<E> newList() {
        return new ArrayList<>();
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the argument array, so add and remove throw
     * and element writes reach the array.
     */
    public static <E> List<E> newList(final E... elements) {
        return Arrays.asList(elements);
    }

    public static <E> Set<E> newSet() {
        return new HashSet<>();
    }

    public static <E> Set<E> newSet(Collection<E> coll) {
        return new HashSet<>(coll);
    }

    /**
     * Unlike the other set factories, this one rejects duplicates with IllegalArgumentException
     * and returns an unmodifiable view; newSet("a", "a") throws on the second "a".
     */
    public static <E> Set<E> newSet(E... elements) {
        Set<E> set = newSet();
        for (E element : elements) {
            boolean added = set.add(element);
            if (!added) {
                throw new IllegalArgumentException("Element occurs twice: " + element);
            }
        }
        return Collections.unmodifiableSet(set);
    }

    public static <E> SortedSet<E> newSortedSet() {
        return new TreeSet<>();
    }
    
    public static <E> SortedSet<E> newSortedSet(Collection<E> coll) {
        return new TreeSet<>(coll);
    }

    public static <K, V> Map<K, V> newMap() {
        return new HashMap<>();
    }

    public static <K, V> Map<K, V> newMap(Map<K, V> map) {
        return new HashMap<>(map);
    }

    /**
     * Returns a TreeMap typed only as Map, so callers see no SortedMap methods, and keys must have
     * a natural ordering.
     */
    public static <K, V> Map<K, V> newSortedMap() {
        return new TreeMap<>();
    }
    
    public static <K, V> Map<K, V> newWeakMap() {
        return new WeakHashMap<>();
    }
    
    public static <K, V> Map<K, V> newIdentityMap() {
        return new IdentityHashMap<>();
    }
    
    public static <K, V> Map<K, V> newInOrderMap() {
        return new LinkedHashMap<>();
    }
    
    /**
     * Pairs an old value with a new one. valueOf either reads both once from a SetPropertyAction
     * or captures the two given objects in an anonymous instance.
     */
    public static abstract class ValueChange {
        public abstract Object getOldValue();
        
        public abstract Object getNewValue();

        public static ValueChange valueOf(SetPropertyAction action) {
            final Object oldValue = action.getOldValue();
            final Object newValue = action.getNewValue();

            return valueOf(oldValue, newValue);
        }

        public static ValueChange valueOf(final Object oldValue, final Object newValue) {
            return new ValueChange() {
                @Override
                public Object getOldValue() {
                    return oldValue;
                }

                @Override
                public Object getNewValue() {
                    return newValue;
                }
            };
        }
    }

    /**
     * A RuntimeException is returned unchanged so it is not wrapped twice; any other throwable,
     * including checked exceptions and Errors, becomes the cause of a new RuntimeException.
     */
    public static RuntimeException runtimeException(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new RuntimeException(t);
    }

    /**
     * Add a cause to the end of the initial throwable's cause chain
     */
    public static <T extends Throwable> T chainException(final T initial, Throwable cause) {
        Throwable t, t1;
        t = initial;

        // Walks to the last throwable in the chain, the first one whose getCause is null.
        while ((t1 = t.getCause()) != null) {
            t = t1;
        }
        // initCause throws IllegalStateException if that throwable's cause was already set, even
        // explicitly to null through a constructor, and IllegalArgumentException if cause is that
        // same throwable; the method returns initial so the caller can rethrow it.
        t.initCause(cause);
        return initial;
    }
}
