/*
 * Runs a drag interaction that links a slot of a source node to a slot of the node under the
 * pointer. begin evaluates the start point, and each update hit-tests the pointer. The pointer
 * either highlights a SlotProposal (currentSlot) or switches the target node (targetNode).
 * Switching the target node attaches or detaches a SlotProposals panel whose entries come from
 * reflection over the target actor, its node and any media player. end removes the temporary
 * overlays. Only an interaction built with a source node (sourceMode false) that ends uncancelled
 * over a highlighted slot records anything. It does so in one transaction, through apply, as
 * either a property write or a BindAction.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.StageFactory;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.model.FxCoord;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.model.transactions.BindAction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Glow;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Interaction that connects a slot of a source node to a slot of a target node.
 * While dragging, the bindable slots of the node under the mouse are shown as
 * proposals; releasing over a proposal binds the two slots.
 */
public class Connect extends Interaction {

    /** Property slot entries to skip when computing binding values */
    private static final Set<String> SKIP_VALUES = new HashSet<String>(Arrays.asList(
            new String[] {
                "boundsChanged", "cache", "needsLayout", "treeVisible", "blocksMouse", "canReceiveFocus", "fitWidth",
                "fitHeight", "focusTraversable", "focused", "height", "hover", "layoutX", "layoutY", "scaleX",
                "scaleY", "scaleZ", "smooth", "sync", "translateX", "translateY", "translateZ", "width", "x", "y"
            }));

    /** Property slot entries to skip when computing action values */
    private static final Set<String> SKIP_SLOTS = new HashSet<String>(Arrays.asList(
            new String[] {
                "onAttached", "onDetached"
            }));

    /**
     * Padding unit for the proposal layout: the gap between stacked proposals, the panel margins,
     * the rectangle padding around a label and the corner arc size.
     */
    private static final double SEPARATOR = 3d;

    private static final double ARC_WIDTH = SEPARATOR;

    /**
     * Extra inset, added to SEPARATOR, that places a label's text inside its rectangle.
     */
    private static final int SLOP = 5;

    private static final Color BACKGROUND_COLOR = Color.rgb(32, 32, 32, 0.7f);

    private static final Color ACTIVATED_COLOR = Color.rgb(128, 128, 128, 0.7f);

    private static final String FONT_NAME = "dialog";

    private static final int FONT_SIZE = 10;

    private static final Color TEXT_COLOR = Color.rgb(242, 242, 242);

    /**
     * NodeStorage key under which each proposal rectangle stores its SlotProposal, so a node
     * returned by hit-testing can be mapped back to its proposal.
     */
    private static final String SLOT_KEYNAME = "slot";

    /** Source selection node. */
    private Node sourceNode;

    /**
     * Required type of a value slot. When it is null, addValuesFor accepts any double, int or
     * boolean property. In non-source mode a null value also means enter lists no slots at all.
     */
    private Class<?> bindValueType;

    /**
     * Object whose slot is written; set to the source actor, then replaced by the content node for
     * non-Button controls.
     */
    private Object sourceTarget;

    private String sourceSlot;

    private Element sourceActor;

    /** Target selection node. */
    private Node targetNode;

    /**
     * Target actor. In a true connect operation, whenever we are in a target node
     * this will be non null.
     */
    private Element targetActor;

    /** Special rendering support */
    private ConnectHandles handles;

    /** Set of potential "ports", the different slots that you can connect. */
    private SlotProposals proposals;

    /** Activated port */
    private SlotProposal currentSlot;

    /**
     * True unless the connection was started from a given source node; only then is
     * the connection applied when the interaction ends.
     */
    private boolean sourceMode = true;

    /**
     * Label box drawn beside the source when the connection starts from a named slot; update
     * ignores hovering it, and end removes it.
     */
    private SlotProposal sourceSlotBox;

    /**
     * Source-less form: sourceMode stays true, no handles are created and end never applies
     * anything.
     */
    public Connect(@Nonnull StageView editor, @Nonnull FxCoord start) {
        super(editor, start);
    }

