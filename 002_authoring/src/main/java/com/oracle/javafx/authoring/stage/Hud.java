/*
 * Shows a floating text label, styled with the "HUD" class, inside its own Group. attach places
 * the group into a parent group and detach takes it out again. display replaces the label text,
 * and moveTo shifts the group just right of and below a scene point, measured in the editor's
 * legacy selection group coordinates.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.model.FxCoord;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.text.Text;

import javax.annotation.Nonnull;

public class Hud {
    private final static int DELTA_X = 15;
    private final static int DELTA_Y = 5;

    private final StageView editor;
    private final Group group;
    private final Label label;
    private Group parent;
    private final List<Text> strings;
    private int maxCount;

    public Hud(StageView editor,
               @Nonnull String... maxText
    ) {
        this.editor = editor;
        this.group = new Group();
        this.label = new Label();
        strings = new ArrayList<Text>(maxText.length);
        label.getStyleClass().add("HUD");

        group.setId("Hud.group#" + System.identityHashCode(group));
        group.getChildren().add(label);
        Utils.toFront(group);
    }

    public void attach(Group parent) {
        this.parent = parent;
        NodeSequence.addToGroup(parent, group);
    }

    public void detach() {
        // Removes the group from the parent recorded by attach, so attach must have run first.
        NodeSequence.deleteFromGroup(parent, group);
    }


    public void display(@Nonnull String... lines) {
        StringBuilder sb = new StringBuilder();
        // Each line is followed by a newline, so the text ends with one; an empty argument list
        // sets the label to an empty string.
        for(int i=0; i<lines.length; i++) {
            sb.append(lines[i] + "\n");
        }
        label.setText(sb.toString());
    }

    public void moveTo(FxCoord scene) {
        // Example: a scene point that maps to local (100, 40) puts the group at translate (115,
        // 45), after adding the DELTA_X and DELTA_Y offsets.
        Point2D local = editor.getLegacySelectionGroup().sceneToLocal(scene.getX(), scene.getY());

        group.setTranslateX(local.getX() + DELTA_X);
        group.setTranslateY(local.getY() + DELTA_Y);
    }
}
