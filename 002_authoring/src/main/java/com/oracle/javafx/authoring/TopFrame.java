/*
 * Builds the toolbar strip across the top of the authoring frame: a translucent gradient
 * background, a message bar, play/pause and reset buttons, two tool buttons and three
 * panel-visibility buttons. Button clicks call back into the owning Frame to change its tool, show
 * or hide an AreaPanel, or reset the project's element states. Two invalidation listeners,
 * registered in the constructor, copy the Frame's current tool and the panels' visibility back
 * into the buttons' active states, so the buttons follow changes made anywhere. layoutChildren
 * packs four buttons in from the left edge and the three view buttons in from the right edge, each
 * centered vertically.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.controls.ImageToggleButton;
import com.oracle.javafx.authoring.controls.MessageBar;
import com.oracle.javafx.authoring.internal.AreaPanel;
import com.oracle.javafx.authoring.runtime.ElementStates;
import com.oracle.javafx.authoring.util.Utils;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;

/**
 * This is the frame that contains tool buttons at the top
 */
public class TopFrame extends Pane {

    /**
     * Owning frame whose tool, side panels and project the buttons act on; it is assigned once in
     * the constructor.
     */
    private final Frame frame;

    // Background
    private final Rectangle bg;
    {
        bg = new Rectangle();
        bg.setOpacity(0.5);
        Stop[] stops = new Stop[] {
                new Stop(0, Style.COLOR_60),
                new Stop(0.1f, Style.COLOR_50),
                new Stop(1, Style.COLOR_30)
        };
        // Proportional coordinates from (0,0) to (0,1) make the gradient run top to bottom over
        // whatever size layoutChildren later gives the rectangle, so the paint needs no rebuild on
        // resize.
        LinearGradient lg = new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE, stops);