    /**
     * sourceSlot selects between connecting a specific value, which draws a label box and keeps
     * bindValueType, and connecting an action chosen by the kind of content node.
     */
    public Connect(@Nonnull StageView editor, @Nonnull FxCoord start, @Nonnull Node source,
            String sourceSlot, String sourceSlotLabel, Class<?> bindValueType, Object sourceTarget) {
        this(editor, start);
        sourceMode = false;

        // Connects from the actor's node rather than the exact node that was pressed, which may be
        // a child inside it.
        this.sourceNode = getSelectableNode(source);
        sourceActor = StageUtils.getActorFor(this.sourceNode);
        assert sourceActor != null : source;
        this.sourceTarget = sourceActor;

        // When you're connecting from a specific value on a node ...
        if (sourceSlot != null) {
            this.sourceSlot = sourceSlot;
            this.bindValueType = bindValueType;

            if (!sourceMode && (source != null) && (sourceSlot != null)) {
                // Source bounds are converted into the selection group's coordinates, where the
                // box is drawn, to find the source's center.
                Bounds sourceRect = editor.getLegacySelectionGroup().sceneToLocal(source.localToScene(source.getLayoutBounds()));
                FxPoint sourceCenter = new FxPoint(sourceRect.getMinX() + (sourceRect.getWidth() / 2),
                    sourceRect.getMinY() + (sourceRect.getHeight() / 2));
                // The box's Slot uses the sourceTarget argument rather than the field set above,
                // and apply later writes to that object.
                sourceSlotBox =
                        new SlotProposal(new Slot(sourceSlot, sourceSlotLabel, bindValueType, sourceTarget),
                            sourceCenter.x, sourceCenter.y);
                // Shifts the box 10 to the right of the center and up by half its height, so a box
                // 20 high spans from 10 above to 10 below the center line.
                sourceSlotBox.moveBy(10, -sourceSlotBox.getHeight() / 2);
                NodeSequence.updateContent(editor.getLegacySelectionGroup(),
                    new NodeSequence.Function1<Void, NodeSequence>() {
                        @Override
                        public Void invoke(NodeSequence p1) {
                            sourceSlotBox.add(p1);
                            return null;
                        }
                    });
            }
        } else {
            assert sourceActor != null;

            // When you're connecting for instance from a button.
            Node contentNode = sourceActor.getNode();

            // In all three cases bindValueType is null. A Button writes "action" on the actor, any
            // other Control writes "action" on the content node itself, and any other node writes
            // "onMouseClicked" on the actor.
            if (contentNode instanceof Control) {
                if (contentNode instanceof Button) {
                    this.bindValueType = null;
                    this.sourceSlot = "action";
                } else {
                    this.bindValueType = null;
                    this.sourceSlot = "action";
                    this.sourceTarget = contentNode;
                }
            } else {
                this.bindValueType = null;
                this.sourceSlot = "onMouseClicked";
            }
        }
    }

    /**
     * Given an arbitrary node, see if we can locate a selectable node "near" it, in
     * particular a node that is housed by an Actor.
     */
    @CheckForNull
    private static Node getSelectableNode(Node source) {
        // Returns null when no actor houses the node; otherwise returns the actor's own node,
        // which may be an ancestor of the given one.
        Element selectable = StageUtils.getActorFor(source);
        if (selectable == null) {
            return null;
        }

        return selectable.getNode();
    }

    @CheckForNull
    public Node getSourceNode() {
        return sourceNode;
    }

    @CheckForNull
    public String getSourceSlot() {
        return sourceSlot;
    }

    @CheckForNull
    public Node getTargetNode() {
        return targetNode;
    }

    /**
     * The target getters all read the highlighted proposal and return null while no slot is
     * highlighted.
     */
    @CheckForNull
    public Object getTarget() {
        return currentSlot != null ? currentSlot.getTarget() : null;
    }

