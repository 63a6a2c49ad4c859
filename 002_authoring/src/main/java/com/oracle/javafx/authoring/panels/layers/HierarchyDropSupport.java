package com.oracle.javafx.authoring.panels.layers;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.DragContext;
import com.oracle.javafx.authoring.controls.DropTarget;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.droptargetinfo.DropTargetInfo;
import com.oracle.javafx.authoring.droptargetinfo.IndexedDropTargetInfo;
import com.oracle.javafx.authoring.droptargetinfo.NamedDropTargetInfo;
import com.oracle.javafx.authoring.internal.AreaPanel;
import com.oracle.javafx.authoring.panels.layers.item.HierarchyItem;
import com.oracle.javafx.authoring.panels.layers.item.HolderItem;
import com.oracle.javafx.authoring.panels.layers.item.ShyPlaceHolderItem;
import com.oracle.javafx.authoring.preferences.SBPreferences;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.PixelRounding;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.HLineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.PathBuilder;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.RectangleBuilder;
import javafx.scene.shape.VLineTo;
import javafx.util.Callback;

/**
 * This class is responsible for DnD support for the LayerPanel. It
 * provides complete support for drop action and support for drag action
 * when reordering elements in the Layers.
 *
 */
public class HierarchyDropSupport implements DropTarget {

   private final static double DROP_ZONE_HALF_HEIGHT = 2;

   private final static PixelRounding ROUND = PixelRounding.INTEGER_PLUS_HALF;

   /*Stores the object being dragged*/
   private Object         draggingObj = null; //can be a dragged object or a HierarchyItem

   /*True if moving objects within the layers tree*/
   private boolean       local = false;

   /*Stores the type of the drag object using the predefined MIME_TYPE for DND operation*/
   private Object         draggingType = null;

   /*Stores the drag object name whether it is one of the predefined sub-components of the parent*/
   private ComponentDefinition.ChildName      dndChildName = null;

   /*Stores the information representing the current valid drop target*/
   private DropTargetInfo currentDropTargetInfo = null;

   /*A wrapper for the position established by analyzing current mouse over row*/
   private Helper.MousePosition  currentPosition = null;

   /*List of current expanding jobs on under node mouse*/
   private List<ExpandingJob>   expandingJobList = new ArrayList<ExpandingJob>();

   /*Target frame for the drop support*/
   private final Frame    frame;

   /*The visual proxy for the current drop gesture*/
   private static Node  droppingZone = null;

   /*The tree view to which the DropSupport is assigned*/
   final TreeView<HBox> treeView;


   /**
    * Create the DnD support for the LayerPanel's tree view
    *
    * @param frame
    * @param treeView
    */
   public HierarchyDropSupport(Frame frame, TreeView<HBox> treeView) {
      this.frame = frame;
      this.treeView = treeView;

      this.frame.dropTargetInfoProperty().addListener(new InvalidationListener() {

         @Override
         public void invalidated(Observable observable) {

            final HierarchyPanel hierarchyPanel = (HierarchyPanel) frame.getPanel(AreaPanel.HIERARCHY_PANEL);

            // The frame property is shared, so changes made while the hierarchy panel is hidden
            // are ignored rather than drawn over a panel that is not shown.
            if (!hierarchyPanel.isOnShow()) {
               return; //to protect from listening when panel is off show
            }

            final DropTargetInfo info = frame.getDropTargetInfo();
            // A missing target path or target child means there is nothing to outline, so any
            // visible zone is taken off the frame instead of being redrawn.
            if ((info == null) || (info.getTargetPath() == null) || (info.getTargetPath().getTargetChild() == null)) {
               if ((droppingZone != null) && (droppingZone.getParent() != null)) {
                  frame.removeDnDVisual(droppingZone);
               }
            } else {
               setDropTargetZone(info);
            }
         }
      });
   }

   /**
    * Delegated from DnDGestureSupport
    *
    * @param e
    * @param dragContext
    */
   @Override
   public boolean enter(MouseEvent e, DragContext dragContext) {
      return init(dragContext);
   }

   /**
    * Delegated from DnDGestureSupport
    *
    * @param e
    * @param dragContext
    */
   @Override
   public void exit(MouseEvent e, DragContext dragContext) {
      clear();
      clearExpandingJobs(true);
   }

