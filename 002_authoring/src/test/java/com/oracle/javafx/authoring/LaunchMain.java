package com.oracle.javafx.authoring;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;

/**
 * Test helper: starts the program from a plain {@code java -cp} command (which refuses a JavaFX Application
 * subclass as main class). With {@code -Dlaunch.report=true} it prints what the first frame shows (document,
 * window bounds, File > Open Recent entries) and then leaves through File > Exit.
 */
public final class LaunchMain {

    /**
     * Without launch.report this is just the program's own start.
     */
    public static void main(String[] args) throws Exception {
        if (!Boolean.getBoolean("launch.report")) {
            Main.main(args);
            return;
        }
        // Main.main runs on its own thread so this thread can wait for the first frame and print
        // the report.
        Thread program = new Thread(() -> Main.main(args), "program");
        program.start();
        Frame frame = Program.start(); // settings.dir is given, so this only waits for the first frame
        Program.settle();
        System.out.println(Program.fx(() -> {
            Stage s = frame.getStage();
            List<String> recent = new ArrayList<>();
            for (MenuItem i : ((Menu) Program.menuItem(frame, "openRecentMenu")).getItems()) {
                recent.add(i.getText());
            }
            return "document=" + frame.getProject().getProjectFxmlFile() + " untitled=" + frame.getProject().isUntitledProject()
                    + " bounds=" + s.getX() + "," + s.getY() + "," + s.getWidth() + "," + s.getHeight() + " recent=" + recent;
        }));
        // File > Exit lets Main.main return; join then waits for it, so the report is out before
        // the process ends.
        Program.fx(() -> { Program.menuItem(frame, "exitMenuItem").fire(); return null; });
        program.join();
    }

}
