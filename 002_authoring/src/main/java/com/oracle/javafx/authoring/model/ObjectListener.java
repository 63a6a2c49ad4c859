/*
 * Receives notice of model changes. change reports an action, possibly null, that was applied or
 * reversed on a source object, with an optional property and runtime element. The two project
 * methods signal project-wide changes that carry no action details.
 */
package com.oracle.javafx.authoring.model;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.model.transactions.AbstractAction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public interface ObjectListener {

    /**
     * Tells whether the reported action was carried out or undone.
     */
    enum ActionType {

        APPLIED, REVERSED
    }

    /**
     * @param elementObject the runtime element object if the object property
     * was affected
     */
    void change(@CheckForNull AbstractAction action, @Nonnull ActionType type,
            @Nonnull Object source, @CheckForNull Prop prop, @CheckForNull Element elementObject);

    void unknownChangesStarting(@Nonnull Project project);

    void unknownChanges(@Nonnull Project project);
}
