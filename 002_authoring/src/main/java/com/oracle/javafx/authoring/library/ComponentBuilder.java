package com.oracle.javafx.authoring.library;

import com.oracle.javafx.authoring.Project;

import javafx.scene.Node;

/**
 * Makes the object a library item drops into a project, plus its drag image.
 */
public interface ComponentBuilder {

    //
    // A builder aware of the current project.
    //
    public Object build(Project project);

    //
    // Create a visualisation of the current builder. This is used by the DnD Transferable mechanism.
    //
    public Node createVisual(Project project);
}
