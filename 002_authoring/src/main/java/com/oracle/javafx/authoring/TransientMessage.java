package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.util.Utils;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.effect.Effect;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.HLineTo;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.VLineTo;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Duration;

/**
 * This class is used to show a single-line message in the work area, on a filled background with a folded corner.
 * Multiple messages can be shown at the same time, offset vertically from one another.  A new message starts
 * hidden above its position, slides down into view, remains visible for a period of time and then slides back
 * out again.  At that point it is removed from the scene, so there should be no memory leak.
 */
public class TransientMessage {
    /**
     * One piece of a message line. The node field is set by show only for messages that have a
     * click action, and it is used to hit-test clicks.
     */
    public static class Message {
        private Color color;
        private String text;
        private Node node;

        public Color getColor() {
            return color;
        }

        public void setColor(Color color) {
            this.color = color;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * A message piece that is drawn in the link colour and underlined, and runs onClick when its
     * text is clicked.
     */
    public static class Link extends Message {
        private Runnable onClick;

        public Runnable getOnClick() {
            return onClick;
        }

        public void setOnClick(Runnable onClick) {
            this.onClick = onClick;
        }
    }

    // The list of active messages in the work area, which is maintained in order to stagger the messages vertically.
    private static ObservableList<TransientMessage> active = FXCollections.observableArrayList();

    /**
     * The pieces of the line, laid out left to right in list order.
     */
    private ObservableList<Message> messages;

    public ObservableList<Message> getMessages() {
        return messages;
    }

    public void setMessages(ObservableList<Message> messages) {
        this.messages = messages;
    }

    private Paint textColor = Style.MESSAGE_FG;

    public Paint getTextColor() {
        return textColor;
    }

    public void setTextColor(Paint textColor) {
        this.textColor = textColor;
    }

    private Paint linkColor = Style.MESSAGE_LINK_COLOR;

    public Paint getLinkColor() {
        return linkColor;
    }

    public void setLinkColor(Paint linkColor) {
        this.linkColor = linkColor;
    }

    private Font textFont = Style.MESSAGE_FONT;

    public Font getTextFont() {
        return textFont;
    }

    public void setTextFont(Font textFont) {
        this.textFont = textFont;
    }

    private Paint fill = Style.MESSAGE_BG_FILL;

    public Paint getFill() {
        return fill;
    }

    public void setFill(Paint fill) {
        this.fill = fill;
    }

    private Paint stroke = Style.MESSAGE_BG_STROKE;

    public Paint getStroke() {
        return stroke;
    }

    public void setStroke(Paint stroke) {
        this.stroke = stroke;
    }

    private Paint cornerFill = Style.MESSAGE_CORNER_FILL;

    public Paint getCornerFill() {
        return cornerFill;
    }

    public void setCornerFill(Paint cornerFill) {
        this.cornerFill = cornerFill;
    }

    private Paint cornerStroke = Style.MESSAGE_CORNER_STROKE;

    public Paint getCornerStroke() {
        return cornerStroke;
    }

    public void setCornerStroke(Paint cornerStroke) {
        this.cornerStroke = cornerStroke;
    }

    private Effect cornerEffect = Style.MESSAGE_CORNER_EFFECT;

    public Effect getCornerEffect() {
        return cornerEffect;
    }

    public void setCornerEffect(Effect cornerEffect) {
        this.cornerEffect = cornerEffect;
    }

    private Effect effect = Style.MESSAGE_EFFECT;

    public Effect getEffect() {
        return effect;
    }

    public void setEffect(Effect effect) {
        this.effect = effect;
    }

    private int strokeWidth = 2;

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * How long the message stays fully shown before it slides out; speed is added to it for the
     * final keyframe.
     */
    private Duration duration = Duration.millis(5000);

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    private boolean centerX = true;

    public boolean getCenterX() {
        return centerX;
    }

    public void setCenterX(boolean centerX) {
        this.centerX = centerX;
    }

    private boolean centerY = true;

    private double x;

    private double y;

    public boolean getCenterY() {
        return centerY;
    }

    public void setCenterY(boolean centerY) {
        this.centerY = centerY;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    private int radius = 10;

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * Time taken to slide in, and again to slide out.
     */
    private Duration speed = Duration.millis(500);

    public Duration getSpeed() {
        return speed;
    }

    public void setSpeed(Duration speed) {
        this.speed = speed;
    }

    /**
     * Replaceable messages are ignored when later messages choose their vertical stacking
     * position.
     */
    private boolean replaceable = false;

    private Runnable doneAction;

    private Node background;

    public boolean getReplaceable() {
        return replaceable;
    }

    public void setReplaceable(boolean replaceable) {
        this.replaceable = replaceable;
    }

    public Runnable getDoneAction() {
        return doneAction;
    }

    public void setDoneAction(Runnable doneAction) {
        this.doneAction = doneAction;
    }

    private static final int TEXT_X_PADDING = 0;
    private static final int TEXT_Y_PADDING = 3;

    public void show(final Scene scene) {
        double width;
        double height;

        final Font font = getTextFont();

        double x = 0;
        final ObservableList<Node> textItems = FXCollections.<Node>observableArrayList();
        for (Message message : getMessages()) {
            // Only single-line text is allowed; a newline throws, and null text fails here with a
            // NullPointerException.
            if (message.text.indexOf("\n") != -1) {
                throw new AssertionError("WorkArea.showMessage should only be used for single-line messages");
            }

            Runnable onClick = message instanceof Link ? ((Link) message).getOnClick() : null;

            // Colour precedence: the message's own colour, then the link colour if it has a click
            // action, then the default text colour.
            Paint color = message.getColor() != null ? message.getColor() : onClick != null ? getLinkColor() : getTextColor();

            Text label;
            Line underline;
            label = new Text();
            label.setText(message.getText());
            label.setFont(font);
            label.setFill(color);
            textItems.add(label);

            // Pieces are placed side by side; x accumulates the widths of the earlier pieces.
            label.setTranslateX(x);
            Bounds bounds = label.getLayoutBounds();

            if (onClick != null) {

                // Create the underline
                double y = 1;
                double beginX = label.getTranslateX();
                double endX = beginX + bounds.getWidth();

                // A line at y = 1, which is just below the text baseline, spanning the label's
                // width.
                underline = new Line(beginX, y, endX, y);
                underline.setStroke(color);

                // Add it just below the text
                textItems.add(underline);

                // Track the label so that the click handling works
                message.node = label;
            }

            width = bounds.getWidth();
            x += width;

        }

        Group textGroup = new Group();
        textGroup.getChildren().clear();
        textGroup.getChildren().addAll(textItems);
        Bounds textBounds = textGroup.getLayoutBounds();
        width = textBounds.getWidth() + TEXT_X_PADDING;
        height = textBounds.getHeight() + 2 * TEXT_Y_PADDING;
        // Moves the text so its top sits at TEXT_Y_PADDING + 2 below the group's origin, whatever
        // the font's ascent is.
        textGroup.setTranslateY(-textBounds.getMinY() + TEXT_Y_PADDING + 2);

        Node corner = null;
        // Adds one height of margin on each side; the text is shifted right by height. For
        // example, 100 px of text that is 20 px high gives a width of 140 with the text starting
        // at x = 20.
        width += 2 * height;

        // Background
        background = new Path();
        ((Path) background).getElements().clear();
        ((Path) background).getElements().addAll(
                new MoveTo(0, 0),
                new HLineTo(width),
                new VLineTo(height - getRadius()),
                new LineTo(width - getRadius(), height),
                new HLineTo(0),
                new VLineTo(0));
        ((Path) background).setFill(getFill());
        ((Path) background).setStroke(getStroke());
        ((Path) background).setStrokeWidth(getStrokeWidth());
        // The background takes mouse input, which allows the group's click handler below to
        // receive clicks.
        Utils.setBlocksMouse(background, true);

        // The triangle that fills the bottom-right corner cut from the background, drawn as a
        // fold.
        corner = new Path();
        ((Path) corner).getElements().clear();
        ((Path) corner).getElements().addAll(
                new MoveTo(width - getRadius(), height - getRadius()),
                new HLineTo(width),
                new LineTo(width - getRadius(), height),
                new VLineTo(height - getRadius()));
        ((Path) corner).setFill(getCornerFill());
        ((Path) corner).setStroke(getCornerStroke());
        corner.setEffect(getCornerEffect());
        Utils.setBlocksMouse(corner, true);
        textGroup.setTranslateX(height);

        background.setEffect(getEffect());

        Group group = new Group();
        group.getChildren().clear();
        group.getChildren().addAll(background, corner, textGroup);

        Group shiftGroup = group;
        // Compute the bounds so that we can clip the content.  This prevents scrolling off the end.
        Bounds bounds = group.localToScene(group.getBoundsInLocal());

        // Compute the clip from the bounds of the group.
        Rectangle clip = new Rectangle(0, 0, bounds.getWidth(), bounds.getHeight());
        clip.setFill(Color.RED);

        group = new Group();
        group.getChildren().clear();
        group.getChildren().addAll(shiftGroup);
        // The clip is sized to the content, so while shiftGroup has a negative translateY during
        // the slide it is hidden rather than drawn above the message.
        group.setClip(clip);

        // Clicks on the background or the text bubble up to the enclosing group, so each link's
        // label bounds are hit-tested in scene coordinates.
        shiftGroup.setOnMouseClicked(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent e) {
                for (Message message : getMessages()) {
                    // Only links track a node
                    if (message.node == null) {
                        continue;
                    }
                    Bounds messageBounds = message.node.localToScene(message.node.getLayoutBounds());
                    if (messageBounds.contains(e.getSceneX(), e.getSceneY())) {
                        if (message instanceof Link) {
                            ((Link) message).getOnClick().run();
                        }
                    }
                }
            }
        });

        // The message is centered horizontally on the scene unless disabled.
        if (getCenterX()) {
            // Math.max keeps the left edge on screen when the message is wider than the scene.
            group.setTranslateX(Math.max(0, (scene.getWidth() - width) / 2));
        } else {
            group.setTranslateX(getX());
        }

        // The message is centered vertically on the scene unless disabled.
        if (getCenterY()) {
            group.setTranslateY(Math.max(0, (scene.getHeight() - height) / 2));
        } else {
            group.setTranslateY(getY());
        }

        // After the message is positioned vertically, if another message is onscreen then move down.
        if (active.size() > 0) {
            // Starts from this message's own position and moves below the lowest bottom edge of
            // the other non-replaceable messages in the same scene.
            double max = group.getTranslateY();

            for (TransientMessage am : active) {
                Scene activeScene = am.background.getScene();
                if (!activeScene.equals(scene) || am.getReplaceable()) {
                    continue;
                }

                max = Math.max(max, am.background.localToScene(am.background.getLayoutBounds()).getMaxY());
            }

            group.setTranslateY(max);
        }

        // Add the group to the scene.
        NodeSequence.getChildren(scene).add(group);
        // Registered after being added to the scene, so messages shown later stack beneath this
        // one.
        active.add(this);

        // Get height after adding to the scene graph.
        bounds = group.localToScene(group.getBoundsInLocal());
        // Measured again once the group is attached to the scene; this height sets how far the
        // message slides.
        height = bounds.getHeight();

        Timeline timeline = new Timeline();
        timeline.setCycleCount(1);

        // The initial value is completely hidden (above the visible part of the clip).
        ObservableList<KeyValue> initialValues = FXCollections.<KeyValue>observableArrayList();
        // Starting at -height puts the content fully above the visible clip.
        initialValues.add(new KeyValue(shiftGroup.translateYProperty(), -height));

        // After the speed, the group has slid fully into view.
        ObservableList<KeyValue> showValues = FXCollections.<KeyValue>observableArrayList();
        showValues.add(new KeyValue(shiftGroup.translateYProperty(), 0.0, Interpolator.EASE_IN));

        // The group stays in view until the duration has passed.
        ObservableList<KeyValue> holdValues = FXCollections.<KeyValue>observableArrayList();
        holdValues.add(new KeyValue(shiftGroup.translateYProperty(), 0.0));

        // The group slides back out of view, then it is removed from the scene.
        ObservableList<KeyValue> removeValues = FXCollections.<KeyValue>observableArrayList();
        removeValues.add(new KeyValue(shiftGroup.translateYProperty(), -height));

        // The four keyframes in the sequence.
        timeline.getKeyFrames().clear();
        final Group finalGroup = group;
        // Keyframes with the defaults: at 0 ms hidden, at 500 ms shown, held until 5000 ms, hidden
        // again at 5500 ms, when done runs.
        timeline.getKeyFrames().addAll(
                new KeyFrame(Duration.ZERO, initialValues.toArray(new KeyValue[0])),
                new KeyFrame(getSpeed(), showValues.toArray(new KeyValue[0])),
                new KeyFrame(getDuration(), holdValues.toArray(new KeyValue[0])),
                new KeyFrame(getDuration().add(getSpeed()), new EventHandler<ActionEvent>() {

                    @Override
                    public void handle(ActionEvent e) {
                        done(finalGroup, scene);
                    }
                }, removeValues.toArray(new KeyValue[0])));

        timeline.play();
    }

    // The message is done animating, so remove it from the scene to conserve memory.
    private void done(Group group, Scene scene) {
        NodeSequence.getChildren(scene).remove(group);
        // Checks the index before removing, so a message that is no longer in the active list is
        // skipped without error.
        int index = active.indexOf(this);
        if (index != -1) {
            active.remove(index);
        }

        // The done action runs only after the group is removed from the scene and the message has
        // left the active list.
        if (getDoneAction() != null) {
            doneAction.run();
        }
    }
}
