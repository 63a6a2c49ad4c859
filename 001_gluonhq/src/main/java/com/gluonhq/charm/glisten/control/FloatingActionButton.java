package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.animation.ShrinkExpandAnimation;
import com.gluonhq.charm.glisten.application.GlassPane;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;
import com.sun.javafx.beans.IDProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javafx.animation.Animation;
import javafx.animation.ParallelTransition;
import javafx.animation.Transition;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.transform.Transform;
import javafx.util.Duration;

/**
 * <p>{@link FloatingActionButton} represents a circular button that triggers the primary
 * action, or some action in a view that is capable to expand into a group of secondary actions
 * related to the primary action or elevate in front of the rest of the view content to increase
 * the visibility.</p>
 * One or multiple instances of {@link FloatingActionButton} can be created with text and actions.
 * Then one of them must be registered as primary and optionally there is the possibility to
 * register others as secondary, related to the primary.
 * The class of {@link FloatingActionButton} provides a pre-defined set of {@link Function}s
 * to position the primary button.
 * Can be also defined a custom {@link Function} to position the primary button. The arrange of the
 * secondary buttons can be defined then by setting {@link Side} pre-defined values.
 * <pre>
 * FloatingActionButton primary = new FloatingActionButton("Primary Action", e -> {
 * });
 * primary.setFloatingActionButtonHandler(FloatingActionButton.BOTTOM_RIGHT.andThen(b -> {
 *         return new Point2D(b.getX(), b.getY() - 100);
 *     }));
 * primary.show();
 * FloatingActionButton sec1 = new FloatingActionButton("Secondary Action 1", e -> {
 * });
 * sec1.attachTo(primary, Side.LEFT);
 * FloatingActionButton sec2 = new FloatingActionButton("Secondary Action 2", e -> {
 * });
 * sec2.attachTo(primary, Side.TOP);
 * </pre>
 */
@IDProperty("id")
public class FloatingActionButton {

    private final Button button;

    private FabLayer layer;

    private Side side;

    private Function<FloatingActionButton, Point2D> positioner;

    private boolean animate;

    /**
     * Shared by every instance. Once a node is attached, all built-in positioners place buttons
     * relative to it instead of the glass pane.
     */
    private static Node anchor;
    /**
     * Scene offset of the anchor, read by the listener in computePosition. It stays zero until the
     * anchor's scene changes after attachTo.
     */
    private static Point2D anchorOffset = Point2D.ZERO;

    /**
     * A function for top-left positioning of the FAB button. Will place the button with
     * an offset from the top left of the view (24px, 24px), just below the AppBar area,
     * no matter the view has an AppBar or not.
     */
    public static final Function<FloatingActionButton, Point2D> TOP_LEFT = b -> {
        // With no anchor, the button sits 24 px from the left and 24 px below the AppBar's height.
        AppBar appBar = MobileApplication.getInstance().getAppBar();
        Button button = b.button;
        return anchor != null ?
            computePosition(button, Placement.TOP_LEFT) :
            new Point2D(24, 24 + appBar.getHeight());
    };

    /**
     * A function for top-right positioning of the FAB button. Will place the button with
     * an offset from the top right of the view (-24px, 24px), just below the AppBar area,
     * no matter the view has an AppBar or not.
     */
    public static final Function<FloatingActionButton, Point2D> TOP_RIGHT = b -> {
        GlassPane glassPane = MobileApplication.getInstance().getGlassPane();
        AppBar appBar = MobileApplication.getInstance().getAppBar();
        final double gw = glassPane.getWidth();
        final Button button = b.button;
        final double width = button.prefWidth(-1);
        return anchor != null ?
            computePosition(button, Placement.TOP_RIGHT) :
            new Point2D(gw - width - 24, 24 + appBar.getHeight());
    };

