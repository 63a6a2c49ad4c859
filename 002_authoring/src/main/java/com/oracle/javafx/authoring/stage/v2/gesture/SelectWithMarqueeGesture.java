/*
 * Rubber-band selection of Node children within a fixed parent scope path. A press records the
 * scene start point. The first drag that moves from the press shows the marquee, clears the
 * selection, changes the scope to the marquee parent and collects candidate references. Each such
 * drag tests candidate scene bounds against the rectangle and keeps transient handles in the
 * backstage pane's legacy selection group. A release after drags copies the transient references
 * into the selection context. A release without drags is treated as a click on pickedPath, or on
 * empty space when pickedPath is null. The marquee is hidden on every release.
 */
package com.oracle.javafx.authoring.stage.v2.gesture;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.SelectionContext;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentIndexedReference;
import com.oracle.javafx.authoring.dictionary.relation.ComponentNamedReference;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.stage.BackstagePane;
import com.oracle.javafx.authoring.stage.v2.EditModeController;
import com.oracle.javafx.authoring.stage.v2.MouseGesture;
import com.oracle.javafx.authoring.stage.v2.handles.HandlesV2;
import com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneSelectionHandles;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

public class SelectWithMarqueeGesture implements MouseGesture {

    private final EditModeController modeController;

    /**
     * May be null, meaning the press hit nothing. Otherwise it must target the same child as the
     * scope path.
     */
    private final ComponentPath pickedPath;
    private final ComponentPath marqueeParentPath;

    private double startX;
    private double startY;

    /**
     * Built on the first drag from the scope's Node children. It holds only indexed and named
     * references.
     */
    private Set<ComponentReference> candidateSelected;
    /** The components currently rendered as selected.  Note that the nodes in this map
     * will not appear in the final selection context unless and until the drag gesture completes.
     */
    private Map<ComponentReference, HandlesV2> transientSelectionMap;

    /**
     * Counts only drags that have moved from the press point, so small jitter still counts as a
     * click.
     */
    private int dragCount;

    public SelectWithMarqueeGesture(EditModeController modeController,
                                    ComponentPath pickedPath,
                                    ComponentPath scopePath)
    {
        assert modeController != null;
        assert scopePath != null;
        this.modeController = modeController;
        this.pickedPath = pickedPath;
        this.marqueeParentPath = scopePath;
        assert pickedPath == null || (pickedPath.getTargetChild() == scopePath.getTargetChild());
    }

    @Override
    public void handleMouseEvent(MouseEvent e) {
        if (e.getEventType() == MouseEvent.MOUSE_PRESSED) {
            handleMousePressed(e);
        } else if (e.getEventType() == MouseEvent.MOUSE_DRAGGED) {
            if (!e.isStillSincePress()) {
                dragCount++;
                // The first counted drag runs the one-time setup that creates
                // transientSelectionMap.
                handleMouseDragged(e, dragCount == 1);
            }
        } else if (e.getEventType() == MouseEvent.MOUSE_RELEASED) {
            handleMouseReleased(e, dragCount == 0);
        } else {
            assert false;
        }
    }

    @Override
    public Cursor getCursor() {
        return Cursor.DEFAULT;
    }

    @Override
    public void activate() {
    }

    @Override
    public void deactivate() {
    }

    private void handleMousePressed(MouseEvent e) {
        startX = e.getSceneX();
        startY = e.getSceneY();
    }

    private void handleMouseReleased(MouseEvent e, boolean clicked) {
        Project project = modeController.getStageView().getProject();
        SelectionContext selContext = project.getSelection();

        if (clicked) {
            if (pickedPath == null) {
                // A click on empty space clears the selection.
                selContext.clear();
            } else {
                assert (pickedPath.getTargetChild() == marqueeParentPath.getTargetChild());

                // The scope already matches, so three cases apply. An empty selection selects the
                // picked path. A picked component that is not selected gets an empty selection
                // with it as scope. A picked component that is already selected leaves the
                // selection unchanged.
                if (marqueeParentPath.equals(selContext.getScopePath())) {

                    if (selContext.getSelection().length == 0) {
                        // initial state, select the clicked object
                        selContext.select(pickedPath);

                    } else if (!selContext.contains(pickedPath.getTargetReference())) {
                        // picked component not selected, select empty with the picked path as scope
                        selContext.select(pickedPath, new ComponentReference[0]);

                    }
                } else {
                    // The scope differs, so the marquee parent path itself is selected.
                    selContext.select(marqueeParentPath);
                }
            }
        } else {
            // A counted drag always ran the first-drag setup, so the map exists here.
            assert transientSelectionMap != null;
            transferTransientSelectionToSelectionContext();
        }

        modeController.getStageView().getBackstagePane().setMarqueeVisible(false);
    }