        bg.setFill(lg);
    }

    // Message
    private final MessageBar messageBar;

    public Frame getFrame() {
        return frame;
    }

    public MessageBar getMessageBar() {
        return messageBar;
    }

    /**
     * Constructor
     *
     * @param frame The frame
     */
    public TopFrame(Frame frame) {
        this.frame = frame;
        // The message bar is built even when frame is null; it gets its size later from
        // layoutChildren through onLayout.
        messageBar = new MessageBar(frame);

        if (frame != null) {
            // Fields declared further down, such as toolListener and the buttons, are already set
            // here, because field initializers and instance blocks run before the constructor
            // body.
            frame.toolProperty().addListener(toolListener);
            // Invalidation listeners fire only on later changes, so this call by hand sets the
            // edit and action buttons for the tool already chosen.
            toolListener.invalidated(frame.toolProperty());

            // Listeners go on each side panel's visibleProperty, so a panel shown or hidden by any
            // code, not just by these buttons, updates its button.
            for (AreaPanel pnl : new AreaPanel[] { frame.getLeft(), frame.getBottom(),frame.getRight()}) {
                pnl.visibleProperty().addListener(viewListener);
            }
            // Initial sync of the three view buttons; null is passed because the listener never
            // reads its argument.
            viewListener.invalidated(null);
        }        

        // LAYOUT
        getChildren().addAll(bg, messageBar, 
                playPause,
                reset,
                edit,
                action,
                leftView,
                bottomView,
                rightView);
    }

    /**
     * Override to layout
     */
    @Override
    public void layoutChildren() {
        // The background is resized to fill the whole pane on every layout pass.
        bg.setWidth(getWidth());
        bg.setHeight(getHeight());
        messageBar.onLayout(getWidth(), getHeight());

        // Buttons are packed left to right from a 15 px inset, with a 20 px gap after reset
        // separating the playback pair from the tool pair; in an 800 by 40 pane with 30 by 30
        // buttons, playPause lands at x 15, reset at 45, edit at 95 and action at 125, each at y
        // (40 - 30) / 2 = 5.
        double x = 15; // left inset

        // playPause
        playPause.setLayoutX(x);
        playPause.setLayoutY((getHeight() - playPause.getHeight()) / 2);
        x += playPause.getWidth();

        // reset
        reset.setLayoutX(x);
        reset.setLayoutY((getHeight() - reset.getHeight()) / 2);
        x += reset.getWidth() + 20;

        // edit
        edit.setLayoutX(x);
        edit.setLayoutY((getHeight() - edit.getHeight()) / 2);
        x += edit.getWidth();

        // action
        action.setLayoutX(x);
        action.setLayoutY((getHeight() - action.getHeight()) / 2);


        //======
        // Right Panel
        //======
        
        x = getWidth() - 15 - rightView.getWidth(); // right inset

        // rightView
        rightView.setLayoutX(x);
        // The right-hand group is placed right to left from a 15 px inset; with the same 800 px
        // width and 30 px buttons, rightView sits at 755, bottomView at 725 and leftView at 695.
        rightView.setLayoutY((getHeight() - rightView.getHeight()) / 2);
        x -= bottomView.getWidth(); 

        // bottomView
        bottomView.setLayoutX(x);
        bottomView.setLayoutY((getHeight() - bottomView.getHeight()) / 2);
        x -= rightView.getWidth(); 

        // leftView
        leftView.setLayoutX(x);
        leftView.setLayoutY((getHeight() - leftView.getHeight()) / 2);
    }

    // Start / Pause
    private final ImageToggleButton playPause = new ImageToggleButton(Utils.getResourceURL(TopFrame.class,
            "icons/control-pause-normal.png"));
    {
        playPause.setId("playPause");
        playPause.setTooltip(new Tooltip("Pause"));
        playPause.setNormalHoverImage(Utils.getResourceURL(TopFrame.class, "icons/control-pause-rollover.png"));
        playPause.setNormalPressedImage(Utils.getResourceURL(TopFrame.class, "icons/control-pause-pressed.png"));
        // The active images show the continue icon, which matches the Continue tooltip set below
        // when the button is active.
        playPause.setActiveImage(Utils.getResourceURL(TopFrame.class, "icons/control-continue-normal.png"));
        playPause.setActiveHoverImage(Utils.getResourceURL(TopFrame.class, "icons/control-continue-rollover.png"));
        playPause.setActivePressedImage(Utils.getResourceURL(TopFrame.class, "icons/control-continue-pressed.png"));
        playPause.setAction(new Runnable() {

            @Override
            public void run() {
                // Any play/pause click first returns the frame to the selection tool.
                TopFrame.this.getFrame().setTool(Frame.SELECT_TOOL);
                // The tooltip follows the active state: active offers Continue, inactive offers
                // Pause.
                if (playPause.isActive()) {
                    playPause.getTooltip().setText("Continue");
                } else {
                    playPause.getTooltip().setText("Pause");
                }
            }
        });

    }

    // Reset
    private final ImageToggleButton reset;
    {
        // Only normal, hover and pressed images are set here; no active images are given for this
        // button.
        reset = new ImageToggleButton(Utils.getResourceURL(TopFrame.class, "icons/reset-normal.png"));
        reset.setId("Reset");
        reset.setTooltip(new Tooltip("Reset"));
        reset.setNormalHoverImage(Utils.getResourceURL(TopFrame.class, "icons/reset-rollover.png"));
        reset.setNormalPressedImage(Utils.getResourceURL(TopFrame.class, "icons/reset-pressed.png"));
        reset.setAction(new Runnable() {

            @Override
            public void run() {
                // Like the other buttons, reset first switches the frame back to the selection
                // tool.
                TopFrame.this.getFrame().setTool(Frame.SELECT_TOOL);
                // The project states are reset first, then the transaction manager is told that
                // changes of unknown extent happened, so listeners refresh from the reset state.
                // Listeners are told first that such changes start, as notifyUnknownChanges needs.
                TopFrame.this.getFrame().getProject().getTransactionManager().notifyUnknownChangesStarting();
                ElementStates.reset(TopFrame.this.getFrame().getProject());
                TopFrame.this.getFrame().getProject().getTransactionManager().notifyUnknownChanges();
                // The button is set back to inactive after each reset, so it does not stay shown
                // as active.
                reset.setActive(false);
            }
        });
    }

    // EditTool
    private final ToolToggleButton edit;
    {
        // Edit stands for SELECT_TOOL; toolListener sets its active state whenever the frame's
        // tool changes.
        edit = new ToolToggleButton(Frame.SELECT_TOOL, Utils.getResourceURL(TopFrame.class, "icons/tool-selection-normal.png"));
        edit.setId("Edit");
        edit.setTooltip(new Tooltip("Selection Tool"));
        edit.setNormalHoverImage(Utils.getResourceURL(TopFrame.class, "icons/tool-selection-rollover.png"));
        edit.setNormalPressedImage(Utils.getResourceURL(TopFrame.class, "icons/tool-selection-pressed.png"));
        edit.setActiveImage(Utils.getResourceURL(TopFrame.class, "icons/tool-selection-active.png"));
        edit.setActiveHoverImage(Utils.getResourceURL(TopFrame.class, "icons/tool-selection-active.png"));
        edit.setActivePressedImage(Utils.getResourceURL(TopFrame.class, "icons/tool-selection-pressed.png"));
    }

    // ActionTool
    private final ToolToggleButton action;{
        // Action stands for PLAY_TOOL; clicking it sets that tool through the runnable that
        // ToolToggleButton installs.
        action = new ToolToggleButton(Frame.PLAY_TOOL, Utils.getResourceURL(TopFrame.class, 
                "icons/tool-action-normal.png")) {

            @Override
            public void changeTool() {
                super.changeTool();
            }
        };
        action.setId("Action");
        action.setTooltip(new Tooltip("Interactive Tool"));
        action.setNormalHoverImage(Utils.getResourceURL(TopFrame.class, "icons/tool-action-rollover.png"));
        action.setNormalPressedImage(Utils.getResourceURL(TopFrame.class, "icons/tool-action-pressed.png"));
        action.setActiveImage(Utils.getResourceURL(TopFrame.class, "icons/tool-action-active.png"));
        action.setActiveHoverImage(Utils.getResourceURL(TopFrame.class, "icons/tool-action-active.png"));
        action.setActivePressedImage(Utils.getResourceURL(TopFrame.class, "icons/tool-action-pressed.png"));
    }

    // Left View
    private final ViewToggleButton leftView;

    {
        // Each view button controls one AreaPanel; viewListener sets its active flag from that
        // panel's visibility.
        leftView = new ViewToggleButton(Utils.getResourceURL(TopFrame.class, "icons/panel-left-normal.png"));
        leftView.setId("leftView");
        leftView.setTooltip(new Tooltip("Left View"));
        leftView.setNormalHoverImage(Utils.getResourceURL(TopFrame.class, "icons/panel-left-rollover.png"));
        leftView.setNormalPressedImage(Utils.getResourceURL(TopFrame.class, "icons/panel-left-pressed.png"));
        leftView.setActiveImage(Utils.getResourceURL(TopFrame.class, "icons/panel-left-active.png"));
        leftView.setActiveHoverImage(Utils.getResourceURL(TopFrame.class, "icons/panel-left-pressed.png"));
        leftView.setActivePressedImage(Utils.getResourceURL(TopFrame.class, "icons/panel-left-pressed.png"));
        leftView.setAction(new Runnable() {

            @Override
            public void run() {
                // The panel is looked up from the frame at click time rather than stored when the
                // button is built.
                leftView.changeView(frame.getLeft());
            }
        });
    }

    // Bottom View
    private final ViewToggleButton bottomView;

    {
        bottomView = new ViewToggleButton(Utils.getResourceURL(TopFrame.class, "icons/panel-centre-normal.png"));
        bottomView.setId("bottomView");
        bottomView.setTooltip(new Tooltip("Bottom View"));
        bottomView.setNormalHoverImage(Utils.getResourceURL(TopFrame.class, "icons/panel-centre-rollover.png"));
        bottomView.setNormalPressedImage(Utils.getResourceURL(TopFrame.class, "icons/panel-centre-pressed.png"));
        bottomView.setActiveImage(Utils.getResourceURL(TopFrame.class, "icons/panel-centre-active.png"));
        bottomView.setActiveHoverImage(Utils.getResourceURL(TopFrame.class, "icons/panel-centre-pressed.png"));
        bottomView.setActivePressedImage(Utils.getResourceURL(TopFrame.class, "icons/panel-centre-pressed.png"));
        bottomView.setAction(new Runnable() {
            @Override
            public void run() {
                bottomView.changeView(frame.getBottom());
            }
        });
    }

    // Right View
    private final ViewToggleButton rightView;
    {
        rightView = new ViewToggleButton(Utils.getResourceURL(TopFrame.class, "icons/panel-right-normal.png"));
        rightView.setId("rightView");
        rightView.setTooltip(new Tooltip("Right View"));
        rightView.setNormalHoverImage(Utils.getResourceURL(TopFrame.class, "icons/panel-right-rollover.png"));
        rightView.setNormalPressedImage(Utils.getResourceURL(TopFrame.class, "icons/panel-right-pressed.png"));
        rightView.setActiveImage(Utils.getResourceURL(TopFrame.class, "icons/panel-right-active.png"));
        rightView.setActiveHoverImage(Utils.getResourceURL(TopFrame.class, "icons/panel-right-pressed.png"));
        rightView.setActivePressedImage(Utils.getResourceURL(TopFrame.class, "icons/panel-right-pressed.png"));
        rightView.setAction(new Runnable() {

            @Override
            public void run() {
                rightView.changeView(frame.getRight());
            }
        });
    }

    /**
     * View Tool Button
     */
    private class ViewToggleButton extends ImageToggleButton {

        /**
         * @param normal the normal image.
         */
        ViewToggleButton(String normal) {
            super(normal);
        }

        /**
         * Flips the panel by calling onHide when it is visible and onShow otherwise; this method
         * does not set the button's active flag, which viewListener derives from the panel's
         * visible property.
         */
        public void changeView(AreaPanel panel) {
            if (panel.isVisible()) {
                panel.onHide();
            } else {
                panel.onShow();
            }

            // Showing or hiding a panel also drops the frame back to the selection tool.
            TopFrame.this.frame.setTool(Frame.SELECT_TOOL);
        }
    }

    /**
     * Tool Button Selection
     */
    private class ToolToggleButton extends ImageToggleButton {

        /**
         * Tool item this button selects; toolChanged compares it by identity.
         */
        private final ToolItem tool;

        /**
         * @param tool the tool item.
         * @param normal the normal image.
         */
        ToolToggleButton(ToolItem tool, String normal) {
            super(normal);
            this.tool = tool;

            // Every click goes through changeTool, so a subclass can override that method, as the
            // action button does.
            setAction(new Runnable() {
                @Override
                public void run() {
                    ToolToggleButton.this.changeTool();
                }
            });
        }

        public void toolChanged(ToolItem newTool) {
            // Reference equality: the button is active only when the frame's current tool is this
            // exact ToolItem, so with SELECT_TOOL current edit is active and action inactive, and
            // with a tool other than these two both are inactive.
            setActive(newTool == tool);
        }

        public void changeTool() {
            TopFrame.this.getFrame().setTool(tool);
        }

    }

    /**
     * Listener for tool change events.
     */
    private final InvalidationListener toolListener = new InvalidationListener() {

        @Override
        public void invalidated(Observable valueModel) {
            // The tool is read from the frame instead of from the Observable argument, so the
            // constructor's first call by hand works the same way.
            ToolItem newTool = TopFrame.this.frame.getTool();
            action.toolChanged(newTool);
            edit.toolChanged(newTool);
        }
    };

    /**
     * Listener for view change events.
     */
    private final InvalidationListener viewListener = new InvalidationListener() {

        @Override
        public void invalidated(Observable valueModel) {
            // On each call every view button is refreshed from its panel's current visibility,
            // whichever panel changed.
            leftView.setActive(TopFrame.this.frame.getLeft().isVisible());
            bottomView.setActive(TopFrame.this.frame.getBottom().isVisible());
            rightView.setActive(TopFrame.this.frame.getRight().isVisible());
        }
    };
}
