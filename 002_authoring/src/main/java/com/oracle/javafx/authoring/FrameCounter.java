/*
 * Measures rendering speed and heap use and shows them in two Text nodes, each with a
 * half-transparent Rectangle background, which callers obtain through the getters and place in a
 * scene. An AnimationTimer counts frames on each pulse, and a Timeline firing every second turns
 * that count into average milliseconds per frame and frames per second, reads Runtime memory, and
 * then recolours and rewrites both texts. Both start in the constructor, so measuring begins on
 * construction.
 */
package com.oracle.javafx.authoring;

import javafx.animation.AnimationTimer;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.util.Duration;

public class FrameCounter {

    private Text frameCount;
    private Rectangle frameCountBg;
    private Text memory;
    private Rectangle memoryBg;

    public FrameCounter() {
        // fpsTimer and frameJob are field initializers, which run before this body, so they
        // already exist here.
        fpsTimer.setCycleCount(Timeline.INDEFINITE);
        fpsTimer.getKeyFrames().clear();
        fpsTimer.getKeyFrames().add(new KeyFrame(Duration.millis(1000d),
                new EventHandler<ActionEvent>() {

                    public void handle(ActionEvent e) {
                        // Elapsed nanoseconds divided by frames times a million gives whole
                        // milliseconds per frame: 50 frames in one second give 20ms and 50fps.
                        // With no frames the double division is infinite, and the int cast yields
                        // Integer.MAX_VALUE.
                        frameTime = (int) ((System.nanoTime() - startTime) / (frames * 1e6));
                        frameRate = (frameTime > 0 ? (1000f / frameTime) : 0d);
                        // Resetting the count and the start time makes each reading cover only the
                        // last second.
                        frames = 0d;
                        startTime = System.nanoTime();

                        final Runtime runtime = Runtime.getRuntime();
                        // Whole megabytes by integer division; the used figure is the total heap
                        // minus free memory.
                        heapSize = runtime.totalMemory() / (1024 * 1024);
                        usedSize = heapSize - (runtime.freeMemory() / (1024 * 1024));

                        // Red above 50ms, green below 40ms, yellow from 40 to 50.
                        if (frameTime > 50) {
                            getFrameCount().setFill(Color.RED);
                        } else if (frameTime < 40) {
                            getFrameCount().setFill(Color.GREEN);
                        } else {
                            getFrameCount().setFill(Color.YELLOW);
                        }
                        getFrameCount().setText(String.format("%2dms/%2.0ffps",
                                frameTime, frameRate));

                        // Yellow once more than 80 percent of the current heap is in use.
                        if ((usedSize * 1f) / heapSize > 0.8f) {
                            getMemory().setFill(Color.YELLOW);
                        } else {
                            getMemory().setFill(Color.GREEN);
                        }

                        getMemory().setText(String.format("%d/%d MB",
                                usedSize, heapSize));
                    }
                }));

        frameCountBg = new Rectangle();
        frameCountBg.setId("FrameCountBackground");
        frameCountBg.setFill(Style.BASE_COLOR);
        frameCountBg.setOpacity(0.5d);
        frameCountBg.setSmooth(true);

        frameCount = new Text();
        frameCount.setId("FrameCountText");
        frameCount.setFont(Style.LCD_FONT);
        frameCount.setSmooth(true);

        memoryBg = new Rectangle();
        memoryBg.setId("MemoryBackground");
        memoryBg.setFill(Style.BASE_COLOR);
        memoryBg.setOpacity(0.5d);
        memoryBg.setSmooth(true);
        memoryBg.setOnMousePressed(new EventHandler<MouseEvent>() {

            public void handle(MouseEvent e) {
                // Pressing the memory background asks the JVM for garbage collection three times.
                for (int i = 1; i <= 3; i++) {
                    System.gc();
                }
            }
        });

        memory = new Text();
        memory.setId("MemoryText");
        memory.setFont(Style.LCD_FONT);
        memory.setSmooth(true);

        frameJob.start();
        fpsTimer.play();
    }

    public Text getFrameCount() {
        return frameCount;
    }

    public Rectangle getFrameCountBg() {
        return frameCountBg;
    }

    public Text getMemory() {
        return memory;
    }

    public Rectangle getMemoryBg() {
        return memoryBg;
    }
    private double frameRate = 0d;
    private int frameTime = 0;
    private long heapSize = 0;
    private long usedSize = 0;
    private double frames = 0d;
    private long startTime = System.nanoTime();
    private AnimationTimer frameJob = new AnimationTimer() {

        @Override
        public void handle(long now) {
            // Runs once per pulse, so the count equals the frames drawn since the last reset.
            ++FrameCounter.this.frames;
        }
    };
    private final Timeline fpsTimer = new Timeline();

    public int getFrameTime() {
        return frameTime;
    }

    public double getFrameRate() {
        return frameRate;
    }
}
