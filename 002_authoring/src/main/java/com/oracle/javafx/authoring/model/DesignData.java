package com.oracle.javafx.authoring.model;

import com.oracle.javafx.authoring.KeepUnused;
import com.oracle.javafx.authoring.runtime.Model;
import com.oracle.javafx.authoring.runtime.TabElement;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javafx.scene.Node;
import javafx.scene.control.Tab;

/**
 * A class for associating designer data to an FX object.
 * Usage: DesignData.HANDLE.set(fx, h);
 * 
 * @see Handle
 */
public enum DesignData {
	/**
	 * Test items; a description ending in ":" makes the item require a suffix.
	 */
	@KeepUnused TEST_ITEM_STRING_VALUE_NO_SUFFIX(Object.class, String.class, "test item 1", true),
    @KeepUnused TEST_ITEM_INTEGER_VALUE_NO_SUFFIX(Object.class, Integer.class, "test item 2", true),
    @KeepUnused TEST_ITEM_DOUBLE_VALUE_WITH_SUFFIX(Object.class, Double.class, "test item 3:", true),
    @KeepUnused TEST_ITEM_OBJECT_VALUE_WITH_SUFFIX(Object.class, Object.class, "test item 4:", true),
    LOCK_SEL(Node.class, Boolean.class, "selection locked from user", false),
    HANDLE(Object.class, WeakReference.class, "Handle for object", false),
    MODEL(Object.class, Model.class, "A model associated with a value", false),
    USERTAB(Tab.class, TabElement.class, "User created tabs will be saved. Others won't.", false),
    UID(Object.class, String.class, "Unique id of an object within a saved document", false),
    IMPORTED_FROM(Node.class, String.class, "URI the node's media was imported from", true),
    DESIGN_TIME(Object.class, Boolean.class, "Object made for design time only", false);


    /**
     * Define the objects to which this item can be attached.
     */
    private final Class<?>[] ownerTypes;
    private final Class<?> dataType;
    private final String description;
    private final boolean persistent;

    /**
     * Item data per FX object, keyed by object identity.
     */
    private static WeakIdentityHashMap<Object, ItemData> itemDataMap = WeakIdentityHashMap.make();

    DesignData(Class<?> ownerType, Class<?> dataType, String description, boolean persistent) {
        this(new Class[] {
            ownerType
        }, dataType, description, persistent);
    }

    DesignData(Class<?>[] ownerTypes, Class<?> dataType, String description, boolean persistent) {
        assert (dataType != null && description != null);
        this.ownerTypes = ownerTypes;
        this.dataType = dataType;
        this.description = description;
        this.persistent = persistent;
    }

    public boolean requiresSuffix() {
    	// The suffix rule comes only from the description's trailing colon.
    	return description.endsWith(":");
    }

