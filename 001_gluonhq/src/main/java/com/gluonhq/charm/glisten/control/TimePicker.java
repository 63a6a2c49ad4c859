/*
 * Dialog that returns a LocalTime picked on an analog clock. TimePicker owns the time property,
 * and TimeSelector shows hour, minute and A.M./P.M. labels above a ClockView, all sharing that one
 * property. ClockView switches between an hour face and a minute face, each built twice: once
 * plain and once styled "clipped", with the clipped copy clipped to the hand shapes so it shows
 * only under the hand. Presses and drags on a plain face write the nearest value into the time,
 * and every time change moves the hand and re-syncs the meridian. OK stores the time as the
 * result; Cancel only hides.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.GlassPane;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.impl.charm.ui.layout.pane.ContentPane;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Transition;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.PseudoClass;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.util.Duration;

public class TimePicker extends Dialog<LocalTime> {

    /**
     * Set in opposite pairs, so each header label carries exactly one of these two at a time.
     */
    private static final PseudoClass SELECTED = PseudoClass.getPseudoClass("selected");
    private static final PseudoClass UNSELECTED = PseudoClass.getPseudoClass("unselected");
    /**
     * Close to pi/2; subtracting it from an angle turns the dial so angle 0 points to the top,
     * where "12" and "00" sit.
     */
    private static final Double ANGLE_OFFSET = 1.5708;
    /**
     * Faces prefer 80% of the glass pane's shorter side.
     */
    private static final Double FACE_RATIO = .8;
    /**
     * The node circle's radius is this ratio of the face's shorter side, halved: a 300 by 300 face
     * places nodes 90 from the centre.
     */
    private static final Double RADIUS_RATIO = .6;

    private final ObjectProperty<LocalTime> time = new SimpleObjectProperty<>(this, "time", LocalTime.now());

    public TimePicker() {
        this(LocalTime.now());
    }

    public TimePicker(final LocalTime time) {
        rootNode.getStyleClass().add("time-picker");
        // Overwrites the field's default before the selector reads it, so the clock and meridian
        // start from the given time.
        setTime(time);

        // The selector gets this same property object, so picks made on the clock are exactly what
        // getTime returns.
        TimeSelector timeSelector = new TimeSelector(timeProperty());
        setContent(timeSelector);

        Button ok = new Button("OK");
        ok.setOnAction(e -> {
            // Only OK stores a result; the Cancel handler below hides without setting one.
            setResult(getTime());
            hide();
        });

        Button cancel = new Button("CANCEL");
        cancel.setOnAction(e -> {
            hide();
        });

        getButtons().addAll(cancel, ok);
    }

    public final ObjectProperty<LocalTime> timeProperty() {
        return time;
    }

    public final LocalTime getTime() {
        return time.get();
    }

    public final void setTime(LocalTime time) {
        this.time.set(time);
    }

    // Clock
    static final class ClockView extends Region {

        private final ClockFace hourFace;
        private final ClockFace hourFaceClipped;
        private final ClockFace minuteFace;
        private final ClockFace minuteFaceClipped;

        /**
         * The face in use and its clipped twin; setHoursMode swaps both together.
         */
        private ClockFace currentFace;
        private ClockFace currentFaceClipped;

        /**
         * Rebuilt on every face switch and installed as the clip of the current clipped face.
         */
        private Group hands;
        private Circle handPivot;
        private Line hand;
        private Circle handKnob;

        /**
         * Index of the node last made visible on the clipped minute face, or -1 when none is
         * remembered.
         */
        private int selectedIndex;
        private boolean hoursMode = true;
        /**
         * Placing the hand needs the face's centre and radius, which exist only after the first
         * layout pass, so that pass triggers the first refreshHand.
         */
        private boolean needsInit = true;

        private final TimeSelector owner;
        private final ObjectProperty<LocalTime> time;

        public ClockView(TimeSelector owner) {
            getStyleClass().add("clock");

            this.owner = owner;
            // Uses the selector's property object itself, so writes here are seen by the dialog
            // and the header labels.
            time = owner.time;

            hourFace = new ClockFace();
            hourFace.setNodes(createHourLabels());

            hourFaceClipped = new ClockFace();
            hourFaceClipped.getStyleClass().add("clipped");
            hourFaceClipped.setNodes(createHourLabels());

            minuteFace = new ClockFace();
            minuteFace.setNodes(createMinuteLabels());

            minuteFaceClipped = new ClockFace();
            minuteFaceClipped.getStyleClass().add("clipped");
            minuteFaceClipped.setNodes(createMinuteLabels());

            selectedIndex = -1;

            currentFace = hourFace;
            currentFaceClipped = hourFaceClipped;
            getChildren().addAll(currentFace, currentFaceClipped);
            createHands();
            // The clipped hour face now shows only where the pivot, line and knob overlap it.
            hourFaceClipped.setClip(hands);

            // Every change to the time moves the hand, whether it came from the clock, the
            // meridian labels or setTime.
            time.addListener((InvalidationListener) observable -> {
                refreshHand();
            });

            // Press and drag both select, so the value follows the pointer while it moves.
            hourFace.setOnMouseDragged(e -> selectHour(e));
            hourFace.setOnMousePressed(e -> selectHour(e));

            minuteFace.setOnMouseDragged(e -> selectMinute(e));
            minuteFace.setOnMousePressed(e -> selectMinute(e));
        }

        private void selectMinute(MouseEvent e) {
            // Minute nodes carry their minute (0-59) as userData in list order, so the value also
            // serves as the index into the clipped face's nodes.
            int index = findNearestValue(e, minuteFace);

            // Hides the node shown by the last pick and then shows the new one; for a minute
            // between labels this makes its dot appear on the clipped face.
            if (selectedIndex != -1) {
                minuteFaceClipped.getNodes().get(selectedIndex).setVisible(false);
            }
            selectedIndex = index;
            minuteFaceClipped.getNodes().get(index).setVisible(true);

            int minute = selectedIndex;
            LocalTime current = time.get();
            // Keeps the hour; seconds and nanoseconds become 0.
            time.set(LocalTime.of(current.getHour(), minute, 0));
        }

        /**
         * Labels carry 1-12, and "12" counts as 0. In P.M. mode 12 is added, then the sum is
         * wrapped mod 24. A.M. "12" gives 0, P.M. "3" gives 15, and P.M. "12" gives 12.
         */
        private void selectHour(MouseEvent e) {
            int index = findNearestValue(e, hourFace) % 12;
            if (!owner.isAm) {
                index = index + 12;
            }
            LocalTime current = time.get();

            // The minute is kept and seconds become 0; index is at most 23 here, so the mod 24
            // leaves it unchanged.
            time.set(LocalTime.of(index % 24, current.getMinute(), 0));
        }

        /**
         * Returns the userData of the face node whose local origin, in scene coordinates, is
         * closest to the pointer. Precondition: the face has at least one node and every userData
         * is an Integer.
         */
        private static int findNearestValue(MouseEvent e, ClockFace face) {
            double x = e.getSceneX();
            double y = e.getSceneY();

            double shortestDistance = Double.MAX_VALUE;
            Node nearest = null;
            double distance;
            for (Node n : face.getNodes()) {
                Point2D p = n.localToScene(0, 0);
                if ((distance = Math.sqrt((Math.pow(x - p.getX(), 2)) + (Math.pow(y - p.getY(), 2)))) < shortestDistance
                        || (distance == shortestDistance && (int) n.getUserData() % 5 == 0)) {
                    nearest = n;
                    shortestDistance = distance;
                }
            }

            return (int) nearest.getUserData();
        }

        /**
         * Pivot radius 3, knob radius 20 and line width 2; as the clip, these shapes decide which
         * part of the clipped face shows.
         */
        private void createHands() {
            handPivot = new Circle(3, Color.RED);
            hand = new Line();
            hand.setStrokeWidth(2);
            handKnob = new Circle(20, Color.RED);
            hands = new Group(handPivot, hand, handKnob);
        }

        public final void setHoursMode(boolean hoursMode) {
            // A repeated call returns early, so no animation restarts.
            if (this.hoursMode == hoursMode) {
                return;
            }

            // Switching from hours to minutes forgets the last picked minute index.
            if (!hoursMode && this.hoursMode) {
                selectedIndex = -1;
            }
            this.hoursMode = hoursMode;

            ClockFace newFace = hoursMode ? hourFace : minuteFace;

            Duration duration = Duration.millis(150);

            Transition handsFadeOut = fadeOut(hands, duration);
            Transition faceFadeOut = fadeOut(currentFace.labels, duration);

            // Runs after the face has faded out. The old pair leaves the scene graph, its clip is
            // dropped, and fresh hands become the new clip. The new labels start at opacity 0 so
            // that the fade-in reveals them.
            faceFadeOut.setOnFinished(e -> {
                getChildren().removeAll(currentFace, currentFaceClipped);
                currentFaceClipped.setClip(null);
                currentFace = newFace;
                currentFace.labels.setOpacity(0);

                currentFaceClipped = hoursMode ? hourFaceClipped : minuteFaceClipped;
                createHands();
                currentFaceClipped.setClip(hands);

                getChildren().addAll(currentFace, currentFaceClipped);
                // Lays out the new face at once so its centre and radius are current before
                // refreshHand reads them.
                layoutChildren();
                refreshHand();
            });

            FadeTransition handsFadeIn = new FadeTransition(duration);
            handsFadeIn.setNode(hands);
            handsFadeIn.setFromValue(0);
            handsFadeIn.setToValue(1);

            FadeTransition labelsShow = new FadeTransition(duration);
            labelsShow.setNode(newFace.labels);
            labelsShow.setFromValue(0);
            labelsShow.setToValue(1);
            labelsShow.setCycleCount(1);

            // Hands and labels fade out together for 150 ms, then fade in together for another 150
            // ms, 300 ms in all.
            SequentialTransition showHide = new SequentialTransition(
                    new ParallelTransition(handsFadeOut, faceFadeOut),
                    new ParallelTransition(handsFadeIn, labelsShow));
            showHide.play();
        }

        private static Transition fadeOut(Node node, Duration duration) {
            FadeTransition faceFadeOut = new FadeTransition(duration);
            faceFadeOut.setNode(node);
            faceFadeOut.setFromValue(1);
            faceFadeOut.setToValue(0);

            return faceFadeOut;
        }

        /**
         * Twelve labels, clockwise from the top: "12" first (userData 12), then 1 to 11, so the
         * node at index i sits i times 30 degrees round.
         */
        private static List<Node> createHourLabels() {
            List<Node> l = new ArrayList<>();
            for (int i = 0; i < 12; i++) {
                int index = (i == 0 ? 12 : i);
                Label n = new Label(index + "");
                n.setUserData(index);
                l.add(n);
            }

            return l;
        }

        /**
         * Sixty nodes, one per minute in clockwise order. Multiples of 5 are labels ("00", "5" up
         * to "55"); the others are dots that start hidden. Each node's userData equals its list
         * index.
         */
        private static List<Node> createMinuteLabels() {
            List<Node> l = new ArrayList<>();
            for (int i = 0; i < 60; i++) {
                if (i % 5 == 0) {
                    Label label = new Label();
                    l.add(label);
                    label.setUserData(i);
                    if (i == 0) {
                        label.setText("00");
                    } else if (i % 5 == 0) {
                        label.setText(i + "");
                    }
                } else {
                    Circle dot = new Circle(5, Color.web("#C67631"));
                    l.add(dot);
                    dot.setUserData(i);
                    dot.setVisible(false);
                }
            }

            return l;
        }

        private void refreshHand() {
            LocalTime current = time.get();
            if (hoursMode) {
                int hour = time.get().getHour();
                // Hours 13-23 fold to 1-11, while 0 and 12 both point to the top, 12 of 12 being a
                // full turn. Example: 15:40 gives 3, a quarter turn, pointing right.
                moveHand(hour > 12 ? (hour - 12) : hour, 12);
            } else {
                int minute = current.getMinute();
                // Example: minute 45 gives 45/60 of a turn, pointing left.
                moveHand(minute, 60);
            }
        }

        /**
         * Turns value/max of a full turn into an angle, then puts the pivot at the face centre and
         * the knob on the node circle. Both are offset by half the average node size because nodes
         * are placed by their top-left corner, and the offset brings the hand roughly to node
         * centres.
         */
        private void moveHand(int value, int max) {
            double angle = value * Math.PI * 2 / max;

            double cx = currentFace.getCenterX();
            double cy = currentFace.getCenterY();
            double avW = currentFace.getAverageWidth() / 2;
            double avH = currentFace.getAverageHeight() / 2;
            double x = currentFace.getX(angle);
            double y = currentFace.getY(angle);

            handPivot.setCenterX(cx + avW);
            handPivot.setCenterY(cy + avH);

            hand.setStartX(cx + avW);
            hand.setStartY(cy + avH);

            hand.setEndX(x + avW);
            hand.setEndY(y + avH);

            handKnob.setCenterX(x + avW);
            handKnob.setCenterY(y + avH);
        }

        @Override
        protected final void layoutChildren() {
            double width = getWidth() - (snappedLeftInset() + snappedRightInset());
            double height = getHeight() - (snappedTopInset() + snappedBottomInset());

            // Both faces of the pair get identical bounds, so the clipped twin lies exactly over
            // the plain one.
            currentFace.resizeRelocate(snappedLeftInset(), snappedTopInset(), width, height);
            currentFaceClipped.resizeRelocate(snappedLeftInset(), snappedTopInset(), width, height);

            // Called directly so the face has a centre and radius before the first refreshHand
            // below.
            currentFace.layoutChildren();
            if (needsInit) {
                needsInit = false;
                refreshHand();
            }
        }
    }

    /**
     * Round face that spaces its nodes evenly on a circle, clockwise from the top. It also draws a
     * circular background behind them and exposes the centre, positions on the circle and average
     * node size that ClockView needs for the hand.
     */
    static final class ClockFace extends Region {

        private Region faceRegion;
        private Circle clipCircle;

        private final Group labels;
        private List<Node> nodes;
        private double radius;

        /**
         * Written by layoutChildren; all 0 before the first layout.
         */
        private double centerX, centerY, avgWidth, avgHeight;

        public ClockFace() {
            getStyleClass().addAll("clock-face");

            clipCircle = new Circle(0, Color.RED);
            faceRegion = new Region();
            faceRegion.getStyleClass().add("face");
            getChildren().add(faceRegion);
            faceRegion.setClip(clipCircle);

            labels = new Group();
            getChildren().addAll(labels);
        }

        /**
         * Old nodes leave the label group before the new ones join; a null or empty list leaves
         * the group empty.
         */
        public final void setNodes(List<Node> nodes) {
            if (this.nodes != null && !this.nodes.isEmpty()) {
                labels.getChildren().removeAll(this.nodes);
            }
            this.nodes = nodes;
            if (this.nodes != null && !this.nodes.isEmpty()) {
                labels.getChildren().addAll(this.nodes);
            }
        }

        public final List<Node> getNodes() {
            return nodes;
        }

        @Override
        public final void layoutChildren() {
            double width = getWidth();
            double height = getHeight();
            radius = Math.min(width, height) * RADIUS_RATIO / 2;
            // Precondition: nodes is set and non-empty and its first entry is a Label, or this
            // pass throws. The step is 30 degrees for 12 nodes and 6 degrees for 60.
            double delta = (Math.PI * 2) / nodes.size();
            double angle = 0;
            Label n = (Label) nodes.get(0);
            double labelHalfWidth = n.prefWidth(-1) / 2;
            // Centre is moved left by half the first label's width because nodes are positioned by
            // their top-left corner.
            centerX = snapSize(((width / 2) - labelHalfWidth));
            centerY = snapSize(height / 2);

            // An hour face is recognised by its first label reading "12".
            boolean hourLabels = n.getText().equals("12");

            double minleft = Double.MAX_VALUE;
            double mintop = Double.MAX_VALUE;
            avgHeight = 0;
            avgWidth = 0;
            double maxright = 0;
            double maxbottom = 0;
            double nodePrefWidth;
            double nodePrefHeight;
            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.get(i);
                nodePrefWidth = node.prefWidth(-1);
                nodePrefHeight = node.prefHeight(nodePrefWidth);
                double x = computeX(angle, radius, centerX);
                double y = computeY(angle, radius, centerY);
                minleft = Math.min(minleft, x);
                mintop = Math.min(mintop, y);

                maxright = Math.max(maxright, x + nodePrefWidth);
                maxbottom = Math.max(maxbottom, y + nodePrefHeight);

                avgWidth += nodePrefWidth;
                avgHeight += nodePrefHeight;

                node.resize(snapSize(nodePrefWidth), snapSize(nodePrefHeight));
                if (hourLabels) {
                    if (((Label) node).getText().length() > 1) {
                        // Two-digit hour labels shift left by a quarter of their width; for
                        // example, a 20-wide "10" moves 5 to the left.
                        x -= nodePrefWidth / 4;
                    }
                } else {
                    // Every minute node, label or dot, shifts 20 to the left.
                    x -= 20;
                }
                node.relocate(snapPosition(x), snapPosition(y));
                angle += delta;
            }

            avgWidth = avgWidth / nodes.size();
            avgHeight = avgHeight / nodes.size();

            // Uses the bounds from the unshifted positions computed above.
            labels.resizeRelocate(minleft, mintop, labels.prefWidth(-1), labels.prefHeight(-1));

            // Side of the background square: the larger extent of the node bounds plus 40, a
            // margin of 20 on each side. The clip circle inscribed in that square makes the
            // background round.
            double d = Math.max(maxright - minleft, maxbottom - mintop) + 40;

            double r = d / 2;

            faceRegion.resizeRelocate(snapPosition(minleft - 20 - labelHalfWidth / 2), snapPosition(mintop - 20), d, d);
            clipCircle.setRadius(r);
            clipCircle.setCenterX(d / 2);
            clipCircle.setCenterY(d / 2);
        }

        @Override
        protected final double computePrefWidth(double height) {
            return preferredSize();
        }

        @Override
        protected final double computePrefHeight(double width) {
            return preferredSize();
        }

        /**
         * Example: a 400 by 700 glass pane gives 320, and a 700 by 400 pane gives 320 as well.
         */
        private double preferredSize() {
            GlassPane glassPane = MobileApplication.getInstance().getGlassPane();
            double w = glassPane.getWidth();
            double h = glassPane.getHeight();
            if (w > h) {
                return snapSize(h * FACE_RATIO);
            }

            return snapSize(w * FACE_RATIO);
        }

        public final double getX(double angle) {
            return computeX(angle, radius, centerX);
        }

        public final double getY(double angle) {
            return computeY(angle, radius, centerY);
        }

        private double computeX(double angle, double r, double centerX) {
            return snapPosition(r * Math.cos(angle - ANGLE_OFFSET) + centerX);
        }

        private double computeY(double angle, double r, double centerY) {
            return snapPosition(r * Math.sin(angle - ANGLE_OFFSET) + centerY);
        }

        public final double getCenterX() {
            return centerX;
        }

        public final double getCenterY() {
            return centerY;
        }

        public final double getAverageWidth() {
            return avgWidth;
        }

        public final double getAverageHeight() {
            return avgHeight;
        }

    }

    // Time selector
    static final class TimeSelector extends ContentPane {

        private ObjectProperty<LocalTime> time;
        private ClockView clock;
        private final HBox row;

        private final Label hoursLabel;
        private final Label colon;
        private final Label minutesLabel;
        private final Label amLabel;
        private final Label pmLabel;

        /**
         * Meridian picked by the A.M./P.M. labels; ClockView.selectHour reads it to decide whether
         * to add 12.
         */
        private boolean isAm = true;

        public TimeSelector(ObjectProperty<LocalTime> time) {
            this.time = time;
            clock = new ClockView(this);

            hoursLabel = new Label();
            hoursLabel.getStyleClass().addAll("hours");
            hoursLabel.setOnMousePressed(e -> {
                setHoursMode(true);
            });
            hoursLabel.textProperty().bind(
                    Bindings.createStringBinding(() -> {
                        LocalTime t = time.get();
                        // Hours 13-23 show 1-11, hour 0 shows "0" and hour 12 shows "12". Example:
                        // 15:07 shows "3".
                        if (t.getHour() > 12) {
                            return (t.getHour() - 12) + "";
                        }
                        return t.getHour() + "";
                    },
                            time));

            colon = new Label(":");
            colon.getStyleClass().addAll("colon");
            minutesLabel = new Label();
            minutesLabel.getStyleClass().addAll("minutes");
            minutesLabel.setOnMousePressed(e -> {
                setHoursMode(false);
            });
            minutesLabel.textProperty().bind(
                    Bindings.createStringBinding(() -> {
                        LocalTime t = time.get();
                        // Pads to two digits: minute 7 shows "07".
                        if (t.getMinute() < 10) {
                            return "0" + t.getMinute();
                        }
                        return t.getMinute() + "";
                    }, time));

            amLabel = new Label("A.M.");
            amLabel.getStyleClass().addAll("am");
            amLabel.setOnMousePressed(e -> {
                setMeridian(true);
            });
            pmLabel = new Label("P.M.");
            pmLabel.getStyleClass().addAll("pm");
            pmLabel.setOnMousePressed(e -> {
                setMeridian(false);
            });

            VBox meridians = new VBox(amLabel, pmLabel);
            meridians.setAlignment(Pos.CENTER);
            meridians.getStyleClass().add("meridians");

            // Spacing of 5; the row fills the header width and keeps its labels against the right
            // edge.
            row = new HBox(5, hoursLabel, colon, minutesLabel, meridians);
            row.setMaxWidth(Double.MAX_VALUE);

            row.setAlignment(Pos.CENTER_RIGHT);
            setHeader(row);
            setCenter(clock);

            // The first call only sets label pseudo-classes, since the clock already starts in
            // hours mode. The second selects the meridian that matches the starting hour.
            setHoursMode(true);
            LocalTime initialTime = time.get();
            setMeridian(initialTime == null || initialTime.getHour() < 12);
            // Keeps the meridian in step with the time; hours below 12 count as A.M. setMeridian
            // changes the time only when hour and meridian disagree, so this does not recurse
            // further.
            time.addListener((InvalidationListener) observable -> {
                LocalTime currentTime = time.get();
                if (currentTime == null) return;
                setMeridian(currentTime.getHour() < 12);
            });
        }

        /**
         * Swaps the clock face and marks whichever of the hours or minutes labels matches the mode
         * as selected.
         */
        private void setHoursMode(boolean b) {
            clock.setHoursMode(b);
            hoursLabel.pseudoClassStateChanged(SELECTED, b);
            hoursLabel.pseudoClassStateChanged(UNSELECTED, !b);
            minutesLabel.pseudoClassStateChanged(SELECTED, !b);
            minutesLabel.pseudoClassStateChanged(UNSELECTED, b);
        }

        /**
         * An A.M. pick on hours 12-23 subtracts 12. A P.M. pick on hours below 12 adds 12, e.g.
         * 9:05 becomes 21:05. Seconds are dropped.
         */
        private void setMeridian(boolean isAm) {
            this.isAm = isAm;
            amLabel.pseudoClassStateChanged(SELECTED, isAm);
            amLabel.pseudoClassStateChanged(UNSELECTED, !isAm);
            pmLabel.pseudoClassStateChanged(SELECTED, !isAm);
            pmLabel.pseudoClassStateChanged(UNSELECTED, isAm);

            LocalTime currentTime = time.get();
            // With no time set, only the label styles change.
            if (currentTime == null) return;
            if (isAm && currentTime.getHour() >= 12) {
                time.set(LocalTime.of(currentTime.getHour() - 12, currentTime.getMinute()));
            } else if (!isAm && currentTime.getHour() < 12) {
                time.set(LocalTime.of(currentTime.getHour() + 12, currentTime.getMinute()));
            }
        }

        @Override
        protected final double computePrefWidth(double height) {
            // Width comes from the clock's preferred width plus insets; the header row does not
            // affect it.
            return clock.prefWidth(height) + snappedLeftInset() + snappedRightInset();
        }
    }
}
