/*
 * Runs ordered launch tests against one program instance, started in this JVM by the @BeforeAll
 * method with a.fxml as its argument. Later starts run as LaunchMain child processes that share
 * this JVM's settings.dir. The order matters: frame counts assume the earlier tests' frames are
 * still open, two after b is forwarded and three after the empty start, and the last test closes
 * every frame. run captures a child's exit status and combined output, and waitFor polls the
 * JavaFX thread until a forwarded request has shown its window.
 */
package com.oracle.javafx.authoring;

import static com.oracle.javafx.authoring.Program.fx;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.server.RemoteObject;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.oracle.javafx.authoring.util.Utils;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start, command line, single instance and settings: the first instance runs in this JVM (started with a file
 * argument), later starts are separate processes ({@link LaunchMain}) with the same settings folder.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LaunchTest {

    /**
     * Static, so one folder serves all the ordered tests and a and b stay valid from start to end.
     */
    @TempDir
    static Path docs;
    static File a, b;
    static Frame first;

    @BeforeAll
    static void start() throws Exception {
        a = fxml("a.fxml", "<Button fx:id=\"hello\" text=\"Hello\" />");
        b = fxml("b.fxml", "<Label fx:id=\"bee\" text=\"Bee\" />");
        first = Program.start(a.getPath());
    }

    /**
     * Writes a UTF-8 document into the shared folder: an AnchorPane root of 300 by 200 holding the
     * given child element.
     */
    static File fxml(String name, String child) throws Exception {
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?import javafx.scene.control.*?>\n"
                + "<?import javafx.scene.layout.*?>\n<AnchorPane prefHeight=\"200.0\" prefWidth=\"300.0\" "
                + "xmlns:fx=\"http://javafx.com/fxml\">\n  <children>\n    " + child + "\n  </children>\n</AnchorPane>\n";
        return Files.writeString(docs.resolve(name), text, StandardCharsets.UTF_8).toFile();
    }

    /** Runs the program in a new process with this settings folder; answers its exit status and output. */
    static String[] run(String settings, boolean report, String... args) throws Exception {
        // Uses this JVM's own java launcher and classpath with assertions on. launch.report tells
        // LaunchMain whether to print the first frame's state before exiting.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-ea", "-cp", System.getProperty("java.class.path"), "-Dsettings.dir=" + settings,
                "-Dlaunch.report=" + report, LaunchMain.class.getName()));
        cmd.addAll(List.of(args));
        // Standard error is merged into standard output, and both go to a file, so the text can be
        // read after the child ends.
        File out = Files.createTempFile(docs, "out", ".txt").toFile();
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        // A child gets 25 seconds. If it is still running, it is killed and the test fails with
        // whatever it printed.
        if (!p.waitFor(25, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("the process did not end: " + Files.readString(out.toPath()));
        }
        return new String[] {String.valueOf(p.exitValue()), Files.readString(out.toPath())};
    }

    /**
     * Calls found on the JavaFX thread up to 100 times, 100 ms apart, so for about ten seconds,
     * and answers the first non-null result; otherwise it throws AssertionError.
     */
    static <T> T waitFor(Callable<T> found) throws Exception {
        for (int i = 0; i < 100; i++) {
            T t = fx(found);
            if (t != null) {
                return t;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not found");
    }

    @Test
    @Order(1)
    void aFileArgumentOpensThatDocument() throws Exception {
        assertEquals(a, fx(() -> first.getProject().getProjectFxmlFile()));
        Node root = fx(() -> first.getProject().getScreenData().getRootElement().getNode());
        assertTrue(root instanceof AnchorPane);
        assertEquals("Hello", fx(() -> ((Button) ((AnchorPane) root).getChildren().get(0)).getText()));
        // Only a was opened, so exactly one frame exists at this point.
        assertEquals(1, fx(() -> Frame.getFrames().size()));
    }

    @Test
    @Order(2)
    void theSingleInstanceEndpointListensOnThisMachineOnly() throws Exception {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(System.getProperty("settings.dir"), "launch.properties"))) {
            p.load(in);
        }
        // The connection value holds a Base64 serialized RMI stub after "/stub/", which is why the
        // decoding starts 6 characters past that marker. Deserializing the stub gives the remote
        // reference whose text names the endpoint.
        String url = p.getProperty("connection");
        byte[] stub = Base64.getDecoder().decode(url.substring(url.indexOf("/stub/") + 6));
        String ref = ((RemoteObject) new ObjectInputStream(new ByteArrayInputStream(stub)).readObject()).getRef().remoteToString();
        // Captures the host up to the colon and the port digits that follow "endpoint:[".
        Matcher m = Pattern.compile("endpoint:\\[([^:\\]]+):(\\d+)").matcher(ref);
        assertTrue(m.find(), ref);
        int port = Integer.parseInt(m.group(2));
        // The advertised host must be a loopback address, and a socket to the port on loopback
        // must connect.
        assertTrue(InetAddress.getByName(m.group(1)).isLoopbackAddress(), ref);
        new Socket(InetAddress.getLoopbackAddress(), port).close();
        // Every non-loopback address of every interface must refuse the port with
        // ConnectException.
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress other : Collections.list(n.getInetAddresses())) {
                if (!other.isLoopbackAddress()) {
                    assertThrows(ConnectException.class, () -> new Socket(other, port).close(), other.toString());
                }
            }
        }
    }

    @Test
    @Order(3)
    void aSecondStartHandsItsFileToTheRunningOneAndEnds() throws Exception {
        String home = System.getProperty("settings.dir");
        // The running instance must have written launch.properties before a second start can find
        // it.
        assertTrue(new File(home, "launch.properties").isFile());
        String[] r = run(home, false, b.getPath());
        // The child must exit with 0; its output is the failure message.
        assertEquals("0", r[0], r[1]);
        // The forwarded file shows up asynchronously, so the test waits for a frame bound to b.
        Frame bFrame = waitFor(() -> Frame.getFrames().stream()
                .filter(f -> b.equals(f.getProject().getProjectFxmlFile())).findFirst().orElse(null));
        assertTrue(fx(() -> bFrame.getStage().isShowing()));
        assertEquals(2, fx(() -> Frame.getFrames().size()));
        assertEquals(List.of(), Program.errors);
    }

    @Test
    @Order(4)
    void aForwardedMissingFileShowsTheOpenErrorAndNoEmptyDocument() throws Exception {
        String missing = docs.resolve("missing.fxml").toString();
        assertEquals("0", run(System.getProperty("settings.dir"), false, missing)[0]);
        String title = Utils.getI18N().getString("window.title.open.failed");
        Stage error = waitFor(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing())
                .findFirst().orElse(null));
        // The popup's close button has the id Close.
        fx(() -> { ((Button) error.getScene().lookup("#Close")).fire(); return null; });
        assertFalse(fx(error::isShowing));
        // Still two frames: the failed forwarded open adds no empty document.
        assertEquals(2, fx(() -> Frame.getFrames().size()));
        assertEquals(List.of(), Program.errors);
    }

    @Test
    @Order(5)
    void aSecondStartWithoutFilesOpensAnEmptyDocumentInTheRunningOne() throws Exception {
        assertEquals("0", run(System.getProperty("settings.dir"), false)[0]);
        // The forwarded empty start is the third frame, so it is answered from index 2 once the
        // count reaches 3.
        Frame empty = waitFor(() -> Frame.getFrames().size() == 3 ? Frame.getFrames().get(2) : null);
        assertTrue(fx(() -> empty.getProject().isUntitledProject() && empty.getStage().isShowing()));
        assertEquals(List.of(), Program.errors);
    }

    @Test
    @Order(6)
    void anUnknownOptionPrintsTheUsageAndExitsWith1() throws Exception {
        // A settings folder that does not exist yet; it must still be absent afterwards, showing
        // that the program exits on the bad option before it creates any settings.
        File home = docs.resolve("bad-home").toFile();
        String[] r = run(home.getPath(), false, "-bogus", a.getPath());
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("Unknown option: -bogus") && r[1].contains("-openLatest"), r[1]);
        assertFalse(home.exists(), "no start before the exit");
    }

    /** Last: closing the last window ends the program in this JVM. */
    @Test
    @Order(7)
    void closingSavesTheSettingsAndTheNextStartReadsThemBack() throws Exception {
        String home = System.getProperty("settings.dir");
        fx(() -> {
            List<Frame> frames = new ArrayList<>(Frame.getFrames()); // a, b, the empty one
            // b's window gets fixed bounds that the next start must read back.
            Stage s = frames.get(1).getStage();
            s.setX(40);
            s.setY(30);
            s.setWidth(900);
            s.setHeight(600);
            // Closing the frames in the order 2, 0, 1 makes b the last one to close.
            for (int i : new int[] {2, 0, 1}) {
                Stage stage = frames.get(i).getStage();
                stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            }
            return null;
        });
        // Closing the last window must write settings.xml with both documents and remove the lock
        // file.
        File settings = new File(home, "settings.xml");
        assertTrue(settings.isFile());
        assertFalse(new File(home, "scenebuilder.lock").exists());
        String xml = Files.readString(settings.toPath());
        assertTrue(xml.contains(a.getPath()) && xml.contains(b.getPath()), xml);

        // The last closed document is the latest one; the next start leaves through File > Exit.
        String[] r = run(home, true, "-openLatest");
        assertEquals("0", r[0], r[1]);
        // The child's report must name b as the document, with its bounds 40,30 and 900 by 600,
        // and list b before a in Open Recent.
        assertTrue(r[1].contains("document=" + b + " untitled=false bounds=40.0,30.0,900.0,600.0 recent=[b.fxml, a.fxml]"), r[1]);
        assertEquals(List.of(), Program.errors);
    }
}
