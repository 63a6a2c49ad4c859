/*
 * Starts the program, then checks that its frame's stage is showing, that the empty document's
 * root node is an AnchorPane, and that Program.errors is empty.
 */
package com.oracle.javafx.authoring;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startShowsAFrameWithAnEmptyDocument() throws Exception {
        Frame frame = Program.start();
        assertTrue(Program.fx(() -> frame.getStage().isShowing()));
        assertEquals("AnchorPane", Program.fx(() ->
                frame.getProject().getScreenData().getRootElement().getNode().getClass().getSimpleName()));
        assertEquals(List.of(), Program.errors);
    }
}
