package com.oracle.javafx.authoring.runtime;

/**
 * One named state of a component. A state is kept by identity (it is the key of the maps in
 * StateValues), so renaming it keeps every value recorded for it.
 */
public final class State {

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

    void rename(String newName) {
        assert newName != null;
        this.name = newName;
    }

    @Override
    public String toString() {
        return name;
    }
}
