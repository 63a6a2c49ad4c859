/*
 * Drop target ring that can also show a crack line marking where a dropped child would go among
 * the parent's children; subclasses place the line in makeCrack.
 */
package com.oracle.javafx.authoring.stage.v2.handles.ring;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.shape.Line;

public abstract class CrackedDropTargetRing<T extends Parent> extends GenericDropTargetRing<T> {

    /**
     * Style class of the crack line.
     */
    public static final String CSS_SELECTOR_CRACK_LINE = "stage-view-crack-line";

    private boolean crackVisible;

    /**
     * -1 is the default; HBoxDropTargetRing treats it like an index equal to the child count,
     * putting the crack after the last child.
     */
    private int crackIndex = -1;

    public CrackedDropTargetRing(T parent, String fxId) {
        super(parent, fxId);
    }

    public int getCrackIndex() {
        return crackIndex;
    }

    public void setCrackIndex(int crackIndex) {
        if (this.crackIndex != crackIndex) {
            this.crackIndex = crackIndex;
            tryUpdate();
        }
    }

    public boolean isCrackVisible() {
        return crackVisible;
    }

    public void setCrackVisible(boolean crackVisible) {
        if (this.crackVisible != crackVisible) {
            this.crackVisible = crackVisible;
            update();
        }
    }

    @Override
    protected void createChildren() {
        super.createChildren();

        int targetChildCount = getTarget().getChildrenUnmodifiable().size();
        // The crack is only drawn when at least one child exists, so makeCrack implementations can
        // index the children without an empty check.
        if (crackVisible && targetChildCount >= 1) {
            Node crack = makeCrack();
            getChildren().add(crack);
        }
    }

    protected abstract Line makeCrack();
}
