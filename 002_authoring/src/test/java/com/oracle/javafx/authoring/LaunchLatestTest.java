/*
 * Starts the program with -openLatest in a fresh settings folder and checks that, with no recent
 * documents, it opens exactly one untitled frame and Program.errors stays empty.
 */
package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.Program.fx;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class LaunchLatestTest {

    @Test
    void openLatestWithoutRecentDocumentsOpensAnEmptyOne() throws Exception {
        Frame frame = Program.start("-openLatest"); // a new settings folder: no recent documents
        assertTrue(fx(() -> frame.getProject().isUntitledProject()));
        assertEquals(1, fx(() -> Frame.getFrames().size()));
        assertEquals(List.of(), Program.errors);
    }
}
