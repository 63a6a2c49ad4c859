package example;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import org.junit.jupiter.api.BeforeAll;

/** Starts the FX toolkit once per test class and runs steps on the FX thread, clicking with a robot. */
abstract class FxSupport {

    /**
     * Made on the FX thread in startFx and shared by every click in the test class.
     */
    static Robot robot;

    @BeforeAll
    static void startFx() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // Waits until the toolkit is up before any step is posted to it.
        Platform.startup(started::countDown);
        started.await();
        // Keeps the toolkit running when a test closes its last window, so later steps can still
        // run.
        Platform.setImplicitExit(false);
        // A Robot must be made on the FX thread.
        robot = fx(Robot::new);
    }

    /**
     * Runs the step on the FX thread. Called from that thread, it runs the step at once, because
     * waiting there for runLater would never end. A step still running after 10 seconds gives a
     * TimeoutException.
     */
    static <T> T fx(Callable<T> step) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return step.call();
        }
        FutureTask<T> task = new FutureTask<>(step);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    static void run(Runnable step) throws Exception {
        fx(() -> { step.run(); return null; });
    }

    /**
     * Polls on the FX thread every 100 ms and fails once about 5 seconds have passed.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!fx(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(100);
        }
    }

    /** Lets a layer's show transition end: a layer ignores hide() while it runs. */
    static void settle() throws InterruptedException {
        Thread.sleep(800);
    }

    /** Clicks the middle of the node as a user would, once it has stopped moving. */
    static void click(Node node) throws Exception {
        Bounds[] last = {null};
        waitUntil(() -> {
            Bounds b = node.localToScreen(node.getLayoutBounds());
            // The node counts as still once two polls 100 ms apart give equal screen bounds. Null
            // bounds, meaning the node is not on screen, never count.
            boolean still = b != null && b.equals(last[0]);
            last[0] = b;
            return still;
        });
        run(() -> {
            robot.mouseMove(last[0].getCenterX(), last[0].getCenterY());
            robot.mouseClick(MouseButton.PRIMARY);
        });
        Thread.sleep(100);
    }

    /** The node and the visible nodes below it. */
    static Stream<Node> nodes(Node node) {
        return !node.isVisible() ? Stream.empty() : !(node instanceof Parent) ? Stream.of(node)
                : Stream.concat(Stream.of(node), ((Parent) node).getChildrenUnmodifiable().stream().flatMap(FxSupport::nodes));
    }

    /** The first visible labeled node under root with the given text, or null. */
    static Labeled labeled(Node root, String text) throws Exception {
        return fx(() -> nodes(root).filter(n -> n instanceof Labeled && text.equals(((Labeled) n).getText()))
                .map(n -> (Labeled) n).findFirst().orElse(null));
    }
}
