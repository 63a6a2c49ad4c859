/*
 * Checks fx:id values and event handler references against the project and its controller class
 * and reports problems as message bar warnings. checkConnectable runs after a property action is
 * applied or undone: an fx:id on a connectable object must be unique in the project and should
 * appear in the controller, and a handler name should appear among the controller's events.
 * canConnect does the uniqueness test. warnInvalidId and clearWarnInvalidId pair up through an
 * emitter keyed by target identity, so a clear removes the warning raised for the same object.
 */
package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.KeepUnused;
import com.oracle.javafx.authoring.MessageEmitter;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.code.FXMLControllerClass;
import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.model.transactions.AbstractAction;
import com.oracle.javafx.authoring.model.transactions.SetPropertyAction;
import com.oracle.javafx.authoring.model.transactions.StoreFxmlPropertyType;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;

import java.util.List;

import javafx.scene.Node;

public class FXMLConnectableSupport {

    private FXMLConnectableSupport() {
        assert false;
    }

    @KeepUnused
    public static FxmlNode getFxmlNode(Node target) {
        return FxmlNode.get(target);
    }

    /**
     * Check connectable for SetPropertyAction or StoreFxmlPropertyType
     * @param frame The current frame where the action takes place.
     * @param action The action to be checked.
     * @param property The property to be checked.
     * @param type The action type (applied or unapplied).
     */
    public static void checkConnectable(Frame frame, AbstractAction action, Prop property, ObjectListener.ActionType type) {
        // Any null argument makes the check a silent no-op.
        if (frame == null || action == null || property == null) {
            return;
        }

        //1. check SetPropertyAction
        if (action instanceof SetPropertyAction) {
            SetPropertyAction setAction = (SetPropertyAction) action;
            if (property.equals(PropUtils.FxmlObject_FX_ID)) {
                // For the fx:id property the action's target is cast to FxmlObject; objects that
                // are not connectable are not checked.
                FxmlObject fxmlObject = (FxmlObject) setAction.getTarget();
                if (fxmlObject.isConnectable()) {
                    // An applied action is checked against the id it set, an undone one against
                    // the id it restores.
                    String nameId = (type == ObjectListener.ActionType.APPLIED)
                            ? (String) setAction.getNewValue()
                            : (String) setAction.getOldValue();
                    //a. fx:id already injected in controller
                    if (!FXMLConnectableSupport.canConnect(frame.getProject(),
                            fxmlObject.getObject(), nameId)) {
                        //Display warning message in the message bar
                        frame.printWarning("messagebar.id.already.injected", nameId);
                    } else {
                        //b. fx:id not found in controller
                        FXMLControllerClass clazz = frame.getProject().getFXMLControllerClass();
                        // With no controller class nothing is reported; otherwise an id missing
                        // from the controller's fx:id list gets a warning.
                        if (clazz != null && !clazz.getFxIds().contains(nameId)) {
                            frame.printWarning("messagebar.id.not.exit", nameId);
                        }
                    }
                }
            }
            //2. check StoreFxmlPropertyType with StoreFxmlPropertyType - EventHandler
        } else if (action instanceof StoreFxmlPropertyType) {
            if (Prop.isEventHandler(property)) {
                StoreFxmlPropertyType storeAction = (StoreFxmlPropertyType) action;
                String event = (type == ObjectListener.ActionType.APPLIED)
                        ? storeAction.getFxmlInput() // applied action
                        : storeAction.getOldFxmlInput(); // unapplied action
                if (event == null || event.isEmpty()) {
                    //Do nothing
                } else {
                    //a. event not found in controller
                    FXMLControllerClass clazz = frame.getProject().getFXMLControllerClass();
                    if (clazz != null && !clazz.getEvents().contains(event)) {
                        //Display warning message in the message bar
                        frame.printWarning("messagebar.event.not.exit", event);
                    }
                }
            }
        }

    }

    public static boolean canConnect(Project project, Element element, String fxId) {
        return canConnect(project, element.getNode(), fxId);
    }

    public static boolean canConnect(Project project, Object obj, String fxId) {
        if (obj == null || project == null) {
            // Unlike checkConnectable, a null object or project is rejected with an exception.
            throw new IllegalArgumentException("Invalid Elements");
        }
        // A null id can always connect. Otherwise no object other than obj may hold the id: a
        // lookup of [obj] gives true, and [obj, other] gives false.
        if (fxId != null) {
            List<Object> objs = Utils.newList(project.lookupFxId(fxId));
            objs.remove(obj);
            return objs.isEmpty();
        }
        return true;
    }

    public static void warnInvalidId(Project proj, Object target, String id) {
        if (proj != null) {
            // A fresh emitter is made on each call; because emitters for the same target are
            // equal, clearWarnInvalidId can match it later.
            proj.addWarningMessage(new MyEmitter(target), "messagebar.invalid.id.no.inject", id);
        }
    }

    public static void clearWarnInvalidId(Project proj, Object target) {
        if (proj != null) {
            Frame frame = Frame.get(proj);
            if (frame != null) {
                frame.clearWarning(new MyEmitter(target));
            }
        }
    }

    /**
     * Two emitters are equal only when they wrap the very same object, and the hash comes from the
     * target, so the target must not be null.
     */
    private static class MyEmitter implements MessageEmitter {

        final Object target;

        MyEmitter(Object target) {
            this.target = target;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof MyEmitter)) {
                return false;
            }

            MyEmitter e = (MyEmitter) o;
            return (e.target == target);
        }

        @Override
        public int hashCode() {
            return target.hashCode();
        }
    }
}