    private void handleMouseDragged(MouseEvent e, boolean firstDrag) {
        StageView stageView = modeController.getStageView();

        Set<ComponentReference> newSelection = new LinkedHashSet<>();
        double mouseX = e.getSceneX();
        double mouseY = e.getSceneY();
        // The rectangle is normalized. For example, start (100,50) and mouse (40,80) give x1 40,
        // y1 50, x2 100, y2 80, a width of 60 and a height of 30.
        double fx1 = Math.min(mouseX, startX);
        double fy1 = Math.min(mouseY, startY);
        double fx2 = Math.max(mouseX, startX);
        double fy2 = Math.max(mouseY, startY);

        if (firstDrag) {

            BackstagePane backstagePane = modeController.getStageView().getBackstagePane();
            backstagePane.setMarqueeVisible(true);

            Project project = modeController.getStageView().getProject();
            SelectionContext selContext = project.getSelection();

            selContext.clear();
            // changeScope must come before collectCandidateSelected, which reads the new scope
            // from the selection context.
            selContext.changeScope(marqueeParentPath);
            collectCandidateSelected();

            transientSelectionMap = new HashMap<>();
        }

        stageView.getBackstagePane().relocateMarquee(fx1, fy1, fx2, fy2);

        // see which candidates intersect the selection bounds
        for (ComponentReference ref : candidateSelected) {
            assert (ref.getChildComponent() instanceof Node);
            Node nodeComponent = (Node)ref.getChildComponent();

            // Hidden nodes are never selected by the marquee, even if their bounds overlap it.
            if (!nodeComponent.isVisible()) {
                continue;
            }

            Bounds localBounds = nodeComponent.getBoundsInLocal();
            Bounds sceneBounds = nodeComponent.localToScene(localBounds);
            // intersects takes x, y, width and height, so the corners are turned into a size.
            // Touching or overlapping counts; full containment is not required.
            if (sceneBounds.intersects(fx1, fy1, fx2 - fx1, fy2 - fy1)) {
                newSelection.add(ref);
            }
        }

        // The whole transient set is rebuilt from this drag's hits, so nodes that leave the
        // rectangle are dropped.
        updateTransientSelection(newSelection);

        assert (stageView.getProject().getSelection().getScope() == marqueeParentPath.getTargetChild());
    }

    private void collectCandidateSelected() {
        Project project = modeController.getStageView().getProject();
        Object scopeComponent = project.getSelection().getScope();
        candidateSelected = new HashSet<>();
        // With no scope component, the only candidate is the project root, under a null parent.
        if (scopeComponent != null) {
            Class scopeClass = scopeComponent.getClass();
            ContainerComponentDefinition def =
                    ComponentDictionary.lookupContainerDefinition(scopeClass);

            // Indexed children are added first, then each ChildName whose child is a Node.
            // Non-Node children are skipped, so they can never be marquee-selected.
            for (Object childComponent: def.listChildren(scopeComponent)) {
                if (childComponent instanceof Node) {
                    candidateSelected.add(new ComponentIndexedReference(scopeComponent, childComponent));
                }
            }
            for (ComponentDefinition.ChildName childName: ComponentDefinition.ChildName.values()) {
                Object childComponent = def.getNamedChild(scopeComponent, childName);
                if (childComponent instanceof Node) {
                    candidateSelected.add(new ComponentNamedReference(scopeComponent, childName));
                }
            }
        } else {
            candidateSelected.add(new ComponentIndexedReference(null, project.getRootComponent()));
        }
    }

    private void updateTransientSelection(Collection<ComponentReference> newSelection) {
        // Starts with every shown reference. References hit again are removed from this set, and
        // whatever remains loses its handles. For example, shown {A,B} and hit {B,C} create
        // handles for C and remove A.
        Set<ComponentReference> obsoleteRefs = new HashSet<>(transientSelectionMap.keySet());
        StageView stageView =  modeController.getStageView();
        Group legacySelectionGroup = stageView.getBackstagePane().getLegacySelectionGroup();

        for (ComponentReference r: newSelection ) {
            ComponentPath cp = ComponentPath.make(marqueeParentPath, r);
            assert (stageView.canHaveSelectionHandles(cp));
            HandlesV2 handles = transientSelectionMap.get(r);

            if (handles == null) {
                handles = stageView.makeSelectionHandles(cp);
                transientSelectionMap.put(r, handles);
                legacySelectionGroup.getChildren().add(handles);
            } else {
                assert obsoleteRefs.contains(r);
                obsoleteRefs.remove(r);
                // Kept GridPane handles get their row and column indexes refreshed.
                if (handles instanceof GridPaneSelectionHandles) {
                    stageView.updateGridPaneSelectionHandlesIndexes((GridPaneSelectionHandles) handles);
                }
            }
        }

        for (ComponentReference r: obsoleteRefs) {
            HandlesV2 handles = transientSelectionMap.get(r);
            transientSelectionMap.remove(r);
            assert legacySelectionGroup.getChildren().contains(handles);
            legacySelectionGroup.getChildren().remove(handles);
        }
    }

    private void transferTransientSelectionToSelectionContext() {
        StageView stageView = modeController.getStageView();
        Group legacySelectionGroup = stageView.getBackstagePane().getLegacySelectionGroup();
        // The keys are copied before the map is cleared, because select receives this copy.
        Set<ComponentReference> selectedRefs = new HashSet<>(transientSelectionMap.keySet());
        transientSelectionMap.clear();
        legacySelectionGroup.getChildren().clear();

        // Handles are removed from the group before the selection is set.
        stageView.getProject().getSelection().select(marqueeParentPath, selectedRefs);
    }

}
