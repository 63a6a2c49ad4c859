/*
 * Builds and caches the JavaFX TreeItem nodes that mirror a component tree in the hierarchy panel.
 * A static weak map keyed by component object holds weak references to every item made for that
 * object, so get can reuse items when a tree is rebuilt and find can locate the item for a
 * component path. createItem calls updateChildren, which calls get for each user-defined child, so
 * building one item builds its visible subtree depth first. The display mode and shared flag flow
 * from parent to children, and empty BorderPane regions are filled with placeholder items.
 */
package com.oracle.javafx.authoring.panels.layers.item;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition.ChildName;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentIndexedReference;
import com.oracle.javafx.authoring.dictionary.relation.ComponentNamedReference;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.panels.layers.Helper;
import com.oracle.javafx.authoring.panels.layers.HierarchyPanel;
import com.oracle.javafx.authoring.panels.layers.ItemPresentation;
import com.oracle.javafx.authoring.panels.layers.dropTarget.ItemDropTarget;
import com.oracle.javafx.authoring.panels.layers.dropTarget.ItemDropTargets;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javafx.scene.Node;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

public class HierarchyItem extends TreeItem<HBox> {

    /**
     * Keyed weakly by component object, so an entry can go away once the component is otherwise
     * unreachable; each value lists weak references to the items showing that component, one per
     * parent it appears under.
     */
    private final static Map<Object, List<WeakReference<HierarchyItem>>> itemMap;

    static {
        itemMap = new WeakHashMap<>();
    }

    /**
     * Drops every cached item for this item's component, not only this one, so later get calls
     * build fresh items.
     */
    public static void removeObj(HierarchyItem item) {
        assert item != null;
        itemMap.remove(item.getFxObj());
    }

    /**
     * Returns an item for fxObj under parentItem, reusing a cached one when possible. The shared
     * flag is true when Helper.canBeSharedObject accepts fxObj or the parent is shared, and it is
     * written to the reused or new item.
     */
    public static HierarchyItem get(HierarchyPanel hierarchy,
            HierarchyItem parentItem, Object fxObj) {

        HierarchyItem item = null;
        boolean sharedable = Helper.canBeSharedObject(fxObj);

        if (parentItem != null) {
            sharedable |= parentItem.isShared();
        }
        List<WeakReference<HierarchyItem>> list = itemMap.get(fxObj);
        if (list != null && !list.isEmpty()) {
            Iterator<WeakReference<HierarchyItem>> it = list.iterator();
            while (it.hasNext()) {
                WeakReference<HierarchyItem> wr = it.next();

                HierarchyItem existing = wr.get();
                if (existing == null) {
                    continue;
                }

                // Reuse order: an item already under this parent, else a detached item, else one
                // whose old parent no longer contains fxObj, which is first removed from that
                // parent.
                if (existing.getParent() == parentItem) {
                    item = existing;
                    item.setShared(sharedable);
                    break;
                } else if (existing.getParent() == null) {
                    item = existing;
                    item.setShared(sharedable);
                    break;
                } else {
                    Object itemParentObj = ((HierarchyItem) existing.getParent()).getFxObj();
                    // If the old parent still holds fxObj, the item stays there and the loop goes
                    // on. For example, one object under both A and B ends up with two items in the
                    // same list.
                    if (!Helper.isChild(itemParentObj, fxObj)) {
                        existing.getParent().getChildren().remove(existing);
                        item = existing;
                        item.setShared(sharedable);
                        break;
                    }
                }
            }
        } else {
            item = createItem(hierarchy, fxObj, sharedable, list);
        }

        // Reached when every cached reference was cleared or every live item is still held by
        // another parent; createItem then appends to the same list.
        if (item == null) {
            item = createItem(hierarchy, fxObj, sharedable, list);
        }

        //clean up
        clearItemMap();
        return item;
    }

    private static HierarchyItem createItem(HierarchyPanel hierarchy,
            Object fxObj, boolean sharedable, List<WeakReference<HierarchyItem>> list) {
        // A null list means fxObj has no entry yet; an existing list is extended in place and put
        // back under the same key.
        if (list == null) {
            list = new ArrayList<>();
        }
        HierarchyItem item = new HierarchyItem(hierarchy, fxObj);
        item.setShared(sharedable);
        // Building the children here recursively calls get for each child, so the whole subtree
        // exists before this item is returned to its parent.
        item.updateChildren();
        list.add(new WeakReference<>(item));
        itemMap.put(fxObj, list);
        return item;
    }