    /**
     * A function for bottom-left positioning of the FAB button. Will place the button with
     * an offset from the bottom left of the view (24px, -24px).
     */
    public static final Function<FloatingActionButton, Point2D> BOTTOM_LEFT = b -> {
        GlassPane glassPane = MobileApplication.getInstance().getGlassPane();
        final double gh = glassPane.getHeight();
        final Button button = b.button;
        final double width = button.prefWidth(-1);
        final double height = button.prefHeight(width);
        return anchor != null ?
            computePosition(button, Placement.BOTTOM_LEFT) :
            new Point2D(24, gh - height - 24);
    };

    /**
     * A function for bottom-center positioning of the FAB button. Will place the button with
     * an offset from the bottom center of the view (0px, -24px).
     */
    public static final Function<FloatingActionButton, Point2D> BOTTOM_CENTER = b -> {
        GlassPane glassPane = MobileApplication.getInstance().getGlassPane();
        final double gw = glassPane.getWidth();
        final double gh = glassPane.getHeight();
        final Button button = b.button;
        final double width = button.prefWidth(-1);
        final double height = button.prefHeight(width);
        return anchor != null ?
            computePosition(button, Placement.BOTTOM_CENTER) :
            new Point2D(gw / 2 - width / 2, gh - height - 24);
    };

    /**
     * A function for bottom-right positioning of the FAB button. Will place the button with
     * an offset from the bottom right of the view (-24px, -24px).
     */
    public static final Function<FloatingActionButton, Point2D> BOTTOM_RIGHT = b -> {
        GlassPane glassPane = MobileApplication.getInstance().getGlassPane();
        // With no anchor, a 400x700 glass pane and a 56x56 button give (400-56-24, 700-56-24) =
        // (320, 620).
        final double gw = glassPane.getWidth();
        final double gh = glassPane.getHeight();
        final Button button = b.button;
        final double width = button.prefWidth(-1);
        final double height = button.prefHeight(width);
        return anchor != null ?
            computePosition(button, Placement.BOTTOM_RIGHT) :
            new Point2D(gw - width - 24, gh - height - 24);
    };

    /**
     * Defines a node where FloatingActionButtons can be attached to relative to
     * a specific coordinate within the node.
     *
     * @param node The anchor node
     */
    public static final void attachTo(Node node) {
        anchor = node;
        // The offset is recorded only when the node's scene changes, not on later moves inside the
        // scene.
        node.sceneProperty().addListener((o, ov, nv) -> {
            anchorOffset = new Point2D(node.getLocalToSceneTransform().getTx(),
                node.getLocalToSceneTransform().getTy());
        });
    }

    /**
     * Creates a FloatingActionButton instance with no parameters. The
     * action handler or icon must be set with the setters/getters.
     */
    public FloatingActionButton() {
        // Default placement. animate starts true, but the first layout still places the buttons
        // directly because layoutPending starts true.
        this.positioner = BOTTOM_RIGHT;
        this.animate = true;
        this.button = new Button();
        this.button.getStyleClass().addAll("round", "action", "icon-text", "fab");
        // These are bound, so text and handler must be changed through this class. Setting them on
        // the button itself throws while the binding holds.
        this.button.onActionProperty().bind(onActionProperty());
        this.button.setText(getText());
        this.button.textProperty().bind(textProperty());
    }

    /**
     * Creates a FloatingActionButton instance, by defining an icon as
     * text and an handler with an action
     * @param text An icon defined as String
     * @param onAction The handler that manages a click
     */
    public FloatingActionButton(final String text, final EventHandler<ActionEvent> onAction) {
        this();
        // Null or empty text keeps the default icon text, and a null handler leaves none.
        if (text != null && !text.isEmpty()) {
            setText(text);
        }
        if (onAction != null) {
            setOnAction(onAction);
        }
    }

    /**
     * The String that is set as a text of the button.
     */
    private final StringProperty text = new SimpleStringProperty(this, "text", MaterialDesignIcon.ADD.text);

    /**
     * Returns the String Property of the text.
     * @return The {@link StringProperty}
     */
    public final StringProperty textProperty() {
        return text;
    }
    /**
     * Returns the String defined as a text of the FloatingActionButton button.
     *
     * @return The String defined as a text
     */
    public final String getText() {
        return text.get();
    }

