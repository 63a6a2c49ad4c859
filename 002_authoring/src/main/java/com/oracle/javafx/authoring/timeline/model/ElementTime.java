/*
 * The recording setter ignores both its project and its flag, so calling it has no effect.
 */
package com.oracle.javafx.authoring.timeline.model;

import com.oracle.javafx.authoring.Project;

public class ElementTime {
    public static void setRecording(Project project, boolean recording) {
    }
}
