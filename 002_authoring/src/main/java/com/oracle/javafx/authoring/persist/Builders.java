/*
 * Copies an object's property values into a builder by reflection. builderFrom creates the builder
 * with its no-argument constructor and, for each property from Prop.propsInClass, calls the
 * builder method of the same name, if there is one, with the current value. Builder methods are
 * found once per builder class and cached in a static map.
 */
package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.KeepUnused;
import com.oracle.javafx.authoring.util.Utils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;

public class Builders {

    private Builders() {
        assert false;
    }

    @KeepUnused
    public static <B> B builderFrom(Object object, Class<B> builderClass) {
        try {
            B builder = builderClass.newInstance();
            Map<String, Prop> props = Prop.propsInClass(object.getClass());
            Map<String, Method> builderMethods = builderMethods(builderClass);
            for (Prop prop : props.values()) {
                Method m = builderMethods.get(prop.name);
                if (m != null) {
                    Object value = prop.get(object);
                    m.invoke(builder, value);
                }
            }
            return builder;
        } catch (Exception e) {
            throw Utils.runtimeException(e);
        }
    }
    private final static Map<Class<?>, Map<String, Method>> builderMethodMap = Utils.newMap();

    /**
     * Any public instance method taking one argument and returning the builder class or a
     * supertype counts; with overloads, the map keeps the last one getMethods returns.
     */
    public static Map<String, Method> builderMethods(Class<?> builderClass) {
        if (!builderMethodMap.containsKey(builderClass)) {
            Map<String, Method> builderMethods = Utils.newSortedMap();
            for (Method m : builderClass.getMethods()) {
                if (!Modifier.isStatic(m.getModifiers())
                        && m.getReturnType().isAssignableFrom(builderClass)
                        && m.getParameterTypes().length == 1) {
                    builderMethods.put(m.getName(), m);
                }
            }
            builderMethodMap.put(builderClass, Collections.unmodifiableMap(builderMethods));
        }
        return builderMethodMap.get(builderClass);
    }
}
