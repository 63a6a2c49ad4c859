/*
 * Runs one drag-and-drop gesture: a visual follows the pointer in a Frame's drag layer, drop
 * targets under it are entered and exited, and on release the first accepting target gets the
 * drop. show starts the gesture by adding the visual, hooking the scene and setting working. drag
 * and finish return at once unless working is set. enteredTargets, refused, currentTarget and
 * lastE carry state between calls, and Escape cancels through finish.
 */
package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.GlassPane;
import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.cursors.Cursors;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

public class TreeDragContext extends DragContext {
	private Node originalShape;
	private MouseEvent lastE;
	double deltaX, deltaY;
	private Cursor oldCursor;
	private boolean showingCustomCursor;
	private boolean valid = false;
	private ColorAdjust adjust = new ColorAdjust();
	private Scene scene;
	private final EventHandler<KeyEvent> keyEventFilter;
	private boolean working;
	private DropTarget currentTarget;
	private ObservableList<DropTarget> enteredTargets;
	private List<DropTarget> refused;

	public TreeDragContext(final Node visual) {
		super(visual);
		// valid is still false here, so saturation is -0.8 and the shape shows greyed; the effect
		// is applied only when the visual has none of its own.
		adjust.setSaturation(valid ? 0 : -.8f);
		working = false;
		enteredTargets = FXCollections.observableArrayList();
		refused = new ArrayList<>();
		if (getVisual().getEffect() == null) {
			getVisual().setEffect(adjust);
		}

		keyEventFilter = new EventHandler<KeyEvent>() {

			@Override
			public void handle(final KeyEvent ke) {
				// Escape cancels only a running drag; with no recorded mouse event finish cannot
				// run, so the flag is just cleared.
				if (working && KeyCode.ESCAPE.equals(ke.getCode())) {
					if (lastE != null) {
						finish(scene, lastE, true);
					} else {
						working = false;
					}
				}
			}

		};
	}

	public Node getOriginalShape() {
		return originalShape;
	}

	public void setOriginalShape(final Node originalShape) {
		this.originalShape = originalShape;
	}

	public Scene getScene() {
		return scene;
	}

	/**
	 * Moves the Escape filter to the new scene and remembers that scene's cursor so finish can
	 * restore it.
	 */
	public void setScene(final Scene scene) {
		if (this.scene != scene) {
			if (this.scene != null) {
				this.scene.removeEventFilter(KeyEvent.KEY_PRESSED, keyEventFilter);
			}
			if (scene != null) {
				scene.addEventFilter(KeyEvent.KEY_PRESSED, keyEventFilter);
			}
			this.scene = scene;
			if (scene != null) {
				oldCursor = scene.getCursor();
			}
		}
	}

	public void show(final Scene scene, final MouseEvent e) {
		if (working) {
			return;
		}
		lastE = e;
		positionDragShape(getVisual(), e);
		getFrame(scene).addDnDVisual(getVisual());
		setScene(scene);
		drag(e);
		working = true;
	}

	public void hide(final Scene scene) {
		getFrame(scene).removeDnDVisual(getVisual());
	}

	/**
	 * Matches by scene identity; a scene with no Frame is an error, reported with the stage title
	 * when the window is a Stage.
	 */
	private Frame getFrame(final Scene scene) {
		for (final Frame frame : Frame.getFrames()) {
			if (frame.getScene() == scene) {
				return frame;
			}
		}
		final Window window = scene.getWindow();
		final String title = window instanceof Stage ? ((Stage) window).getTitle() : "";
		throw new RuntimeException("Cannot find  frame for the scene " + title);
	}

	@Override
	public void replaceVisual(final Node newVisual) {
		// A null argument brings back the previous visual: replacing A with B stores A as
		// original, and a later null call swaps A back and stores B.
		Node node = newVisual;
		if (node == null && getOriginalShape() != null) {
			node = getOriginalShape();
			setOriginalShape(null);
		}
		setOriginalShape(getVisual());
		final ObservableList<Node> children = NodeSequence.getChildren(getScene());
		children.remove(getVisual());
		setVisual(node);
		if (getVisual().getEffect() == null) {
			getVisual().setEffect(adjust);
		}
		positionDragShape(getVisual(), lastE);
		children.add(getVisual());
	}

	protected void positionDragShape(final Node shape, final MouseEvent e) {
		final Bounds bounds = shape.getBoundsInLocal();
		// Centers the shape's local bounds on the pointer: with minX 0, width 40 and sceneX 100,
		// translateX becomes 80.
		final double x = e.getSceneX() - (bounds.getMinX() + bounds.getWidth() / 2);
		final double y = e.getSceneY() - (bounds.getMinY() + bounds.getHeight() / 2);

		getVisual().setTranslateX(x);
		getVisual().setTranslateY(y);
	}

