/*
 * Decides whether a drag over one row of the element tree may drop there, draws an indicator
 * showing where it would land, and performs the drop as a transaction. ElementNode forwards enter,
 * drag, exit and drop to it. Enter and drag call acceptDrop, then drag calls setDropZone, which
 * stores the placement in position; drop later reads that position to choose the container and
 * insert index. Behaviors and effects go onto this row's element, actor nodes are wrapped into new
 * elements, and dragged tree elements are cut down to their top-most members and ordered by screen
 * height before being moved. One static rectangle and its style flag are shared by every handler,
 * so all rows draw into the same indicator.
 */
package com.oracle.javafx.authoring.layer;

import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.AssetTypes;
import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.controls.NodeModel;
import com.oracle.javafx.authoring.dnd.BehaviorTransferable;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.runtime.Behavior;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.StageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.Effect;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class DropTargetHandler implements NodeModel.DropTarget
{
    // A drop is placed relative to the ElementNode: ABOVE it, UNDER it,
    // or in the MIDDLE (into the element as a container).

    private static final double DROP_ZONE_HALF_HEIGHT = 3;

    /**
     * Static, so one indicator is shared by every row's handler; it is attached to the frame's
     * drag-and-drop layer only while shown.
     */
    private static Rectangle dropZone = new Rectangle();
    private static final int ABOVE = 1;
    private static final int MIDDLE = 2;
    private static final int UNDER = 3;
    /**
     * Placement from the latest setDropZone call, read later by drop; it is one of ABOVE, MIDDLE
     * or UNDER.
     */
    private int position;
    /**
     * True while the shared rectangle carries the outlined MIDDLE style rather than the thin bar
     * style, so restyling happens only when the placement kind changes.
     */
    private static boolean forClosedContainer = false;
    /**
     * Holds the latest acceptDrop result, which is also returned to the caller.
     */
    private boolean accepted;

    private final ElementNode elementNode;
    private final Element element;
    private final Frame frame;

    /**
     * Creates a drop handler for the given element node.
     *
     * @param elementNode
     */
    public DropTargetHandler(ElementNode elementNode)
    {
        // Each new handler re-applies the rounded corners, a bar height of 6 and a translucent
        // white fill to the shared rectangle.
        dropZone.setArcHeight(5);
        dropZone.setArcWidth(5);
        dropZone.setHeight(DROP_ZONE_HALF_HEIGHT * 2);
        dropZone.setFill(Color.WHITE);
        dropZone.setOpacity(0.3f);

        // If no drag event ever ran setDropZone, a drop falls back to ABOVE.
        position = ABOVE;
        accepted = true;

        this.elementNode = elementNode;
        this.element = elementNode.getElement();
        this.frame = elementNode.getFrame();
    }


    @Override
    public boolean enter(MouseEvent e, NodeModel.DragContext context)
    {
        // Entering only checks acceptance; the indicator first appears on the following drag
        // event.
        if (!acceptDrop(e, context))
            return false;

        return true;
    }


    @Override
    public void exit(MouseEvent e, NodeModel.DragContext context)
    {
        // The shared rectangle may already have been detached by another row's exit.
        if (dropZone.getParent() != null)
            frame.removeDnDVisual(dropZone);
    }


    @Override
    public boolean drag(MouseEvent me, NodeModel.DragContext context)
    {
        if (!acceptDrop(me, context))
            return false;

        // Placement is updated only for accepted drags, so a rejected drag leaves the previous
        // position and indicator in place.
        setDropZone(me, context);

        return true;
    }


    @Override
    public void drop(MouseEvent e,
                     double deltaX, double deltaY,
                     NodeModel.DragContext context)
    {
        Object data = null;
        try
        {
            // If the payload cannot be read, the drop is abandoned before any transaction is
            // opened.
            data = context.getTransferable().getData();
        } catch (Exception ee)
        {
            System.err.println("---Impossible? " + ee);
            ee.printStackTrace();
            return;
        }

        Object type = context.getTransferable().getMimeType();
        // Behaviors and effects ignore position and always attach to this row's element.
        if (type == "application/fx-authoring-behavior-script")
        {
            Transaction transaction
                    = frame.getProject().getTransactionManager().create("transaction.add.behavior");

            BehaviorTransferable tran = (BehaviorTransferable) data;

            try
            {
                Behavior behavior = tran.createBehaviorFor(element);
                transaction.addBehavior(element, behavior);
            } catch (Exception ee)
            {
                // If the behavior cannot be created, nothing is added, but the finally block still
                // closes the transaction.
                return;
            } finally
            {
                transaction.close();
            }
        } else if (type == "application/fx-effect")
        {
            Transaction transaction
                    = frame.getProject().getTransactionManager().create("transaction.add.effect");

            Effect effect = (Effect) data;
            try
            {
                transaction.addEffect(element, effect);
            } finally
            {
                transaction.close();
            }
        } else if (type == ElementNode.MIME_TYPE
                   || type == "application/fx-actor")
        {
            Element container;
            // MIDDLE drops into this element; UNDER on an opened container also drops into it;
            // every other case drops into this element's own container as a sibling.
            if (position == MIDDLE)
                container = element;
            else if (position == UNDER && canAddChildrenTo() && elementNode.getElementNodePanel().isOpened())
                // if clicked below a opened root
                container = element;
            else
                container = element.getContainer();

            // As a sibling, UNDER inserts at this element's index and ABOVE at the index after it:
            // for an element at index 2, UNDER gives 2 and ABOVE gives 3. Dropping into the
            // element appends after its last child.
            int index = -1;
            if (element != container)
            {
                index = container.getContained().indexOf(element);
                if (position == ABOVE)
                    index++;
            } else
                index = element.getContained().size();

            if (type == "application/fx-actor")
            {
                // A dragged actor is a scene-graph Node that is first wrapped in a new Element.
                Element newElement = Element.create((Node) data);
                addElement(container, newElement, index);
            } else if (type == ElementNode.MIME_TYPE)
            {
                Element[] dragged = (Element[]) data;
                // Dragged descendants of other dragged elements are dropped, so each subtree moves
                // once with its root, and the rest are put in top-to-bottom screen order.
                List<Element> list = removeChildren(dragged);
                sortElements(list);
                addElements(container, list, index);
            }
        }
    }


    private void addElement(Element container, Element newElement, int index)
    {
        // Wraps the single element in a list so that one insertion path, one transaction and one
        // selection update serve both cases.
        List<Element> list = new ArrayList<>(1);
        list.add(newElement);

        addElements(container, list, index);
    }

    private void addElements(Element container, List<Element> newElements, int index)
    {
        // The same index is passed for every element in the list; only the same-container
        // adjustment below changes it.
        int ind = index;

        Transaction transaction
                = frame.getProject().getTransactionManager().create("transaction.add.element");

        for (Element e : newElements)
        {
            // Elements with no asset type, or a type not listed below, are skipped without error.
            AssetTypes type = StageUtils.getAssetType(e);
            if (type == null)
                continue;

            switch (type)
            {
                case IMAGE:
                case FXZ:
                case VIDEO:
                case AUDIO:
                case CONTROL:
                {
                    // A ScrollPane has a single content slot, so the element becomes its content
                    // property and the index is not used.
                    if (container.getNode() instanceof ScrollPane)
                    {
                        transaction.setElementChild(container,
                                container.getNode(), e, Prop.of(ScrollPane.class, "content"));
                    } else
                    {
                        Element parent = e.getContainer();
                        if (parent != null)
                        {
                            // When the element already sits before the target in the same
                            // container, the index drops by one so it counts among the other
                            // children. Example: children [A,B,C], moving A with index 2 passes 1.
                            if (parent == container
                                && parent.getContained().indexOf(e) < ind)
                                ind--;
                            transaction.reparentElementChild(parent, container, ind, e);
                        } else
                        {
                            // An element with no container is new to the tree, so it is added and
                            // its behaviors are registered in the same transaction.
                            transaction.addElementChild(container, e, ind);
                            StageView.addElementBehaviors(e, transaction);
                        }
                    }

                    break;
                }
            }
        }

        // The transaction is closed before the selection changes, so the selection sees the
        // finished tree.
        transaction.close();

        frame.getStageView().getSelection().select(newElements);
    }


    private List<Element> removeChildren(Element[] elements)
    {
        // Each element is removed and re-checked against the rest; it is appended again only when
        // neither it nor any ancestor remains in the list. Kept elements keep their order: [A,B,C]
        // becomes [B,C,A], then [C,A,B], then [A,B,C].
        List<Element> list = new ArrayList<>(elements.length);
        Collections.addAll(list, elements);

        for (Element e : elements)
        {
            list.remove(e);
            if (!parented(e, list))
                list.add(e);
        }

        return list;
    }


    private List<Element> sortElements(Element[] elements)
    {
        List<Element> list = new ArrayList<>(elements.length);
        Collections.addAll(list, elements);
        sortElements(list);

        return list;
    }


    /**
     * Finds each element's row in the panel tree that shares this panel's global id,
     * insertion-sorts those rows by scene Y, then refills the given list in that order.
     */
    private void sortElements(List<Element> elements)
    {
        List<ElementNode> nodeList = new ArrayList<>();
        String id = elementNode.getElementNodePanel().getGlobalID();

        for (Element e : elements)
        {
            ElementNode node
                    = ElementNodePanel.searchElementNodePanel(id, frame, e).getElementNode();

            insertNode(node, nodeList);
        }

        elements.clear();
        for (ElementNode n : nodeList)
            elements.add(n.getElement());
    }


    private void insertNode(ElementNode node, List<ElementNode> nodeList)
    {
        // Inserts before the first row lying strictly lower, so rows with equal Y keep their
        // arrival order. Rows at Y 40, 10 and 25 end as 10, 25, 40.
        double y = node.localToScene(0, 0).getY();

        for (int i = 0; i < nodeList.size(); i++)
        {
            double ny = nodeList.get(i).localToScene(0, 0).getY();
            if (y < ny)
            {
                nodeList.add(i, node);
                return;
            }
        }

        nodeList.add(node);
    }


    /**
     * Behavior, effect and actor drops are always accepted; unknown types are rejected. Dragged
     * tree elements go through a chain of checks so that only moves that change the tree are
     * accepted.
     */
    private boolean acceptDrop(MouseEvent me, NodeModel.DragContext context)
    {

        Object type = context.getTransferable().getMimeType();
        if (type == "application/fx-authoring-behavior-script")
            accepted = true;
        else if (type == "application/fx-effect")
            accepted = true;
        else if (type == "application/fx-actor")
            accepted = true;
        else if (type != ElementNode.MIME_TYPE)
        {
            // Some kind of error or unknown data type...
            accepted = false;
            return false;
        } else
        {
            // While the topmost row of the tree is selected, tree-element drags are refused.
            if (rootSelected())
                accepted = false;
            else
            {
                List<Element> dragged = new ArrayList<>();
                try
                {
                    Collections.addAll(dragged, (Element[]) context.getTransferable().getData());
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Checked in order: mixed parents accept; dropping onto a dragged element or its
                // descendant rejects; a closed container accepts; a container that receives
                // elements from outside itself accepts; otherwise acceptance depends on whether
                // the drop would leave the elements in the same place.
                if (differentParent(dragged))
                    accepted = true;
                else if (parented(elementNode.getElement(), dragged))
                    accepted = false;
                else if (canAddChildrenTo() && !elementNode.getElementNodePanel().isOpened())
                    accepted = true;
                else if (canAddChildrenTo() && !myChildren(dragged))
                    accepted = true;
                else
                {
                    // Null means the dragged elements do not form one contiguous run of siblings,
                    // so any target moves them.
                    List<Element> neighbored = neighboredList(dragged);
                    if (neighbored == null)
                        accepted = true;
                    else
                    {
                        Element parent = canAddChildrenTo()
                                         ? element : element.getContainer();

                        // Only a run from the same container as the target can land back in its
                        // current slot.
                        if (parent != neighbored.get(0).getContainer())
                            accepted = true;
                        else
                            accepted = !nextTo(me, neighbored);
                    }
                }
            }
        }

        return accepted;

    }


    /**
     * Reports whether the drop would leave the run where it already is. For a container, that is
     * when the run's first element is already its last child. Otherwise the target must sit
     * directly beside the run, on the side the pointer is on.
     */
    private boolean nextTo(MouseEvent me, List<Element> ordered)
    {
        boolean ret;
        if (canAddChildrenTo())
        {
            List<Element> children = element.getContained();
            ret = children.indexOf(ordered.get(0)) == children.size() - 1;
        } else
        {
            Point2D sourceNodeP = elementNode.getBackgroundRectangle().localToScene(0, 0);
            // The background's top edge plus half the row height, 9.5, is the row's middle; a
            // pointer above that point means up.
            boolean up = sourceNodeP.getY() + ElementNode.HEIGHT / 2 > me.getSceneY();

            Element targetElement = up ? ordered.get(ordered.size() - 1) : ordered.get(0);
            List<Element> list = targetElement.getContainer().getContained();

            if (up)
                ret = list.indexOf(element) - list.indexOf(targetElement) == -1;
            else
                ret = list.indexOf(element) - list.indexOf(targetElement) == 1;
        }

        return ret;
    }


    /**
     * Walks parent panels to the top of the tree and reports whether that row is selected.
     */
    private boolean rootSelected()
    {
        ElementNodePanel root = elementNode.getElementNodePanel();
        for (ElementNodePanel panel = root.getParentPanel(); panel != null; )
        {
            root = panel;
            panel = panel.getParentPanel();
        }

        return root.getElementNode().isSelected();
    }


    /**
     * True when any selected element's container differs from that of the first element.
     */
    private boolean differentParent(List<Element> selected)
    {
        Element parent = selected.get(0).getContainer();
        for (Element e : selected)
        {
            if (e.getContainer() != parent)
                return true;
        }

        return false;
    }


    /**
     * Checks the element itself and then each container up to the top, so a target equal to a
     * dragged element also counts as parented.
     */
    private boolean parented(Element checked, List<Element> selected)
    {
        for (Element parent = checked; parent != null; parent = parent.getContainer())
        {
            for (Element e : selected)
            {
                if (parent == e)
                    return true;
            }
        }

        return false;
    }


    /**
     * True only when this element can hold children and every selected element is somewhere below
     * it; an empty list gives true for a container.
     */
    private boolean myChildren(List<Element> selected)
    {
        boolean ret = true;
        if (canAddChildrenTo())
        {
            for (Element e : selected)
            {
                if (!isParent(e, element))
                {
                    ret = false;
                    break;
                }
            }

        } else
            ret = false;

        return ret;
    }


    /**
     * True when e2 is a strict ancestor of e1 at any depth; an element is not its own parent.
     */
    private boolean isParent(Element e1, Element e2)
    {
        for (Element parent = e1.getContainer(); parent != null; parent = parent.getContainer())
        {
            if (parent == e2)
                return true;
        }

        return false;
    }


    /**
     * Returns the top-most selected elements in child-index order when they are consecutive
     * children of one container, or null otherwise. A single selection is returned unchanged.
     */
    private List<Element> neighboredList(List<Element> selected)
    {
        if (selected.size() == 1)
            return selected;

        List<Element> filtered = new ArrayList<>();
        List<Element> rested = new ArrayList<>(selected);
        Element parent = null;
        for (Element e : selected)
        {
            rested.remove(e);
            if (!parented(e, rested))
            {
                if (parent == null)
                    parent = e.getContainer();
                else if (parent != e.getContainer())
                    return null;

                filtered.add(e);
            }
        }

        if (filtered.size() == 1)
            return filtered;

        List<Element> allChildren = parent.getContained();
        List<Integer> indexList = new ArrayList<Integer>(filtered.size());
        Map<Integer, Element> map = new HashMap<Integer, Element>(filtered.size());
        for (Element e : filtered)
        {
            int ind = allChildren.indexOf(e);
            indexList.add(ind);
            map.put(ind, e);
        }

        Collections.sort(indexList);

        // Consecutive when the index span equals the count minus one: indices 4, 2, 3 sort to 2,
        // 3, 4 and 4 − 2 = 2 passes, while 2, 4 gives 2 against 1 and fails.
        if (indexList.get(indexList.size() - 1) - indexList.get(0) == indexList.size() - 1)
        {
            List<Element> result = new ArrayList<Element>(filtered.size());
            for (int i : indexList)
                result.add(map.get(i));

            return result;
        } else
            return null;
    }


    /**
     * Chooses the placement from the drag type and the pointer's height relative to this row's
     * origin, then styles and positions the shared rectangle for that placement.
     */
    private void setDropZone(MouseEvent me, NodeModel.DragContext context)
    {
        dropZone.setWidth(elementNode.getBackgroundRectangle().getWidth());

        Point2D sceneP = elementNode.localToScene(0, 0);
        Object type = context.getTransferable().getMimeType();
        if (type == "application/fx-authoring-behavior-script"
            || type == "application/fx-effect")
        {
            position = MIDDLE;
        } else if (type == ElementNode.MIME_TYPE
                   || type == "application/fx-actor")
        {
            // For a non-container, a pointer at or above the row's origin means ABOVE, and any
            // point lower means UNDER.
            if (!canAddChildrenTo())
            {
                if (me.getSceneY() - sceneP.getY() <= 0)
                    position = ABOVE;
                else
                    position = UNDER;
            } else if (elementNode.getElementNodePanel().isOpened())
                position = UNDER;
            else
            {
                // A nonzero value is produced only when exactly one tree element is dragged and it
                // is a sibling of this element.
                int diffIndex = 0;
                if (type == ElementNode.MIME_TYPE)
                {
                    try
                    {
                        Element[] draggeds = (Element[]) context.getTransferable().getData();

                        if (draggeds.length == 1)
                            diffIndex = diffIndex(element, draggeds[0]);

                    } catch (Exception ee)
                    {
                        ee.printStackTrace();
                    }
                }

                // With the row height of 19, the outer quarters start 4.75 above and below the
                // origin, and the band between them means MIDDLE. If the dragged element sits
                // directly next to this row on the side being aimed at, the sibling insert would
                // leave it where it is, so MIDDLE is used instead.
                if (me.getSceneY() - sceneP.getY() <= -ElementNode.HEIGHT / 4)
                {
                    if (diffIndex == -1)
                        position = MIDDLE;
                    else
                        position = ABOVE;
                } else if (me.getSceneY() - sceneP.getY() >= ElementNode.HEIGHT / 4)
                {
                    position = UNDER;
                    if (diffIndex == 1)
                        position = MIDDLE;
                    else
                        position = UNDER;
                } else
                    position = MIDDLE;
            }
        } else
        {
            System.err.println("WARNING: unknown drop type: " + type);
            return;
        }

        if (position == MIDDLE)
        {
            if (!forClosedContainer)
            {
                // MIDDLE is drawn as a red outline covering the whole row.
                dropZone.setHeight(ElementNode.HEIGHT);
                dropZone.setFill(Color.TRANSPARENT);
                dropZone.setStrokeWidth(2);
                dropZone.setStroke(Color.RED);
                dropZone.setLayoutX(3);
                forClosedContainer = true;
            }

            // Half a row, 9.5, above the origin lines the outline up with the background's top
            // edge.
            dropZone.setLayoutY(sceneP.getY() - ElementNode.HEIGHT / 2);
        } else
        {
            if (forClosedContainer)
            {
                // ABOVE and UNDER are drawn as a red bar 6 high.
                dropZone.setHeight(DROP_ZONE_HALF_HEIGHT * 2);
                dropZone.setStrokeWidth(0);
                dropZone.setFill(Color.RED);
                dropZone.setLayoutX(0);
                forClosedContainer = false;
            }


            // The bar is centred on the row's top edge for ABOVE and its bottom edge for UNDER:
            // origin −9.5−3, or +9.5−3.
            if (position == ABOVE)
                dropZone.setLayoutY(sceneP.getY()
                                    - ElementNode.HEIGHT / 2 - DROP_ZONE_HALF_HEIGHT);
            else
                dropZone.setLayoutY(sceneP.getY()
                                    + ElementNode.HEIGHT / 2 - DROP_ZONE_HALF_HEIGHT);
        }

        // Added only once, since later drag events only move and restyle the rectangle that is
        // already attached.
        if (dropZone.getParent() == null)
            frame.addDnDVisual(dropZone);
    }


    // If e1 and e2 are different elements under the same parent,
    // returns the index of e1 minus the index of e2, otherwise 0.
    private static int diffIndex(Element e1, Element e2)
    {
        int ret;
        if ((e1 == e2) || (e1.getContainer() != e2.getContainer()))
            ret = 0;
        else
        {
            int index1 = e1.getContainer().getContained().indexOf(e1);
            int index2 = e2.getContainer().getContained().indexOf(e2);
            ret = index1 - index2;
        }

        return ret;
    }


    /**
     * A container is any element whose node has a children property according to StageUtils; this
     * test drives placement, acceptance and the choice of drop container.
     */
    private boolean canAddChildrenTo()
    {
        return (StageUtils.getChildrenProperty(element.getNode()) != null);
    }

}
