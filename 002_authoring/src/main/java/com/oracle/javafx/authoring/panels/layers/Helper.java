/*
 * Static helpers for a JavaFX TreeView that shows a component hierarchy: mouse hit-testing,
 * visibility checks, and queries about parent and child components. Row geometry comes from each
 * shown item's node, located in scene coordinates. getTopY and getBottomY turn the centers of
 * neighbouring rows into one vertical band per row, and getMousedTreeItem, MousePosition,
 * getItemPosition and verticalScrollBarPresent build on those bands. Hierarchy queries cast tree
 * items to HierarchyItem and consult the component dictionary for container and named children. No
 * state is held, and the constructor is private.
 */
package com.oracle.javafx.authoring.panels.layers;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition.ChildName;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.panels.layers.item.HierarchyItem;
import com.oracle.javafx.authoring.panels.layers.item.ShyPlaceHolderItem;
import com.oracle.javafx.authoring.util.Utils;
import javafx.scene.control.ScrollBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

public class Helper {
    
    /**
     * Result of getItemPosition. HIDDEN_BELOW means a present row was found above the item, and
     * HIDDEN_ABOVE means one was found below it.
     */
    public enum HIDDEN {
        HIDDEN_ABOVE, PRESENT_IN_MIDDLE, HIDDEN_BELOW
    };

    /**
     * Used only for the outer edge of the first and last rows, which have no neighbour to take a
     * midpoint with.
     */
    public static final double HALF_TREE_ITEM_HEIGHT = 12; 

    private Helper() {
        assert false;
    }

