/*
 * Script-backed behavior attached to an element, exposing named properties to get and set and
 * named messages to send.
 */
package com.oracle.javafx.authoring.runtime;

import java.util.Set;

public interface Behavior  {
    static final String MIME_TYPE = "application/fx-authoring-behavior-script";

    String getBehaviorType();

    Element getElement();

    void setElement(Element e);

    Object  get(String propertyName);

    void set(String propertyName, Object value);

    Set<String> properties();

    Set<String> messages();

    String getId();

    void send(String name, Object... args);


}
