/*
 * Wraps any value so it can later be rebuilt as a live object. Null maps to one shared wrapper and
 * immutable values are stored as they are. Collections and arrays become a list of wrapped
 * elements plus their original class, and all other objects are held through a Handle. Each new
 * wrapper passes through a weak intern cache, so equal wrappers share one instance while any of
 * them is reachable. get reverses the wrapping, resolving handles and rebuilding arrays and
 * collections element by element through recursive calls. Maps are refused.
 */
package com.oracle.javafx.authoring.model;

import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.util.SetBuilder;
import com.oracle.javafx.authoring.util.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.paint.Color;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;

public final class HandleOrConstant {

    // Handle, List<HandleOrConstant> or an immutable object
    private final Object handleOrConstant;
    /**
     * Class of the wrapped collection or array, which get uses to choose how to rebuild it; null
     * for handles and constants.
     */
    private final Class<?> collectionClass;
    
    //
    // Immutable class knowledge
    //
    private static final Set<Class<?>> immutableClasses = SetBuilder.<Class<?>>make()
            // Numeric wrappers
            .add(Byte.class).add(Short.class).add(Integer.class).add(Long.class).add(Float.class).add(Double.class)
            // Other immutable standard library wrappers
            .add(Character.class).add(Boolean.class)
            .add(BigInteger.class).add(BigDecimal.class)
            .add(String.class)
            // Bits from JavaFX
            .add(Color.class)
            .add(LinearGradient.class).add(RadialGradient.class)
            .add(Font.class).add(Stop.class).add(Insets.class)
            .add(Prop.class).add(PropUtils.LayoutConstraint.class)
            // TODO: The others
            .build();
    // TODO: add standard collection classes, including unmodifiable.

    private static final Set<Class<?>> unmodifiableCollectionClasses;
    static {
        // These unmodifiable collection classes should *never* be instantiated!!
        // Instead, clone their contents into new instances.
        List<String> strings = Arrays.asList("foo", "bar");
        // Only the classes of these sample instances are used; their contents do not matter.
        SortedSet<String> stringSet = new TreeSet<String>(strings);
        unmodifiableCollectionClasses = SetBuilder.<Class<?>>make()
                .add(Collections.unmodifiableCollection(strings).getClass())
                .add(Collections.unmodifiableList(strings).getClass())
                .add(Collections.unmodifiableList(new LinkedList<String>(strings)).getClass())
                .add(Collections.unmodifiableSet(stringSet).getClass())
                .add(Collections.unmodifiableSortedSet(stringSet).getClass())
                .add(FXCollections.unmodifiableObservableList(FXCollections.observableList(strings)).getClass())
                .add(Collections.emptyList().getClass())
                .add(Collections.emptySet().getClass())
                .add(Collections.singletonList("blim").getClass())
                .add(Collections.singleton("blim").getClass())
            .build();
    }
    
    //
    // Invariants
    //   A) For non-lists, handleOrConstant is a Handle xor immutable. collectionClass is null. 
    //   B) For lists, handleOrConstant is a List<HandleOrConstant>. collectionClass is a Collection or array class.
    //
    private HandleOrConstant(Object handleOrImmutable, Class<?> collectionClass) {
        if (collectionClass == null) {
            assert handleOrImmutable instanceof Handle || isImmutable(handleOrImmutable);
        } else {
            assert handleOrImmutable instanceof List;
        }
        handleOrConstant = handleOrImmutable;
        this.collectionClass = collectionClass;
    }

    /**
     * Example: make(new int[]{1, 2}) wraps each boxed Integer as a constant and records
     * int[].class, while a mutable bean is wrapped as Handle.make(bean); every path except null
     * and maps goes through the cache.
     */
    public static HandleOrConstant make(Object object) {
        if (object == null) {
            return nullHandle;
        } else if (isImmutable(object)) {
            return cache(new HandleOrConstant(object, null));
        } else if (object instanceof Collection || object.getClass().isArray()) {
            return cache(wrapCollection(object));
        } else if (object instanceof Map) {
            throw new UnsupportedOperationException("Can't wrap maps yet");
        } else {
            return cache(new HandleOrConstant(Handle.make(object), null));
        }
    }

    /**
     * Single shared wrapper for null; cache returns it directly without any map lookup.
     */
    private final static HandleOrConstant nullHandle =
            new HandleOrConstant(Handle.make(null), null);