   /**
    * Delegated from DnDGestureSupport
    *
    * @param e
    * @param dragContext
    */
   @Override
   public boolean drag(MouseEvent e, DragContext dragContext) {
      return setAccept(e, dragContext);
   }

   /**
    * Delegated from DnDGestureSupport to define the drop action in the layer panel
    *
    * @param e
    * @param deltaX
    * @param deltaY
    * @param dragContext
    */
   @Override
    public void drop(final MouseEvent e, double deltaX, double deltaY, DragContext dragContext) {
      if ((currentDropTargetInfo == null) || (draggingObj == null)) {
         return;
      }

      final HierarchyItem target = HierarchyItem.find(currentDropTargetInfo.getTargetPath());
      Object toSelect = null;
      if (!local) {
         if (draggingObj instanceof Node) {
            Element newElement = Element.forNode((Node)draggingObj);
            if (newElement  == null) {
               newElement = Element.create((Node)draggingObj);
            }
         }
         // Items are created by the dropping logic, so toSelect is searched among the target's
         // children afterwards.
         target.getDropping().drop(draggingObj, currentDropTargetInfo);
         toSelect = draggingObj;
      }else{
         target.getDropping().drop((HierarchyItem)draggingObj, currentDropTargetInfo);
         toSelect = ((HierarchyItem)draggingObj).getFxObj();
      }

      // Dropping into the graphic slot changes the project selection to the first tree item
      // showing the dropped object.
      if (currentDropTargetInfo instanceof NamedDropTargetInfo){
         if (ComponentDefinition.ChildName.GRAPHIC.equals(((NamedDropTargetInfo)currentDropTargetInfo).getChildName())){
            Object obj = (local) ? ((HierarchyItem)draggingObj).getFxObj() : draggingObj;
            List<HierarchyItem> list = HierarchyItem.findAll(obj);
            if (list.size() > 0){
               frame.getProject().getSelection().clear();
               frame.getProject().getSelection().select(Helper.getComponentPath(list.get(0)));
            }
         }
      }

      //clean the drop state
      clear();
      // Pending expansions stay as they are after a drop so the newly placed item stays visible;
      // on exit they are also closed.
      clearExpandingJobs(false);

      //todo - WARNING test the selection for the case that the target corresponds
      //  with a scrollPane
      List<HierarchyItem> items = HierarchyItem.findAll(toSelect);
      for (HierarchyItem it:items){
         if (it.getParent() == target){
            frame.getProject().getSelection().select(Helper.getComponentPath(it));
            treeView.scrollTo(treeView.getRow(it));
            break;
         }
      }

      treeView.requestFocus();
      treeView.getSelectionModel().select(target);
   }

   /**
    * Define the data for the currently dragged object and check the acceptability of the object
    * in the layers panel
    *
    * @param dragContext
    */
   private boolean init(final DragContext dragContext) {
      boolean ok = true;

      // Only the first call of a gesture reads the transferable; later enters keep the object
      // already stored.
      if (draggingObj == null) {
         this.draggingType = dragContext.getTransferable().getMimeType();
         ok = "application/fx-actor".equals(draggingType) ||
                  "LayerPanel_DND".equals(draggingType) ||
                  "application/fx-tab".equals(draggingType) ||
                  "application/fx-tooltip".equals(draggingType) ||
                  "application/fx-context-menu".equals(draggingType) ||
                  "application/fx-menu-item".equals(draggingType) ||
                  "application/fx-menu".equals(draggingType) ||
                  "application/fx-table-column".equals(draggingType);
         if (ok) {
            // The LayerPanel_DND type marks a reorder inside this tree, in which case the payload
            // is a HierarchyItem.
            local = "LayerPanel_DND".equals(draggingType);
            try {
               this.draggingObj = dragContext.getTransferable().getData();
               dndChildName = Helper.getChildName(draggingObj);
            } catch (Exception ee) {
               Utils.println("Unexpected exception in drop", ee);
               return false;
            }
         } else {
            this.draggingType = null;
         }
      }

      return ok;
   }

