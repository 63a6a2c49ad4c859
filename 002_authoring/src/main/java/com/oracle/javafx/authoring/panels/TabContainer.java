package com.oracle.javafx.authoring.panels;

import com.oracle.javafx.authoring.controls.EventConsumingBehavior;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableObjectValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventDispatchChain;
import javafx.event.EventDispatcher;
import javafx.scene.control.Control;
import javafx.scene.input.KeyEvent;

/**
 * Container of the set of tabs for a specific type of panel
 * 
 */
public class TabContainer extends Control {
    /**
     * Filter for key event, key events consumed at here
     * 
     */
    private class TabContainerDispatcher implements EventDispatcher {
        // default fall back dispatcher
        private final EventDispatcher dispatcher;

        TabContainerDispatcher() {
            // Captures the default dispatcher before setEventDispatcher replaces it, so it has to
            // run in the constructor before that call.
            this.dispatcher = getEventDispatcher();
        }

        @Override
        public Event dispatchEvent(Event event, EventDispatchChain tail) {
            if(event instanceof KeyEvent) {
                return dispatchKeyEvent((KeyEvent) event, dispatcher, tail);
            }
            return dispatcher.dispatchEvent(event, tail);
        }
    }

    private final TabContainerDispatcher dispatcher;

    /**
     * Sets the skin {@code TabContainerSkin} and installs a dispatcher that
     * lets the skin's behavior handle key events before the default
     * dispatcher.
     */
    public TabContainer() {
        setSkin(new TabContainerSkin(this));
        dispatcher = new TabContainerDispatcher();
        // Installed after the skin exists, because key handling goes through the skin's behaviour.
        setEventDispatcher(dispatcher);
    }

    private ObservableList<Tab> tabs = FXCollections.observableArrayList();

    /**
     * Returns the collection of tab contents in the container.
     * 
     * @return the tab contents
     */
    public ObservableList<? extends Tab> getTabs() {
        // Defensive copy
        ObservableList<Tab> ret = FXCollections.observableArrayList();
        ret.addAll(tabs);
        return ret;
    }

    /**
     * Set the tab contents for the container. Does not check duplication of tab
     * contents.
     * 
     * @param tabs the contents to set on the container
     */
    public void setTabs(ObservableList<Tab> tabs) {
        // The list is stored as given, and null is allowed; the skin then refreshes even when no
        // tab is selected.
        this.tabs = tabs;
        // whenever tabs are changed, set the selected tab, and update tab
        // contents
        if(tabs != null && tabs.size() > 0) {
            // With no tab marked selected, the first tab becomes selected.
            Tab toSelect = tabs.get(0);
            for(Tab t : tabs) {
                if(t.isSelected()) {
                    // Set first selected tab as active
                    toSelect = t;
                    break;
                }
            }
            setSelectedTab(toSelect);
        }
        // passes new tab set for skin to update
        ((TabContainerSkin) getSkin()).updateTabContents();
    }

    /**
     * Creates a new tab with the given name through the skin.
     */
    public Tab newTab(String name) {
        return ((TabContainerSkin) getSkin()).newTab(name);
    }

    // observable property for selected tab
    private ObjectProperty<Tab> selectedTabProperty = new SimpleObjectProperty<Tab>();
    private Tab oldSelectedTab;

    /**
     * Gets the current visible tab content
     * 
     * @return the selected tab content
     */
    public Tab getSelectedTab() {
        return selectedTabProperty.getValue();
    }

    /**
     * Sets the visible tab content for the container to show. If the tab is
     * already selected, focus is requested on the skin instead.
     *
     * @param selectedTab the tab content to show
     */
    public void setSelectedTab(Tab selectedTab) {
        Tab current = selectedTabProperty.getValue();
        if(current == selectedTab) {
            ((TabContainerSkin) getSkin()).requestFocus();
            return;
        }
        // remember this change
        oldSelectedTab = current;
        selectedTabProperty.setValue(selectedTab);
    }

    /**
     * Gets the {@code selectedTabProperty} that holds the currently selected
     * tab content.
     * 
     * @return the {@code selectedTabProperty} for this container
     */
    public ObservableObjectValue<Tab> selectedTabProperty() {
        return selectedTabProperty;
    }

    /**
     * Gets the previous selected tab
     * 
     * @return the previously selected tab
     */
    public Tab getOldSelectedTab() {
        return oldSelectedTab;
    }

    // for key event, calls behavior to consume, defaults otherwise
    private Event dispatchKeyEvent(KeyEvent e, EventDispatcher dispatcher,
            EventDispatchChain tail) {
        if(((EventConsumingBehavior) ((TabContainerSkin) getSkin()).getBehavior()).actionForEvent(e)) {
            // A null return stops dispatch, so a key handled by the behaviour never reaches the
            // default chain.
            return null;
        }
        return dispatcher.dispatchEvent(e, tail);
    }
}