    @CheckForNull
    public String getTargetSlot() {
        return currentSlot != null ? currentSlot.getProperty() : null;
    }

    @CheckForNull
    public String getTargetSlotLabel() {
        return currentSlot != null ? currentSlot.getLabel() : null;
    }

    @CheckForNull
    public Class<?> getTargetSlotType() {
        return currentSlot != null ? currentSlot.getType() : null;
    }

    @Override
    public Hud createHud() {
        return null;
    }

    @Override
    public ConnectHandles createHandles() {
        // Handles exist only when connecting from a source node; in source mode handles stays
        // null, this returns null and update draws no line.
        if (!sourceMode) {
            handles = new ConnectHandles(editor, sourceNode);
        }
        return handles;
    }

    @Override
    public void begin() {
        // Evaluating the press point at once gives a node already under the pointer its proposals
        // before any movement.
        update(start);
    }

    @Override
    public void end(boolean cancelled) {
        // The source label box is removed first, whatever the outcome, because the early returns
        // below skip everything else.
        if (sourceSlotBox != null) {
            NodeSequence.updateContent(editor.getLegacySelectionGroup(),
                    new NodeSequence.Function1<Void, NodeSequence>() {
                @Override
                public Void invoke(NodeSequence p1) {
                    sourceSlotBox.remove(p1);
                    return null;
                }
            });
        }

        // With no current target there are no proposals to detach and nothing to apply.
        if (targetNode == null) {
            return;
        }

        // Proposals are detached even on cancel; currentSlot survives exitTarget, so the checks
        // below still see it.
        exitTarget();
        if (cancelled) {
            return;
        }

        if (currentSlot == null) {
            // You're not pointing to anything.

            return;
        }

        if (sourceMode) {
            // We need one more step.
            return;
        }

        apply();
    }

    /**
     * Equality and hash use only the name, so the HashSet in findValues holds one entry per
     * property name across the actor, its node and a media player; compareTo orders by name for
     * the sorted list.
     */
    private static class Slot implements Comparable<Slot> {
        private final String name;
        private final Class<?> type;
        private final Object target;
        /** UI label for the slot */
        private final String label;

        Slot(String name, String label, Class<?> type, Object target) {
            this.name = name;
            this.label = label;
            this.type = type;
            this.target = target;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Slot other = (Slot) obj;
            // Two null names compare equal, as do any two equal non-null names regardless of type,
            // target or label.
            if (this.name == null ? other.name != null : !this.name.equals(other.name)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hash = 3;
            // Seed 3 times 97 plus the name's hash; a null name gives 291.
            hash = (97 * hash) + ((this.name != null) ? this.name.hashCode() : 0);
            return hash;
        }

        @Override
        public int compareTo(Slot other) {
            return name.compareTo(other.name);
        }

        @Override
        public String toString() {
            return "Value(" + name + ", " + type + ", " + target + ")";
        }
    }

