/*
 * Shows a Project's component tree inside a scrolling BackstagePane and keeps its overlay layers
 * in step with the project: selection handles, selection-scope ring, drop-target ring, outline and
 * flash. Setting the frame binds the project and drop-target properties to the frame's. Setting
 * the project rebinds its refresh count, background colour, selection revision, scope and outline
 * flag, and each change listener rebuilds or updates the matching backstage layer. Pick methods
 * turn scene coordinates into ComponentPaths and DropTargetInfos, which the drop helpers near the
 * end rely on, while mouse, key and drag events go to the EditModeController. close() detaches the
 * frame, the project and the preference listeners.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.controls.DragContext;
import com.oracle.javafx.authoring.controls.DropTarget;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentIndexedReference;
import com.oracle.javafx.authoring.dictionary.relation.ComponentNamedReference;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.droptargetinfo.DropTargetInfo;
import com.oracle.javafx.authoring.droptargetinfo.GridPaneDropTargetInfo;
import com.oracle.javafx.authoring.droptargetinfo.IndexedDropTargetInfo;
import com.oracle.javafx.authoring.droptargetinfo.NamedDropTargetInfo;
import com.oracle.javafx.authoring.model.AggregatingObjectListener;
import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.preferences.SBPreferences;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.Model;
import com.oracle.javafx.authoring.stage.BackstagePane;
import com.oracle.javafx.authoring.stage.ControlPointRole;
import com.oracle.javafx.authoring.stage.ProjectPicker;
import com.oracle.javafx.authoring.stage.Selection;
import com.oracle.javafx.authoring.stage.v2.EditModeController;
import com.oracle.javafx.authoring.stage.v2.NodeOutline;
import com.oracle.javafx.authoring.stage.v2.handles.CubicCurveSelectionHandles;
import com.oracle.javafx.authoring.stage.v2.handles.GenericSelectionHandles;
import com.oracle.javafx.authoring.stage.v2.handles.HandlesV2;
import com.oracle.javafx.authoring.stage.v2.handles.LineSelectionHandles;
import com.oracle.javafx.authoring.stage.v2.handles.SplitPaneSelectionHandles;
import com.oracle.javafx.authoring.stage.v2.handles.TabSelectionHandles;
import com.oracle.javafx.authoring.stage.v2.handles.TableColumnSelectionHandles;
import com.oracle.javafx.authoring.stage.v2.handles.borderpane.BorderPaneDesignInfoX;
import com.oracle.javafx.authoring.stage.v2.handles.borderpane.BorderPaneDropTargetRing;
import com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneDesignInfoX;
import com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneDropTargetRing;
import com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneParentRing;
import com.oracle.javafx.authoring.stage.v2.handles.gridpane.GridPaneSelectionHandles;
import com.oracle.javafx.authoring.stage.v2.handles.ring.CrackedDropTargetRing;
import com.oracle.javafx.authoring.stage.v2.handles.ring.GenericDropTargetRing;
import com.oracle.javafx.authoring.stage.v2.handles.ring.GenericParentRing;
import com.oracle.javafx.authoring.stage.v2.handles.ring.HBoxDropTargetRing;
import com.oracle.javafx.authoring.stage.v2.handles.ring.TabParentRing;
import com.oracle.javafx.authoring.stage.v2.handles.ring.VBoxDropTargetRing;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Accordion;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.CubicCurve;
import javafx.scene.shape.Line;
import javafx.util.Duration;

/**
 * Visualization for mutable Project document.
 */
public class StageView extends StackPane implements DropTarget {

    // Visual properties
    
    private final ObjectProperty<Frame> frameProperty = new SimpleObjectProperty<>();
    /**
     * Bound by frameDidChange to the frame's project property whenever a frame is set; each change
     * reaches projectDidChange.
     */
    private final ObjectProperty<Project> projectProperty = new SimpleObjectProperty<>();
    /**
     * Bound to the frame's drop target info; a null value means no drop target ring is shown and
     * the selection may be drawn again.
     */
    private final ObjectProperty<DropTargetInfo> dropTargetInfoProperty = new SimpleObjectProperty<>();
    /**
     * Mirrors the project's refresh count; every change rebuilds the backstage content node from
     * the project's root element.
     */
    private final LongProperty projectRefreshCountProperty = new SimpleLongProperty();
    /**
     * Mirrors the screen data's background colour, which is forwarded to the backstage as the
     * stage fill.
     */
    private final ObjectProperty<Paint> backgroundColorProperty = new SimpleObjectProperty<>();
    /**
     * Bound to the root element node's layout bounds on each refresh and unbound before the
     * content node is replaced, so it never follows a stale root.
     */
    private final ObjectProperty<Bounds> rootLayoutBoundsProperty = new SimpleObjectProperty<>();
    /**
     * Mirrors the project selection's revision counter; each change reconciles the selection
     * handles with the current selection paths.
     */
    private final IntegerProperty selectionRevisionProperty = new SimpleIntegerProperty();
    /**
     * Mirrors the project selection's scope; each change replaces the scope ring.
     */
    private final ObjectProperty<Object> selectionScopeProperty = new SimpleObjectProperty<>();
    /**
     * Mirrors the project's showRims flag; when true the content is hidden behind a NodeOutline.
     */
    private final SimpleBooleanProperty showOutlineProperty = new SimpleBooleanProperty();
    
    // Internal properties
    final ScrollPane scrollPane = new ScrollPane();
    /**
     * Owns every visual layer this view drives: content node, selection group, scope node, drop
     * target node, rim node, flash and glass pane.
     */
    final BackstagePane backstagePane = new BackstagePane();
    final Selection selection = new Selection(this);
    /**
     * Receives the mouse, key and drag events that this view forwards.
     */
    final EditModeController editModeController = new EditModeController(this);

    /**
     * Defaults to true and is changed only through setShowGuides within this class.
     */
    boolean showGuides = true;
    
    /**
     * Maps each selected component, the target child of a selection path, to its handles node;
     * every value is also a child of the backstage selection group, and
     * projectSelectionRevisionDidChange keeps the map and the group in sync.
     */
    private final Map<Object, HandlesV2> selectionHandleMap = new HashMap<>();
    private HandlesV2 selectionScopeRing; // Null if no scope ring
    private HandlesV2 dropTargetRing; //Null if no drop target
    /**
     * Combined with dropTargetRing in updateSelectionVisibility, so the selection is drawn only
     * when this is true and no drop target ring is shown.
     */
    private boolean shouldDrawSelection = true;
    
    /**
     * Node id given to this view in the constructor.
     */
    private final static String NID_STAGEVIEW = "StageView";

