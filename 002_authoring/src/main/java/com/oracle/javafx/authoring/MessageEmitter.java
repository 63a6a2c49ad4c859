package com.oracle.javafx.authoring;

/**
 * Abstract interface for message processor.
 */
public interface MessageEmitter {
}