    /**
     * Called only from end in non-source mode with a highlighted slot. It records either a direct
     * property write or a binding, and then possibly a button retitle, all inside one transaction.
     */
    private void apply() {
        assert !sourceMode;

        Transaction transaction = project().getTransactionManager().create("transaction.connect");

        try {
            String targetSlot = currentSlot.getProperty();

            if (targetActor != null) {

                // Value connections only; action connections (null bindValueType) skip straight to
                // the button retitle.
                if (bindValueType != null) {
                    Object readObject = currentSlot.getTarget();
                    String readSlot = targetSlot;
                    Object writeObject = sourceTarget;
                    // When a label box exists, its slot's target, the object given to the
                    // constructor, is written instead of the source actor.
                    if (sourceSlotBox != null) {
                        writeObject = sourceSlotBox.getTarget();
                    }
                    String writeSlot = sourceSlot;

                    // A null read slot comes from findValues' single-entry case, where the
                    // target's content node itself has the bound type. The node object is then
                    // stored directly in the source slot instead of being bound.
                    if (readSlot == null) {
                        transaction.setProperty(sourceActor, writeObject, Prop.of(writeObject, writeSlot), readObject, null);
                        // Only when the bound type is exactly MediaView; the player is checked for
                        // null before it is touched.
                        if (bindValueType == MediaView.class) {
                            // JavaFX 21 MediaView has no "sync": its player's autoPlay is turned off instead,
                            // so the view no longer drives playback on its own.
                            MediaPlayer player = ((MediaView) targetActor.getNode()).getMediaPlayer();
                            if (player != null) transaction.setProperty(targetActor, player, Prop.of(player, "autoPlay"), false, null);
                        }
                    } else {
                        // Binds the target property (read side) to the source property (write
                        // side) through the project's bindings, registered in the transaction.
                        transaction.register(new BindAction(project().getBindings(), targetActor, Prop.of(readObject, readSlot), readObject,
                                sourceActor, Prop.of(writeObject, writeSlot), writeObject));
                        if ("value".equals(writeSlot)) {
                        }
                    }
                }

                Node contentNode = sourceActor.getNode();
                // Retitling happens only while the button still shows exactly "Button". The new
                // text is Utils.capitalize applied to the target slot name.
                if (contentNode instanceof Button && ((Button) contentNode).getText().equals("Button")) {
                    // Retitle the button to use the name of the specific action slot invoked
                    String text = Utils.capitalize(targetSlot);
                    transaction.setProperty(sourceActor, contentNode, Prop.of(Button.class, "text"), text, null);
                }
            }
        } finally {
            try {
                // Closing runs in finally, so the transaction ends even if recording throws. A
                // failure to close is logged as a warning rather than propagated out of end.
                transaction.close();
            } catch (Throwable t) {
                Logger.getLogger(Connect.class.getName()).log(Level.WARNING, "Failure during object linking", t);
            }
        }
    }

    @Override
    public void update(FxCoord scenePos) {
        if (handles != null) {
            // Handles live in the selection group, so the scene position is converted to its local
            // coordinates before the connector end moves.
            Point2D selectionPoint = editor.getLegacySelectionGroup().sceneToLocal(scenePos.getX(), scenePos.getY());
            handles.updateTargetPos(FxCoord.make(selectionPoint.getX(), selectionPoint.getY()));
        }


        Node node = editor.getInteractionManager().pointToNode(scenePos.getX(), scenePos.getY(), true);
        if (node != null) {

            // Are we pointing to a slot node?
            if (proposals != null) {
                // Pointing at the panel background, between or around proposals, changes neither
                // the highlighted slot nor the target.
                if (node == proposals.getPanel()) {
                    // Do nothing
                    return;
                }
            }

            // Only proposal rectangles carry the NodeStorage entry, so any other node yields null
            // here.
            SlotProposal slot = getSlotProposal(node);
            if (slot != currentSlot) {
                if (currentSlot != null) {
                    currentSlot.exit();
                }

                // Hovering the source slot box does not change the current slot
                if ((sourceSlotBox != null) && (slot == sourceSlotBox)) {
                    return;
                }

                if (slot != null) {
                    slot.enter();
                }
                currentSlot = slot;
            }

            // While a slot is highlighted, target tracking pauses, so the proposals stay attached
            // even though the pointer is over them and not the target.
            if (currentSlot != null) {
                return;
            }

            // Perhaps pointing to an actor
            node = getSelectableNode(node);
        }

        if (node != targetNode) {
            if (targetNode != null) {
                exitTarget();
            }

            // The source node never becomes a target; targetNode is left null because exitTarget
            // already cleared it.
            if (node == sourceNode) {
                return;
            }

            if (node != null) {
                enter(node);
            }

            // Overwrites whatever enter stored, so targetNode matches the node compared above on
            // the next update.
            targetNode = node;
        }
    }

    /**
     * Leaves currentSlot and targetActor untouched; end and apply read them after this runs.
     */
    private void exitTarget() {
        targetNode = null;

        if (proposals != null) {
            proposals.detach();
            proposals = null;
        }
    }

