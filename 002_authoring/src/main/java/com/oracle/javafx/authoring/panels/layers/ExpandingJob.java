package com.oracle.javafx.authoring.panels.layers;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

/**
 * This is a TimerTask that is running to fulfill Expanding Behaviour.
 * Expanding: makes visible a treeItem's children so they can be used
 * during a drag and drop. Said children are made visible/hidden once
 * the treeItem has been Expanded for a certain amount of time.
 */
public class ExpandingJob extends TimerTask {
            
    private static final long DELAY = 1000; //The delay before the treeItem is expanded.
        
    /**
     * All jobs share one Timer, and therefore one background thread that runs tasks in turn.
     */
    private static final Timer timer = new Timer(true);
    
    private final TreeView treeView;  //The TreeView that the item being Expanded is inside of.

    private final TreeItem item;  //The TreeItem to expand.
    
    private final Runnable timedCB; //The instructions to execute when the timer is fulfilled.

    private final Callback<Boolean, Boolean> cleanCallback; //The instructions to execute to hide.

    private boolean timed = false;  //A boolean checking whether the item contents are made visible.

    /**
     * Below is kept as an item, not a row index. Once the children appear, its top moves down, and
     * the hover band grows to cover them.
     */
    private TreeItem below = null;  //The next treeItem beneath this one after it is unfolded.

    public ExpandingJob(TreeView treeView, TreeItem item, Runnable setTargetCallback, Callback<Boolean, Boolean> cleanCallback) {
        
        this.treeView = treeView;
        this.item = item;
        timedCB = setTargetCallback;
        this.cleanCallback = cleanCallback;
        below = getBelow();
        // The task schedules itself on construction. A TimerTask can be scheduled only once, so
        // each job expands at most once. DELAY is in milliseconds.
        timer.schedule(this, DELAY);
    }
    
    // Timer Task methods
    
    /*
    *   This method runs once the timer is complete. It runs the 'setTargetCallback' run method.
    */
    @Override
    public void run() {
        // The timer fires on its own thread, so the callback is passed to the FX thread. timed is
        // set only after the callback has run there.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                timedCB.run();
                timed = true;
            }
        });
    }
    
    /*
    *   It checks if the event is happening at the intended treeItem and cancels the timertask if it isn't.
    */
    public boolean cancelIfOut(MouseEvent me, boolean close){
        boolean out;
        
        // A null event counts as leaving and cancels the job.
        if (me == null){
            out = true;
        } else if (timed){            //is expanded
            double topY = Helper.getTopY(treeView, item);
            
            if (me.getSceneY() < topY){  //out >top
                out = true;
            } else {
                // With no row below, any point still over the tree counts as inside.
                if (below == null){
                    out = Helper.getMousedTreeItem(treeView, me) == null;   //mouse is outside the treeview
                } else {
                    double bottomY = Helper.getTopY(treeView, below);
                    out = me.getSceneY() >= bottomY;   //out < bottom (or outside treeView);
                }
            }
        } else {                    //not expanded yet
            out = Helper.getMousedTreeItem(treeView, me) != item;   //mouse over another treeItem
        }

        if (out){
            cancel();
            // If the item was already expanded, leaving undoes it, through cleanCallback when one
            // is given and otherwise by collapsing the item.
            if (timed){
                if (cleanCallback != null){
                    cleanCallback.call(true);
                } else {
                    item.setExpanded(false);
                }
            }
        }
        
        return out;
    }
    /*
    *   Returns the treeItem that this timer task is managing.
    */
    public TreeItem getItem() { return item; }
    
    /*
    *   Returns the treeItem below this one after it is unfolded or is to be unfolded.
    */
    private TreeItem getBelow(){
        TreeItem below = null;
        if ((!item.getChildren().isEmpty()) && item.isExpanded()) {
            // When already expanded, the lower bound is the row after the last visible descendant.
            TreeItem lastChild = (TreeItem) item.getChildren().get(item.getChildren().size() - 1);
            while (lastChild.isExpanded() && !lastChild.getChildren().isEmpty()) {
                lastChild = (TreeItem) lastChild.getChildren().get(lastChild.getChildren().size() - 1);
            }
            int ind = treeView.getRow(lastChild) + 1;
            below = treeView.getTreeItem(ind);
        } else {
            int next = treeView.getRow(item) + 1;
            below = treeView.getTreeItem(next);
        }
        return below;
        
    }
}
