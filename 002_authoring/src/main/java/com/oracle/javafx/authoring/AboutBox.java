/*
 * Shows an about window that lists the tool name, version and date above a close button. Each call
 * to make builds a new fixed-size window; when a frame is passed, the window is window-modal over
 * that frame's stage, and otherwise it stands on its own.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.util.Utils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * The about window: the application name, version and build date, modal over the frame.
 */
public class AboutBox {

    private AboutBox() {
    }

    public static void make(String title, Frame frame) {
        final Stage stage = new Stage();
        final Button close = new Button(Utils.getI18N().getString("popup.button.close"));  //NOI18N
        // Because it is the default button, pressing Enter also closes the window.
        close.setDefaultButton(true);
        close.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                stage.hide();
            }
        });
        final VBox content = new VBox(8, new Label(DesignerTool.NAME),
                new Label(DesignerTool.VERSION), new Label(DesignerTool.DATE), close);
        content.setAlignment(Pos.CENTER);
        content.setPadding(new Insets(20));
        stage.setTitle(title);
        stage.setResizable(false);
        stage.setScene(new Scene(content));
        // The mini menu (macOS, no window open) asks with no frame.
        if (frame != null) {
            // Owner and modality must be set before show, since JavaFX refuses both once the stage
            // has been shown.
            stage.initOwner(frame.getStage());
            stage.initModality(Modality.WINDOW_MODAL);
        }
        stage.show();
    }
}
