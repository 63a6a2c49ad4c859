package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.persist.Prop;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableObjectValue;

/**
 * Base class for behaviors implemented in Java.
 *   <p>Behavior state is not exposed directly. Query behaviors using the
 *      customary interface for properties and messages.</p>
 *   <p>This class provides reflective "send" utility functionality,
 *      dispatching on the bean methods and properties of the subclass.</p>
 */
public abstract class JavaBehavior implements Behavior {
    /**
     * Per-class table of bean properties and of methods grouped by name, so send can choose an
     * overload from the runtime types of its arguments.
     */
    private static class Dispatch {
        final Map<String, Prop> properties;
        final Map<String, List<Method>> methods;
        Dispatch(Class<? extends JavaBehavior> behaviorClass) {
            BeanInfo beanInfo;
            try {
                // Introspection stops at JavaBehavior, so only members declared by subclasses can
                // be reached by name.
                beanInfo = Introspector.getBeanInfo(behaviorClass, JavaBehavior.class);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            properties = new HashMap<String, Prop>();
            methods = new HashMap<String, List<Method>>();

            for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
                String name = pd.getName();
                Prop prop = Prop.of(behaviorClass, name);
                properties.put(name, prop);
            }

            for (MethodDescriptor md : beanInfo.getMethodDescriptors()) {
                String name = md.getName();
                Method method = md.getMethod();
                List<Method> oldList = methods.get(name);
                List<Method> newList;
                if (oldList == null) {
                    // One method per name uses a singleton list. A second method copies it into an
                    // ArrayList, because a singleton list cannot grow; later methods add to that
                    // ArrayList.
                    newList = Collections.singletonList(method);
                } else if (oldList.size() == 1) {
                    newList = new ArrayList<Method>(oldList);
                    newList.add(method);
                } else {
                    newList = oldList;
                    newList.add(method);
                }
                methods.put(name, newList);
            }
        }
    }

    /**
     * Weak keys and weak values let a behavior class and its table be collected. A dropped table
     * is simply built again.
     */
    private final static WeakHashMap<Class<?>, WeakReference<Dispatch>> dispatchMap =
        new WeakHashMap<Class<?>, WeakReference<Dispatch>>();

    private final Dispatch dispatch;

    public JavaBehavior() {
        // Dispatch table is computed once per class and memoized
        Dispatch cached = null;
        // Lookup and creation happen under one lock, so concurrent constructors of one class share
        // a single table.
        synchronized (dispatchMap) {
            WeakReference<Dispatch> wr = dispatchMap.get(getClass());
            if (wr != null) {
                cached = wr.get();
            }
            if (cached == null) {
                cached = new Dispatch(getClass());
                dispatchMap.put(getClass(), new WeakReference<Dispatch>(cached));
            }
        }
        this.dispatch = cached;
    }

    @Override public String getBehaviorType() {
        return getClass().getSimpleName();
    }

    @Override public String getId() {
        return getBehaviorType();
    }


    private ObjectProperty<Element> elementProperty =
            new SimpleObjectProperty<Element>();
    
    @Override public Element getElement() {
        return elementProperty.getValue();
    }
    
    @Override public final void setElement(Element element) {
        storeElement(element);
    }

    public final ObservableObjectValue<Element> elementProperty() {
        return elementProperty;
    }

    protected void storeElement(Element element) {
        final Element old = getElement();
        // The new element is stored before "reset", so reset handlers already see the new value
        // from getElement. The old element has this behavior removed afterwards.
        elementProperty.setValue(element);
        if (old != null) {
            send("reset");
            old.getBehaviors().remove(this);
        }
        if (element != null) {
            element.getBehaviors().add(this);
            send("init");
        }
    }

