/*
 * Builds a property panel that edits the AnchorPane anchors of the selected nodes. It shows a
 * diagram with four clickable anchor handles above four numeric text fields. Clicking a handle or
 * pressing Enter in a field opens a Transaction that sets or removes anchors on the selected
 * nodes, and it keeps each node's position and stretched size when anchors are dropped. The panel
 * listens to the project's transaction manager: change() only marks the diagram or the fields as
 * dirty, and unknownChanges() rebuilds them. The shared initializing flag stops handle updates
 * made during a rebuild from being written back to the model. The static removeAnchors and
 * restoreAnchors let other code strip a node's anchors and later reapply them through the same
 * per-node routine.
 */
package com.oracle.javafx.authoring.presenters;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.controls.SmartTextField;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.model.transactions.AbstractAction;
import com.oracle.javafx.authoring.model.transactions.SetAnchorAction;
import com.oracle.javafx.authoring.model.transactions.SetConstraintAction;
import com.oracle.javafx.authoring.model.transactions.SetPropertyAction;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.NodePosition;
import com.oracle.javafx.authoring.util.PixelRounding;
import com.oracle.javafx.authoring.util.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.HLineTo;
import javafx.scene.shape.HLineToBuilder;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineBuilder;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.LineToBuilder;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.MoveToBuilder;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathBuilder;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.RectangleBuilder;
import javafx.scene.shape.VLineTo;
import javafx.scene.shape.VLineToBuilder;

/**
 * Presenter for following node's properties in AnchorPane or Container: PrefWidth, PrefHeight
 * maxWidth, maxHeight textFields for Anchors layout constraints
 */
public final class LayoutPresenter extends VBox implements ObjectListener {

    /**
     * Returns a new array holding the same ComponentPath references, so later changes to the
     * caller's array cannot change which targets this presenter edits; the paths themselves are
     * shared, not duplicated.
     */
    private static ComponentPath[] copy(ComponentPath[] paths) {
        ComponentPath[] copy = new ComponentPath[paths.length];
        System.arraycopy(paths, 0, copy, 0, copy.length);
        return copy;
    }
    
    /**
     * The current selection. Every instance loop and check reads it, and setMaxHeight and
     * setMaxWidth use only its first entry, so they need at least one path.
     */
    private final ComponentPath[] paths;
    /**
     * May be null; then no listener is registered and updateLayout returns before opening a
     * transaction.
     */
    private final Frame frame;
    /**
     * Set while AutoLayout.initialize runs. The setEnabled calls made there fire update(), and
     * without this flag updateLayout would open a transaction and write the displayed state back
     * to every selected node.
     */
    private boolean initializing = false;
    /**
     * Set by change() and cleared by unknownChanges(); it marks the handle diagram as needing a
     * rebuild from the model.
     */
    private boolean autoDirty = false;
    /**
     * Set by change() and cleared by unknownChanges(); it marks the four text fields as needing
     * new values and prompts.
     */
    private boolean anchorsTfDirty = false;
    private final AutoLayout auto;
    private final AnchorsTf anchorsTf;
    /**
     * These captions also serve as keys: initializeTf and updateAnchor choose the anchor by
     * comparing a label's text with these constants, so changing a caption changes which anchor a
     * field reads and writes.
     */
    private static final String TOP_LABEL = "TOP";
    private static final String RIGHT_LABEL = "RIGHT";
    private static final String BOTTOM_LABEL = "BOTTOM";
    private static final String LEFT_LABEL = "LEFT";

    public LayoutPresenter(Frame frame, ComponentPath[] paths) {
        this.frame = frame;
        this.paths = copy(paths);
        // paths must already be assigned here, because both the AutoLayout and AnchorsTf
        // constructors read it to show the current anchors; AutoLayout also uses the outer
        // initializing flag.
        auto = new AutoLayout();
        anchorsTf = new AnchorsTf();
        setAlignment(Pos.CENTER);
        setSpacing(5);
        getChildren().addAll(auto, anchorsTf);
        // Registration comes after both children exist because change() reads auto and anchorsTf
        // as soon as notifications arrive.
        addObjectListenerListener(frame);
    }
    
    /**
     * With a null frame the panel still builds its diagram and fields but receives no change
     * notifications and so never refreshes them.
     */
    private void addObjectListenerListener(Frame frame) {
        if (frame != null) {
            frame.getProject().getTransactionManager().addObjectListener(this);
        }
    }

    /**
     * Only records what needs refreshing; the rebuild waits for unknownChanges. Anchor and
     * constraint actions count only when every selected node sits in an AnchorPane. A
     * SetPropertyAction marks both parts dirty whenever its actor is one of the selected elements
     * and its property is a layout property, whatever the parent.
     */
    @Override
    public void change(AbstractAction action, ActionType type, Object target, Prop property, Element actor) {
        if (isAnchorLayout()
                && ((action instanceof SetAnchorAction)
                || (action instanceof SetConstraintAction))) {
            // Each call ORs into both flags. A later action in the same batch therefore cannot
            // clear a flag that an earlier action set before unknownChanges runs.
            autoDirty |= isAutoDirty(action, type);
            anchorsTfDirty |= isAnchorsTfDirty(action, type);
        } else if (action instanceof SetPropertyAction) {
            Prop setPropTarget = ((SetPropertyAction) action).getProperty();
            // isInElements compares by identity with the element of each path's nearest parent
            // node, so an action on some other element leaves both flags untouched.
            if (isInElements(actor) && PropUtils.isLayoutProperty(setPropTarget)) {
                anchorsTfDirty = true; // update textFields if a node of the
                // elements
                // collection is modified
                autoDirty = true; // update button if a node of the elements
                // collection is modified
            }
        }
    }

    @Override
    public void unknownChangesStarting(Project project) {
    }

