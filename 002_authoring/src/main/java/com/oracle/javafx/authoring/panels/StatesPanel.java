package com.oracle.javafx.authoring.panels;

import com.oracle.javafx.authoring.Action;
import com.oracle.javafx.authoring.Actions;
import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.NodeRenderer;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.dnd.DnDGlass;
import com.oracle.javafx.authoring.dnd.DropSupport;
import com.oracle.javafx.authoring.internal.Selectable;
import com.oracle.javafx.authoring.internal.ViewHandler;
import com.oracle.javafx.authoring.runtime.ComponentState;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementStates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;

/**
 * Panel to preview and select the states of the root element. Acts as a list
 * of ordered pages.
 * 
 */

public class StatesPanel extends DnDGlass implements ViewHandler {
    /**
     * Hover outline for elements that are neither current nor selected; set on mouse enter and
     * cleared on exit.
     */
    private static final Color STRIPE_COLOR = Style.getColor(255);

    // default thumbnail size, actual values are read after it is rendered
    private static final int RECT_HEIGHT = 68;
    private static final int RECT_WIDTH = 90;
    private static final int SPACE = 10;

    private final Frame frame;
    private final Element root;
    /**
     * Keyed by state name; rebuilt whenever its key set stops matching the model's state list.
     */
    private Map<String, StateElement> stateElements = null;
    private VBox vbox;
    private DnDGlass dndGlass;
    /**
     * Gates every rebuild and restyle, so a hidden tab does no thumbnail rendering on model
     * changes.
     */
    private boolean thisTabSelected = false;

