/*
 * Wraps one JavaScript behavior object so Java code can read and write its properties, call its
 * functions and list the messages it answers. Reads and writes go through the static helpers in
 * Scripts, which convert values inside a Context, while function calls and helper calls go through
 * the owning Scripts instance. The object's prototype link is set by setScriptPrototype, which
 * ScriptPrototype.newInstance calls on creation and Scripts calls again when the script file
 * behind it is reloaded.
 */
package com.oracle.javafx.authoring.script;

import com.oracle.javafx.authoring.util.SetBuilder;
import com.oracle.javafx.authoring.util.Utilities;
import com.oracle.javafx.authoring.util.Utils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

// TODO: what about inherited functions?

public class ScriptInstance {
    private final Scripts scripts;
    private final Scriptable instance;
    private ScriptPrototype scriptPrototype;

    ScriptInstance(Scripts scripts, Scriptable instance) {
        if (scripts == null || instance == null) {
            throw new NullPointerException();
        }
        this.scripts = scripts;
        this.instance = instance;
    }

    ScriptPrototype getScriptPrototype() {
        return scriptPrototype;
    }

    /**
     * Records the new prototype, then relinks the JavaScript object to it; values stored on the
     * object itself stay, so a reload changes the shared functions without losing per-instance
     * settings.
     */
    void setScriptPrototype(ScriptPrototype scriptPrototype) {
        this.scriptPrototype = scriptPrototype;
        scriptPrototype.applyTo(instance);
    }

    public String getPrototypeName() {
        return scriptPrototype.getPrototypeName();
    }
    
    public Object get(String property) {
        return Scripts.get(instance, property);
    }

    public void set(String property, Object value) {
        Scripts.set(instance, property, value);
    }

    /**
     * get turns a missing property into null, so an absent member and a non-function member both
     * yield null, the same as a function that returns null.
     */
    public Object invokeIfPresent(String function, Object... args) {
        Object x = get(function);
        if (x instanceof Function) {
            Function f = (Function) x;
            return scripts.callFunction(f, instance, args);
        } else {
            return null;
        }
    }
    
    public Set<String> properties() {
        return Scripts.properties(instance);
    }

    private static final Set<String> ignoreFunctions =
            SetBuilder.<String>make()
            .add("init")
            .add("reset")
            .add("defaultInit")
            .add("defaultReset")
            .buildUnmodifiable();
    
    /**
     * Gathers function names on the prototype, minus the lifecycle hooks above and minus any
     * setter whose property also exists as plain data. For example, a data property speed, a
     * function setSpeed and a function start give just start.
     */
    public Set<String> messages() {
        // TODO: This needs work; cache for perf?
        Scriptable proto = instance.getPrototype();
        Set<String> props = Scripts.properties(proto);
        Set<String> messages = Utilities.newSortedSet();
        for (String prop: props) {
            Object value = Scripts.get(proto, prop);
            if (value instanceof Function && !ignoreFunctions.contains(prop)) {
                messages.add(prop);
            }
        }
        // A second pass is needed because the data property may be enumerated after its setter was
        // already added.
        for (String prop: props) {
            Object value = Scripts.get(proto, prop);
            if (!(value instanceof Function)) {
                messages.remove("set" + Utils.capitalize(prop));
            }
        }
        return messages;
    }

    /**
     * The list shape comes from the properties helper in functions.js, which receives this
     * instance; the cast is unchecked.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getPropertiesInfo() {
        List<Map<String, Object>> res = (List<Map<String, Object>>) 
                scripts.callHelperFunction("properties", instance);
        return res;
    }

    @SuppressWarnings("unchecked")
    public List<String> getFreeNodePropertiesInfo() {
        List<String> res = (List<String>) scripts.callHelperFunction("freeNodeProperties", instance);
        return res;
    }

    /**
     * Equality is identity of the wrapped JavaScript object, consistent with hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ScriptInstance && ((ScriptInstance) obj).instance == instance;
    }

    @Override
    public int hashCode() {
        return instance.hashCode();
    }
}