    /**
     * Own-property listeners are attached before any binding exists, so the first setFrame already
     * runs the whole chain down to content and handles. The preference listeners added here stay
     * registered until close().
     */
    public StageView() {

        // The preferences hold these listeners, and through them this view, until close() removes
        // them.
        SBPreferences.getPreferences().parentRing().addListener(parentRingPreferencesListener);
        SBPreferences.getPreferences().dropTargetRing().addListener(dropRingPreferencesListener);
        SBPreferences.getPreferences().tray().addListener(trayPreferencesListener);

        // Both this pane and its scroll pane carry the same style class so one CSS rule can reach
        // either.
        getStyleClass().add("stage-view");
        scrollPane.getStyleClass().add("stage-view");
        
        // Look for changes
        frameProperty.addListener(new ChangeListener<Frame>() {
            @Override
            public void changed(ObservableValue<? extends Frame> observable, Frame oldValue, Frame newValue) {
                // Only the old value is passed on; the handler reads the new one back from the
                // property.
                frameDidChange(oldValue);
            }
        });
        projectProperty.addListener(new ChangeListener<Project>() {
            @Override
            public void changed(ObservableValue<? extends Project> observable, Project oldValue, Project newValue) {
                // Rebinds the five project-derived properties and moves the transaction listener
                // from the old project to the new one.
                projectDidChange(oldValue);
            }
        });
        dropTargetInfoProperty.addListener(new ChangeListener<DropTargetInfo>() {
            @Override
            public void changed(ObservableValue<? extends DropTargetInfo> observable, DropTargetInfo oldValue, DropTargetInfo newValue) {
                // Replaces or adjusts the drop target ring and then recomputes selection
                // visibility.
                dropTargetInfoDidChange(oldValue);
            }
        });
        projectRefreshCountProperty.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue ov, Number oldValue, Number newValue) {
                // The raw ObservableValue signature still satisfies ChangeListener<Number>; only
                // the fact of a change matters here.
                projectRefreshCountDidChange();
            }
        });
        backgroundColorProperty.addListener(new ChangeListener<Paint>() {
            @Override
            public void changed(ObservableValue<? extends Paint> observable, Paint oldValue, Paint newValue) {
                // Pushes the new paint into the backstage stage fill.
                projectBackgroundColorDidChange();
            }
        });
        selectionRevisionProperty.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // Reconciles selection handles, only with a project present, since the property is
                // bound only then.
                projectSelectionRevisionDidChange();
            }
        });
        selectionScopeProperty.addListener(new ChangeListener<Object>() {
            @Override
            public void changed(ObservableValue<? extends Object> ov, Object t, Object t1) {
                // Rebuilds the scope ring from the current scope value.
                projectSelectionScopeDidChange();
            }
        });
        showOutlineProperty.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // Shows or removes the outline layer.
                projectShowOutlinesDidChange();
            }
        });
        
        // Build it
        scrollPane.getChildrenUnmodifiable().addListener(new InvalidationListener() {
            // Runs whenever the scroll pane's skin adds or replaces its children, and tags each
            // ScrollBar among them with the stage-view-scrollBar style class so CSS can style the
            // bars. The assertions expect the first child to be a non-empty Parent and exactly two
            // bars.
            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override
            public void invalidated(Observable ov) {
                // Before a skin exists the list is empty, so nothing is styled until the skin
                // builds its children.
                if (!scrollPane.getChildrenUnmodifiable().isEmpty()) {
                    Node node = scrollPane.getChildrenUnmodifiable().get(0);
                    assert node instanceof Parent;
                    Parent p = (Parent)scrollPane.getChildrenUnmodifiable().get(0);
                    assert ! p.getChildrenUnmodifiable().isEmpty();
                    int count = 0;
                    for (Node child : scrollPane.getChildrenUnmodifiable()) { // JavaFX 21: the bars sit beside the viewport
                        if (child instanceof ScrollBar) {
                            child.getStyleClass().add("stage-view-scrollBar");
                            count++;
                        }
                    }
                    assert count == 2;
                }
            }
        });
        scrollPane.setId("scrollPane");
        backstagePane.setId("backstagePane");
        // The backstage becomes the scrolled content; getScrollX and getScrollY measure against
        // its layout bounds.
        scrollPane.setContent(backstagePane);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        // With both fit flags set, a backstage smaller than the viewport is stretched to fill it,
        // so the scroll ranges below become zero.
        scrollPane.setFitToHeight(true);
        scrollPane.setFitToWidth(true);
        getChildren().add(scrollPane);
        
        setId(NID_STAGEVIEW);
        setFocusTraversable(true);
        // Being final, setCursorHack runs its own code even from this constructor; backstagePane
        // is a field initializer, so its glass pane exists already.
        setCursorHack(Cursor.DEFAULT);

        // Performance statistics appear only when Java assertions are enabled.
        backstagePane.setPerformanceStatVisible(Utils.assertionsEnabled);

        // flashTimeline is a field initializer, so it exists before this constructor body runs.
        // After the last cycle the flash is hidden whatever its toggled state: with four cycles it
        // goes visible, hidden, visible, hidden, visible, and then this handler hides it.
        flashTimeline.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                backstagePane.setFlashVisible(false);
            }
        });
    }

    public ObjectProperty<Frame> frameProperty() {
        return frameProperty;
    }
    
    public Frame getFrame() {
        return frameProperty.get();
    }
    
    /**
     * A change triggers frameDidChange, which binds the project and drop target info to the new
     * frame.
     */
    public void setFrame(Frame f) {
        frameProperty().set(f);
    }
    
    public ObjectProperty<Project> projectProperty() {
        return projectProperty;
    }
    
    public Project getProject() {
        return projectProperty.get();
    }
    
    /**
     * While a frame is set the project property is bound, and setting a bound JavaFX property
     * throws a RuntimeException; close() therefore clears the frame first.
     */
    public void setProject(Project project) {
        projectProperty.set(project);
    }
    
    public BackstagePane getBackstagePane() {
        return backstagePane;
    }
    
    /**
     * This group's local space is the coordinate space of the motion path that computeMotionPath
     * builds.
     */
    public Group getLegacySelectionGroup() {
        return backstagePane.getLegacySelectionGroup();
    }
    
    public Selection getSelection() {
        return selection;
    }
    
    public void setShowGuides(boolean showGuides) {
        this.showGuides = showGuides;
    }
    
    public boolean isShowGuides() {
        return showGuides;
    }
    
    public void setDebugText(String text) {
        backstagePane.setDebugMessage(text);
    }
    
    //
    // Pick methods
    //

    public DropTargetInfo pickDropTarget(double sceneX, double sceneY, Object droppedComponent) {
        // Only the dropped component is masked, so a component dragged over its own position is
        // looked through rather than picked.
        return pickDropTarget(sceneX, sceneY, droppedComponent, Arrays.asList(droppedComponent));
    }
    
    /**
     * Tries two sources in turn: parts of the current drop target ring, such as grid gaps and
     * border pane areas, then the content under the point with the masked components skipped.
     * Returns null when neither yields a target that accepts the component.
     */
    public DropTargetInfo pickDropTarget(double sceneX, double sceneY, Object droppedComponent, List<Object> maskedComponents) {
        DropTargetInfo result = null;

        // Check if there is a drop target ring there
        if (result == null) {
            // Only nodes of the drop target layer can be hit here; a null result falls through to
            // content picking.
            Node dropTargetPick = pickInDropTargetRing(sceneX, sceneY);
            if (dropTargetPick != null) {
                // Get the drop target itself, not just the ring
                HandlesV2 handles = HandlesV2.getHandles(dropTargetPick);
                if (handles instanceof GridPaneDropTargetRing) {
                    ComponentPath gridPanePath = pickAtNode(handles.getTarget(), sceneX, sceneY);
                    // Row, column and role are read from the picked ring part.
                    int targetRowIndex = GridPaneSelectionHandles.getRowIndex(dropTargetPick);
                    int targetColIndex = GridPaneSelectionHandles.getColumnIndex(dropTargetPick);
                    ControlPointRole role = HandlesV2.getRole(dropTargetPick);
                    // Only the three gap roles produce a result; any other role, such as a cell,
                    // leaves the result null so content picking below decides.
                    switch (role) {
                    case CELL_HGAP:
                        assert handles instanceof GridPaneDropTargetRing;
                        result = new GridPaneDropTargetInfo(gridPanePath, targetRowIndex, targetColIndex, GridPaneDropTargetInfo.Area.HGAP);
                        break;
                        
                    case CELL_VGAP:
                        assert handles instanceof GridPaneDropTargetRing;
                        result = new GridPaneDropTargetInfo(gridPanePath, targetRowIndex, targetColIndex, GridPaneDropTargetInfo.Area.VGAP);
                        break;

                    case CELL_XGAP:
                        assert handles instanceof GridPaneDropTargetRing;
                        result = new GridPaneDropTargetInfo(gridPanePath, targetRowIndex, targetColIndex, GridPaneDropTargetInfo.Area.XGAP);
                        break;
                
                    // CELL would be inside the actual GridPane, which we handle below
                    }
                } else if (handles instanceof BorderPaneDropTargetRing) {
                    // The picked ring part names a border pane area, which is turned into the
                    // matching child slot; for example area TOP gives a NamedDropTargetInfo for
                    // child TOP.
                    ComponentPath borderPanePath = pickAtNode(handles.getTarget(), sceneX, sceneY);
                    BorderPaneDesignInfoX.Area area = BorderPaneDropTargetRing.getArea(dropTargetPick);
                    ComponentDefinition.ChildName childName = childNameFromBorderPaneArea(area);
                    result = new NamedDropTargetInfo(borderPanePath, childName);
                }
            }
        }
        
        
        // Otherwise pick in the content and choose a drop target from there
        if (result == null) {
            // Masked components are cut from the picked path, so the pick lands on their nearest
            // unmasked ancestor.
            ComponentPath pathAtXY = pickInContent(sceneX, sceneY, maskedComponents);
            if (pathAtXY != null) {
                result = chooseDropTarget(pathAtXY, sceneX, sceneY, droppedComponent);
            }
        }
        
        // Null when no ring part and no content was hit, or when the chosen target refuses the
        // component.
        return result;        
    }
    
    /**
     * Decides first by the kind of the dropped component (context menu, tooltip, tab), then by the
     * kind of the picked component and its nearest container. Every candidate is then checked with
     * acceptComponents, and a refused candidate gives null.
     */
    public DropTargetInfo chooseDropTarget(ComponentPath pathAtXY, double sceneX, double sceneY, Object droppedComponent) {
        assert pathAtXY != null;
        assert droppedComponent != null;
        
        // Create the drop target info for this target
        DropTargetInfo candidateInfo;
        Object compAtXY = pathAtXY.getTargetChild(); //The component picked at the drop point
        // Context menus and tooltips attach to the picked component itself as a named child,
        // whatever that component is.
        if (droppedComponent instanceof ContextMenu) {
            candidateInfo = new NamedDropTargetInfo(pathAtXY, ComponentDefinition.ChildName.CONTEXT_MENU);
        } else if (droppedComponent instanceof Tooltip) {
            candidateInfo = new NamedDropTargetInfo(pathAtXY, ComponentDefinition.ChildName.TOOLTIP);
        } else if (droppedComponent instanceof Tab) {
            // A tab can go only into the nearest tab pane on the picked path; without one, nothing
            // under the point can take it.
            ComponentPath tabPanePath = pathAtXY.getNearestTabPane();
            if (tabPanePath == null) {
                candidateInfo = null;
            } else {
                candidateInfo = new IndexedDropTargetInfo(tabPanePath, -1);
            }
        } else if (compAtXY instanceof BorderPane) {
            // Drop on a BorderPane depends on the area under the point
            BorderPaneDesignInfoX di = new BorderPaneDesignInfoX();
            BorderPane borderPane = (BorderPane) compAtXY;
            // The area under the scene point picks the slot, so the same border pane yields TOP or
            // CENTER depending on where the drop lands.
            BorderPaneDesignInfoX.Area area = di.lookupBorderPane(borderPane, sceneX, sceneY);
            ComponentDefinition.ChildName childName = childNameFromBorderPaneArea(area);
            candidateInfo = new NamedDropTargetInfo(pathAtXY, childName);
        } else if (compAtXY instanceof XYChart) {
            // Drop no components inside charts
            candidateInfo = null;
        } else {
            // Any other drop goes to the nearest container on the picked path, which may be the
            // picked component itself.
            ComponentPath nearestContainerPath = pathAtXY.getNearestContainer();
            if (nearestContainerPath == null) {
                candidateInfo = null;
            } else {
                // For a grid pane the scene point is turned into grid-local coordinates and then
                // into a row and column; the assertions expect the point to fall inside the grid
                // and within some row and column.
                if (nearestContainerPath.getTargetChild() instanceof GridPane) {
                    GridPane gridPane = (GridPane) nearestContainerPath.getTargetChild();
                    GridPaneDesignInfoX di = new GridPaneDesignInfoX();
                    Point2D p = gridPane.sceneToLocal(sceneX, sceneY);
                    assert gridPane.contains(p);
                    int targetRowIndex = di.localYToRowIndex(gridPane, p.getY());
                    int targetColIndex = di.localXToColumnIndex(gridPane, p.getX());
                    assert targetRowIndex != -1 : "gridPane.layoutBounds=" + gridPane.getLayoutBounds() + ", p.getY()=" + p.getY();
                    assert targetColIndex != -1 : "gridPane.layoutBounds=" + gridPane.getLayoutBounds() + ", p.getX()=" + p.getX();
                    candidateInfo = new GridPaneDropTargetInfo(nearestContainerPath, targetRowIndex, targetColIndex, GridPaneDropTargetInfo.Area.CELL);
                } else if (nearestContainerPath.getPath().size() < pathAtXY.getPath().size()) {
                    int childIndex = nearestContainerPath.getPath().size();
                    ComponentReference r = pathAtXY.getPath().get(childIndex);
                    if (r instanceof ComponentIndexedReference) {
                        ComponentIndexedReference ir = (ComponentIndexedReference) r;
                        candidateInfo = new IndexedDropTargetInfo(nearestContainerPath, -1);
                    } else {
                        assert r instanceof ComponentNamedReference;
                        ComponentNamedReference nr = (ComponentNamedReference) r;
                        candidateInfo = new NamedDropTargetInfo(nearestContainerPath, nr.getChildName());
                    }
                } else {
                    // Both paths have the same length, so the container is the picked component
                    // itself and takes the drop directly.
                    candidateInfo = new IndexedDropTargetInfo(pathAtXY, -1);
                }         
            }            
        }
        
        // Even a built candidate gives null when it refuses the dropped component.
        final DropTargetInfo result = (candidateInfo != null && candidateInfo.acceptComponents(Arrays.asList(droppedComponent))) ? candidateInfo : null;
        return result;
    }
    
    
    /**
     * A new ProjectPicker is built for the current project on each call, so a project must be set
     * and the node must lie under its root component, as the assertion checks.
     */
    public ComponentPath pickAtNode(Node node, double sceneX, double sceneY) {
        assert node != null;
        assert Utils.isDescendantOf(getProject().getRootComponent(), node) : "node=" + node;
        ProjectPicker picker = new ProjectPicker(getProject());
        return picker.pickAtNode(node, sceneX, sceneY);
    }
    
    
    /**
     * Static and shared by all views; searchComponentPath only calls contains on it, so it stays
     * empty.
     */
    private static List<Object> emptyList = new ArrayList<>(); // Empty mask list
    
    public ComponentPath pickInContent(double sceneX, double sceneY) {
        return pickInContent(sceneX, sceneY, emptyList);
    }
    
    public ComponentPath pickInContent(double sceneX, double sceneY, List<Object> maskedComponents) {
        ComponentPath result;
        // The backstage gives the deepest scene node under the point, which pickAtNode then maps
        // to a component path.
        Node pickNode = backstagePane.pickInContent(sceneX, sceneY);
        
        // Generate the path
        if (pickNode == null) {
            result = null;
        } else {
            ComponentPath candidate = pickAtNode(pickNode, sceneX, sceneY);
            if (candidate == null) {
                result = null;
            } else {
                // Index of the deepest path entry whose component is masked, or -1 when none is.
                // For [root, vbox, button] with button masked, i is 2 and the path is cut to
                // [root, vbox].
                int i = searchComponentPath(candidate, maskedComponents);
                if (i == -1) {
                    // No overlap so we aren't masking anything
                    result = candidate;
                } else if (i - 1 >= 0) {
                    // Truncate the path before the masked entry
                    result = candidate.truncatePathAtIndex(i);
                } else {
                    // The first entry itself is masked, so no ancestor remains to drop into.
                    result = null;
                }
            }
        }

        return result;
    }
    
    public Node pickInSelection(double sceneX, double sceneY) {
        // Each pick helper below hits only one backstage layer: selection handles, scope ring or
        // drop target ring.
        return backstagePane.pickInSelection(sceneX, sceneY);
    }
    
    public Node pickInScope(double sceneX, double sceneY) {
        return backstagePane.pickInScope(sceneX, sceneY);
    }
    
    public Node pickInDropTargetRing(double sceneX, double sceneY) {
        return backstagePane.pickInDropTarget(sceneX, sceneY);
    }
    
    public EditModeController getController() {
        return editModeController;
    }
    
    //
    // Selection drawing
    //
    
    public void setShouldDrawSelection(boolean shouldDrawSelection) {
        // Visibility is recomputed at once, and stays off anyway while a drop target ring is
        // shown.
        this.shouldDrawSelection = shouldDrawSelection;
        updateSelectionVisibility();
    }
    
    public boolean shouldDrawSelection() {
        return shouldDrawSelection;
    }
    
    //
    // Flash
    //

    public void flash(Node node) {
        // Four toggles of 0.2 seconds each, so the flash lasts 0.8 seconds before the finish
        // handler hides it.
        flash(node, 4, Duration.seconds(0.2));
    }
    
    /**
     * One timeline for all flashes, so a new flash cancels the one still running.
     */
    private final Timeline flashTimeline = new Timeline();
    
    public void flash(Node node, int cycleCount, Duration duration) {
        backstagePane.setFlashVisible(true);
        // The flash is moved over the given node before it blinks.
        backstagePane.relocateFlash(node);
        
        // Each key frame fires at the end of a cycle and inverts the flash visibility.
        KeyFrame kf = new KeyFrame(duration, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                boolean v = backstagePane.isFlashVisible();
                backstagePane.setFlashVisible(!v);
            }
        });
        
        // Stopping before the frames are replaced keeps the running animation from firing the old
        // frame; playFromStart restarts even when the timeline is mid-run.
        flashTimeline.stop();
        flashTimeline.setCycleCount(cycleCount);
        flashTimeline.getKeyFrames().clear();
        flashTimeline.getKeyFrames().add(kf);
        flashTimeline.playFromStart();
    }

    public void handleMouseEvent(MouseEvent e) {
        // Key and mouse events are not handled here; the edit mode controller interprets them.
        editModeController.handleMouseEvent(e);
    }

    public void handleKeyEvent(KeyEvent e) {
        editModeController.handleKeyEvent(e);
    }
    
    /**
     * Null when no project is set; otherwise the root element of the project's screen data.
     */
    public Element getRootElement() {
        final Project project = getProject();
        final Element result;
        if (project == null) {
            result = null;
        } else {
            result = project.getScreenData().getRootElement();
        }
        return result;
    }
    
    /**
     * The glass pane's visibility is read at call time, so the cursor lands on whichever of the
     * two nodes is on top at that moment.
     */
    public final void setCursorHack(Cursor cursor) {
        // When the glass pane is visible it covers the stage view,
        // so the cursor is set on the glass pane instead.
        if (backstagePane.getGlassPane().isVisible()) {
            backstagePane.getGlassPane().setCursor(cursor);
        } else {
            super.setCursor(cursor);
        }
    }
    
    public final Cursor getCursorHack() {
        // See setCursorHack()
        final Cursor result;
        // Reads from the same node setCursorHack would write to now; if the glass pane's
        // visibility changed since the set, the other node's cursor is returned.
        if (backstagePane.getGlassPane().isVisible()) {
            result = backstagePane.getGlassPane().getCursor();
        } else {
            result = super.getCursor();
        }
        return result;
    }
    
    @Override
    public boolean drag(MouseEvent e, DragContext context) {
        // drag and enter pass on the controller's return value unchanged.
        return editModeController.drag(e, context);
    }

    @Override
    public void drop(MouseEvent e, double deltaX, double deltaY, DragContext context) {
        // Focus is requested after the drop so the following key events reach this
        // focus-traversable view.
        editModeController.drop(e, deltaX, deltaY, context);
        requestFocus();
    }

    @Override
    public boolean enter(MouseEvent e, DragContext context) {
        return editModeController.enter(e, context);
    }

    @Override
    public void exit(MouseEvent e, DragContext context) {
        editModeController.exit(e, context);
    }
    
    // Observation Methods
    
    private void frameDidChange(Frame oldFrame) {
        // Take care of bindings
        final Frame newFrame = frameProperty.get();
        // Unbinding first leaves both properties unbound with their last values when the new frame
        // is null; close() then clears the project itself.
        projectProperty.unbind();
        dropTargetInfoProperty.unbind();
        if (newFrame != null) {
            // Binding fires the project listener when the frame's project differs from the current
            // one.
            projectProperty.bind(newFrame.projectProperty());
            dropTargetInfoProperty.bind(newFrame.dropTargetInfoProperty());
        }
    }
    
    private void projectDidChange(Project oldProject) {
        final Project newProject = getProject();
        
        // Take care of bindings
        projectRefreshCountProperty.unbind();
        // All five properties are released from the old project before anything else runs, so
        // later listeners cannot see a mix of old and new values.
        backgroundColorProperty.unbind();
        selectionRevisionProperty.unbind();
        selectionScopeProperty.unbind();
        showOutlineProperty.unbind();
        
        // Reset state
        projectRefreshCountDidChange();
        if (newProject != null) {
            // Needs a project because it reads the project's selection; stale handles of the old
            // project are removed there as obsolete.
            projectSelectionRevisionDidChange();
        }
        
        // Re-attach bindings
        if (newProject != null) {
            // Binding can fire the listeners again when the new project's values differ from the
            // current ones, for example a different refresh count rebuilds the content a second
            // time.
            projectRefreshCountProperty.bind(newProject.refreshCountProperty());
            backgroundColorProperty.bind(newProject.getScreenData().backgroundColorProperty());
            selectionRevisionProperty.bind(newProject.getSelection().revisionProperty());
            selectionScopeProperty.bind(newProject.getSelection().scopeProperty());
            showOutlineProperty.bind(newProject.showRimsProperty());
        }
        
        // Remove listeners
        if (oldProject != null) {
            // The transaction listener is moved so that only the current project's edits trigger
            // relayouts.
            oldProject.getTransactionManager().removeObjectListener(projectObjectListener);
        }
        
        // Add listeners
        if (newProject != null) {
            newProject.getTransactionManager().addObjectListener(projectObjectListener);
        }
    }
    
    /**
     * Rebuilds the backstage content from the project's root element; with a null project the
     * stage is left empty.
     */
    private void projectRefreshCountDidChange() {
        final Project project = projectProperty.getValue();
        
        // Unbind anything that depends on the root
        rootLayoutBoundsProperty.unbind();
        
        // Remove stale state
        backstagePane.setContentNode(null);
        if (project == null) {
            return;
        }
        
        // Trigger new root
        Element rootElement = project.getScreenData().getRootElement();
        assert rootElement != null;
        // The assertion expects a project to always have a root element once it has a screen data.
        rootLayoutBoundsProperty.bind(rootElement.getNode().layoutBoundsProperty());
        
        // Update state from root
        if (project != null) {
            backstagePane.setContentNode(rootElement.getNode());
            Selection.setLocked(rootElement, true);
        }
    }
    
    /**
     * The old value is not read; the ring is made, adjusted in place or replaced based on the
     * current info and the current ring.
     */
    private void dropTargetInfoDidChange(DropTargetInfo oldDropTargetInfo) {
        final DropTargetInfo dropTargetInfo = dropTargetInfoProperty.getValue();
        if (dropTargetInfo == null) {
            // Clearing the ring also makes the selection visible again, through
            // updateSelectionVisibility below.
            dropTargetRing = null;
            backstagePane.setDropTargetNode(null);
        } else {
            if (dropTargetRing == null) {
                // Ring and backstage node are kept together, so no ring here means no drop target
                // node on the backstage.
                assert backstagePane.getDropTargetNode() == null;
                dropTargetRing = makeDropTargetRing(dropTargetInfo);
                backstagePane.setDropTargetNode(dropTargetRing);
            } else {
                Object currentComponent = dropTargetRing.getTarget();
                Object newComponent = dropTargetInfo.getTargetPath().getTargetChild();
                // The same container keeps its ring and only the highlighted part moves, so
                // dragging inside one container does not rebuild the ring; other ring kinds are
                // left as they are.
                if (currentComponent == newComponent) {
                    // Slide the drop target around on the ring
                    if (dropTargetRing instanceof GridPaneDropTargetRing) {
                        updateGridPaneDropTargetRingIndexes((GridPaneDropTargetRing) dropTargetRing, dropTargetInfo);
                    } else if (dropTargetRing instanceof BorderPaneDropTargetRing) {
                        updateBorderPaneDropTargetRingArea((BorderPaneDropTargetRing) dropTargetRing, dropTargetInfo);
                    } else if (dropTargetRing instanceof CrackedDropTargetRing<?>) {
                        assert dropTargetInfo instanceof IndexedDropTargetInfo;
                        updateCrackedDropTargetRing((CrackedDropTargetRing<?>) dropTargetRing, (IndexedDropTargetInfo) dropTargetInfo);
                    }
                } else {
                    // Replace the drop target
                    dropTargetRing = makeDropTargetRing(dropTargetInfo);
                    backstagePane.setDropTargetNode(dropTargetRing);
                }
            }
        }
        
        // Adjust selection ring visibility
        updateSelectionVisibility();
    }
    
    private void updateSelectionVisibility() {
        // The selection is hidden while any drop target ring is shown, for example during a drag,
        // or when drawing is turned off.
        final boolean visible = dropTargetRing == null && shouldDrawSelection;
        backstagePane.setSelectionVisible(visible);
    }
    
    private void projectBackgroundColorDidChange() {
        final Paint color = backgroundColorProperty.getValue();
        backstagePane.setStageFill(color);
    }
    
    private void projectSelectionScopeDidChange() {
        final Object selectionScope = selectionScopeProperty.getValue();
        if (selectionScope != null) {
            // A new ring is built on each change; setting it on the backstage replaces the
            // previous one.
            selectionScopeRing = makeSelectionScopeRing(selectionScope);
            backstagePane.setSelectionScopeNode(selectionScopeRing);
        } else {
            selectionScopeRing = null;
            backstagePane.setSelectionScopeNode(null);
        }
    }
    
    private void projectShowOutlinesDidChange() {
        final boolean showOutline = showOutlineProperty.getValue();
        final NodeOutline outlineNode;
        if (showOutline) {
            // The outline is built from the current content node, so content must already be
            // present, as the assertion checks.
            assert backstagePane.getContentNode() != null;
            outlineNode = new NodeOutline(backstagePane.getContentNode());
        } else {
            outlineNode = null;
        }
        backstagePane.setRimNode(outlineNode);
        // With the outline shown the content is made fully transparent, so only the outline is
        // seen.
        backstagePane.setContentOpacity(outlineNode == null ? 1. : 0.);
    }
    
    /**
     * Runs once per aggregated operation on the project. Each element returned by getElements()
     * whose node is in a scene has layout requested on it and on its parent, with grid, tab and
     * table panes also requesting their own layout. The gesture controller is then scheduled for
     * an update.
     */
    private final ObjectListener projectObjectListener = new AggregatingObjectListener() {
        @Override
        protected void operationEnded(Project project, Transaction transaction, ObjectListener.ActionType actionType) {
            for (Element e : getElements()) {
                if (e.getNode().getScene() != null) {
                    if (e.getNode() instanceof final GridPane gridPane) {
                        gridPane.requestLayout();
                    } else if (e.getNode() instanceof final TabPane tabPane) {
                        tabPane.requestLayout();
                    } else if (e.getNode() instanceof final TableView tableView) {
                        tableView.requestLayout();
                    }
                    e.getNode().getParent().requestLayout();
                }
            }
            // requestLayout only schedules a pass, so under unit tests layout is forced right away
            // with several passes so results can be checked at once.
            if (Utils.isRunningUnitTests() && backstagePane.getScene() != null) {
                //force more layout passes
                Utils.forceMultipleLayout(backstagePane);
            }
            editModeController.updateGestureControllerLater();
        }
    };
    
    /**
     * Starts by treating every existing handle as obsolete, then removes from that set each
     * component that is still selected and deletes what remains. For example, with handles for A
     * and B and a new selection of B and C, B is kept and updated, C is created and A is removed.
     */
    private void projectSelectionRevisionDidChange() {
        // Get old handles
        final Set<Object> obsoleteComponents = new HashSet<>(selectionHandleMap.keySet());

        // Make sure tabs and titled panes on the selected path are shown
        final SelectionContext selCtx = getProject().getSelection();
        final ComponentPath visiblePath;

        if (selCtx.getPrimarySelection() != null) {
            // The visible path runs from the scope down to the primary selection; with no primary
            // selection it is the scope path alone.
            visiblePath = selCtx.getScopePath().append(selCtx.getPrimarySelection());
        } else if (selCtx.getScopePath() != null) {
            visiblePath = selCtx.getScopePath();
        } else {
            visiblePath = null;
        }

        if (visiblePath != null) {
            // Each tab on the visible path is selected in its tab pane, and each titled pane in an
            // accordion is expanded, so the handles sit over content that is shown.
            for (ComponentReference r : visiblePath.getPath()) {
                Object component = r.getChildComponent();
                if (component instanceof final Tab tab) {
                         tab.getTabPane().getSelectionModel().select(tab);
                } else if (component instanceof final TitledPane titledPane 
                         && r.getParentComponent() instanceof final Accordion accordion) {
                    accordion.setExpandedPane(titledPane);
                }
            }
        }

        // Update model and view
        for (ComponentPath cp : getProject().getSelection().getSelectionPaths()) {
            // Components that cannot have handles get none, and any handles they had are removed
            // below as obsolete.
            if (canHaveSelectionHandles(cp)) {
                Object component = cp.getTargetChild();
                HandlesV2 handles = selectionHandleMap.get(component); // Existing map entry, or null
                if (handles == null) {
                    handles = makeSelectionHandles(cp);
                    selectionHandleMap.put(component, handles);
                    backstagePane.getSelectionGroup().getChildren().add(handles);
                } else {
                    assert obsoleteComponents.contains(component);
                    
                    // Still selected, so not obsolete
                    obsoleteComponents.remove(component); 
                    
                    // Update it
                    if (handles instanceof GridPaneSelectionHandles) {
                        // Layout is forced only for a grid in a scene, so the row and column
                        // geometry is current before indexes are applied.
                        if (handles.getTarget().getScene() != null) {
                            Utils.forceLayout(handles.getTarget());
                        }
                        updateGridPaneSelectionHandlesIndexes((GridPaneSelectionHandles) handles);
                    }
                }
            }
        }

        // Remove entries that are no longer part of the selection
        for (Object component : obsoleteComponents) {
            // The map entry and the handles node in the selection group are removed together so
            // the two stay in sync.
            HandlesV2 handles = selectionHandleMap.get(component);
            selectionHandleMap.remove(component);
            assert backstagePane.getSelectionGroup().getChildren().contains(handles);
            backstagePane.getSelectionGroup().getChildren().remove(handles);
        }
        
        // A grid pane scope ring depends on the single selected child, so it is rebuilt on every
        // revision while the scope is a grid pane.
        if (getProject().getSelection().getScope() instanceof GridPane) {
            projectSelectionScopeDidChange();
        }
    }
    
    /**
     * True for components whose sub-root is the project root, and for a Node that is itself a
     * sub-root directly under root content. For [root, menuButton, menuItem] the item's sub-root
     * is the menu button, so it gets no handles, while the menu button itself does. A Menu under a
     * menu bar is a sub-root too, but it is not a Node, so it gets none.
     */
    public boolean canHaveSelectionHandles(ComponentPath cp) {
        final ComponentPath rootPath = getProject().getRootPath();
        final ComponentPath subRootPath = getComponentSubRoot(cp);
        
        final boolean result;
        if (subRootPath.equals(rootPath)) { // cp contained by stage
            result = true;
        } else if (subRootPath.equals(cp)) {
            // cp is itself a sub-root: it gets handles if it is a node whose parent belongs to the stage
            final ComponentPath pp = cp.getParentPath();
            assert pp != null;
            assert ! pp.isEmpty();
            result = cp.getTargetChild() instanceof Node && getComponentSubRoot(pp).equals(getProject().getRootPath());
        } else {
            result = false;
        }
        return result;
    }
    
    // Returns the path truncated after its deepest sub-root component (see isSubRootComponent()).
    private ComponentPath getComponentSubRoot(ComponentPath componentPath) {
        assert componentPath != null;
        assert ! componentPath.isEmpty();
        final List<ComponentReference> path = componentPath.getPath();
        
        // walk backwards up the path until we find a sub-root component
        int i = path.size() - 1;
        assert i >= 0;
        while (! isSubRootComponent(path.get(i).getChildComponent())) {
            i--;
            assert i >= 0;
        }
        
        return componentPath.truncatePathAtIndex(i + 1);
    }

    // Menus, menu buttons, context menus, tooltips and the project root are sub-roots.
    private boolean isSubRootComponent(Object childComponent) {
        return (childComponent instanceof Menu) || (childComponent instanceof MenuButton) ||
               (childComponent instanceof ContextMenu) ||
               (childComponent instanceof Tooltip) || 
               (childComponent == getProject().getRootComponent());
    }
    
    /**
     * Checks run in a fixed order with a generic fallback, so any Node without special handles
     * gets GenericSelectionHandles; a non-Node component other than a Tab or TableColumn hits the
     * assertion.
     */
    public HandlesV2 makeSelectionHandles(ComponentPath cp) {
        final Object component = cp.getTargetChild();
        final HandlesV2 result;

        if (component instanceof GridPane) {
            result = makeGridPaneSelectionHandles((GridPane) component);
        } else if (component instanceof SplitPane) {
            result = new SplitPaneSelectionHandles((SplitPane) component);
        } else if (component instanceof CubicCurve) {
            result = new CubicCurveSelectionHandles((CubicCurve) component);
        } else if (component instanceof Line) {
            result = new LineSelectionHandles((Line) component);
        } else if (component instanceof Tab) {
            result = new TabSelectionHandles((Tab) component);
        } else if (component instanceof TableColumn) {
            result = new TableColumnSelectionHandles((TableColumn) component);
        } else {
            assert component instanceof Node;
            result = new GenericSelectionHandles<Node>((Node) component);
        }
        
        return result;
    }
    
    private GridPaneSelectionHandles makeGridPaneSelectionHandles(GridPane gridPane) {
        final SelectionContext selCtx = getProject().getSelection();
        final GridPaneSelectionHandles result = new GridPaneSelectionHandles(gridPane);
        // Indexes are applied before the handles are returned, so new grid handles already show
        // the selected row or column.
        updateGridPaneSelectionHandlesIndexes(result);
        return result;
    }
    
    /**
     * Selected columns win over rows, and only the first of each is shown; -1 marks no highlight.
     * For example, selected columns [2, 3] give column 2 and row -1.
     */
    public void updateGridPaneSelectionHandlesIndexes(GridPaneSelectionHandles handles) {
        final SelectionContext selCtx = getProject().getSelection();
        if (selCtx.getSelectedColumns().length >= 1) {
            handles.setSelectedRowIndex(-1);
            handles.setSelectedColumnIndex(selCtx.getSelectedColumns()[0]); //take the first one (we only show one column)
        } else if (selCtx.getSelectedRows().length >= 1) {
            handles.setSelectedRowIndex(selCtx.getSelectedRows()[0]); //take the first one (we only show one row)
            handles.setSelectedColumnIndex(-1);
        } else {
            handles.setSelectedRowIndex(-1);
            handles.setSelectedColumnIndex(-1);            
        }
    }
    
    /**
     * The scope ring goes around the first path found for the component even when it appears on
     * several paths.
     */
    private HandlesV2 makeSelectionScopeRing(Object component) {
        final List<ComponentPath> paths = getProject().lookupComponentPath(component);
        assert paths != null;
        assert paths.size() >= 1 : "No path found for " + component;
        
        // Take the first path, even if there are multiple paths
        final ComponentPath path = paths.get(0);
        
        final HandlesV2 result;
        if (component instanceof GridPane) {
            final SelectionContext selCtx = getProject().getSelection();
            final Node pickedGridChild;
            // The grid ring gets the picked child only when exactly one component is selected, and
            // that component must be a Node.
            if (selCtx.getSelection().length == 1) {
                final ComponentReference r = selCtx.getSelection()[0];
                assert (r.getChildComponent() instanceof Node);
                pickedGridChild = (Node) r.getChildComponent();
            } else {
                pickedGridChild = null;
            }
            result = new GridPaneParentRing((GridPane) component, pickedGridChild);
        } else if (component instanceof Tab) {
            result = new TabParentRing((Tab) component);
        } else {
            // Any other scope gets a ring around the nearest Node on its path, since the scope
            // itself need not be a Node.
            final Node nearestNode = path.getNearestParentNode();
            assert nearestNode != null;
            result = new GenericParentRing(nearestNode);
        }
        
        return result;
    }
    
    /**
     * The ring's kind follows the target container. HBox and VBox targets must come with indexed
     * info and show a crack at its index, and all other targets get a generic ring around the
     * nearest Node on the target path. Each ring gets the target's fx:id from the model.
     */
    private HandlesV2 makeDropTargetRing(DropTargetInfo dti) {
        final Object targetComponent = dti.getTargetPath().getTargetChild();
        final String fxId = Model.getFxId(Model.get(targetComponent));
        final HandlesV2 result;
        if (targetComponent instanceof GridPane) {
            GridPaneDropTargetRing ring = new GridPaneDropTargetRing((GridPane) targetComponent, fxId);
            updateGridPaneDropTargetRingIndexes(ring, dti);
            result = ring;
        } else if (targetComponent instanceof BorderPane) {
            BorderPaneDropTargetRing ring = new BorderPaneDropTargetRing((BorderPane) targetComponent, fxId);
            updateBorderPaneDropTargetRingArea(ring, dti);
            result = ring;
        } else if (targetComponent instanceof HBox) {
            assert dti instanceof IndexedDropTargetInfo;
            HBoxDropTargetRing ring = new HBoxDropTargetRing((HBox) targetComponent, fxId);
            updateCrackedDropTargetRing(ring, (IndexedDropTargetInfo) dti);
            result = ring;
        } else if (targetComponent instanceof VBox) {
            assert dti instanceof IndexedDropTargetInfo;
            VBoxDropTargetRing ring = new VBoxDropTargetRing((VBox) targetComponent, fxId);
            updateCrackedDropTargetRing(ring, (IndexedDropTargetInfo) dti);
            result = ring;
        } else {
            final Node nearestNode = dti.getTargetPath().getNearestParentNode();
            assert nearestNode != null;
            result = new GenericDropTargetRing<Node>(nearestNode, fxId);
        }
        return result;
    }
    
    private void updateCrackedDropTargetRing(CrackedDropTargetRing<? extends Parent> ring, IndexedDropTargetInfo dti) {
        // The crack sits at the info's index, which is -1 for every indexed target
        // chooseDropTarget builds.
        ring.setCrackIndex(dti.getIndex());
        ring.setCrackVisible(true);
    }
    
    /**
     * HGAP and XGAP highlight the column, VGAP the row, and a cell highlights both. For example,
     * VGAP at row 3, column 1 gives (3, -1); info that is not for a grid gives (0, 0).
     */
    private void updateGridPaneDropTargetRingIndexes(GridPaneDropTargetRing ring, DropTargetInfo dti) {
        final int rowIndex;
        final int colIndex;
        if (dti instanceof GridPaneDropTargetInfo) {
            GridPaneDropTargetInfo gpdti = (GridPaneDropTargetInfo) dti;
            switch (gpdti.getArea()) {
                case HGAP: // show a ring around the column
                case XGAP:
                    rowIndex = -1;
                    colIndex = gpdti.getTargetColumnIndex();
                    break;
                case VGAP: // show a ring around the row
                    rowIndex = gpdti.getTargetRowIndex();
                    colIndex = -1;
                    break;
                default: // show a ring around the cell
                    rowIndex = gpdti.getTargetRowIndex();
                    colIndex = gpdti.getTargetColumnIndex();
                    break;
            }
        } else {
            // Not a GridPaneDropTargetInfo: show the ring on the upper left cell
            rowIndex = 0; 
            colIndex = 0;
        }
        ring.setTargetIndexes(rowIndex, colIndex);
    }
    
    /**
     * Named info maps its child name to an area; any other info gives UNDEFINED.
     */
    private void updateBorderPaneDropTargetRingArea(BorderPaneDropTargetRing ring, DropTargetInfo dti) {
        final BorderPaneDesignInfoX.Area area;
        if (dti instanceof NamedDropTargetInfo) {
            NamedDropTargetInfo ndti = (NamedDropTargetInfo) dti;
            area = borderPaneAreaFromChildName(ndti.getChildName());
        } else {
            area = BorderPaneDesignInfoX.Area.UNDEFINED;
        }
        ring.setTargetArea(area);
    }
    
    /**
     * Scans from the deepest entry upwards and returns the index of the deepest entry whose
     * component is in the collection, or -1 if none is. For [root, vbox, button] and {vbox} the
     * result is 1.
     */
    private int searchComponentPath(ComponentPath cp, Collection<Object> components) {
        assert cp != null;
        assert components != null;
        final List<ComponentReference> path = cp.getPath();
        int i;
        for (i = path.size() - 1; i >= 0 && ! components.contains(path.get(i).getChildComponent()); i--);
        return i;
    }
    
    private void forceLayout(Collection<Element> elements) {
        // Only nodes already in a scene are laid out, each together with its parent.
        for (Element e : elements) {
            assert e.getNode() != null;
            if (e.getNode().getScene() != null) {
                Utils.forceLayout(e.getNode());
                Utils.forceLayout(e.getNode().getParent());
            }
        }
    }
    
    //
    // Other
    //

    public void close() {
        // The frame is cleared before the project, because while a frame is set the project
        // property is bound and cannot be set.
        backstagePane.close();
        
        setFrame(null);
        setProject(null);
        SBPreferences.getPreferences().parentRing().removeListener(parentRingPreferencesListener);
        SBPreferences.getPreferences().dropTargetRing().removeListener(dropRingPreferencesListener);
        SBPreferences.getPreferences().tray().removeListener(trayPreferencesListener);
    }
    
    private final ChangeListener<Color> parentRingPreferencesListener = new ChangeListener<Color>() {
        @Override
        public void changed(ObservableValue<? extends Color> observable, Color oldValue, Color newValue) {
            // Any change to this preference rebuilds the selection scope ring.
            projectSelectionScopeDidChange();
        }
    };
    
    private final ChangeListener<Color> dropRingPreferencesListener = new ChangeListener<Color>() {
        @Override
        public void changed(ObservableValue<? extends Color> observable, Color oldValue, Color newValue) {
            // Re-runs the drop target update with the current info; the null argument is not read.
            dropTargetInfoDidChange(null);
        }
    };
    
    private final ChangeListener<Color> trayPreferencesListener = new ChangeListener<Color>() {
        @Override
        public void changed(ObservableValue<? extends Color> observable, Color oldValue, Color newValue) {
            // Only handles on grid panes are asked to update when this preference changes.
            for (HandlesV2 handles : selectionHandleMap.values()) {
                if (handles.getTarget() instanceof GridPane) {
                    handles.tryUpdate();
                }
            }
        }
    };
    
    /**
     * Inverse of childNameFromBorderPaneArea; an unexpected name trips the assertion and yields
     * UNDEFINED when assertions are off.
     */
    private static BorderPaneDesignInfoX.Area borderPaneAreaFromChildName(ComponentDefinition.ChildName name) {
        switch (name) {
            case CENTER: return BorderPaneDesignInfoX.Area.CENTER;
            case TOP: return BorderPaneDesignInfoX.Area.TOP;
            case BOTTOM: return BorderPaneDesignInfoX.Area.BOTTOM;
            case LEFT: return BorderPaneDesignInfoX.Area.LEFT;
            case RIGHT: return BorderPaneDesignInfoX.Area.RIGHT;
            default:
                assert false : "Unexpected child name " + name;
                return BorderPaneDesignInfoX.Area.UNDEFINED;
        }
    }
    
    /**
     * An unexpected area, including UNDEFINED, trips the assertion and yields CENTER when
     * assertions are off.
     */
    private static ComponentDefinition.ChildName childNameFromBorderPaneArea(BorderPaneDesignInfoX.Area area) {
        switch (area) {
            case TOP: return ComponentDefinition.ChildName.TOP;
            case BOTTOM: return ComponentDefinition.ChildName.BOTTOM;
            case LEFT: return ComponentDefinition.ChildName.LEFT;
            case RIGHT: return ComponentDefinition.ChildName.RIGHT;
            case CENTER: return ComponentDefinition.ChildName.CENTER;
            default:
                assert false : "Unexpected area " + area;
                return ComponentDefinition.ChildName.CENTER;
        }
    }

    public void cssPicking(MouseEvent e) {
        // Ignored while no frame is set.
        if (getFrame() != null) {
            getFrame().cssPicking(e);
        }
    }

    // Members of the tool-based surface (stage/Tool, InteractionManager and its interactions).

    /** Zoom factor of the backstage (1 is 100%). */
    public double getZoom() {
        // Reads the X scale only, since setZoom always sets both axes to the same factor.
        return backstagePane.getScaleX();
    }

    public void setZoom(double zoom) {
        backstagePane.setScaleX(zoom);
        backstagePane.setScaleY(zoom);
    }

    /** Horizontal scroll offset of the backstage in the viewport, in pixels. */
    public double getScrollX() {
        // Turns the scroll bar fraction into pixels, taking hvalue as a 0 to 1 fraction: a 1500
        // wide backstage in a 1000 wide viewport has a range of 500, so hvalue 0.4 gives 200.
        return scrollPane.getHvalue() * horizontalScrollRange();
    }

    public void setScrollX(double x) {
        final double range = horizontalScrollRange();
        // The pixel offset is clamped into 0 to 1 of the range: with a range of 500, 200 gives 0.4
        // and 800 gives 1; with no range the value is 0.
        scrollPane.setHvalue(range <= 0 ? 0 : Math.max(0, Math.min(1, x / range)));
    }

    /** Vertical scroll offset of the backstage in the viewport, in pixels. */
    public double getScrollY() {
        return scrollPane.getVvalue() * verticalScrollRange();
    }

    public void setScrollY(double y) {
        final double range = verticalScrollRange();
        scrollPane.setVvalue(range <= 0 ? 0 : Math.max(0, Math.min(1, y / range)));
    }

    private double horizontalScrollRange() {
        // Never negative: when the viewport is wider than the backstage the range is 0.
        return Math.max(0, backstagePane.getLayoutBounds().getWidth() - scrollPane.getViewportBounds().getWidth());
    }

    private double verticalScrollRange() {
        return Math.max(0, backstagePane.getLayoutBounds().getHeight() - scrollPane.getViewportBounds().getHeight());
    }

    /** The part of the backstage that the viewport shows. */
    public Bounds getMainViewRange() {
        return scrollPane.getViewportBounds();
    }

    /**
     * Drops a new element at the scene point into the container picked there, as a drop from the
     * library does; centred, the element's centre lands on the point, else its top-left corner.
     * The container must be the given parent when one is given. Returns false when nothing there
     * takes the element.
     */
    public boolean drop(Object data, double sceneX, double sceneY, boolean centred, Element parent) {
        // An element is dropped as its node; any other data is dropped as given.
        final Object component = data instanceof Element ? ((Element) data).getNode() : data;
        final DropTargetInfo target = pickDropTarget(sceneX, sceneY, component);
        // With a parent given, a target picked on any other container counts as a refusal.
        if (target == null || (parent != null && target.getTargetPath().getTargetChild() != parent.getNode())) {
            return false;
        }
        double x = sceneX;
        double y = sceneY;
        // The point passed on is always the element's centre; for a 100 by 40 node given top-left
        // at (300, 200), x and y become (350, 220).
        if (!centred && component instanceof Node) {
            final Bounds b = ((Node) component).getLayoutBounds();
            x += b.getWidth() / 2;
            y += b.getHeight() / 2;
        }
        // The drop runs at once through the edit mode controller, with the picked target.
        new com.oracle.javafx.authoring.stage.v2.DropOperation(target, component, x, y, editModeController).run();
        return true;
    }

    /** Whether the data can be dropped on the stage: an element, or a component the dictionary knows. */
    public boolean allowDrop(Object data) {
        final Object component = data instanceof Element ? ((Element) data).getNode() : data;
        // Requires a project and a dictionary definition for the component's class.
        return component != null && getProject() != null
                && com.oracle.javafx.authoring.dictionary.ComponentDictionary.lookupDefinition(component.getClass(), false) != null;
    }

    /**
     * The path the element's node travels through the states of its component: a dashed line, in
     * the legacy selection group's space, through the node's centre at the layoutX and layoutY
     * that each state gives it (the present value where a state sets none). Null when the element
     * is in no component with two or more states, or when no state moves it.
     */
    public Node computeMotionPath(Element element) {
        // Only elements inside a gadget with at least two states and a node with a parent can have
        // a path.
        final Element gadget = element.getContainingGadget();
        final com.oracle.javafx.authoring.runtime.ComponentState states = gadget == null ? null : gadget.getComponentState();
        final Node node = element.getNode();
        final Parent parent = node.getParent();
        if (states == null || states.getStateCount() < 2 || parent == null) {
            return null;
        }
        final Bounds lb = node.getLayoutBounds();
        final javafx.scene.shape.Path path = new javafx.scene.shape.Path();
        boolean moved = false;
        for (String state : states.getStates()) {
            // Each state contributes one point; a state that does not set layoutX or layoutY keeps
            // the node's present value.
            final double x = stateValue(states, state, element, com.oracle.javafx.authoring.persist.PropUtils.Node_LAYOUT_X, node.getLayoutX());
            final double y = stateValue(states, state, element, com.oracle.javafx.authoring.persist.PropUtils.Node_LAYOUT_Y, node.getLayoutY());
            // Set when any state moves the node away from its present position; without that no
            // path is returned.
            moved |= x != node.getLayoutX() || y != node.getLayoutY();
            // The node's centre in parent space is layout plus translate plus bounds minimum plus
            // half the size; for a state layoutX of 100, no translate and bounds from 0 to 40
            // wide, x is 120.
            final Point2D scene = parent.localToScene(x + node.getTranslateX() + lb.getMinX() + lb.getWidth() / 2,
                    y + node.getTranslateY() + lb.getMinY() + lb.getHeight() / 2);
            // Converted into the legacy selection group's space so the path lines up with the
            // selection overlay.
            final Point2D p = getLegacySelectionGroup().sceneToLocal(scene);
            // Points join in the order of the states: the first starts the path and each later one
            // draws a line to it.
            path.getElements().add(path.getElements().isEmpty()
                    ? new javafx.scene.shape.MoveTo(p.getX(), p.getY())
                    : new javafx.scene.shape.LineTo(p.getX(), p.getY()));
        }
        if (!moved) {
            return null;
        }
        // Drawn as a 4 on, 4 off dashed line that ignores the mouse so it never blocks picking.
        path.setStroke(Color.rgb(25, 164, 255));
        path.getStrokeDashArray().addAll(4d, 4d);
        path.setMouseTransparent(true);
        return path;
    }

    /**
     * Falls back to the present value when the state has no target for the property or its value
     * is not a Number.
     */
    private static double stateValue(com.oracle.javafx.authoring.runtime.ComponentState states, String state,
            Element element, com.oracle.javafx.authoring.persist.Prop prop, double current) {
        final com.oracle.javafx.authoring.runtime.TargetPropertyValue target
                = states.findPropertyTarget(state, element, element.getNode(), prop);
        final Object value = target == null ? null : target.getValue();
        return value instanceof Number ? ((Number) value).doubleValue() : current;
    }

    /**
     * Gives the behaviors that a newly added element (and the elements it contains) brings along
     * to the transaction: each is taken off and added back through it, so that undoing the drop
     * takes them away with the element and the behavior listeners hear of them.
     */
    public static void addElementBehaviors(Element element, Transaction transaction) {
        // Children are handled before the element, so the behaviors of the whole subtree go
        // through the transaction.
        for (Element child : element.getContained()) {
            addElementBehaviors(child, transaction);
        }
        // Copied before removal, because removeAll on the live list is what empties it.
        final List<com.oracle.javafx.authoring.runtime.Behavior> held = new ArrayList<>(element.getBehaviors());
        element.getBehaviors().removeAll(held);
        for (com.oracle.javafx.authoring.runtime.Behavior behavior : held) {
            // Added back through the transaction, so undoing it removes them with the element and
            // behavior listeners are told.
            transaction.addBehavior(element, behavior);
        }
    }

    /**
     * The tool router of the older stage surface for this view, made on first use (from then on it
     * takes the events of the glass pane).
     */
    public com.oracle.javafx.authoring.stage.InteractionManager getInteractionManager() {
        // Made on first use for this view; later calls return the same router.
        return com.oracle.javafx.authoring.stage.InteractionManager.of(this);
    }

    /**
     * Drops what the maker makes into the first of the target elements (the root element when
     * there are none), as the stage's "Add Child" menu does: centred on the scene point when
     * atPoint, else on the target's centre. Returns false when the maker makes nothing or the
     * target does not take it there.
     */
    public boolean drop(java.util.concurrent.Callable<? extends com.oracle.javafx.authoring.controls.Transferable> maker,
            List<Element> targets, boolean atPoint, double sceneX, double sceneY) {
        final com.oracle.javafx.authoring.controls.Transferable transferable;
        try {
            // Any exception from the maker is rethrown unchecked, wrapped in an
            // IllegalStateException.
            transferable = maker.call();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        // Only the first target is used; with no targets the root element is the parent, and
        // without a project there is none and the drop fails.
        final Element target = targets.isEmpty() ? getRootElement() : targets.get(0);
        if (transferable == null || target == null) {
            return false;
        }
        double x = sceneX;
        double y = sceneY;
        if (!atPoint) {
            // Not at the point: the target's layout bounds are taken to scene space and their
            // centre becomes the drop point.
            final Bounds b = target.getNode().localToScene(target.getNode().getLayoutBounds());
            x = b.getMinX() + b.getWidth() / 2;
            y = b.getMinY() + b.getHeight() / 2;
        }
        // Dropped centred with the target as required parent, so a point that picks another
        // container makes the drop return false.
        return drop(transferable.getData(), x, y, true, target);
    }
}
