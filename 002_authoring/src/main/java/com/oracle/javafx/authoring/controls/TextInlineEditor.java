/*
 * Edits a Text node in place by laying a TextField over it and hiding the original until editing
 * ends. A static edit method builds the editor, stores the callback and the starting text, and
 * calls attach. Attach copies the text's font, transforms, effect and parent transforms onto the
 * field, then adds the field and a scene-sized glass pane to the scene. Enter, Escape, focus loss,
 * a press outside the field, commit and cancel each lead to detach. Detach acts once per attach:
 * it reports the result through the callback, shows the original again and removes the added
 * nodes.
 */
package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.GlassPane;
import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.util.Utils;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxd.Duplicator;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.TextFieldSkin;
import javafx.scene.effect.Effect;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Path;
import javafx.scene.text.Font;
import javafx.scene.text.HitInfo;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;

public class TextInlineEditor {
    /**
     * Returns text unchanged both ways; the four-argument edit uses it when given a null
     * transformer.
     */
    private static final TextTransformer defaultTextTransformer = new TextTransformer();

    /**
     * Receives the cancelled flag, the final text, and the layout bounds of the skin's text node,
     * or null when the field does not use InlineTextBoxSkin.
     */
    private InlineEditor.Function3<Void, Boolean, String, Bounds> onCommit;

    private double clickX = 0;
    private double clickY = -1;
    /**
     * When true, detach drops one trailing space and isModified treats a blank field as unchanged.
     */
    private Boolean startEmpty = false;

    /**
     * Records how attach hid the edited text, so detach restores it the same way: opacity back to
     * 1 or visible back to true.
     */
    private Boolean usedOpacity;
    private Font font;
    private Text editedText;

    /**
     * Outermost group of the copied parent transforms, holding the field in its innermost group;
     * null when the field sits directly in the scene.
     */
    private Group transformGroup;

    private TextField textBox;
    private GlassPane glasspane;

    private String textToEdit;

    /**
     * In the four-argument edit, afterEdit returning null turns a commit into a cancel.
     */
    public static class TextTransformer {
        public String beforeEdit(String text) {
            return text;
        }
        public String afterEdit(String text) {
            return text;
        }
    }

    protected class InlineTextBoxSkin extends TextFieldSkin {

        InlineTextBoxSkin(TextField control) {
            super(control);
        }

        /** The Text that draws the field's text: the first Text of the skin's nodes. */
        Text getTextNode() {
            // Depth-first search in child order, so the first Text found wins.
            for (Node child : getChildren()) {
                Text text = findTextBelow(child);
                if (text != null) {
                    return text;
                }
            }
            return null;
        }

        /** The pane that holds the highlight, the text and (in a group) the caret. */
        Pane getTextRegion() {
            // Throws NullPointerException if the skin holds no Text, and ClassCastException if its
            // parent is not a Pane.
            return (Pane) getTextNode().getParent();
        }

        /** The caret: the Path held in a Group of the text region. */
        Path getCaret() {
            // Returns the first Path found in any Group child of the text region, or null if there
            // is none.
            for (Node child : getTextRegion().getChildren()) {
                if (child instanceof Group) {
                    for (Node n : ((Group) child).getChildren()) {
                        if (n instanceof Path) {
                            return (Path) n;
                        }
                    }
                }
            }
            return null;
        }

        /** Places the text as if the skin had scrolled it to x, whatever scroll the skin set. */
        void setTextTranslateX(double x) {
            Text textNode = getTextNode();
            // Adds x minus layoutX to the current translation. Example: layoutX 5, translateX 3
            // and x 0 give translateX -2, so layoutX plus translateX is 3, the old translation.
            textNode.setTranslateX(textNode.getTranslateX() + x - textNode.getLayoutX());
        }

        Node getControl() {
            return getSkinnable();
        }

        public void setFill(Paint fill) {
            setTextFill(fill);
        }

        public void setCaretStrokeFill(Paint fill) {
            getCaret().setStroke(fill);
        }

        public Text getTextBoxText() {
            return this.getTextNode();
        }

