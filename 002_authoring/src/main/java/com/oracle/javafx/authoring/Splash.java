/*
 * Shows a borderless, transparent window holding a single image, runs a caller-supplied
 * continuation shortly afterward, and closes the window two seconds after that. The stage is built
 * and made visible while fields initialize. The constructor then plays a one-shot 50 ms timeline
 * whose handler runs the continuation and starts a second one-shot 2000 ms timeline that calls
 * finish(). The continuation is read only when the first key frame fires, so setContinuation must
 * be called before then.
 */
package com.oracle.javafx.authoring;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.SceneBuilder;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.ImageViewBuilder;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageBuilder;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import com.oracle.javafx.authoring.util.Utils;

public class Splash {
    private Runnable continuation;
    private String imageUrl = Utils.getResourceURL(Splash.class, "splash.png");
    /**
     * Built during field initialization, before any setter can run, so getImageUrl() here sees the
     * field's initial value (the tool's splash image); setImageUrl then swaps the image shown.
     */
    private Stage stage = StageBuilder.create()
            .style(StageStyle.TRANSPARENT)
            .resizable(false)
            .scene(SceneBuilder.create().fill(Color.TRANSPARENT).root(new Group(ImageViewBuilder.create()
            .id("Splash").image(new Image(getImageUrl())).build())).build()).visible(true).build();

    public Splash() {
        Timeline timeline = new Timeline();
        timeline.setCycleCount(1);
        
        final EventHandler<ActionEvent> finishHandler = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                finish();
            }
        };
        EventHandler<ActionEvent> continueHandler = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // Runs on the FX application thread, and the close timer starts only after this
                // returns, so the window stays up for 2000 ms after the continuation finishes.
                continuation.run();

                Timeline timeline = new Timeline();
                timeline.setCycleCount(1);
                timeline.getKeyFrames().clear();
                timeline.getKeyFrames().addAll(
                        new KeyFrame(Duration.millis(2000), finishHandler));
                timeline.play();
            }
        };
        
        timeline.getKeyFrames().addAll(
                new KeyFrame(Duration.millis(50), continueHandler));
        timeline.play();
    }
    
    public Runnable getContinuation() {
        return continuation;
    }

    public void setContinuation(final Runnable continuation) {
        this.continuation = continuation;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The field's value was used only once, when the stage was built, so a new URL shows up only
     * because the ImageView is found again by its "Splash" id and given a new Image.
     */
    public void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
        ((ImageView) stage.getScene().lookup("#Splash")).setImage(new Image(imageUrl));
    }

    /**
     * Called by the second timeline; hides and then closes the stage, which ends the splash.
     */
    public void finish() {
        stage.hide();
        stage.close();
    }
}