   /**
    * Set the acceptability information of the drop zone
    *
    * @param e
    * @param dragContext
    * @return
    */
   private boolean setAccept(MouseEvent e, DragContext dragContext){

      //remove unused expanding jobs
      if (!expandingJobList.isEmpty()){
         List<ExpandingJob> toDelete = new ArrayList<ExpandingJob>();
         for (ExpandingJob job: expandingJobList){
            // Jobs whose row the mouse has left are cancelled, except the root's, which stays for
            // the whole drag.
            if ((job.getItem() != treeView.getRoot()) && job.cancelIfOut(e,true)){
               toDelete.add(job);
            }
         }
         expandingJobList.removeAll(toDelete);
      }

      //figure out row number

      HierarchyItem mousedItem = (HierarchyItem)Helper.getMousedTreeItem(treeView,e);
      // Above the first row no target is offered.
      if ((mousedItem == null) &&
         (Helper.getTopY(treeView, treeView.getRoot()) > e.getSceneY())){
         return false;
      }

      if (!local){ //drag and drop from outside the hierarchy panel - NOT re-order - local=false
         currentDropTargetInfo = setAcceptorOfElement(e, mousedItem);
      } else { //drag and drop for re-order within the hierarchy panel
         currentDropTargetInfo = setAcceptorOfItem(e, mousedItem, (HierarchyItem) draggingObj);
      }

      // Publishing the info makes the listener in the constructor redraw the drop zone.
      frame.setDropTargetInfo(currentDropTargetInfo);
      return (currentDropTargetInfo != null);
   }

   /**
    * Check the acceptor of the dragged object which is an element
    *
    * @param e
    * @param item
    * @return
    */
   private DropTargetInfo setAcceptorOfElement(MouseEvent e, HierarchyItem item) {
      DropTargetInfo info;

      if ((dndChildName != null) && (item != null)) {
         return item.getDropping().accept(draggingObj, dndChildName);
      }

      info = null;
      if (item == null) {
         item = (HierarchyItem)treeView.getRoot();
         // Resetting the cached position makes sure the root is evaluated afresh instead of
         // matching a position cached for another row.
         currentPosition = null;
      }

      Helper.MousePosition mousePosition = Helper.getMousePosition(treeView, item, e);

      // While the mouse stays in the same zone of the same row, the previous answer is reused, so
      // accept() is not asked again on every mouse move.
      if (Helper.samePosition(currentPosition, mousePosition)) {
         return currentDropTargetInfo;
      }

      currentPosition = mousePosition;

      // Tooltips and context menus are only offered on the row itself, never between rows, since
      // an element holds at most one of them.
      if (isUniqueType(draggingType)) {
         info = dropElementOnMiddle(item);
      } else if (mousePosition.isTop()) {
         info = dropElementOnTop(item);
         if (info != null) {
            // A drop between rows makes a pending expansion of this same row pointless, so the
            // newest job is cancelled.
            if (!expandingJobList.isEmpty()){
               ExpandingJob job = expandingJobList.get(expandingJobList.size() - 1);
               if (job.getItem() == item) {
                  job.cancelIfOut(null, true);
                  expandingJobList.remove(job);
               }
            }
         } else {
            info = dropElementOnMiddle(item);
         }
      } else if (mousePosition.isMiddle()) {
         info = dropElementOnMiddle(item);
         if (info == null) {
            if (mousePosition.isTopHalf()) {
               info = dropElementOnTop(item);
            }
            if (info == null) {
               info = dropElementOnBottom(item);
            }
         }
      } else {
         // Below an expanded non-root container, the first choice is inserting as its first child,
         // because that is the row that shows next on screen; the root is left out.
         if (item.isExpanded() && !item.getChildren().isEmpty() && (item != treeView.getRoot())) {
            info = dropElementAsFirstChild(item);
         }
         if (info == null) {
            info = dropElementOnBottom(item);
            if (info == null) { //looking for last item of expanded tree
               info = dropElementAsLastChild(item);
            }
         }
      }
      return info;
   }

