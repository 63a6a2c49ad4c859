/*
 * Holds one behavior prototype object evaluated from a script, together with the global scope and
 * the name it was loaded under. newInstance creates fresh JavaScript objects whose prototype link
 * points here, and applyTo lets Scripts repoint existing instances after a reload.
 */
package com.oracle.javafx.authoring.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class ScriptPrototype {
    private final Scripts scripts;
    private final Scriptable globalScope;
    private final Scriptable prototype;
    private final String prototypeName;

    ScriptPrototype(Scripts scripts, Scriptable globalScope, Scriptable prototype, String prototypeName) {
        this.scripts = scripts;
        this.globalScope = globalScope;
        this.prototype = prototype;
        this.prototypeName = prototypeName;
    }

    public String getPrototypeName() {
        return prototypeName;
    }

    /**
     * Creates an empty JavaScript object in the global scope inside a Context, wraps it and links
     * it to this prototype before returning it.
     */
    public ScriptInstance newInstance() {
        return Scripts.call(new Scripts.Task<ScriptInstance>() {
            @Override
            public ScriptInstance call(Context cx) {
                Scriptable obj = cx.newObject(globalScope);
                ScriptInstance instance = new ScriptInstance(scripts, obj);
                instance.setScriptPrototype(ScriptPrototype.this);
                return instance;
            }
        });
    }

    void applyTo(Scriptable jsObj) {
        jsObj.setPrototype(prototype);
    }
}
