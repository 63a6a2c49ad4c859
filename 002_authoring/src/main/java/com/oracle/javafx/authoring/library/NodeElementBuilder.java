/*
 * Narrows build to return a Node and uses a fresh build as the drag preview, so the preview and
 * the dropped node are separate instances.
 */
package com.oracle.javafx.authoring.library;

import com.oracle.javafx.authoring.Project;

import javafx.scene.Node;

public abstract class NodeElementBuilder implements ComponentBuilder {

    @Override
    abstract public Node build(Project project);

    @Override
    public Node createVisual(Project project) {
        return build(project);
    }
}
