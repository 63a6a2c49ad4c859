package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.util.MapBuilder;
import com.oracle.javafx.authoring.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

//
// Information about construction within Builders.
// The init property is the set of properties that used in creating an instance.
//
public final class BuilderInfo { // info about builder for class c
    public final Class<?> builder;
    public final Set<String> initProperties; //init used for construction
    private final Method create;

    private BuilderInfo(Class<?> builder, Method create, Set<String> initProperties) {
        this.builder = builder;
        this.initProperties = initProperties;
        this.create = create;
    }

    public Object newInstance() throws IllegalAccessException, InvocationTargetException {
        return create.invoke(null);
    }
    private final static Map<Class<?>, BuilderInfo> builders = MapBuilder.make(Utils.<Class<?>, BuilderInfo>newMap()).build();

    /**
     * return a builder BuilderInfo or null
     */
    static BuilderInfo builderFor(Class<?> c, boolean warn) {
        // Only javafx.* classes are probed, each one only once, because a failed lookup is cached
        // as null as well.
        if (!builders.containsKey(c) && c.getName().startsWith("javafx.")) {
            // The builder is looked up by naming convention, e.g. javafx.scene.shape.Rectangle
            // gives javafx.scene.shape.RectangleBuilder.
            String builderName = c.getPackage().getName() + "." + c.getSimpleName() + "Builder";
            try {
                Class<?> bc = Class.forName(builderName);
                Method create = bc.getMethod("create"); // NoSuchMethodException
                Set<String> properties = Utils.newSortedSet();
                Set<String> methods = Builders.builderMethods(bc).keySet();
                for (String m : methods) {
                    properties.add(m);
                }

                // Builder methods that have no writable property on the class are what remain:
                // these can only be set at construction.
                Map<String, Prop> props = Prop.propsInClass(c);
                for (Prop p : props.values()) {
                    if (p.isWritable()) {
                        properties.remove(p.name);
                    }
                }
                BuilderInfo bi = new BuilderInfo(bc, create, Collections.unmodifiableSet(properties));
                builders.put(c, bi);
            } catch (Exception e) { // no builder or no create method
                if (warn) {
                    Utils.println("No builder for " + c, e);
                }
                builders.put(c, null);
            }
        }
        return builders.get(c);
    }

    /**
     * Returns an empty set when the class has no builder.
     */
    public static Set<String> getConstructorPropertiesFor(Class<?> c) {
        BuilderInfo bi = builderFor(c, false);
        if (bi == null) {
            return Collections.emptySet();
        }
        return bi.initProperties;
    }
}
