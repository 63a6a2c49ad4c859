package com.gluonhq.charm.glisten.animation;

/**
 * Marks the transitions that bring a node in from a hidden state.
 */
public interface HideableTransition {
}