        protected void adjustPositions() {
            Pane textRegion = this.getTextRegion();
            textRegion.setClip(null);
            // Runs only when the text node is the second child of the region, the layout this code
            // assumes; otherwise it only prints a warning.
            if (textRegion.getChildren().size() >= 2 && textRegion.getChildren().get(1).equals(getTextNode())) {
                // Match text location of TextBox to location of text we're editing
                Point2D textSceneBounds = editedText.localToScene(editedText.getBoundsInLocal().getMinX(), editedText.getBoundsInLocal().getMinY());
                Point2D adjustedPos = getTextNode().sceneToLocal(textSceneBounds);
                double deltaX = adjustedPos.getX() - getTextNode().getBoundsInLocal().getMinX();
                double deltaY = adjustedPos.getY() - getTextNode().getBoundsInLocal().getMinY();
                // The same delta moves the control, text, caret and highlight, so the caret and
                // selection stay lined up with the glyphs.
                getControl().setTranslateX(deltaX);
                getControl().setTranslateY(deltaY);
                getTextNode().setTranslateX(deltaX);
                getTextNode().setTranslateY(deltaY);
                getCaret().setTranslateX(deltaX);
                getCaret().setTranslateY(deltaY);
                
                // A highlight is moved only when the region's first child is a Path.
                if (textRegion.getChildren().get(0) instanceof Path) {
                    Path highlight = (Path) textRegion.getChildren().get(0);
                    highlight.setTranslateX(deltaX);
                    highlight.setTranslateY(deltaY);
                }
                
                // With x 0, this cancels the layout offset, so the text keeps just the delta
                // applied above.
                setTextTranslateX(0);
            } else {
                System.out.println("Warning - TextBox skin doesn't have the internal structure we expected (inner)");
            }
        }
    }

    /**
     * The text must already be in a scene, because the glass pane takes its size from that scene.
     */
    public TextInlineEditor(Text text) {
        editedText = text;
        textBox = createTextBox();
        glasspane = createGlassPane(editedText);
    }

    /**
     * Returns the node itself if it is a Text; otherwise it searches a Parent's children in order,
     * returning null when no Text is found.
     */
    public static Text findTextBelow(Node node) {
        if (node instanceof Text) {
            return (Text)node;
        } else if (node instanceof Parent) {
            for (Node child : ((Parent)node).getChildrenUnmodifiable()) {
                Text text = findTextBelow(child);
                if (text != null) {
                    return text;
                }
            }
        } else if (node instanceof Control) {
            return findTextBelow(((Control)node).getSkin().getNode());
        }

        return null;
    }