   /**
    * Check the acceptor of the dragged object which is an item of hierarchy
    *
    * @param e
    * @param item
    * @return
    */
   private DropTargetInfo setAcceptorOfItem(MouseEvent e, HierarchyItem item, HierarchyItem dropItem) {
      DropTargetInfo info;

      // An item dropped on itself is rejected, which also clears any previously offered target.
      if (dropItem == item){
         return null;
      }

      if ((dndChildName != null) && (item != null)) {
         return item.getDropping().accept((HierarchyItem)draggingObj, dndChildName);
      }

      if (item == null) {
         // Below the last row the drop goes to the root, so the mouse position passed in is null.
         return dropItemOnRoot((HierarchyItem)treeView.getRoot(), dropItem, null);
      }

      info = null;
      if (isUniqueObject(dropItem)){
         info = dropItemOnMiddle(item, dropItem);
      }else{
         Helper.MousePosition mousePosition = Helper.getMousePosition(treeView, item, e);
         if (Helper.samePosition(currentPosition, mousePosition)) {
            return currentDropTargetInfo;
         }

         currentPosition = mousePosition;

         if (mousePosition.isTop()) {
            info = dropItemOnTop(item, dropItem);
            if (info != null) {
               if (!expandingJobList.isEmpty()){
                  ExpandingJob job = expandingJobList.get(expandingJobList.size() - 1);
                  if (job.getItem() == item) {
                     job.cancelIfOut(null, true);
                     expandingJobList.remove(job);
                  }
               }
            } else {
               if (item.isExpanded()) {
                  info = dropItemAsFirstChild(item, dropItem);
               } else {
                  info = dropItemOnMiddle(item, dropItem);
               }
            }
            if (info == null) {
               info = dropItemOnBottom(item, dropItem);
            }
         } else if (mousePosition.isMiddle()) {
            info = dropItemOnMiddle(item, dropItem);
            if (info == null) {
               if (mousePosition.isTopHalf()) {
                  info = dropItemOnTop(item, dropItem);
               }
               if (info == null) {
                  info = dropItemOnBottom(item, dropItem);
               }
            }
         } else {
            info = dropItemOnBottom(item, dropItem);
            if (info == null) {
               info = dropItemOnMiddle(item, dropItem);
            }
         }
      }
      return info;
   }

   /**
    * Tries to drop the element on the top edge of the passed item
    *
    * @param item
    * @return
    */
   private DropTargetInfo dropElementOnTop(HierarchyItem item) {
      DropTargetInfo info;

      final HierarchyItem acceptorItem = (HierarchyItem)item.getParent();
      if (acceptorItem != null) {
         final int ind = acceptorItem.getChildren().indexOf(item);
         info = acceptorItem.getDropping().accept (draggingObj, draggingType, ind);
         if (info != null) {
            needExpanding(acceptorItem, info, draggingObj);
            return info;
         }
      }

      return null;
   }

   /**
    * Tries to drop element on physical position defined by the passed item
    *
    * @param item
    * @return
    */
   private DropTargetInfo dropElementOnMiddle(HierarchyItem item) {
      DropTargetInfo info;
      int ind;
      if (!item.getChildren().isEmpty()  && item.isExpanded()) {
         ind = item.getChildren().size();
      } else {
         // The index -1 is passed for a collapsed or empty container, leaving accept() to pick the
         // slot; an expanded one gets the end index, appending after the children.
         ind = -1;
      }

      info = item.getDropping().accept(draggingObj, draggingType, ind);
      if (info != null) {
         needExpanding(item, info, draggingObj);
         return info;
      }
      return null;
   }

   /**
    * Tries to drop the element on the bottom edge of the passed item
    *
    * @param item
    * @return
    */
   private DropTargetInfo dropElementOnBottom(HierarchyItem item) {
      DropTargetInfo info;
      final HierarchyItem acceptorItem = (HierarchyItem)item.getParent();
      if (acceptorItem != null) {
         // The index after the item, e.g. a row at index 2 gives an insertion at index 3.
         int ind = acceptorItem.getChildren().indexOf(item) + 1;
         info = acceptorItem.getDropping().accept(draggingObj, draggingType, ind);
         if (info != null) {
            needExpanding(acceptorItem, info, draggingObj);
            return info;
         }
      }
      return null;
   }

