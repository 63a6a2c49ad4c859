/*
 * Shows a mouse-transparent overlay with a debug string on the left and frame-time and heap
 * readouts on the right. An AnimationTimer counts rendered pulses. A one-second repeating Timeline
 * turns that count into an average frame time and rate, resets the count, and samples the
 * runtime's memory. Both run from construction until close() stops them.
 */
package com.oracle.javafx.authoring.stage.utils;

import com.oracle.javafx.authoring.Style;

import javafx.animation.AnimationTimer;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.util.Duration;

public class PerformanceStatPane extends HBox {

    private final VBox leftVBox = new VBox();
    private final Text debugText = new Text();
    private final VBox rightVBox = new VBox();
    private final Text frameStatText = new Text();
    private final Text memoryStatText = new Text();
    private final FrameCounter frameCounter = new FrameCounter();
    private final Timeline timer = new Timeline();
    /**
     * Start of the current sampling window; updateStats divides the nanoseconds since this by the
     * frames counted in the window.
     */
    private long lastUpdateTime = System.nanoTime();

    public PerformanceStatPane() {
        super();
        // Lets clicks pass through to the content under the overlay.
        setMouseTransparent(true);
        this.getChildren().add(leftVBox);
        leftVBox.getChildren().add(debugText);
        this.getChildren().add(rightVBox);
        rightVBox.getChildren().add(frameStatText);
        rightVBox.getChildren().add(memoryStatText);

        leftVBox.setAlignment(Pos.TOP_LEFT);
        rightVBox.setAlignment(Pos.TOP_RIGHT);
        HBox.setHgrow(leftVBox, Priority.ALWAYS);
        HBox.setHgrow(rightVBox, Priority.ALWAYS);

        frameStatText.setFont(Style.LCD_FONT);
        memoryStatText.setFont(Style.LCD_FONT);
        debugText.setFont(Style.LCD_FONT);
        debugText.setOpacity(0.5);

        // A cycle count of -1 is Timeline.INDEFINITE, so the single one-second key frame fires
        // again each second until close().
        timer.setCycleCount(-1);
        timer.getKeyFrames().clear();
        timer.getKeyFrames().add(new KeyFrame(Duration.millis(1000), new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                updateStats();
            }
        }));
        timer.play();
        frameCounter.start();
    }

    public void setDebugText(String debugString) {
        debugText.setText(debugString);
    }

    private void updateStats() {
        // Average milliseconds per frame, truncated: 1,000,000,000 ns over 60 frames gives 1e9 /
        // 60e6 = 16.67, so 16, and the rate below becomes 1000 / 16 = 62.5.
        int frameTime = (int) ((System.nanoTime() - lastUpdateTime)/(frameCounter.getCount() * 1000000.0));
        final double frameRate = frameTime > 0 ? 1000.0f / frameTime : 0.0;
        // Resetting here makes each readout cover only the last interval, not the whole run.
        frameCounter.reset();
        lastUpdateTime = System.nanoTime();

        final Runtime runtime = Runtime.getRuntime();
        final long heapSize = (runtime.totalMemory() / (1024L * 1024L));
        // Both figures are whole megabytes; used is the heap total minus its free part.
        final long usedSize = heapSize - (runtime.freeMemory() / (1024L * 1024L));

        // Green below 40 ms, red above 50 ms, yellow from 40 to 50 inclusive.
        if (frameTime > 50) {
            frameStatText.setFill(Color.RED);
        } else if (frameTime < 40) {
            frameStatText.setFill(Color.GREEN);
        } else {
            frameStatText.setFill(Color.YELLOW);
        }
        frameStatText.setText(String.format("%2dms/%2.0ffps", frameTime, frameRate));

        // Turns yellow once more than 80% of the current heap is in use.
        if (usedSize * 1.0f / heapSize > 0.8f) {
            memoryStatText.setFill(Color.YELLOW);
        } else {
            memoryStatText.setFill(Color.GREEN);
        }
        memoryStatText.setText(String.format("%d/%d MB", usedSize, heapSize));
    }

    /**
     * Counts once per animation pulse on the FX thread, the same thread the Timeline handler reads
     * and resets it on.
     */
    private static class FrameCounter extends AnimationTimer {

        private int frameCount = 0;

        @Override
        public void handle(long now) {
            frameCount++;
        }

        public int getCount() {
            return frameCount;
        }

        public void reset() {
            frameCount = 0;
        }
    }

    /**
     * Stops both callbacks, which otherwise keep updating this pane after it leaves the scene.
     */
    public void close() {
        timer.stop();
        timer.getKeyFrames().clear();
        frameCounter.stop();
    }
}