    private TextField createTextBox() {
        // Losing focus cancels the edit and does not commit it.
        TextField tb = new InlineEditor.FocusLossNotifyingTextBox();
        tb.setFont(this.font);
        ((InlineEditor.FocusLossNotifyingTextBox)tb).setOnFocusLoss(new Runnable() {
            public void run() {
                TextInlineEditor.this.detach(true);
            }
        });
        ((InlineEditor.FocusLossNotifyingTextBox)tb).setSelectOnFocus(!startEmpty);
        tb.setPrefColumnCount(12);

        tb.setOnKeyPressed(new EventHandler<KeyEvent>() {
            public void handle(KeyEvent e) {
                // Escape cancels; the action handler below, fired by Enter, commits.
                if (e.getCode().equals(KeyCode.ESCAPE)) {
                    TextInlineEditor.this.detach(true);
                }
            }
        });

        tb.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                TextInlineEditor.this.detach(false);
            }
        });

        return tb;
    }

    private GlassPane createGlassPane(Text text) {
        GlassPane gp = new GlassPane();
        Utils.setBlocksMouse(gp,false);

        // The pane covers the whole scene, so a press anywhere can be checked against the field.
        gp.setWidth(text.getScene().getWidth());
        gp.setHeight(text.getScene().getHeight());

        EventHandler<MouseEvent> onMousePressed = new EventHandler<MouseEvent>() {
            public void handle(MouseEvent e) {
                // The press is converted to the field's local space; a press outside its layout
                // bounds commits, and a press inside leaves editing open.
                Point2D local = textBox.sceneToLocal(e.getSceneX(), e.getSceneY());
                if (!textBox.getLayoutBounds().contains(local)) {
                    detach(false);
                }
            }
        };
        gp.addEventHandler(MouseEvent.MOUSE_PRESSED, onMousePressed);

        return gp;
    }

    public static TextInlineEditor edit(Text text, Boolean startEmpty,
        InlineEditor.Function3<Void, Boolean, String, Bounds> onCommit)
    {
        return edit(text, startEmpty, null, onCommit);
    }

    public static TextInlineEditor edit(final Text text, Boolean startEmpty,
        final TextTransformer transformer,
        final InlineEditor.Function3<Void, Boolean, String, Bounds> onCommit)
    {
        // beforeEdit runs once, here; its result is what the field shows.
        final TextTransformer realTransformer = (transformer == null) ? defaultTextTransformer : transformer;
        String textToEdit = realTransformer.beforeEdit(text.getText());


        // Wraps the caller's callback. afterEdit runs only on a commit, and only its non-null
        // result replaces the text.
        final InlineEditor.Function3<Void, Boolean, String, Bounds> realCommit = new InlineEditor.Function3<Void, Boolean, String, Bounds>() {
            public Void invoke(Boolean cancelled, String newText, Bounds bounds) {
                boolean realCancelled = cancelled;
                String realNewText = newText;

                if (!cancelled) {
                    String transformed = realTransformer.afterEdit(newText);
                    // When afterEdit returns null, the callback gets cancelled true with the
                    // untransformed text.
                    if (transformed == null) {
                        realCancelled = true;
                    } else {
                        realNewText = transformed;
                    }
                }

                onCommit.invoke(realCancelled, realNewText, bounds);
                return null;
            }
        };

        // Callback, text and startEmpty are set before attach, because attach shows textToEdit and
        // detach reads the other two.
        final TextInlineEditor editor = new TextInlineEditor(text);
        editor.onCommit = realCommit;
        editor.textToEdit = textToEdit;
        editor.startEmpty = startEmpty;

        editor.attach(text);
        return editor;
    }

    /**
     * No transformer is used and startEmpty stays false. The field starts with the raw text, and
     * the click position is stored on the editor.
     */
    public static TextInlineEditor edit(Text text,
        InlineEditor.Function3<Void, Boolean, String, Bounds> onCommit,
        double clickX, double clickY)
    {
        TextInlineEditor editor = new TextInlineEditor(text);
        editor.onCommit = onCommit;
        editor.clickX = clickX;
        editor.clickY = clickY;
        editor.textToEdit = text.getText();

        editor.attach(text);
        return editor;
    }

    /**
     * Starts true, so detach before any attach does nothing.
     */
    private boolean done = true;

    private void attach(Node node) {
        done = false;
        textBox.setText(textToEdit);
        font = editedText.getFont();
        textBox.setFont(font);

        // Overlay the text editor on top of the edited text
        double textBoxWidth = Math.max(80.0,(editedText.getBoundsInLocal().getWidth()*1.2));
        // Width is 1.2 times the text's width, but at least 80. Example: width 50 gives 80, and
        // width 200 gives 240. Height matches the text.
        textBox.resize(textBoxWidth, editedText.getBoundsInLocal().getHeight());
        textBox.getTransforms().clear();
        textBox.getTransforms().addAll(editedText.getTransforms());
        // A rotated text replaces the copied transforms with one Rotate about its bounds' centre.
        // Example: minX 10 and width 100 give pivotX 60.
        if (editedText.getRotate() != 0.0) {
            Bounds bounds = editedText.getBoundsInLocal();
            double pivotX = bounds.getMinX() + bounds.getWidth() / 2.;
            double pivotY = bounds.getMinY()+ bounds.getHeight() / 2.;

            textBox.getTransforms().clear();
            textBox.getTransforms().add(new Rotate(editedText.getRotate(), pivotX, pivotY));
        }
        // Top-left corner of the edited text in scene coordinates, used later to place the field.
        Point2D sceneBounds = editedText.localToScene(editedText.getBoundsInLocal().getMinX(), editedText.getBoundsInLocal().getMinY());
        if (editedText.getEffect() != null) {
            // If the effect cannot be copied, only a warning is printed and the field keeps no
            // effect.
            try {
                Object duplicate = Duplicator.duplicate(editedText.getEffect());
                if (duplicate instanceof Effect) {
                    textBox.setEffect((Effect) duplicate);
                }
            } catch (Throwable e) {
                System.out.println("Warning: Could not duplicate effect " + editedText.getEffect());
            }
        }

        Parent parent = editedText.getParent(); // My parent should always be a Parent
        // Climbs to the topmost ancestor, which is the end point for copying parent transforms.
        while (parent.getParent() != null) {
            parent = parent.getParent();
        }
        transformGroup = Utils.duplicateParentTransforms(editedText.getParent(), parent, true);
        ObservableList<Node> children = NodeSequence.getChildren(editedText.getScene());
        // The glass pane is added before the field or group, so those are drawn above it.
        children.add(glasspane);
        if (transformGroup != null) {
            // Follows the first child of each group down to the innermost one, which holds the
            // field.
            Group leaf = transformGroup;
            while (leaf.getChildren().size() > 0) {
                leaf = (Group)leaf.getChildren().get(0);
            }
            leaf.getChildren().add(textBox);
            children.add(transformGroup); // Add transform group, including text box, to scene

            // Converts the corner into the innermost group's space, so the field lands on the text
            // under the copied transforms.
            Point2D leafBounds = leaf.sceneToLocal(sceneBounds);
            textBox.setTranslateX(leafBounds.getX());
            textBox.setTranslateY(leafBounds.getY());
        } else {
            // Without a transform group, scene coordinates are the field's own, and the corner is
            // used as is.
            children.add(textBox); // Add text box to scene
            textBox.setTranslateX(sceneBounds.getX());
            textBox.setTranslateY(sceneBounds.getY());
        }

        // Hide the actual edited text, such that the text box overshadows it
        try {
            // Hiding falls back to visibility if setting opacity throws.
            editedText.setOpacity(0.0);
            usedOpacity = true;
        } catch (Throwable e) {
            editedText.setVisible(false);
            usedOpacity = false;
        }

        // Shared count of open editors; detach decrements it once.
        InlineEditor.editing++;

        textBox.requestFocus();
        if (startEmpty) {
            textBox.positionCaret(0);
        } else {
            textBox.positionCaret(0);
        }
    }

    /**
     * Converts the scene point to the text's local x, hit-tests at y 0, and moves the field's
     * caret to the resulting insertion index.
     */
    private void positionCaret(double sceneX, double sceneY, Text text) {
        double localX = text.sceneToLocal(sceneX, sceneY).getX();
        Point2D p = new Point2D(localX, 0);
        HitInfo hit = text.hitTest(p);
        int i = hit.getInsertionIndex();
        textBox.positionCaret(i);
    }

    private void detach(Boolean abort) {
        // Done is set before the callback and node removal, so any later trigger, such as the
        // focus loss caused by removal, returns here.
        if (done) {
            return;
        }
        done = true;
        InlineEditor.editing--;

        String newText = textBox.getText();
        
        // Drops only one space. Example: "abc " becomes "abc", and "ab  " becomes "ab ".
        if (startEmpty && newText.endsWith(" ")) {
            newText = newText.substring(0, newText.length()-1);
        }
        Bounds bounds = null;
        if (textBox.getSkin() instanceof InlineTextBoxSkin) {
            InlineTextBoxSkin textBoxSkin = (InlineTextBoxSkin)textBox.getSkin();
            final javafx.scene.text.Text textNode = textBoxSkin.getTextBoxText();
            bounds = textNode.getLayoutBounds();
        }
        // An empty field counts as cancelled. The callback runs while the original is still hidden
        // and the field is still in the scene.
        onCommit.invoke(abort || newText.length() == 0, newText, bounds);

        // Restore the opacity / visibility of the text
        if (usedOpacity) {
            editedText.setOpacity(1.0);
        } else {
            editedText.setVisible(true);
        }

        // I always put the node in either the top level scene or the transform group
        NodeSequence.getChildren(editedText.getScene()).remove(glasspane);
        // Removes the field from wherever attach put it: through the transform group, a parent
        // Group, or the scene itself.
        if (transformGroup != null) {
            NodeSequence.getChildren(transformGroup.getScene()).remove(transformGroup);
        } else if (textBox.getParent() instanceof Group) {
            ((Group)textBox.getParent()).getChildren().remove(textBox);
        } else {
            NodeSequence.getChildren(textBox.getScene()).remove(textBox);
        }
    }

    /**
     * Compares the field with the edited text's current text, not with the transformed starting
     * text.
     */
    public Boolean isModified() {
        String rawText = textBox.getText();
        if (startEmpty && rawText.trim().length() == 0) {
            return false;
        }
        return !rawText.equals(editedText.getText());
    }

    public void commit() {
        this.detach(false);
    }

    /**
     * Both commit and cancel do nothing once the editor has already detached.
     */
    public void cancel() {
        this.detach(true);
    }
}
