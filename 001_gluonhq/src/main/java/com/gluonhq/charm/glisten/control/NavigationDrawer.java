package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.application.ViewStackPolicy;
import com.gluonhq.charm.glisten.layout.layer.SidePopupView;
import com.gluonhq.impl.charm.listview.NavigationDrawerSkin;

import java.util.Objects;

import javafx.beans.DefaultProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Side;
import javafx.scene.AccessibleAttribute;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/**
 * The navigation drawer is a hidden side popup with a header, the navigation items and a footer.
 *
 * Use {@link #open()} and {@link #close()} to show and hide it.
 */
@DefaultProperty("items")
public class NavigationDrawer extends Control {

    /**
     * Defines a {@code EventType} for item selection events.
     */
    public static final EventType<Event> ITEM_SELECTED = new EventType<>("ITEM_SELECTED");

    private SidePopupView popup;

    public NavigationDrawer() {
        // Every constructor ends in the three-argument one, so style class, popup and side binding
        // are always set up.
        this(null);
    }

    public NavigationDrawer(ObservableList<Node> items) {
        this(null, items);
    }

    public NavigationDrawer(Node header, ObservableList<Node> items) {
        this(header, null, items);
    }

    public NavigationDrawer(Node header, Node footer, ObservableList<Node> items) {
        getStyleClass().add("navigation-drawer");
        setHeader(header);
        setFooter(footer);
        // A null list leaves the drawer empty; otherwise the elements are copied into the drawer's
        // own list, so later changes to the given list are not seen.
        if (items != null) {
            this.items.setAll(items);
        }
        com.gluonhq.impl.charm.glisten.util.ControlInitializer.initialize(this);

        // The popup is created after the style class, items and ControlInitializer setup, and wraps
        // this drawer as its content; open, close and isOpen all depend on it.
        popup = new SidePopupView(this);
        // Bidirectional binding keeps the popup's side and the drawer's side equal whichever one
        // is changed; the drawer starts on Side.LEFT.
        popup.sideProperty().bindBidirectional(sideProperty());
    }

    /**
     * Open the navigation drawer.
     */
    public void open() {
        popup.show();
    }

    /**
     * Close the navigation drawer.
     */
    public void close() {
        popup.hide();
    }

    /**
     * The header node of the drawer.
     */
    private final ObjectProperty<Node> headerProp = new SimpleObjectProperty<>(this, "header");
    public final Node getHeader() {return headerProp.get(); }
    public final ObjectProperty<Node> headerProperty() { return headerProp; }
    public final void setHeader(Node header) { headerProp.set(header); }

    /**
     * The footer node of the drawer.
     */
    private final ObjectProperty<Node> footerProp = new SimpleObjectProperty<>(this, "footer");
    public final Node getFooter() {return footerProp.get(); }
    public final ObjectProperty<Node> footerProperty() { return footerProp; }
    public final void setFooter(Node footer) { footerProp.set(footer); }

    /**
     * Items that are on the drawer.
     */
    private final ObservableList<Node> items = FXCollections.observableArrayList();
    public final ObservableList<Node> getItems() { return items; }

    /**
     * The selected item.
     */
    public final ReadOnlyObjectProperty<Node> selectedItemProperty() { return selectedItemWrapper.getReadOnlyProperty(); }
    /**
     * Selection is kept as a single wrapper value; the listener moves the Item selected flag from
     * old to new, so at most one Item in this drawer is marked selected through it. Nodes that are
     * not Items can be selected but get no flag.
     */
    private ReadOnlyObjectWrapper<Node> selectedItemWrapper = new ReadOnlyObjectWrapper<Node>(this, "selectedItem") {
        {
            // Clearing the old item runs before setting the new one, so a listener on an Item's
            // selected property sees the previous item deselected first.
            addListener((obs, oldSelectedItem, newSelectedItem) -> {
                if (oldSelectedItem instanceof Item) {
                    ((Item) oldSelectedItem).setSelected(false);
                }
                if (newSelectedItem instanceof Item) {
                    ((Item) newSelectedItem).setSelected(true);
                }
            });
        }
    };
    public final void setSelectedItem(Node value) { selectedItemWrapper.set(value); }
    public final Node getSelectedItem() { return selectedItemProperty().get(); }

    /**
     * Defines on which side the Drawer is shown.
     */
    private final ObjectProperty<Side> side = new SimpleObjectProperty<>(this, "side", Side.LEFT);
    public final ObjectProperty<Side> sideProperty() { return side; }
    public final Side getSide() { return side.get(); }
    public final void setSide(Side value) { side.set(value); }