    /**
     * Defines the String as a text of the FloatingActionButton button. Usually set
     * to an icon text from the {@link MaterialDesignIcon} enum.
     * @param text A String as a text of the FloatingActionButton button
     */
    public final void setText(final String text) {
        this.text.set(text);
    }

    /**
     * The EventHandler that will be invoked when the button is
     * activated.
     * @see EventHandler
     */
    private final ObjectProperty<EventHandler<ActionEvent>> onAction = new SimpleObjectProperty<>(this, "onAction");

    public final ObjectProperty<EventHandler<ActionEvent>> onActionProperty() {
        return onAction;
    }
    /**
     * Returns the EventHandler that handle the button when activated.
     * @return The {@link EventHandler}
     */
    public final EventHandler<ActionEvent> getOnAction() {
        return onAction.get();
    }

    /**
     * Defines an EventHandler to handle the button when activated.
     * @param onAction The {@link EventHandler}
     */
    public final void setOnAction(EventHandler<ActionEvent> onAction) {
        this.onAction.set(onAction);
    }

    /**
     * A ReadOnlyBooleanWrapper to notify about the lifecycle of the Button regarding
     * its showing status.
     */
    private final ReadOnlyBooleanWrapper showing = new ReadOnlyBooleanWrapper(this, "showing");
    /**
     * Defines if a FloatingActionButton is visible. Show a button is equals to put
     * everything in place and run transitions if any.
     */
    public void show() {
        // The layer is created on first use. A button attached as a secondary already shares its
        // primary's layer, so none is created for it here.
        if (layer == null) {
            createLayer();
        }
        showing.set(true);
        layer.show();
    }

    /**
     * Defines if a FloatingActionButton is not visible. Hide a button is equals to destroy
     * everything in place and run transitions if any.
     */
    public void hide() {
        // Before the first show there is no layer, so only the flag changes.
        showing.set(false);
        if (layer != null) {
            layer.hide();
        }
    }

    /**
     * A ReadOnlyProperty that defines a showing status of the Button, when is displayed
     * in its layer
     * @return The {@link ReadOnlyBooleanProperty}
     */
    public final ReadOnlyBooleanProperty showingProperty() {
        return showing.getReadOnlyProperty();
    }
    /**
     * Returns the status of the Button showing status, if is displayed in the layer or not.
     * @return True if is showing in the layer, otherwise false.
     */
    public final boolean isShowing() {
        return showing.get();
    }

    /**
     * An identificator for the FloatingActionButton instance to differentiate it between others.
     */
    private final StringProperty id = new SimpleStringProperty();

    /**
     * Returns the String Property of the id.
     * @return The {@link StringProperty}
     */
    public final StringProperty idProperty() {
        return id;
    }

    /**
     * Defines a String as an id of the FloatingActionButton.
     * @param id The id of the FloatingActionButton defined as a String
     */
    public final void setId(String id) {
        this.id.setValue(id);
    }

    /**
     * Returns the id of the FloatingActionButton that is defined as a String.
     * @return The id defined as a String
     */
    public final String getId() {
        return id.get();
    }

    /**
     * Defines a {@link Function} as a position of the FloatingActionButton instance. There
     * are defined some pre-defined functions in the FloatingActionButton, or a custom function
     * can be defined by the user.
     * <p>
     * For example we define a custom Function like that:
     * </p>
     * <pre>
     * primaryButton.setFloatingActionButtonHandler(FloatingActionButton.BOTTOM_RIGHT.andThen(p -> {
     *     return new Point2D(p.getX(), p.getY() - 100);
     * }));
     * </pre>
     * @param positioner The {@link Function} that defines a position
     */
    public final void setFloatingActionButtonHandler(Function<FloatingActionButton, Point2D> positioner) {
        // Sliding is armed only when one non-null positioner replaces another. With a null
        // positioner, layoutChildren skips positioning altogether.
        if (this.positioner != null && positioner != null) {
            this.animate = true;
        }
        this.positioner = positioner;
        // Creates the layer if needed and forces a layout pass so the new position takes effect.
        if (layer == null) {
            createLayer();
        }
        layer.requestLayout();
    }

