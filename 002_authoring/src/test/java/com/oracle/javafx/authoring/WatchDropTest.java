/*
 * Simulates a file dragged in from another program by building the platform's drag events by hand.
 * A local clipboard wrapped in a proxy serves as the drag board, and DRAG_ENTERED, DRAG_OVER, an
 * optional DRAG_EXITED and DRAG_DROPPED are fired in that order. The tests check that a PNG
 * becomes an ImageView named after the file, that a text file is not accepted, and that a drag
 * which leaves before its drop inserts nothing.
 */
package com.oracle.javafx.authoring;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.ImageView;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.TKClipboard;
import com.sun.javafx.tk.Toolkit;

import org.junit.jupiter.api.Test;

/** An image file dragged from the desktop onto the window (the platform's drag events, made here). */
class WatchDropTest {

    static DragEvent drag(EventType<DragEvent> type, Dragboard db, Scene scene, double x, double y) {
        // The scene is both source and target, and screen coordinates equal scene coordinates. The
        // gesture source, gesture target and pick result are null, as for a drag that did not
        // start in this application.
        return new DragEvent(scene, scene, type, db, x, y, x, y, TransferMode.COPY, null, null, null);
    }

    /** Drags the file from outside onto the middle of the design; answers whether the window accepted it. */
    static boolean dragOnto(Frame frame, File file, boolean leaveBeforeDrop) throws Exception {
        Node root = Program.fx(() -> frame.getProject().getScreenData().getRootElement().getNode());
        boolean accepted = Program.fx(() -> {
            // a drag from another program starts with the pointer leaving this window
            frame.getStageView().handleMouseEvent(new MouseEvent(MouseEvent.MOUSE_EXITED, 0, 0, 0, 0,
                    MouseButton.NONE, 0, false, false, false, false, false, false, false, false, false, false, null));
            Scene scene = frame.getScene();
            // the platform's drag board: files on a local clipboard that offers copy or move
            TKClipboard local = Toolkit.getToolkit().createLocalClipboard();
            // Only getTransferModes is intercepted, answering COPY and MOVE as an EnumSet; every
            // other call, including the content calls, is forwarded to the local clipboard.
            Dragboard db = DragboardHelper.createDragboard((TKClipboard) Proxy.newProxyInstance(WatchDropTest.class.getClassLoader(),
                    new Class<?>[] {TKClipboard.class}, (proxy, m, args) -> m.getName().equals("getTransferModes")
                            ? EnumSet.copyOf(Arrays.asList(TransferMode.COPY_OR_MOVE)) : m.invoke(local, args)));
            db.setContent(Map.of(DataFormat.FILES, List.of(file)));
            Bounds b = root.localToScene(root.getLayoutBounds());
            // The drop point is 200 px right and 150 px down from the root's top-left corner in
            // scene coordinates.
            double x = b.getMinX() + 200, y = b.getMinY() + 150;
            Event.fireEvent(scene, drag(DragEvent.DRAG_ENTERED, db, scene, x, y));
            DragEvent over = drag(DragEvent.DRAG_OVER, db, scene, x, y);
            // Acceptance is read from this DRAG_OVER event after its handlers ran, so it reflects
            // only whether a handler accepted a transfer mode.
            Event.fireEvent(scene, over);
            if (leaveBeforeDrop) {
                // With the exit fired, the window has seen the drag leave before the drop arrives,
                // and the second test expects no ImageView from that drop.
                Event.fireEvent(scene, drag(DragEvent.DRAG_EXITED, db, scene, x, y));
            }
            // The drop goes to the root node instead of the scene, so it travels through the
            // design's own handlers.
            Event.fireEvent(root, drag(DragEvent.DRAG_DROPPED, db, scene, x, y));
            // The answer covers only the DRAG_OVER step. That is why the second test can assert
            // true and still find no image.
            return over.isAccepted();
        });
        Program.settle();
        return accepted;
    }

    static ImageView imageView(Frame frame) throws Exception {
        // The result is null when the design holds no ImageView.
        return Program.fx(() -> PreviewTest.lookup((Parent) frame.getProject().getScreenData().getRootElement().getNode(), ImageView.class));
    }

    @Test
    void imageFileDroppedOnTheDesignBecomesAnImageView() throws Exception {
        Frame frame = Program.open(PreviewTest.FXML);
        File png = File.createTempFile("dropped", ".png");
        // An 8 by 8 image is written so that its width can identify the dropped file after
        // loading.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        assertTrue(dragOnto(frame, png, false));
        ImageView view = imageView(frame);
        // The id is the temporary file's whole name, including its random part and the .png
        // extension.
        assertEquals(png.getName(), Program.fx(() -> view.getId()));
        assertEquals(8, Program.fx(() -> view.getImage().getWidth()));
        assertEquals(List.of(), Program.errors);
    }

    @Test
    void otherFilesAndDragsThatLeaveAddNothing() throws Exception {
        Frame frame = Program.open(PreviewTest.FXML);
        File txt = File.createTempFile("dropped", ".txt");
        assertFalse(dragOnto(frame, txt, false));
        File png = File.createTempFile("dropped", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        assertTrue(dragOnto(frame, png, true));
        assertNull(imageView(frame));
        assertEquals(List.of(), Program.errors);
    }
}
