/*
 * Lays out a NavigationDrawer as a BorderPane with the header on top and a scrolling list of the
 * items, followed by the footer, in the centre. The skin rebuilds that list whenever the header,
 * the items or the footer change. One shared click handler is added to items as they arrive and
 * removed as they leave. A click selects the item, may close the drawer and then fires
 * ITEM_SELECTED. The skin also follows the application's current view and selects the matching
 * ViewItem.
 */
package com.gluonhq.impl.charm.listview;

import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.DisplayService;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.NavigationDrawer;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.impl.charm.layers.ViewRegistry;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SkinBase;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

public class NavigationDrawerSkin extends SkinBase<NavigationDrawer> {

    private final BorderPane root;
    private final ScrollPane scrollPane;
    private final VBox container;

    public NavigationDrawerSkin(NavigationDrawer navigationDrawer) {
        super(navigationDrawer);

        container = new VBox();
        container.getStyleClass().add("container");

        scrollPane = new ScrollPane(container);
        scrollPane.setFitToWidth(true);

        root = new BorderPane();
        root.setCenter(scrollPane);

        // The drawer must already be in a scene. The phone width is the scene width less 56,
        // capped at 320: a 360-wide scene gives min(304, 320) = 304. When a DisplayService exists
        // and reports a tablet, the width is the scene width less 64, capped at 400: a 1024-wide
        // scene gives 400.
        double w = Math.min(navigationDrawer.getScene().getWidth() - 56, 320);
        double width = Services.get(DisplayService.class)
            .filter(DisplayService::isTablet)
            .map(d -> Math.min(navigationDrawer.getScene().getWidth() - 64, 400)).orElse(w);
        root.setPrefWidth(width);
        root.setMaxWidth(320);

        getChildren().add(root);

        updateContent();
        navigationDrawer.headerProperty().addListener(o -> updateContent());
        navigationDrawer.getItems().addListener((InvalidationListener) o -> updateContent());
        navigationDrawer.footerProperty().addListener(o -> updateContent());

        for (Node item : navigationDrawer.getItems()) {
            addItemHandler(item);
        }

        // Unlike the rebuild listener, this one works per change, attaching the click handler only
        // to new nodes and detaching it from removed ones.
        navigationDrawer.getItems().addListener((ListChangeListener<Node>) c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    List<? extends Node> itemsAdded = c.getAddedSubList();
                    for (Node item : itemsAdded) {
                        addItemHandler(item);
                    }
                } else if (c.wasRemoved()) {
                    List<? extends Node> itemsRemoved = c.getRemoved();
                    for (Node item : itemsRemoved) {
                        item.removeEventHandler(MouseEvent.MOUSE_CLICKED, itemClickHandler);
                    }
                }
            }
        });

        MobileApplication mobileApp = MobileApplication.getInstance();
        selectItemForView(mobileApp.getView());
        // Runs the match again on every view switch, so navigation done elsewhere still moves the
        // drawer's selection.
        mobileApp.viewProperty().addListener(o -> {
            selectItemForView(mobileApp.getView());
        });
    }

    @Override 
    protected void layoutChildren(double x, double y, double w, double h) {
        root.resizeRelocate(x, y, w, h);
    }

    /**
     * The footer is always added last; a null item list leaves only the footer, and a null footer
     * adds nothing.
     */
    private void updateContent() {
        Node header = getSkinnable().getHeader();
        ObservableList<Node> items = getSkinnable().getItems();
        Node footer = getSkinnable().getFooter();

        root.setTop(header);
        container.getChildren().clear();
        if (items != null) {
            container.getChildren().setAll(items);
        }
        if (footer != null) {
            container.getChildren().add(footer);
        }
    }

    private void addItemHandler(Node item) {
        item.addEventHandler(MouseEvent.MOUSE_CLICKED, itemClickHandler);
    }

    /**
     * Reads the event source, so one handler instance serves every item. Selection is set, and an
     * auto-closing Item closes the drawer, before ITEM_SELECTED is fired, so listeners of that
     * event already see the new selected item.
     */
    private EventHandler<MouseEvent> itemClickHandler = e -> {
        Node source = (Node) e.getSource();
        getSkinnable().setSelectedItem(source);
        if (source instanceof NavigationDrawer.Item
            && ((NavigationDrawer.Item) source).isAutoClose()) {
            getSkinnable().close();
        }
        Event.fireEvent(getSkinnable(), new Event(NavigationDrawer.ITEM_SELECTED));
    };
    
    /**
     * Selects the first ViewItem whose name equals the registry name of the view; with no match
     * the selection is left as it was.
     */
    private void selectItemForView(View view) {
        for (Node item : getSkinnable().getItems()) {
            if (item instanceof NavigationDrawer.ViewItem && 
                ((NavigationDrawer.ViewItem) item).getViewName().equals(ViewRegistry.getViewName(view))) {
                getSkinnable().setSelectedItem(item);
                return;
            }
        }
    }
}
