/*
 * Inserts a PathElement into a Path's elements list at a given index, using AddItemAction.
 * Out-of-range indexes append and are replaced by the actual index, and reverse removes the
 * element by value.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.runtime.Element;

import javafx.collections.ObservableList;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;

import javax.annotation.Nonnull;

/**
 * An action that adds Path element to a path.
 *
 */
public class AddPathElementAction extends AddItemAction<Path, PathElement> {

    AddPathElementAction(@Nonnull Element element, @Nonnull Path path, @Nonnull PathElement child, int addAt) {
        super(element, path, child, addAt);
    }

    public Path getPath() {
        return getSequenceHolder();
    }

    @Override
    protected ObservableList<PathElement> getChildrenSequence(Path parent) {
        return parent.getElements();
    }
}