    /**
     * Keys are weak and values are weak references, so no value keeps its own key alive and unused
     * wrappers can be collected.
     */
    private static final WeakHashMap<HandleOrConstant, WeakReference<HandleOrConstant>> cache =
            new WeakHashMap<>();
    
    private static HandleOrConstant cache(HandleOrConstant handle) {
        if (handle == nullHandle)
            return nullHandle;
        
        // I *think* that the nullHandle isn't needed, and we could just use the equals() check 
        // below, but let's keep it separate for now.
        assert handle.handleOrConstant != null;
        assert !nullHandle.equals(handle);
        
        // A hit needs an equal wrapper whose reference is not yet cleared; otherwise the new
        // wrapper takes the entry and is returned.
        WeakReference<HandleOrConstant> cachedRef = cache.get(handle);
        HandleOrConstant cached = cachedRef == null ? null : cachedRef.get();
        if (cached == null) {
            // put the new one in the cache
            cache.put(handle, new WeakReference<>(handle));
            return handle;
        }
        // reuse the old one
        assert cached.equals(handle);
        return cached;
    }
    
    /**
     * Matching is by exact class, so subclasses of listed classes do not count as immutable, while
     * every enum constant does through the instanceof test.
     */
    private static boolean isImmutable(Object x) {
        return x == null
                || immutableClasses.contains(x.getClass())
                || x instanceof Enum;
    }

    /**
     * Adapts any array, including primitive arrays, to Iterable through reflection, boxing
     * primitive elements.
     */
    private static class ArrayIterable implements Iterable<Object> {
        private final Object array;

        ArrayIterable(Object array) {
            this.array = array;
        }

