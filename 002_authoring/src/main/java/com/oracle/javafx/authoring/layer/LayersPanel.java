/*
 * Shows the layer tree of a frame's project as one ElementNodePanel for the current root element,
 * which is the isolation root if one is set and the screen's root element otherwise, plus a Path
 * of horizontal stripes. A listener on the isolation root rebuilds that panel at once while the
 * view is shown. While the view is hidden it only sets a dirty flag, and onShow does the rebuild
 * later. layoutChildren stacks the panel children, records their total height for
 * computePrefHeight, and redraws the stripes to fit the current size. setWidth passes a new width
 * down to each panel's LayerElementNode.
 */
package com.oracle.javafx.authoring.layer;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.StageContextMenu;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.internal.ViewHandler;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;

/**
 * Content in the layers view is a proxy for the actual components in the
 * project, and mostly contains UI to facilitate easy navigation, selection and
 * feedback.
 *
 */
public class LayersPanel extends Pane implements ViewHandler {

    /**
     * Stroke color for the stripe path, taken from the shared Style palette.
     */
    private static final Color STRIPE_COLOR = Style.getColor(0x30);

    private final Frame frame;

    private final Path stripes;  // draws horizontal stripes as background

    /**
     * The element whose panel is on display. A newly chosen root is compared with it so an
     * unchanged root skips the rebuild, and its container is read before it is replaced.
     */
    private Element root;

    private ElementNodePanel rootPanel;

    /**
     * Set when the isolation root changes while the view is hidden, so onShow knows it must
     * rebuild before showing.
     */
    private boolean dirty = false;

    /**
     * Starts true, so a root change before the first onHide rebuilds at once instead of being
     * deferred.
     */
    private boolean shown = true;