   /**
    * Tries to drop element on top of the first child of the passed item
    *
    * @param item
    * @return
    */
   private DropTargetInfo dropElementAsFirstChild(HierarchyItem item) {
      DropTargetInfo info = item.getDropping().accept(draggingObj, draggingType, 0);
      if (info != null) {
         needExpanding(item, info, draggingObj);
         return info;
      }
      return null;
   }

   private DropTargetInfo dropElementAsLastChild(HierarchyItem item) {
      DropTargetInfo info = item.getDropping().accept(draggingObj, draggingType, item.getChildren().size());
      if (info != null) {
         needExpanding(item, info, draggingObj);
         return info;
      }
      return null;
   }

   /**
    * Tries to drop item on top edge of the passed one
    *
    * @param item
    * @return
    */
   private DropTargetInfo dropItemOnTop(HierarchyItem item, HierarchyItem dropItem) {
      DropTargetInfo info = null;

      final HierarchyItem acceptorItem = (HierarchyItem)item.getParent();
      if (acceptorItem != null) {
         final int ind = acceptorItem.getChildren().indexOf(item);
         // Rejected when the dragged item is an ancestor of the acceptor, which would make a
         // cycle, or when the item at that index is already the dragged item, which would be a
         // no-op move.
         if (!Helper.isParent(dropItem, acceptorItem) &&
            (acceptorItem.getChildren().size() <= ind || (acceptorItem.getChildren().get(ind) != dropItem)))
         {
            info = acceptorItem.getDropping().accept(dropItem, draggingType, ind);
            if (info != null) {
               needExpanding(acceptorItem, info, dropItem.getFxObj());
            }
         }
      }
      return info;
   }

   /**
    * Tries to drop item on the passed one
    *
    * @param item
    * @return
    */
   private DropTargetInfo dropItemOnMiddle(HierarchyItem item, HierarchyItem dropItem) {
      DropTargetInfo info;

      // Containers that can hold a shy placeholder are kept out of this branch, so that they go
      // through accept() with the shy expansion logic rather than appending after the visible
      // children.
      if (!isUniqueObject(dropItem) && item.isExpanded() && !item.getChildren().isEmpty()
               && !ShyPlaceHolderItem.canHaveShy(item.getFxObj())) {
         return dropItemAsLastChild(item, dropItem);
      }

      info = null;
      if ((item != dropItem) && !Helper.isParent(dropItem, item)) {
         info = item.getDropping().accept(dropItem, draggingType, item.getChildren().size());
         if (info != null) {
            needExpanding(item, info, dropItem.getFxObj());
            return info;
         }
      }
      return null;
   }

   /**
    * Tries to drop at the bottom edge of the passed item
    *
    * @param item
    * @return
    */
   private DropTargetInfo dropItemOnBottom(HierarchyItem item, HierarchyItem dropItem) {
      // For an expanded node with children, the bottom edge lies directly above its first child,
      // so it is handled as a drop on top of that child.
      if ((item.getFxObj() instanceof Node) && item.isExpanded() && (!item.getChildren().isEmpty())) {
         return dropItemOnTop((HierarchyItem)item.getChildren().get(0), dropItem);
      }

      DropTargetInfo info = null;

      final HierarchyItem acceptorItem = (HierarchyItem)item.getParent();
      if ((acceptorItem != null) && !Helper.isParent(dropItem, acceptorItem)){
         final int ind = acceptorItem.getChildren().indexOf(item);
         // The next sibling already being the dragged item means the drop would not change the
         // order, so no target is offered.
         if ((acceptorItem.getChildren().size() > ind + 1) && (acceptorItem.getChildren().get(ind + 1) == dropItem)){
         }else{
            info = acceptorItem.getDropping().accept(dropItem, draggingType, ind + 1);
         }
      }

      if (info != null) {
         needExpanding(acceptorItem, info, dropItem.getFxObj());
      }
      return info;
   }

   /**
    * Tries to drop on top of the first child of the passed item
    *
    * @param item
    * @return
    */
   private DropTargetInfo dropItemAsFirstChild(HierarchyItem item, HierarchyItem dropItem) {
      DropTargetInfo info = item.getDropping().accept(dropItem, draggingType, 0);
      if (info != null) {
         needExpanding(item, info, dropItem.getFxObj());
         return info;
      }
      return null;
   }