        @Override
        public Iterator<Object> iterator() {
            final int n = Array.getLength(array);
            // A one-element array holds the position because locals captured by the anonymous
            // iterator must be effectively final.
            final int[] ii = new int[1];
            return new Iterator<Object>() {
                @Override
                public boolean hasNext() {
                    return ii[0] < n;
                }

                @Override
                public Object next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException(Integer.toString(ii[0]));
                    }
                    Object ret = Array.get(array, ii[0]);
                    ii[0]++;
                    return ret;
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException("Not supported yet");
                }
            };
        }
    }

    /**
     * Elements are wrapped with make in iteration order, so nested collections and arrays become
     * nested wrappers.
     */
    private static HandleOrConstant wrapCollection(Object x) {
        List<HandleOrConstant> hocs = new ArrayList<>();
        Iterable<?> iterable = x instanceof Collection ? (Collection<?>) x
                : new ArrayIterable(x);
        for (Object e : iterable) {
            hocs.add(HandleOrConstant.make(e));
        }
        return new HandleOrConstant(hocs, x.getClass());
    }

    /**
     * Get the real object value
     * FIXME: This needs memoization. Consider the costs of Handle.get()
     * @return the real object value
     */
    public Object get() {
        // Each call rebuilds collections and arrays afresh, so two calls on a list wrapper return
        // separate objects.
        if (handleOrConstant instanceof Handle) {
            return ((Handle) handleOrConstant).get();
        } else if (handleOrConstant instanceof List) {
            if (collectionClass.isArray()) {
                return recreateArray();
            } else {
                return recreateCollection();
            }
        } else {
            return handleOrConstant;
        }
    }

    private Object recreateArray() {
        // Recreate the array !!! Yikes !!!
        final List<HandleOrConstant> list = (List<HandleOrConstant>) handleOrConstant;
        final int n = list.size();
        // The component type comes from the recorded array class, so an int[] is rebuilt as int[]
        // and Array.set unboxes each Integer back into it.
        Object array = java.lang.reflect.Array.newInstance(collectionClass.getComponentType(), n);
        for (int i = 0; i < n; i++) {
            HandleOrConstant hoc = list.get(i);
            Array.set(array, i, hoc.get());
        }
        return array;
    }

    private static final Class<?> arraysAsListClass;
    static {
        // Arrays.asList returns a private fixed-size list class. Remember it,
        // so that such lists can be recreated as ordinary modifiable lists.
        List<Integer> list123 = Arrays.asList(1,2,3);
        arraysAsListClass = list123.getClass();
    }
    
    private Collection<?> recreateCollection() {
        // Instantiate a new instance of the collection class. Assume that the class has a default constructor.
        // Then, add each object using .add().
        final List<HandleOrConstant> list = (List<HandleOrConstant>) handleOrConstant;
        
        // Unmodifiable classes are filled through a mutable collection of the matching kind and
        // then wrapped again at the end.
        final boolean unmodifiable = unmodifiableCollectionClasses.contains(collectionClass);
        final Collection<Object> collection;
        if (unmodifiable) {
            // unmodifiable lists don't have constructors.
            collection = makeMutable();
        } else if (ObservableList.class.isAssignableFrom(collectionClass)) {
            // Every other ObservableList class, whatever its concrete type, is rebuilt as an
            // observable array list rather than constructed by reflection.
            collection = FXCollections.observableArrayList();
        } else if (arraysAsListClass.isAssignableFrom(collectionClass)) {
            // Arrays.asList returns a special private class, giving no way
            // to add more elements. So, we just create a ArrayList, which
            // is more useful anyways.
            collection = Utils.newList();
        } else {
            try {
                @SuppressWarnings({"UnnecessaryLocalVariable", "DeadCodeAssignment"})
                Collection<Object> c = (Collection<Object>) collectionClass.newInstance();
                collection = c;
            } catch (Exception ex) {
                throw new RuntimeException("Cannot create a " + collectionClass.getName(), ex);
            }
        }

        // Elements are added in stored order; sets then apply their own ordering.
        for (HandleOrConstant hoc : list) {
            collection.add(hoc.get());
        }

        if (unmodifiable) {
            return unmodifiable(collection);
        }

        return collection;
    }

    private Collection<Object> makeMutable() {
        // SortedSet is tested before Set because every sorted set is also a set; in the other
        // order an unmodifiable sorted set would come back unsorted.
        if (SortedSet.class.isAssignableFrom(collectionClass)) {
            return new TreeSet<>();
        } else if (Set.class.isAssignableFrom(collectionClass)) {
            return new HashSet<>();
        } else if (ObservableList.class.isAssignableFrom(collectionClass)) {
            return FXCollections.observableArrayList();
        } else {
            assert Collection.class.isAssignableFrom(collectionClass);
            return new ArrayList<>();
        }
    }

    private Collection<?> unmodifiable(final Collection<Object> collection) {
        final int n = collection.size();
        // Was an unmodifiable type. Create it again.
        if (SortedSet.class.isAssignableFrom(collectionClass)) {
            return Collections.unmodifiableSortedSet((SortedSet) collection);
        } else if (Set.class.isAssignableFrom(collectionClass)) {
            // Sizes zero and one yield the empty and singleton forms, so a rebuilt one-element set
            // comes back as Collections.singleton, while two or more elements use unmodifiableSet.
            switch (n) {
                case 0:
                    return Collections.emptySet();
                case 1:
                    return Collections.singleton(collection.iterator().next());
                default:
                    return Collections.unmodifiableSet((Set) collection);
            }
        } else if (ObservableList.class.isAssignableFrom(collectionClass)) {
            // ObservableList is tested before List because observable lists are also lists and
            // need the observable unmodifiable view.
            return FXCollections.unmodifiableObservableList((ObservableList<Object>) collection);
        } else if (List.class.isAssignableFrom(collectionClass)) {
            // Same size rule as for sets: three elements give unmodifiableList, one gives
            // singletonList and none gives emptyList.
            switch (n) {
                case 0:
                    return Collections.emptyList();
                case 1:
                    return Collections.singletonList(collection.iterator().next());
                default:
                    return Collections.unmodifiableList((List) collection);
            }
        } else {
            assert Collection.class.isAssignableFrom(collectionClass);
            return Collections.unmodifiableCollection(collection);
        }
    }

    
    @Override
    public String toString() {
        // Wrapping the field in a one-element array gives bracketed output, so a constant 42
        // prints as HOI[42].
        String s = java.util.Arrays.deepToString(new Object[]{handleOrConstant});
        return "HOI" + s;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof HandleOrConstant)) {
            return false;
        }
        final HandleOrConstant other = (HandleOrConstant) obj;
        // Collection classes are compared by identity, so an ArrayList and a LinkedList of equal
        // elements are different wrappers; wrapped lists compare element by element through this
        // method.
        return other.handleOrConstant.equals(this.handleOrConstant)
                && other.collectionClass == this.collectionClass;
    }

    @Override
    public int hashCode() {
        // Leaves out the collection class, which stays consistent with equals because equal
        // wrappers always have equal wrapped values.
        return this.handleOrConstant.hashCode();
    }
}
