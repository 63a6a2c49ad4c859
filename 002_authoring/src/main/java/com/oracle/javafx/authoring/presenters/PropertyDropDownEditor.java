/*
 * Wraps a drop-down menu button in a left-aligned stack pane and attaches mouse and key handlers
 * to it. Hovering shows a tooltip, and a press or Enter toggles a popup that is created once here
 * and handed to the installed button. Content maker and anchor calls are passed straight to that
 * popup. Every handler returns at once while the read-only flag is set. A weak listener on the
 * project selection's revision property hides the popup each time that revision is invalidated.
 */
package com.oracle.javafx.authoring.presenters;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.ToolTip;
import com.oracle.javafx.authoring.presenters.valueeditors.DropDownMenuButton;
import com.oracle.javafx.authoring.presenters.valueeditors.DropDownPopup;

import java.util.concurrent.Callable;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

public class PropertyDropDownEditor extends StackPane {

    /**
     * Starts false, so the editor responds to input until setReadOnly(true) is called.
     */
    private boolean readOnly = false;
    private DropDownPopup dropDownPopup;
    private DropDownMenuButton dropDownMenuButton;
    private String tooltipString;
    private final Frame frame;
    /**
     * Kept as a strong reference because the selection only holds it through a
     * WeakInvalidationListener; without this field it could be garbage collected and the popup
     * would stop closing on selection changes.
     */
    private final InvalidationListener revisionListener;

    public PropertyDropDownEditor(
            final Frame frame,
            DropDownMenuButton valueNode,
            String tooltip
    ) {
        super();
        this.frame = frame;
        setAlignment(Pos.CENTER_LEFT);

        // The popup must exist before setValueNode runs, since that method hands it to the button.
        dropDownPopup = new DropDownPopup();
        setValueNode(valueNode);
        tooltipString = tooltip;

        // The pane itself takes no focus; requestFocus forwards to the button instead.
        setFocusTraversable(false);

        dropDownMenuButton.addEventHandler(MouseEvent.MOUSE_ENTERED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {
                if (isReadOnly()) {
                    return;
                }
                // Places the tooltip just below the editor: y is the scene position of the pane's
                // bottom edge, x is 8 pixels right of the pointer.
                Point2D p = localToScene(0, getHeight());
                ToolTip.showToolTip(getTooltipString(), PropertyDropDownEditor.this, e.getSceneX() + 8, p.getY(), true);
            }
        });
        dropDownMenuButton.addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {
                if (isReadOnly()) {
                    return;
                }
                ToolTip.hideToolTip(PropertyDropDownEditor.this);
            }
        });

        dropDownMenuButton.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {
                if (isReadOnly()) {
                    return;
                }
                // The same toggle is used for Enter below, so a second press closes a popup opened
                // by the first.
                if (dropDownPopup.isShowing()) {
                    dropDownPopup.hide();
                } else {
                    dropDownPopup.doShow();
                }
                ToolTip.hideToolTip(null);
                // Consuming the press keeps it from reaching handlers further up the scene graph.
                e.consume();
            }
        });

        dropDownMenuButton.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent e) {
                if (isReadOnly()) {
                    return;
                }
                // Only Enter toggles; other keys pass through unconsumed.
                if (e.getCode().compareTo(KeyCode.ENTER) == 0) {
                    if (dropDownPopup.isShowing()) {
                        dropDownPopup.hide();
                    } else {
                        dropDownPopup.doShow();
                    }
                }
            }
        });

        // Hide the popup whenever the selection changes
        revisionListener = new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                hidePopup();
            }
        };
        // The weak wrapper lets this editor be collected even while the project selection lives
        // on.
        this.frame.getProject().getSelection().revisionProperty().addListener(
                new WeakInvalidationListener(revisionListener));
    }

    @Override
    public void requestFocus() {
        getValueNode().requestFocus();
    }

    public void hidePopup() {
        dropDownPopup.hide();
    }

    public Node getValueNode() {
        return dropDownMenuButton;
    }

    public String getTooltipString() {
        return tooltipString;
    }

    public void setTooltipString(String tooltipString) {
        this.tooltipString = tooltipString;
    }

    /**
     * Final because the constructor calls it. Clearing the children first leaves the new button as
     * the pane's only child.
     */
    public final void setValueNode(DropDownMenuButton menuButton) {
        getChildren().clear();
        dropDownMenuButton = menuButton;
        dropDownMenuButton.setPopup(dropDownPopup);
        getChildren().add(menuButton);
    }

    public void setContentMaker(Callable<Node> contentMaker) {
        dropDownPopup.setContentMaker(contentMaker);
    }

    public void setAnchor(Node anchor) {
        dropDownPopup.setAnchor(anchor);
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

}
