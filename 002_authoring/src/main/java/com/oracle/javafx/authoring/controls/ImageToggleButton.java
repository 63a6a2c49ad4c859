/*
 * A toggle button whose graphic is one ImageView, showing one of up to six images chosen from its
 * own active flag and the control's hover and pressed state. Mouse press, mouse exit and every
 * hover change call updateImageView to redraw. A mouse release while the pointer is still over the
 * button flips active and runs the action. Only the normal image is set by the constructor, and
 * any variant left unset falls back to it. A Runnable should be given to setAction before the user
 * can release the mouse over the button, because the release handler runs it directly.
 */
package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.util.Utils;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

public class ImageToggleButton extends ToggleButton
{
    private Runnable action;
    /**
     * Toggle state kept by this class, separate from ToggleButton's selected property; it decides
     * whether the active or the normal image set is used.
     */
    private boolean active;

    private Image normalImage;
    private Image normalHoverImage;
    private Image normalPressedImage;

    private Image activeImage;
    private Image activeHoverImage;
    private Image activePressedImage;

    /**
     * One view is reused as the graphic for the whole life of the button; only its image changes.
     */
    private final ImageView imageView = new ImageView();

    public ImageToggleButton(String normalUrl)
    {
        getStyleClass().add("image-toggle-button");

        Utils.setBlocksMouse(this, true);

        // The normal image has to be loaded before the first updateImageView, since that method
        // falls back to normalImage and reads its size.
        setNormalImage(normalUrl);
        updateImageView();

        setGraphic(imageView);

        addEventHandler(
            MouseEvent.MOUSE_PRESSED,
            new EventHandler<MouseEvent>()
            {
                @Override
                public void handle(MouseEvent e)
                {
                    updateImageView();
                }
            }
        );

        addEventHandler(
            MouseEvent.MOUSE_RELEASED,
            new EventHandler<MouseEvent>()
            {
                @Override
                public void handle(MouseEvent e)
                {
                    // Only a release over the button counts as a click; pressing, dragging off and
                    // releasing leaves active and the action untouched.
                    if (isHover()) {
                        // The new value always differs from the old one here, so setActive redraws
                        // with the other image set before the action runs.
                        setActive(!active);
                        getAction().run();
                    }
                }
            }
        );

        addEventHandler(
            MouseEvent.MOUSE_EXITED,
            new EventHandler<MouseEvent>()
            {
                @Override
                public void handle(MouseEvent e)
                {
                    // Leaving the button drops the hover and pressed variants, so the plain image
                    // of the current set shows again.
                    updateImageView();
                }
            }
        );

        hoverProperty().addListener(
            new InvalidationListener()
            {
                @Override
                public void invalidated(Observable valueModel)
                {
                    updateImageView();
                }
            }
        );
    }

    public Runnable getAction() {
        return action;
    }

    public void setAction(Runnable action) {
        this.action = action;
    }

    /**
     * Pressed variants need both pressed and hover, so a press dragged off the button shows the
     * plain image. For example, with active false, pressed and hovered, and no normal pressed
     * image set, getNormalPressedImage returns null and normalImage is shown instead.
     */
    private void updateImageView() {
        Image image = null;
        if (active) {
            if (isPressed() && isHover()) {
                image = getActivePressedImage();
            } else if (isHover()) {
                image = getActiveHoverImage();
            } else {
                image = getActiveImage();
            }
        } else {
            if (isPressed() && isHover()) {
                image = getNormalPressedImage();
            } else if (isHover()) {
                image = getNormalHoverImage();
            } else {
                image = getNormalImage();
            }
        }

        if (image == null) {
            image = normalImage;
        }

        imageView.setImage(image);
        // The button is sized straight to the image, so differently sized variants resize the
        // control.
        setWidth(image.getWidth());
        setHeight(image.getHeight());
    }

    public boolean isActive() {
        return active;
    }
    
    public void setActive(boolean active) {
        // Comparing with the old value skips the redraw when the state does not change.
        boolean old = this.active;
        this.active = active;
        if (old != active) {
            updateImageView();
        }
    }
    
    /**
     * Each setter loads its image from the URL at once but does not redraw, so a new image first
     * appears on the next state change.
     */
    public final void setNormalImage(String url) {
        normalImage = new Image(url);
    }
    
    public final void setNormalHoverImage(String url) {
        normalHoverImage = new Image(url);
    }
    
    public final void setNormalPressedImage(String url) {
        normalPressedImage = new Image(url);
    }
    
    public final void setActiveImage(String url) {
        activeImage = new Image(url);
    }
    
    public final void setActiveHoverImage(String url) {
        activeHoverImage = new Image(url);
    }
    
    public final void setActivePressedImage(String url) {
        activePressedImage = new Image(url);
    }
    
    public final Image getNormalImage() {
        return normalImage;
    }

    public final Image getNormalHoverImage() {
        return normalHoverImage;
    }

    public final Image getNormalPressedImage() {
        return normalPressedImage;
    }

    public final Image getActiveImage() {
        return activeImage;
    }

    public final Image getActiveHoverImage() {
        return activeHoverImage;
    }

    public final Image getActivePressedImage() {
        return activePressedImage;
    }
}