   private DropTargetInfo dropItemAsLastChild(HierarchyItem item, HierarchyItem dropItem) {
      DropTargetInfo info = null;
      // Appending the item that is already last would change nothing, so it is skipped.
      if (item.getChildren().get(item.getChildren().size() - 1) != dropItem){
         info = item.getDropping().accept(dropItem, draggingType, item.getChildren().size());
         if (info != null) {
            needExpanding(item, info, dropItem.getFxObj());
         }
      }

      return info;
   }

   /**
    * Drop an item on the root
    *
    * @param rootItem
    * @param dropItem
    * @param mousePosition
    * @return
    */

   private DropTargetInfo dropItemOnRoot(final HierarchyItem rootItem,
                                          final HierarchyItem dropItem,
                                          final Helper.MousePosition mousePosition
                                         )
   {

      DropTargetInfo info = null;

      if (!rootItem.getChildren().isEmpty()  && rootItem.isExpanded()) {
         if (rootItem.getChildren().get(rootItem.getChildren().size() - 1) != dropItem){
            info = dropItemAsLastChild(rootItem, dropItem);
         }
      }else{
         info = dropItemOnMiddle(rootItem, dropItem);
      }

      return info;
   }

   /**
    * Get the last shown child of the item.
    *
    * Could be Null in the case of:
    *  - the parent is not visible we are talking about the last one on the screen
    *  - the parent has not visible children
    *
    * @param parent
    * @return
    */
   private HierarchyItem getLastShownChild(HierarchyItem parent) {
      HierarchyItem last = null;
      if (parent.isExpanded()) {
         ObservableList<TreeItem<HBox>> children = parent.getChildren();
         if (!children.isEmpty()){
            last = (HierarchyItem)children.get(children.size() -1);
            //check vertically of parent and last child itself
            if (Helper.getCenterY(parent) > Helper.getCenterY(last)){
               last = null; //the last child is above
            }
         }
      }
      return last;
   }


