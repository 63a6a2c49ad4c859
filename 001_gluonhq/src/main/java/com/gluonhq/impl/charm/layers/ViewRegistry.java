/*
 * Builds values by name from registered suppliers on first use and caches them. It also exposes
 * GlassPane layers through a static accessor that GlassPane's class initialization is expected to
 * install. get checks the cache first and calls the supplier only on a miss. The cache is a
 * WeakHashMap, so an entry may be cleared once its name key is not otherwise reachable, and the
 * next get then calls the supplier again.
 */
package com.gluonhq.impl.charm.layers;

import com.gluonhq.charm.glisten.application.GlassPane;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.charm.glisten.mvc.View;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import javafx.collections.ObservableList;

public class ViewRegistry<T> {
    public interface GlassPaneAccessor {
        ObservableList<Layer> getLayers();
    }

    private static GlassPaneAccessor accessor;
    
    public static ObservableList<Layer> getLayers() {
        // Loading with initialize set to true runs GlassPane's static initializers; a missing
        // class is ignored and the accessor is left as it was.
        if (accessor == null) {
            try {
                // initializing GlassPane is expected to set the accessor
                Class.forName(GlassPane.class.getName(), true, GlassPane.class.getClassLoader());
            } catch (ClassNotFoundException e) {
            }
        }
        return accessor.getLayers();
    }

    public static void setAccessor(GlassPaneAccessor newAccessor) {
        // A second call still replaces the accessor; it only prints a warning and a stack trace.
        if (accessor != null) {
            System.out.println("Warning: GlassPane accessor already set: " + newAccessor);
            Thread.dumpStack();
        }
        accessor = newAccessor;
    }

    private Map<String, Supplier<T>> views = new HashMap<>();
    private Map<String, T> instanceCache = new WeakHashMap<>();

    public void register(String name, Supplier<T> view) {
        // A null name is ignored, and a null supplier unregisters the name and drops its cached
        // value.
        if (name == null) {
            return;
        }
        if (view == null) {
            views.remove(name);
            instanceCache.remove(name);
            return;
        }
        views.put(name, view);
    }

    public Optional<T> get(String name) {
        T value = instanceCache.get(name);
        // A supplier that returns null has its null stored, which still counts as a miss, so that
        // supplier is called again on every get.
        if (value == null && views.containsKey(name)) {
            value = views.get(name).get();
            instanceCache.put(name, value);
        }
        return Optional.ofNullable(value);
    }

    public boolean contains(String name) {
        return views.containsKey(name);
    }

    public void remove(String name) {
        instanceCache.remove(name);
        views.remove(name);
    }

    public static String getViewName(View view) {
        if (view != null && view.getProperties().get("gls-view-name") != null) {
            return String.valueOf(view.getProperties().get("gls-view-name"));
        }
        return null;
    }
}
