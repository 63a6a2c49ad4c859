/*
 * Checks the View menu's three switches on the shared BUTTONS document with a ListView added,
 * using SurfaceSelectTest's menu, click and drag helpers. Sample data fills the list. Outlines add
 * a rim node, make the content's grandparent fully transparent and empty the list until they are
 * hidden again. With guides off, a drag moves b1 by exactly the pointer's offset.
 */
package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.SurfaceSelectTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ListView;

import org.junit.jupiter.api.Test;

/** Job 47: View menu toggles for outlines, sample data and alignment guides. */
class SurfaceViewTest {

    @Test
    void viewMenuTogglesOutlinesSampleDataAndGuides() throws Exception {
        // The replace matches the root's closing tags, so the ListView becomes the root
        // AnchorPane's last child, after the box Pane.
        Frame frame = load(BUTTONS.replace("</children></AnchorPane>",
                "<ListView id=\"list\" layoutX=\"250\" layoutY=\"100\" prefWidth=\"100\" prefHeight=\"100\"/></children></AnchorPane>"));
        ListView<?> list = (ListView<?>) node(frame, "list");
        // The content node is read once, and its grandparent's opacity is what the outline switch
        // changes below.
        Node content = Program.fx(() -> frame.getStageView().getBackstagePane().getContentNode());

        menu(frame, "Show Sample Data");
        assertFalse(Program.fx(() -> list.getItems().isEmpty()));
        // outlines and sample data exclude each other
        menu(frame, "Show Outlines");
        assertTrue(Program.fx(() -> frame.getProject().isShowOutlines()));
        assertNotNull(Program.fx(() -> frame.getStageView().getBackstagePane().getRimNode()));
        // Outlines leave the content in the scene and only turn its opacity down to nothing, while
        // the rim node stands in for it.
        assertEquals(0, Program.fx(() -> content.getParent().getParent().getOpacity()));
        assertTrue(Program.fx(() -> list.getItems().isEmpty()));
        menu(frame, "Hide Outlines");
        assertEquals(1, Program.fx(() -> content.getParent().getParent().getOpacity()));
        // Hiding outlines brings the sample data back without the sample menu item being used
        // again, so the earlier "Show Sample Data" setting outlived the outlines.
        assertFalse(Program.fx(() -> list.getItems().isEmpty()));
        menu(frame, "Hide Sample Data");
        assertTrue(Program.fx(() -> list.getItems().isEmpty()));

        // without guides a drag 3 px off b2's top edge does not snap onto it
        menu(frame, "Disable Alignment Guides");
        Node b1 = node(frame, "b1");
        // Selecting b1 first means the drag that starts on its centre moves the button instead of
        // drawing a marquee.
        click(frame, at(b1, .5, .5), 1, false, false);
        Point2D p = at(b1, .5, .5);
        drag(frame, p, p.add(40, 3), false);
        // b1 starts at layoutY 20, and the drag adds 3 px downward, so 20 + 3 = 23 shows that the
        // pointer offset was kept unchanged.
        assertEquals(23, Program.fx(() -> b1.getLayoutY()));
        menu(frame, "Enable Alignment Guides");
        // Turning guides back on is checked on the stage view itself, not only on the menu label.
        assertTrue(Program.fx(() -> frame.getStageView().isShowGuides()));
        assertEquals(List.of(), Program.errors);
    }
}