    /**
     * Create a new root panel.
     *
     * @param frame The frame associated with this root panel.
     */
    public LayersPanel(Frame frame) {
        this.frame = frame;

        stripes = new Path();
        stripes.setStroke(STRIPE_COLOR);
        root = frame.getProject().getScreenData().getRootElement();
        // The first panel gets a null global ID. Later rebuilds pass on whatever getGlobalID
        // returns for this panel, so every replacement keeps the same ID.
        rootPanel = ElementNodePanel.getElementNodePanel(null, frame, root, null);
        LayerElementNode rootNode = new LayerElementNode(frame, root);
        rootPanel.setElementNode(rootNode);
        rootNode.showChildren(true);

        // The stripes are added after the panel, so JavaFX draws them above it.
        getChildren().setAll(rootPanel, stripes);

        frame.getProject().getIsolation().rootProperty().addListener(new InvalidationListener() {

            @Override
            public void invalidated(final Observable valueModel) {
                // Either rebuild now or defer. Both branches leave dirty consistent with whether
                // the displayed root is current.
                if (shown) {
                    updateRootElementNodePanel();
                    dirty = false;
                } else {
                    dirty = true;
                }
            }
        });

        addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                // Only a press with the secondary button down opens the stage context menu. Other
                // presses pass through untouched.
                if (me.isSecondaryButtonDown()) {
                    showContextMenu(me);
                }
            }
        });

        ElementNodeSelection.getSelection(frame, rootPanel.getGlobalID());
    }

    private void showContextMenu(MouseEvent e) {
        StageContextMenu menu = new StageContextMenu(
                frame.getStageView(), e, null);
        menu.show();
    }

    public Frame getFrame() {
        return frame;
    }

    /**
     * Gets the root panel.
     *
     * @return The root panel.
     */
    public ElementNodePanel getRootPanel() {
        return rootPanel;
    }

    @Override
    public void onShow() {
        // The deferred rebuild runs before the root node is told it is shown, so the notification
        // reaches the current root's node.
        if (dirty) {
            updateRootElementNodePanel();
            dirty = false;
        }
        ((ViewHandler) rootPanel.getElementNode()).onShow();
        shown = true;
    }

    @Override
    public boolean isOnShow() {
        return shown;
    }

    @Override
    public void onHide() {
        // Unlike onShow, this guards against a missing panel or a node that is not a ViewHandler.
        // It logs a warning but still marks the view hidden.
        if (rootPanel != null && rootPanel.getElementNode() instanceof ViewHandler) {
            ((ViewHandler) rootPanel.getElementNode()).onHide();
        } else {
            Logger.getLogger(LayersPanel.class.getName()).warning("Unexpected null reference in LayersPanel UI");
        }
        shown = false;
    }

    private void updateRootElementNodePanel() {
        Element isolatedRoot = frame.getProject().getIsolation().getRoot();
        final Element newRoot;
        // A set isolation root takes precedence; with none, the screen's root element is used.
        if (isolatedRoot == null) {
            newRoot = frame.getProject().getScreenData().getRootElement();
        } else {
            newRoot = isolatedRoot;
        }
        // Nothing changed, so the existing panel and its state are kept.
        if (newRoot == root) {
            return;
        }
        String globalID = rootPanel.getGlobalID();
        rootPanel = ElementNodePanel.getElementNodePanel(globalID, frame, newRoot, null);
        getChildren().setAll(rootPanel, stripes);
        // root still holds the old element here, so this is the container of the previously shown
        // root. Its panel is refreshed unless it is the new root itself, which is refreshed just
        // below.
        Element parent = root.getContainer();
        if (parent != null && parent != newRoot) {
            ElementNodePanel parentPanel = ElementNodePanel.searchElementNodePanel(globalID, frame, parent);
            if (parentPanel != null) {
                parentPanel.doUpdateContainedList();
                LayerElementNode parentNode = (LayerElementNode) parentPanel.getElementNode();
                parentNode.placeComponents(parentNode.getSpace());
            } else {
                Logger.getLogger(LayersPanel.class.getName()).warning("Parent Panel is null!");
            }
        }
        rootPanel.doUpdateContainedList();
        LayerElementNode node = (LayerElementNode) rootPanel.getElementNode();
        node.placeComponents(node.getSpace());
        rootPanel.getElementNode().showChildren(true);
        // Assigned last because the container lookup above needs the old root.
        root = newRoot;
    }

    @Override
    public void setWidth(double width) {
        // Children are resized only when the width really changes, which avoids redundant passes
        // on repeated equal calls.
        if (width != super.getWidth()) {
            super.setWidth(width);
            updateChildrenWidth();
        }
    }

    private void updateChildrenWidth() {
        double width = getWidth();
        for (Node node : getChildren()) {
            if (node instanceof ElementNodePanel) {
                ElementNodePanel child = (ElementNodePanel) node;
                ((LayerElementNode) child.getElementNode()).setWidth(width);
            }
        }
    }
    /**
     * Reported as the preferred height until the first layout pass recomputes it.
     */
    private double requiredHeight = 10;

    @Override
    public void layoutChildren() {
        // first pass, place components
        requiredHeight = 0;
        for (Node n : getChildren()) {
            if (n instanceof ElementNodePanel) {
                ElementNodePanel panel = (ElementNodePanel) n;
                panel.layout(); // JavaFX lays a child out after its parent: its height first
                // Panels are stacked downward from a 10 pixel top offset. For example, panels of
                // height 40 and 30 land at y 10 and 50, and requiredHeight ends at 70.
                panel.setLayoutY(requiredHeight + 10);
                requiredHeight += panel.getHeight();
            }
        }

        // second pass, draw stripes
        double width = getWidth();
        double height = getHeight();
        final List<PathElement> elements = new ArrayList<PathElement>();
        final double max = width - 1;
        // One line every 19 pixels from y 0 while y stays below height minus 19. Height 60 gives
        // lines at 0, 19 and 38. Height 19 gives only 0, and height 18 or less gives none.
        for (double y = -1; y < height - 19; y += 19) {
            elements.add(new MoveTo(0, y + 1));
            elements.add(new LineTo(max, y + 1));
        }
        stripes.getElements().clear();
        stripes.getElements().addAll(elements);
    }

    public double computePrefWidth(double height) {
        return getWidth();
    }

    public double computePrefHeight(double width) {
        // The 10 pixel top offset used in layoutChildren is not included in this value.
        return requiredHeight;
    }
}
