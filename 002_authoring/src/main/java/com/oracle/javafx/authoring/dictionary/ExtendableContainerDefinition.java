package com.oracle.javafx.authoring.dictionary;

import com.oracle.javafx.authoring.model.transactions.Transaction;

import javafx.geometry.Bounds;
import javafx.scene.Node;

/**
 * A container definition that can also take a dropped or fitted child at given bounds.
 */
public interface ExtendableContainerDefinition extends ContainerComponentDefinition {

    /**
     * Fits the specified child into the container using the given bounds.
     *
     * @param child Fx node.
     * @param locationRelativeToParent the bounds of the child.
     * @param containerParentProxy wrapped container.
     * @param transaction the current transaction.
     */
    public void fitChildToContainer(Node child, Bounds locationRelativeToParent,
            Object containerParentProxy, Transaction transaction);

}
