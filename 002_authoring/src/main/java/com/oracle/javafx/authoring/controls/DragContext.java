/*
 * Holds the state of one drag: a visual node, its Transferable, a collection returned by getCore
 * and the visual it started from. The constructor is package-private, so only classes in this
 * package can subclass it. Subclasses fill core and originalVisual through the protected setters
 * and implement replaceVisual and snap.
 */
package com.oracle.javafx.authoring.controls;

import java.util.Collection;

import javafx.scene.Node;

public abstract class DragContext {
    private Transferable transferable;
    private Node visual;
    private Collection<?> core;
    private Node originalVisual;

    DragContext(Node visual) {
        this.visual = visual;
    }

    public Transferable getTransferable() {
        return transferable;
    }

    public void setTransferable(Transferable transferable) {
        this.transferable = transferable;
    }

    public Node getVisual() {
        return visual;
    }

    public void setVisual(Node visual) {
        this.visual = visual;
    }

    public Collection<?> getCore() {
        return core;
    }

    protected void setCore(Collection<?> core) {
        this.core = core;
    }

    public abstract void replaceVisual(Node other);
    public abstract void snap(double localX, double localY);

    protected void setOriginalVisual(Node o) {
        originalVisual = o;
    }

    public Node getOriginalVisual() {
        return originalVisual;
    }
}
