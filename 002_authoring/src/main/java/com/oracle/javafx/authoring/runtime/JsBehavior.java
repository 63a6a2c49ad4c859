/*
 * Adapts a script instance to the Behavior interface: properties, messages and the attached
 * element are all read from and written to the script object, and actions become script function
 * calls that run only if the script defines them. Changes made on the script side reach JavaFX
 * listeners through per-property observable models, which modelFor creates on demand and fireEvent
 * or fireChangedEvent notify by property name. setElement keeps the element's behavior list in
 * step with the script's "element" property.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.script.ScriptInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

import javax.annotation.Nonnull;

public class JsBehavior implements Behavior {

    private final ScriptInstance scriptInstance;

    /**
     * Exposes the protected fireValueChangedEvent so listeners can be told that a script-side
     * property changed, even though no value is ever stored in this property.
     */
    class JsObservableValue extends SimpleObjectProperty<Object> {

        void fireEvent() {
            super.fireValueChangedEvent();
        }

    }

    /**
     * Keyed by property name; entries are added only by modelFor and are not removed here.
     */
    private Map<String, JsObservableValue> models = new HashMap<String, JsObservableValue>();

    public JsBehavior(@Nonnull ScriptInstance scriptInstance) {
        this.scriptInstance = scriptInstance;
    }

    public void fireEvent(Prop prop) {
        // Only the name is used, so a Prop built just for lookup is enough; if modelFor was never
        // called for that name, nothing fires.
        JsObservableValue val = models.get(prop.name);
        if (val != null) {
            val.fireEvent();
        }
    }

    public ScriptInstance getScriptInstance() {
        return scriptInstance;
    }

    @Override
    public String getBehaviorType() {
        return scriptInstance.getPrototypeName();
    }

    @Override
    public Element getElement() {
        return (Element) get("element");
    }

    @Override
    public void setElement(Element element) {
        // The old element is read before it is overwritten so the script's reset function can
        // receive it; init runs only after the new element is stored and this behavior is in its
        // list.
        Element old = getElement();
        if (old != null) {
            invoke("reset", old);
        }
        set("element", element);
        if (old != null) {
            old.getBehaviors().remove(this);
        }
        if (element != null) {
            element.getBehaviors().add(this);
            invoke("init", element);
        }
    }

    @Override
    public String getId() {
        // String.valueOf turns a missing id into the text "null" rather than null, so callers can
        // call equals on the result.
        return String.valueOf(get("id"));
    }

    @Override
    public void send(String message, Object... args) {
        invoke(message, args);
    }

    @Override
    public Object get(String property) {
        return scriptInstance.get(property);
    }

    @Override
    public void set(String property, Object value) {
        scriptInstance.set(property, value);
    }

    @Override
    public Set<String> properties() {
        return scriptInstance.properties();
    }

    @Override
    public Set<String> messages() {
        return scriptInstance.messages();
    }

    private Object invoke(String function, Object... args) {
        return scriptInstance.invokeIfPresent(function, args);
    }

    @Override
    public String toString() {
        return getId() + " Behavior";
    }

    /**
     * The same instance is returned for a name on every call, so listeners attached earlier still
     * receive later events.
     */
    public ObservableValue<?> modelFor(String propName) {
        JsObservableValue ov = models.get(propName);
        if (ov == null) {
            ov = new JsObservableValue();
            models.put(propName, ov);
        }
        return ov;
    }

    public static void fireChangedEvent(Element element, String behaviorId, String propertyName, Object value) {
        JsBehavior bean = null;
        // If several behaviors share the id, the last one in the element's list is used; the cast
        // assumes the match is a JsBehavior.
        for (Behavior b : element.getBehaviors()) {
            if (b.getId().equals(behaviorId)) {
                bean = (JsBehavior) b;
            }
        }
        if (bean ==null) {
            Logger.getLogger(JsBehavior.class.getName()).log(Level.SEVERE, "No Behavior to propagate value. Invalid id " + behaviorId);
            return;
        }
        bean.fireEvent(Prop.js(propertyName, false, false));
    }

}