    /**
     * Shows whether the Drawer is currently opened/visible.
     */
    public final ReadOnlyBooleanProperty openProperty() { return popup.showingProperty(); }
    public final boolean isOpen() { return popup.isShowing(); }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new NavigationDrawerSkin(this);
    }

    /**
     * Represents a Header
     */
    public static final class Header extends Control {

        /**
         * Create a new Header with the given text as the {@link #titleProperty() title}
         * @param title the title of this Header
         */
        public Header(String title) { this(title, null, null); }

        /**
         * Create a new Header with the given text as the {@link #titleProperty() title}
         * and {@link #subtitleProperty() subtitle}.
         * @param title the title of this Header
         * @param subtitle the subtitle of this Header
         */
        public Header(String title, String subtitle) { this(title, subtitle, null); }

        /**
         * Create a new Header with the given title and subtitle, together with
         * another node to act as a graphic for this header.
         * @param title the title of this Header
         * @param subtitle the subtitle of this Header
         * @param graphic the {@link #graphicProperty() graphic} of the header
         */
        public Header(String title, String subtitle, Node graphic) {
            // Headers carry both the drawer and header style classes, unlike Footer and Item,
            // which add a single class.
            getStyleClass().addAll("navigation-drawer", "header");
            setTitle(title);
            setSubtitle(subtitle);
            setGraphic(graphic);

            com.gluonhq.impl.charm.glisten.util.ControlInitializer.initialize(this);
        }

        /**
         * The title of this Header.
         */
        private final StringProperty title = new SimpleStringProperty(this, "title");
        public final String getTitle() { return title.get(); }
        public final StringProperty titleProperty() { return title; }
        public final void setTitle(String value) { title.set(value); }

        /**
         * The subtitle of this Header.
         */
        private final StringProperty subtitle = new SimpleStringProperty(this, "subtitle");
        public final String getSubtitle() { return subtitle.get(); }
        public final StringProperty subtitleProperty() { return subtitle; }
        public final void setSubtitle(String value) { subtitle.set(value); }

        /**
         * The graphic node of this Header.
         */
        private final ObjectProperty<Node> graphic = new SimpleObjectProperty<>(this, "graphic");
        public final Node getGraphic() { return graphic.get(); }
        public final ObjectProperty<Node> graphicProperty() { return graphic; }
        public final void setGraphic(Node value) { graphic.set(value); }


        /***********************************************************************
         *                                                                     *
         * Action                                                        *
         *                                                                     *
         **********************************************************************/


        public final ObjectProperty<EventHandler<ActionEvent>> onActionProperty() { return onAction; }
        public final void setOnAction(EventHandler<ActionEvent> value) {
            onActionProperty().set(value);
        }
        public final EventHandler<ActionEvent> getOnAction() {
            return onActionProperty().get();
        }
        private ObjectProperty<EventHandler<ActionEvent>> onAction =
                new SimpleObjectProperty<>(this, "onAction");

        @Override
        protected final Skin<?> createDefaultSkin() {
            return new com.gluonhq.impl.charm.navigationdrawer.skin.HeaderSkin(this);
        }
    }


    /**
     * Represents a Footer
     */
    public static final class Footer extends Control {

        /**
         * Create a new Footer with the given text as the {@link #titleProperty() title}
         * @param title the title of this Footer
         */
        public Footer(String title) { this(title, null); }

        /**
         * Create a new Footer with the given title, together with
         * another node to act as a graphic for this Footer.
         * @param title the title of this Footer
         * @param graphic the {@link #graphicProperty() graphic} of the Footer
         */
        public Footer(String title, Node graphic) {
            getStyleClass().addAll("footer");
            setTitle(title);
            setGraphic(graphic);
        }

        /**
         * The title of this Footer.
         */
        private final StringProperty title = new SimpleStringProperty(this, "title");
        public final String getTitle() { return title.get(); }
        public final StringProperty titleProperty() { return title; }
        public final void setTitle(String value) { title.set(value); }

        /**
         * The graphic node of this Footer.
         */
        private final ObjectProperty<Node> graphic = new SimpleObjectProperty<>(this, "graphic");
        public final Node getGraphic() { return graphic.get(); }
        public final ObjectProperty<Node> graphicProperty() { return graphic; }
        public final void setGraphic(Node value) { graphic.set(value); }

        @Override
        protected final Skin<?> createDefaultSkin() {
            return new com.gluonhq.impl.charm.navigationdrawer.skin.FooterSkin(this);
        }
    }

    /**
     * Represents an item.
     */
    public static class Item extends Control {

        static private final PseudoClass selectedPseudoClass = PseudoClass.getPseudoClass("selected");

        /**
         * Create a new Item with the given text as the {@link #titleProperty() title}
         * @param title the title of this Item
         */
        public Item(String title) { this(title, null); }

        /**
         * Create a new Item with the given title, together with
         * another node to act as a graphic for this Item.
         * @param title the title of this Item
         * @param graphic the {@link #graphicProperty() graphic} of the Item
         */
        public Item(String title, Node graphic) {
            getStyleClass().addAll("item");
            setTitle(title);
            setGraphic(graphic);
        }

        /**
         * The title of this Item.
         */
        private final StringProperty title = new SimpleStringProperty(this, "title");
        public final String getTitle() { return title.get(); }
        public final StringProperty titleProperty() { return title; }
        public final void setTitle(String value) { title.set(value); }

        /**
         * The graphic node of this Item.
         */
        private final ObjectProperty<Node> graphic = new SimpleObjectProperty<>(this, "graphic");
        public final Node getGraphic() { return graphic.get(); }
        public final ObjectProperty<Node> graphicProperty() { return graphic; }
        public final void setGraphic(Node value) { graphic.set(value); }

        /**
         * Whether or not this Item is currently effectively selected, or not.
         */
        private final BooleanProperty selected = new SimpleBooleanProperty(this, "selected") {
            // Keeps the CSS :selected pseudo class and the accessibility SELECTED attribute in
            // step with the property on every invalidation.
            @Override protected final void invalidated() {
                final boolean _selected = get();
                pseudoClassStateChanged(selectedPseudoClass, _selected);
                notifyAccessibleAttributeChanged(AccessibleAttribute.SELECTED);
            }
        };
        public final void setSelected(boolean value) { selectedProperty().set(value); }
        public final boolean isSelected() { return selected.get(); }
        public final BooleanProperty selectedProperty() { return selected; }

        /**
         * Used to specify if the {@link NavigationDrawer}
         * should automatically close after this item is
         * selected
         */
        private final BooleanProperty autoClose = new SimpleBooleanProperty(this, "autoClose", true);
        public final BooleanProperty autoCloseProperty() {return autoClose;}
        public final boolean isAutoClose() {return autoClose.get();}
        public final void setAutoClose(boolean b) {autoClose.set(b);}

        @Override
        protected Skin<?> createDefaultSkin() {
            return new com.gluonhq.impl.charm.navigationdrawer.skin.ItemSkin(this);
        }
    }

    public static class ViewItem extends Item {

        private final String viewName;
        private final ViewStackPolicy viewStackPolicy;

        /**
         * Create a new ViewItem with the given text as the {@link #titleProperty() title}
         * and the name of the view to display upon selection.
         * @param title the title of this Item
         * @param viewName the name of the view to display
         */
        public ViewItem(String title, String viewName) { this(title, viewName, null); }
        public ViewItem(String title, String viewName, ViewStackPolicy viewStackPolicy) { this(title, null, viewName, viewStackPolicy); }

        /**
         * Create a new ViewItem with the given text as the {@link #titleProperty() title}
         * and the name of the view to display upon selection, and the given graphic.
         * @param title the title of this Item
         * @param graphic the {@link #graphicProperty() graphic} of the Item
         * @param viewName the name of the view to display
         */
        public ViewItem(String title, Node graphic, String viewName) { this(title, graphic, viewName, null); }
        public ViewItem(String title, Node graphic, String viewName, ViewStackPolicy viewStackPolicy) {
            super(title, graphic);

            // A view item without a view name has nothing to switch to, so null is rejected here
            // rather than on selection.
            this.viewName = Objects.requireNonNull(viewName, "view cannot be null");
            // A null policy falls back to ViewStackPolicy.USE, so getViewStackPolicy never returns
            // null.
            this.viewStackPolicy = viewStackPolicy == null ? ViewStackPolicy.USE : viewStackPolicy;

            // Selecting this item switches the application view; deselecting does nothing. The
            // switch relies on MobileApplication.getInstance() being available when selection
            // changes.
            selectedProperty().addListener((ChangeListener<? super Boolean>) (observable, oldValue, newValue) -> {
                // Only a change to true triggers the switch, so setting true on an already
                // selected item fires no change and no second switch.
                if (newValue) {
                    MobileApplication.getInstance().switchView(viewName, this.viewStackPolicy);
                }
            });
        }

        /**
         * Returns the name of the view used for this item.
         * @return the name of the view
         */
        public String getViewName() {
            return viewName;
        }

        /**
         * Returns the stack policy for the view of this item.
         * @return the stack policy
         */
        public ViewStackPolicy getViewStackPolicy() {
            return viewStackPolicy;
        }
    }
}
