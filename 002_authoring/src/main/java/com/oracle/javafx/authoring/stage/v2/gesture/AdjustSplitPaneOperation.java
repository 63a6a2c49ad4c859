/*
 * Moves one SplitPane divider for the length of a mouse drag and commits the result as one
 * transaction. The constructor captures the handles, the index of the dragged divider and a
 * snapshot of all divider positions. Each drag writes simulated positions straight onto the live
 * SplitPane and refreshes a HUD that shows the divider's percentage near the pointer. On release,
 * the live positions are read, the snapshot is put back, and the new positions are recorded
 * through the transaction manager; then the HUD is removed and selection drawing is turned on.
 * Calls are expected in the order construct, drag any number of times, release.
 */
package com.oracle.javafx.authoring.stage.v2.gesture;

import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.model.FxCoord;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.Hud;
import com.oracle.javafx.authoring.stage.v2.EditModeController;
import com.oracle.javafx.authoring.stage.v2.handles.HandlesV2;
import com.oracle.javafx.authoring.stage.v2.handles.SplitPaneDesignInfoX;
import com.oracle.javafx.authoring.stage.v2.handles.SplitPaneSelectionHandles;

import java.util.Arrays;

import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.input.MouseEvent;

/**
 * This class implements a move divider operation performed using a mouse
 * gesture.
 * 
 */
public class AdjustSplitPaneOperation {

    private final EditModeController modeController;
    private final SplitPaneSelectionHandles splitPaneHandles;
    private final int dividerIndex;
    private Hud hud;

    /**
     * Divider positions at start.
     */
    private final double[] startDividerPositions;

    /**
     * Creates a new AdjustSplitPaneOperation.
     * 
     * @param modeController the parent ModeController
     * @param dividerHandleNode the Node representing the SplitPane divider
     * handle
     */
    public AdjustSplitPaneOperation(EditModeController modeController, Node dividerHandleNode) {
        modeController.getStageView();
        this.modeController = modeController;
        splitPaneHandles = (SplitPaneSelectionHandles)HandlesV2.getHandles(dividerHandleNode);
        dividerIndex = SplitPaneSelectionHandles.getDividerIndex(dividerHandleNode);
        final SplitPane splitPane = splitPaneHandles.getTarget();
        final double[] dividerPositions = splitPane.getDividerPositions();
        // Arrays.copyOf keeps an independent snapshot, so setDividerPositions calls during the
        // drag cannot alter the values restored on release.
        this.startDividerPositions = Arrays.copyOf(dividerPositions, dividerPositions.length);
    }

    public void handleMouseDraggedEvent(MouseEvent e) {

        // Simulate a divider position change
        final SplitPaneDesignInfoX di = new SplitPaneDesignInfoX();
        final SplitPane splitPane = splitPaneHandles.getTarget();

        // Positions come from the pointer's scene coordinates, not from a delta against the press
        // point.
        final double[] newDividerPositions = di.simulateDividerMove(splitPane, dividerIndex, e.getSceneX(), e.getSceneY());
        splitPaneHandles.getTarget().setDividerPositions(newDividerPositions);
        
        updateHud(e);
    }

    public void handleMouseReleasedEvent(MouseEvent e) {

        final StageView stageView = modeController.getStageView();
        final SplitPane splitPane = splitPaneHandles.getTarget();
        final Element element = Element.forNode(splitPane);
        // Read before the restore below, because the restore overwrites the live values with the
        // snapshot.
        final double[] newDividerPositions = splitPane.getDividerPositions();
        
        // Restore the start positions; the transaction applies the new ones.
        splitPane.setDividerPositions(startDividerPositions);
        
        try {
            
            final Transaction t = modeController.getTransactionManager().create("transaction.move.divider");
            
            // Record the new divider positions
            t.setProperty(element, splitPane, PropUtils.SplitPane_DIVIDER_POSITIONS,
                    newDividerPositions, null);
            t.close();
            
        } finally {
            
            // The HUD is null when the button is released without any drag, because only updateHud
            // creates it.
            if (hud != null) {
                hud.detach();
                hud = null;
            }
            
            stageView.setShouldDrawSelection(true);
        }
    }
    
    private void updateHud(MouseEvent e) {

        final StageView stageView = modeController.getStageView();
        if (hud == null) {
            hud = new Hud(stageView, new String[]{"0 %%"});
            hud.attach(stageView.getLegacySelectionGroup());
        }

        // Reads back the value just applied, so the HUD shows what the SplitPane actually holds
        // for this divider.
        double dividerPosition = splitPaneHandles.getTarget().getDividerPositions()[dividerIndex];

        // Shows two decimals followed by a percent sign, so 0.4567 displays as 45.67 %.
        String str = String.format("%.2f %%", dividerPosition * 100);
        hud.display(new String[]{str});
        hud.moveTo(FxCoord.make(e.getSceneX(), e.getSceneY()));
    }    
}