    /**
     * Send a message to the behavior. Message and arguments are
     * interpreted by the behavior.
     * @param msg message code
     * @param args message arguments
     */
    @Override public void send(String msg, Object... args) {
        // Unknown messages and messages with no matching overload are ignored silently. The first
        // matching candidate in introspection order wins.
        final int nargs = args.length;

        List<Method> candidates = dispatch.methods.get(msg);
        if (candidates == null) {
            return;
        }

        Method found = null;

        l1: for (Method method : candidates) {
            boolean match;
            Class<?>[] pTypes = method.getParameterTypes();
            int nparams = pTypes.length;

            boolean varargs = method.isVarArgs();
            // A varargs method matches when the fixed parameters fit. For f(int, String...), one
            // or more arguments match.
            match = (nparams == nargs) || (varargs && nparams <= nargs + 1);
            if (!match) {
                continue;
            }

            // Match parameters, excluding any vararg tail
            int stop = varargs ? nparams - 1 : nparams;
            for (int i = 0; i < stop; i++) {
                if (!paramMatchesArg(pTypes[i], args[i])) {
                    continue l1;
                }
            }

            // Match the vararg tail
            if (varargs) {
                Class<?> varargType = pTypes[nparams - 1].getComponentType();
                for (int i = stop; i < nargs; i++) {
                    if (!paramMatchesArg(varargType, args[i])) {
                        continue l1;
                    }
                }
            }

            // Found it
            found = method;
            break;
        }

        if (found != null) {
            try {
                // A varargs method receives its tail arguments packed into an array of the
                // vararg component type.
                Object[] callArgs = args;
                if (found.isVarArgs()) {
                    Class<?>[] fTypes = found.getParameterTypes();
                    int fixed = fTypes.length - 1;
                    Object tail = Array.newInstance(fTypes[fixed].getComponentType(), nargs - fixed);
                    for (int i = fixed; i < nargs; i++) {
                        Array.set(tail, i - fixed, args[i]);
                    }
                    callArgs = new Object[fixed + 1];
                    System.arraycopy(args, 0, callArgs, 0, fixed);
                    callArgs[fixed] = tail;
                }
                found.invoke(this, callArgs);
            } catch (Exception e) {
                throw wrapException(e);
            }
        }
    }

    /**
     * Boxed and primitive types alternate in widening order, so the primitive of rank r is at
     * index 2r+1 and its box at 2r.
     */
    private static final Class<?>[] numericClasses = {
        Byte.class, byte.class, Short.class, short.class,
        Integer.class, int.class, Long.class, long.class,
        Float.class, float.class, Double.class, double.class,
    };

    private static boolean paramMatchesArg(Class<?> pType, Object arg) {
        if (pType.isPrimitive()) {
            if (pType == boolean.class) {
                return arg instanceof Boolean;
            }

            if (pType == char.class) {
                return arg instanceof Character;
            }

            if (arg == null) {
                return false;
            }

            // Numeric types
            Class<?> argType = arg.getClass();
            int ai, pi;

            // The search starts at 1 and steps by 2, so only primitive entries are tested against
            // pType.
            pi = 1; // Note: don't start with 0, which is reference type Byte
            while (pi < numericClasses.length && numericClasses[pi] != pType) {
                pi += 2;
            }
            assert pi < numericClasses.length;

            // A Character argument is ranked as Short (index 2), so a char fits int, long, float
            // and double parameters but not short.
            if (arg instanceof Character) {
                ai = 2; // Note: start with Character as char
            } else {
                ai = 0;
                while (ai < numericClasses.length && numericClasses[ai] != argType) {
                    ai += 2;
                }
                if (ai >= numericClasses.length) {
                    return false;
                }
            }

            // Check order of types (byte < short < int < long < float < double)
            return ai <= pi;
        } else { // Reference Type
            // null matches any reference parameter but no primitive one.
            return arg == null || pType.isInstance(arg);
        }
    }

    private static RuntimeException wrapException(Throwable e) {
        // Exceptions thrown by the behavior method are unwrapped so callers see the original
        // exception. Checked exceptions are wrapped in RuntimeException.
        if (e instanceof InvocationTargetException) {
            e = ((InvocationTargetException)e).getCause();
        }
        if (e instanceof RuntimeException) {
            return (RuntimeException)e;
        } else {
            return new RuntimeException(e);
        }
    }

    /**
     * Get property <code>property</code> represented by this
     *   adaptor.
     * @param property property to get
     */
    @Override public Object get(String property) {
        Prop pr = dispatch.properties.get(property);
        if (pr == null) {
            return null;
        }

        return pr.get(this);
    }

    /**
     * Set property <code>property</code> represented by this
     *   adaptor.
     * @param property property to set
     * @param value new value of property
     */
    @Override public void set(String property, Object value) {
        Prop pr = dispatch.properties.get(property);
        if (pr == null) {
            // Only introspected properties can be set. Unknown names throw an exception here,
            // while get returns null for them.
            throw new UnsupportedOperationException("Cannot add new property \"" + property + "\"");
        }

        pr.set(this, value);
    }

    /**
     * Return an unmodifiable collection of properties available in this adaptor.
     *   Empty if none.
     */
    @Override public Set<String> properties() {
        return Collections.unmodifiableSet(dispatch.properties.keySet());
    }

    /**
     * Return an unmodifiable collection of messages available in this adaptor.
     *   Empty if none.
     */
    @Override public Set<String> messages() {
        return Collections.emptySet();
    }

    /**
     * Text string representation of adaptor.
     */
    @Override public String toString() {
        return getId() + " Behavior";
    }
}