    /**
     * Collects the keys first and removes them in a second loop, since removing from the map while
     * iterating its keySet would break the iteration.
     */
    private static void clearItemMap() {
        List<Object> toRemove = new ArrayList<>();
        for (Object obj : itemMap.keySet()) {
            if (itemMap.get(obj).isEmpty()) {
                toRemove.add(obj);
            }
        }
        for (Object o : toRemove) {
            itemMap.remove(o);
        }
    }

    /**
     * Returns the live items for fxObj in cache order, skipping cleared references; returns an
     * empty list, never null, when nothing is cached.
     */
    public static List<HierarchyItem> findAll(Object fxObj) {
        List<HierarchyItem> list = new ArrayList<>();
        List<WeakReference<HierarchyItem>> wlist = itemMap.get(fxObj);
        if (wlist != null && !wlist.isEmpty()) {
            Iterator<WeakReference<HierarchyItem>> it = wlist.iterator();
            while (it.hasNext()) {
                WeakReference<HierarchyItem> wr = it.next();
                if (wr != null && wr.get() != null) {
                    list.add(wr.get());
                }
            }
        }
        return list;
    }

    /**
     * Resolves targetRef relative to scopePath by appending it, then searches with the full path.
     */
    public static HierarchyItem find(ComponentPath scopePath,
            ComponentReference targetRef) {
        return find(scopePath.append(targetRef));
    }

    /**
     * Picks the first cached item for the path's target object whose ancestor chain matches the
     * path; returns null when nothing is cached or nothing matches.
     */
    public static HierarchyItem find(ComponentPath path) {
        HierarchyItem item = null;

        final Object targetObj = path.getTargetChild();

        List<WeakReference<HierarchyItem>> list = itemMap.get(targetObj);
        if (list == null || list.isEmpty()) {
            return item;
        }

        Iterator<WeakReference<HierarchyItem>> it = list.iterator();
        while (it.hasNext()) {
            WeakReference<HierarchyItem> wr = it.next();
            if (wr == null || wr.get() == null) {
                continue;
            }
            HierarchyItem hi = wr.get();
            if (isRightItem(path, hi)) {
                item = hi;
                break;
            }
        }

        return item;
    }

    /**
     * Walks item parents and path parents in step, comparing objects by identity. For the path
     * root, A, B and item B under A under root, all three steps match, and the path must be empty
     * when the item chain runs out; a differing object or a chain of another length gives false.
     */
    private static boolean isRightItem(ComponentPath path, HierarchyItem item) {
        boolean right = true;
        HierarchyItem currentItem = item;
        ComponentPath currentPath = path;
        while (currentItem != null) {
            if (currentPath == null) {
                right = false;
                break;
            }

            if (currentItem.getFxObj() != currentPath.getTargetChild()) {
                right = false;
                break;
            }

            currentItem = (HierarchyItem) currentItem.getParent();
            currentPath = currentPath.getParentPath();
        }

        if (currentItem == null && !currentPath.isEmpty()) {
            right = false;
        }
        return right;
    }

    private final HierarchyPanel hierarchy;

    private final Object fxObj;

    private final ItemDropTarget dropping;

    /**
     * Mode last applied by updatePresentation; updateChildren passes it to the children it adds so
     * they match this item.
     */
    private ItemPresentation.MODE currentMode = ItemPresentation.MODE.INFO;

    /**
     * the item is shared by other object
     */
    private boolean shared = false;

    /**
     * Reference from the parent component to this item's component; placeholders copy their
     * parent's reference.
     */
    private ComponentReference ref;

    /**
     * The named child in parent which the fxobj belongs to, if
     * applied.
     */
    private ChildName childName = null;

    /**
     * The value starts as an ItemPresentation in INFO mode; placeholder subclasses replace it with
     * a plain HBox afterwards.
     */
    protected HierarchyItem(HierarchyPanel hierarchy, Object fxObj) {
        assert fxObj != null;

        this.hierarchy = hierarchy;
        this.fxObj = fxObj;

        setValue(new ItemPresentation(this, ItemPresentation.MODE.INFO));

        dropping = ItemDropTargets.getDropTarget(this);

    }

    public Object getFxObj() {
        return fxObj;
    }

