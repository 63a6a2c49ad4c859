/*
 * Renders one row of a tree and, when expanded, stacks its child rows below it. A row has a 19
 * pixel background rectangle, an open/close arrow for non-leaf nodes and the node's text, indented
 * 20 pixels per level. The newTreeNodeView factories construct a row and then call init. Both
 * constructors attach the same mouse handlers to group; these update the row fill for hover and
 * selection and forward events to the inherited handleMouse methods. A static property records the
 * rectangle of the row under the mouse, shared by every row.
 */
package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.Style;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.RectangleBuilder;
import javafx.scene.text.Text;

public class TreeNodeView extends NodeView {
    
    public static final int ARROW_WIDTH = 9;
    private static final int ARROW_HEIGHT = 7;
    private static final Color ARROW_STROKE = Color.TRANSPARENT;
    private static final Color ARROW_FILL = Color.rgb(135, 135, 135);
    private static final int ARROW_X_OFFSET = 12;
    /**
     * Text starts at 12 + 9 + 3 = 24 plus 20 per indent level; the arrow starts at 12 plus 20 per
     * level.
     */
    private static final int TEXT_X_OFFSET = ARROW_X_OFFSET + ARROW_WIDTH + 3;
    private static final double ARROW_HALF_WIDTH = ARROW_WIDTH/2.0;
    private static final double ARROW_HALF_HEIGHT = ARROW_HEIGHT/2.0;

    /**
     * Static, so one value is shared by all rows. Entering a row replaces it, and exiting clears
     * it only if it still holds that row's rectangle, so a late exit from one row does not erase
     * the highlight of the row just entered.
     */
    private static ObjectProperty<Node> highlighted
            = new SimpleObjectProperty<Node>();
    
    //
    // Constructors
    //
    