    /**
     * Scans the shown rows in display order and returns the first whose band contains the mouse's
     * scene y, or null. Adjacent bands share their boundary, so a y exactly on it resolves to the
     * upper row.
     */
    public static <T> TreeItem<T> getMousedTreeItem(TreeView<T> treeView, MouseEvent me) {
        for (TreeItem<T> item : getShowedElementList(treeView)) {
            if (me.getSceneY() >= getTopY(treeView, item) && me.getSceneY() <= getBottomY(treeView, item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The band's top is halfway between this row's center and the previous row's center, or 12
     * above its own center when there is no previous row. Example: centers at 100 and 124 give a
     * boundary at 112.
     */
    public static <T> double getTopY(TreeView<T> treeView, TreeItem<T> item) {
        TreeItem<T> previous = getPrevious(treeView, item);
        double topY;
        if (previous == null) {
            topY = getCenterY(item) - HALF_TREE_ITEM_HEIGHT;
        } else {
            double previousCenterY = getCenterY(previous);
            double currentCenterY = getCenterY(item);
            topY = (currentCenterY + previousCenterY) / 2;
        }
        return topY;
    }

    /**
     * Mirrors getTopY using the next row, so the last row ends 12 below its center.
     */
    public static <T> double getBottomY(TreeView<T> treeView, TreeItem<T> item) {
        TreeItem<T> next = getNext(treeView, item);
        double bottomY;
        if (next == null) {
            bottomY = getCenterY(item) + HALF_TREE_ITEM_HEIGHT;
        } else {
            double nextCenterY = getCenterY(next);
            double currentCenterY = getCenterY(item);
            bottomY = (currentCenterY + nextCenterY) / 2;
        }
        return bottomY;
    }

    /**
     * Gives the scene y of the vertical middle of the item's node. It returns -1 when neither the
     * item's value nor its graphic is a Node.
     */
    public static double getCenterY(TreeItem<?> element) {
        double y = -1;
        Node node = getNode(element);
        if (node != null) {
            y = node.localToScene(0, node.getLayoutBounds().getHeight() / 2).getY();
        }
        return y;
    }

    /**
     * Returns the item's value when it is a Node, else its graphic when that is a Node, else null.
     */
    private static Node getNode(TreeItem<?> element) {
        Object obj;

        Node ret = null;
        if (element != null) {
            obj = element.getValue();
            if (obj instanceof Node) {
                ret = (Node)obj;
            } else {
                obj = element.getGraphic();
                if (obj instanceof Node) {
                    ret = (Node)obj;
                } else {
                    obj = null;
                }
                
            }
        }
        
        return ret;
    }
    
    /**
     * Unlike getNode, this prefers the graphic over the value. It returns the scene point 11 px
     * left of the node's origin and 2 px below its bottom. It returns null when neither is
     * available, and the item itself must not be null.
     */
    public static Point2D getOpenCloseArrayCenter(TreeItem<?> item) {
        Point2D center = null;
        Node next = null;

        if (item.getGraphic() != null) {
            // item = any kind of item except an un-named child
            next = item.getGraphic();
        } else if (item.getValue() instanceof Node) {
            // in named children graphic not is used, node is the child self
            next = (Node)item.getValue();
        }

        if (next != null) {
            center = next.localToScene(-11, next.getLayoutBounds().getHeight() + 2);
        }
        return center;
    }

    /**
     * An item with no row (-1) is treated as row 0, so it gets the neighbours of the first row.
     */
    private static <T> TreeItem<T> getPrevious(TreeView<T> treeView, TreeItem<T> item) {
        int row = treeView.getRow(item);
        row = (row == -1) ? 0 : row;
        return treeView.getTreeItem(row - 1);
    }

    private static <T> TreeItem<T> getNext(TreeView<T> treeView, TreeItem<T> item) {
        int row = treeView.getRow(item);
        row = (row == -1) ? 0 : row;
        return treeView.getTreeItem(row + 1);
    }

    /**
     * Lists rows in display order with a pre-order walk that descends only into expanded items and
     * leaves out the root when it is hidden. The root must not be null.
     */
    private static <T> List<TreeItem<T>> getShowedElementList(TreeView<T> treeView) {
        List<TreeItem<T>> list = new ArrayList<TreeItem<T>>();
        if (treeView.isShowRoot()) {
            addChildren(list, treeView.getRoot());
        } else {
            for (TreeItem<T> child : treeView.getRoot().getChildren()) {
                addChildren(list, child);
            }
        }

        return list;
    }

    private static <T> void addChildren(List<TreeItem<T>> list, TreeItem<T> elem) {
        list.add(elem);
        if (elem.isExpanded()) {
            for (TreeItem<T> child : elem.getChildren()) {
                addChildren(list, child);
            }
        }

    }

    /**
     * Returns true when item1 is item2 or one of its ancestors, for any tree item that findAll
     * returns for item2's component. item2 must be a HierarchyItem.
     */
    public static boolean isParent(TreeItem<?> item1, TreeItem<?> item2) {
        for (HierarchyItem item : HierarchyItem.findAll(((HierarchyItem)item2).getFxObj())) {
            if (parented(item1, item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks up from item2 through getParent until it meets item1 or runs out of parents. It
     * compares identity, not equals.
     */
    private static boolean parented(TreeItem<?> item1, TreeItem<?> item2) {
        boolean isParent = false;
        TreeItem<?> parent = item2;
        while (!isParent && (parent != null)) {
            isParent = (parent == item1);
            parent = parent.getParent();
        }
        return isParent;
    }

    /**
     * Walks the parent chain from the event target and returns true if any node on it, the target
     * included, is a ScrollBar. The target must be a Node.
     */
    public static boolean onScrollBar(MouseEvent me) {
        boolean on = false;
        Node target = (Node)me.getTarget();
        while (target != null) {
            if (target instanceof ScrollBar) {
                on = true;
                break;
            }
            target = target.getParent();
        }
        return on;
    }

    public static <T> MousePosition getMousePosition(TreeView<T> treeView, TreeItem<T> item, MouseEvent me) {
        return new MousePosition(treeView, item, me);
    }

    /**
     * Records where the mouse lies within one row's band, captured once at construction. For a
     * band from 100 to 124: isTop holds up to 106, isMiddle from 106 to 118, isBottom from 118,
     * and isTopHalf from 100 to 112. The ranges are inclusive, so a y of exactly 106 counts as
     * both top and middle.
     */
    public static class MousePosition {

        private final double topY, bottomY, height, mouseSceneY;

        private <T> MousePosition(TreeView<T> treeView, TreeItem<T> item, MouseEvent me) {
            topY = getTopY(treeView, item);
            bottomY = getBottomY(treeView, item);
            height = bottomY - topY;
            mouseSceneY = me.getSceneY();
        }

        public boolean isTop() {
            return (mouseSceneY <= topY + height / 4);
        }

        public boolean isMiddle() {
            return (mouseSceneY >= topY + height / 4) && (mouseSceneY <= bottomY - height / 4);
        }

        public boolean isTopHalf() {
            return (mouseSceneY >= topY) && (mouseSceneY <= bottomY - height / 2);
        }

        public boolean isBottom() {
            return (mouseSceneY >= bottomY - height / 4);
        }

        @Override
        public String toString() {
            return "isTop=" + isTop() + " isMiddle=" + isMiddle() + " isTopHalf=" + isTopHalf() + " isBottom="
                + isBottom() + " mouseSceneY=" + mouseSceneY;
        }

    }

    /**
     * When the item's center is outside the view, scans the rows above it for one that is present,
     * then the rows below it. pos is never assigned, so the result is null when no row at all is
     * present.
     */
    public static <T> HIDDEN getItemPosition(TreeView<T> treeView, TreeItem<T> item) {
        if (!isPresent(treeView, item)) {
            HIDDEN pos = null;
            int ind = treeView.getRow(item), above = ind - 1;
            for (TreeItem<T> aboveItem = treeView.getTreeItem(above); aboveItem != null; aboveItem =
                treeView.getTreeItem(above)) {
                if (isPresent(treeView, aboveItem)) {
                    return HIDDEN.HIDDEN_BELOW;
                }

                above--;
            }

            if (pos == null) {
                int under = ind + 1;
                for (TreeItem<T> underItem = treeView.getTreeItem(under); underItem != null; underItem =
                    treeView.getTreeItem(under)) {
                    if (isPresent(treeView, underItem)) {
                        return HIDDEN.HIDDEN_ABOVE;
                    }

                    under++;
                }
            }

            return pos;
        } else {
            return HIDDEN.PRESENT_IN_MIDDLE;
        }
    }

    /**
     * An item is present when its center lies within the tree view's vertical extent in scene
     * coordinates, edges included.
     */
    public static <T> boolean isPresent(TreeView<T> treeView, TreeItem<T> item) {
        double topY = treeView.localToScene(0, 0).getY();
        double bottonY = treeView.localToScene(0, treeView.getLayoutBounds().getMaxY()).getY();

        double centerY = getCenterY(item);
        return (centerY >= topY && centerY <= bottonY);
    }

    /**
     * Collects references from the item up to the root, then reverses them so the path runs root
     * first. Because of the cast, every ancestor must be a HierarchyItem.
     */
    public static ComponentPath getComponentPath(HierarchyItem item) {
        List<ComponentReference> list = new ArrayList<ComponentReference>();
        HierarchyItem parent = item;
        while (parent != null) {
            list.add(parent.getRef());
            parent = (HierarchyItem)parent.getParent();
        }
        Collections.reverse(list);
        return ComponentPath.make(list);
    }

    /**
     * Null-safe equality: two nulls are the same, otherwise equals decides.
     */
    public static boolean same(Object obj1, Object obj2) {
        boolean same = false;
        if (obj1 == null) {
            same = (obj2 == null);
        } else {
            same = obj1.equals(obj2);
        }

        return same;
    }
    
    public static boolean canBeSharedObject(Object fxObj) {
        return (fxObj instanceof Tooltip) || (fxObj instanceof ContextMenu);
    }
    
    /**
     * Checks the container children listed by the parent's definition first, then falls back to
     * the named slots through getChildName.
     */
    public static boolean isChild(Object parent, Object fxObj) {
        boolean isChild = false;
        ComponentDefinition parentDef = ComponentDictionary.lookupDefinition(parent.getClass());
            
        // Container children
        if (parentDef instanceof ContainerComponentDefinition) {
            List children = ((ContainerComponentDefinition) parentDef).listChildren(parent);
            isChild = (children != null) && children.contains(fxObj);
        }

        // Named children
        if (!isChild) {
            isChild = (getChildName(parent, fxObj) != null);
        }
        
        return isChild;
    }
    
    /**
     * Follows the last child down while items are expanded and have children. The result is the
     * bottom row shown under item, or item itself when it is collapsed or a leaf.
     */
    public static <T> TreeItem<T> getLastShownChildItem(TreeItem<T> item) {
        TreeItem<T> last = item;
        while (last.isExpanded() && !last.getChildren().isEmpty()) {
            last = last.getChildren().get(last.getChildren().size() - 1);
        }
        
        return last;
    }
    
    /**
     * item0 is the first shown row. A scroll bar is taken to be present when the first row's top
     * is more than 1 px above the view, or when the last row's bottom lies outside the view. A
     * shown root with no children is checked only by its top. A hidden root with no children gives
     * false.
     */
    public static <T> boolean verticalScrollBarPresent(TreeView<T> treeView) {
        boolean present = false;
        
        if (treeView.getRoot() != null) {
            TreeItem<T> item0 = null, item1 = null;

            // When the root is hidden, item1 is the last shown row under the root's last direct
            // child.
            if (treeView.isShowRoot()) {
                item0 = treeView.getRoot();
            } 

            if (!treeView.getRoot().getChildren().isEmpty()) {
                if (item0 == null) {
                    item0 = treeView.getRoot().getChildren().get(0);
                    item1 = getLastShownChildItem(treeView.getRoot().getChildren().get(treeView.getRoot().getChildren().size() - 1));
                } else {
                    item1 = getLastShownChildItem(treeView.getRoot());
                }
            } 
            
            if (item0 != null) {
                double minY = treeView.localToScene(0, 0).getY();
                double maxY = treeView.localToScene(0, treeView.getLayoutBounds().getMaxY()).getY();

                present = (getTopY(treeView, item0) < (minY - 1));

                if (!present) {
                    if (item1 != null) {
                        double bottonY = getBottomY(treeView, item1);
                        present = (bottonY < minY) || (bottonY > maxY);
                    }
                }
            }
        }
        
        return present;
    }
    
    
    /**
     * Maps a ChildName to an icon under images/nodeicons/, loaded relative to the Frame class. It
     * returns null for any other name or when the image can't be loaded. The view is mouse
     * transparent, so events go past it to what lies beneath.
     */
    public static ImageView getChildImage(ChildName childName) {
        ImageView icon = null;
        String name = null;

        if (ChildName.TOP.equals(childName)) {
            name = "BorderPane-Top.png";
        } else if (ChildName.LEFT.equals(childName)) {
            name = "BorderPane-Left.png";
        } else if (ChildName.CENTER.equals(childName)) {
            name = "BorderPane-Center.png";
        } else if (ChildName.RIGHT.equals(childName)) {
            name = "BorderPane-Right.png";
        } else if (ChildName.BOTTOM.equals(childName)) {
            name = "BorderPane-Bottom.png";
        } else if (ChildName.GRAPHIC.equals(childName)) {
            name = "Graphic.png";
        }
        
        if (name != null) {
            Image image = Utils.getImage(Frame.class, "images/nodeicons/" + name);
            if (image != null) {
                icon = new ImageView();
                icon.setImage(image);
                icon.setMouseTransparent(true);
            }
        }
        
        return icon;
    }
    
    /**
     * Unwraps a HierarchyItem to its component. Only a Tooltip or a ContextMenu gets a name here,
     * without looking at any parent.
     */
    public static ChildName getChildName(Object obj) {
        ChildName name = null;
        
        Object fxObj = ((obj instanceof HierarchyItem) ? ((HierarchyItem)obj).getFxObj() : obj);
        if (fxObj instanceof Tooltip) {
            name = ChildName.TOOLTIP;
        } else if (fxObj instanceof ContextMenu) {
            name = ChildName.CONTEXT_MENU;
        }
        
        return name;
    }
    
    /**
     * Tries each ChildName in declaration order and returns the first slot the parent can have
     * that holds exactly childObj (by identity), or null.
     */
    public static ChildName getChildName(Object parentObj, Object childObj) {
        ChildName name = null;

        ComponentDefinition parentDef = ComponentDictionary.lookupDefinition(parentObj.getClass());
        for (ChildName childName : ChildName.values()) {
            if (parentDef.canHaveNamedChild(parentObj, childName)) {
                if (parentDef.getNamedChild(parentObj, childName) == childObj) {
                    name = childName;
                    break;
                }
            }
        }
        
        return name;
    }

    /**
     * Looks only at direct children.
     */
    public static boolean containsShy(TreeItem item) {
        boolean contained = false;
        for (Object child : item.getChildren()) {
            if (child instanceof ShyPlaceHolderItem) {
                contained = true;
                break;
            }
        }
        
        return contained;
    }
    
    /**
     * The same reference, both null included, gives true, and one null gives false. Otherwise it
     * compares topY and the four zone flags but not the mouse y, so moves within one zone of the
     * same row count as the same position.
     */
    public static boolean samePosition(MousePosition m1, MousePosition m2) {
        if (m1 == m2) {
            return true;
        }
        
        if (m1 == null || m2 == null) {
            return false;
        }
        
        return (m1.topY == m2.topY) 
            && (m1.isTop() == m2.isTop()) 
            && (m1.isTopHalf() == m2.isTopHalf())
            && (m1.isMiddle() == m2.isMiddle())
            && (m1.isBottom() == m2.isBottom());
    }
    
}
