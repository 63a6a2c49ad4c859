/*
 * Builds a sample application on the mobile framework. start registers one factory per view name
 * and builds the drawer before handing over to the framework's start, then styles the scene. Each
 * main view wraps its content in a View whose app bar gets a menu button that opens the shared
 * drawer. Each content builder demonstrates one group of controls.
 */
package example;

import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.AutoCompleteTextField;
import com.gluonhq.charm.glisten.control.Avatar;
import com.gluonhq.charm.glisten.control.BottomNavigation;
import com.gluonhq.charm.glisten.control.BottomNavigationButton;
import com.gluonhq.charm.glisten.control.CharmListView;
import com.gluonhq.charm.glisten.control.Chip;
import com.gluonhq.charm.glisten.control.DatePicker;
import com.gluonhq.charm.glisten.control.DropdownButton;
import com.gluonhq.charm.glisten.control.ExpansionPanel;
import com.gluonhq.charm.glisten.control.ExpansionPanelContainer;
import com.gluonhq.charm.glisten.control.FloatingActionButton;
import com.gluonhq.charm.glisten.control.NavigationDrawer;
import com.gluonhq.charm.glisten.control.ProgressIndicator;
import com.gluonhq.charm.glisten.control.Snackbar;
import com.gluonhq.charm.glisten.control.TimePicker;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.control.ToggleButtonGroup;
import com.gluonhq.charm.glisten.layout.layer.PopupView;
import com.gluonhq.charm.glisten.layout.layer.SidePopupView;
import com.gluonhq.charm.glisten.layout.responsive.grid.GridRow;
import com.gluonhq.charm.glisten.layout.responsive.grid.GridSpan;
import com.gluonhq.charm.glisten.layout.responsive.grid.Offset;
import com.gluonhq.charm.glisten.layout.responsive.grid.Span;
import com.gluonhq.charm.glisten.mvc.SplashView;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * A short example of the library: the host registers its views ("splash", "home", "list", "grid")
 * and a navigation drawer, opened from the app bar, switches between them.
 */
public class ShowcaseApp extends MobileApplication {

    /**
     * Shared by the completer and the list. They are in alphabetical order, so the list's
     * first-letter headers form one run per letter: 13 runs for the 15 names.
     */
    private static final List<String> NAMES = Arrays.asList("Ada", "Alan", "Barbara", "Brian", "Claude", "Donald",
            "Edsger", "Frances", "Grace", "John", "Ken", "Linus", "Margaret", "Niklaus", "Tony");

