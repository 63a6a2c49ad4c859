package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.GlassPane;
import com.oracle.javafx.authoring.IsolationContext;
import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.StageContextMenu;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.controls.FileExtensions;
import com.oracle.javafx.authoring.controls.InlineEditor;
import com.oracle.javafx.authoring.controls.NodeView;
import com.oracle.javafx.authoring.files.MediaElementFactory;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.guides.MoveGuides;
import com.oracle.javafx.authoring.stage.utils.DTL466Filter;
import com.oracle.javafx.authoring.stage.utils.KeyMask;
import com.oracle.javafx.authoring.util.IoUtilities;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.Text;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Routes every mouse, key and drag event that reaches the stage's glass pane to the current Tool,
 * and tracks the modifier keys and the Escape cancel state that the tools read back.
 */
public final class InteractionManager {
    
    public static final String UNSELECTABLE_ATTRIBUTE = "skipme";
    
    @Nonnull
    private StageView editor;
    
    private Tool tool;
    private MoveGuides guides;
    private DndContext dndContext;
    
    private final KeyMask keyMask = new KeyMask();
    
    private boolean cancelled;
    
    private DTL466Filter dtl466Filter = new DTL466Filter();

    /**
     * The handlers are installed on the glass pane, so events reach the tool only while the glass
     * pane is visible; setPlayMode hides it to let events through to the content.
     */
    public InteractionManager(StageView editor) {
        this.editor = editor;
        MANAGERS.put(editor, new WeakReference<>(this));
        tool = new SelectionTool(this.editor, this);
        
        EventHandler<MouseEvent> mouseEventHandler = new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent e) {
                handleMouseEvent(e);
            }
        };
        
        EventHandler<KeyEvent> keyEventHandler = new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent e) {
                handleKeyEvent(e);
            }
        };
        
        Node glassPane = this.editor.getBackstagePane().getGlassPane();

        glassPane.setOnMouseClicked(mouseEventHandler);
        glassPane.setOnMouseDragged(mouseEventHandler);
        glassPane.setOnMouseEntered(mouseEventHandler);
        glassPane.setOnMouseExited(mouseEventHandler);
        glassPane.setOnMouseMoved(mouseEventHandler);
        glassPane.setOnMousePressed(mouseEventHandler);
        glassPane.setOnMouseReleased(mouseEventHandler);
        glassPane.setOnScroll(new EventHandler<ScrollEvent>() {

            @Override
            public void handle(ScrollEvent e) {
                handleScrollEvent(e);
            }
        });

        glassPane.setOnKeyPressed(keyEventHandler);
        glassPane.setOnKeyReleased(keyEventHandler);
        glassPane.setOnKeyTyped(keyEventHandler);

        glassPane.setOnDragExited(new EventHandler<DragEvent>() {

            public void handle(DragEvent e) {
                onDragExit(e);
            }
        });

        glassPane.setOnDragOver(new EventHandler<DragEvent>() {

            public void handle(DragEvent e) {
                onDragged(e);
            }
        });

        glassPane.setOnDragDropped(new EventHandler<DragEvent>() {

            public void handle(DragEvent e) {
                onDragDrop(e);
            }
        });
    }
    
    /** The manager of each stage view, so that interactions given only the view can reach it. */
    private static final Map<StageView, WeakReference<InteractionManager>> MANAGERS = new WeakHashMap<>();

    /**
     * The tool router of the stage view, made on first use; from then on it takes the mouse, key
     * and drag events of the view's glass pane.
     */
    public static InteractionManager of(StageView editor) {
        WeakReference<InteractionManager> ref = MANAGERS.get(editor);
        InteractionManager manager = ref != null ? ref.get() : null;
        return manager != null ? manager : new InteractionManager(editor);
    }

    /**
     * Puts a new tool of the given type in place, unless the current tool is of that type; only
     * the browse (play) tool hides the glass pane.
     */
    public void setToolByType(ToolType type) {
        if (tool != null && tool.getType() == type) {
            return;
        }
        switch (type) {
            case PLAY_TOOL:
                setTool(new PlayTool(editor, this));
                break;
            case WIRE_TOOL:
                setTool(new WiringTool(editor, this));
                break;
            default:
                setTool(new SelectionTool(editor, this));
                break;
        }
        setPlayMode(type == ToolType.PLAY_TOOL); // the browse tool lets mouse and keys through to the content
    }

    public boolean isPlayMode() {
        Node glassPane = editor.getBackstagePane().getGlassPane();
        return !glassPane.isVisible();
    }
    
    public void setPlayMode(boolean on) {
        Node glassPane = editor.getBackstagePane().getGlassPane();
        boolean visible = !on;
        // Only acts on a real change, so repeated calls never flip the selection tool's temporary
        // play mode twice.
        if (glassPane.isVisible() != visible) {
            glassPane.setVisible(visible);
            
            // let the tools know, for example so they can reset their cursors
            if (tool instanceof SelectionTool) {
                SelectionTool selectionTool = (SelectionTool) tool;
                selectionTool.setTemporaryPlaymode(on);
            } // else, let's not be too brittle
        }
    }
    
    public void handleMouseEvent(MouseEvent e) {
        EventType<?> eventType = e.getEventType();
        // Every branch below that depends on the button reads this flag, and drags also accept
        // NONE.
        boolean isPrimaryButton = e.getButton().equals(MouseButton.PRIMARY);
        boolean focused = editor.isFocused();
        
        // The popup trigger is checked before the event type, so a press or release that opens the
        // context menu never reaches the tool as an ordinary press or release.
        if (e.isPopupTrigger()) {
            // popup is either isPressed or isReleased, depending on platform
            contextMenu(e);
        } else if (eventType == MouseEvent.MOUSE_CLICKED) {
            if (isPrimaryButton) {
                tool.handleMouseClicked(e);
                // Focus is requested later on the FX thread, not inline, so the request comes
                // after the click has been fully dispatched.
                if (!InlineEditor.isEditing() && !focused && !isPlayMode()) {
                    // grab keyboard focus (but not during inline editing)
                    Platform.runLater(new Runnable() {
                       @Override
                       public void run() {
                           editor.requestFocus();
                       }
                    });
                }
            }
        } else if (eventType == MouseEvent.MOUSE_DRAGGED) {
            // Some custom views remain in drag mode after a drag and
            // need to see if mouse button is now up. When that happens we
            // get a MouseEvent.MOUSE_DRAGGED event with "NONE" for
            // the current mouse button.
            boolean isNoneButton = e.getButton().equals(MouseButton.NONE);
            // Once Escape sets cancelled, drag events are dropped until the primary button is
            // released, even while the mouse keeps moving.
            if ((isPrimaryButton || isNoneButton) && !cancelled) {
                tool.handleMouseDragged(e);
            }
        } else if (eventType == MouseEvent.MOUSE_ENTERED) {
            keyMask.setWithEvent(e); // so we can remember Alt for cursor
            tool.handleMouseEntered(e);
        } else if (eventType == MouseEvent.MOUSE_EXITED) {
            keyMask.setWithEvent(e); // so we can remember Alt for cursor
            editor.getBackstagePane().setGlassPaneCursor(Cursor.DEFAULT); // outside backstage
            tool.handleMouseExited(e);
        } else if (eventType == MouseEvent.MOUSE_MOVED) {
            // FIXME: Need gesture bounds to cancel drag?
            NodeView.cancelDragOperation(e);
            tool.handleMouseMoved(e);
        } else if (eventType == MouseEvent.MOUSE_PRESSED) {
            if (isPrimaryButton) {
                tool.handleMousePressed(e);
            }
        } else if (eventType == MouseEvent.MOUSE_RELEASED) {
            if (isPrimaryButton) {
                tool.handleMouseReleased(e);
                // Reset only on a primary release, because the drag being cancelled was started by
                // the primary button.
                cancelled = false; // drag cancel ends at mouse-up
            }
        } else {
            System.out.println("InteractionManager.handleMouseEvent() ignored unexpected event: " + e);
        }
    }

    /** Wheel rotations: in JavaFX 21 they come as ScrollEvents, not as mouse events. */
    public void handleScrollEvent(ScrollEvent e) {
        if (e.getEventType() == ScrollEvent.SCROLL) {
            keyMask.setWithEvent(e); // so we can remember Alt for cursor
            tool.handleMouseWheelMoved(e);
        }
    }
    
    public void handleKeyEvent(KeyEvent e) {
        // Every later branch relies on a non-null event, so the null return has to be handled
        // before the event type is read.
        e = dtl466Filter.filter(e); // may return null for a bogus key-typed
        if (e == null) {
            return;
        }
        
        EventType<?> eventType = e.getEventType();
        
        if (eventType == KeyEvent.KEY_PRESSED) {
            keyMask.setWithEvent(e); // keep track of "instant" values of modifier keys
            tool.handleKeyPressed(e);
            // Checked after the tool has seen the key, so the tool handles Escape itself before
            // dragging is blocked.
            if (e.getCode() == KeyCode.ESCAPE) {
                // Escape cancels the current drag until mouse-up
                cancelled = true;
            }
        } else if (eventType == KeyEvent.KEY_RELEASED) {
            keyMask.setWithEvent(e); // keep track of "instant" values of modifier keys
            tool.handleKeyReleased(e);
        } else if (eventType == KeyEvent.KEY_TYPED) {
            keyMask.setWithEvent(e); // keep track of "instant" values of modifier keys
            tool.handleKeyTyped(e);
        }
    }
    
    /**
     * Figure out the underlying selectable Node for the given x, y. This is accomplished
     * by picking the nodes at the point and taking the first one that is eligible.
     *
     * @param x The scene X coordinate.
     * @param y The scene Y coordinate.
     *
     * @return The node at the point, or null if it cannot be determined.
     */
    public Node pointToNode(double x, double y, boolean ignoreBackground) {
        return pointToNode(editor.getRootElement(), x, y, ignoreBackground);
    }
    
    /**
     * Scans the picked nodes in order and returns the first selectable one. A node carrying the
     * unselectable attribute is skipped, except that reaching the element's own node that way ends
     * the scan. With ignoreBackground the element's node is returned as null, which also ends the
     * scan.
     */
    public Node pointToNode(Element element, double x, double y, boolean ignoreBackground) {
        Collection<Node> list = GlassPane.pick(element.getNode().getScene(), x, y);
        if (list == null) {
            return null;
        }
        IsolationContext isolation = editor.getProject().getIsolation();
        // While something is isolated, only actors inside the isolation can be picked.
        boolean isolated = (isolation.getRoot() != null) ? true : false;
        for (Node node : list) {
            // Only a node whose flag is true is skipped here, so a node whose flag was set back to
            // false can be picked again.
            if (isUnselectable(node)) {
                if (node == element.getNode()) {
                    // It is important that we stop scanning the list at this point if
                    // we hit the background because there are a number of remaining entries
                    // after it in the list representing the different scenes which might have
                    // overlapping items.
                    break;
                }
                continue;
            }

            if (node instanceof GlassPane || !isPickable(node)) {
                continue;
            }
            
            // Returning null here, instead of continuing, means nothing below the background is
            // ever picked.
            if (ignoreBackground && node == element.getNode()) {
                node = null;
            } else {
                // Elements that are not eligible for selection do not include the unselectable
                // marker attribute. Elements included in the selection tool are:
                //  1) top-level elements that are not locked
                //  2) elements that are isolated.
                Element actor = StageUtils.getActorFor(node);
                if (actor != null && (SelectionTool.isLocked(actor) || (isolated && !isolation.isIsolated(actor)))) {
                         continue;
                }
            }
            
            // We found it!
            return node;
        }
        
        return null;
    }
    
    /**
     * Unlike pointToNode, this collects every eligible node down to the backstage pane, which ends
     * the scan. The background test uses the root group, not the element's node, and unselectable
     * nodes are skipped only from the result, not as a stop point.
     */
    public List<Node> getNodesAt(double x, double y, boolean ignoreBackground) {
        Collection<Node> list = GlassPane.pick(editor.getScene(), x, y);
        if (list == null) {
            return Collections.emptyList();
        }
        Node rootGroup = editor.getBackstagePane().getContentNode();
        IsolationContext isolation = editor.getProject().getIsolation();
        boolean isolated = (isolation.getRoot() != null) ? true : false;
        List<Node> matches = new ArrayList<>();
        for (Node node : list) {
            // Elements that are not eligible for selection do not include the unselectable
            // marker attribute. Elements included in the selection tool are:
            //  1) top-level elements that are not locked
            //  2) elements that are isolated.
            
            if (!isUnselectable(node) && isPickable(node)) {
                if (!ignoreBackground || node != rootGroup) {
                    Element actor = StageUtils.getActorFor(node);
                    if (actor != null && (SelectionTool.isLocked(actor) || (isolated && !isolation.isIsolated(actor)))) {
                        continue;
                    }
                    matches.add(node);
                }
            }

            if (node == editor.getBackstagePane()) {
                // It is important that we stop scanning the list at this point if
                // we hit the background because there are a number of remaining entries
                // after it in the list representing the different scenes which might have
                // overlapping items.
                break;
            }
        }
        
        return matches;
    }

    /**
     * Whether the tools can hit a picked node: one outside any mouse-transparent overlay that is
     * an element's node (or inside one), a node of the tools' handles or the isolation mask; the
     * stage's own backstage rectangles and overlay groups are not.
     */
    private boolean isPickable(Node node) {
        boolean handle = false;
        for (Node n = node; n != null; n = n.getParent()) {
            if (n.isMouseTransparent()) {
                return false;
            }
            handle |= n.getParent() == editor.getLegacySelectionGroup();
        }
        return handle || StageUtils.getActorFor(node) != null || "IsolationMask".equals(node.getId());
    }

    public void setWiringMode(boolean on) {
        // Does nothing when the requested mode already matches the current tool; otherwise the
        // selection is cleared before the tool is switched.
        if (on != (tool instanceof WiringTool)) {
            editor.getSelection().selectNone();
            // Toggle tool selection
            // TBD: non-frame environment?
            if (editor.getFrame() != null) {
                if (on) {
                    editor.getFrame().setToolByType(ToolType.WIRE_TOOL);
                } else {
                    editor.getFrame().setToolByType(ToolType.SELECT_TOOL);
                }
            }
        }
    }

    /**
     * Sets the tool to be used for mouse and key event dispatches.
     *
     * @param newTool The new editor tool.
     */
    public void setTool(Tool newTool) {
        // Detaching before the swap and attaching after it keeps exactly one tool attached; the
        // cursor is reset between the two so the new tool starts from the default.
        if (newTool != tool) {
            tool.detach();
            tool = newTool;
            editor.setCursorHack(Cursor.DEFAULT);
            tool.attach();
        }
    }
    
    public Tool getTool() { return tool; }
    
    @CheckForNull
    public Interaction getInteraction() { return tool.getInteraction(); }
    
    public static boolean isUnselectable(Node node) {
        // Compared by identity with Boolean.TRUE, which holds because setUnselectable only ever
        // stores the Boolean constants.
        return NodeStorage.get(node, UNSELECTABLE_ATTRIBUTE) == Boolean.TRUE;
    }
    
    public static void setUnselectable(Node node, boolean unselectable) {
        NodeStorage.put(node, UNSELECTABLE_ATTRIBUTE, (unselectable ? Boolean.TRUE : Boolean.FALSE));
    }
    
    /**
     * Marks the whole subtree depth-first from the given node, covering only the children present
     * at the time of the call.
     */
    public static void setUnselectableRecursively(Node node, boolean unselectable) {
        setUnselectable(node, unselectable);
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                setUnselectableRecursively(child, unselectable);
            }
        }
    }
    
    public boolean isShiftHeld() { return keyMask.isShiftHeld(); }
    
    public boolean isAltHeld() { return keyMask.isAltHeld(); }
    
    /**
     * Mac = Command, other = Control
     */
    public boolean isCtrlOrCmdHeld() { return keyMask.isCtrlOrCmdHeld(); }

    void setPassEvents(boolean passEvents) {
        Node glassPane = editor.getBackstagePane().getGlassPane();
        Utils.setBlocksMouse(glassPane, !passEvents);
    }
    
    private void contextMenu(MouseEvent e) {
        StageContextMenu menu = new StageContextMenu(editor, e);
        menu.show();
    }
    
    /**
     * Clears both the guides and the cross-hairs so that a later drag starts from fresh state.
     */
    private void onDragExit(DragEvent e) {
        System.out.println("InteractionManager.onDragExit: " + e);

        if (guides != null) {
            guides.detach();
            guides = null;
        }
        if (dndContext != null) {
            dndContext.hideCrossHairs();
        }
        dndContext = null;
    }

    /**
     * The drag is accepted as soon as any offered content type matches, and guides and cross-hairs
     * are created lazily on that first accepted event. If no type matches, the drag is rejected
     * and the cross-hairs are hidden, while the guides stay in place.
     */
    private void onDragged(DragEvent e) {
        System.out.println("InteractionManager.onDragged: " + e);
        // Content type must be acceptable (just accept for now).
        for (DataFormat type : e.getDragboard().getContentTypes()) {
            // Images, files (images, audio, movies, FXZ, Java files) and text are taken.
            if (type.equals(DataFormat.IMAGE) ||
                type.equals(DataFormat.FILES) ||
                type.equals(DataFormat.PLAIN_TEXT)) {

                e.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                if (guides == null) {
                    guides = new MoveGuides(editor);
                    guides.attach();
                    guides.compute();
                }

                if (dndContext == null) {
                    System.out.println("InteractionManager.onDragged: created dndContext");
                    dndContext = new DndContext();
                }

                // A 1x1 rectangle at the drop point lets the guides suggest a snap for that point;
                // the cross-hairs are then drawn at the snapped position.
                guides.updateSuggestions(new FxRectangle(getDropSceneX(e), getDropSceneY(e), 1, 1));

                dndContext.showCrossHairs(
                        ((Node) e.getSource()).getScene(), 
                        getDropSceneX(e) + guides.getDeltaX(),
                        getDropSceneY(e) + guides.getDeltaY());
                return;
            }
        }
        
        e.acceptTransferModes(TransferMode.NONE); // rejects the drag
        if (dndContext != null) {
            dndContext.hideCrossHairs();
        }
    }

    private void onDragDrop(DragEvent e) {
        // Need to call onDrag first just to make sure we're ready to drop.
        onDragged(e);
        System.out.println("InteractionManager.onDragDrop: " + e);
        // Drop something new at the cursor's location
        e.acceptTransferModes(TransferMode.COPY_OR_MOVE);
        if (dndContext != null) {
            dndContext.hideCrossHairs();
        }

        // One entry per dragged item: a file list gives one FILES entry per file.
        List<DataFormat> typeList = new ArrayList<>();
        List<Object> contentList = new ArrayList<>();
        Dragboard dragboard = e.getDragboard();
        for (DataFormat type : dragboard.getContentTypes()) {
            if (type.equals(DataFormat.FILES)) {
                for (File file : dragboard.getFiles()) {
                    typeList.add(type);
                    contentList.add(file);
                }
            } else {
                typeList.add(type);
                contentList.add(dragboard.getContent(type));
            }
        }
        DataFormat[] types = typeList.toArray(new DataFormat[0]);
        Object[] contents = contentList.toArray();
        final DataFormat[] objectTypes = types;
        final Object[] draggedContent = contents;
        // The new elements are created later on the FX thread, but dropComplete and the cross-hair
        // cleanup below run straight away, before any element exists.
        Platform.runLater(
            new Runnable() {
                @Override
                 public void run() {
                    ObservableList<Element> actors = FXCollections.observableArrayList();
                    // Each file element is offset by 40 from the one before it, so dropping three
                    // files places them at +0, +40 and +80 in both x and y.
                    int delta = 0;
                    for (int i = 0; i <= objectTypes.length - 1; i++) {
                        DataFormat type = objectTypes[i];
                        Object content = draggedContent[i];
                        // Put text on the canvas
                        if (type.equals(DataFormat.PLAIN_TEXT)) {
                            String string = "";
                            try {
                                if (content instanceof Reader) {
                                    string = new java.io.BufferedReader((Reader) content).lines().collect(java.util.stream.Collectors.joining("\n"));
                                } else if (content instanceof String) {
                                    string = (String) content;
                                } else if (content instanceof InputStream) {
                                    string = IoUtilities.readStream((InputStream) content);
                                } else {
                                    // Text content of any other class is skipped, and the text
                                    // dropped after an IOException is the empty string.
                                    continue;
                                }
                            } catch (IOException ex) {
                                Logger.getLogger(StageView.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            int wrappingWidth = 0;
                            // Multi-line text wraps at the stage width; single-line text keeps a
                            // wrapping width of 0, so it is not wrapped.
                            if (string.indexOf("\n") != -1) {
                                wrappingWidth = (int) editor.getBackstagePane().getStageWidth();
                            }
                            Text text = new Text(string);
                            text.setFill(Color.WHITE);
                            text.setWrappingWidth(wrappingWidth);
                            Element element = Element.create(text).withId("Text");
                            // Text is dropped at the raw drop point with no guide snap and no
                            // delta, so several text items land on top of one another.
                            editor.drop(element, getDropSceneX(e), getDropSceneY(e), false, null);
                            actors.add(element);
                        } else if (type.equals(DataFormat.FILES) ||
                                   type.equals(DataFormat.IMAGE)) {
                            if (content instanceof File) {
                                File file = (File) content;
                                if (type.equals(DataFormat.IMAGE) ||
                                    FileExtensions.isImageFile(file) ||
                                    file.getName().toLowerCase().endsWith(".fxz") ||
                                    FileExtensions.isMediaFile(file)) {
                                    try {
                                        Element actor = MediaElementFactory.createElement(editor.getProject(), file, true);
                                        actors.add(actor);
                                        double snapX = (guides != null) ? guides.getDeltaX() : 0;
                                        double snapY = (guides != null) ? guides.getDeltaY() : 0;
                                        editor.drop(actor, 
                                                getDropSceneX(e) + delta + snapX, 
                                                getDropSceneY(e) + delta + snapY, 
                                                false, null);
                                        // Offset files to create multiple files
                                        delta = delta + 40;
                                    } catch (IOException ex) {
                                        System.err.println("Error creating Element : " + ex);
                                    }
                                }
                            }
                        } else {
                            System.err.println("Skipping clipboard item of UTI " + type + " and content " + content);
                        }
                    }
                    // The selection is replaced with everything created by this drop, which may be
                    // an empty list.
                    editor.getSelection().select(actors);
                    if (guides != null) {
                        guides.detach();
                        guides = null;
                    }
                }
         });
        // Always complete the drop, even if we weren't interested.
        e.setDropCompleted(true);
        if (dndContext != null) {
            dndContext.hideCrossHairs();
        }
        dndContext = null;
    }

    private static double getDropSceneX(DragEvent e) {
        return e.getSceneX();
    }

    private static double getDropSceneY(DragEvent e) {
        return e.getSceneY();
    }
    
    /**
     * Holds the yellow cross-hairs that mark the drop point during a drag. The lines are added to
     * the scene on first show and removed on hide.
     */
    static class DndContext {
        private Line horizontal;
        private Line vertical;
        private static final int CROSS_HAIR_RADIUS = 25;
        private static final Color CROSS_HAIR_COLOR = Color.rgb(255, 255, 0, 0.50);
        private static final boolean FULL_SCREEN = false;

        private void showCrossHairs(Scene scene, double sceneX, double sceneY) {
            if (horizontal == null) {
                horizontal = new Line();
                horizontal.setStroke(CROSS_HAIR_COLOR);

                // Since rendered in glass pane, dnd focus doesn't matter (always in glass pane)
                NodeSequence.getChildren(scene).add(horizontal);
            }

            if (vertical == null) {
                vertical = new Line();
                vertical.setStroke(CROSS_HAIR_COLOR);

                // Since rendered in glass pane, dnd focus doesn't matter (always in glass pane)
                NodeSequence.getChildren(scene).add(vertical);
            }

            // Each line reaches CROSS_HAIR_RADIUS on either side of the point, so each line is 50
            // scene units long.
            horizontal.setStartX(sceneX - CROSS_HAIR_RADIUS);
            horizontal.setStartY(sceneY);
            horizontal.setEndX(sceneX + CROSS_HAIR_RADIUS);
            horizontal.setEndY(sceneY);

            vertical.setStartX(sceneX);
            vertical.setStartY(sceneY - CROSS_HAIR_RADIUS);
            vertical.setEndX(sceneX);
            vertical.setEndY(sceneY + CROSS_HAIR_RADIUS);
        }

        private void hideCrossHairs() {
            if (horizontal != null) {
                // The line is removed from the scene it was actually added to, read back from the
                // node itself.
                NodeSequence.getChildren(horizontal.getScene()).remove(horizontal);
                horizontal = null;
            }
            if (vertical != null) {
                NodeSequence.getChildren(vertical.getScene()).remove(vertical);
                vertical = null;
            }
        }
    };
}