    /**
     * Scans public instance methods named "get$" plus a name without a further "$" that return
     * double, int or boolean. When bindValueType is set, a property's type must be assignable to
     * it, so a primitive bindValueType such as double admits only that same primitive. For
     * example, a method "get$opacity" of type double yields the property "opacity".
     */
    private void addValuesFor(Object target, Set<Slot> values, String namespace) throws SecurityException {
        Class<?> clz = target.getClass();
        for (Method m : clz.getMethods()) {
            if ((m.getModifiers() & Modifier.STATIC) != 0) {
                continue;
            }
            String name = m.getName();
            if (name.startsWith("get$") && (name.indexOf("$", 4) == -1)) {
                Class<?> type = m.getReturnType();
                if (((type == double.class) || (type == int.class) || (type == boolean.class))
                        && ((bindValueType == null) || bindValueType.isAssignableFrom(type))) {
                    String property = name.substring(4);
                    // An empty name, as from a method called just "get$", and layout or geometry
                    // properties in SKIP_VALUES are not offered.
                    if ((property.length() == 0) || SKIP_VALUES.contains(property)) {
                        continue;
                    }

                    String label = property;
                    // Namespaced scans skip names already collected and prefix the label, for
                    // example "mediaPlayer." plus the name. Without a namespace a repeated name is
                    // dropped by HashSet.add, keeping the earlier entry.
                    if (namespace != null) {
                        // Don't allow duplicates
                        if (values.contains(new Slot(property, label, type, target))) {
                            continue;
                        }
                        label = namespace + property;
                    }

                    // Rotation is offered as the angle of the node's Rotate transform instead of
                    // the node property. If none exists, a zero-angle rotate transform is
                    // installed on the node during this scan, even if nothing is connected. A
                    // "rotate" on a non-Node target is dropped.
                    if ("rotate".equals(property)) {
                        if (target instanceof Node) {
                            Node node = (Node) target;
                            Rotate rotate = TransformHandler.getRotateTransform(node);
                            if (rotate == null) {
                                ObservableList<Transform> transforms =
                                        TransformHandler.createRotatedTransforms(node, 0, null);
                                StageFactory.setTransforms(node, transforms);
                                rotate = TransformHandler.getRotateTransform(node);
                            }
                            values.add(new Slot("angle", label, type, rotate));
                        }
                    } else {
                        values.add(new Slot(property, label, type, target));
                    }
                }
            }
        }
    }

    /**
     * Builds the slot list for a hovered actor. It takes a shortcut when the content node itself
     * matches bindValueType; otherwise it merges reflected properties of the actor, its node and
     * its media player, sorted by name.
     */
    private List<Slot> findValues(Element targetActor) {
        Node targetContentNode = targetActor.getNode();
        if ((bindValueType != null) && (targetContentNode != null)
                && bindValueType.isAssignableFrom(targetContentNode.getClass())) {
            // A single unnamed slot labelled with the source slot name and targeting the node
            // itself; apply treats the null name as a direct assignment.
            return Collections.singletonList(new Slot(null, sourceSlot, null, targetContentNode));
        }

        Set<Slot> values = new HashSet<Slot>();

        addValuesFor(targetActor, values, null);

        Node targetNode = targetContentNode;
        if (targetNode != null) {
            addValuesFor(targetNode, values, null);
            if ((targetNode instanceof MediaView) && (((MediaView) targetNode).getMediaPlayer() != null)) {
                addValuesFor(((MediaView) targetNode).getMediaPlayer(), values, "mediaPlayer.");
            }
        }

        List<Slot> list = new ArrayList<Slot>(values);
        Collections.sort(list);

        return list;
    }