    /**
     * Assigned in start; the menu buttons read it only when clicked, so they see the drawer that
     * start built.
     */
    private NavigationDrawer drawer;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) {
        addViewFactory("splash", () -> new SplashView("home", new Label("Controls showcase"), Duration.seconds(1.5)));
        // Only the home view passes true, so only it gets a floating action button.
        addViewFactory("home", () -> view("Home", homeContent(), true));
        addViewFactory("list", () -> view("List", listContent(), false));
        addViewFactory("grid", () -> view("Grid", gridContent(), false));
        drawer = new NavigationDrawer(new Label("Showcase"), null, FXCollections.observableArrayList(
                new NavigationDrawer.ViewItem("Home", "home"),
                new NavigationDrawer.ViewItem("List", "list"),
                new NavigationDrawer.ViewItem("Grid", "grid")));
        // The stylesheet line reads stage.getScene(), so it has to come after super.start.
        super.start(stage);
        stage.getScene().getStylesheets().add(ShowcaseApp.class.getResource("showcase.css").toExternalForm());
        stage.setTitle("Controls showcase");
    }

    /** A view whose app bar shows its title and a menu icon that opens the drawer. */
    private View view(String title, Node content, boolean withFab) {
        // The hook runs on every SHOWING, so a fresh menu button and the title are put on the app
        // bar each time the view is shown.
        View view = new View(content) {
            @Override
            protected void updateAppBar(AppBar appBar) {
                appBar.setNavIcon(MaterialDesignIcon.MENU.button(e -> drawer.open()));
                appBar.setTitleText(title);
            }
        };
        if (withFab) {
            // The button's label is the ADD icon's plain text; pressing it shows a toast.
            new FloatingActionButton(MaterialDesignIcon.ADD.text, e -> new Toast("Added").show()).showOn(view);
        }
        return view;
    }

    private Node homeContent() {
        FlowPane chips = new FlowPane(5, 5);
        for (String text : new String[] {"JavaFX", "Mobile", "Controls"}) {
            Chip chip = new Chip(text, true);
            // Each iteration has its own chip variable, so the lambda removes exactly the chip it
            // belongs to.
            chip.setOnDeleteAction(e -> chips.getChildren().remove(chip));
            chips.getChildren().add(chip);
        }
        WritableImage image = new WritableImage(40, 40);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                // The hue depends only on x, giving a horizontal band of colour: x = 20 gives a
                // hue of 180 and x = 39 gives 351.
                image.getPixelWriter().setColor(x, y, Color.hsb(x * 9, 0.6, 0.9));
            }
        }
        Label picked = new Label("Pick a date or a time");
        Button date = new Button("Date");
        // showAndWait returns an Optional, so the label changes only when a date is actually
        // chosen.
        date.setOnAction(e -> new DatePicker(LocalDate.now()).showAndWait().ifPresent(d -> picked.setText("Date: " + d)));
        Button time = new Button("Time");
        time.setOnAction(e -> new TimePicker(LocalTime.now()).showAndWait().ifPresent(t -> picked.setText("Time: " + t)));
        Button snackbar = new Button("Snackbar");
        snackbar.setOnAction(e -> new Snackbar("Item deleted", "UNDO", a -> new Toast("Undone").show()).show());
        Button popup = new Button("Popup");
        // The popup is anchored on the button that opens it.
        popup.setOnAction(e -> new PopupView(popup, sheet(new Label("A popup"), new Label("over the view"))).show());
        Button sheet = new Button("Bottom sheet");
        sheet.setOnAction(e -> new SidePopupView(sheet(new Label("A bottom sheet")), Side.BOTTOM, true).show());

        ToggleButtonGroup toggles = new ToggleButtonGroup();
        toggles.getToggles().addAll(new ToggleButton("Left"), new ToggleButton("Center"), new ToggleButton("Right"));
        DropdownButton dropdown = new DropdownButton();
        dropdown.getItems().addAll(new MenuItem("By name"), new MenuItem("By date"));
        AutoCompleteTextField<String> search = new AutoCompleteTextField<>();
        // Case-insensitive prefix match: "a" gives Ada and Alan, and empty text matches all 15
        // names.
        search.setCompleter(text -> NAMES.stream().filter(n -> n.toLowerCase().startsWith(text.toLowerCase())).collect(Collectors.toList()));
        ProgressIndicator progress = new ProgressIndicator();
        // -1 puts the indicator in indeterminate mode, so it spins without showing a fraction.
        progress.setProgress(-1);

        ExpansionPanelContainer panels = new ExpansionPanelContainer();
        for (int i = 1; i <= 3; i++) {
            ExpansionPanel.CollapsedPanel collapsed = new ExpansionPanel.CollapsedPanel();
            collapsed.getTitleNodes().add(new Label("Panel " + i));
            ExpansionPanel.ExpandedPanel expanded = new ExpansionPanel.ExpandedPanel();
            expanded.setContent(new Label("The content of panel " + i));
            panels.getItems().add(new ExpansionPanel(collapsed, expanded));
        }
        // The starting text matches the first tab, since no button has been pressed yet.
        Label tab = new Label("Tab: Recent");
        BottomNavigation bottom = new BottomNavigation();
        for (String name : new String[] {"Recent", "Favourites", "Nearby"}) {
            bottom.getActionItems().add(new BottomNavigationButton(name, null, e -> tab.setText("Tab: " + name)));
        }
        VBox box = new VBox(10, chips, new Avatar(20, image), new FlowPane(5, 5, date, time, snackbar, popup, sheet),
                picked, toggles, dropdown, search, progress, panels, tab, bottom);
        box.setPadding(new Insets(10));
        ScrollPane scroll = new ScrollPane(box);
        // Tying the box's width to the viewport lets the flow panes wrap instead of scrolling
        // sideways.
        scroll.setFitToWidth(true);
        return scroll;
    }

    private static VBox sheet(Node... nodes) {
        VBox box = new VBox(10, nodes);
        // The style class hooks the popups' content into showcase.css.
        box.getStyleClass().add("sheet");
        return box;
    }

    private Node listContent() {
        // The list gets its own observable copy, so changes to it never touch the fixed-size
        // NAMES.
        ObservableList<String> items = FXCollections.observableArrayList(NAMES);
        CharmListView<String, String> list = new CharmListView<>(items);
        list.setHeadersFunction(name -> name.substring(0, 1));
        // Nothing is reloaded here; the handler only hides the refresh indicator again.
        list.setOnPullToRefresh(e -> list.setRefreshIndicatorVisible(false));
        return list;
    }

    /** Two cards side by side; below the grid's breakpoint they stack. */
    private Node gridContent() {
        // Two SPAN_6 children take 6 + 6 of the 12 columns, so together they fill the full-width
        // outer span.
        return new GridSpan(Span.SPAN_12, Offset.OFFSET_0, null,
                new GridSpan(Span.SPAN_6, card("Left card")), new GridSpan(Span.SPAN_6, card("Right card")));
    }

    private Node card(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("card");
        // Without this the label would stop at its text's width instead of filling its span.
        label.setMaxWidth(Double.MAX_VALUE);
        return label;
    }
}
