package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.ProgressBar;
import com.gluonhq.charm.glisten.layout.layer.MenuPopupView;
import com.gluonhq.charm.glisten.layout.layer.PopupView;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Lays the bar out in one row: the navigation icon, the title filling the middle, the action
 * items, and a menu button when there are menu items. A thin progress bar runs along the bottom
 * edge. The gap between the items is the bar's spacing.
 */
public class AppBarSkin extends SkinBase<AppBar> {

    private final HBox bar = new HBox();
    private final HBox titleBox = new HBox();
    private final Menu menu = new Menu();
    private final Button menuButton = new Button("\u22EE");
    private final ProgressBar progressBar = new ProgressBar();
    /**
     * Made on the first press, since a popup needs the running application.
     */
    private MenuPopupView menuPopup;

    public AppBarSkin(AppBar appBar) {
        super(appBar);
        bar.getStyleClass().add("bar");
        bar.setAlignment(Pos.CENTER_LEFT);
        // Bound, so a spacing change on the control applies without rebuilding the row.
        bar.spacingProperty().bind(appBar.spacingProperty());
        titleBox.getStyleClass().add("title-box");
        titleBox.setAlignment(Pos.CENTER_LEFT);
        // The title gives way first when the row is too narrow.
        titleBox.setMinWidth(0);
        HBox.setHgrow(titleBox, Priority.ALWAYS);

        menuButton.getStyleClass().add("menu-button");
        // The popup is made once and reused. updateItems refills the menu it shows.
        menuButton.setOnAction(e -> {
            if (menuPopup == null) {
                menuPopup = new MenuPopupView(menuButton, menu);
                menuPopup.setSide(PopupView.PopupSide.RIGHT);
            }
            menuPopup.show();
        });

        // Shown when asked for, unless auto-hide is on and the progress is complete.
        BooleanBinding progressShown = Bindings.createBooleanBinding(() -> appBar.isProgressBarVisible()
                && !(appBar.isAutoHideProgressBar() && appBar.getProgress() >= 1),
                appBar.progressBarVisibleProperty(), appBar.autoHideProgressBarProperty(), appBar.progressProperty());
        // With auto-hide on, progress 1 hides the bar, while -1 (indeterminate) keeps it shown.
        progressBar.visibleProperty().bind(progressShown);
        // A hidden bar holds 0, which is determinate, so no indeterminate animation runs unseen.
        progressBar.progressProperty().bind(Bindings.when(progressShown).then(appBar.progressProperty()).otherwise(0));

        // Any change to the icon, the title, the actions or the menu items rebuilds the whole row.
        InvalidationListener update = o -> updateItems();
        appBar.navIconProperty().addListener(update);
        appBar.titleProperty().addListener(update);
        appBar.getActionItems().addListener(update);
        appBar.getMenuItems().addListener(update);
        // Run once so the row matches the control before any change arrives.
        updateItems();

        getChildren().addAll(bar, progressBar);
    }

    /**
     * Rebuilds from scratch in a fixed order: navigation icon, title box, action items, then the
     * menu button. Clearing first keeps a node from being added twice.
     */
    private void updateItems() {
        AppBar appBar = getSkinnable();
        menu.getItems().setAll(appBar.getMenuItems());
        titleBox.getChildren().clear();
        if (appBar.getTitle() != null) {
            titleBox.getChildren().add(appBar.getTitle());
        }
        bar.getChildren().clear();
        if (appBar.getNavIcon() != null) {
            bar.getChildren().add(appBar.getNavIcon());
        }
        bar.getChildren().add(titleBox);
        bar.getChildren().addAll(appBar.getActionItems());
        // The menu button appears only when there is at least one menu item.
        if (!menu.getItems().isEmpty()) {
            bar.getChildren().add(menuButton);
        }
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        // The row fills the whole area. The progress bar lies over its bottom edge and takes no
        // space of its own.
        bar.resizeRelocate(x, y, w, h);
        // Snapped so the bar sits on whole pixels at the bottom edge.
        double progressHeight = snapSize(progressBar.prefHeight(w));
        progressBar.resizeRelocate(x, y + h - progressHeight, w, progressHeight);
    }

    @Override
    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        // The preferred size comes from the row alone, because the progress bar overlays it.
        return leftInset + bar.prefWidth(height) + rightInset;
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return topInset + bar.prefHeight(width) + bottomInset;
    }
}
