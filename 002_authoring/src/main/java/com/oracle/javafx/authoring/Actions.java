/*
 * Builds JavaFX context menus from lists of Action and shows them. Actions is itself an Action
 * that carries either a child list or a Callable that produces one, and it is shown as a submenu.
 * Menus are built recursively. The shared SEPARATOR entry becomes a divider. The static
 * currentMenu field keeps at most one popup from this class open, because each show request hides
 * the previous one first.
 */
package com.oracle.javafx.authoring;

import java.util.concurrent.Callable;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Rectangle2D;
import javafx.geometry.Side;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.MouseEvent;
import javafx.stage.Screen;

/**
 * Supports hierarchical action menu's.
 *
 */
public class Actions extends Action {

    /**
     * Holds the menu shown last by either positioning overload. Any new request hides and clears
     * it first, even a request with a null or empty list, which then leaves no menu open.
     */
    private static ContextMenu currentMenu;
    /**
     * Marker entry that buildMenu matches with equals and turns into a divider. It carries no
     * actions of its own.
     */
    public static final Actions SEPARATOR = new Actions();
    static {
        SEPARATOR.setDisplayName("separator");
    }

    /**
     * Anchors the menu to the event source, which must be a Node or the cast fails.
     */
    public static ContextMenu showPopupMenu(ObservableList<Action> actions, MouseEvent e) {
        return showPopupMenu(actions, (Node)e.getSource());
    }

    public static ContextMenu showPopupMenu(ObservableList<Action> actions, Node anchor) {
        return showPopupMenu(actions, anchor, HPos.CENTER, VPos.BOTTOM);
    }

    public static ContextMenu showPopupMenu(ObservableList<Action> actions, Node anchor, HPos hpos, VPos vpos) {
        if(currentMenu != null) {
            currentMenu.hide();
            currentMenu = null;
        }
        if(actions == null || actions.size() <= 0) {
            return null;
        }
        // Maps the alignment to a Side, with vpos taking priority. TOP and BOTTOM pass through, so
        // the default CENTER/BOTTOM gives Side.BOTTOM. With any other vpos, LEFT gives Side.LEFT
        // and every other hpos gives Side.RIGHT.
        currentMenu = buildPopupMenu(actions);
        //create popup dialog
        currentMenu.show(anchor, vpos == VPos.TOP ? Side.TOP : vpos == VPos.BOTTOM ? Side.BOTTOM
                : hpos == HPos.LEFT ? Side.LEFT : Side.RIGHT, 0, 0);
        return currentMenu;
    }

    /**
     * Shows the menu at screen coordinates, owned by the scene's root. It uses a fixed 150 by 150
     * estimate of the menu's size rather than a measured size.
     */
    public static ContextMenu showPopupMenu(ObservableList<Action> actions, Scene scene, double screenX, double screenY) {
        if(currentMenu != null) {
            currentMenu.hide();
            currentMenu = null;
        }
        if(actions == null || actions.size() <= 0) {
            return null;
        }

        currentMenu = buildPopupMenu(actions);
        //create popup dialog
        double x = screenX;
        double y = screenY;
        // This is a squared dialog
        int menuWidth = 150;
        int menuHeight = 150;

        // Looks up the screen under a one-pixel rectangle at the point. If no screen is found, the
        // point is used without any shift.
        ObservableList<Screen> screens = Screen.getScreensForRectangle(screenX, screenY, screenX + 1, screenY + 1);
        if(screens.size() > 0) {
            Screen screen = screens.get(0);
            Rectangle2D visualBounds = screen.getVisualBounds();
            // Shifts the menu left or up so a 150x150 box fits the screen, e.g. screenX 1800 on a
            // 1920-wide screen moves x to 1770. Compares against the screen's right and bottom
            // edges, so screens not starting at zero are handled too.
            if(screenX + menuWidth > visualBounds.getMaxX()) {
                x = x - (screenX + menuWidth - visualBounds.getMaxX());
            }
            if(screenY + menuHeight > visualBounds.getMaxY()) {
                y = y - (screenY + menuHeight - visualBounds.getMaxY());
            }
        }
        currentMenu.show(scene.getRoot(), x, y);
        return currentMenu;
    }

    /**
     * Creates a fresh ContextMenu on each call, so no items carry over from an earlier popup.
     */
    private static ContextMenu buildPopupMenu(ObservableList<Action> actions) {
        ContextMenu toolpopupmenu = new ContextMenu();
        toolpopupmenu.getItems().clear();
        toolpopupmenu.getItems().addAll(buildMenu(actions));
        return toolpopupmenu;
    }

    /**
     * Converts actions to menu items recursively. Null entries are skipped, Actions instances
     * become submenus, and all other actions become plain items wired to their handler.
     */
    private static ObservableList<MenuItem> buildMenu(ObservableList<Action> actions) {
        ObservableList<MenuItem> entries = FXCollections.observableArrayList();
        boolean wasSeparator = false;
        int max = actions.size();
        int index = -1;
        for(Action action : actions) {
            if(action == null) {
                continue;
            }
            index++;
            if(action.equals(Actions.SEPARATOR)) {
                // Drops a separator when it comes first, comes last or follows another separator.
                // For example, [A, SEPARATOR, SEPARATOR, B] gives A, one divider, B.
                if(!wasSeparator && index != 0 && index != max - 1) {
                    wasSeparator = true;
                    entries.add(new SeparatorMenuItem());
                }
            } else if(action instanceof Actions) {
                wasSeparator = false;
                Menu submenu = new Menu(action.getDisplayName());
                Actions subactions = (Actions)action;
                try {
                    // The explicit list takes priority, and actionMaker is called only when that
                    // list is null. Any exception from the maker is rethrown wrapped in a
                    // RuntimeException, which aborts the whole menu build.
                    ObservableList<MenuItem> submenuItems =
                            subactions.getActions() != null ? buildMenu(subactions.getActions()) : buildMenu(subactions.actionMaker.call());

                    submenu.getItems().clear();
                    submenu.getItems().addAll(submenuItems);
                    // A submenu with no items is still shown, but disabled.
                    submenu.setDisable(submenuItems.size() == 0);
                } catch(Exception ex) {
                    throw new RuntimeException(ex);
                }
                entries.add(submenu);
            } else {
                wasSeparator = false;
                MenuItem item = new MenuItem(action.getDisplayName());
                item.setOnAction(action.getOnAction());
                // An item without a handler stays visible but cannot be chosen.
                item.setDisable(action.getOnAction() == null);
                entries.add(item);
            }
        }
        return entries;
    }

    /**
     * Child actions for a submenu. When this is set, actionMaker is ignored.
     */
    private ObservableList<Action> actions;
    /**
     * Called every time the menu is built, and only when actions is null, so the list it returns
     * can reflect the current state.
     */
    private Callable<ObservableList<Action>> actionMaker;

    public ObservableList<Action> getActions() {
        return actions;
    }

    public void setActions(ObservableList<Action> actions) {
        this.actions = actions;
    }

    public Callable<ObservableList<Action>> getActionMaker() {
        return actionMaker;
    }

    public void setActionMaker(Callable<ObservableList<Action>> actionMaker) {
        this.actionMaker = actionMaker;
    }
}
