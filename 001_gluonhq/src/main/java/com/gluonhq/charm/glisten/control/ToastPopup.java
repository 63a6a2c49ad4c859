/*
 * Shows a short, click-through message near the bottom of the screen for a set duration, one at a
 * time. showToast sets the text and starts a pause timer; when the timer ends, the fade-in is
 * stopped and hide() runs the fade-out, whose end shows the next entry from Toast.pending.
 * layoutChildren places the label from the glass pane's size and then lets Layer start any pending
 * show or hide transition.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.animation.FadeInTransition;
import com.gluonhq.charm.glisten.animation.FadeOutTransition;
import com.gluonhq.charm.glisten.application.GlassPane;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.layout.Layer;

import javafx.animation.Animation;
import javafx.animation.PauseTransition;
import javafx.animation.Transition;
import javafx.scene.control.Label;
import javafx.util.Duration;

final class ToastPopup extends Layer {

    private final Label messageLabel;
    private final GlassPane glassPane;
    private FadeInTransition fadeIn;
    private Toast toast;
    private Transition timer;

    ToastPopup() {
        messageLabel = new Label();
        glassPane = MobileApplication.getInstance().getGlassPane();

        setAutoHide(false);
        // Mouse events pass through the toast to whatever lies beneath it.
        setMouseTransparent(true);

        // The fade-in is built once and reused for every toast.
        fadeIn = new FadeInTransition(this);
        fadeIn.setDelay(Duration.ZERO);
        setShowTransitionFactory(layer -> fadeIn);
        setHideTransitionFactory(layer -> {
            FadeOutTransition fadeOut = new FadeOutTransition(this);
            fadeOut.setOnFinished(e -> {
                setOpacity(0);
                showNextToast();
            });
            return fadeOut;
        });
        getChildren().add(messageLabel);
        getStyleClass().add("toast");
        setAutoHide(false);
    }

    @Override
    public final void layoutChildren() {
        boolean showing = isShowing();
        messageLabel.setVisible(showing);
        if (!showing) {
            return;
        }

        // Example: a 400 by 800 glass pane and a label 200 wide give x = 100 and y = 640.
        final double screenWidth = glassPane.getWidth();
        final double screenHeight = glassPane.getHeight();
        final double messageWidth = messageLabel.prefWidth(-1);
        final double messageHeight = messageLabel.prefHeight(messageWidth);

        // centered horizontally, at 80% of the screen height
        final double x = snapPosition((screenWidth / 2d) - (messageWidth / 2d));
        final double y = snapPosition(screenHeight * 0.8);

        messageLabel.resizeRelocate(x, y, snapSize(messageWidth), snapSize(messageHeight));
        // This call starts the show or hide transition that Layer queued. A hide is queued while
        // showing is still true, so the early return above never skips it.
        super.layoutChildren();
    }

    final void showToast(Toast toast) {
        this.toast = toast;
        String message = toast.getMessage();
        Duration duration = toast.getDuration();
        messageLabel.setText(message);

        timer = new PauseTransition(duration);
        timer.setOnFinished(h -> {
            // Layer.hide() returns early while any transition runs, so a fade-in still playing
            // must be stopped first or the toast would never hide.
            fadeIn.stop();
            ToastPopup.this.hide();
        });

        show();
        timer.playFromStart();
    }

    final void dismiss(Toast toast) {
        // Any toast other than the current one is ignored. For the current toast, the next pending
        // one is requested here only once the popup is hidden; while it fades out, the fade-out's
        // end shows it.
        if (toast.equals(this.toast)) {
            if (timer != null && timer.getStatus() == Animation.Status.RUNNING) {
                fadeIn.stop();
                timer.stop();
                hide();
            }
            if (!isShowing()) showNextToast();
        }
    }

    private void showNextToast() {
        if (!Toast.pending.isEmpty()) {
            showToast(Toast.pending.remove(0));
        }
    }
}
