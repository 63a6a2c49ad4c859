/*
 * Unchecked exception carrying a message, and optionally a cause, for a script whose evaluation
 * result cannot be used as a behavior prototype.
 */
package com.oracle.javafx.authoring.script;

public class BadScriptFormatException extends RuntimeException {
    private static final long serialVersionUID = 8319403537325105441L;

    public BadScriptFormatException(String msg) {
        super(msg);
    }
    
    public BadScriptFormatException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
