/*
 * Draws the marquee as a translucent rectangle in the editor's legacy selection group. A child
 * SelectionHandles marks the elements that are currently selected. attach adds the rectangle
 * through addHandles, then creates and attaches the sub-handles. setDimensions maps scene corners
 * into the group's local space, and detach releases the sub-handles after the base detach.
 * setDimensions, updateNodeBounds and detach all need attach to have run first, since
 * selectionHandles is only set there.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.StageFactory;
import com.oracle.javafx.authoring.StageView;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * The handles which represent the marquee selected Element dimensions.
 */
public class MarqueeHandles extends Handles {
    //--------------------------------------------------------------------------
    // Constants
    //--------------------------------------------------------------------------

    private static final Color MARQUEE_COLOR = Color.rgb(178, 178, 229, 0.2f);
    private static final Color MARQUEE_BORDER_COLOR = Color.rgb(0, 0, 0, 0.3f);

    //--------------------------------------------------------------------------
    // Variables
    //--------------------------------------------------------------------------
    
    /**
     * The Rectangle which represents our marquee dims.
     */
    private Rectangle rectangle;
    
    /**
     * The subhandles which represent the selected Elements of this marquee.
     */
    private SelectionHandles selectionHandles;
    
    //--------------------------------------------------------------------------
    // Initialization
    //--------------------------------------------------------------------------
    
    public MarqueeHandles(StageView editor) {
        super(editor);
    }

    //--------------------------------------------------------------------------
    // Public Methods
    //--------------------------------------------------------------------------
    
    void setDimensions(double sceneX1, double sceneY1, double sceneX2, double sceneY2) {
        // The rectangle lives in the legacy selection group, so scene corners are converted into
        // its local space first. The width and height are p2 minus p1, so corner 1 must be the
        // top-left one, as Marquee passes them. Under a plain scale of 2, a scene span of 100
        // becomes a local width of 50.
        Point2D p1 = editor.getLegacySelectionGroup().sceneToLocal(sceneX1, sceneY1);
        Point2D p2 = editor.getLegacySelectionGroup().sceneToLocal(sceneX2, sceneY2);
        rectangle.setX(p1.getX());
        rectangle.setY(p1.getY());
        rectangle.setWidth(p2.getX() - p1.getX());
        rectangle.setHeight(p2.getY() - p1.getY());
    }
    
    @Override
    public void attach() {
        // Create the rectangle for our marquee dims
        addHandles();
        // Create our selection handles which show users which Elements are selected
        selectionHandles = new SelectionHandles(editor);
        selectionHandles.attach();
    }

    @Override
    public void detach() {
        super.detach();
        selectionHandles.detach();
        selectionHandles = null;
    }

    
    @Override
    public void updateNodeBounds() {
        // The base bounds update runs only while no rectangle exists. While the rectangle is
        // present, its size comes only from setDimensions.
        if (rectangle == null) {
            super.updateNodeBounds();
        }
        // The sub-handles are refreshed in both cases so that the selection marks follow the
        // nodes.
        selectionHandles.updateNodeBounds();
    }
    
    //--------------------------------------------------------------------------
    // Handles
    //--------------------------------------------------------------------------

    @Override
    protected void removeHandles() {
        // The field is cleared after removal so that the assert in addHandles holds on the next
        // add.
        if (rectangle != null) {
            NodeSequence.deleteFromGroup(editor.getLegacySelectionGroup(), rectangle);
            rectangle = null;
        }
    }

    @Override
    protected void addHandles() {
        // Expects any earlier rectangle to have been removed through removeHandles before another
        // one is added.
        assert rectangle == null;
        rectangle = StageFactory.createRectangle(0, 0, 0, 0,
                                                           MARQUEE_COLOR,
                                                           1.0,
                                                           MARQUEE_BORDER_COLOR);
        // The rectangle is flagged so that picking in InteractionManager skips it. Without the
        // flag, isPickable would treat it as a handle, because it sits directly in the legacy
        // selection group.
        InteractionManager.setUnselectable(rectangle, true);
        // This is the same group whose local space setDimensions converts into.
        NodeSequence.addToGroup(editor.getLegacySelectionGroup(), rectangle);
    }
}
