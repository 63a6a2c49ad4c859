package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.model.FxCoord;
import com.oracle.javafx.authoring.runtime.Element;

import javafx.scene.input.KeyEvent;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Base class of interaction objects that go with an {@link InteractionManager}.
 *
 */
public abstract class Interaction {

    /**
     * {@link FxCoord} of mouse down event.
     */
    @Nonnull
    protected final FxCoord start;
    /**
     * The editor that is involved in this interaction.
     */
    @Nonnull
    protected final StageView editor;
    /**
     * Not written by this base class.
     */
    protected double currentX;
    protected double currentY;

    protected Interaction(@Nonnull StageView editor, @Nonnull FxCoord start) {
        this.editor = editor;
        this.start = start;
    }

    protected Project project() {
        return editor.getProject();
    }

    // Called when the interaction is activated.
    public abstract void begin();

    // Called when the interaction completes.
    public abstract void end(boolean cancelled);

    // Called whenever the cursor position updates, with the
    // latest cursor position in scene coords.
    public abstract void update(@Nonnull FxCoord scenePos);

    /**
     * Returns the handles to present during this interaction, if any.
     */
    @CheckForNull
    public Handles createHandles() {
        // Default: the interaction shows no handles.
        return null;
    }

    /**
     * Returns the HUD to present during this interaction, if any.
     */
    @CheckForNull
    public abstract Hud createHud();

    /**
     * Default: key presses and releases are ignored.
     */
    public void key(@Nonnull KeyEvent event, boolean pressed) {
    }

    /**
     * Dims the actor to 70% of its current opacity, e.g. 1.0 becomes 0.7, and returns a Runnable
     * that puts back the opacity captured here.
     */
    public Runnable interactAppearance(@Nonnull Element actor) {
        final double originalOpacity = actor.getNode().getOpacity();
        actor.getNode().setOpacity(originalOpacity * 0.7f);
        return new Runnable() {

            @Override
            public void run() {
                // Restores the captured value rather than dividing by 0.7, so an original opacity
                // of zero comes back exactly.
                actor.getNode().setOpacity(originalOpacity);
            }
        };
    }
}
