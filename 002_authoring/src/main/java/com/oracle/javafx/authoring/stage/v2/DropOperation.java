/*
 * Performs one drop of a new component onto the stage inside a single transaction. run() asks the
 * drop target to insert the component. When the target's definition is a container that supports
 * child positioning, it then forces layout and moves the new child so its center sits on the drop
 * point. Any Error or RuntimeException aborts the transaction, logs a warning and is rethrown;
 * otherwise the transaction is closed and the new component is selected.
 */
package com.oracle.javafx.authoring.stage.v2;

import com.oracle.javafx.authoring.SelectionContext;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.droptargetinfo.DropTargetInfo;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.util.Utils;

import java.text.MessageFormat;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;

public class DropOperation {

    private final DropTargetInfo dropTargetInfo;
    private final Object newComponent;

    private final double sceneX;
    private final double sceneY;
    private final EditModeController modeController;

    public DropOperation(DropTargetInfo dropTargetInfo, Object newComponent, double sceneX, double sceneY, EditModeController modeController) {
        // The new component must be a type known to the component dictionary; these checks run
        // only with assertions enabled.
        assert dropTargetInfo != null;
        assert newComponent != null;
        assert ComponentDictionary.lookupDefinition(newComponent.getClass(), false) != null;

        this.dropTargetInfo = dropTargetInfo;
        this.newComponent = newComponent;
        this.sceneX = sceneX;
        this.sceneY = sceneY;
        this.modeController = modeController;
    }

    public void run() {
        final Object targetComponent = dropTargetInfo.getTargetPath().getTargetChild();
        final ComponentDefinition def = ComponentDictionary.lookupDefinition(targetComponent.getClass());
        // One transaction carries both the insertion and the repositioning.
        final Transaction transaction = modeController.getTransactionManager().create("transaction.drop.on.stage");
        final SelectionContext selectionContext = modeController.getStageView().getSelection().getSelectionContext();
        ComponentPath newComponentPath;
        try {
            // The returned path is what gets selected once the transaction closes.
            newComponentPath = dropTargetInfo.dropComponent(newComponent, transaction);
            if (def instanceof ContainerComponentDefinition) {
                final ContainerComponentDefinition cdef = (ContainerComponentDefinition) def;
                if (cdef.isChildPositioningSupported()) {
                    // force a layout pass before positioning the new child
                    Utils.forceMultipleLayout(dropTargetInfo.getTargetPath().getNearestParentNode());

                    assert targetComponent instanceof Node;
                    assert newComponent instanceof Node;

                    // shift, if needed
                    double shift = 0;

                    // center new components to drop point
                    double x = sceneX + shift;
                    double y = sceneY + shift;
                    // Centering reads the child's layout bounds and scene transform, which is why
                    // the forced layout above has to run first.
                    centerChild((Node) targetComponent, (Node) newComponent, x, y, transaction);

                    shift += 10;
                }
            }
        } catch (Error e) {
            if (!transaction.isClosed()) {
                transaction.abort(e);
            }
            Utils.printWarning(modeController.getTransactionManager().getProject(),
                    MessageFormat.format(Utils.getI18N().getString("transaction.drop.on.stage.error"), String.valueOf(e)));
            throw e;
        } catch (RuntimeException e) {
            if (!transaction.isClosed()) {
                transaction.abort(e);
            }
            Utils.printWarning(modeController.getTransactionManager().getProject(),
                    MessageFormat.format(Utils.getI18N().getString("transaction.drop.on.stage.error"), String.valueOf(e)));
            throw e;
        } finally {
            if (!transaction.isClosed()) {
                transaction.close();
            }
        }
        // Selection happens after the transaction is closed, and the snapshot follows, so it is
        // taken of the selection just made.
        selectionContext.select(newComponentPath);
        transaction.takeSelectionSnapshot();
    }

    /**
     * Moves the child by the scene-space offset between its current center and the drop point, and
     * applies that same offset to its top-left corner. For example, bounds 0..100 by 0..40 whose
     * center maps to scene (250,120), dropped at (300,200), give dx 50 and dy 80. A corner at
     * scene (200,100) is then passed as (250,180).
     */
    private void centerChild(Node container, Node child, double sceneX, double sceneY, Transaction t) {
        final ContainerComponentDefinition containerDefinition = ComponentDictionary.lookupContainerDefinition(container.getClass());
        final Bounds childBounds = child.getLayoutBounds();
        final Point2D currentCenter = child.localToScene(getLayoutCenter(childBounds));
        double dx = sceneX - currentCenter.getX();
        double dy = sceneY - currentCenter.getY();

        final Point2D currentMin = child.localToScene(childBounds.getMinX(), childBounds.getMinY());
        double newMinX = currentMin.getX() + dx;
        double newMinY = currentMin.getY() + dy;

        containerDefinition.positionChild(container, child, newMinX, newMinY, t);
    }

    /**
     * Midpoint of the bounds; for example, minX 10 and maxX 30 give centerX 20.
     */
    private Point2D getLayoutCenter(Bounds nodeBounds) {
        double centerX = (nodeBounds.getMinX() + nodeBounds.getMaxX()) / 2;
        double centerY = (nodeBounds.getMinY() + nodeBounds.getMaxY()) / 2;
        return new Point2D(centerX, centerY);
    }
}
