package com.oracle.javafx.authoring.stage.v2;

import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.controls.DragContext;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.droptargetinfo.DropTargetInfo;
import com.oracle.javafx.authoring.stage.guides.MoveGuides;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.scene.Node;

/**
 * A DragGesture which drags a new component of some kind (say, a Button) from
 * the palette to the current stage view.
 * <p>
 * A NewComponentDndGesture can be queried via {@link #dragged(double, double)}
 * to realize a drag operation.
 * </p>
 * 
 */
public class NewComponentDndGesture {

	private final EditModeController modeController;
	private final Object newComponent;
	private final DragContext dragContext;

	private DropTargetInfo dropTargetInfo;
	private MoveGuides guides;
	private Node guidesNode;

	/**
	 * Constructs a new NewComponentDndGesture.
	 * 
	 * @param modeController
	 *            the EditModeController
	 * @param newComponent
	 *            the instance which is dragged, i.e. a new Button
	 */
	public NewComponentDndGesture(EditModeController modeController,
			Object newComponent,
			DragContext dragContext) {

		this.modeController = modeController;
		this.newComponent = newComponent;
		this.dragContext = dragContext;
		// The constructor computes guides for the whole stage view before any drop target is
		// known, so they are live from the first dragged() call.
		this.guides = new MoveGuides(modeController.getStageView());

		assert newComponent != null;
		assert ComponentDictionary.lookupDefinition(newComponent.getClass()) != null;

		// Guides must be attached before compute(); detach() in exit() or updateGuides() undoes
		// this.
		guides.attach();
		guides.compute();
	}

	/**
	 * Called while the drag operation moves over a stage view. Picks the
	 * drop target, updates its indication and the snap guides.
	 * 
	 * @param sceneX
	 *            event coordinate
	 * @param sceneY
	 *            event coordinate
	 * @return true if there is a drop target accepting the new component
	 */
	public boolean dragged(double sceneX, double sceneY) {

		// The drop target is updated first because updateGuides reads dropTargetInfo to choose the
		// guides' parent.
		updateCandidateContainer(sceneX, sceneY);
		updateGuides(sceneX, sceneY);

		// guides is null whenever the current target does not support child positioning, so
		// snapping only happens inside such containers.
		if (guides != null && guides.hasSuggestion()) {
			dragContext.snap(guides.getDeltaX(), guides.getDeltaY());
		}

		// The result reflects the target picked in this call, so a false return means drop() must
		// not be called.
		return dropTargetInfo != null;
	}

	/**
	 * Drops this NewComponentDndGesture.
	 * 
	 * @param sceneX
	 *            event coordinate
	 * @param sceneY
	 *            event coordinate
	 */
	public void drop(double sceneX, double sceneY) {

		// drop() is only valid after a dragged() call that returned true and no exit() since.
		assert dropTargetInfo != null;

		DropOperation operation = new DropOperation(dropTargetInfo,
				newComponent, sceneX, sceneY, modeController);
		operation.run();
	}

	/**
	 * Ends this NewComponentDndGesture without dropping.
	 */
	public void exit() {

		// Clearing the field and the frame indication keeps a later drop() from acting on a stale
		// target.
		dropTargetInfo = null;
		modeController.getStageView().getFrame().setDropTargetInfo(null);

		if (guides != null) {
			guides.detach();
		}
	}

	private void updateCandidateContainer(double sceneX, double sceneY) {

		final StageView stageView = modeController.getStageView();

		// the candidate container is suggested by stageView.pickDropTarget
		DropTargetInfo candidateInfo = stageView.pickDropTarget(sceneX, sceneY,
				newComponent);
		if (candidateInfo != null) {
			// The target is asked to accept a one-element list holding just the dragged component.
			final List<Object> candidateChildren = Arrays.asList(newComponent);
			if (candidateInfo.acceptComponents(candidateChildren)) {
				dropTargetInfo = candidateInfo;
			} else {
				dropTargetInfo = null;
			}
		} else {
			dropTargetInfo = null;
		}

		// Update the drop target indication
		stageView.getFrame().setDropTargetInfo(dropTargetInfo);
		if (dropTargetInfo != null) {
			// Pick the drop target again and update the indication
			dropTargetInfo = stageView.pickDropTarget(sceneX, sceneY,
					newComponent);
			assert dropTargetInfo != null;
			stageView.getFrame().setDropTargetInfo(dropTargetInfo);
		}
	}

	/*
	 * Drag guides (aka snap lines).
	 */

	/**
	 * While dropping into an element which supports positioning, this
	 * NewComponentDragGesture trys to suggest snapping for the drop.
	 */
	private void updateGuides(double sceneDX, double sceneDY) {

		final StageView stageView = modeController.getStageView();

		// With no drop target the guides are muted in the else branch below.
		final Object targetComponent = dropTargetInfo == null ? null
				: dropTargetInfo.getTargetPath().getTargetChild();

		if (targetComponent instanceof Node
				&& elementSupportsChildPositioning(targetComponent)) {

			// Already on the current MoveGuides stage?
			if (guidesNode != targetComponent) {
				// No, allocate a new one, valid for the current parent
				if (guides != null) {
					guides.detach();
				}
				guides = new MoveGuides(stageView);
				guides.attach();
				// An empty exclusion set means every child of the container takes part in the snap
				// computation.
				guides.compute(((Node) targetComponent),
						Collections.<Node> emptySet());
				guidesNode = (Node) targetComponent;
			}

			assert guides != null;
			guides.updateSuggestions(dragContext.getVisual());

		} else {

			// Mute any MoveGuides
			if (guides != null) {
				guides.detach();
				// guidesNode is reset with guides so that re-entering the same container builds
				// fresh guides.
				guides = null;
				guidesNode = null;
			}
		}
	}

	/**
	 * Returns a ContainerComponentDefinition for the supplied bean (if any).
	 */
	private static ContainerComponentDefinition getContainerDefinition(
			final Object c) {

		// c must be non-null; its runtime class, not any superclass lookup here, keys the
		// dictionary.
		final Class<?> componentClass = c.getClass();

		final ComponentDefinition definition = ComponentDictionary
				.lookupDefinition(componentClass);

		final ContainerComponentDefinition result;

		if (definition instanceof ContainerComponentDefinition) {
			result = (ContainerComponentDefinition) definition;
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Returns true if the supplied component is a container and supports child
	 * positioning.
	 */
	private boolean elementSupportsChildPositioning(final Object c) {
		final ContainerComponentDefinition definition = getContainerDefinition(c);
		final boolean result;
		if (definition != null) {
			// Non-container components and components without a dictionary definition report
			// false.
			result = definition.isChildPositioningSupported();
		} else {
			result = false;
		}
		return result;
	}

}
