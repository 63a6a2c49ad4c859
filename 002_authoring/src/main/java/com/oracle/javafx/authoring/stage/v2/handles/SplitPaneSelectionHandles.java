/*
 * Extends the generic frame handles for a SplitPane. Before the frame and eight grips, it adds an
 * invisible hit area over each divider, tagged with the DIVIDER role and the divider's index.
 * Between the attach and detach callbacks, it listens to the divider list and to every divider's
 * position. Any change asks the split pane to lay out again.
 */
package com.oracle.javafx.authoring.stage.v2.handles;

import com.oracle.javafx.authoring.stage.ControlPointRole;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;

public class SplitPaneSelectionHandles extends GenericSelectionHandles<SplitPane> {

    private static final String DIVIDER_INDEX_PROPERTY_KEY = "DividerIndex";

    /**
     * Records exactly which dividers got the position listener. Removal then reaches dividers that
     * have since left getDividers(), which iterating the current list would miss.
     */
    private final List<SplitPane.Divider> listenedDividers = new ArrayList<SplitPane.Divider>();
    /**
     * On any change to the divider list, the listener detaches from every recorded divider and
     * re-attaches to the current ones. This avoids both stale and duplicate listeners.
     */
    private final ListChangeListener<SplitPane.Divider> dividersListener = new ListChangeListener<SplitPane.Divider>() {
        @Override
        public void onChanged(ListChangeListener.Change<? extends SplitPane.Divider> change) {
            removeDividerPositionListeners();
            addDividerPositionListeners();
        }
    };

    private final ChangeListener<Number> dividerPositionListener = new ChangeListener<Number>() {
        @Override
        public void changed(ObservableValue<? extends Number> obs, Number ov, Number nv) {
            dividerPositionDidChange();
        }
    };

    public SplitPaneSelectionHandles(SplitPane node) {
        super(node);
    }

    /**
     * A negative index removes the entry. Since getDividerIndex returns -1 when the entry is
     * missing, a cleared node reads back as -1.
     */
    public static void setDividerIndex(Node node, int dividerIndex) {
        assert node != null;
        if (dividerIndex < 0) {
            node.getProperties().remove(DIVIDER_INDEX_PROPERTY_KEY);
        } else {
            node.getProperties().put(DIVIDER_INDEX_PROPERTY_KEY, dividerIndex);
        }
    }

    public static int getDividerIndex(Node node) {
        assert node != null;
        Object result = node.getProperties().get(DIVIDER_INDEX_PROPERTY_KEY);
        assert result == null || (result instanceof Integer);
        return result == null ? -1 : (Integer) result;
    }

    @Override
    protected void createChildren() {
        // Divider areas are added first, so the frame and grips added afterwards lie above them in
        // paint and pick order.
        createDividerChildren();
        super.createChildren();
    }

    @Override
    protected void trackerDidAttachToTarget() {
        getTarget().getDividers()
                .addListener(dividersListener);
        // This also triggers an immediate layout request, through dividerPositionDidChange.
        addDividerPositionListeners();
    }

    @Override
    protected void trackerWillDetachFromTarget() {
        getTarget().getDividers()
                .removeListener(dividersListener);
        removeDividerPositionListeners();
    }

    private void createDividerChildren() {
        int count = getTarget().getDividers().size();
        for (int i = 0; i < count; i++) {
            addDividerLineAndGrip(i);
        }
    }

    /**
     * The divider bounds come from SplitPaneDesignInfoX in target coordinates and are widened
     * before conversion.
     */
    private void addDividerLineAndGrip(int i) {
        SplitPaneDesignInfoX di = new SplitPaneDesignInfoX();
        final double gripSize = GRIP_SIZE;
        boolean verticalSplit = getTarget().getOrientation() == Orientation.VERTICAL;

        Bounds db = di.getDividerBounds(getTarget(), i);

        double xmin = db.getMinX();
        double xmax = db.getMaxX();
        double ymin = db.getMinY();
        double ymax = db.getMaxY();

        // if necessary, extend the 'grip' portion of the divider to be at least a given number of px

        if (verticalSplit) {
            if (db.getHeight() < gripSize) {
                double delta = gripSize - db.getHeight();
                ymin -= (delta / 2);
                ymax += (delta / 2);
            }
        } else {
            if (db.getWidth() < gripSize) {
                double delta = gripSize - db.getWidth();
                xmin -= (delta / 2);
                xmax += (delta / 2);
            }
        }

        boolean snapToPixel = true;
        Point2D p1 = targetToTracker(xmin, ymin, snapToPixel);
        Point2D p2 = targetToTracker(xmax, ymin, snapToPixel);
        Point2D p3 = targetToTracker(xmax, ymax, snapToPixel);
        Point2D p4 = targetToTracker(xmin, ymax, snapToPixel);

        // invisible path covering the divider, tagged with the divider role and index
        Path gripPath = makePath(p1, p2, p3, p4);
        // Zero opacity hides the path but, unlike setVisible(false), keeps it pickable. The fill
        // gives it an interior to pick.
        gripPath.setOpacity(0);
        gripPath.setFill(Color.BLACK);
        gripPath.setStroke(Color.BLACK);
        HandlesV2.setHandles(gripPath, this);
        HandlesV2.setRole(gripPath, ControlPointRole.DIVIDER);
        // The index lets code that picks this path work out which divider it covers.
        setDividerIndex(gripPath, i);

        getChildren().add(gripPath);

    }

    /**
     * Joins the four points in order into a closed outline, like the frame in addGenericHandles.
     */
    private Path makePath(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
        Path result = new Path();
        List<PathElement> elements = result.getElements();
        elements.clear();
        elements.add(new MoveTo(p0.getX(), p0.getY()));
        elements.add(new LineTo(p1.getX(), p1.getY()));
        elements.add(new LineTo(p2.getX(), p2.getY()));
        elements.add(new LineTo(p3.getX(), p3.getY()));
        elements.add(new ClosePath());
        return result;
    }

    /**
     * The current dividers are both subscribed and recorded, so a later
     * removeDividerPositionListeners detaches exactly these.
     */
    private void addDividerPositionListeners() {
        for (SplitPane.Divider d : getTarget().getDividers()) {
            d.positionProperty().addListener(dividerPositionListener);
        }
        listenedDividers.addAll(getTarget().getDividers());
        dividerPositionDidChange();
    }

    private void removeDividerPositionListeners() {
        for (SplitPane.Divider d : listenedDividers) {
            d.positionProperty().removeListener(dividerPositionListener);
        }
        listenedDividers.clear();
    }

    /**
     * The SplitPane is asked to lay out again on its next layout pass.
     */
    private void dividerPositionDidChange() {
        getTarget().requestLayout();
    }

}