    private void enter(Node node) {
        // Resolve the node to the selectable node of an actor and show its slots

        node = getSelectableNode(node);

        if (node != null) {
            // targetActor is set here and stays set until another actor is entered, because
            // exitTarget does not clear it.
            targetActor = StageUtils.getActorFor(node);
            if (targetActor != null) {
                List<Slot> slots;

                // Lists slots only in source mode or for value connections; action connections
                // from a source get no proposals.
                if (sourceMode || (bindValueType != null)) {
                    slots = findValues(targetActor);
                } else {
                    slots = Collections.emptyList();
                }

                if (slots.size() > 0) {
                    // Proposals start at the node's top-left corner in selection-group
                    // coordinates; layout then re-centers them on the node.
                    Bounds ruleBounds = editor.getLegacySelectionGroup().sceneToLocal(node.localToScene(node.getLayoutBounds()));
                    proposals = new SlotProposals(node, slots, FxCoord.make(ruleBounds.getMinX(), ruleBounds.getMinY()));
                    proposals.attach(editor.getLegacySelectionGroup());
                    // Brings the connector's group forward again after the proposals were added,
                    // so the line is drawn over them.
                    if (handles != null) {
                        handles.front();
                    }
                }
            } else {
                // A selectable node with no actor is not treated as a target.
                node = null;
            }
        }

        targetNode = node;
    }

    Node getSelectedNode() {
        return targetNode;
    }

    String getSelectedProperty() {
        return currentSlot != null ? currentSlot.getProperty() : null;
    }

    /**
     * Two nodes per proposal, the text and then its rectangle; null while no proposals are
     * attached.
     */
    List<Node> getSlotRectangles() {
        if (proposals != null) {
            return proposals.getNodes();
        } else {
            return null;
        }
    }

    private class SlotProposals {
        private List<SlotProposal> proposals;
        private Node targetNode;
        private Group parent;
        /** Highlight shadow panel behind the proposals */
        private Rectangle panel;

        /**
         * Stacks the proposals vertically from start, inset by 2*SEPARATOR horizontally and
         * SEPARATOR vertically, with SEPARATOR between entries. For a start of (100, 50), the
         * first proposal is at (106, 56). With two entries 20 high, y ends at 99, so height is 49
         * and the panel is 49 + 6 = 55 high.
         */
        private SlotProposals(Node targetNode, List<Slot> slots, FxCoord start) {
            this.targetNode = targetNode;
            proposals = new ArrayList<SlotProposal>(slots.size());

            double sx = start.getX();
            double sy = start.getY();

            double x = sx;
            double y = sy;
            double width = 0;
            x += 2d * SEPARATOR;
            y += SEPARATOR;

            for (Slot slot : slots) {
                // Create layout - but don't add it to the scene graph yet
                y += SEPARATOR;
                SlotProposal proposal = new SlotProposal(slot, x, y);
                proposals.add(proposal);

                y += proposal.getHeight();
                width = Math.max(proposal.getWidth(), width);
            }

            double height = y - sy;

            // Update the widths now that we know how wide the others are
            for (SlotProposal proposal : proposals) {
                // Rectangles are widened to the widest one so the column is even; getWidth still
                // reports each proposal's measured width.
                proposal.setWidth(width);
            }

            // Mostly-transparent background panel behind the proposals
            panel =
                    StageFactory.createRectangle(sx, sy, width + (4d * SEPARATOR), height + (2d * SEPARATOR),
                        Color.rgb(255, 255, 255, 0.01f), 0, Color.TRANSPARENT);
        }

