/*
 * Keeps one SlotPresenter per Frame, built for the elements selected in the frame's project. It
 * rebuilds that presenter when the selection changes, or when an effect, profile or behaviors
 * property of a presented element changes. getPresenter hands out one shared wrapper per frame
 * from a weak cache. Each rebuild fires updatedProperty, and views such as TabPanel then call
 * getTabContent to fetch a named tab from the new presenter.
 */
package com.oracle.javafx.authoring.internal;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.SelectionContext;
import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.model.transactions.AbstractAction;
import com.oracle.javafx.authoring.panels.Tab;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.presenters.SlotPresenter;
import com.oracle.javafx.authoring.runtime.Element;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

/**
 * This is a wrapper for the presenter that is pre-set with objects from
 * the selection model and a registered change listener on the selected
 * node, so that the presenter can report the changes happening outside
 * of its own.
 */
public class PresenterWrapper {

    /**
     * Makes the protected fireValueChangedEvent callable from the wrapper; the value is always
     * null, so listeners only learn that something changed.
     */
    private static class Updated extends ObservableValueBase<Void> {
        void fireChangedEvent() {
            super.fireValueChangedEvent();
        }
        @Override
        public Void getValue() {
            // Void has no value but null; JavaFX 21 reads it when a listener is added.
            return null;
        }  
    };
	
    private final Updated updatedProperty = new Updated();
    public ObservableValue<Void> updatedProperty() {
        return updatedProperty;
    }

    /**
     * Frames are weak keys and wrappers are weak values: a wrapper refers to its frame, so a
     * strongly held value would keep the key reachable and the entry would never drop.
     */
    private final static Map<Frame, WeakReference<PresenterWrapper>> map = 
        new WeakHashMap<Frame, WeakReference<PresenterWrapper>>();
    
    private final Frame frame;
    /**
     * Elements the current presenter was built for; setElement compares them with the live
     * selection to decide whether to rebuild.
     */
    private final ObservableList<Element> currentElements = FXCollections.observableArrayList();
    private SlotPresenter currentPresenter = null;
    private ObjectListener updatedListener;
    
    /**
     * Reuses the cached wrapper while its weak reference still holds one; otherwise it creates a
     * wrapper and replaces the entry, so the panels of one frame share a presenter.
     */
    public static PresenterWrapper getPresenter(Frame frame) {
        PresenterWrapper wrapper;
        WeakReference<PresenterWrapper> wr = map.get(frame);
        if (wr != null && wr.get() != null) {
            wrapper = wr.get();
        } else {
            wrapper = new PresenterWrapper(frame);
            wr = new WeakReference<PresenterWrapper>(wrapper);
            map.put(frame, wr);
        }
        return wrapper;
    }

    private PresenterWrapper(Frame frame) {
        this.frame = frame;
        // Builds the first presenter before any listener is attached, so content exists as soon as
        // the wrapper does.
        setElement(false);
        InvalidationListener listener = new InvalidationListener() {

            public void invalidated(Observable valueProperty) {
                // Unforced: a new selection revision rebuilds only if the selected elements
                // actually differ.
                setElement(false);
            }
        };
        frame.getProject().getSelection().revisionProperty().addListener(listener);

        updatedListener = new ObjectListener() {

            public void change(AbstractAction source, ObjectListener.ActionType t, Object target, Prop p, Element invalidatedElement) {
                // Changes to elements outside the presented set, or changes with no property, are
                // ignored.
                if (!currentElements.contains(invalidatedElement)) {
                    return;
                }
                if (p == null) {
                    return;
                }
                    
                String name = p.name;
                // Only these three properties force a rebuild; other property changes leave the
                // presenter as it is.
                if (name.equals("effect")
                        || name.equals("profile")
                        || name.equals("behaviors")) {
                    setElement(true);
                }

            }

            public void unknownChangesStarting(Project project) {
            }

            public void unknownChanges(Project project) {
            }
        };
        frame.getProject().getTransactionManager().addObjectListener(updatedListener);

    }

    public void refresh() {
        setElement(true);
    }
   
    public final void setElement(boolean forced) {
        Element[] selected = SelectionContext.selectedElements(frame.getProject().getSelection().getSelection());
        // Example: a selection of [B, A] against current [A, B] matches, so nothing happens unless
        // forced.
        if (forced || !deepEquals(selected, currentElements)) {
            currentElements.clear();
            currentElements.addAll(selected);
            if (currentPresenter != null) {
                // The old presenter drops its listeners before it is replaced, so it stops
                // reacting to model changes.
                currentPresenter.removeListeners();
            }
            currentPresenter = new SlotPresenter(frame);
            try {
                currentPresenter.create(currentElements, 0.0);
            } catch (Exception e) {
                // A failed create is only printed; the new presenter stays current and the update
                // still fires.
                e.printStackTrace();
            }
            updatedProperty.fireChangedEvent();
        }
    }

    public List<Element> getCurrentElements() {
        return currentElements;
    }

    public Node getTabContent(String type) {
        if (currentPresenter == null || currentPresenter.getTabContainer() == null) {
            return null;
        }
        Node res = null;
        // The Project panel gathers every tab with that name into one VBox, which may be empty.
        // Other types take the first matching tab, with the Node panel preceded by the presenter's
        // preview, and return null if none matches.
        if (TabPanel.PROJECT_INFO_PANEL.equals(type)) {
            VBox vbox = new VBox();
            for (Tab tab : currentPresenter.getTabContainer().getTabs()) {
                String name = tab.getName();
                if (type.equals(name)) {
                    vbox.getChildren().add(tab.getContent());
                }
            }
            res = vbox;
        } else {
            for (Tab tab : currentPresenter.getTabContainer().getTabs()) {
                String name = tab.getName();
                if (type.equals(name)) {
                    if (TabPanel.NODE_PANEL.equals(type)) {
                        VBox vbox = new VBox();
                        vbox.setSpacing(3);
                        vbox.getChildren().addAll(currentPresenter.getPreview(), tab.getContent());
                        res = vbox;
                    } else {
                        res = tab.getContent();
                    }
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Order-insensitive test by length and membership only: [A, A] against [A, B] counts as equal.
     */
    private static boolean deepEquals(Element[] a, ObservableList<Element> l) {
        if (a.length != l.size()) {
            return false;
        }
        for (Element ea : a) {
            if (!l.contains(ea)) {
                return false;
            }
        }
        return true;
    }

}