    /**
     * Defines a FloatingActionButton instance as a related secondary button
     * to a primary. The position of the secondary button can be defined by
     * defining a {@link Side}. Some pre-defined values of sides can be used
     * from the Side enum.
     * @param primaryFAB The primary FloatingActionButton referenced.
     * @param pos The position defined as {@link Side}
     */
    public final void attachTo(final FloatingActionButton primaryFAB, final Side pos) {
        // Shares the primary's layer, where child 0 is the primary and child 1 is this button. The
        // side is stored on the primary because the layer's layoutChildren reads owner.side.
        if (primaryFAB.layer == null) {
            primaryFAB.createLayer();
        }
        layer = primaryFAB.layer;
        primaryFAB.side = pos;
        // A layer holds at most two buttons, so each primary takes one secondary. A further attach
        // throws.
        if (layer.getChildren().size() > 1) {
            throw new IllegalStateException(
                "Cannot attach more than 2 FloatingActionButton to a layer");
        }
        layer.getChildren().add(button);
    }

    /**
     * A FloatingActionButton instance can be displayed on a {@link View} defining
     * lifecycle end points by when it must appear/disappear from the view.
     * @param view The {@link View} that the current FloatingActionButton belongs.
     */
    public final void showOn(View view) {
        // Each call adds another pair of handlers, so calling it twice for one view runs show and
        // hide twice per event.
        view.addEventHandler(LifecycleEvent.SHOWN,  evt -> show());
        view.addEventHandler(LifecycleEvent.HIDING, evt -> hide());
    }

    /**
     * Returns the ObservableList of the style classes.
     *
     * @return The ObservableList of the style classes.
     */
    public final ObservableList<String> getStyleClass() {
        return button.getStyleClass();
    }

    /**
     * The primary is always child 0 of its layer, and layoutChildren and placeButtons rely on this
     * order.
     */
    private void createLayer() {
        layer = new FabLayer();
        layer.getChildren().add(button);
    }

    /**
     * Places the button so its vertical centre sits on the anchor's top or bottom edge. For
     * TOP_RIGHT, an anchor 300 wide at layoutX 10 and a 56x56 button give x = 300+10-56-24 = 230
     * and y = layoutY-28.
     */
    private static Point2D computePosition(Node button, int position) {
        final double h = anchor.getLayoutBounds().getHeight();
        final double w = anchor.getLayoutBounds().getWidth();
        final double ax = anchor.getLayoutX();
        final double ay = anchor.getLayoutY();
        final double width = button.prefWidth(-1);
        final double height = button.prefHeight(width);
        // Follows later anchor moves by translating the button by the anchor's scene position,
        // minus its layout position and the recorded offset. Each call replaces the listener it
        // added before.
        ChangeListener<Transform> listener = (o, ov, nv) -> {
            button.setTranslateX(nv.getTx() - ax - anchorOffset.getX());
            button.setTranslateY(nv.getTy() - ay - anchorOffset.getY());
        };
        @SuppressWarnings("unchecked")
        ChangeListener<Transform> previous =
            (ChangeListener<Transform>) button.getProperties().put("fab-anchor-listener", listener);
        if (previous != null) {
            anchor.localToSceneTransformProperty().removeListener(previous);
        }
        anchor.localToSceneTransformProperty().addListener(listener);
        if (position == Placement.TOP_LEFT) {
            return new Point2D(ax + 24, ay - height / 2);
        } else if (position == Placement.TOP_RIGHT) {
            return new Point2D(w + ax - width - 24, ay - height / 2);
        } else if (position == Placement.BOTTOM_LEFT) {
            return new Point2D(ax + 24, ay + h - height / 2);
        } else if (position == Placement.BOTTOM_CENTER) {
            return new Point2D(ax + w / 2 - width / 2, ay + h - height / 2);
        } else {
            return new Point2D(w + ax - width - 24, ay + h - height / 2);
        }

    }

    private static final class Placement {
        public static final int TOP_LEFT      = 1;
        public static final int TOP_RIGHT     = 2;
        public static final int BOTTOM_LEFT   = 3;
        public static final int BOTTOM_CENTER = 4;
        public static final int BOTTOM_RIGHT  = 5;
    }