        /**
         * Lay out the panel and all the proposals centered on the target node.
         */
        private void layout() {
            // Positions depend on the target's current bounds, so layout runs on attach rather
            // than in the constructor.
            assert targetNode != null;

            Bounds targetRect = editor.getLegacySelectionGroup().sceneToLocal(targetNode.localToScene(targetNode.getLayoutBounds()));
            FxPoint targetCenter = new FxPoint(targetRect.getMinX() + (targetRect.getWidth() / 2),
                    targetRect.getMinY() + (targetRect.getHeight() / 2));

            double panelWidth = panel.getWidth();
            double panelHeight = panel.getHeight();
            double panelX = panel.getX();
            double panelY = panel.getY();

            // If there's just one item, set the panel behind it
            if (proposals.size() == 1) {
                // With one entry, the panel is centered on the node and the entry moves by the
                // same offset.
                double x = targetCenter.x - panelWidth / 2;
                double y = targetCenter.y - panelHeight / 2;
                double dx = x - panelX;
                double dy = y - panelY;
                SlotProposal proposal = proposals.get(0);
                proposal.moveBy(dx, dy);
                panel.setX(x);
                panel.setY(y);
            } else if (panel.getHeight() <= targetRect.getHeight()) {
                // Center the panel on the node
                double x = targetCenter.x - panelWidth / 2;
                double y = targetCenter.y - panelHeight / 2;
                double dx = x - panelX;
                double dy = y - panelY;
                panel.setX(x);
                panel.setY(y);
                for (SlotProposal proposal : proposals) {
                    proposal.moveBy(dx, dy);
                }
            } else {
                // Doesn't fit - we will have to expand the panel to fit the proposals.
                // Create a box that's centered on the target node, and two columns.
                // If I have 8 items in 2 boxes, I lay out the first 4 in the left and
                // the second 4 in the right box
                double oldPanelWidth = panelWidth;
                // Two columns of half the height: the panel doubles in width and its left edge
                // sits one old width left of center, keeping it centered. The first ceil(count/2)
                // entries go left and the rest right, so 5 entries split 3 and 2.
                panelWidth *= 2;
                panelHeight /= 2;
                double x = targetCenter.x - oldPanelWidth;
                double y = targetCenter.y - panelHeight / 2;
                panel.setX(x);
                panel.setY(y);
                panel.setWidth(panelWidth);
                panel.setHeight(panelHeight);

                int count = proposals.size();
                double sx = x;
                double sy = y;
                int threshold = count / 2 + ((count % 2));
                for (int i = 0; i < threshold; i++) {
                    SlotProposal proposal = proposals.get(i);
                    sy += SEPARATOR;
                    proposal.moveTo(sx, sy);
                    sy += proposal.getHeight();
                }

                sx = x + oldPanelWidth;
                sy = y;
                for (int i = threshold; i < count; i++) {
                    SlotProposal proposal = proposals.get(i);
                    sy += SEPARATOR;
                    proposal.moveTo(sx, sy);
                    sy += proposal.getHeight();
                }
            }
        }

        private void attach(final Group parent) {
            // A SlotProposals instance is attached once; detach clears parent, and Connect creates
            // a fresh instance on each enter.
            assert this.parent == null;

            this.parent = parent;

            // Layout runs before insertion, so the nodes enter the scene already at their final
            // positions.
            layout();

            NodeSequence.updateContent(parent, new NodeSequence.Function1<Void, NodeSequence>() {
                @Override
                public Void invoke(NodeSequence g) {
                    g.insert(panel);
                    for (SlotProposal proposal : proposals) {
                        proposal.add(g);
                    }
                    return null;
                }
            });
        }

        private void detach() {
            // Removes exactly the nodes attach inserted, from the group attach recorded.
            NodeSequence.updateContent(parent, new NodeSequence.Function1<Void, NodeSequence>() {
                @Override
                public Void invoke(NodeSequence g) {
                    g.deleteValue(panel);
                    for (SlotProposal proposal : proposals) {
                        proposal.remove(g);
                    }
                    return null;
                }
            });

            this.parent = null;
        }

        private List<Node> getNodes() {
            List<Node> nodes = new ArrayList<Node>(proposals.size());
            for (SlotProposal proposal : proposals) {
                nodes.add(proposal.text);
                nodes.add(proposal.rectangle);
            }
            return nodes;
        }

        private Node getPanel() {
            return panel;
        }
    }

    private static class SlotProposal {
        private final Slot slot;
        private final Rectangle rectangle;
        private final Text text;
        private final double width;
        private final double height;

