package com.oracle.javafx.authoring.runtime;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Tab;

public abstract class AbstractElement<T> {

    /**
     * Returns null for beans that are neither a Tab nor a Node, and for a Node with no element
     * registered in its properties.
     */
    public static AbstractElement<?> forObj(Object bean) {
        assert bean != null;

        AbstractElement<?> element;

        if (bean instanceof Tab) {
            element = TabElement.forTab((Tab) bean);
        } else if (bean instanceof Node) {
            element = Element.forNode((Node) bean);
        } else {
            element = null;
        }

        // The element found must wrap this exact instance; an equal but distinct bean is not
        // enough.
        assert element == null || element.isFor(bean);

        return element;
    }

    /**
     * @return the object represented by this {@link AbstractElement}
     */
    public abstract T bean();

    /**
     * @param bean the value to test
     * @return true if bean represents the identical object to the one wrapped by this
     *         {@link AbstractElement}. This is almost the same as equals except that nodes can be equal even if they are
     *         not identical.
     */
    private boolean isFor(Object bean) {
        return bean() == bean;
    }

    /**
     * @return the objects referring to this one, or an empty list if there are none.
     */
    public abstract List<Object> findReferents();

    public static boolean isAbstractElement(Object bean) {
        return bean instanceof Tab || bean instanceof Node;
    }

    /**
     * True for a Tab or Node that has no element, so callers skip it rather than treat it as plain
     * data.
     */
    public static boolean mustIgnore(Object bean) {
        return isAbstractElement(bean) && forObj(bean) == null;
    }
}
