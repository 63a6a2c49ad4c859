package com.oracle.javafx.authoring;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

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
        if (System.getProperty("settings.dir") == null) {
            System.setProperty("settings.dir", Files.createTempDirectory("authoring-settings").toString());
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                errors.add(e);
                e.printStackTrace();
            });
            Thread main = new Thread(() -> Main.main(args), "main");
            main.setDaemon(true);
            main.start();
        }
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
        return task.get(30, TimeUnit.SECONDS);
    }

    /** Lets the JavaFX thread run what is queued (pulses, runLater) before going on. */
    public static void settle() throws Exception {
        for (int i = 0; i < 5; i++) {
            fx(() -> null);
            Thread.sleep(50);
        }
    }
}