    /**
     * Shows the visual drop zone for the passed drop target information: a frame around
     * the target item, or a line from the container's open/close arrow down to the
     * insertion position.
     *
     * @param info
     */
    private void setDropTargetZone(DropTargetInfo info){

      if ((droppingZone != null) && (droppingZone.getParent() != null)) {
         frame.removeDnDVisual(droppingZone);
         droppingZone = null;
      }

      if (info == null){
         return;
      }

      //operating with the last component, (leaf)
      HierarchyItem item = HierarchyItem.find(info.getTargetPath());
      assert item != null: "unexpected null container";
      HierarchyItem positionItem = null;

      if (info instanceof NamedDropTargetInfo) {
         if (!item.getChildren().isEmpty()  && item.isExpanded()){
            ComponentDefinition.ChildName childName = ((NamedDropTargetInfo)info).getChildName();
            for (TreeItem<HBox> ch :item.getChildren()) {
               if (childName.equals(((HierarchyItem) ch).getChildName())) {
                  item = (HierarchyItem) ch;
                  break;
               }
            }
         }
      } else if (info instanceof IndexedDropTargetInfo){
         if (!item.getChildren().isEmpty()  && item.isExpanded()){
            int position = ((IndexedDropTargetInfo)info).getIndex();
            // Index 0 draws the line from the container row itself; index n uses child n-1, e.g.
            // index 3 places the line under the third child; an index out of range falls back to
            // the last child.
            if (position == 0){
               positionItem = item;
            }else if (position > 0 && position <=item.getChildren().size()){
               positionItem = (HierarchyItem) item.getChildren().get(position - 1);
            }else{
               positionItem = (HierarchyItem) item.getChildren().get(item.getChildren().size() - 1);
            }
         }
      }

      //a little backward if any of the upper level is not at all visible

      HierarchyItem parent = (HierarchyItem)item.getParent();
      HierarchyItem child = item;
      // When an ancestor is collapsed the target row is not on screen, so the outline moves up to
      // the highest collapsed ancestor and becomes a frame instead of a line.
      while ((parent != null) && !parent.isExpanded()){
         child = parent;
         positionItem = null;
         parent = (HierarchyItem)parent.getParent();
      }

      item = child;

      //presentational part

      final double x = treeView.localToScene(0, 0).getX();
      double y;

      double minY = treeView.localToScene(0, 0).getY();
      double maxY = treeView.localToScene(0, treeView.getLayoutBounds().getMaxY()).getY();

      if (positionItem == null) {

         if (!Helper.isPresent(treeView, item)){
            return;
         }

         y = Helper.getTopY(treeView, item);
         // The top and bottom are clamped to the visible part of the tree, so the frame never
         // reaches outside the view.
         if (y<minY) y = minY;

         double h = Helper.getBottomY(treeView, item);

         if ((h<minY) || (h>maxY)) {
            h = maxY;
         }

         droppingZone = (Node) RectangleBuilder.create()
            .height( ROUND.round(h - y))
            .width(treeView.getWidth())
            .fill(Color.TRANSPARENT)
            .strokeWidth(1.0)
            .stroke(SBPreferences.getPreferences().getDropTargetRing())
            .layoutX(ROUND.round(x))
            .layoutY(ROUND.round(y))
            .build();

      } else{

         if (positionItem != item){
            // The line must end below the whole visible subtree of the preceding child, not just
            // below its own row.
            positionItem = (HierarchyItem) Helper.getLastShownChildItem(positionItem);
         }
         Helper.HIDDEN itemPos = Helper.getItemPosition(treeView, item);
         Helper.HIDDEN positionItemPos = Helper.getItemPosition(treeView, positionItem);

         //the container is out the node
         if ((positionItemPos == Helper.HIDDEN.HIDDEN_ABOVE) || (itemPos == Helper.HIDDEN.HIDDEN_BELOW)){
            return;
         }

         Point2D containerArrayCenter = Helper.getOpenCloseArrayCenter(item);
         double openCloseX = containerArrayCenter.getX();
         double openCloseY;
         // When the container row is scrolled above the view, the line starts just inside the top
         // edge instead.
         if (itemPos == Helper.HIDDEN.HIDDEN_ABOVE){
            openCloseY = minY + 6; //todo - 6 must be taken from helper
         }else{
            openCloseY = containerArrayCenter.getY();
         }

         double h;
         //find next visible
         if (item == positionItem){
            h = Helper.getBottomY(treeView, positionItem)+ DROP_ZONE_HALF_HEIGHT;
         }else {
            if (positionItemPos == Helper.HIDDEN.PRESENT_IN_MIDDLE) {
               h = Helper.getBottomY(treeView, positionItem)+ DROP_ZONE_HALF_HEIGHT;
            }else{
               h = maxY;
            }
         }

         boolean putLastTopLine = true;

         // When the end is outside the view, the line runs to the bottom edge and the double
         // insertion line is left out, since its position would be off screen.
         if ((h<minY)||(h>maxY)) {
            h = maxY;
            putLastTopLine = false;
         }

         // Coordinates snap to integer plus half so 1-pixel strokes fall on pixel centres and stay
         // sharp.
         openCloseY = ROUND.round(openCloseY);
         h = ROUND.round(h);

         // The 4 offset starts the vertical line just under the open/close arrow centre.
         MoveTo m1 = new MoveTo (openCloseX,  openCloseY - 4);//Move from array
         VLineTo v1 = new VLineTo(h);

         if (putLastTopLine){
            MoveTo m2 = new MoveTo (ROUND.round(x),  h);//Move at last row
            HLineTo p1 = new HLineTo(ROUND.round(x + treeView.getWidth()));
            MoveTo m3 = new MoveTo (ROUND.round(x),     h + DROP_ZONE_HALF_HEIGHT);//Move at last row
            HLineTo p2 = new HLineTo(ROUND.round(x + treeView.getWidth()));
            droppingZone =  (Node)PathBuilder.create()
              .elements( new PathElement[]{m1, v1, m2, p1, m3, p2} )
              .stroke(SBPreferences.getPreferences().getDropTargetRing())
              .build();
         }else{ //we can not put a final line
            droppingZone =  (Node)PathBuilder.create()
              .elements( new PathElement[]{m1, v1} )
              .stroke(SBPreferences.getPreferences().getDropTargetRing())
              .build();
         }
      }

      frame.addDnDVisual(droppingZone);

   }

