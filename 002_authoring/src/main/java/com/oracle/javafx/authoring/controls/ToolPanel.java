/*
 * Builds a framed panel that shows the AreaPanel for the left, right or bottom side of a Frame,
 * under an optional gradient header with a centred, shadowed title and a close icon. The
 * constructor picks the area from the side string and wires three listeners. The scene's focus
 * owner feeds setFocusOwner, which recomputes containsFocusOwner, whose changes recolour the
 * background stroke; the area's selected title feeds setTitle. setTitle, show and hide swap the
 * child list between the header and headerless layouts, and layoutChildren places every child from
 * the current size and title.
 */
package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.internal.AreaPanel;
import com.oracle.javafx.authoring.util.Utils;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.OverrunStyle;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

public class ToolPanel extends Pane {

    //
    // Resources
    // 

    private static final Image CLOSE
            = Utils.getImage(Frame.class, "icons/close.png");
    private static final Image CLOSE_HOVER
            = Utils.getImage(Frame.class, "icons/close-hover.png");
    /**
     * These place the close icon at width minus 13 minus 5, so on a 200 wide panel it sits at x
     * 182.
     */
    private static final int ICON_SIZE = 13;
    private static final int ICON_INSET = 5;

    //
    // Static variables
    //
    
    private static final double HEADER_HEIGHT = 18;
    /**
     * Width of the background stroke that serves as a focus ring; it is also the inset of the area
     * panel on every side.
     */
    private static final int FOCUS_RING_WIDTH = 2;
    
    //
    // Instance variables
    //
    
    private Frame frame = null;
    /**
     * Fixed by the constructor's side argument; layoutChildren does nothing while it is null.
     */
    private final AreaPanel areaPanel;
    private Runnable onClose;

    /**
     * A null title selects the headerless layout, in which the header fill, label and shadow are
     * not children.
     */
    private String title;
    private final Rectangle background = new Rectangle();
    private final Rectangle headerFill;
    private final Text label;
    /**
     * A black copy of the title one pixel higher; it precedes label in the child list, so the
     * label paints over it.
     */
    private final Text labelShadow;
    private ImageView close;

    //
    // Focus ownership
    //
    
    /**
     * true when a keyboard focus owner resides somewhere within this viewing
     * area.
     */
    private BooleanProperty containsFocusOwner;
    
    /** The most recent node that has been focused within this panel. */
    private Node mostRecentFocusOwner;
    
    /**
     * The value of the focus owner in the parent scene. This can be the current
     * focus owner and may or may not be a descendant of this panel.
     */
    private Node focusOwner;
    