        /**
         * Text is created first because its measured bounds size the rectangle: width is at least
         * 80, and height is the text height plus 2*SEPARATOR.
         */
        private SlotProposal(Slot slot, double x, double y) {
            this.slot = slot;

            Font font = Font.font(FONT_NAME, FontWeight.BOLD, FONT_SIZE);
            // The label sits SEPARATOR+SLOP inside the box, plus 7 for the baseline, so a box at
            // (106, 56) puts its text at (114, 71).
            text = StageFactory.createText(slot.label, x + SEPARATOR + SLOP, y + SEPARATOR + SLOP + 7, font, TEXT_COLOR);
            text.setId(slot.label);
            InteractionManager.setUnselectable(text, true);

            Bounds bounds = text.getBoundsInLocal();
            width = Math.max(80, bounds.getWidth() + 2 * SEPARATOR);
            height = bounds.getHeight() + 2 * SEPARATOR;
            rectangle =
                    StageFactory.createRectangle(x, y, width, height, ARC_WIDTH, ARC_WIDTH, BACKGROUND_COLOR, 0f,
                        Color.TRANSPARENT);
            rectangle.setId(slot.label + "bg");
            rectangle.setEffect(new DropShadow());

            initSlotProposal();
        }

        private void initSlotProposal() {
            // Registers on the rectangle only; the text is unselectable, so hit-testing a proposal
            // reaches the rectangle and resolves here.
            setSlotProposal(rectangle, this);
        }

        public void add(NodeSequence g) {
            g.insert(rectangle);
            g.insert(text);
        }

        public void remove(NodeSequence g) {
            g.deleteValue(rectangle);
            g.deleteValue(text);
        }

        public double getWidth() {
            return width;
        }

        public double getHeight() {
            return height;
        }

        private String getProperty() {
            return slot.name;
        }

        private String getLabel() {
            return slot.label;
        }

        public Class<?> getType() {
            return slot.type;
        }

        public Object getTarget() {
            return slot.target;
        }

        public void exit() {
            text.setEffect(null);
            rectangle.setFill(BACKGROUND_COLOR);
        }

        /**
         * Highlight uses a 0.8 glow on the text and a lighter fill; exit restores the plain fill
         * and removes the glow.
         */
        public void enter() {
            Glow highlight = new Glow();
            highlight.setLevel(0.8f);
            text.setEffect(highlight);
            rectangle.setFill(ACTIVATED_COLOR);
        }

        /**
         * Shifts the rectangle and text together, keeping the label's offset inside the box.
         */
        private void moveBy(double dx, double dy) {
            rectangle.setX(rectangle.getX() + dx);
            rectangle.setY(rectangle.getY() + dy);
            text.setX(text.getX() + dx);
            text.setY(text.getY() + dy);
        }

        /**
         * Recomputes the text offset from the new corner, the same SEPARATOR+SLOP+7 that the
         * constructor uses.
         */
        private void moveTo(double x, double y) {
            rectangle.setX(x);
            rectangle.setY(y);
            x += SEPARATOR + SLOP;
            y += SEPARATOR + SLOP;
            y += 7; // baseline offset of the label
            text.setX(x);
            text.setY(y);
        }

        /**
         * Changes only the rectangle; the stored width used by layout sums stays the measured one.
         */
        private void setWidth(double width) {
            rectangle.setWidth(width);
        }
    }

    /**
     * Returns the slot proposal registered on the given node.
     *
     * @param node A node
     * @return The corresponding slot or null
     */
    @CheckForNull
    private static SlotProposal getSlotProposal(@Nonnull Node node) {
        // Null for any node with no proposal registered under SLOT_KEYNAME.
        return (SlotProposal) NodeStorage.get(node, SLOT_KEYNAME);
    }

    private static void setSlotProposal(@Nonnull Node node, @Nonnull SlotProposal slot) {
        NodeStorage.put(node, SLOT_KEYNAME, slot);
    }
}