    public static final String STYLE_CLASS_MINI = "mini";

    /**
     * The layer displays the FloatingActionButton components and provides the positioning
     * functionality.
     */
    final class FabLayer extends Layer {

        private FloatingActionButton owner;
        private Map<Button, Displacement> displacements;
        private FabLayer.MoveTransition moveAnimation;
        private boolean layoutPending;
        private Transition showTransition2;

        FabLayer() {
            super();
            owner = FloatingActionButton.this;
            this.displacements = new HashMap<>();
            this.moveAnimation = new FabLayer.MoveTransition(displacements);
            this.layoutPending = true;
            this.setAutoHide(false); // show/hide is bound to the same as the owner
            this.setShowTransitionFactory(layer -> {
                // Runs one expand animation per child in parallel. It is kept in showTransition2
                // so layoutChildren leaves the buttons alone while it runs.
                final ParallelTransition seqTransition = new ParallelTransition();
                for (Node node : layer.getChildren()) {
                    final ShrinkExpandAnimation anim = new ShrinkExpandAnimation(node, true);
                    seqTransition.getChildren().add(anim);
                }
                showTransition2 = seqTransition;
                return seqTransition;
            });
            this.setHideTransitionFactory(layer -> {
                final ParallelTransition seqTransition = new ParallelTransition();
                for (Node node : layer.getChildren()) {
                    // Bounds are captured before shrinking so they can be restored afterwards, and
                    // the next show then expands from the real size.
                    final double width = node.getLayoutBounds().getWidth();
                    final double height = node.getLayoutBounds().getHeight();
                    final double layoutX = node.getLayoutX();
                    final double layoutY = node.getLayoutY();
                    ShrinkExpandAnimation anim = new ShrinkExpandAnimation(node, false);
                    // Restore the original bounds once the animation ends
                    anim.setOnFinished(e ->
                        node.resizeRelocate(layoutX, layoutY, width, height));
                    seqTransition.getChildren().add(anim);
                }
                // After hiding, the next layout places the buttons directly instead of sliding
                // them from stale positions.
                seqTransition.setOnFinished(e -> layoutPending = true);
                return seqTransition;
            });
        }

        @Override public final void layoutChildren() {
            if (owner.positioner != null) {
                Point2D position = owner.positioner.apply(owner);
                double width1 = owner.button.prefWidth(-1);
                double height1 = owner.button.prefHeight(width1);
                Size size1 = new Size(width1, height1);
                double width2 = -1, height2 = -1;
                Size size2 = size1;
                Point2D position2 = position;
                // The secondary is positioned only while the primary is visible. Otherwise the
                // secondary falls back to the primary's position and size.
                if (getChildren().size() > 1 && getChildren().get(0).isVisible()) {
                    Node sideNode = getChildren().get(1);
                    // A width of -1 means no constraint, and the resulting width feeds prefHeight.
                    width2 = sideNode.prefWidth(width2);
                    height2 = sideNode.prefHeight(width2);
                    size2 = new Size(width2, height2);
                    // The side defaults to TOP when none was given.
                    Side ori = owner.side == null ? Side.TOP : owner.side;
                    position2 = getSidePosition(position, size1, size2, ori);
                }
                // There are three cases. The first layout after creation or after a hide places
                // the buttons directly. An armed positioner change slides both buttons over 250
                // ms. Otherwise the buttons are re-placed only when no show or move animation is
                // running, so a layout pass does not cut an animation short.
                if (layoutPending) {
                    placeButtons(position, size1, position2, size2);
                    layoutPending = false;
                } else if (owner.animate && moveAnimation.getStatus() != Animation.Status.RUNNING) {
                    // This is the same map the move transition reads, so it is refilled before
                    // playFromStart.
                    displacements.clear();
                    Displacement d = new Displacement(owner.button, position);
                    displacements.put(owner.button, d);
                    if (getChildren().size() > 1) {
                        final Button other = (Button) getChildren().get(1);
                        Displacement d2 = new Displacement(other, position2);
                        displacements.put(other, d2);
                    }
                    // Cleared so that later layout passes do not restart the slide.
                    owner.animate = false;
                    moveAnimation.playFromStart();
                } else if (showTransition2.getStatus() != Animation.Status.RUNNING &&
                    moveAnimation.getStatus() != Animation.Status.RUNNING) {
                    placeButtons(position, size1, position2, size2);
                }
            }
            super.layoutChildren();
        }

