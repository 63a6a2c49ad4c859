// Stand-in for javafx.fxd.Duplicator of the JavaFX 1.x FXD runtime, which no served package provides:
// makes a copy of a scene-graph object such as an Effect. The copy is a new instance of the same class
// (public no-argument constructor) with every property that has a public getter and setter copied;
// values that are themselves such objects of javafx.scene.effect (an effect's input, a light) are copied
// the same way, other values are shared (colours, paints and the like are immutable).
package javafx.fxd;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class Duplicator {

    private Duplicator() {
    }

    public static Object duplicate(Object original) {
        if (original == null) {
            return null;
        }
        Class<?> c = original.getClass();
        try {
            Object copy = c.getConstructor().newInstance();
            for (Method getter : c.getMethods()) {
                String name = getter.getName();
                if (getter.getParameterCount() != 0 || Modifier.isStatic(getter.getModifiers())) {
                    continue;
                }
                String prop;
                if (name.startsWith("get") && name.length() > 3) {
                    prop = name.substring(3);
                } else if (name.startsWith("is") && name.length() > 2) {
                    prop = name.substring(2);
                } else {
                    continue;
                }
                Method setter;
                try {
                    setter = c.getMethod("set" + prop, getter.getReturnType());
                } catch (NoSuchMethodException e) {
                    continue;
                }
                Object value = getter.invoke(original);
                if (value != null && value.getClass().getPackageName().equals("javafx.scene.effect")) {
                    value = duplicate(value);
                }
                setter.invoke(copy, value);
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new FXDException("Cannot duplicate " + original, e);
        }
    }
}
