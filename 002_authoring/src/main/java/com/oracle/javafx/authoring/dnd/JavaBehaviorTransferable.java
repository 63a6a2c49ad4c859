package com.oracle.javafx.authoring.dnd;

import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.JavaBehavior;

/** A Transferable that provides behaviors written in Java (pre-compiled subclasses of JavaBehavior) */
public class JavaBehaviorTransferable extends BehaviorTransferable {

    /**
     * The class needs a public no-argument constructor, or createBehaviorFor throws.
     */
    private final Class<? extends JavaBehavior> behaviorClass;

    /** Constructor */
    public JavaBehaviorTransferable(Class<? extends JavaBehavior> behaviorClass) {
        this.behaviorClass = behaviorClass;
    }

    /**
     * Makes a new instance of the behavior class through its public no-argument constructor. As
     * for JavaScript behaviors, attaching it to the element is left to the caller.
     */
    @Override
    public JavaBehavior createBehaviorFor(Element element) {
        try {
            // getConstructor finds public constructors only. A missing one, an abstract class or a
            // constructor that throws all end in the RuntimeException below.
            return behaviorClass.getConstructor().newInstance();
        } catch (Exception ex) {
            // Rethrown unchecked because createBehaviorFor declares no checked exceptions.
            throw new RuntimeException("Cannot create behavior " + behaviorClass.getName() + " for " + element, ex);
        }
    }
}