        // Computes the position of the secondary button on the given side of the primary one,
        // adding a gap that depends on the size difference between both buttons.
        private Point2D getSidePosition(Point2D position, Size size1, Size size2, Side side) {
            // For example, a 56x56 primary and a 40x40 secondary on TOP give dx = dy = 16 and maxH
            // = 56. The margin drops to 0, so the secondary sits at (x+8, y-56) and ends 16 above
            // the primary. With the sizes swapped, the 12 px margin stays and the gap is 12.
            double dx = size1.getWidth2() - size2.getWidth2();
            double dy = size1.getHeight2() - size2.getHeight2();
            double maxW = Math.max(size1.getWidth2(), size2.getWidth2());
            double maxH = Math.max(size1.getHeight2(), size2.getHeight2());
            double margin1 = 12;
            double margin2 = 12;
            // Half the size difference centres the secondary against the primary on the cross
            // axis.
            if (side == Side.BOTTOM) {
                if (dy < 0) {
                    margin2 = 0;
                }
                return new Point2D(position.getX() + dx / 2, position.getY() + maxH + margin2);
            } else if (side == Side.LEFT) {
                if (dx > 0) {
                    margin1 = 0;
                }
                return new Point2D(position.getX() - maxW - margin1, position.getY() + dy / 2);
            } else if (side == Side.RIGHT) {
                if (dx < 0) {
                    margin1 = 0;
                }
                return new Point2D(position.getX() + maxW + margin1, position.getY() + dy / 2);
            } else {
                if (dy > 0) {
                    margin2 = 0;
                }
                return new Point2D(position.getX() + dx / 2, position.getY() - maxH - margin2);
            }
        }

        private void placeButtons(Point2D pos1, Size size1, Point2D pos2, Size size2) {
            owner.button.resizeRelocate(pos1.getX(), pos1.getY(),
                size1.getWidth2(), size1.getHeight2());
            if (getChildren().size() > 1) {
                final Node other = getChildren().get(1);
                other.resizeRelocate(pos2.getX(), pos2.getY(),
                    size2.getWidth2(), size2.getHeight2());
            }
        }

        /**
         * The start is read from the current layout position when the slide begins. For example, a
         * start y of 600 and an end y of 500 give deltaY -100 and a y of 550 at frac 0.5.
         */
        final class Displacement {
            final double startX, deltaX, startY, deltaY;

            Displacement(final Node node, final Point2D endPoint) {
                startX = node.getLayoutX();
                startY = node.getLayoutY();
                deltaX = endPoint.getX() - startX;
                deltaY = endPoint.getY() - startY;
            }
        }

        final class Size {
            private double width2;
            private double height2;

            Size(double width2, double height2) {
                this.width2 = width2;
                this.height2 = height2;
            }

            final double getWidth2() {
                return width2;
            }

            final double getHeight2() {
                return height2;
            }
        }

        final class MoveTransition extends Transition {
            private Map<Button, Displacement> targets;

            MoveTransition(final Map<Button, Displacement> targets) {
                this.targets = targets;
                // A single 250 ms pass, in which frac from the transition's interpolator moves
                // each button from its start towards start plus delta.
                setCycleDuration(Duration.millis(250));
                setCycleCount(1);
            }

            @Override protected final void interpolate(double frac) {
                for (Map.Entry<Button, Displacement> entry : targets.entrySet()) {
                    final Button node = entry.getKey();
                    final Displacement d = entry.getValue();
                    node.setLayoutX(d.startX + (frac * d.deltaX));
                    node.setLayoutY(d.startY + (frac * d.deltaY));
                }
            }
        }
    }
}
