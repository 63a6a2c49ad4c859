/*
 * Shows editable details for the project's current selection, built by a SlotPresenter, and titles
 * its enclosing ToolPanel after what is selected. A listener on the selection's revision resets
 * the element list, but the details node is only built while the panel is showing; when hidden it
 * is discarded and onShow rebuilds it. refresh rebuilds the details and expands any property Bun
 * that is new compared with the previous build.
 */
package com.oracle.javafx.authoring.inspector;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.SelectionContext;
import com.oracle.javafx.authoring.controls.Bun;
import com.oracle.javafx.authoring.controls.BunSkin;
import com.oracle.javafx.authoring.controls.ToolPanel;
import com.oracle.javafx.authoring.internal.ViewHandler;
import com.oracle.javafx.authoring.presenters.SlotPresenter;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

public class InspectorPanel extends Pane implements ViewHandler {

    private Frame frame;
    private double presenterHeight;
    private SlotPresenter slotPresenter;

    public InspectorPanel(final Frame frame) {
        this.frame = frame;
        setClip(null);

        // Listen for moves or attachment into the scene.
        parentProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable valueModel) {
                // The title is only set when the parent is a ToolPanel, so this reruns whenever
                // the panel is moved into one.
                updatePanelTitle();
            }
        });

        // Initialize the presented elements based on the current selection.
        // Also listen for changes in selection, and update.
        final SelectionContext ctx = frame.getProject().getSelection();
        // Runs before any show, so showing is still false and only the list is stored.
        setElements(SelectionContext.selectedElements(ctx.getSelection()));
        ctx.revisionProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable valueModel) {
                setElements(SelectionContext.selectedElements(ctx.getSelection()));
            }
        });
    }

    public Frame getFrame() {
        return frame;
    }

    String id = "Inspector Panel";
    private Node details;
    private boolean showing = false;
    private ObservableList<Element> elements;

    private void setDetails() {
        getChildren().clear();
        // With no selection the panel stays empty; the old presenter's listeners are removed
        // before it is replaced so it stops reacting.
        if (getElements().size() > 0) {
            if (slotPresenter != null)
                slotPresenter.removeListeners();

            slotPresenter = new SlotPresenter(frame);
            try {
                // Built at the current width; an exception is logged and leaves the panel without
                // children while details keeps its previous value.
                details = slotPresenter.create(getElements(), getWidth());
                getChildren().add(details);
            } catch (Exception ex) {
                Logger.getLogger(InspectorPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }


    private ObservableList<Element> getElements() {
        return elements;
    }

    private void setElements(Element[] elements) {
        // A fresh list each time, so nothing holds on to the previous one.
        this.elements = FXCollections.observableArrayList();
        this.elements.addAll(elements);
        if (showing) {
            setDetails();
            updatePanelTitle();
        } else {
            // Hidden: the details are dropped so onShow builds them for the new selection.
            details = null;
        }
    }

    private void updatePanelTitle() {
        if (getParent() instanceof ToolPanel) {
            // E.g. one element with id button1 gives "Info - button1", two or more give "Info -
            // multiple items", none gives "Info".
            String title = getElements().size() == 1 ? "Info - " + getElements().get(0).getId() :
                    getElements().size() > 1 ? "Info - multiple items" : "Info";
            ((ToolPanel) getParent()).setTitle(title);
        }
    }

    public void refresh() {
        if (!showing) {
            // A hidden panel only forgets its details.
            details = null;
            return;
        }

        if (details == null) {
            setDetails();
            return;
        }

        // if we have a new property bun, expand it
        ObservableList<Node> oldBuns = ((Pane)((Pane) details).getChildren().get(0)).getChildren();
        setDetails();
        // Both lists assume details' first child is a Pane whose children are all Bun nodes;
        // oldBuns still holds the previous node's children after setDetails replaces details.
        ObservableList<Node> newBuns = ((Pane)((Pane) details).getChildren().get(0)).getChildren();
        // Only when the count grew: each new Bun whose text matches no old Bun's text is expanded,
        // e.g. old texts A, B and new A, B, C expand only C.
        if (newBuns.size() > oldBuns.size()) {
            for (Node b : newBuns) {
                Bun newBun = (Bun)b;
                boolean found = false;
                for (Node oldBun : oldBuns) {
                    if (((Bun)oldBun).getText().equals(newBun.getText())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    ((BunSkin)newBun.getSkin()).expand(true);
                }
            }
        }
    }

    @Override
    public void layoutChildren() {
        if (details == null) return;
        // Placed one pixel down and shortened by one pixel to match.
        details.relocate(0, 1);
        details.resize(getWidth(), getHeight() - 1);
    }

    @Override
    public void onHide() {
        showing = false;
    }

    @Override
    public boolean isOnShow() {
        return showing;
    }

    @Override
    public void onShow() {
        showing = true;
        // Details are built lazily on first show or after the selection changed while hidden.
        if (details == null) {
            setDetails();
        }
    }
}