    // initializers
    {
        // Instance initializers run before the constructor body, so every node exists before the
        // constructor calls setTitle. The layout offset of 1 keeps the outer half of the centred 2
        // pixel stroke inside the panel.
        background.setFill(Style.COLOR_40);
        background.setCache(true);
        background.setSmooth(true);
        background.setStroke(Style.NONFOCUS_SELECTION_COLOR);
        background.setStrokeWidth(FOCUS_RING_WIDTH);
        background.setArcWidth(FOCUS_RING_WIDTH);
        background.setArcHeight(FOCUS_RING_WIDTH);
        background.setLayoutX(1);
        background.setLayoutY(1);
        headerFill = new Rectangle();
        headerFill.setStroke(null);
        headerFill.setHeight(HEADER_HEIGHT);
        // The gradient is not proportional, so stop fractions map to pixels of the 18 pixel
        // header: 0.1 is y 1.8, 5/6 is 15, 8/9 is 16 and 17/18 is 17.
        Stop[] stops = new Stop[] { 
            new Stop(0, Style.COLOR_85), 
            new Stop(0.1f, Style.COLOR_64), 
            new Stop(5.0/6.0, Style.COLOR_42), 
            new Stop(8.0/9.0, Style.COLOR_30), 
            new Stop(17.0/18.0, Style.COLOR_58), 
            new Stop(1f, Style.COLOR_40), 
        };
        LinearGradient linearGradient = new LinearGradient(
                0, 0, 0, HEADER_HEIGHT, false, CycleMethod.NO_CYCLE, stops);

        headerFill.setFill(linearGradient);
        headerFill.setLayoutX(2);
        headerFill.setLayoutY(2);
        
        // Focus is requested only when nothing inside already holds it, so a press on the header
        // leaves a focused child focused.
        headerFill.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent e) {
                if (!getContainsFocusOwner()) {
                    requestFocus();
                }
            }
        });
        
        label = new Text();
        label.setFont(Style.FONT);
        label.setFill(Style.TEXT_PAINT);
        // Centres the baseline in the header: ascent plus half the remaining height, so an ascent
        // of 12 gives y 15.
        label.setLayoutY(Style.FONT_ASCENT + (HEADER_HEIGHT - Style.FONT_ASCENT) / 2);
        
        label.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent e) {
                if (!getContainsFocusOwner()) {
                    requestFocus();
                }
            }
        });

        labelShadow = new Text();
        labelShadow.setFont(Style.FONT);
        labelShadow.setFill(Color.BLACK);
        labelShadow.setLayoutY(label.getLayoutY() - 1 /* shadow offset */);

        close = new ImageView();
        close.setId("LockCloseBtn");
        // The whole icon bounds take clicks, including transparent pixels.
        close.setPickOnBounds(true);

        // Closing hides the panel, then runs the onClose callback when one is set.
        close.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent e) {
                // The panel is hidden and its children cleared before onClose runs, so the
                // callback already sees it closed.
                hide();
                requestLayout();
                if (onClose != null) {
                    onClose.run();
                }
            }
        });

        close.setImage(close.isHover() ? CLOSE_HOVER : CLOSE);
        
        // Created here so it exists before the constructor adds its listener.
        containsFocusOwner = new SimpleBooleanProperty();
    }
    
    public ToolPanel(Frame frame, String side) {
        this.frame = frame;
        
        // Only "left", "right" and "bottom" are accepted; other strings throw
        // IllegalArgumentException, and a null side fails on equals.
        if (side.equals("left")) {
            areaPanel = AreaPanel.getLeftArea(frame);
        } 
        else if (side.equals("right")) {
            areaPanel = AreaPanel.getRightArea(frame);
        }
        else if (side.equals("bottom")) {
            areaPanel = AreaPanel.getBottomArea(frame);
        }
        else {
            throw new IllegalArgumentException("Unknown side: " + side);
        }
        
        // title starts null, so a non-null selected title installs the header children here; a
        // null one leaves the child list empty until show.
        setTitle(areaPanel.getSelectedTitle());
        
        // The frame must already have a scene; its focus owner property is watched for the panel's
        // whole life.
        final Scene scene = this.frame.getScene();
        scene.focusOwnerProperty().addListener(new InvalidationListener() {
            @Override public void invalidated(Observable ov) {
                Node focusOwner = scene.getFocusOwner();
                setFocusOwner(focusOwner);
            }
        });
        
        // The property fires only when its value changes, so the stroke is recoloured just on
        // entering or leaving focus.
        containsFocusOwnerProperty().addListener(new InvalidationListener() {
            @Override public void invalidated(Observable ov) {
                updateBackgroundStroke();
            }
        });
        
        areaPanel.selectedTitleProperty().addListener(new InvalidationListener() {
            @Override public void invalidated(Observable ov) {
                setTitle(areaPanel.getSelectedTitle());
            }
        });
        
    }

    public Frame getFrame() {
        return frame;
    }
    
    public AreaPanel getAreaPanel() {
        return areaPanel;
    }
    
    //
    // focus ownership
    //
    
    public boolean getContainsFocusOwner() {
        return containsFocusOwner.getValue();
    }
    
    private void setContainsFocusOwner(boolean containsFocusOwner) {
        this.containsFocusOwner.setValue(containsFocusOwner);
    }
    
    public final ObservableBooleanValue containsFocusOwnerProperty() {
        return containsFocusOwner;
    }
    
    public Node getFocusOwner() {
        return focusOwner;
    }
    
    /**
     * Containment is recomputed from the new owner. When focus leaves the panel, the previous
     * owner is kept as mostRecentFocusOwner; when focus moves to a descendant other than the panel
     * itself, it is cleared; focus on the panel itself keeps it.
     */
    public void setFocusOwner(Node focusOwner) {
        Node oldFocusOwner = this.focusOwner;
        
        this.focusOwner = focusOwner;
        boolean didContainFocusOwner = getContainsFocusOwner();
        setContainsFocusOwner(Utils.isDescendantOf(
                this, getFocusOwner()));
        
        // if we no longer contain the focus owner, retain the previous focus
        // owner as our most recent focus owner
        if (didContainFocusOwner && !getContainsFocusOwner()) {
            mostRecentFocusOwner = oldFocusOwner;
        } 
        // if the focus owner is a descendant other than this view itself,
        // get rid of the mostRecentFocusOwner
        else if (getContainsFocusOwner() && !getFocusOwner().equals(this)) {
            mostRecentFocusOwner = null;
        }
    }
    
    private void updateBackgroundStroke() {
        Paint paint = null;
        
        if (getContainsFocusOwner()) {
            paint = Style.FOCUS_COLOR;
        }
        else {
            paint = Style.NONFOCUS_SELECTION_COLOR;
        }
        
        background.setStroke(paint);
    }
    
    //
    // ToolPanel
    // 
    
    public void show() {
        // Children are rebuilt on every show because hide clears them; the full title is restored
        // before layout clips it again.
        if (title != null) {
            label.setText(title);
            labelShadow.setText(title);
            
            getChildren().setAll(background, headerFill, labelShadow, label, areaPanel, close);
        } 
        else {
            getChildren().setAll(background, areaPanel, close);
        }
        
        // The area is told it is shown before the panel becomes visible and takes focus.
        areaPanel.onShow();
        requestLayout();
        setVisible(true);
        requestFocus();
    }

    
    public void hide() {
        areaPanel.onHide();
        getChildren().clear();
        setVisible(false);
    }

    public final void setTitle(String newTitle) {
        // Null-aware change test: setting the same string, or null twice, does nothing.
        if (((title == null && newTitle != null)) || (title != null && !title.equals(newTitle))) {
            this.title = newTitle;

            if (this.title != null) {
                label.setText(title);

                // Whether label has a parent tells if the header layout is installed, so children
                // are swapped only when the layout kind changes. After hide that parent is null,
                // so a new title re-adds the children while the panel stays invisible.
                if (label.getParent() == null) {
                    getChildren().setAll(background, headerFill, labelShadow, label, areaPanel, close);
                }
            } 
            else {
                if (label.getParent() != null) {
                    getChildren().setAll(background, areaPanel, close);
                }
            }
        }
    }

    @Override public void layoutChildren() {
        if (areaPanel == null) {
            return;
        }
        
        close.setLayoutX(getWidth() - ICON_SIZE - ICON_INSET);

        if (title != null) {
            areaPanel.setLayoutX(FOCUS_RING_WIDTH);
            areaPanel.setLayoutY(FOCUS_RING_WIDTH + HEADER_HEIGHT);
            // With a header, the area starts at y 20; a 200 by 100 panel gives an area 196 wide
            // and 100 minus 20 minus 2, which is 78, tall.
            areaPanel.resize(getWidth() - 2 * FOCUS_RING_WIDTH, 
                             getHeight() - areaPanel.getLayoutY() - FOCUS_RING_WIDTH);

            close.setLayoutY(FOCUS_RING_WIDTH + 2);
            
            // Clips the title with an ellipsis to the space left of the close icon minus 16; with
            // the icon at 182 that is 166 pixels.
            label.setText(com.sun.javafx.scene.control.skin.Utils.computeClippedText(label.getFont(), title,
                                                      close.getLayoutX() - 8.0 - 8.0, OverrunStyle.ELLIPSIS, "..."));
            labelShadow.setText(label.getText());
            
            double labelWidth = label.getLayoutBounds().getWidth();
            // Centres the label in the span from 0 to the close icon: a 100 wide label with the
            // icon at 182 is placed at x 41.
            label.setLayoutX((close.getLayoutX() - labelWidth) / 2);
            labelShadow.setLayoutX(label.getLayoutX());

            // The header matches the area's width, and both start at x 2.
            headerFill.setWidth(areaPanel.getWidth());
        } 
        else {
            // Without a header the close icon is centred vertically: (100 - 13) / 2 is 43.5 on a
            // 100 tall panel.
            close.setLayoutY((getHeight()- ICON_SIZE) / 2);

            areaPanel.setLayoutX(FOCUS_RING_WIDTH);
            areaPanel.setLayoutY(FOCUS_RING_WIDTH);
            areaPanel.resize(getWidth() - 2 * FOCUS_RING_WIDTH, getHeight() - 2 * FOCUS_RING_WIDTH);
        }

        // Integer arithmetic gives 2*2/2 = 2 and 3*2/2 = 3, so a 200 by 100 panel gets a 198 by 97
        // background at (1, 1).
        background.setWidth(getWidth() - 2 * FOCUS_RING_WIDTH / 2 /* offset */);
        background.setHeight(getHeight() - 3 * FOCUS_RING_WIDTH / 2 /* offset */);
    }
    
    public Runnable getOnClose() {
        return onClose;
    }

    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }
}