   /**
    *
    * @param target
    * @param info
    */
   private boolean needExpanding(HierarchyItem target, DropTargetInfo info, Object draggedObj) {

      //this code is executed in a loop
      if (!expandingJobList.isEmpty()
         && (expandingJobList.get(expandingJobList.size()-1).getItem() == target))
      {
         return true;
      }

      boolean willBe = false;

      // When the last job already targets this item the method returned above, so this test is
      // always true here; only one job per target is queued in a row.
      if (expandingJobList.isEmpty()
         || (expandingJobList.get(expandingJobList.size()-1).getItem() != target))
      {
         if (!(target instanceof ShyPlaceHolderItem) && ShyPlaceHolderItem.needsShy(target.getFxObj(), draggedObj)) {
            //remember the expansion state to restore it on cleanup
            final boolean expanded = target.isExpanded();
            final HierarchyItem shyItem = ShyPlaceHolderItem.createShyPlaceHolderItem(target.getHierarchy(), target.getFxObj());

              Runnable expandingCB = new Runnable() {

                public void run() {
                  // The shy placeholder goes in at index 0, so it shows as the first child while
                  // the drag hovers.
                  target.getChildren().add(0, shyItem);
                  target.setExpanded(true);
                  // The new drop target info is published one frame later, after the tree has laid
                  // out the expanded children; setting it to null first forces an invalidation
                  // even when the same info object is set again, so the zone is redrawn at the new
                  // row positions.
                  Utils.doNextFrame(new Runnable() {
                     public void run() {
                        frame.setDropTargetInfo(null);
                        frame.setDropTargetInfo(info);
                     }
                  });
                }
             };

              Callback<Boolean, Boolean> cleanCB = new Callback<Boolean, Boolean>() {
                 public Boolean call(Boolean done) {
                    target.getChildren().remove(shyItem);
                    // Expanding to show the shy placeholder changed the user's expansion state; it
                    // is rolled back only when the item was collapsed before the job ran.
                    if (!expanded) { //to compensate the process of expanding and remove the shy item
                        target.setExpanded(false);
                    }
                    return true;
                 }
               };

              expandingJobList.add(new ExpandingJob(treeView, target, expandingCB, cleanCB));
              willBe = true;

         } else {
            if (!target.isExpanded() && !target.getChildren().isEmpty()) {
              Runnable cb = new Runnable() {
                 public void run() {
                    target.setExpanded(true);
                    Utils.doNextFrame(new Runnable() {
                       public void run() {
                          frame.setDropTargetInfo(null);
                          frame.setDropTargetInfo(info);
                       }
                    });
                 }
              };
              expandingJobList.add(new ExpandingJob(treeView, target, cb, null));
              willBe = true;
            }
         }
      }
      return willBe;
   }


   /**
    * Clear the DnD drop information. The possible dropping zone and any temporal structure used in the DnD action.
    */
   private void clear() {
      frame.setDropTargetInfo(null);
      draggingObj = null;
      draggingType = null;
      dndChildName = null;
      currentDropTargetInfo = null; //invalid
      currentPosition = null; //no position at all
   }

   private void clearExpandingJobs(boolean close){
      for (ExpandingJob job: expandingJobList){
         job.cancelIfOut(null, close);
      }
      expandingJobList.clear();
   }

   /**
    * Returns the component path of the item
    * @param item
    * @return
    */
   private ComponentPath getPath(HierarchyItem item){
      // A holder item has no path of its own, so the parent's path is used.
      if (item instanceof HolderItem){ //the item directly does not see the hieararchy
         return Helper.getComponentPath((HierarchyItem)item.getParent());
      }
      return Helper.getComponentPath(item);
   }

   /**
    * Returns true if this type can be only in a element in a hierarchy, in that case no need such element be dropped on
    * the space of other tooltip
    * @param type
    * @return
    */
   private static boolean isUniqueType(Object type){
      return
         "application/fx-tooltip".equals(type) ||
         "application/fx-context-menu".equals(type);
   }

   /**
    * Returns true if the item's object can be only one in an element in a hierarchy (tooltip or context menu)
    * @param item
    * @return
    */
   private static boolean isUniqueObject(HierarchyItem item){
      return item.getFxObj() instanceof Tooltip || item.getFxObj() instanceof ContextMenu;
   }

}
