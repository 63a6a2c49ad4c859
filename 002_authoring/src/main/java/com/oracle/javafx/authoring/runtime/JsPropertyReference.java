package com.oracle.javafx.authoring.runtime;

/**
 * Use JsBehavior instead.
 */
@Deprecated // Use JsBehavior instead
final public class JsPropertyReference  {

    private JsPropertyReference() {
        //do nothing---all methods are static
    }

    /**
     * The value is passed along but not used by JsBehavior.fireChangedEvent.
     */
    public static void fireChangedEvent(Element element, String behaviorId, String propertyName, Object value) {
        System.err.println("WARNING: JsPropertyReference is deprecated. Update your behavior and use JsBehavior.fireChangedEvent instead");
        JsBehavior.fireChangedEvent(element, behaviorId, propertyName, value);
    }


}
