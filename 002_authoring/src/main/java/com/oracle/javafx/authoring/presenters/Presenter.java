package com.oracle.javafx.authoring.presenters;

import com.oracle.javafx.authoring.runtime.Element;

import javafx.collections.ObservableList;
import javafx.scene.Node;

/**
 * Builds the view that presents a list of elements (for example their details in the inspector).
 */
public interface Presenter {

    /**
     * Creates the view of the given elements, laid out for the given width.
     */
    Node create(ObservableList<Element> elements, double width) throws Exception;
}
