/*
 * Keeps the stage editor's alignment guide lines. attach adds a new Group under the editor's
 * legacy selection group, and detach removes it and clears the field. showLine draws one
 * scene-space segment as a Line. The suggestion flag and the deltas are only read here, through
 * getters.
 */
package com.oracle.javafx.authoring.stage.guides;

import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.preferences.SBPreferences;

import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.shape.Line;

public abstract class Guides {

    protected static final int MAX_DEPTH = 4;
    
    protected StageView editor;
    protected Group guideLinesGroup;
    protected boolean hasSuggestion;
    protected double deltaX;
    protected double deltaY;          

    public Guides(StageView editor) {
        this.editor = editor;
    }

    public void attach() {
        // attach must not be called again until detach has cleared this field.
        assert guideLinesGroup == null;
        guideLinesGroup = new Group();
        // The identity hash gives each Group made by a separate attach its own id.
        guideLinesGroup.setId("Guides.guideLinesGroup#" + System.identityHashCode(guideLinesGroup));
        NodeSequence.addToGroup(editor.getLegacySelectionGroup(), guideLinesGroup);
    }

    public void detach() {
        NodeSequence.deleteFromGroup(editor.getLegacySelectionGroup(), guideLinesGroup);
        guideLinesGroup = null;
    }

    public boolean hasSuggestion() {
        return hasSuggestion;
    }

    public double getDeltaX() {
        return deltaX;
    }

    public double getDeltaY() {
        return deltaY;
    }

    protected void showLine(double left, double top, double right, double bottom, NodeSequence sequence) {
        Group     selectionRootGroup = editor.getLegacySelectionGroup();
        // Endpoints arrive in scene coordinates and are mapped into the selection group's local
        // space. The finished Line goes into the passed sequence, not into guideLinesGroup.
        Point2D   topLeft            = selectionRootGroup.sceneToLocal(left,  top);
        Point2D   bottomRight        = selectionRootGroup.sceneToLocal(right, bottom);
        Line      line               = new Line(topLeft.getX(), topLeft.getY(), bottomRight.getX(), bottomRight.getY());
        line.setStroke(SBPreferences.getPreferences().getAlignmentGuides());
        line.setStrokeWidth(1);

        sequence.insert(line);
    }
}
