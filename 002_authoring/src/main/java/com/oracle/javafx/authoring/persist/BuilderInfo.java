package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.util.MapBuilder;
import com.oracle.javafx.authoring.util.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import javafx.beans.NamedArg;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.util.Builder;

//
// Information about construction within Builders: JavaFX's FXML builders, which fill the @NamedArg
// constructor parameters. The init property is the set of properties that used in creating an instance.
//
public final class BuilderInfo { // info about builder for class c
    public final Class<?> builder;
    public final Set<String> initProperties; //init used for construction
    private final Class<?> type;

    private BuilderInfo(Class<?> builder, Class<?> type, Set<String> initProperties) {
        this.builder = builder;
        this.initProperties = initProperties;
        this.type = type;
    }

    // build() uses the @NamedArg default of every parameter left unset
    public Object newInstance() throws IllegalAccessException, InvocationTargetException {
        return new JavaFXBuilderFactory().getBuilder(type);
    }
    private final static Map<Class<?>, BuilderInfo> builders = MapBuilder.make(Utils.<Class<?>, BuilderInfo>newMap()).build();

    /**
     * return a builder BuilderInfo or null
     */
    static BuilderInfo builderFor(Class<?> c, boolean warn) {
        // Only javafx.* classes are probed, each one only once, because a failed lookup is cached
        // as null as well.
        if (!builders.containsKey(c) && c.getName().startsWith("javafx.")) {
            // A public concrete class can be built when a public constructor takes only @NamedArg
            // parameters (or none); the properties are the names of those parameters.
            try {
                boolean buildable = false;
                Set<String> properties = Utils.newSortedSet();
                for (Constructor<?> k : c.getConstructors()) {
                    Set<String> names = Utils.newSortedSet();
                    for (Parameter p : k.getParameters()) {
                        if (p.isAnnotationPresent(NamedArg.class)) {
                            names.add(p.getAnnotation(NamedArg.class).value());
                        }
                    }
                    if (names.size() == k.getParameterCount()) {
                        buildable = true;
                        properties.addAll(names);
                    }
                }
                if (!buildable || !Modifier.isPublic(c.getModifiers()) || Modifier.isAbstract(c.getModifiers())) {
                    throw new NoSuchMethodException("no public constructor with named arguments");
                }

                // Constructor arguments that have no writable property on the class are what remain:
                // these can only be set at construction. They carry FXML names, kept under the
                // property name (xAxis is the property XAxis).
                Map<String, Prop> props = Prop.propsInClass(c);
                for (Prop p : props.values()) {
                    if (properties.remove(p.getFxmlName()) && !p.isWritable()) {
                        properties.add(p.name);
                    }
                }
                BuilderInfo bi = new BuilderInfo(Builder.class, c, Collections.unmodifiableSet(properties));
                builders.put(c, bi);
            } catch (Exception e) { // no constructor FXML can use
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
