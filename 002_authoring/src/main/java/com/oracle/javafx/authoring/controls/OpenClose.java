/*
 * Keeps an expanded flag and a small triangle arrow that shows it, pointing down when expanded and
 * turned -90 degrees when collapsed. expand and collapse change the flag first and then rotate the
 * arrow, either at once or through a 200 ms Timeline; a call that matches the current state does
 * nothing. The arrow exists only when built with init true or assigned within the package, and
 * both methods rotate it.
 */
package com.oracle.javafx.authoring.controls;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.util.Duration;

public class OpenClose {

	public final static int ARROW_WIDTH = 9;
	private final static int ARROW_HEIGHT = 7;
	private final static Duration ARROW_DELAY = Duration.millis(200);
	private final static Color ARROW_STROKE = Color.DARKGRAY;
	private final static Color ARROW_FILL = Color.LIGHTGRAY;
	public final static int ARROW_X_OFFSET = 12;

	/**
	 * Divided by 2.0 so odd sizes keep their fraction: 9 / 2.0 gives 4.5, where integer division
	 * would give 4.
	 */
	private final static double ARROW_HALF_WIDTH = ARROW_WIDTH / 2.0;
	private final static double ARROW_HALF_HEIGHT = ARROW_HEIGHT / 2.0;
	private boolean expanded = false;

	Node arrow;

    private static final int EXPANDED_ANGLE = 0;
    final static int COLLAPSED_ANGLE = -90;

	public OpenClose(){}

	public OpenClose(boolean init){
		if(init){
			arrow = newArrow();
		}
	}

    public Node getArrow() {
        return arrow;
    }

    /**
     * Sets the rotation directly without changing the expanded flag.
     */
    void setArrowAngle(int angle){
		arrow.setRotate(angle);
	}

    /**
     * Builds a triangle centred on its origin with the base at the top and the tip at the bottom,
     * then starts it at the collapsed angle and shifted 12 px right.
     */
    static Node newArrow() {
		ObservableList<Double> arrowDef = FXCollections.observableArrayList();
		arrowDef.addAll(
			-ARROW_HALF_WIDTH, -ARROW_HALF_HEIGHT,
			 ARROW_HALF_WIDTH, -ARROW_HALF_HEIGHT,
			 0.0, ARROW_HALF_HEIGHT);

        Polygon arrow = new Polygon();
        for (Double point : arrowDef) arrow.getPoints().add(point);
        arrow.setStroke(ARROW_STROKE);
        arrow.setLayoutX(ARROW_X_OFFSET);
        arrow.setRotate(COLLAPSED_ANGLE);
		arrow.setFill(ARROW_FILL);

		arrow.setId("arrow");

		// Picking on bounds makes the whole bounding box clickable, including the empty corners
		// beside the triangle's slopes.
		arrow.setPickOnBounds(true);

        return arrow;
	}

	/**
	 * The flag changes before the animation starts, so isExpanded already returns true while the
	 * arrow is still turning.
	 */
	public void expand(boolean animate) {
		if (isExpanded()) return;
		setExpanded(true);

		if(animate){
			final Timeline timeline = new Timeline();
            timeline.setCycleCount(1);

            ObservableList<KeyValue> startValues = FXCollections.observableArrayList();
            startValues.addAll(new KeyValue[]{new KeyValue(arrow.rotateProperty(), (double) COLLAPSED_ANGLE)});

            ObservableList<KeyValue>endValues = FXCollections.observableArrayList();
            KeyValue endCollapse = new KeyValue(arrow.rotateProperty(), (double) EXPANDED_ANGLE);
            endValues.addAll(new KeyValue[]{endCollapse});

			timeline.getKeyFrames().clear();
            // The first key frame forces the rotation to COLLAPSED_ANGLE at time zero, so the turn
            // always runs the full 90 degrees over ARROW_DELAY.
            timeline.getKeyFrames().addAll(
				        new KeyFrame(Duration.millis(0), startValues.toArray(new KeyValue[]{})),
                        new KeyFrame(ARROW_DELAY, endValues.toArray(new KeyValue[]{}))
						);
			timeline.play();
		}else{
			arrow.setRotate(EXPANDED_ANGLE);
		}
	}

 	public boolean canExpand() {
		return true;
	}

	public void collapse(boolean animate) {
		if (!isExpanded()) return;
		setExpanded(false);

		if(animate){
			Timeline timeline = new Timeline();
            timeline.setCycleCount(1);

            ObservableList<KeyValue> startValues = FXCollections.observableArrayList();
			startValues.addAll(new KeyValue[]{new KeyValue(arrow.rotateProperty(), (double) EXPANDED_ANGLE)});
            ObservableList<KeyValue> endValues = FXCollections.observableArrayList();
            endValues.addAll(new KeyValue[]{new KeyValue(arrow.rotateProperty(), (double) COLLAPSED_ANGLE)});
            timeline.getKeyFrames().clear();

			timeline.getKeyFrames().addAll(
				new KeyFrame(Duration.millis(0), startValues.toArray(new KeyValue[]{}))
                , new KeyFrame(ARROW_DELAY, endValues.toArray(new KeyValue[]{})));

			timeline.play();
		}else{
			arrow.setRotate(COLLAPSED_ANGLE);
		}
	}

	public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