    public HierarchyPanel getHierarchy() {
        return hierarchy;
    }

    /**
     * Sets this item's presentation mode and, when local is false, recurses through every
     * descendant. currentMode is stored last so later updateChildren calls use it.
     */
    public void updatePresentation(ItemPresentation.MODE mode, boolean local) {

        ((ItemPresentation) getValue()).updateMode(mode);

        if (!local) {
            for (Iterator<TreeItem<HBox>> iter = getChildren().iterator(); iter.hasNext();) {
                TreeItem<HBox> child = iter.next();
                ((HierarchyItem) child).updatePresentation(mode, local);
            }//end for
        }//end if

        this.currentMode = mode;

    }

    public ItemDropTarget getDropping() {
        return dropping;
    }

    /**
     * Uses the Node id, else a public no-argument getId found by reflection; any failure leaves id
     * null. A Button with id ok gives Button-ok[HierarchyTreeItem], and one without an id gives
     * Button[HierarchyTreeItem].
     */
    @Override
    public String toString() {

        String id = null;
        if (fxObj instanceof Node) {
            id = ((Node) fxObj).getId();
        } else {
            try {
                Method m = fxObj.getClass().getMethod("getId", (Class<?>[]) null);
                id = (String) m.invoke(fxObj, (Object[]) null);
            } catch (Exception e) {

            }
        }

        if (id == null) {
            return fxObj.getClass().getSimpleName() + "[HierarchyTreeItem]";
        } else {
            return fxObj.getClass().getSimpleName() + "-" + id + "[HierarchyTreeItem]";
        }
    }

    /**
     * Rebuilds the child list from the component. A BorderPane gets five slots in fixed order.
     * Other components list named children first, in ChildName order, then the indexed children of
     * a container definition, and only children the project marks as user-defined are shown.
     */
    public void updateChildren() {

        Project project = hierarchy.getFrame().getProject();

        List<TreeItem<HBox>> list = new ArrayList<>();

        ComponentDefinition def = ComponentDictionary.lookupDefinition(fxObj.getClass());

        if (fxObj instanceof BorderPane) {
            list = getBorderPaneChildren((BorderPane) fxObj);

        } else {
            //named child

            for (ComponentDefinition.ChildName childName : ComponentDefinition.ChildName.values()) {
                if (!def.canHaveNamedChild(fxObj, childName)) {
                    continue;
                }

                //only user defined children are shown
                ComponentNamedReference namedChildRef = new ComponentNamedReference(fxObj,
                        childName);

                // Skips slots that are empty or hold a component the project did not add.
                if (namedChildRef.getChildComponent() == null
                        || !project.isComponentUserDefined(namedChildRef)) {
                    continue;
                }
                HierarchyItem item = HierarchyItem.get(hierarchy, this, namedChildRef.getChildComponent());
                item.setRef(namedChildRef);
                item.updatePresentation(currentMode, false);

                if (item.getValue() instanceof ItemPresentation) {
                    item.setChildName(childName);
                }

                list.add(item);

            }//end for

            //indexed child
            if (def instanceof ContainerComponentDefinition) {
                for (Object child : ((ContainerComponentDefinition) def).listChildren(fxObj)) {
                    ComponentReference indexedChildRef = new ComponentIndexedReference(fxObj,
                            child);
                    if (project.isComponentUserDefined(indexedChildRef)) {
                        HierarchyItem item = HierarchyItem.get(hierarchy, this, indexedChildRef.getChildComponent());
                        item.setRef(indexedChildRef);
                        item.updatePresentation(currentMode, false);

                        // Indexed children carry no child name, so null clears any name a reused
                        // item kept from an earlier named position.
                        if (item.getValue() instanceof ItemPresentation) {
                            item.setChildName(null);
                        }
                        list.add(item);
                    }
                }
            }
        }
        // Replaces all children at once with the fully built list; reused items keep their
        // identity.
        getChildren().clear();
        getChildren().setAll(list);

    }

    /**
     * Updates the flag and, only when it changes, pushes it to each child. A child stays shared
     * while this item's component passes Helper.canBeSharedObject, even if this item is not
     * shared.
     */
    private void setShared(boolean shared) {

        if (this.shared != shared) {
            this.shared = shared;

            for (Iterator<TreeItem<HBox>> iter = getChildren().iterator(); iter.hasNext();) {
                TreeItem<HBox> child = iter.next();
                ((HierarchyItem) child).getFxObj();
                ((HierarchyItem) child).setShared(shared || Helper.canBeSharedObject(fxObj));
            }//end for
        }
    }

