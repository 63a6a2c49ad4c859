/*
 * Turns image files dragged onto the frame's scene from outside the application into an in-app
 * drag of an ImageView, then drops it onto the frame. The constructor registers four handlers that
 * share one piece of state, the dragContext field. The DRAG_ENTERED handler filters the
 * dragboard's files down to images and, if any remain, starts a TreeDragContext. The DRAG_OVER
 * handler moves it and accepts a copy or move when the frame has a drop target. The DRAG_EXITED or
 * DRAG_DROPPED handler finishes it and clears the field.
 */
package com.oracle.javafx.authoring.internal;

import com.oracle.javafx.authoring.Deprecation;
import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.FileExtensions;
import com.oracle.javafx.authoring.controls.Transferable;
import com.oracle.javafx.authoring.controls.TreeDragContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.shape.Rectangle;

/**
 * This class provides support for native drag and drop.
 */
public class NativeDragSupport {
    private final Frame frame;
    /**
     * Null whenever no drag is running. It is set only by DRAG_ENTERED when at least one image
     * file is present, and reset to null by DRAG_EXITED and DRAG_DROPPED.
     */
    private TreeDragContext dragContext = null;

    /**
     * <p>
     * Creates a native drag and drop support for the given frame.
     * <p>
     * 
     * @param frame
     *            The frame that is added to the drag and drop support.
     */
    public NativeDragSupport(final Frame frame) {
        this.frame = frame;

        // DRAG_ENTERED is mapped to MOUSE_DRAGGED
        frame.getScene().addEventHandler(DragEvent.DRAG_ENTERED, new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent dragEvent) {
                Dragboard db = dragEvent.getDragboard();
                // filterFiles returns an empty list, never null, even when the dragboard holds no
                // files, so a drag with no images starts nothing and the other handlers see a null
                // context.
                final List<File> filtered = filterFiles(db.getFiles());
                if (!filtered.isEmpty()) {
                    try {
                            final Transferable transferable = new Transferable() {
                                       @Override
                                        public Object getData() {
                                            // Each call builds a fresh ImageView from the first
                                            // image file only; any other dragged images are
                                            // ignored.
                                            ImageView view = createImageView(filtered.get(0));
                                            return view;
                                        }
                            };
                            transferable.setMimeType("application/fx-actor");

                        // Zero-size placeholder, the transferable carries the actual image
                        dragContext = new TreeDragContext(new Rectangle(0.0, 0.0));
                        dragContext.setTransferable(transferable);
                        dragContext.setScene(frame.getScene());

                        final MouseEvent mouseEvent = Deprecation.getMouseEvent(dragEvent, MouseEvent.MOUSE_DRAGGED);
                        dragContext.show(frame.getScene(), mouseEvent);

                    } catch (Exception e) {
                        // Failing to start the drag is ignored
                    }
                }
                // Consumed whether or not a drag was started.
                dragEvent.consume();
            }
        });

        frame.getScene().addEventHandler(DragEvent.DRAG_OVER, new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent dragEvent) {
                if (dragContext != null) {
                    //call TreeDragContext.drag internally to move it
                    final MouseEvent mouseEvent = Deprecation.getMouseEvent(dragEvent, MouseEvent.MOUSE_DRAGGED);
                    dragContext.drag(mouseEvent);

                    // If no transfer mode is accepted, JavaFX does not deliver DRAG_DROPPED to
                    // this target, so a drop is possible only while the frame reports a drop
                    // target.
                    if (frame.getDropTargetInfo() != null) {
                        dragEvent.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                    }
                }

                dragEvent.consume();
            }
        });

        frame.getScene().addEventHandler(DragEvent.DRAG_EXITED, new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent dragEvent) {
                if (dragContext != null) {
                    //call TreeDragContext.finish internally to hide it
                    final MouseEvent mouseEvent = Deprecation.getMouseEvent(dragEvent, MouseEvent.MOUSE_RELEASED);
                    // Differs from the drop handler's finish call only by the trailing true
                    // argument. Nulling the field afterwards makes later DRAG_OVER and
                    // DRAG_DROPPED events no-ops until the next DRAG_ENTERED.
                    dragContext.finish(frame.getScene(), mouseEvent, true);
                    dragContext = null;
                }

                dragEvent.consume();
            }
        });

        // Set as the root node's onDragDropped property rather than added as a scene handler, so
        // it replaces any handler previously stored in that property.
        frame.getScene().getRoot().setOnDragDropped(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent dragEvent) {
                if (dragContext != null) {
                    //call TreeDragContext.finish internally to drop it onto the frame
                    final MouseEvent mouseEvent = Deprecation.getMouseEvent(dragEvent, MouseEvent.MOUSE_RELEASED);
                    dragContext.finish(frame.getScene(), mouseEvent);
                    dragContext = null;
                }

                // the drop is always reported as completed
                dragEvent.setDropCompleted(true);

                dragEvent.consume();
            }
        });
    }

    /**
     * Keeps the files that FileExtensions.isImageFile accepts, in their original order. A null
     * input yields an empty list.
     */
    private static List<File> filterFiles(List<File> files) {
        List<File> list = new ArrayList<>();
        if (files != null) {
            for (File f : files) {
                if (FileExtensions.isImageFile(f)) {
                    list.add(f);
                }
            }
        }
        return list;
    }

    private static ImageView createImageView(File file) {
        String url = file.toURI().toString();
        // The arguments ask JavaFX for the image's own size (0 × 0 requested), preserved aspect
        // ratio, smooth filtering and synchronous loading.
        Image image = new Image(url, 0.0, 0.0, true, true, false);
        ImageView imageview = new ImageView();
        imageview.setImage(image);
        // The node id becomes the bare file name, for example "photo.png" for a file at any path
        // ending in that name.
        imageview.setId(file.getName());
        return imageview;
    }
}
