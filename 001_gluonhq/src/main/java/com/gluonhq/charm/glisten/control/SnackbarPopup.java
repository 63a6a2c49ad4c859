/*
 * Shows one message at a time in a bar along the bottom of the screen, with an optional action
 * button, and hides it after the message's duration. showSnackbar fills the label and button,
 * installs a fade-out that takes the next entry from Snackbar.queue when it ends, and starts a
 * pause timer whose end calls hide(). dismiss is called by the button or from outside; it cuts the
 * timer short for the current message only, so the same fade-out and queue step follow.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.animation.FadeOutDownBigTransition;
import com.gluonhq.charm.glisten.layout.layer.SidePopupView;

import javafx.animation.Animation;
import javafx.animation.PauseTransition;
import javafx.animation.Transition;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.util.Duration;

final class SnackbarPopup extends SidePopupView {

    private final HBox container;
    private final Label messageLabel;
    private final Button actionButton;
    private Transition timer;
    private Message snackbar;

    /**
     * The HBox passed to the parent constructor is expected at index 0 of the children, where it
     * is cast back so its style and content can be set here.
     */
    SnackbarPopup() {
        super(new HBox(), Side.BOTTOM, false);
        setAutoHide(false);
        messageLabel = new Label();
        actionButton = new Button();
        actionButton.getStyleClass().add("flat");

        Region region = new Region();
        // This growing spacer pushes the action button to the right edge of the bar.
        HBox.setHgrow(region, Priority.ALWAYS);

        container = (HBox) getChildren().get(0);
        container.getStyleClass().setAll("snackbar");
        container.setAlignment(Pos.CENTER);
        container.getChildren().addAll(messageLabel, region, actionButton);
    }

    public final void showSnackbar(Snackbar snackbar) {
        this.snackbar = snackbar;
        final String actionText = snackbar.getActionText();
        final Duration duration = snackbar.getDuration();
        messageLabel.setText(snackbar.getMessage());
        actionButton.setText(actionText);
        actionButton.setOnAction(actionEvent -> {
            if (snackbar.getOnAction() != null) {
                snackbar.getOnAction().handle(actionEvent);
            }
            dismiss(snackbar);
        });
        // With null or empty action text the button is hidden and, being unmanaged, takes no
        // layout space.
        actionButton.setVisible(actionText != null && !actionText.isEmpty());
        actionButton.setManaged(actionButton.isVisible());
        setHideTransitionFactory(layer -> {
            final FadeOutDownBigTransition fadeOutDownBig = new FadeOutDownBigTransition(container, false);
            fadeOutDownBig.setDelay(Duration.ZERO);
            // once hidden, show the next queued snackbar, if any
            fadeOutDownBig.setOnFinished(e -> {
                if (!Snackbar.queue.isEmpty()) {
                    showSnackbar(Snackbar.queue.remove(0));
                }
            });
            return fadeOutDownBig;
        });

        timer = new PauseTransition(duration);
        timer.setOnFinished(e -> hide());

        show();
        timer.playFromStart();
    }

    public final void dismiss(Snackbar snackbar) {
        // Once the timer has ended, hide() is already under way, so a late dismiss does nothing.
        if (snackbar.equals(this.snackbar) && timer != null && timer.getStatus() == Animation.Status.RUNNING) {
            timer.stop();
            hide();
        }
    }
}
