package com.oracle.javafx.authoring;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

/**
 * Test helper: starts the program once per test JVM the way a user does ({@code Main.main}), with a temporary
 * settings folder, and runs code on the JavaFX thread.
 */
public final class Program {

    /** What the program threw on any thread and did not catch. */
    public static final List<Throwable> errors = new CopyOnWriteArrayList<>();

    private Program() {
    }

    /** Starts the program with these arguments (first call only) and answers its first frame. */
    public static synchronized Frame start(String... args) throws Exception {
        // The settings.dir property works as the once-only guard. It is set before Main runs so
        // that settings go to a temporary folder.
        if (System.getProperty("settings.dir") == null) {
            System.setProperty("settings.dir", Files.createTempDirectory("authoring-settings").toString());
            // Installed before the program starts, so failures during startup are recorded too.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                errors.add(e);
                e.printStackTrace();
            });
            Thread main = new Thread(() -> Main.main(args), "main");
            // A daemon thread, so it does not keep the test JVM alive.
            main.setDaemon(true);
            main.start();
        }
        // Polls every 100 ms for up to 60 s. Platform.runLater throws IllegalStateException until
        // the toolkit has started.
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            try {
                Frame f = fx(() -> Frame.getFrames().isEmpty() ? null : Frame.getFrames().get(0));
                if (f != null) {
                    return f;
                }
            } catch (IllegalStateException toolkitNotStartedYet) {
                // wait
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("no frame showed");
    }

    /** Runs the code on the JavaFX thread and answers its result. */
    public static <T> T fx(Callable<T> code) throws Exception {
        FutureTask<T> task = new FutureTask<>(code);
        Platform.runLater(task);
        // Waits at most 30 s. An exception thrown by the code arrives wrapped in an
        // ExecutionException.
        return task.get(30, TimeUnit.SECONDS);
    }

    /** Lets the JavaFX thread run what is queued (pulses, runLater) before going on. */
    public static void settle() throws Exception {
        // Five round trips 50 ms apart, at least 250 ms in all, so that chained runLater calls and
        // pulses also run.
        for (int i = 0; i < 5; i++) {
            fx(() -> null);
            Thread.sleep(50);
        }
    }

    /** Opens the file as File > Open does with its chooser's answer, lets the program settle and answers the file's
     *  frame (null when it did not open). */
    public static Frame open(File file) throws Exception {
        Frame first = start();
        boolean opened = fx(() -> DesignerTool.loadFXMLLayout(first, file));
        settle();
        // Null both when loading failed and when no project is known for the file.
        return fx(() -> opened && Project.findFor(file) != null ? Frame.get(Project.findFor(file)) : null);
    }

    /** Writes the FXML text to a temporary file and opens that as {@link #open(File)} does. */
    public static Frame open(String fxml) throws Exception {
        File f = File.createTempFile("document", ".fxml");
        f.deleteOnExit();
        Files.writeString(f.toPath(), fxml);
        return open(f);
    }

    /** The frame's menu bar item (or menu) with this id or text, depth first; "menu/item" looks only in that submenu.
     *  Call on the JavaFX thread. */
    public static MenuItem menuItem(Frame frame, String idOrText) {
        // Only the first slash splits: "previewMenu/x/y" looks for "x/y" as a whole in
        // previewMenu's items. The prefix is itself resolved depth first.
        int slash = idOrText.indexOf('/');
        MenuItem found = slash < 0 ? find(frame.getApplicationMenu().getMenuBar().getMenus(), idOrText)
                : find(((Menu) menuItem(frame, idOrText.substring(0, slash))).getItems(), idOrText.substring(slash + 1));
        if (found == null) {
            throw new AssertionError("no menu item " + idOrText);
        }
        return found;
    }

    private static MenuItem find(List<? extends MenuItem> items, String idOrText) {
        for (MenuItem i : items) {
            // Id and text both match, and the first hit in depth-first order wins.
            if (idOrText.equals(i.getId()) || idOrText.equals(i.getText())) {
                return i;
            }
            MenuItem found = i instanceof Menu ? find(((Menu) i).getItems(), idOrText) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