    private TreeNodeView(NodeModel treeNode, TreeView tree) {
        super(treeNode, tree);

        group.setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {
                // Hover is ignored while a mouse button is held, so dragging across rows does not
                // highlight them.
                if(!e.getButton().equals(MouseButton.NONE)) {
                    return;
                }

                highlighted.setValue(rectangle);
                
                // A selected row keeps the selection colour under hover instead of the mouse-over
                // fill.
                if (getSelected()) {
                    rectangle.setFill(Style.SELECTION_COLOR);
                }
                else {
                    rectangle.setFill(MOUSE_OVER_BG);
                }
            }
        });
        group.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {
                if (rectangle.equals(highlighted.getValue())) {
                    highlighted.setValue(null);
                }
                
                // Selected rows keep their fill on exit; others return to transparent.
                if (!getSelected()) {
                    rectangle.setFill(Color.TRANSPARENT);
                }
                
                handleMouseExit(e);
            }
        });
        group.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent me) {
                // The fill is set before the inherited click handling runs.
                rectangle.setFill(Style.SELECTION_COLOR);
                handleMouseClick(me);
            }
        });
        group.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                handleMousePress(me);
            }
        });
        group.setOnMouseReleased(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                handleMouseRelease(me);
            }
        });
        group.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                handleMouseDrag(me);
            }
        });
        group.setOnMouseMoved(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                handleMouseMove(me);
            }
        });
        setFocusTraversable(true);

        this.initFocus();
    }
    
    private TreeNodeView(NodeModel treeNode, TreeView tree, 
            NodeView parentNodeView, int indent) {
        super(treeNode, tree, parentNodeView, indent);

        // Child rows get the same handlers as top rows; only the indent and parent passed to
        // NodeView differ.
        group.setOnMouseEntered(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent e) {
                if (!e.getButton().equals(MouseButton.NONE)) {
                    return;
                }

                highlighted.setValue(rectangle);

                if (getSelected()) {
                    rectangle.setFill(Style.SELECTION_COLOR);
                } 
                else {
                    rectangle.setFill(MOUSE_OVER_BG);
                }
            }
        });
        group.setOnMouseExited(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent e) {
                if (rectangle.equals(highlighted.getValue())) {
                    highlighted.setValue(null);
                }

                if (!getSelected()) {
                    rectangle.setFill(Color.TRANSPARENT);
                }

                handleMouseExit(e);
            }
        });
        group.setOnMouseClicked(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent me) {
                rectangle.setFill(Style.SELECTION_COLOR);
                handleMouseClick(me);
            }
        });
        group.setOnMousePressed(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent me) {
                handleMousePress(me);
            }
        });
        group.setOnMouseReleased(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent me) {
                handleMouseRelease(me);
            }
        });
        group.setOnMouseDragged(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent me) {
                handleMouseDrag(me);
            }
        });
        group.setOnMouseMoved(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent me) {
                handleMouseMove(me);
            }
        });

        this.initFocus();
    }

    //
    // Focus
    //
    
    private void initFocus() {
        setFocusTraversable(true);
    }
    
    //
    // Public API
    //
    
    /**
     * Creates a tree node view and initializes it.
     */
    public static TreeNodeView newTreeNodeView(NodeModel treeNode, TreeView tree) {
        // init runs only after construction has finished, so it sees the rectangle and group
        // fields and the handlers already set.
        TreeNodeView nodeView = new TreeNodeView(treeNode, tree);
        nodeView.init();
        return nodeView;
    }

    /**
     * Creates an indented tree node view below the given parent view and
     * initializes it.
     */
    public static TreeNodeView newTreeNodeView(NodeModel treeNode, 
            TreeView tree, NodeView parentNodeView, int indent) {
        TreeNodeView nodeView = new TreeNodeView(treeNode, tree, 
                parentNodeView, indent);
        nodeView.init();
        return nodeView;
    }
    
    @Override
    protected Text createText() {
        Text unstyledText = new Text();
        // The id and the text both take the node's text. An error fill wins over dimmed, and
        // dimmed wins over the normal paint.
        unstyledText.setId(getTreeNode().text());
        unstyledText.setText(getTreeNode().text());
        unstyledText.setFill(getTreeNode().isError() ? 
                Style.ERROR_TEXT_COLOR_LIGHT :
                getTreeNode().isDimmed() ? Style.DIMMED_TEXT_PAINT : Style.TEXT_PAINT);
        unstyledText.setFont(Style.SMALL_FONT);
        // At indent 2 the text sits at 24 + 40 = 64.
        unstyledText.setLayoutX(TEXT_X_OFFSET + (getIndent() * 20));
        unstyledText.setLayoutY(Style.SMALL_FONT_ASCENT + 2);
        unstyledText.setPickOnBounds(true);
        
        return unstyledText;
    }
    
    @Override
    protected void updateText() {
        super.updateText();
        
        // The fill is recomputed after the inherited update, so a change in error or dimmed state
        // shows.
        text.setFill(getTreeNode().isError() ? 
                Style.ERROR_TEXT_COLOR_LIGHT :
                getTreeNode().isDimmed() ? Style.DIMMED_TEXT_PAINT : Style.TEXT_PAINT);
    }
    
    @Override
    protected Node doCreateArrow() {
        final Node arrow = OpenClose.newArrow();
        arrow.setLayoutX(ARROW_X_OFFSET 
                + (getIndent() * 20));
        // A fixed y of 9 sits about mid-row in the 19 pixel row.
        arrow.setLayoutY(9);
        arrow.setId("arrow[" + text.getText() + "]");
        
        // Keeps the "arrow[...]" id in step with the text, so lookups by that id still match after
        // a rename.
        text.textProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable valueModel) {
                arrow.setId("arrow[" + text.getText() + "]");
            }
        });
        
        return arrow;
    }
    
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // A selected row draws its arrow in the text paint; otherwise the arrow is gray.
        if (selected) {
            rectangle.setFill(Style.SELECTION_COLOR);
            ((Polygon) getArrow()).setFill(Style.TEXT_PAINT);
        }
        else {
            rectangle.setFill(Color.TRANSPARENT);
            ((Polygon) getArrow()).setFill(TreeNodeView.ARROW_FILL);
        }
    }
    
    @Override
    public void inlineEditLabel() {
        // When label holds an editable Text, it is edited in place with the node's transformer. On
        // commit the text is set, the model is renamed and the row takes focus back; a cancel
        // changes nothing. Without such a Text the inherited editor is used.
        final Text target = TextInlineEditor.findTextBelow(label);
        if (target == null) {
            super.inlineEditLabel();
        } else {
            final TextInlineEditor.TextTransformer trans = getTreeNode().getTextTransformer();
            TextInlineEditor.edit(target, false, trans, new InlineEditor.Function3<Void, Boolean, String, Bounds>() {
                @Override
                public Void invoke(Boolean cancelled, String newName, Bounds b) {
                    if (!cancelled) {
                        target.setText(newName);
                        getTreeNode().rename(newName);
                        requestFocus();
                    }
                    return null;
                }
            });
        }
    }
    
    
    //
    // Background rectangle of this row.
    // 
    private final javafx.scene.shape.Rectangle rectangle = RectangleBuilder.create().
                height(19).
                fill(Color.TRANSPARENT).
                strokeWidth(1.4f).
                smooth(true).
                build();;
    
    /**
     * The Group at the top of this node.
     */
    private Group group = new Group();
    
    // Let's expose an accessor to this rectangle.
    public Rectangle getBackgroundRectangle() {
        return rectangle;
    }
    
    // Adds the background rectangle, the arrow (for non-leaf nodes) and the
    // label to the group.
    @Override public void setContents() {
        // Leaf state is cached and the arrow is requested only for non-leaf nodes. The rectangle
        // is added first so the arrow and label paint above it.
        leaf = isLeaf();

        Node leafArrow = leaf ? null : getArrow();
        group.getChildren().add(rectangle);

        if (!leaf) {
            group.getChildren().add(leafArrow);
        }

        group.getChildren().add(label);
        this.getChildren().add(group);
    }
    
    public double computePrefWidth(double height) {
        return getWidth();
    }
    
    /**
     * One 19 pixel row plus each child's preferred height and a 1 pixel gap: two collapsed
     * children give 19 + 20 + 20 = 59.
     */
    public double computePrefHeight(double width) {
        double y = 19;
        if (isExpanded()) {
            for (NodeView n : getSubviews()) {
                y += n.prefHeight(-1) + 1;
            }
        }
        return y;
    }
    
    @Override
    protected void layoutChildren() {
        // The background is one pixel narrower than the row.
        rectangle.setWidth(getWidth() - 1.0);

        double y = 19;
        if (isExpanded()) {
            for (NodeView n : getSubviews()) {
                // Children get the full row width and keep their own height; y advances exactly as
                // in computePrefHeight, so layout and preferred height agree.
                n.setLayoutY(y);
                n.resize(getWidth(), n.getHeight());
                y += n.prefHeight(-1) + 1;
            }
        }
    }

    //
    // The arrow hit area is computed from the arrow's layout position, with
    // a small margin on either side.
    // 
    @Override
    protected boolean isArrowClick(MouseEvent e) {
        if (getArrow() == null) {
            return false; // leaf nodes
        }

        // Only x is tested, with a 2 pixel margin past the arrow's half width of 4.5. At indent 0
        // the arrow is at x 12, so clicks from 5.5 to 18.5 count.
        if (e.getX() >= (getArrow().getLayoutX() - ARROW_HALF_WIDTH - 2) 
                && e.getX() <= (getArrow().getLayoutX() + ARROW_HALF_WIDTH + 2)) {
            return true;
        } 
        else {
            return false;
        }
    }

    
    /**
     * Tree rows have no cog, so no click is treated as a cog click.
     */
    @Override protected boolean isCogClick(MouseEvent e) { return false; }
    
    /**
     * Inline editing is bounded by the row's background rectangle.
     */
    @Override protected Node getEditBoundsNode() {
        return rectangle;
    }

   
    @Override
    public String toString() {
        return "TreeNodeView[" + getTreeNode().text() + "]";
    }
}