    public boolean isShared() {
        return this.shared;
    }

    public void setRef(ComponentReference ref) {
        this.ref = ref;
    }

    public ComponentReference getRef() {
        return this.ref;
    }

    public ChildName getChildName() {
        return childName;
    }

    /**
     * Stores the name and forwards it to the presentation only on change; placeholders holding an
     * HBox only keep the field.
     */
    public void setChildName(ChildName childName) {

        if (this.childName != childName) {
            this.childName = childName;
            if (getValue() instanceof ItemPresentation) {
                ((ItemPresentation) getValue()).setChildName(childName);
            }
        }
    }

    /**
     * Makes exactly five entries in the order top, left, center, right, bottom. A filled region
     * gets a cached or new item with a named reference and that region's child name. An empty
     * region gets a BorderPaneHolderItem carrying this item's ref. For example, a BorderPane with
     * only a center yields four placeholders and one real item in third position.
     */
    private List<TreeItem<HBox>> getBorderPaneChildren(BorderPane borderPane) {

        List<TreeItem<HBox>> list = new ArrayList<>();

        if (borderPane.getTop() != null) {
            final ComponentNamedReference childRef = new ComponentNamedReference(fxObj,
                    ChildName.TOP);
            HierarchyItem item = HierarchyItem.get(hierarchy, this, childRef.getChildComponent());
            item.setRef(childRef);
            // Each region item is brought to this item's current mode along with its whole
            // subtree.
            item.updatePresentation(currentMode, false);
            item.setChildName(ChildName.TOP);
            list.add(item);

        } else {
            HierarchyItem item = new BorderPaneHolderItem(hierarchy, borderPane, ChildName.TOP);
            item.setRef(this.ref);
            list.add(item);
        }

        if (borderPane.getLeft() != null) {
            final ComponentNamedReference childRef = new ComponentNamedReference(fxObj,
                    ChildName.LEFT);
            HierarchyItem item = HierarchyItem.get(hierarchy, this, childRef.getChildComponent());
            item.setRef(childRef);
            item.updatePresentation(currentMode, false);

            item.setChildName(ChildName.LEFT);
            list.add(item);
        } else {
            HierarchyItem item = new BorderPaneHolderItem(hierarchy, borderPane, ChildName.LEFT);
            item.setRef(this.ref);
            list.add(item);
        }

        if (borderPane.getCenter() != null) {
            final ComponentNamedReference childRef = new ComponentNamedReference(fxObj,
                    ChildName.CENTER);
            HierarchyItem item = HierarchyItem.get(hierarchy, this, childRef.getChildComponent());
            item.setRef(childRef);
            item.updatePresentation(currentMode, false);

            item.setChildName(ChildName.CENTER);
            list.add(item);
        } else {
            HierarchyItem item = new BorderPaneHolderItem(hierarchy, borderPane, ChildName.CENTER);
            item.setRef(this.ref);
            list.add(item);
        }

        if (borderPane.getRight() != null) {
            final ComponentNamedReference childRef = new ComponentNamedReference(fxObj,
                    ChildName.RIGHT);
            HierarchyItem item = HierarchyItem.get(hierarchy, this, childRef.getChildComponent());
            item.setRef(childRef);
            item.updatePresentation(currentMode, false);

            item.setChildName(ChildName.RIGHT);
            list.add(item);
        } else {
            HierarchyItem item = new BorderPaneHolderItem(hierarchy, borderPane, ChildName.RIGHT);
            item.setRef(this.ref);
            list.add(item);
        }

        if (borderPane.getBottom() != null) {
            final ComponentNamedReference childRef = new ComponentNamedReference(fxObj,
                    ChildName.BOTTOM);
            HierarchyItem item = HierarchyItem.get(hierarchy, this, childRef.getChildComponent());
            item.setRef(childRef);
            item.updatePresentation(currentMode, false);

            item.setChildName(ChildName.BOTTOM);
            list.add(item);
        } else {
            HierarchyItem item = new BorderPaneHolderItem(hierarchy, borderPane,
                    ChildName.BOTTOM);
            item.setRef(this.ref);
            list.add(item);
        }
        return list;
    }

}