    public boolean isPersistent() {
        return persistent;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    /**
     * Get the value of an item that takes no suffix.
     * 
     * @param fxObject The object to look up
     */
    public Object get(Object fxObject) {
    	return get(fxObject, null);
    }

    /**
     * Get the value of the item for the given suffix.
     * 
     * @param fxObject The object to look up
     * @param suffix - null for items without suffix, otherwise the suffix of the value
     */
    public Object get(Object fxObject, String suffix) {
        validate(fxObject,suffix);

        String key = makeKey(suffix);
        ItemData idl = itemDataFor(fxObject, false);
        if (idl == null) {
        	return null;
        }

        return idl.get(key);
    }

    public Object set(Object fxObject, Object value) {
    	return set(fxObject, null, value);
    }

    /**
     * Set the data for the item.
     * 
     * @param fxObject The item to attach the data to
     * @param value The value the data is set to, or null if the data is to be removed
     * @throws IllegalArgumentException if fxObject is not a non-null instance of a valid class
     * @throws IllegalArgumentException if value is not an instance of the item's data type
     * @returns The replaced value (or null)
     */
    public Object set(Object fxObject, String suffix, Object value) {
        validate(fxObject,suffix);
        // Null is allowed and means removal.
        if (value != null && !dataType.isInstance(value)) {
            throw new IllegalArgumentException("Item " + name() + " requires values of type " +
                    dataType.getSimpleName() + ", not " + value.getClass().getName() + ": " +
                    value);
        }

        String key = makeKey(suffix);
        ItemData idl = itemDataFor(fxObject, /* create */true);
        Object ret = idl.set(key, value);
        // Drops the object's entry once its last key is removed, so empty ItemData are not kept.
        if (value == null) {
        	maybeDeleteListener(fxObject,idl);
        }
        // Observers are notified on every set, including removals and unchanged values.
        triggerObservers(fxObject, suffix, value);
        return ret;
    }
    
    private void triggerObservers(Object fxObject, String suffix, Object newValue) {
    	// Looked up again because the entry may have been removed just above, which also drops its
    	// observers.
    	ItemData idl = itemDataFor(fxObject,false);
    	if (idl != null) {
			@SuppressWarnings("unchecked")
			List<WeakReference<Observer>> observers = (List<WeakReference<Observer>>) idl.get(".observers");
			if (observers != null) {
				boolean sawDead = false;
				for (WeakReference<Observer> wr : observers) { // wr contains strong ref for duration of this block
					Observer observer = wr.get();
					if (observer == null) {
						// Observer has died, prune it after the loop
						sawDead = true;
						continue;
					}
					observer.itemChanged(this, fxObject, suffix, newValue);
				}
				if (sawDead) {
	            	// Delete WeakReference items where references have gone dead
					// Direct store, not .set(), to avoid endless recursive loop
					observers = collectObservers(observers);
					// Stored through ItemData.set, not DesignData.set, so no further notification
					// is triggered.
					idl.set(".observers", observers);
				}
			}
		}
    }
    
    /**
     * Register an observer for updates to data values
     * 
     * @param fxObject Value for which observing is needed
     * @param observer The observer to notify
     * @throws IllegalArgumentException if fxObject is not a non-null instance of a valid class
     */
    public void addObserver(Object fxObject, Observer observer) {
        validateObject(fxObject);
        validateClass(fxObject);
        if (observer == null) {
            throw new IllegalArgumentException("Null observer");
        }

        ItemData idl = itemDataFor(fxObject, /* create */true);
        WeakReference<Observer> weakObserver = new WeakReference<>(observer);
        
        @SuppressWarnings("unchecked")
		List<WeakReference<Observer>> observers = (List<WeakReference<Observer>>) idl.get(".observers");
        // Lists of size 0 or 1 come from Collections factories and are immutable, so only larger
        // lists are appended in place.
        if (observers == null) {
        	// Singleton list, immutable but no need
        	observers = Collections.singletonList(weakObserver);
        } else if (observers.size() <= 1) {
        	// Empty and singleton lists are immutable, so convert to mutable array
        	observers = new ArrayList<>(observers);
            observers.add(weakObserver);
        } else {
            observers.add(weakObserver);
        }
        // Prunes dead observers on each registration so the list does not grow with collected
        // ones.
        observers = collectObservers(observers);
        idl.set(".observers", observers);
    }

    private static <T> List<WeakReference<T>> collectObservers(List<WeakReference<T>> list) {
    	// Fast path, check if all still alive
    	boolean allAlive = true;
    	for (WeakReference<T> wr : list) {
    		if (wr.get() == null) {
    			allAlive = false;
    			break;
    		}
    	}
    	if (allAlive) {
    		// Returns the same list when nothing died, avoiding a copy.
    		return list;
    	}
    	
		ArrayList<WeakReference<T>> newList = new ArrayList<>();
        for (WeakReference<T> wr : list) {
            if (wr.get() != null) {
            	newList.add(wr);
            }
        }
        // Zero and one survivors use immutable compact lists, matching what addObserver expects.
        switch (newList.size()) {
        case 0:
        	return Collections.emptyList();
        case 1:
        	return Collections.singletonList(newList.get(0));
        default:
        	return newList;
        }
    }

    /**
     * Returns a collection of the data item defined for a given object.
     * 
     * @param fxObject Item to look up
     * @return A collection of data items or an empty collection if none are defined.
     * @throws IllegalArgumentException if fxObject is null
     */
    @KeepUnused
    public static Set<DesignData> items(Object fxObject) {
        validateObject(fxObject);

        ItemData idl = itemDataFor(fxObject, /* create */false);
        if (idl == null) {
            return Collections.emptySet();
        }

        Set<DesignData> result = EnumSet.noneOf(DesignData.class);
        for (String key : idl.map().keySet()) {
            // Internal entries such as ".observers" are not items
            if (key.startsWith(".")) {
                continue;
            }
        	int colon = key.indexOf(':');
        	String xkey = colon >= 0 ? key.substring(0,colon) : key;
            DesignData item = DesignData.valueOf(xkey);
                result.add(item);
        }

        return result;
    }
    
    /**
     * Get all values for a DesignData item, assuming any possible suffix
     * @param fxObject The object to look up
     * @return The suffix ids and their values (an empty collection if the object doesn't have an associated value)
     */
    public	Map<String,Object> values(Object fxObject) {
    	validateObject(fxObject);
    	validateClass(fxObject);
        ItemData idl = itemDataFor(fxObject, /* create */false);
        if (idl == null) {
        	return Collections.emptyMap();
        }
    	
    	if (!requiresSuffix()) {
    		Object value = idl.get(name());
    		if (value == null) {
    			return Collections.emptyMap();
    		} else {
    			// A null key stands for the no-suffix value.
    			return Collections.singletonMap(null, value);
    		}
    	} else {
    		Map<String,Object> map = idl.map();
    		Map<String,Object> result = new TreeMap<String, Object>();
    		// Look for items that start with this data statement
    		for (Map.Entry<String,Object> entry : map.entrySet()) {
    			String key = entry.getKey();
    			// Matches any key with this name as prefix, so another item whose name extends
    			// this one would also match.
    			if (key.startsWith(name())) {
    				// Strip the name and the colon separator
    				String suffix =  key.substring(name().length()+1);
    				result.put(suffix, entry.getValue());
    			}
    		}
    		return result;
    	}
    }

    private void validate(Object fxObject, String suffix) {
        boolean hasSuffix = suffix != null;
        // Items with a trailing colon need a non-null suffix; others must get null.
        if (requiresSuffix() != hasSuffix) {
            throw new IllegalArgumentException("Item " + name() + (requiresSuffix() ? " requires" : " does not take") + " a suffix");
        }
        validateObject(fxObject);
        validateClass(fxObject);
    }

    private void validateClass(Object fxObject) {
        for (Class<?> c : ownerTypes) {
            if (c.isInstance(fxObject)) {
            	return;
            }
        }
        String valid;
        if (ownerTypes.length == 1) {
            valid = ownerTypes[0].getName();
        } else {
            StringBuilder sb = new StringBuilder("one of");
            for (Class<?> c : ownerTypes) {
                sb.append(" ").append(c.getName());
            }
            valid = sb.toString();
        }
        String s = fxObject == null ? "null" : fxObject + " (a " + fxObject.getClass().getName() + ")";
        throw new IllegalArgumentException("DesignData item " + this + " only valid on instances of " + valid + ", not " + s);
    }

    private static void validateObject(Object fxObject) {
        if (fxObject == null) {
            throw new IllegalArgumentException("Null JavaFX object");
        }
    }
    
    private String makeKey(String suffix) {
    	if (suffix == null) {
    		return name();
    	} else {
    		// The colon separates item name and suffix; values and items split on it.
    		return name() + ":" + suffix;
    	}
    }

    private static ItemData itemDataFor(Object fxObject, boolean createIfAbsent) {
        ItemData idl = findItemData(fxObject);
        if (idl == null && createIfAbsent) {
            idl = new ItemData(); 
            itemDataMap.put(fxObject, idl);
        }
        return idl;
    }

    private static void maybeDeleteListener(Object fxObject, ItemData idl) {
        if (idl.isEmpty()) {
            itemDataMap.remove(fxObject);
        }
    }

    private static ItemData findItemData(Object fxObject) {
        return itemDataMap.get(fxObject);
    }
    
    /**
     * Key/value storage with little space overhead for zero or one entries.
     *
     */
    private static class ItemData {
    	private Map<String,Object>  itemMap;
    	
    	/**
    	 * A null map is the empty state; the map is never kept empty.
    	 */
    	boolean isEmpty() {
    		return itemMap == null;
    	}
    	
    	Object get(String key) {
    		if (itemMap == null) {
    			return null;
    		}
    		
    		return itemMap.get(key);
    	}

    	Object set(String key,Object value) {
    		if (value == null) {
    			if (itemMap == null || !itemMap.containsKey(key)) {
    				return null;
    			} else if (itemMap.size() == 1) {
    				Object old = itemMap.get(key);
    				itemMap = null;
    				return old;
    			} else {
    				// Must have count > 1
    				return itemMap.remove(key);
    			}
    		} else {
    			if (itemMap == null) {
    				// One entry is held in an immutable singleton map to save space.
    				itemMap = Collections.singletonMap(key, value);
    				return null;
    			} else if (itemMap.size() == 1) {
    				// Must have value != null
    				if (itemMap.containsKey(key)) {
    					Object ret = itemMap.get(key);
    					itemMap = Collections.singletonMap(key, value);
    					return ret;
    				} else {
    					// Create new mutable map
    					itemMap = new TreeMap<>(itemMap);
    					itemMap.put(key, value);
    					return null;
    				}
    			} else {
    				// Already a mutable map
    				return itemMap.put(key, value);
    			}
    		}
    	}
    	
    	Map<String,Object> map() {
    		// Called only when not empty; a null map here would throw.
    		return Collections.unmodifiableMap(itemMap);
    	}
    }
    
    /**
     * Interface for anyone interested in having design item changes fed to them
     */
    public interface Observer {
    	/**
    	 * Notification of changed value for a key
    	 * 
    	 * @param item The DesignData that changed
    	 * @param object The FX object the data was associated with
    	 * @param key The suffix, or null if the item takes none
    	 * @param value New value, which may be null
    	 */
    	void itemChanged(DesignData item, Object object, String key, Object value);
    }

}
