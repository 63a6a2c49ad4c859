package com.oracle.javafx.authoring.model;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A symbolic reference to an FX object whose referent can be replaced.
 * A handle reference cannot be set to null.
 * 
 * IMPL NOTES:
 * Handles are stored as design data having an instance of WeakReference as their
 * attachment. The reverse lookup will find the handle associated with the object.
 * 
 * @param <T> Type of JavaFX value on which the Handle can be placed
 * 
 * @see DesignData#HANDLE DesignData item that holds the handle
 */
public class Handle<T> {
    private T object;
    private final String id;
    private static final AtomicInteger idSource = new AtomicInteger(0);

    private Handle(T object) {
        this.object = object;
        int i = idSource.incrementAndGet();
        // Ids look like "$$1$$", "$$2$$", counting up across all handles in the process.
        this.id = "$$" + i + "$$";
    }

    /**
     * Shared handle for null; it accepts only null, so it can never point at an object.
     */
    private static final Handle<?> nullHandle = new Handle<Object>(null) {
        @Override
        public void set(Object object) {
        	if (object != null) {
        		throw new IllegalArgumentException("Cannot change Handle referent from null to non-null: " + object);
        	}
        }
    };

    /**
     * Returns the handle of "object", creating it if needed. For null, a shared null handle is
     * returned.
     */
    @SuppressWarnings("null")
    public static <T> Handle<T> make(T object) {
    	if (object == null) {
    		@SuppressWarnings("unchecked")
            // type is immaterial because no referent may be set
            Handle<T> lie = (Handle<T>)nullHandle;
        	return lie;
        }
        // "object" can't be null in the following call
        return makeNotNull(object);
    }
    
    /**
     * Synchronized so two threads cannot create separate handles for the same object.
     */
    private static synchronized <T> Handle<T> makeNotNull(T object) {
    	if (object == null) {
    		throw new IllegalArgumentException("Null argument");
    	}
    	
    	// Collections and arrays are refused, so they never get handles.
    	if (object instanceof Collection || object.getClass().isArray()) {
    		throw new IllegalArgumentException("Cannot make handle for collection: " + object);
    	}
    	
    	@SuppressWarnings("unchecked")
		WeakReference<Handle<T>> w = (WeakReference<Handle<T>>)DesignData.HANDLE.get(object);
        // A handle whose weak reference was cleared is replaced by a new one with a new id.
        Handle<T> h = w == null ? null : w.get();
        if (h == null) {
        	// Create handle
        	h = new Handle<T>(object);
            DesignData.HANDLE.set(object, new WeakReference<Handle<T>>(h));
            // Registered by id so the handle can be found from its id string.
            HandleMap.put(h.id, h);
        } else {
            assert HandleMap.get(h.id) == h;
        }
        return h;
    }

    /**
     * Looks up the existing handle of an object.
     * 
     * @param object The object to look up
     * @return The corresponding Handle, or null if there is none
     */
    public static <T> Handle<T> find(T object) {
        @SuppressWarnings("unchecked")
		WeakReference<Handle<T>> w = (WeakReference<Handle<T>>)DesignData.HANDLE.get(object);
        return w == null ? null : w.get();
    }

    public T get() {
    	return object;
    }

    /**
     * Only non-null referents are allowed.
     */
    public void set(T object) {
    	if (object == null) {
    		throw new IllegalArgumentException("Cannot change Handle reference from non-null to null: " + this.object);
    	}
        // The new object points back to this handle; the old object's HANDLE entry is left in
        // place.
        DesignData.HANDLE.set(object, new WeakReference<Handle<T>>(this));
        this.object = object;
    }

    /**
     * Returns the unique id of this handle.
     */
    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return "Handle[" + object + "]";
    }
}
