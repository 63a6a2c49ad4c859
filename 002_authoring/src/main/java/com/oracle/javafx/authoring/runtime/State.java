package com.oracle.javafx.authoring.runtime;

/**
 * One named state of a component. A state is kept by identity (it is the key of the maps in
 * StateValues), so renaming it keeps every value recorded for it.
 */
public final class State implements Comparable<State> {

    /**
     * Mutable. Because compareTo uses the name, renaming a state while it is a key of a sorted map
     * leaves that map out of order.
     */
    private String name;

    public State(String name) {
        assert name != null;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isNamed(String someName) {
        return name.equals(someName);
    }

    /**
     * Package-private, so only the runtime package can rename a state.
     */
    void rename(String newName) {
        assert newName != null;
        this.name = newName;
    }

    /** By name, so the per-state maps of a save (ComponentState.StateMap) are sorted. */
    @Override
    public int compareTo(State other) {
        // Case-sensitive String order: "B" sorts before "a".
        return name.compareTo(other.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