    /**
     * Create a new page panel for the given frame.
     * 
     * @param frame the frame that will host this new page panel
     */
    public StatesPanel(Frame frame) {
        this.frame = frame;

        root = frame.getProject().getScreenData().getRootElement();
        // Listeners are attached before init() builds the elements, so every listener must
        // tolerate an element missing for the last state.
        root.getComponentState().lastStateProperty().addListener(currentStateChangeListener);
        root.getComponentState().revisionCountProperty().addListener(anyStateChangeListener);
        frame.getStage().showingProperty().addListener(visibleChangeListener);

        setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {
                if (!e.isSecondaryButtonDown()) {
                    return;
                }
                scrollPaneContextMenu(e);
            }
        });

        // init() wires this panel as its own DnD glass, so it must run after the listeners and the
        // mouse handler are set up.
        init();
    }

    private void init() {
        stateElements = new HashMap<String, StateElement>();
        for(String state : root.getComponentState().getStates()) {
            StateElement stateElem = new StateElement(state);
            stateElements.put(state, stateElem);
        }

        // set up support for drag and drop of state panel
        DropSupport.GlassedContainer container = new StatesContainer();
        // The glass is this panel itself; the field just names its drag-and-drop role.
        dndGlass = this;
        // "Pages" must be the same string that StatesContainer.acceptType compares against by
        // identity.
        dndGlass.init(frame, container, "Pages");
        dndGlass.setId("DnDGlass[Pages");

        // select the current state
        StateElement currentState = stateElements.get(root.getComponentState().getLastState());
        // If the last state has no element, null is passed to the selection manager.
        dndGlass.getSelectionManager().select(currentState);
    }

    private final InvalidationListener currentStateChangeListener = new InvalidationListener() {
        @Override
        public void invalidated(Observable valueModel) {
            // Null when the new state has no element yet, for example before a rebuild; the next
            // buildStates picks it up.
            StateElement stateElem = stateElements.get(root.getComponentState().getLastState());
            if(stateElem == null) {
                return;
            }
            // The flag is set by clicked(); only a switch made elsewhere moves the selection here.
            // The flag is then cleared so the next external change is honoured.
            if(!stateElem.isChangedInternally()) {
                // state changed outside this panel, update the selection
                dndGlass.getSelectionManager().select(stateElem);
            }
            stateElem.setChangedInternally(false);
            setStatesAspect();
        }
    };

    private final InvalidationListener anyStateChangeListener = new InvalidationListener() {
        @Override
        public void invalidated(Observable valueModel) {
            // Any revision of the state list rebuilds the panel, but only while this tab is shown.
            if(thisTabSelected) {
                buildStates();
            }
        }
    };

    private final InvalidationListener visibleChangeListener = new InvalidationListener() {
        @Override
        public void invalidated(Observable valueModel) {
            if(thisTabSelected) {
                buildStates();
            }
        }
    };

    public Frame getFrame() {
        return frame;
    }

    private void scrollPaneContextMenu(MouseEvent e) {
        if(!e.isSecondaryButtonDown()) {
            return;
        }
        ObservableList<Action> actions = FXCollections.observableArrayList();

        Action action1 = new Action();
        action1.setDisplayName("New State");
        action1.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                ElementStates.addStateInTransaction(frame.getProject(), root);
            }

        });
        actions.add(action1);
        Actions.showPopupMenu(actions, ((Node) e.getSource()).getScene(), e.getScreenX(),
                e.getScreenY());
    }

    /**
     * Rebuilds the element map when needed, re-renders every thumbnail, then repopulates the VBox
     * in model order.
     */
    private void buildStates() {
        // Model has changed, rebuild all StateElements
        if(!isConsistentWithModel()) {
            // Element map keys differ from the model, for example after an add, delete or rename
            // elsewhere; all elements are recreated and any selection is lost.
            rebuildAll();
        }

        // reorder based on current state order
        List<String> states = root.getComponentState().getStates();

        // A fresh VBox is created each time, so StatesContainer always reads the list that is
        // currently shown.
        getChildren().clear();

        vbox = new VBox(20);
        vbox.setPadding(new Insets(20, 0, 0, 10));

        // update thumbnails for all states
        updateThumbnails();

        // vbox orders as the order in which elements are inside of it
        for(String state : states) {
            // Assumes consistency was restored above; a missing key would add null to the VBox.
            vbox.getChildren().add(stateElements.get(state));
        }

        getChildren().addAll(vbox);

        // then decide the aspect
        setStatesAspect();
    }

    /**
     * Compares sets of names, ignoring order, because a reorder alone needs no new elements. For
     * example [b, a] matches keys {a, b}.
     */
    private boolean isConsistentWithModel() {
        // sort model state elements in natural order for comparison
        List<String> states = new ArrayList<String>(root.getComponentState().getStates());
        Collections.sort(states);
        List<String> stateElems = new ArrayList<String>(stateElements.keySet());
        Collections.sort(stateElems);

        // truth is in the backend, rebuild the panel completely
        if(!(states.equals(stateElems))) {
            return false;
        }
        return true;
    }

    private void rebuildAll() {
        stateElements.clear();
        for(String state : root.getComponentState().getStates()) {
            StateElement stateElem = new StateElement(state);
            stateElements.put(state, stateElem);
        }
    }

    private void setStatesAspect() {
        // skip for tabs that are not selected
        if(!thisTabSelected) {
            return;
        }

        for(StateElement stateElement : stateElements.values()) {
            Paint strokeColor;
            // The selected and current elements share the focus outline; all other elements get an
            // invisible stroke.
            if(stateElement.isSelected() || stateElement.isCurrent()) {
                strokeColor = Style.FOCUS_COLOR;
                stateElement.getStateRect().setStrokeWidth(1.0);
            }
            else {
                strokeColor = Color.TRANSPARENT;
                stateElement.getStateRect().setStrokeWidth(1.0);
            }
            stateElement.getStateRect().setStroke(strokeColor);

            // update the check mark visible property
            if(stateElement.isCurrent()) {
                stateElement.getCheckMark().setVisible(true);
            }
            else {
                stateElement.getCheckMark().setVisible(false);
            }
        }
    }

    /**
     * Rendering a state requires switching the model to it, so the current state goes first and is
     * restored at the end.
     */
    private void updateThumbnails() {
        ComponentState compState = root.getComponentState();
        final String currState = compState.getLastState();

        // update the node thumbnail of the current state first
        updateThumbnail(currState);

        // With a single state nothing was switched, so no restore is needed.
        if(compState.getStates().size() < 2) {
            return;
        }

        // update for all the other states
        for(String state : compState.getStates()) {
            if(!currState.equals(state)) {
                updateThumbnail(state);
            }
        }

        // set the visit back to the current state
        ElementStates.visitState(this, compState, currState);
        assert currState.equals(root.getComponentState().getLastState());
    }

    private void updateThumbnail(String state) {
        final String stateToUpdate = state;
        ImageView image = getThumbnail(stateToUpdate);
        // A null result, from a failed or empty render, keeps the element's existing thumbnail.
        if(image != null) {
            StateElement stateElem = stateElements.get(stateToUpdate);
            stateElem.setThumbnail(image);
        }
    }

    /**
     * Returns null when rendering produced no image. Side effect: the model is left on the given
     * state.
     */
    private ImageView getThumbnail(String state) {
        final String stateToUpdate = state;
        final ImageView thumbnailView = new ImageView();
        thumbnailView.setFitHeight(RECT_HEIGHT);
        // The fit height of 68 and the preserved ratio set the final size; setThumbnail then reads
        // the actual bounds.
        thumbnailView.setPreserveRatio(true);
        try {
            // The state switch and the render run outside project isolation.
            frame.getProject().getIsolation().runWithoutIsolation(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    if(!isCurrentState(stateToUpdate)) {
                        ElementStates.visitState(StatesPanel.this,
                                root.getComponentState(), stateToUpdate);
                        assert stateToUpdate.equals(root.getComponentState().getLastState());
                    }
                    Image thumbnail = NodeRenderer.render(frame.getProject(), root.getNode(),
                            RECT_WIDTH, RECT_HEIGHT);
                    if(thumbnail != null) {
                        thumbnailView.setImage(thumbnail);
                    }
                    return thumbnailView;
                }
            });

        }
        catch(Exception x) {
            // A failure is only logged; the image stays null, so the caller keeps the old
            // thumbnail.
            Logger.getLogger(StatesPanel.class.getName()).log(Level.WARNING,
                    "Failed to update state thumbnail", x);
        }
        if(thumbnailView.getImage() != null) {
            return thumbnailView;
        }
        return null;
    }

    private boolean isCurrentState(String state) {
        return state.equals(getCurrentState());
    }

    private boolean hasState(String state) {
        return root.getComponentState().hasState(state);
    }

    private int getStateIndex(String state) {
        return root.getComponentState().getStates().indexOf(state);
    }

    private double getStatesPanelWidth() {
        return getWidth();
    }

    private String getCurrentState() {
        return root.getComponentState().getLastState();
    }

    Map<String, StateElement> getStateElements() {
        return stateElements;
    }

    // implements ViewHandler
    @Override
    public void onShow() {
        thisTabSelected = true;
        buildStates();

        frame.addDropTarget(dndGlass);
    }

    // implements ViewHandler
    @Override
    public void onHide() {
        thisTabSelected = false;

        frame.removeDropTarget(dndGlass);
    }

    // implements ViewHandler
    @Override
    public boolean isOnShow() {
        return thisTabSelected;
    }

    /*
     * Encapsulates a group of control objects and user interface elements that
     * describe one state.
     * 
     * State element consists of a text box for state name, a surrounding
     * rectangle giving visual cues on the state, and a visual thumbnail for the
     * state.
     * 
     * Supports user action to edit the actual state label for user friendly
     * display and access.
     */
    final class StateElement extends GridPane implements Selectable {
        private ImageView thumbnail;
        /**
         * Start at the default size until a rendered thumbnail reports its real bounds.
         */
        private double thumbnailHeight = RECT_HEIGHT;
        private double thumbnailWidth = RECT_WIDTH;
        private final Rectangle stateRect;
        private final Group thumbnailGroup;
        private final TextField stateText;
        private final Label checkMark;
        private boolean selected = false;
        private boolean changedInternally;
        private String oldStateName;

        /**
         * Build the state element, layout from the left, checkMark (column 0),
         * thumbnailGroup (contains stateRect and thumbnails, column 1), and
         * the state text below the thumbnail (column 1, row 1).
         * 
         * @param state the state label
         */
        StateElement(String state) {
            setHgap(10);
            setVgap(10);

            // leftmost column shows the checkmark denoting current state
            checkMark = new Label("\u2713");
            checkMark.setScaleX(2.0);
            checkMark.setScaleY(2.0);

            // bounding rectangle surrounding the checkMark
            Group checkMarkGroup = new Group();
            Rectangle rect = new Rectangle(20, 20);
            rect.setFill(Color.TRANSPARENT);
            checkMarkGroup.getChildren().addAll(rect, checkMark);

            setConstraints(checkMarkGroup, 0, 0);
            addNonExtensibleColumnInfo();

            // thumbnail column with surrounding rectangle
            thumbnailGroup = new Group();
            stateRect = new Rectangle();
            // One pixel of border on each side of a default thumbnail, which is 68x90.
            stateRect.setHeight(RECT_HEIGHT + 2);
            stateRect.setWidth(RECT_WIDTH + 2);
            thumbnailGroup.getChildren().add(stateRect);
            setConstraints(thumbnailGroup, 1, 0);

            // state name text box
            stateText = new TextField(state);
            stateText.setEditable(false);
            stateText.setPrefWidth(RECT_WIDTH);

            // editable property of text field is turned off when it loses focus
            stateText.focusedProperty().addListener(new InvalidationListener() {
                @Override
                public void invalidated(Observable valueModel) {
                    if(!stateText.isFocused()) {
                        if(stateText.isEditable()) {
                            stateText.fireEvent(new ActionEvent());
                        }
                    }
                }
            });

            // listen on the text field for user rename input
            stateText.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    // The entered text is handled as a committed rename: a duplicate reverts to
                    // oldStateName, otherwise the state is renamed.
                    String newText = stateText.getText();
                    if(hasState(newText)) {
                        // The name already exists, so the old name is restored.
                        stateText.setText(oldStateName);
                    }
                    else {
                        renameState(oldStateName, newText);
                    }
                    // finish editing
                    stateText.deselect();
                    stateText.setEditable(false);
                }
            });

            // label is on the second row, below the thumbnail
            setConstraints(stateText, 1, 1);
            setHgrow(stateText, Priority.ALWAYS);
            addExtensibleColumnInfo();

            getChildren().addAll(checkMarkGroup, thumbnailGroup, stateText);

            // set id and aspects
            setId(state);
            // Current is decided by the name in the text box, so this must come after stateText is
            // created.
            if(isCurrent()) {
                selected = true;
            }

            setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent e) {
                    stateElementContextMenu(e);
                }
            });

            setOnMouseEntered(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent e) {
                    if(!isCurrent() && !isSelected()) {
                        getStateRect().setStroke(STRIPE_COLOR);
                    }
                }
            });

            setOnMouseExited(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent e) {
                    if(!isCurrent() && !isSelected()) {
                        getStateRect().setStroke(Color.TRANSPARENT);
                    }
                }
            });

            stateText.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent e) {
                    if(e.getClickCount() == 2) {
                        editStateText();
                    }
                }
            });
        }

        public TextField getStateText() {
            return stateText;
        }

        public String getStateName() {
            return stateText.getText();
        }

        public Rectangle getStateRect() {
            return stateRect;
        }

        public Label getCheckMark() {
            return checkMark;
        }

        public void setThumbnail(ImageView thumbnail) {
            this.thumbnail = thumbnail;
            // Offset by 1 so the 1-pixel outline drawn by stateRect is not covered.
            thumbnail.setLayoutX(1);
            thumbnail.setLayoutY(1);
            thumbnailHeight = this.thumbnail.getLayoutBounds().getHeight();
            thumbnailWidth = this.thumbnail.getLayoutBounds().getWidth();

            // update surrounding rectangle with new thumbnail size
            stateRect.setHeight(thumbnailHeight + 1);
            stateRect.setWidth(thumbnailWidth + 1);

            // Re-adding in this order keeps the thumbnail drawn above the rectangle.
            thumbnailGroup.getChildren().clear();
            thumbnailGroup.getChildren().addAll(stateRect, thumbnail);
        }

        void alignResizeTextBox(double width) {
            // leave a margin from the panel width
            double maxWidth = getStatesPanelWidth() - SPACE * 5;
            stateText.setPrefWidth(maxWidth);
        }

        private void stateElementContextMenu(MouseEvent e) {
            if(!e.isSecondaryButtonDown()) {
                return;
            }
            ObservableList<Action> actions = FXCollections.observableArrayList();

            Action action1 = new Action();
            action1.setDisplayName("Insert Page");
            action1.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    ElementStates.addStateInTransaction(frame.getProject(), root,
                            getStateIndex(getCurrentState()) + 1);
                }

            });

            Action action2 = new Action();
            action2.setDisplayName("Delete Page(s)");
            action2.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    List<String> statesToDelete = new ArrayList<String>();
                    // Deletes every selected element; clicked() leaves only one element selected.
                    for(StateElement stateElem : stateElements.values()) {
                        if(stateElem.isSelected()) {
                            statesToDelete.add(stateElem.getStateName());
                        }
                    }
                    ElementStates.deleteStatesInTransaction(frame.getProject(), root,
                            statesToDelete);
                }

            });

            Action action3 = new Action();
            action3.setDisplayName("Rename Page");
            action3.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    editStateText();
                }
            });

            actions.addAll(action1, action2, action3);
            Actions.showPopupMenu(actions, ((Node) e.getSource()).getScene(), e.getScreenX(),
                    e.getScreenY());
            // Consumed so the panel-level handler does not also open the "New State" menu.
            e.consume();
        }

        private boolean isCurrent() {
            return getStateName().equals(getCurrentState());
        }

        // implements Selectable
        @Override
        public void select(boolean selected) {
            this.selected = selected;
            setStatesAspect();
        }

        // implements Selectable
        @Override
        public void clicked() {
            // flag internal change on current state
            changedInternally = true;
            // perform the actual state switch
            if(!isCurrent()) {
                root.getComponentState().cutToState(this.getStateName());
            }
            // update selection aspects
            select(true);
            for(StateElement stateElem : stateElements.values()) {
                // Matching is by name, so every other element is deselected.
                if(!stateElem.getStateName().equals(getStateName())) {
                    stateElem.select(false);
                }
            }
        }

        // implements Selectable
        @Override
        public boolean isSelected() {
            return selected;
        }

        // implements Selectable
        @Override
        public Node getDraggingVisual() {
            return null;
        }

        // implements Selectable
        @Override
        public Object getRepresented() {
            return getStateName();
        }

        // Track internal change for currentState property change
        public boolean isChangedInternally() {
            return changedInternally;
        }

        // Set internal change for currentState property change
        void setChangedInternally(boolean internalChange) {
            changedInternally = internalChange;
        }

        // make the state name text field editable and remember the old name
        void editStateText() {
            stateText.requestFocus();
            stateText.selectAll();
            stateText.setEditable(true);
            // Must be set before any text change, because the rename listener reverts to or
            // renames from this value.
            oldStateName = getStateName();
        }

        void renameState(String oldText, String newText) {
            // An unchanged name is not sent to the model as a rename.
            if(!oldText.equals(newText)) {
                ElementStates.renameStateInTransaction(frame.getProject(), root, oldText, newText);
            }
        }

        private void addNonExtensibleColumnInfo() {
            getColumnConstraints().add(new ColumnConstraints());
        }

        private void addExtensibleColumnInfo() {
            ColumnConstraints colExtensibleInfo = new ColumnConstraints();
            colExtensibleInfo.setHgrow(Priority.ALWAYS);
            // Lets the text column grow to whatever width the grid offers.
            colExtensibleInfo.setMaxWidth(Long.MAX_VALUE);
            getColumnConstraints().add(colExtensibleInfo);
        }
    }

    /*
     * Mediates between the model and the VBox to support drag and drop between
     * state elements.
     */
    private final class StatesContainer implements DropSupport.GlassedContainer {
        @Override
        public List<Node> getList() {
            return vbox.getChildren();
        }

        @Override
        public boolean acceptType(Object type) {
            // Compares by identity, so only the same "Pages" instance passed to init() matches.
            return "Pages" == type;
        }

        @Override
        public boolean accept(Node target, Object dragged, Object type) {
            // no support for accept target within states
            return false;
        }

        @Override
        public double getWidth() {
            // width of the states box in parent coordinates
            return vbox.getBoundsInParent().getWidth();
        }

        @Override
        public double getSceneX() {
            // scene x coordinate of the states box
            return vbox.localToScene(0, 0).getX();
        }

        @Override
        public boolean drop(Object dropped, Node target) {
            // no support for this operation
            return false;
        }

        @Override
        public boolean drop(Object dropped, int index) {
            if(dropped == null) {
                return false;
            }
            // collect the names of the dropped states
            @SuppressWarnings("unchecked")
            List<StateElement> droppedStateElements = (List<StateElement>) dropped;
            List<String> droppedNames = new ArrayList<String>();
            for(StateElement stateElem : droppedStateElements) {
                droppedNames.add(stateElem.getStateName());
            }
            ElementStates.moveStatesInTransaction(frame.getProject(), root, droppedNames, index);

            // need to rebuild all to sync the model
            buildStates();
            return true;
        }

        @Override
        public boolean identical(Node n1, Node n2) {
            assert n1 != null && n2 != null;
            String n1Name = ((StateElement) n1).getStateName();
            String n2Name = ((StateElement) n2).getStateName();
            return n1Name.equals(n2Name);
        }
    }
}
