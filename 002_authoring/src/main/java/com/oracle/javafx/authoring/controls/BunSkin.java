/*
 * Renders a collapsible "bun" header as a JavaFX skin: a group holding a background, a focus
 * outline, an open/close arrow, a cog icon and a clipped label, plus a content node shown below
 * the header only while expanded. Shapes are built once in initBun and then kept in step with the
 * control through property listeners on width, height, text, focus and expansion. expand and
 * collapse add or remove the content, drive the OpenClose arrow and fire the control's callbacks.
 * A replacement event dispatcher offers key events to BunBehavior first, except keys that a
 * focused TextField should get.
 */
package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.TextInputControlBindings;
import com.oracle.javafx.authoring.util.Utils;
import com.sun.javafx.scene.control.behavior.KeyBinding;

import java.lang.ref.WeakReference;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventDispatchChain;
import javafx.event.EventDispatcher;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class BunSkin extends SkinBase<Bun> {

    /**
     * Created in the constructor from the same Bun; receives mouse presses on the header and gets
     * the first try at key events.
     */
    private final BunBehavior behavior;

    public BunBehavior getBehavior() {
        return behavior;
    }

    // certain key press events should not be processed by the key bindings, but by the text components.
    private boolean ignoreKeyEvent(KeyEvent ke) {
        // Returns true only when the scene's focus owner is a TextField and the key is SPACE,
        // ENTER or matches one of the text input key bindings, so such keys skip BunBehavior and
        // reach the text field.
        boolean ignore = false;
        if (getSkinnable().getScene().getFocusOwner() instanceof TextField) {
            boolean isTextAction = ke.getCode().equals(KeyCode.SPACE) || ke.getCode().equals(KeyCode.ENTER);
            if (!isTextAction) {
                List<KeyBinding> textBindings = TextInputControlBindings.getBindings();
                for (KeyBinding textBinding : textBindings) {
                    // A specificity above zero means the binding matches this event; the first
                    // match is enough.
                    if (textBinding.getSpecificity(null, ke) > 0) {
                        isTextAction = true;
                        break;
                    }
                }
            }
            if (isTextAction) {
                ignore = true;
            }
        }
        return ignore;
    }

    // lets the behavior handle key events before the default dispatcher
    private class BunSkinEventDispatcher implements EventDispatcher {

        /**
         * The control's previous dispatcher, captured when this object is built; every event the
         * behavior does not consume is passed on to it.
         */
        private final EventDispatcher dispatcher;

        BunSkinEventDispatcher() {
            dispatcher = getSkinnable().getEventDispatcher();
        }

        @Override
        public Event dispatchEvent(Event event, EventDispatchChain tail) {
            if (event instanceof KeyEvent && !ignoreKeyEvent((KeyEvent) event)) {
                return dispatchKeyEvent((KeyEvent) event, dispatcher, tail);
            } else {
                return dispatcher.dispatchEvent(event, tail);
            }
        }

    }
    private final BunSkinEventDispatcher dispatcher;

    /**
     * The forget flag and category flag are copied before BUN_FILL and initBun, because the fill,
     * the font choice and the reference below are all read while the shapes are built.
     */
    public BunSkin(Bun bun) {
        super(bun);
        behavior = new BunBehavior(bun);
        setForgetContent(bun.getForgetContent());
        setIsCategory(bun.getIsCategory());
        BUN_FILL = bun.getIsCategory() ? Style.COLOR_50 : Color.TRANSPARENT;
        // In forget mode the content node is kept only through this weak reference while
        // collapsed; in other modes the reference stays null.
        contentDisplayRef = isForgetChildren() ? new WeakReference<>(bunSkinSupport.contentDisplay) : null;
        initBun();
        body.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {
                getBehavior().mousePress(e);
            }
        });
        // The outline starts visible only if the control already has focus; after that, gaining
        // focus sets its opacity to 1 in the listener below.
        getFocusRect().setOpacity(bun.isFocused() ? 1.0 : 0.0);
        
        // make sure we are the right size
        bun.resize(bun.getWidth(), 16.0);
        // On any focus change the onFocused callback, if set, gets the new focus state.
        bun.focusedProperty().addListener(new InvalidationListener() {
            public void invalidated(Observable valueModel) {
                final boolean focused = getBun().isFocused();
                if (focused && getFocusRect().getOpacity() == 0) {
                    getFocusRect().setOpacity(focused ? 1.0 : 0.0);
                }
                if (getBun().getOnFocused() != null) {
                    getBun().getOnFocused().invoke(focused);
                }
            }
        });
        // Width changes resize expanded, resizable content to the new width.
        bun.widthProperty().addListener(new InvalidationListener() {
            public void invalidated(Observable valueModel) {
                resizeContent();
            }
        });
        
        dispatcher = new BunSkinEventDispatcher();
        getSkinnable().setEventDispatcher(dispatcher);
    }

    /**
     * Holds the content node, its measured height and the OpenClose arrow state shared by expand,
     * collapse and layout.
     */
    private BunSkinSupport bunSkinSupport = new BunSkinSupport();

    Node contentDisplay() {
        return bunSkinSupport.contentDisplay;
    }
    private boolean isCategory = false;
    /**
     * Category buns get Style.COLOR_50 as background fill; others get a transparent fill.
     */
    private final Color BUN_FILL;

    public boolean getIsCategory() {
        return isCategory;
    }

    public final void setIsCategory(boolean isCategory) {
        this.isCategory = isCategory;
    }

    private final Color BUN_STROKE = Color.TRANSPARENT;
    private final Font PLAIN_FONT = Style.SMALL_FONT;
    private final Font BOLD_FONT = Style.SMALL_BOLD_FONT;
    private Node body;
    private Text text;

    private Bun getBun() {
        return getSkinnable();
    }

    public Text getText() {
        return text;
    }

    public void setText(Text text) {
        this.text = text;
    }

    /**
     * When true, collapsing drops the strong reference to the content so it can be garbage
     * collected, and expanding reads it back from contentDisplayRef.
     */
    private boolean forgetContent;
    private ImageView cog;
    private WeakReference<Node> contentDisplayRef;
    private Shape focusRect;
    private Group group;

    private boolean isForgetChildren() {
        return forgetContent;
    }

    public final void setForgetContent(boolean forgetContent) {
        this.forgetContent = forgetContent;
    }

    /**
     * The cog sits flush right: x is the bun width minus COG_IMAGE_WIDTH, so a bun 200 wide puts
     * it at x 181, and the listener keeps that on resize. It starts fully transparent and is
     * visible only when the bun has actions.
     */
    ImageView createCog() {
        final ImageView imageView = new ImageView();
        imageView.setImage(CogMenu.COG_IMAGE);
        getBun().widthProperty().addListener(new InvalidationListener() {
            public void invalidated(Observable valueModel) {
                imageView.setX(getBun().getWidth() - CogMenu.COG_IMAGE_WIDTH);
            }
        });
        imageView.setX(getBun().getWidth() - CogMenu.COG_IMAGE_WIDTH);
        imageView.setY(2.0);
        imageView.setVisible(getBun().hasActions());
        imageView.setOpacity(0.0);
        imageView.setId("Cog Menu");
        return imageView;
    }

    /**
     * Starts at 100 by 16; its width follows the bun's width only when that width later changes.
     */
    Rectangle createBunBg() {
        final Rectangle rectangle = new Rectangle(100.0, 16.0);
        getBun().widthProperty().addListener(new InvalidationListener() {
            public void invalidated(Observable valueModel) {
                rectangle.setWidth(getBun().getWidth());
            }
        });
        rectangle.setArcWidth(7.0);
        rectangle.setArcHeight(7.0);
        rectangle.setSmooth(true);
        rectangle.setFill(BUN_FILL);
        rectangle.setStroke(BUN_STROKE);
        return rectangle;
    }
    
    /**
     * The outline is grown by FOCUS_SIZE (about 1.4) on every side less one pixel, so for a bun
     * 100 wide it starts at x about -0.4 and is about 101.8 wide. Width and height listeners keep
     * that margin.
     */
    protected Rectangle createFocus() {
        final Rectangle rectangle = new Rectangle(1.0 - BunSkinSupport.FOCUS_SIZE, 1.0 - BunSkinSupport.FOCUS_SIZE,
                getBun().getWidth() + 2 * BunSkinSupport.FOCUS_SIZE - 1,
                getBun().getHeight() + 2 * BunSkinSupport.FOCUS_SIZE - 1);
        getBun().widthProperty().addListener(new InvalidationListener() {
            public void invalidated(Observable valueModel) {
                rectangle.setWidth(getBun().getWidth() + 2 * BunSkinSupport.FOCUS_SIZE - 1);
            }
        });
        getBun().heightProperty().addListener(new InvalidationListener() {
            public void invalidated(Observable valueModel) {
                rectangle.setHeight(getBun().getHeight() + 2 * BunSkinSupport.FOCUS_SIZE - 1);
            }
        });
        rectangle.setId("bun-Focus");
        rectangle.setSmooth(true);
        // Expanded buns get arc 16; collapsed ones get CORNER_RADIUS plus FOCUS_SIZE, about 8.4,
        // and the listener below switches between them.
        final double size = getBun().isExpanded() ? 16.0 : BunSkinSupport.CORNER_RADIUS + BunSkinSupport.FOCUS_SIZE;
        rectangle.setArcWidth(size);
        rectangle.setArcHeight(size);
        
        getBun().expandedProperty().addListener(new InvalidationListener() {
            public void invalidated(Observable valueModel) {
                final double size = getBun().isExpanded() ? 16.0 : BunSkinSupport.CORNER_RADIUS + BunSkinSupport.FOCUS_SIZE;
                rectangle.setArcWidth(size);
                rectangle.setArcHeight(size);
            }
        });
        
        // The stroke color shows focus state, while opacity decides whether the outline is drawn
        // at all.
        rectangle.setStroke( getBun().isFocused() ? BunSkinSupport.FOCUS_FILL : Style.NONFOCUS_SELECTION_COLOR);
        getBun().focusedProperty().addListener(new InvalidationListener() {
            public void invalidated(Observable valueModel) {
                rectangle.setStroke( getBun().isFocused() ? BunSkinSupport.FOCUS_FILL : Style.NONFOCUS_SELECTION_COLOR);
            }
        });
        rectangle.setFill(Color.TRANSPARENT);
        rectangle.setStrokeWidth(BunSkinSupport.FOCUS_SIZE);
        rectangle.setOpacity(0.0);
        return rectangle;
    }

    Text createVisualText() {
        final Text unstyledText = new Text();
        // Category buns use the bold small font; the choice is made once, from isCategory as set
        // in the constructor.
        unstyledText.setFont(getIsCategory() ? BOLD_FONT : PLAIN_FONT);
        // Fixed position inside the header: x 25 and baseline y 12.
        unstyledText.setX(25.0);
        unstyledText.setY(12.0);
        unstyledText.setFill(BunSkinSupport.TEXT_COLOR);
        unstyledText.setText(getBun().getText());
        unstyledText.setSmooth(true);
        return unstyledText;
    }

    protected Text createText() {
        final Text unstyledText = createVisualText();
        getBun().textProperty().addListener(new InvalidationListener() {
            public void invalidated(Observable valueModel) {
                unstyledText.setText(getBun().getText());
            }
        });
        // When the bun has actions the clip leaves room for the cog, so a bun 200 wide clips its
        // label at 181; without actions the label may use the full width.
        int cogw = 0;
        if (getBun().hasActions()) {
            cogw = CogMenu.COG_IMAGE_WIDTH;
        }
        final Rectangle clip = new Rectangle(getBun().getWidth() - cogw, BunSkinSupport.BUN_HEIGHT);
        // The clip width is recomputed from width and hasActions only when the width changes.
        getBun().widthProperty().addListener(new InvalidationListener() {
            public void invalidated(Observable valueModel) {
                int cogw = 0;
                if (getBun().hasActions()) {
                    cogw = CogMenu.COG_IMAGE_WIDTH;
                }
                clip.setWidth(getBun().getWidth() - cogw);
            }
        });
        unstyledText.setClip(clip);
        return unstyledText;
    }

    protected Node createArrow() {
        Node arrow = OpenClose.newArrow();
        arrow.setLayoutX(9.0);
        arrow.setLayoutY(8.0);
        arrow.setId("arrow");
        return arrow;
    }

    /**
     * Uses the control's content or, if that is null, whatever its content maker returns for this
     * bun; with neither, an empty Group stands in with a recorded height of 2.
     */
    protected Node createContentDisplay() {
        Node content = getBun().getContent();
        if (content == null && getBun().getContentMaker() != null) {
            content = (Node) getBun().getContentMaker().invoke(getBun());
        }
        if (content == null) {
            bunSkinSupport.contentDisplayHeight = 2.0;
            content = new Group();
        } else {
            // A Pane is laid out first so that its bounds reflect its children before the height
            // is measured.
            if (content instanceof Pane) {
                Pane container = (Pane) content;
                container.layout();
            }
            // The measured height is truncated to an int; the content is moved down by BUN_HEIGHT
            // so it sits under the header.
            bunSkinSupport.contentDisplayHeight = (int) content.getBoundsInParent().getHeight();
            content.setTranslateY(BunSkinSupport.BUN_HEIGHT);
        }
        return content;
    }

    /**
     * The content must not be null, because its bounds are read directly.
     */
    public void setContentDisplay(Node content) {
        if (content instanceof VBox) {
            VBox vbox = (VBox) content;
            vbox.layout();
        }
        // Replaces the content in the skin's children; it is shown only while expanded.
        getChildren().remove(bunSkinSupport.contentDisplay);
        // Unlike createContentDisplay, this height is kept without truncation.
        bunSkinSupport.contentDisplayHeight = content.getBoundsInParent().getHeight();
        bunSkinSupport.contentDisplay = content;
        bunSkinSupport.contentDisplay.setTranslateY(BunSkinSupport.BUN_HEIGHT);
        // When collapsed, the new node is only stored and is shown by the next expand.
        if (getBun().isExpanded()) {
            displayContentDisplay();
        }
        getBun().requestLayout();
    }

    final Shape getFocusRect() {
        return focusRect;
    }

    private void setFocusRect(Shape focusRect) {
        this.focusRect = focusRect;
    }

    /**
     * Children of the header group are added in drawing order, so the background is at the bottom
     * and the label and cog are drawn above the outline and arrow. If the bun starts expanded, its
     * content is added to the skin before the header group.
     */
    private void initBun() {
        bunSkinSupport.openClose.arrow = createArrow();
        setText(createText());
        group = new Group();
        Shape shape = createFocus();
        setFocusRect(shape);
        group.getChildren().clear();
        group.getChildren().addAll(
                createBunBg(),
                shape
                );
        if (getBun().isExpanded()) {
            getChildren().add(bunSkinSupport.contentDisplay = createContentDisplay());
        }
        if (bunSkinSupport.openClose.arrow != null) {
            group.getChildren().add(bunSkinSupport.openClose.arrow);
        }
        group.getChildren().addAll(cog = createCog(), getText());
        getChildren().add(body = group);
    }

    /**
     * Does nothing if already expanded. Otherwise it marks the bun expanded, animates the arrow,
     * builds the content on first use, shows and sizes it, then calls onOpenClose with true and
     * the animate flag.
     */
    public void expand(boolean animate) {
        if (!getBun().isExpanded()) {
            getBun().setExpanded(true);
            bunSkinSupport.openClose.expand(animate);
            if (bunSkinSupport.contentDisplay == null) {
                bunSkinSupport.contentDisplay = createContentDisplay();
            }
            displayContentDisplay();
            getBun().requestLayout();
            resizeContent();
            if (getBun().getOnOpenClose() != null) {
                getBun().getOnOpenClose().invoke(true, animate);
            }
        }
    }

    /**
     * In forget mode a cleared content field is refilled from the weak reference first. Index 1
     * puts the content after the first skin child, so at least one child must already be present.
     */
    protected void displayContentDisplay() {
        if (isForgetChildren() && bunSkinSupport.contentDisplay == null) {
            bunSkinSupport.contentDisplay = contentDisplayRef.get();
        }
        getChildren().add(1, bunSkinSupport.contentDisplay);
    }

    /**
     * In forget mode the weak reference is refreshed if it points at a different node, then the
     * strong field is cleared so only the weak reference remains.
     */
    protected void removeContentDisplay() {
        if (isForgetChildren() && contentDisplayRef != null && contentDisplayRef.get() != null && !contentDisplayRef.get().equals(bunSkinSupport.contentDisplay)) {
            contentDisplayRef = new WeakReference<>(bunSkinSupport.contentDisplay);
        }
        getChildren().remove(bunSkinSupport.contentDisplay);
        if (isForgetChildren()) {
            bunSkinSupport.contentDisplay = null;
        }
    }

    /**
     * Only expanded, resizable content is resized: it takes the bun's width and its own preferred
     * height for that width.
     */
    private void resizeContent() {
        if (getBun().isExpanded() && bunSkinSupport.contentDisplay.isResizable()) {
            bunSkinSupport.contentDisplay.resize(getBun().getWidth(), bunSkinSupport.contentDisplay.prefHeight(getBun().getWidth()));
        }
    }

    /**
     * The header group keeps its own place; only the content is sized, to the bun's width.
     */
    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        resizeContent();
    }

    /**
     * Does nothing if already collapsed; the onOpenClose callback always gets false for both
     * arguments, whatever animate was.
     */
    public void collapse(boolean animate) {
        if (getBun().isExpanded()) {
            getBun().setExpanded(false);
            bunSkinSupport.openClose.collapse(animate);
            removeContentDisplay();
            getBun().requestLayout();
            if (getBun().getOnOpenClose() != null) {
                getBun().getOnOpenClose().invoke(false, false);
            }
        }
    }

    /**
     * A single click counts when it lands in the left 20 pixels at or above the bun's height, and
     * a double click counts only outside that area: a single click at x 15 or a double click at x
     * 50 toggles, but a double click at x 15 does not.
     */
    public boolean isArrowClick(MouseEvent e) {
        final boolean onArrow = e.getX() <= 20.0 && e.getY() <= getBun().getHeight();
        return (e.getClickCount() == 1 && onArrow) || (e.getClickCount() == 2 && !onArrow);
    }

    /**
     * Since && binds tighter than ||, this is a press within the header height made with the
     * secondary button, or with control held when Utils.IS_MAC is set.
     */
    public boolean isCogClick(MouseEvent e) {
        return e.getY() <= BunSkinSupport.BUN_HEIGHT
                && (e.getButton().equals(MouseButton.SECONDARY) || Utils.IS_MAC && e.isControlDown());
    }

    @Override
    protected double computeMinWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        return 37;
    }

    @Override
    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        // Reports the bun's current width, so the preferred width follows whatever width the bun
        // already has.
        return getBun().getWidth();
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        // Only Pane content adds to the height: expanded with a Pane that prefers 100 gives 116;
        // any other content, or a collapsed bun, gives 16.
        return getBun().isExpanded() && bunSkinSupport.contentDisplay instanceof Pane
                ? BunSkinSupport.BUN_HEIGHT + ((Pane) bunSkinSupport.contentDisplay).prefHeight(width)
                : BunSkinSupport.BUN_HEIGHT;
    }

    @Override
    protected double computeMinHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        // Minimum and maximum both equal the preferred height, so a parent cannot stretch or
        // squeeze the bun vertically.
        return getSkinnable().prefHeight(0);
    }

    @Override
    protected double computeMaxHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return getSkinnable().prefHeight(0);
    }

    private Event dispatchKeyEvent(KeyEvent e, EventDispatcher dispatcher, EventDispatchChain tail) {
        // Returning null tells JavaFX the event was consumed when the behavior handled it;
        // otherwise the captured dispatcher continues the chain.
        if (getBehavior().actionForEvent(e)) {
            return null;
        } else {
            return dispatcher.dispatchEvent(e, tail);
        }
    }

}