	@Override
	public void snap(final double deltaX, final double deltaY) {
		this.deltaX = deltaX;
		this.deltaY = deltaY;
		// Offsets add to the current translation, and the deltas are kept to pass to drop.
		getVisual().setTranslateX(getVisual().getTranslateX() + deltaX);
		getVisual().setTranslateY(getVisual().getTranslateY() + deltaY);
	}

	public void finish(final Scene scene, final MouseEvent e) {
		finish(scene, e, false);
	}

	public void finish(final Scene scene, final MouseEvent e, final boolean cancel) {
		if (!working) {
			return;
		}
		lastE = e;
		// Targets are refreshed at the release point and the current one is asked again whether it
		// accepts, before the visual is removed.
		enterExit(e);
		scene.setCursor(oldCursor);
		positionDragShape(getVisual(), e);
		final boolean ok = currentTarget == null ? false : currentTarget.drag(e, this);
		hide(scene);
		// A cancelled or refused drop skips drop, but every target still entered gets exit before
		// the list is reset.
		if (ok && !cancel) {
			currentTarget.drop(e, deltaX, deltaY, this);
		}
		for (final DropTarget t : enteredTargets) {
			t.exit(e, this);
		}
		enteredTargets = FXCollections.observableArrayList();
		working = false;
	}

	private ObservableList<DropTarget> findDropTargets(final MouseEvent e) {
		final Frame frame = getFrame(getScene());
		final List<DropTarget> targetList = frame.getDropTarget(e.getSceneX(), e.getSceneY());
		// The frame's own targets win; the glass pane is picked only when the frame reports none.
		if (!targetList.isEmpty()) {
			setCore(targetList);
		} else {
			setCore(GlassPane.pick(getScene(), e.getSceneX(), e.getSceneY()));
		}
		final ObservableList<DropTarget> targets = FXCollections.observableArrayList();
		if (getCore() != null) {
			// The dragged visual lies under the pointer, so it is removed to keep it from being
			// its own target.
			getCore().remove(getVisual());
			for (final Object obj : getCore()) {
				if (obj instanceof DropTarget) {
					final DropTarget target = (DropTarget) obj;
					if (!targets.contains(target)) {
						targets.add(target);
					}
				}
				// A glass pane stands in for the DropTarget held as its client data; duplicates
				// are skipped and pick order is kept.
				if (obj instanceof GlassPane) {
					final GlassPane glassPane = (GlassPane) obj;
					if (glassPane.getClientData() instanceof DropTarget) {
						final DropTarget target = (DropTarget) glassPane.getClientData();
						if (!targets.contains(target)) {
							targets.add(target);
						}
					}
				}

			}
		}

		return targets;
	}

	private void enterExit(final MouseEvent e) {
		final ObservableList<DropTarget> targets = findDropTargets(e);
		// Targets no longer under the pointer get exit, and their refusals are forgotten so
		// re-entry asks them again.
		for (final DropTarget target : enteredTargets) {
			if (!targets.contains(target)) {
				target.exit(e, this);
			}
		}
		final List<DropTarget> toRemove = new ArrayList<>();
		for (final DropTarget ref : refused) {
			if (!targets.contains(ref)) {
				toRemove.add(ref);
			}
		}
		refused.removeAll(toRemove);
		// New targets are entered from last to first, and one that refuses joins refused. For
		// picked [A, B] with A already entered and B refusing, enteredTargets ends as [A] and A is
		// current.
		final ObservableList<DropTarget> reverseTargets = FXCollections.observableArrayList(targets);
		FXCollections.reverse(reverseTargets);
		for (final DropTarget target : reverseTargets) {
			if (!refused.contains(target) && !enteredTargets.contains(target)) {
				if (!target.enter(e, this)) {
					refused.add(target);
				}
			}
		}

		enteredTargets = targets;
		enteredTargets.removeAll(refused);
		currentTarget = enteredTargets.size() > 0 ? enteredTargets.get(0) : null;
	}

	public void drag(final MouseEvent e) {
		if (!working) {
			return;
		}
		lastE = e;
		positionDragShape(getVisual(), e);
		enterExit(e);
		boolean ok = false;
		if (currentTarget != null) {
			ok = currentTarget.drag(e, this);
		}
		updateCursor(ok);
	}

	private void updateCursor(final boolean canDrop) {
		valid = canDrop;
		// The cursor changes only when validity flips: the scene cursor is saved before the
		// invalid cursor is shown and restored once a drop is possible.
		if (showingCustomCursor != !canDrop) {
			final Scene s = getScene();
			if (s != null && canDrop) {
				s.setCursor(oldCursor);
			} else if (s != null) {
				oldCursor = s.getCursor();
				s.setCursor(Cursors.getInvalidDndCursor());
			}
			showingCustomCursor = !canDrop;
		}
	}

}