    /**
     * Each flag is cleared before its rebuild, so a notification raised during the rebuild can set
     * it again for the next round instead of being lost.
     */
    @Override
    public void unknownChanges(Project project) {
        if (autoDirty) {
            autoDirty = false;
            // The handle rebuild runs inside the initializing window so that the setEnabled calls
            // it makes reach updateLayout but return there without creating a transaction.
            initializing = true;
            auto.initialize();
            initializing = false;
        }
        if (anchorsTfDirty) {
            anchorsTfDirty = false;
            anchorsTf.initialize();
        }

    }    
   
    /**
     * @return true if the event should update button
     */
    private boolean isAutoDirty(AbstractAction action, ActionType type) {
        if (action instanceof SetAnchorAction) {
            SetAnchorAction setAnchorAction = (SetAnchorAction) action;
            PropUtils.LayoutConstraint<Double> constraint = setAnchorAction.getAnchor();

            if (constraint.equals(PropUtils.TOP_ANCHOR)) {
                if ((type == ActionType.APPLIED) && (auto.isAnchorEnabled(AnchorType.TOP) != (setAnchorAction.getNewValue() != null))) {
                    return true;
                } else if ((type == ActionType.REVERSED) && (auto.isAnchorEnabled(AnchorType.TOP) != (setAnchorAction.getOldValue() != null))) {
                    return true;
                }
            }
            if (constraint.equals(PropUtils.RIGHT_ANCHOR)) {
                if ((type == ActionType.APPLIED) && (auto.isAnchorEnabled(AnchorType.RIGHT) != (setAnchorAction.getNewValue() != null))) {
                    return true;
                } else if ((type == ActionType.REVERSED) && (auto.isAnchorEnabled(AnchorType.RIGHT) != (setAnchorAction.getOldValue() != null))) {
                    return true;
                }
            }
            if (constraint.equals(PropUtils.BOTTOM_ANCHOR)) {
                if ((type == ActionType.APPLIED) && (auto.isAnchorEnabled(AnchorType.BOTTOM) != (setAnchorAction.getNewValue() != null))) {
                    return true;
                } else if ((type == ActionType.REVERSED) && (auto.isAnchorEnabled(AnchorType.BOTTOM) != (setAnchorAction.getOldValue() != null))) {
                    return true;
                }
            }
            if (constraint.equals(PropUtils.LEFT_ANCHOR)) {
                if ((type == ActionType.APPLIED) && (auto.isAnchorEnabled(AnchorType.LEFT) != (setAnchorAction.getNewValue() != null))) {
                    return true;
                } else if ((type == ActionType.REVERSED) && (auto.isAnchorEnabled(AnchorType.LEFT) != (setAnchorAction.getOldValue() != null))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * @return true if the event should update anchorsTf
     */
    private boolean isAnchorsTfDirty(AbstractAction action, ActionType type) {
        if (action instanceof SetAnchorAction) {
            SetAnchorAction setAnchorAction = (SetAnchorAction) action;
            PropUtils.LayoutConstraint<Double> constraint = setAnchorAction.getAnchor();
            if (constraint.equals(PropUtils.TOP_ANCHOR)) {
                if ((type == ActionType.APPLIED) && (!Utils.equal(anchorsTf.getAnchorValue(AnchorType.TOP), setAnchorAction.getNewValue()))) {
                    return true;
                } else if ((type == ActionType.REVERSED) && (!Utils.equal(anchorsTf.getAnchorValue(AnchorType.TOP), setAnchorAction.getOldValue()))) {
                    return true;
                }
            }
            if (constraint.equals(PropUtils.RIGHT_ANCHOR)) {
                if ((type == ActionType.APPLIED) && (!Utils.equal(anchorsTf.getAnchorValue(AnchorType.RIGHT), setAnchorAction.getNewValue()))) {
                    return true;
                } else if ((type == ActionType.REVERSED) && (!Utils.equal(anchorsTf.getAnchorValue(AnchorType.RIGHT), setAnchorAction.getOldValue()))) {
                    return true;
                }
            }
            if (constraint.equals(PropUtils.BOTTOM_ANCHOR)) {
                if ((type == ActionType.APPLIED) && (!Utils.equal(anchorsTf.getAnchorValue(AnchorType.BOTTOM), setAnchorAction.getNewValue()))) {
                    return true;
                } else if ((type == ActionType.REVERSED) && (!Utils.equal(anchorsTf.getAnchorValue(AnchorType.BOTTOM), setAnchorAction.getOldValue()))) {
                    return true;
                }
            }
            if (constraint.equals(PropUtils.LEFT_ANCHOR)) {
                if ((type == ActionType.APPLIED) && (!Utils.equal(anchorsTf.getAnchorValue(AnchorType.LEFT), setAnchorAction.getNewValue()))) {
                    return true;
                } else if ((type == ActionType.REVERSED) && (!Utils.equal(anchorsTf.getAnchorValue(AnchorType.LEFT), setAnchorAction.getOldValue()))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * True only when every path's parent component is an AnchorPane, and also for an empty
     * selection. When false, both initialize methods return early and change() ignores anchor and
     * constraint actions.
     */
    private boolean isAnchorLayout() {
        for (ComponentPath ref : paths) {
            if (!(ref.getTargetReference().getParentComponent() instanceof AnchorPane)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Identity comparison, so the actor must be the same Element instance that getElement yields
     * for a selected path.
     */
    private boolean isInElements(Element element) {
        for (ComponentPath ref : paths) {
            if (getElement(ref) == element) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a path to an element through Element.forNode applied to the path's nearest parent node
     * rather than to the target child itself.
     */
    private Element getElement(ComponentPath path) {
        Node n = path.getNearestParentNode();
        return Element.forNode(n);
    }
    
    /**
     * defines 3 different states.
     */
    private enum AnchorState {
        /**
         * UNDETERMINATE marks a side on which the selected nodes disagree; only ENABLED sets a
         * handle's enabled flag, so an undeterminate side counts as unanchored when update()
         * writes the layout.
         */
        ENABLED, DISABLED, UNDETERMINATE
    }
    
    /**
     * defines the 4 anchor types.
     */
    private enum AnchorType {
        /**
         * Used only to choose a field in getAnchorValue or a handle in isAnchorEnabled; its
         * ordinals are never read.
         */
        TOP, RIGHT, BOTTOM, LEFT
    }
    
    /**
     * Defines the 4 anchor textFields.
     * Each anchor has a label and a textField (in order to be modified and updated).
     * Each pair is in a VBox Alignment=CENTER_LEFT [label/textField].
     */
    private class AnchorsTf extends HBox {

        private SmartTextField topTextField = new SmartTextField();
        private SmartTextField rightTextField = new SmartTextField();
        private SmartTextField bottomTextField = new SmartTextField();
        private SmartTextField leftTextField = new SmartTextField();
        /**
         * textFields and labels are parallel arrays in top, right, bottom, left order. The
         * constructor pairs them by index, so reordering one array without the other would bind a
         * field to the wrong anchor.
         */
        private SmartTextField[] textFields;
        private Label topLabel = new Label(TOP_LABEL);
        private Label rightLabel = new Label(RIGHT_LABEL);
        private Label bottomLabel = new Label(BOTTOM_LABEL);
        private Label leftLabel = new Label(LEFT_LABEL);
        private Label[] labels = {topLabel, rightLabel, bottomLabel, leftLabel};

        /**
         * Creates the textFields Anchors structure.
         */
        public AnchorsTf() {
            setAlignment(Pos.CENTER_LEFT);
            setSpacing(5);
            textFields = new SmartTextField[]{topTextField, rightTextField, bottomTextField, leftTextField};

            topTextField.setId("layoutPresenterTfTop");
            rightTextField.setId("layoutPresenterTfRight");
            bottomTextField.setId("layoutPresenterTfBottom");
            leftTextField.setId("layoutPresenterTfLeft");

            topLabel.getStyleClass().add("topRightBottomLeftLabels");
            rightLabel.getStyleClass().add("topRightBottomLeftLabels");
            bottomLabel.getStyleClass().add("topRightBottomLeftLabels");
            leftLabel.getStyleClass().add("topRightBottomLeftLabels");


            // defines each vbox [label / anchor textField]
            int ii=0;
            // Each handler captures its own label and field, so pressing Enter in a field applies
            // that field's text to the anchor named by its paired label on every selected node.
            for(final SmartTextField tf : textFields) {
                final Label label = labels[ii];
                tf.setOnAction(new EventHandler<ActionEvent>() {

                    @Override
                    public void handle(ActionEvent event) {
                        updateAnchor(label,tf);
                    }
                });
                VBox vbox = new VBox();
                vbox.setAlignment(Pos.CENTER_LEFT);
                vbox.getChildren().addAll(label, tf);
                getChildren().add(vbox);
                ii++;
            }

            // Set each textFields to the correct value
            initialize();
        }

        /**
         * updates the textFields values
         */
        final void initialize() {
            // When any selected node is outside an AnchorPane the fields keep the text they
            // already had; on first construction they stay empty.
            if (!isAnchorLayout()) {
                return;
            }
            for (Label label : labels) {
                initializeTf(label);
            }
        }

        /**
         * sets the textField value matching the label
         * @param label of the anchor to be updated
         */
        private void initializeTf(Label label) {
            // At most one flag is true; a label whose text matches none of the four constants
            // leaves every field unchanged.
            boolean top = label.getText().equals(TOP_LABEL);
            boolean right = label.getText().equals(RIGHT_LABEL);
            boolean bottom = label.getText().equals(BOTTOM_LABEL);
            boolean left = label.getText().equals(LEFT_LABEL);
            // value holds the explicit anchor constraint, which is null when the side is unset;
            // position holds the distance NodePosition computes from the node's current placement
            // and is shown as prompt text.
            Double value = null;
            Double position = null;
            boolean undeterminate = false;
            boolean first = true;

            for (ComponentPath ref : paths) {
                assert (ref.getTargetReference().getChildComponent()) instanceof Node;
                Node node = (Node) ref.getTargetReference().getChildComponent();
                // Nodes without a parent are skipped both as the reference and in the comparison;
                // if none has a parent, value and position stay null.
                if (node.getParent() != null) {
                    if (first) { // the first node's values serve as reference
                        if (top) {
                            value = PropUtils.TOP_ANCHOR.getFor(node);
                            position = NodePosition.computeTopAnchor(node);
                        } else if (right) {
                            value = PropUtils.RIGHT_ANCHOR.getFor(node);
                            position = NodePosition.computeRightAnchor(node);
                        } else if (bottom) {
                            value = PropUtils.BOTTOM_ANCHOR.getFor(node);
                            position = NodePosition.computeBottomAnchor(node);
                        } else if (left) {
                            value = PropUtils.LEFT_ANCHOR.getFor(node);
                            position = NodePosition.computeLeftAnchor(node);
                        }
                        first = false;
                    } else {// check if the other values are equal to the reference
                        if (top) {
                            // A node whose computed distance or explicit anchor differs from the
                            // first parented node's makes the side undeterminate and ends the scan
                            // for that side.
                            if ((NodePosition.computeTopAnchor(node) != position) || !Utils.equal(PropUtils.TOP_ANCHOR.getFor(node), value)) {
                                undeterminate = true;
                                break;
                            }
                        } else if (right) {
                            if ((NodePosition.computeRightAnchor(node) != position) || !Utils.equal(PropUtils.RIGHT_ANCHOR.getFor(node), value)) {
                                undeterminate = true;
                                break;
                            }
                        } else if (bottom) {
                            if ((NodePosition.computeBottomAnchor(node) != position) || !Utils.equal(PropUtils.BOTTOM_ANCHOR.getFor(node), value)) {
                                undeterminate = true;
                                break;
                            }
                        } else if (left) {
                            if ((NodePosition.computeLeftAnchor(node) != position) || !Utils.equal(PropUtils.LEFT_ANCHOR.getFor(node), value)) {
                                undeterminate = true;
                                break;
                            }
                        }
                    }
                }
            }
            // if all the values are not equal so set it to undeterminate
            String promptText;
            // Empty text with a prompt shows the computed distance as a hint when the anchor is
            // unset. An undeterminate selection shows "-" as the prompt and empty text, so a mixed
            // value is never shown as if it were shared.
            String valueStr = "";
            if (undeterminate) {
                promptText = "-";
            } else {
                promptText = Utils.valueAsString(position);
                if (value != null) {
                    valueStr = Utils.valueAsString(value);
                }
            }
            if (top) {
                topTextField.setPromptText(promptText);
                topTextField.setText(valueStr);
            } else if (right) {
                rightTextField.setPromptText(promptText);
                rightTextField.setText(valueStr);
            } else if (bottom) {
                bottomTextField.setPromptText(promptText);
                bottomTextField.setText(valueStr);
            } else if (left) {
                leftTextField.setPromptText(promptText);
                leftTextField.setText(valueStr);
            }
        }

        /**
         * a tf anchors has been modified. Updates the Label label value.
         * @param label to be modified
         */
        private void updateAnchor(Label label, SmartTextField tf) {
            // Applies the edit to each selected node separately, and each call opens its own
            // transaction, so editing a field with three nodes selected records three
            // transactions.
            for (ComponentPath ref : paths) {
                if (label.getText().equals(TOP_LABEL)) {
                    updateAnchor(ref, PropUtils.TOP_ANCHOR, tf);
                } else if (label.getText().equals(RIGHT_LABEL)) {
                    updateAnchor(ref, PropUtils.RIGHT_ANCHOR, tf);
                } else if (label.getText().equals(BOTTOM_LABEL)) {
                    updateAnchor(ref, PropUtils.BOTTOM_ANCHOR, tf);
                } else if (label.getText().equals(LEFT_LABEL)) {
                    updateAnchor(ref, PropUtils.LEFT_ANCHOR, tf);
                }
            }
        }

        /**
         * tf value of the anchor enum type.
         * @param type of the anchor the tf belongs
         */
        protected Double getAnchorValue(AnchorType type) {
            // Text that Double.parseDouble rejects, including empty text, yields null;
            // isAnchorsTfDirty then compares that null with the action's value.
            try {
                if (type == AnchorType.TOP) {
                    return Double.parseDouble(topTextField.getText());
                } else if (type == AnchorType.RIGHT) {
                    return Double.parseDouble(rightTextField.getText());
                } else if (type == AnchorType.BOTTOM) {
                    return Double.parseDouble(bottomTextField.getText());
                } else if (type == AnchorType.LEFT) {
                    return Double.parseDouble(leftTextField.getText());
                }
                return null;
            } catch (Exception ex) {
                return null;
            }
        }

        /**
         * create or update nodes anchors values.
         */
        private void updateAnchor(ComponentPath ref, PropUtils.LayoutConstraint<Double> constraint, SmartTextField tf) {
            assert (ref.getTargetReference().getChildComponent()) instanceof Node;
            Node node = (Node) ref.getTargetReference().getChildComponent();
            Element element = Element.forNode(node);
            Double value = null;

            if (!tf.getText().isEmpty()) {
                try {
                    value = Double.parseDouble(tf.getText());
                } catch (Throwable e) {
                    value = constraint.getFor(node);
                    String text = Utils.valueAsString(value);

                    if (text == null) {
                        tf.clear();
                    } else {
                        tf.setTextAndReselect(text);
                    }
                    return;
                }
            }
            // A failure while recording is logged and not rethrown; the finally block then closes
            // the transaction if it is still open rather than aborting it.
            Transaction t = frame.getProject().getTransactionManager().create("transaction.update.layout");
            try {
                if (value != null) {
                    t.setAnchorFor(element, node, constraint, value, PixelRounding.ANCHOR);
                } else {
                    t.removeAnchorFor(element, node, constraint);
                }
            } catch (Throwable e) {
                Utils.println(e.getMessage(), e);
            } finally {
                if (!t.isClosed()) {
                    t.close();
                }
            }
        }
    }
    
    /**
     * layout composed by 4 anchor handles, each of them
     * enabled, disabled or undeterminate.
     */
    private class AutoLayout extends HBox {

        /**
         * Assigned in the AutoLayout constructor before initialize runs; update() and
         * isAnchorEnabled read their enabled flags.
         */
        AnchorHandle anchorLeft;
        AnchorHandle anchorTop;
        AnchorHandle anchorRight;
        AnchorHandle anchorBottom;

        private class AnchorHandle extends Pane {

            /**
             * anchorState holds the three-way display state, and enabled is derived from it in
             * setEnabled so the two never disagree.
             */
            private AnchorState anchorState;
            private boolean enabled;

            /**
             * This form always fires update(), so each state change during initializeAnchorPane
             * reaches updateLayout, which returns early only because initializing is set.
             */
            void setEnabled(AnchorState as) {
                setEnabled(as, true);
            }

            void setEnabled(AnchorState as, boolean fire) {
                anchorState = as;
                enabled = (anchorState == AnchorState.ENABLED);
                changeState(fire);
            }

            /**
             * different disposition of class style 'enabled', 'undeterminate', ' ' (disabled)
             * @param fire
             */
            private void changeState(boolean fire) {
                // Both style classes are removed from every child first, so a child never carries
                // enabled and undeterminate together; DISABLED leaves neither class.
                for(Node n : getChildren()) {
                    n.getStyleClass().remove("enabled");
                    n.getStyleClass().remove("undeterminate");
                }

                if(anchorState == AnchorState.ENABLED) {
                    for(Node n : getChildren()) {
                        n.getStyleClass().add("enabled");
                    }
                } else if(anchorState == AnchorState.UNDETERMINATE) {
                    for(Node n : getChildren()) {
                        n.getStyleClass().add("undeterminate");
                    }
                }
                
                // update() sends all four handle states to updateLayout, so changing one handle
                // rewrites the anchor configuration of every side on every selected node.
                if (fire) {
                    update();
                }
            }
        }

        /**
         * Creates an anchor handle with the vertical nature (top /bottom)
         */
        private AnchorHandle verticalAnchorHandle(double x, double y, String lineId) {
            // Top arrowhead: a triangle from (2.5,0.5) to (8.5,0.5) with its tip at (5.5,3.5),
            // pointing down toward the beam.
            MoveTo moveTo = MoveToBuilder.create().x(2.5).y(0.5).build();
            HLineTo hLineTo = HLineToBuilder.create().x(8.5).build();
            LineTo lineTo1 = LineToBuilder.create().x(5.5).y(3.5).build();
            LineTo lineTo2 = LineToBuilder.create().x(2.5).y(0.5).build();
            Path top = PathBuilder.create().elements(moveTo, hLineTo, lineTo1, lineTo2).build();
            top.getStyleClass().add("layout-presenter-path");
            
            Line beam = ((LineBuilder<?>) LineBuilder.create().id(lineId))
                .startX(5.5).startY(0.5).endX(5.5).endY(29.5).build();
            beam.getStyleClass().add("layout-presenter-line");
            
            // Bottom arrowhead mirrors the top one, with its base at y 29.5 and its tip at
            // (5.5,26.5), pointing up toward the beam.
            moveTo = MoveToBuilder.create().x(2.5).y(29.5).build();
            hLineTo = HLineToBuilder.create().x(8.5).build();
            lineTo1 = LineToBuilder.create().x(5.5).y(26.5).build();
            lineTo2 = LineToBuilder.create().x(2.5).y(29.5).build();
            Path bottom = PathBuilder.create().elements(moveTo, hLineTo, lineTo1, lineTo2).build();
            bottom.getStyleClass().add("layout-presenter-path");
            
            AnchorHandle handle = makeAnchorHandle(x - 5, y, Arrays.asList(top, beam, bottom));
            handle.setPrefHeight(30);
            handle.setPrefWidth(11);
            return handle;
        }

        /**
         * Creates an anchor handle with the horizontal nature (left /right)
         */
        private AnchorHandle horizontalAnchorHandle(double x, double y, String lineId) {
            // all path elements
            MoveTo moveTo = MoveToBuilder.create().x(0.5).y(2.5).build();
            // Left arrowhead: a vertical edge from (0.5,2.5) to (0.5,8.5) with its tip at
            // (3.5,5.5), pointing right along the beam.
            VLineTo vLineTo = VLineToBuilder.create().y(8.5).build();
            LineTo lineTo1 = LineToBuilder.create().x(3.5).y(5.5).build();
            LineTo lineTo2 = LineToBuilder.create().x(0.5).y(2.5).build();
            Path left = PathBuilder.create().elements(moveTo, vLineTo, lineTo1, lineTo2).build();
            left.getStyleClass().add("layout-presenter-path");
            
            Line beam = ((LineBuilder<?>) LineBuilder.create().id(lineId))
                .startX(0.5).startY(5.5).endX(29.5).endY(5.5).build();
            beam.getStyleClass().add("layout-presenter-line");
            
            moveTo = MoveToBuilder.create().x(29.5).y(2.5).build();
            vLineTo = VLineToBuilder.create().y(8.5).build();
            lineTo1 = LineToBuilder.create().x(26.5).y(5.5).build();
            lineTo2 = LineToBuilder.create().x(29.5).y(2.5).build();
            Path right = PathBuilder.create().elements(moveTo, vLineTo, lineTo1, lineTo2).build();
            right.getStyleClass().add("layout-presenter-path");
            
            // Shifting y by 5 puts the 11-high handle's beam near the given y; example: anchorLeft
            // at y 57 places the pane at 52, with the beam at 57.5.
            AnchorHandle handle = makeAnchorHandle(x, y - 5, Arrays.asList(left, beam, right));
            handle.setPrefHeight(11);
            handle.setPrefWidth(30);
            return handle;
        }

        /**
         * Creates a handle with a listener on mouseClicked
         */
        private AnchorHandle makeAnchorHandle(double x, double y, final List<? extends Node> children) {
            final AnchorHandle handle = new AnchorHandle();
            NodePosition.setXY(handle, x, y, PixelRounding.INTEGER);
            handle.getChildren().addAll(children);
            handle.setOnMouseClicked(new EventHandler<MouseEvent>() {

                @Override
                public void handle(MouseEvent event) {
                    if ((handle.anchorState != AnchorState.DISABLED)
                            && (handle.anchorState != AnchorState.UNDETERMINATE)) {
                        handle.setEnabled(AnchorState.DISABLED);
                    } else {
                        handle.setEnabled(AnchorState.ENABLED);
                    }
                }
            });
            return handle;
        }

        /**
         * Creates an graphical representation of all anchors allowing to update theirs values.
         */
        AutoLayout() {
            // Set rectangle sizes
            final double initialWidth = 115, initialHeight = 115, shrinkWidth = 45, shrinkHeight = 45;
            // Create rectangles
            Rectangle outer = RectangleBuilder.create().width(initialWidth).height(initialHeight).layoutX(0).layoutY(0).build();
            outer.getStyleClass().add("layout-presenter-outer-rectangle");
            // The inner square sits at 115 - 45 - 35 = 35 on both axes, so it spans 35 to 80 and
            // leaves 35 on every side of the 115 outer square.
            Rectangle inner = RectangleBuilder.create().width(shrinkWidth).height(shrinkHeight).layoutX(initialWidth - shrinkWidth - 35).layoutY(initialHeight - shrinkHeight - 35).build();
            inner.getStyleClass().add("layout-presenter-inner-rectangle");
            // Create handles
            anchorLeft = horizontalAnchorHandle(3, 57, "layoutPresenterLeft");
            anchorTop = verticalAnchorHandle(57, 3, "layoutPresenterTop");
            anchorRight = horizontalAnchorHandle(initialWidth - 33, 57, "layoutPresenterRight");
            anchorBottom = verticalAnchorHandle(57, initialHeight - 33, "layoutPresenterBottom");
            // Compose
            Pane grp = new Pane();
            grp.getChildren().addAll(outer, inner, anchorLeft, anchorTop, anchorRight, anchorBottom);
            getChildren().add(grp);
            setAlignment(Pos.CENTER);
            // Initialize from selected node
            initializing = true;
            // Sets the handle states from the selection inside the initializing window, so
            // building the panel never writes anchors.
            initialize();
            initializing = false;
        }

        /**
         * Passes the flags in the left, top, right, bottom order that updateLayout expects, which
         * differs from the field order above.
         */
        private void update() {
            updateLayout(anchorLeft.enabled, anchorTop.enabled, anchorRight.enabled, anchorBottom.enabled);
        }

        /**
         * Read by isAutoDirty to compare what the diagram currently shows with the result of an
         * incoming anchor action.
         */
        protected boolean isAnchorEnabled(AnchorType type) {
            if (type == AnchorType.TOP) {
                return anchorTop.enabled;
            } else if (type == AnchorType.RIGHT) {
                return anchorRight.enabled;
            } else if (type == AnchorType.BOTTOM) {
                return anchorBottom.enabled;
            } else if (type == AnchorType.LEFT) {
                return anchorLeft.enabled;
            }
            return false;
        }

        /**
         * Like AnchorsTf.initialize, this leaves the handles unchanged when any selected node is
         * outside an AnchorPane.
         */
        final void initialize() {
            if (isAnchorLayout()) {
                initializeAnchorPane();
            }
        }

        /**
         * Checks if Nodes are already anchored to the parent pane.
         * If all of them agree, the anchor handle is enabled or disabled,
         * otherwise it is set to undeterminate.
         */
        private void initializeAnchorPane() {
            // Records for each node whether each anchor is present, then sets each side from the
            // first node's value. Any disagreement makes the handle UNDETERMINATE; otherwise the
            // shared value picks ENABLED or DISABLED. Example: left anchors set, set, unset across
            // three nodes give UNDETERMINATE, and all unset gives DISABLED.
            int ii = 0;
            //leftAnchors, rightAnchors ...
            Boolean[] lefts = new Boolean[paths.length];
            Boolean[] tops = new Boolean[paths.length];
            Boolean[] bottoms = new Boolean[paths.length];
            Boolean[] rights = new Boolean[paths.length];
            for (ComponentPath ref : paths) {
                assert (ref.getTargetReference().getChildComponent()) instanceof Node;
                Node node = (Node) ref.getTargetReference().getChildComponent();
                lefts[ii] = (AnchorPane.getLeftAnchor(node) != null);
                tops[ii] = (AnchorPane.getTopAnchor(node) != null);
                bottoms[ii] = (AnchorPane.getBottomAnchor(node) != null);
                rights[ii] = (AnchorPane.getRightAnchor(node) != null);
                ii++;
            }
            // analyses each anchors and sets the handle state
            boolean set = false;
            // Only the first node's value serves as the reference; the else branch assigns a value
            // equal to ref, so the reference never changes during the scan.
            boolean ref = lefts[0];
            for (boolean left : lefts) {
                if (left != ref) {
                    anchorLeft.setEnabled(AnchorState.UNDETERMINATE);
                    set = true;
                    break;
                } else {
                    ref = left;
                }
            }
            if (!set) {
                if (ref) {
                    anchorLeft.setEnabled(AnchorState.ENABLED);
                } else {
                    anchorLeft.setEnabled(AnchorState.DISABLED);
                }
            }
            // Top, bottom and right repeat the left procedure on their own arrays and handles.
            set = false;
            ref = tops[0];
            for (boolean top : tops) {
                if (top != ref) {
                    anchorTop.setEnabled(AnchorState.UNDETERMINATE);
                    set = true;
                    break;
                } else {
                    ref = top;
                }
            }
            if (!set) {
                if (ref) {
                    anchorTop.setEnabled(AnchorState.ENABLED);
                } else {
                    anchorTop.setEnabled(AnchorState.DISABLED);
                }
            }
            set = false;
            ref = bottoms[0];
            for (boolean bottom : bottoms) {
                if (bottom != ref) {
                    anchorBottom.setEnabled(AnchorState.UNDETERMINATE);
                    set = true;
                    break;
                } else {
                    ref = bottom;
                }
            }
            if (!set) {
                if (ref) {
                    anchorBottom.setEnabled(AnchorState.ENABLED);
                } else {
                    anchorBottom.setEnabled(AnchorState.DISABLED);
                }
            }
            set = false;
            ref = rights[0];
            for (boolean right : rights) {
                if (right != ref) {
                    anchorRight.setEnabled(AnchorState.UNDETERMINATE);
                    set = true;
                    break;
                } else {
                    ref = right;
                }
            }
            if (!set) {
                if (ref) {
                    anchorRight.setEnabled(AnchorState.ENABLED);
                } else {
                    anchorRight.setEnabled(AnchorState.DISABLED);
                }
            }
        }
        
        /**
         * Update anchors values on each node of the composition.
         */
        private void updateLayout(boolean left, boolean top, boolean right, boolean bottom) {
            if (initializing || (frame == null)) {
                return;
            }
            Transaction t = frame.getProject().getTransactionManager().create("transaction.update.layout");
            try {
                // When the selection is not entirely in AnchorPanes, the transaction is still
                // created and then closed with nothing recorded.
                if (isAnchorLayout()) {                   
                    updateAnchorsForNode(t, left, top, right, bottom, paths);
                }
            } catch (RuntimeException x) {
                if (!t.isClosed()) {
                    t.abort(x);
                }
                throw x;
            } catch (Error x) {
                if (!t.isClosed()) {
                    t.abort(x);
                }
                throw x;
            } finally {
                if (!t.isClosed()) {
                    t.close();
                }
                // request a new layout of each parent
                for (ComponentPath ref : paths) {
                    // The assert checks that the parent is a Parent only when assertions are
                    // enabled; the cast below runs either way.
                    assert (ref.getTargetReference().getParentComponent()) instanceof Parent;
                    ((Parent) ref.getTargetReference().getParentComponent()).requestLayout();
                }
            }
        }
    }
    
    /**
     * return the new prefWidth of the Node or NaN when there is none or it is not necessary to adapt it
     */
    private static double computeNewPrefWidth(Node node, Bounds layoutBounds, PropUtils.LayoutProperties lp) {
        if (lp == null) {
            return Double.NaN; // Could be any Node
        }
        // Determine if the property pref width is already set
        double currentPrefWidth = (Double) lp.PREF_WIDTH.get(node);
        if (currentPrefWidth >= 0) {
            return layoutBounds.getWidth(); // User specified, keep the same
        } else {
            // Compute the width using prefWidth and check for conflict
            double computedPrefWidth = node.prefWidth(layoutBounds.getHeight());
            // A negative computed pref width skips the comparison and the log, and the current
            // width is returned.
            if (computedPrefWidth >= 0) {
                if (PixelRounding.ANCHOR.round(Math.abs(computedPrefWidth - layoutBounds.getWidth())) < 1) {
                    return Double.NaN; // Computed, allow rubber to size it
                }
                Utils.println(node + " needs pref width: would be " + computedPrefWidth + " but requires " + layoutBounds.getWidth());
            }
        }
        return layoutBounds.getWidth();
    }

    /**
     * Mirror of computeNewPrefWidth for the vertical axis; prefHeight is asked with the current
     * layout width, and NaN again means leave the pref height unset.
     */
    private static double computeNewPrefHeight(Node node, Bounds layoutBounds, PropUtils.LayoutProperties lp) {
        if (lp == null) {
            return Double.NaN; // Could be any Node
        }
        // Determine if the property pref height is already set
        double currentPrefHeight = (Double) lp.PREF_HEIGHT.get(node);
        if (currentPrefHeight >= 0) {
            return layoutBounds.getHeight(); // User specified, keep the same
        } else {
            // Compute the height using prefHeight and check for conflict
            double computedPrefHeight = node.prefHeight(layoutBounds.getWidth());
            if (computedPrefHeight >= 0) {
                if (PixelRounding.ANCHOR.round(Math.abs(computedPrefHeight - layoutBounds.getHeight())) < 1) {
                    return Double.NaN; // Computed, allow rubber to size it
                }
                Utils.println(node + " needs pref height: would be " + computedPrefHeight + " but requires " + layoutBounds.getHeight());
            }
        }
        return layoutBounds.getHeight();
    }

    /**
     * The four anchor constraints that getAppliedAnchors tests; the set is wrapped as unmodifiable
     * so no caller can add or remove sides.
     */
    private static Set<PropUtils.LayoutConstraint<Double>> ANCHORS = Collections.unmodifiableSet(Utils.newSet(PropUtils.LEFT_ANCHOR, PropUtils.TOP_ANCHOR, PropUtils.RIGHT_ANCHOR, PropUtils.BOTTOM_ANCHOR));

    /**
     * get nodes applied anchors and put them in a set of anchor type
     */
    private static Set<PropUtils.LayoutConstraint<Double>> getAppliedAnchors(Node node) {
        Set<PropUtils.LayoutConstraint<Double>> result = Utils.newSet();
        for(PropUtils.LayoutConstraint<Double> anchor : ANCHORS) {
            if (anchor.isSetFor(node)) {
                result.add(anchor);
            }
        }
        return result;
    }

    /**
     *
     * @param t the transaction
     * @param target of anchors modifications
     * @param newConfiguration the new anchors configuration
     * @return the anchors applied before the update
    */  
    private static Set<PropUtils.LayoutConstraint<Double>> updateAnchorsForNode(Transaction t, Set<PropUtils.LayoutConstraint<Double>> newConfiguration, ComponentPath target) {
        assert (target.getTargetReference().getChildComponent()) instanceof Node;
        Node node = (Node) target.getTargetReference().getChildComponent();
        Set<PropUtils.LayoutConstraint<Double>> oldConfiguration = getAppliedAnchors(node);

        boolean anchorLeft = newConfiguration.contains(PropUtils.LEFT_ANCHOR);
        boolean anchorRight = newConfiguration.contains(PropUtils.RIGHT_ANCHOR);
        boolean anchorTop = newConfiguration.contains(PropUtils.TOP_ANCHOR);
        boolean anchorBottom = newConfiguration.contains(PropUtils.BOTTOM_ANCHOR);

        updateAnchorsForNode(t, anchorLeft, anchorTop, anchorRight, anchorBottom, new ComponentPath[]{target});

        return oldConfiguration;
    }

    /**
     * removes all anchors of the target and returns the previous ones, or null
     */  
    public static Object removeAnchors(Transaction t, ComponentPath target) {
        Object child = target.getTargetChild();
        if (!(child instanceof Node)) {
            return null; // e.g., a Camera
        }
        Node node = (Node) child;
        if (!(node.getParent() instanceof AnchorPane)) {
            return null;
        }
        return updateAnchorsForNode(t, Collections.<PropUtils.LayoutConstraint<Double>>emptySet(), target);
    }

    /**
     * A null previous value, as removeAnchors returns when it did nothing, is ignored. The saved
     * set is reapplied only if the node's parent is an AnchorPane now; sides absent from the set
     * are removed, and restored anchors take distances computed from the node's current placement.
     */
    public static void restoreAnchors(Transaction t, Object previous, ComponentPath target) {
        Object child = target.getTargetChild();
        if (previous == null) {
            return;
        }
        if (!(child instanceof Node)) {
            return; // e.g., a Camera
        }
        Node node = (Node) child;
        if (node.getParent() instanceof AnchorPane) {
            assert previous instanceof Set;
            @SuppressWarnings("unchecked")
            Set<PropUtils.LayoutConstraint<Double>> previousAnchors = (Set<PropUtils.LayoutConstraint<Double>>) previous;
            updateAnchorsForNode(t, previousAnchors, target);
        }
    }

    /**
     * modifies and updates the Node anchors.
     * <p>Remarks: already set anchors are not to be touched.
     *
     */
    static void updateAnchorsForNode(Transaction t, boolean left, boolean top, boolean right, boolean bottom, ComponentPath[] paths) {
        for (ComponentPath ref : paths) {
            assert (ref.getTargetReference().getChildComponent()) instanceof Node;
            Node node = (Node) ref.getTargetReference().getChildComponent();
            Element element = Element.forNode(node);
            // Keep state of current anchors, set missing values
            boolean isLeftAnchored = PropUtils.LEFT_ANCHOR.isSetFor(node);
            boolean isRightAnchored = PropUtils.RIGHT_ANCHOR.isSetFor(node);
            boolean isTopAnchored = PropUtils.TOP_ANCHOR.isSetFor(node);
            boolean isBottomAnchored = PropUtils.BOTTOM_ANCHOR.isSetFor(node);
            // If either H-anchors or positional values change we need to set positions
            double newX = Double.NaN, newY = Double.NaN;
            // If either V-anchors or dimensional values change we need to set dimensions
            double newW = Double.NaN, newH = Double.NaN;
            // Initialize variables
            Bounds layoutBounds = node.getLayoutBounds();
            PropUtils.LayoutProperties lp = PropUtils.LayoutProperties.of(node.getClass());
            double layoutX = node.getLayoutX(), layoutY = node.getLayoutY();
            // Initialize new pref size
            if (!left || !right) { // Horizontal -> Isotropic
                // Example: a node anchored left and right, asked to keep only left, was stretched
                // by both anchors, so its current width is turned into a pref width before the
                // right anchor goes.
                if (isLeftAnchored && isRightAnchored) { // Was anchored
                    newW = computeNewPrefWidth(node, layoutBounds, lp);
                }
            }
            if (!top || !bottom) { // Vertical -> Isotropic
                if (isTopAnchored && isBottomAnchored) { // Was anchored
                    newH = computeNewPrefHeight(node, layoutBounds, lp);
                }
            }
            // LEFT
            if (left != isLeftAnchored) {
                if (left) {
                    double anchor = NodePosition.computeLeftAnchor(node);
                    t.setAnchorFor(element, node, PropUtils.LEFT_ANCHOR, anchor, PixelRounding.ANCHOR);
                } else {
                    newX = layoutX; // Preserve current
                    t.removeAnchorFor(element, node, PropUtils.LEFT_ANCHOR);
                }
            }
            // RIGHT
            if (right != isRightAnchored) {
                if (right) {
                    double anchor = NodePosition.computeRightAnchor(node);
                    t.setAnchorFor(element, node, PropUtils.RIGHT_ANCHOR, anchor, PixelRounding.ANCHOR);
                } else {
                    newX = layoutX; // Preserve current
                    t.removeAnchorFor(element, node, PropUtils.RIGHT_ANCHOR);
                }
            }
            // Horizontal dimension handled here
            if (lp != null && !Double.isNaN(newW)) {
                t.setProperty(element, node, lp.PREF_WIDTH, newW, null);
            }
            // While any horizontal anchor remains, the AnchorPane places the node horizontally, so
            // layoutX is not written. Example: dropping right while keeping left clears the saved
            // x here, and dropping both keeps layoutX.
            if (left || right) { // One or both anchors set -> property
                newX = Double.NaN;
            }
            // TOP
            if (top != isTopAnchored) {
                if (top) {
                    double anchor = NodePosition.computeTopAnchor(node);
                    t.setAnchorFor(element, node, PropUtils.TOP_ANCHOR, anchor, PixelRounding.ANCHOR);
                } else {
                    newY = layoutY; // Preserve current
                    t.removeAnchorFor(element, node, PropUtils.TOP_ANCHOR);
                }
            }
            // BOTTOM
            if (bottom != isBottomAnchored) {
                if (bottom) {
                    double anchor = NodePosition.computeBottomAnchor(node);
                    t.setAnchorFor(element, node, PropUtils.BOTTOM_ANCHOR, anchor, PixelRounding.ANCHOR);
                } else {
                    newY = layoutY; // Preserve current
                    t.removeAnchorFor(element, node, PropUtils.BOTTOM_ANCHOR);
                }
            }
            // Vertical dimension handled here
            if (lp != null && !Double.isNaN(newH)) {
                t.setProperty(element, node, lp.PREF_HEIGHT, newH, null);
            }
            // Same rule vertically; setXYInTransaction then receives NaN for each axis that an
            // anchor still controls.
            if (top || bottom) { // One or both anchors set -> property
                newY = Double.NaN;
            }
            // Handle new positional values as layout properties
            NodePosition.setXYInTransaction(element, node, newX, newY, PixelRounding.ANCHOR, t);
        }
    }
    
    /**
     * Writes max height only when it differs from the control's value, and records it against the
     * first selected path's element whatever control c is.
     */
    void setMaxHeight(Transaction t, Control c, double h) {
        if (c.getMaxHeight() != h) {
            t.setProperty(getElement(paths[0]), c, PropUtils.Control_MAX_HEIGHT, h, null);
        }
    }

    /**
     * Same as setMaxHeight for max width; like it, this needs a non-empty selection.
     */
    void setMaxWidth(Transaction t, Control c, double w) {
        if (c.getMaxWidth() != w) {
            t.setProperty(getElement(paths[0]), c, PropUtils.Control_MAX_WIDTH, w, null);
        }
    }

}
