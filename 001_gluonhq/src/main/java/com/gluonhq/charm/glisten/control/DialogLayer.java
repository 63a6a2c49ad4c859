/*
 * Wraps a dialog's BorderPane in a layer that shows it centred over the application's glass pane,
 * with a background fade of 0.5. The content stays invisible while the layer is not showing. Each
 * layout pass sizes the content to its preferred size, capped at 96% of the glass pane. A
 * back-button press hides the owning dialog.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.GlassPane;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.layout.Layer;

import javafx.event.Event;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

final class DialogLayer extends Layer {

    private final BorderPane content;
    private final GlassPane glassPane;
    private final Dialog dialog;

    public DialogLayer(final BorderPane content, Dialog dialog) {
        this.dialog = dialog;
        this.content = content;
        // Hidden from the start so nothing appears before the first layout pass, which from then
        // on ties visibility to isShowing.
        content.setVisible(false);

        getChildren().add(content);
        setBackgroundFade(0.5);
        glassPane = MobileApplication.getInstance().getGlassPane();
        // The layer's auto-hide follows the dialog's setting for as long as the binding holds.
        autoHideProperty().bind(this.dialog.autoHideProperty());

        addEventHandler(MobileApplication.MobileEvent.BACK_BUTTON_PRESSED, event -> {
            handleBackButton(event);
        });
    }

    protected final void handleBackButton(Event event) {
        dialog.hide();
        // Consumed so the back press stops here and does not reach later handlers.
        event.consume();
    }

    @Override
    public final void layoutChildren() {
        boolean showing = isShowing();
        content.setVisible(showing);
        if (!showing) {
            return;
        }

        double width = snapSize(glassPane.getWidth());
        double height = snapSize(glassPane.getHeight());

        final double DIALOG_FACTOR = .96;
        // Precondition: the content's centre must be a VBox, or this cast throws.
        VBox vbox = (VBox) content.getCenter();
        // Example: a 1000-wide glass pane and a preferred width of 400 with 20 padding on each
        // side give min(960, 440) = 440, so x = 500 - 220 = 280.
        double dwidth = Math.min(width * DIALOG_FACTOR, vbox.getPadding().getLeft() + content.prefWidth(-1) + vbox.getPadding().getRight());
        final double dw = snapSize(dwidth);
        final double dh = snapSize(Math.min(height * DIALOG_FACTOR, content.prefHeight(dw)));
        content.resizeRelocate(width / 2 - dw / 2, height / 2 - dh / 2, dw, dh);
        super.layoutChildren();
    }

}
