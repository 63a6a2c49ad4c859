/*
 * Builds and wires the designer's menu bar: File, Edit, View, Insert, Modify, Arrange, Preview,
 * Window and Help, or only File and Help when no frame is given. Item actions call into the frame,
 * its project, the stage selection or DesignerTool, mostly through SafeActionHandler so runtime
 * failures become frame warnings. Enablement and labels are recomputed lazily in each menu's
 * onMenuValidation handler, most of which first call commitCurrentEdition so a pending text edit
 * reaches the model before state is read. After construction initMenu indexes every leaf
 * accelerator in keyToMenu, dispatchKeyboardAction runs validation and then fires an item, and
 * clear unhooks all handlers and drops the frame.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.controls.FileExtensions;
import com.oracle.javafx.authoring.controls.SmartComboBox;
import com.oracle.javafx.authoring.controls.SmartTextArea;
import com.oracle.javafx.authoring.controls.Transferable;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.dictionary.definition.GridPaneComponentDefinition.GridAxis;
import com.oracle.javafx.authoring.files.FileChooserWrapper;
import com.oracle.javafx.authoring.files.MediaElementFactory;
import com.oracle.javafx.authoring.internal.AreaPanel;
import com.oracle.javafx.authoring.internal.QEConstants;
import com.oracle.javafx.authoring.library.LibraryCategory;
import com.oracle.javafx.authoring.library.LibraryItem;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.model.transactions.UndoHistory;
import com.oracle.javafx.authoring.persist.SaveFxml;
import com.oracle.javafx.authoring.persist.Template;
import com.oracle.javafx.authoring.presenters.valueeditors.DropDownMenuButton;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ModelTracker;
import com.oracle.javafx.authoring.stage.Selection;
import com.oracle.javafx.authoring.stage.Selection.GridAction;
import com.oracle.javafx.authoring.stage.Selection.GridPlace;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ObservableDoubleValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuBarBuilder;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCharacterCombination;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.stage.FileChooser;

/**
 *
 * Create the menus; each menu item accelerator is associated to its menu item.
 */
public final class ApplicationMenu {

    /**
     * Platform shortcut modifier shared by the accelerators that take one: META on Mac, CONTROL
     * elsewhere. It is set once in the static initializer, before any menu of this class is built.
     */
    private static KeyCombination.Modifier modifier;
    /**
     * Shift plus the platform modifier plus S, for example Ctrl+Shift+S on Windows; public and
     * static so it can be read without an ApplicationMenu instance.
     */
    public static final KeyCodeCombination saveAsAccelerator;
    public static final KeyCodeCombination openAccelerator;

    static {
        // The screen-menu-bar system property is set during class initialization, so it is already
        // in place when the first menu bar is created; the modifier choice follows the same
        // platform test.
        if (Utils.IS_MAC) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            modifier = KeyCombination.META_DOWN;
        } else {
            modifier = KeyCombination.CONTROL_DOWN;
        }

        saveAsAccelerator = new KeyCodeCombination(KeyCode.S, KeyCombination.SHIFT_DOWN, modifier);
        openAccelerator = new KeyCodeCombination(KeyCode.O, modifier);
    }

    /**
     * Owning window; null for the mini menu and again after clear(). Most handlers dereference it
     * directly and so need a live frame, while commitCurrentEdition, printWarning and
     * SafeActionHandler test it for null first.
     */
    private Frame frame;
    private MenuBar menuBar;

    /**
     * Creates a minimal menu bar holding only the File and Help menus.
     */
    static MenuBar createMiniMenu() {
        // A null frame passed through the private constructor sets miniMenu, so createMenus adds
        // only File and Help and no content-width listener is attached.
        ApplicationMenu menu = new ApplicationMenu();
        return menu.getMenuBar();
    }

    /**
     * Maps each accelerator to its leaf menu item; filled by initMenu once all menus exist. If two
     * items share a combination, the one visited later replaces the earlier, since HashMap.put
     * overwrites. Read by getMenuItem and getAccelerators.
     */
    private final Map<KeyCombination, MenuItem> keyToMenu = new HashMap<>();
    /**
     * True exactly when the constructor received a null frame; it never changes afterwards, so a
     * later setFrame call does not turn a mini menu into a full one.
     */
    private final boolean miniMenu;

    /**
     * Builds the complete bar at once; passing null yields the mini menu with File and Help only.
     */
    public ApplicationMenu(Frame f) {
        this.frame = f;
        miniMenu = this.frame == null;
        // initMenuBar reads both miniMenu and frame, so they must be assigned before this call.
        initMenuBar();
    }

    private ApplicationMenu() {
        this(null);
    }

    public Frame getFrame() {
        return this.frame;
    }

    /**
     * Replaces the frame used by handlers from now on; it neither rebuilds menus nor changes
     * miniMenu, and clear() calls it with null to drop the reference.
     */
    public void setFrame(Frame frame) {
        this.frame = frame;
    }

    // FIXME getProject can return null
    public Project getProject() {
        return frame.getProject();
    }

    public MenuBar getMenuBar() {
        return menuBar;
    }

    /**
     * Items made through these three factories get the same CSS workaround; top-level menus,
     * separators and window CheckMenuItems are created with plain constructors and do not, while
     * GridMenuItem and InsertMenuItem apply it explicitly.
     */
    static MenuItem newMenuItem(String text) {
        MenuItem mi = new MenuItem(text);
        CssUtils.workaroundForRT19435(mi);
        return mi;
    }

    static MenuItem newMenuItem() {
        MenuItem mi = new MenuItem();
        CssUtils.workaroundForRT19435(mi);
        return mi;
    }

    static Menu newMenu(String label) {
        Menu mi = new Menu(label);
        CssUtils.workaroundForRT19435(mi);
        return mi;
    }

    private void createMenus() {
        // Order of the adds is the order on the bar: File and Help are always present, the seven
        // menus between them only for a frame-backed menu.
        ObservableList<Menu> menus = menuBar.getMenus();
        menus.add(initFileMenu());
        if (!miniMenu) {
            menus.add(initEditMenu());
            menus.add(initViewMenu());
            menus.add(initInsertMenu());
            menus.add(initModifyMenu());
            menus.add(initArrangeMenu());
            menus.add(initPreviewMenu());
            menus.add(initWindowMenu());
        }

        menus.add(initHelpMenu());
    }

    private void initMenuBar() {
        // Preferred height is fixed at 20; the preferred width is kept equal to the content
        // panel's width by the listener registered below.
        menuBar = MenuBarBuilder.create().id("menuBar").prefHeight(20).build();
        menuBar.getStyleClass().addAll("SCENE_BUILDER_THEME", "tool-menu-bar");
        menuBar.getStylesheets().addAll(CssUtils.THEME_CSS);

        // The RT23223 workaround is skipped on Windows XP and applied on every other system.
        if (!Utils.IS_WINDOWS_XP) {
            CssUtils.workaroundForRT23223(menuBar);
        }

        // Block mouse events on menus
        Utils.setBlocksMouse(menuBar, true);
        // On Mac the menus are shown in the system menu bar rather than inside the window.
        if (Utils.IS_MAC) {
            menuBar.setUseSystemMenuBar(true);
        }

        // Menus must exist before the accelerator scan below, which walks menuBar.getMenus()
        // recursively through initMenu.
        createMenus();

        for (Menu m : menuBar.getMenus()) {
            initMenu(m);
        }

        if (!miniMenu) {
            // Keeps the bar's preferred width equal to the content panel's width; as an
            // InvalidationListener it reads the current value itself on each change. Skipped for
            // the mini menu, which has no frame to ask for a content panel.
            frame.getContentPanel().widthProperty().addListener(new InvalidationListener() {

                @Override
                public void invalidated(Observable valueModel) {
                    menuBar.setPrefWidth(((ObservableDoubleValue) valueModel).getValue().doubleValue());
                }
            });
        }

    }

    /**
     * Builds File: new-document items, Open and Open Recent, Preferences, then for a full menu
     * Close, Save, Save As, Reveal, Revert, Import and, off Mac, Exit. Project-dependent items are
     * kept in final locals so the validation handler at the end can update them.
     */
    private Menu initFileMenu() {

        Menu fileMenu = new Menu(Utils.getI18N().getString("menu.file"));

        fileMenu.setMnemonicParsing(true);
        fileMenu.setId("fileMenu");

        fileMenu.setVisible(true);
        {
            MenuItem newLayoutProjectMenuItem
                    = newMenuItem(Utils.getI18N().getString("menu.file.new"));
            newLayoutProjectMenuItem.setId("newFXMLFileMenuItem");
            newLayoutProjectMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(final ActionEvent e) {
                    DesignerTool.newProject(Template.EMPTY_FXML);
                }
            });
            // Modifier+N creates a document from the empty template; the three template items in
            // the submenu below have no accelerators.
            newLayoutProjectMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.N, modifier));
            fileMenu.getItems().add(newLayoutProjectMenuItem);
        }
        {
            Menu newSpecializedLayoutProjectMenu
                    = newMenu(Utils.getI18N().getString("menu.file.new.special"));

            // Labels of the template submenu items are literal strings, not resource-bundle
            // lookups like the other File items.
            MenuItem newAnchorPaneLayoutProjectMenuItem = newMenuItem("Anchor Pane");
            newAnchorPaneLayoutProjectMenuItem.setId("newAnchorPaneFXMLFileMenuItem");
            newAnchorPaneLayoutProjectMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(final ActionEvent e) {
                    DesignerTool.newProject(Template.ANCHOR_PANE_FXML);
                }
            });
            newSpecializedLayoutProjectMenu.getItems().add(newAnchorPaneLayoutProjectMenuItem);

            MenuItem newBorderPaneLayoutProjectMenuItem = newMenuItem("Border Pane");
            newBorderPaneLayoutProjectMenuItem.setId("newBorderPaneFXMLFileMenuItem");
            newBorderPaneLayoutProjectMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(final ActionEvent e) {
                    DesignerTool.newProject(Template.BORDER_PANE_FXML);
                }
            });
            newSpecializedLayoutProjectMenu.getItems().add(newBorderPaneLayoutProjectMenuItem);

            MenuItem newStackPaneLayoutProjectMenuItem = newMenuItem("Stack Pane");
            newStackPaneLayoutProjectMenuItem.setId("newStackPaneFXMLFileMenuItem");
            newStackPaneLayoutProjectMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(final ActionEvent e) {
                    DesignerTool.newProject(Template.STACK_PANE_FXML);
                }
            });
            newSpecializedLayoutProjectMenu.getItems().add(newStackPaneLayoutProjectMenuItem);

            fileMenu.getItems().add(newSpecializedLayoutProjectMenu);
        }
        {
            MenuItem openLayoutProjectMenuItem = newMenuItem(Utils.getI18N().getString("menu.file.open"));
            openLayoutProjectMenuItem.setId("openFXMLFileMenuItem");
            openLayoutProjectMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(final ActionEvent e) {
                    // getFrame() is read at click time, so the dialog is tied to whatever frame is
                    // set then; for the mini menu that is null, which is passed on as is.
                    DesignerTool.openExistingFxml(getFrame());
                }
            });
            openLayoutProjectMenuItem.setAccelerator(openAccelerator);
            fileMenu.getItems().add(openLayoutProjectMenuItem);
        }

        final Menu openRecentMenu = newMenu(Utils.getI18N().getString("menu.file.openRecent"));
        openRecentMenu.setId("openRecentMenu");
        // Filled once now so the submenu is populated before its first validation; the File
        // validation rebuilds it on every validation, so newly recorded projects appear.
        openRecentMenu.getItems().setAll(computeRecentProjectMenu());
        fileMenu.getItems().add(openRecentMenu);

        fileMenu.getItems().add(new SeparatorMenuItem());

        {
            MenuItem preferencesMenuItem
                    = newMenuItem(Utils.getI18N().getString("menu.file.preferences"));
            preferencesMenuItem.setId("preferencesMenuItem");
            preferencesMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.COMMA, modifier));
            preferencesMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(final ActionEvent e) {
                    try {
                        // Any exception while building or showing the preferences popup is only
                        // logged through Utils.println, so it never reaches the menu system.
                        VTPopup<?> popup = VTPopup.buildPreferencesPopup(frame);
                        popup.show();
                    } catch (Exception x) {
                        Utils.println("Failed to open Preferences", x);
                    }
                }
            });
            fileMenu.getItems().add(preferencesMenuItem);
        }

        // Declared final outside the if so the anonymous validation handler can capture them; Java
        // requires each to be definitely assigned, which is why the mini-menu branch assigns null
        // to all six.
        final MenuItem closeMenuItem;
        final MenuItem saveMenuItem;
        final MenuItem saveAsMenuItem;
        final MenuItem revealMenuItem;
        final MenuItem revertToSavedMenuItem;
        final Menu importMenu;

        if (!miniMenu) {

            fileMenu.getItems().add(new SeparatorMenuItem());
            {
                closeMenuItem = newMenuItem(Utils.getI18N().getString("menu.file.close"));
                closeMenuItem.setId("closeMenuItem");
                closeMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent e) {
                        DesignerTool.closeProject(frame);
                    }
                });
                closeMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.W, modifier));
                fileMenu.getItems().add(closeMenuItem);
            }

            {
                saveMenuItem = newMenuItem(Utils.getI18N().getString("menu.file.save"));
                saveMenuItem.setId("saveMenuItem");
                saveMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent e) {
                        try {
                            // False is passed as DesignerTool.saveProject's second argument. An
                            // IOException becomes a user message from the save-error pattern, with
                            // the project name as argument 0 and the exception text as argument 1.
                            DesignerTool.saveProject(frame, false);
                        } catch (IOException ioe) {
                            showException(ioe, MessageFormat.format(Utils.getI18N().getString("menu.file.save.error"),
                                    getProject().getProjectName(), ioe.getMessage()));
                        }
                    }
                });
                saveMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.S, modifier));
                // Starts enabled; the File validation then sets the real state from the project's
                // dirty, untitled and save-as flags.
                saveMenuItem.setDisable(false);
                fileMenu.getItems().add(saveMenuItem);
            }
            {
                saveAsMenuItem = newMenuItem(Utils.getI18N().getString("menu.file.saveAs"));
                saveAsMenuItem.setId("saveAsMenuItem");
                saveAsMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent e) {
                        // The dialog offers one FXML filter; a chosen file goes to
                        // DesignerTool.updateFrame, and cancelling returns null and does nothing.
                        FileChooserWrapper fileChooser = FileChooserWrapper.create()
                                .title(Utils.getI18N().getString("window.title.saveas"))
                                .extensionFilters(new FileChooser.ExtensionFilter(
                                                Utils.getI18N().getString("menu.file.type.fxml"), "*.fxml"))
                                .build();

                        File fxmlFile = fileChooser.showSaveDialog(getFrame().getStage());

                        if (fxmlFile != null) {
                            try {
                                DesignerTool.updateFrame(frame, fxmlFile);
                            } catch (IOException ioe) {
                                // Failures reuse the save-error pattern, formatted with the
                                // project name and the exception text, the same way as Save.
                                showException(ioe, MessageFormat.format(Utils.getI18N().getString("menu.file.save.error"),
                                        getProject().getProjectName(), ioe.getMessage()));
                            }

                        }
                    }
                });
                saveAsMenuItem.setAccelerator(saveAsAccelerator);

                fileMenu.getItems().add(saveAsMenuItem);
            }
            {
                // The label key differs by platform, one for Mac and one for every other system.
                final String key = Utils.IS_MAC
                        ? "menu.file.reveal.finder" : "menu.file.reveal.explorer";

                revealMenuItem = newMenuItem(Utils.getI18N().getString(key));
                revealMenuItem.setId("revealMenuItem");
                revealMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent e) {
                        // Nothing can be revealed for a missing, closed or untitled project;
                        // validation disables the item under the same three conditions, and this
                        // guard covers the item being fired while that state is stale.
                        if (frame.getProject() == null || frame.getProject().isClosed() ||
                                frame.getProject().isUntitledProject()) {
                            return;
                        }
                        try {
                            Utils.revealInFileBrowser(frame.getProject().getProjectFxmlFile());
                        } catch (Exception x) {
                            Utils.println("Failed to reveal in file browser", x);
                        }
                    }
                });
                fileMenu.getItems().add(revealMenuItem);
            }
            {
                revertToSavedMenuItem = newMenuItem(Utils.getI18N().getString("menu.file.revert"));
                revertToSavedMenuItem.setId("revertToSavedMenuItem");
                revertToSavedMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent e) {
                        VTPopup<?> popup = VTPopup.buildRevertPopup(frame);
                        popup.show();
                    }
                });
                fileMenu.getItems().add(revertToSavedMenuItem);
            }
            {
                fileMenu.getItems().add(new SeparatorMenuItem());

                importMenu = newMenu(Utils.getI18N().getString("menu.file.import"));
                importMenu.setId("importMenuItem");
                importMenu.setDisable(false);

                MenuItem importFXMLMenuItem = newMenuItem(Utils.getI18N().getString("menu.file.import.fxml"));
                importFXMLMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent e) {
                        // The array alternates a description string and a set of extensions, the
                        // layout computeImportFileExtensions expects; here it holds a single FXML
                        // pair.
                        Object[] descriptionAndExtensions = new Object[]{
                            Utils.getI18N().getString("menu.file.type.fxml"), FileExtensions.FXML_EXTENSIONS};

                        computeImportFileExtensions(descriptionAndExtensions);

                        // Focus returns to the stage view after the dialog, whether or not a file
                        // was chosen or imported.
                        frame.getStageView().requestFocus();
                    }
                });
                importMenu.getItems().add(importFXMLMenuItem);

                MenuItem importMediaMenuItem = newMenuItem(Utils.getI18N().getString("menu.file.import.media"));
                importMediaMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent e) {
                        // Four description and extension-set pairs: all media first, then image,
                        // audio and video, each becoming its own chooser filter in this order.
                        Object[] descriptionAndExtensions = new Object[]{
                            Utils.getI18N().getString("menu.file.type.all"), FileExtensions.MEDIA_EXTENSIONS,
                            Utils.getI18N().getString("menu.file.type.image"), FileExtensions.IMAGE_EXTENSIONS,
                            Utils.getI18N().getString("menu.file.type.audio"), FileExtensions.AUDIO_EXTENSIONS,
                            Utils.getI18N().getString("menu.file.type.video"), FileExtensions.VIDEO_EXTENSIONS};

                        computeImportFileExtensions(descriptionAndExtensions);

                        frame.getStageView().requestFocus();
                    }
                });
                importMenu.getItems().add(importMediaMenuItem);

                fileMenu.getItems().add(importMenu);
            }
            // Exit is created only off Mac, preceded by its own separator.
            if (!Utils.IS_MAC) {
                fileMenu.getItems().add(new SeparatorMenuItem());
                {
                    MenuItem exitMenuItem = newMenuItem();
                    exitMenuItem.setText(Utils.getI18N().getString("menu.file.exit"));
                    exitMenuItem.setId("exitMenuItem");
                    exitMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(final ActionEvent e) {
                            DesignerTool.exit();
                        }
                    });
                    exitMenuItem.setDisable(false);
                    fileMenu.getItems().add(exitMenuItem);
                }
            }
        } else {
            saveMenuItem = null;
            revertToSavedMenuItem = null;
            revealMenuItem = null;
            closeMenuItem = null;
            importMenu = null;
            saveAsMenuItem = null;
        }
        // Runs on every File validation. The recent list is rebuilt for both mini and full menus;
        // the other items exist only in a full menu, so they are touched only when miniMenu is
        // false.
        fileMenu.setOnMenuValidation(new EventHandler<Event>() {
            @Override
            public void handle(final Event event) {
                commitCurrentEdition();
                openRecentMenu.getItems().setAll(computeRecentProjectMenu());
                if (!miniMenu) {
                    // Save is disabled for a clean project that already has a file, when a save-as
                    // is needed, or while an alert shows. Example with saveAsNeeded false and no
                    // alert: an untitled clean project gives (true && false) = false, so Save
                    // stays enabled; a titled clean project gives true and Save is disabled.
                    final boolean disableSave = (!getFrame().getProject().isDirty() && !getFrame().getProject().isUntitledProject()) || getFrame().getProject().isSaveAsNeeded() ||
                            getFrame().isAlertShowing();
                    saveMenuItem.setDisable(disableSave);
                    // Revert needs unsaved changes in a project that has a file; a clean project,
                    // an untitled one or a showing alert each disable it.
                    final boolean disableRevert = !getFrame().getProject().isDirty() || getFrame().getProject().isUntitledProject() ||
                            getFrame().isAlertShowing();
                    revertToSavedMenuItem.setDisable(disableRevert);
                    closeMenuItem.setDisable(getFrame().isAlertShowing());
                    importMenu.setDisable(getFrame().isAlertShowing());
                    saveAsMenuItem.setDisable(getFrame().isAlertShowing());

                    // Same three conditions as the guard inside the Reveal handler above.
                    revealMenuItem.setDisable(frame.getProject() == null || frame.getProject().isClosed() ||
                            frame.getProject().isUntitledProject());
                }

            }
        });

        return fileMenu;
    }

    /**
     * Builds Edit with undo and redo, cut, copy, paste, duplicate, delete, selection commands and
     * trim. Cut, copy, paste, delete, select all and select none first check the focus leader and
     * step aside for an open popup, an edited text control or an edited combo box; otherwise they
     * act on the stage selection.
     */
    private Menu initEditMenu() {
        Menu editMenu = new Menu(Utils.getI18N().getString("menu.edit"));
        editMenu.setMnemonicParsing(true);
        editMenu.setId("editMenu");
        {
            final MenuItem undoMenuItem;
            {
                undoMenuItem = newMenuItem(Utils.getI18N().getString("menu.edit.undo"));
                undoMenuItem.setId("undoMenuItem");
                // Wrapped by safeHandler, so a runtime failure during undo becomes a frame warning
                // prefixed with the undo error text.
                undoMenuItem.setOnAction(safeHandler(
                        Utils.getI18N().getString("menu.edit.undo.error"),
                        new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(final ActionEvent e) {
                                UndoHistory undoHistory = frame.getProject().getUndoHistory();
                                // canUndo is checked again at click time; when nothing can be
                                // undone a warning is printed instead of calling undo.
                                if (undoHistory.canUndo()) {
                                    undoHistory.undo();
                                } else {
                                    printWarning(
                                            Utils.getI18N().getString("menu.edit.undo.warning"));
                                }
                            }
                        }));
                undoMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.Z, modifier));
                // Starts disabled; Edit's validation and onShowing handlers enable it and append
                // the history's undo description to its label.
                undoMenuItem.setDisable(true);
                // Item-level validation commits any pending text edit. dispatchKeyboardAction runs
                // it before the Edit menu's own validation, so the committed edit is already in
                // the undo history when canUndo is read there.
                undoMenuItem.setOnMenuValidation(new EventHandler<Event>() {
                    @Override
                    public void handle(Event arg0) {
                        commitCurrentEdition();
                    }
                });
                editMenu.getItems().add(undoMenuItem);
            }
            final MenuItem redoMenuItem;
            {
                redoMenuItem = newMenuItem(Utils.getI18N().getString("menu.edit.redo"));
                redoMenuItem.setId("redoMenuItem");
                redoMenuItem.setOnAction(safeHandler(
                        Utils.getI18N().getString("menu.edit.redo.error"),
                        new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(final ActionEvent e) {
                                UndoHistory undoHistory = frame.getProject().getUndoHistory();
                                if (undoHistory.canRedo()) {
                                    undoHistory.redo();
                                } else {
                                    printWarning(
                                            Utils.getI18N().getString("menu.edit.redo.warning"));
                                }
                            }
                        }));
                // Redo is modifier+Y on Windows and Shift+modifier+Z on every other platform.
                if (Utils.IS_WINDOWS) {
                    redoMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.Y, modifier));
                } else {
                    redoMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.Z, KeyCombination.SHIFT_DOWN, modifier));
                }
                redoMenuItem.setDisable(true);
                redoMenuItem.setOnMenuValidation(new EventHandler<Event>() {
                    @Override
                    public void handle(Event arg0) {
                        commitCurrentEdition();
                    }
                });
                editMenu.getItems().add(redoMenuItem);
            }
            editMenu.getItems().add(new SeparatorMenuItem());

            final MenuItem cutMenuItem;
            {
                cutMenuItem = newMenuItem(Utils.getI18N().getString("menu.edit.cut"));
                cutMenuItem.setId("cutMenuItem");
                cutMenuItem.setOnAction(safeHandler(
                        Utils.getI18N().getString("menu.edit.cut.error"),
                        new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(final ActionEvent e) {
                                // The focus leader from the frame's focus context is the node the
                                // three guards below inspect.
                                Node focusOwner = getFrame().getFocusContext().getFocusLeader();
                                // If a popup window is showing anywhere, we let the key event perform standard behaviour
                                if (isPopupWindowShowing(focusOwner)) {
                                    return;
                                }

                                // While a text control or combo box outside the design surface is
                                // being edited, the command leaves the stage selection untouched.
                                if (isTextInputControlEditing(focusOwner)) {
                                    return;
                                }

                                if (isComboBoxEditing(focusOwner)) {
                                    return;
                                }

                                // canCut is tested here as well as in validation; a refusal prints
                                // a warning rather than raising an exception.
                                if (getSelection().canCut()) {
                                    getSelection().cut();
                                } else {
                                    printWarning(
                                            Utils.getI18N().getString("menu.edit.cut.warning"));
                                }
                            }
                        }));
                cutMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.X, modifier));
                // Starts disabled; Edit's validation sets its real state either from the text
                // selection or from the stage selection.
                cutMenuItem.setDisable(true);
                editMenu.getItems().add(cutMenuItem);
            }
            final MenuItem copyMenuItem;
            {
                copyMenuItem = newMenuItem(Utils.getI18N().getString("menu.edit.copy"));
                copyMenuItem.setId("copyMenuItem");
                copyMenuItem.setOnAction(safeHandler(
                        Utils.getI18N().getString("menu.edit.copy.error"),
                        new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(final ActionEvent e) {
                                // Same guard sequence as Cut: popup, edited text control, edited
                                // combo box.
                                Node focusOwner = getFrame().getFocusContext().getFocusLeader();
                                // If a popup window is showing anywhere, we let the key event perform standard behaviour
                                if (isPopupWindowShowing(focusOwner)) {
                                    return;
                                }

                                if (isTextInputControlEditing(focusOwner)) {
                                    return;
                                }

                                if (isComboBoxEditing(focusOwner)) {
                                    return;
                                }

                                // A selection that cannot be copied gives the copy warning
                                // instead.
                                if (getSelection().canCopy()) {
                                    getSelection().copy();
                                } else {
                                    printWarning(
                                            Utils.getI18N().getString("menu.edit.copy.warning"));
                                }
                            }
                        }));
                copyMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.C, modifier));
                copyMenuItem.setDisable(true);
                editMenu.getItems().add(copyMenuItem);
            }
            final MenuItem pasteMenuItem;
            {
                pasteMenuItem = newMenuItem(Utils.getI18N().getString("menu.edit.paste"));
                pasteMenuItem.setId("pasteMenuItem");
                pasteMenuItem.setOnAction(safeHandler(
                        Utils.getI18N().getString("menu.edit.paste.error"),
                        new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(final ActionEvent e) {
                                // Same guard sequence as Cut, so in an edited text control the
                                // menu leaves pasting to the control.
                                Node focusOwner = getFrame().getFocusContext().getFocusLeader();
                                // If a popup window is showing anywhere, we let the key event perform standard behaviour
                                if (isPopupWindowShowing(focusOwner)) {
                                    return;
                                }

                                if (isTextInputControlEditing(focusOwner)) {
                                    return;
                                }

                                if (isComboBoxEditing(focusOwner)) {
                                    return;
                                }

                                // canPaste is decided by the selection; in the text-editing case
                                // validation instead follows whether the system clipboard holds a
                                // string.
                                if (getSelection().canPaste()) {
                                    getSelection().paste();
                                } else {
                                    printWarning(Utils.getI18N().getString("menu.edit.paste.warning"));
                                }
                            }
                        }));
                pasteMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.V, modifier));
                pasteMenuItem.setDisable(true);
                editMenu.getItems().add(pasteMenuItem);
            }

            final MenuItem duplicateMenuItem;
            {
                duplicateMenuItem = newMenuItem(Utils.getI18N().getString("menu.edit.duplicate"));
                duplicateMenuItem.setId("duplicateMenuItem");
                duplicateMenuItem.setOnAction(safeHandler(
                        Utils.getI18N().getString("menu.edit.duplicate.error"),
                        new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(final ActionEvent e) {
                                // No focus guards run here; during text editing the Edit
                                // validation disables this item instead.
                                if (getSelection().canDuplicate()) {
                                    getSelection().duplicate();
                                } else {
                                    printWarning(Utils.getI18N().getString("menu.edit.duplicate.warning"));
                                }
                            }
                        }));
                duplicateMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.D, modifier));
                duplicateMenuItem.setDisable(true);
                editMenu.getItems().add(duplicateMenuItem);
            }
            final MenuItem deleteMenuItem;
            {
                deleteMenuItem = newMenuItem(Utils.getI18N().getString("menu.edit.delete"));
                deleteMenuItem.setId("deleteMenuItem");
                deleteMenuItem.setOnAction(safeHandler(
                        Utils.getI18N().getString("menu.edit.delete.error"),
                        new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(final ActionEvent e) {
                                Node focusOwner = getFrame().getFocusContext().getFocusLeader();
                                // If a popup window is showing anywhere, we let the key event perform standard behaviour
                                if (isPopupWindowShowing(focusOwner)) {
                                    return;
                                }

                                if (isTextInputControlEditing(focusOwner)) {
                                    return;
                                }

                                if (isComboBoxEditing(focusOwner)) {
                                    return;
                                }

                                // A deletable selection containing an element with an fx:id asks
                                // for confirmation in a popup, and the deletion then runs from the
                                // Runnable handed to it; otherwise it is deleted at once.
                                if (getSelection().canDelete()) {
                                    if (getSelection().selectionContainsFxId()) {
                                        final VTPopup<?> popup = VTPopup
                                                .buildDeleteSelectionWithFxId(frame, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        getSelection().delete();
                                                    }
                                                });
                                        popup.show();
                                    } else {
                                        getSelection().delete();
                                    }
                                } else {
                                    printWarning(Utils.getI18N().getString("menu.edit.delete.warning"));
                                }
                            }
                        }));
                // Delete uses the bare Delete key with no modifier.
                deleteMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.DELETE));
                deleteMenuItem.setDisable(true);
                editMenu.getItems().add(deleteMenuItem);
            }

            editMenu.getItems().add(new SeparatorMenuItem());

            final MenuItem selectAllMenuItem;
            {
                selectAllMenuItem = newMenuItem(Utils.getI18N().getString("menu.edit.selectAll"));
                selectAllMenuItem.setId("selectAllMenuItem");
                selectAllMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent e) {
                        Node focusOwner = getFrame().getFocusContext().getFocusLeader();

                        // If a popup window is showing anywhere, we let the key event perform standard behaviour
                        if (isPopupWindowShowing(focusOwner)) {
                            return;
                        }

                        if (isTextInputControlEditing(focusOwner)) {
                            return;
                        }

                        if (isComboBoxEditing(focusOwner)) {
                            return;
                        }

                        // The stage-wide select all runs only when no popup, edited text control
                        // or edited combo box claimed the command.
                        getSelection().selectAll();
                    }
                });
                selectAllMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.A, modifier));
                selectAllMenuItem.setDisable(false);
                editMenu.getItems().add(selectAllMenuItem);
            }
            final MenuItem selectNoneMenuItem;
            {
                selectNoneMenuItem = newMenuItem(Utils.getI18N().getString("menu.edit.selectNone"));
                selectNoneMenuItem.setId("selectNoneMenuItem");
                selectNoneMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent e) {
                        Node focusOwner = frame.getFocusContext().getFocusLeader();

                        // If a popup window is showing anywhere, we let the key event perform standard behaviour
                        if (isPopupWindowShowing(focusOwner)) {
                            return;
                        }

                        // In an edited text control, Select None clears the text selection rather
                        // than the stage selection; the combo box case below does the same on its
                        // editor.
                        if (isTextInputControlEditing(focusOwner)) {
                            TextInputControl tic = (TextInputControl) focusOwner;
                            tic.deselect();
                            return;
                        }

                        if (isComboBoxEditing(focusOwner)) {
                            ComboBox cb = (ComboBox) focusOwner;
                            TextInputControl tic = cb.getEditor();
                            tic.deselect();
                            return;
                        }

                        getSelection().selectNone();
                    }
                });
                // Select None is Shift plus the Select All combination.
                selectNoneMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.A, KeyCombination.SHIFT_DOWN, modifier));
                selectNoneMenuItem.setDisable(false);
                editMenu.getItems().add(selectNoneMenuItem);
            }
            final MenuItem selectParentMenuItem;
            {
                selectParentMenuItem = newMenuItem(Utils.getI18N().getString("menu.edit.selectParent"));
                selectParentMenuItem.setId("selectParentMenuItem");
                selectParentMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent e) {
                        // Select Parent has no focus guards; during text editing validation
                        // disables it.
                        getSelection().selectParent();
                    }
                });
                selectParentMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.L, modifier));
                selectParentMenuItem.setDisable(false);
                editMenu.getItems().add(selectParentMenuItem);
            }

            final MenuItem trimToSelectionMenuItem;
            {
                trimToSelectionMenuItem = newMenuItem(Utils.getI18N().getString("menu.edit.trim"));
                trimToSelectionMenuItem.setId("cropSelectedMenuItem");
                trimToSelectionMenuItem.setOnAction(safeHandler(
                        Utils.getI18N().getString("menu.edit.trim.error"),
                        new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(final ActionEvent e) {
                                Selection selection = getSelection();
                                // Trim is checked and applied on the same Selection instance,
                                // fetched once.
                                if (selection.canTrimToSelected()) {
                                    selection.trimToSelected();
                                } else {
                                    printWarning(Utils.getI18N().getString("menu.edit.trim.warning"));
                                }
                            } // handle
                        }));  //  setOnAction

                // Trim has no accelerator, so initMenu never records it in keyToMenu.
                editMenu.getItems().add(trimToSelectionMenuItem);
            }
            // Edit validation refreshes undo and redo, then either disables everything while an
            // alert shows or sets each item from the text-editing state or from the stage
            // selection. It does not commit the pending edit itself; onShowing and the undo and
            // redo item validations do.
            editMenu.setOnMenuValidation(new EventHandler<Event>() {
                @Override
                public void handle(final Event event) {
                    UndoHistory undoHistory = frame.getProject().getUndoHistory();
                    boolean canUndo = undoHistory.canUndo();
                    // With something to undo, the label is the localized undo word, a space and
                    // the history's description, so a description T gives the undo word followed
                    // by " T"; otherwise it is the bare word.
                    undoMenuItem.setText(canUndo ? Utils.getI18N().getString("menu.edit.undo") + " "
                            + undoHistory.getUndoText() : Utils.getI18N().getString("menu.edit.undo"));
                    undoMenuItem.setDisable(!canUndo);

                    boolean canRedo = undoHistory.canRedo();
                    redoMenuItem.setText(canRedo ? Utils.getI18N().getString("menu.edit.redo") + " "
                            + undoHistory.getRedoText() : Utils.getI18N().getString("menu.edit.redo"));
                    redoMenuItem.setDisable(!canRedo);

                    // Returning here leaves every Edit item disabled, including the undo and redo
                    // items configured just above.
                    if (getFrame().isAlertShowing()) {
                        disableMenuItems(editMenu);
                        return;
                    }
                    selectAllMenuItem.setDisable(false);
                    // noSelection comes from the project's selection array and short-circuits cut,
                    // copy, delete and select none in the stage branch below.
                    boolean noSelection = (frame.getProject().getSelection().getSelection().length == 0);
                    Node focusOwner = frame.getFocusContext().getFocusLeader();
                    if (isTextInputControlEditing(focusOwner) || isComboBoxEditing(focusOwner)) {
                        TextInputControl tic = null;
                        if (isTextInputControlEditing(focusOwner)) {
                            tic = (TextInputControl) focusOwner;
                        }
                        if (isComboBoxEditing(focusOwner)) {
                            ComboBox cb = (ComboBox) focusOwner;
                            tic = cb.getEditor();
                        }

                        // A ComboBox is not a TextInputControl, so exactly one of the two tests
                        // above held and tic is non-null here.
                        assert tic != null;

                        IndexRange ticSelection = tic.getSelection();
                        // Cut, copy and delete follow the text selection length; a selection from
                        // index 3 to 7 has length 4 and enables them, a bare caret has length 0
                        // and disables them.
                        cutMenuItem.setDisable(ticSelection.getLength() == 0);
                        copyMenuItem.setDisable(ticSelection.getLength() == 0);
                        // We can't know what the paste action will do
                        pasteMenuItem.setDisable(!Clipboard.getSystemClipboard().hasString());
                        // Duplicate, select parent and trim act only on the stage selection, so
                        // they are off during text editing.
                        duplicateMenuItem.setDisable(true);
                        deleteMenuItem.setDisable(ticSelection.getLength() == 0);
                        selectNoneMenuItem.setDisable(tic.getSelectedText().isEmpty());
                        selectParentMenuItem.setDisable(true);
                        trimToSelectionMenuItem.setDisable(true);

                    } else {
                        // Each stage command follows the selection's own can test; cut, copy,
                        // delete and select none are also disabled when nothing is selected.
                        cutMenuItem.setDisable(noSelection || !getSelection().canCut());
                        copyMenuItem.setDisable(noSelection || !getSelection().canCopy());
                        pasteMenuItem.setDisable(!getSelection().canPaste());
                        duplicateMenuItem.setDisable(!getSelection().canDuplicate());
                        deleteMenuItem.setDisable(noSelection || !getSelection().canDelete());
                        selectNoneMenuItem.setDisable(noSelection);
                        selectParentMenuItem.setDisable(!getSelection().canSelectParent());
                        trimToSelectionMenuItem.setDisable(!getSelection().canTrimToSelected());
                    }
                }
            });
            // When the menu is shown, any pending edit is committed and only undo and redo are
            // refreshed, so their labels account for an entry the commit may have added.
            editMenu.setOnShowing(new EventHandler<Event>() {
                @Override
                public void handle(final Event event) {
                    commitCurrentEdition();
                    UndoHistory undoHistory = frame.getProject().getUndoHistory();
                    boolean canUndo = undoHistory.canUndo();
                    undoMenuItem.setText(canUndo ? Utils.getI18N().getString("menu.edit.undo")
                            + " " + undoHistory.getUndoText()
                            : Utils.getI18N().getString("menu.edit.undo"));
                    undoMenuItem.setDisable(!canUndo);

                    boolean canRedo = undoHistory.canRedo();
                    redoMenuItem.setText(canRedo
                            ? Utils.getI18N().getString("menu.edit.redo") + " "
                            + undoHistory.getRedoText() : Utils.getI18N().getString("menu.edit.redo"));
                    redoMenuItem.setDisable(!canRedo);
                }
            });
        }
        return editMenu;
    }

    /**
     * Disables only the direct items; a submenu is disabled as an item but its children are not
     * visited.
     */
    private void disableMenuItems(Menu menu) {
        for (MenuItem m : menu.getItems()) {
            m.setDisable(true);
        }
    }

    /**
     * Counterpart of disableMenuItems, also limited to the direct items of the menu.
     */
    private void enableMenuItems(Menu menu) {
        for (MenuItem m : menu.getItems()) {
            m.setDisable(false);
        }
    }

    /**
     * A text control counts as being edited when it lies outside the stage view, or when it is the
     * design surface's inline editor with id textInlineEditing. A null node fails instanceof and
     * yields false.
     */
    private boolean isTextInputControlEditing(Node node) {
        return node instanceof TextInputControl
                && (!Utils.isDescendantOf(frame.getStageView(), node)
                || "textInlineEditing".equals(node.getId()));
    }

    /**
     * Only combo boxes outside the stage view count; combo boxes on the design surface are layout
     * content.
     */
    private boolean isComboBoxEditing(Node node) {
        return node instanceof ComboBox && !Utils.isDescendantOf(frame.getStageView(), node);
    }

    /**
     * Any loss of focus by the window counts as a popup showing. Otherwise only an open MenuButton
     * or ChoiceBox outside the stage view counts.
     */
    private boolean isPopupWindowShowing(Node node) {
        if (!frame.getStage().isFocused()) {
            return true;
        }
        if (node instanceof MenuButton
                && !Utils.isDescendantOf(frame.getStageView(), node)) {
            // A DropDownMenuButton reports its state through isPopupShowing; any other MenuButton
            // through isShowing.
            if (node instanceof DropDownMenuButton) {
                return ((DropDownMenuButton) node).isPopupShowing();
            }

            return ((MenuButton) node).isShowing();
        }
        if (node instanceof ChoiceBox && !Utils.isDescendantOf(frame.getStageView(), node)) {
            return ((ChoiceBox) node).isShowing();
        }

        return false;
    }

    /**
     * Pushes the text of the control being edited into the model by invoking its onAction handler
     * directly with a null event, so those handlers must accept null. Only TextField,
     * SmartTextArea and SmartComboBox are handled; other matching controls are left alone. Without
     * a frame it does nothing, which keeps the mini menu's validation harmless.
     */
    public final void commitCurrentEdition() {
        if (frame != null) {
            Node focusOwner = frame.getFocusContext().getFocusLeader();
            if (isTextInputControlEditing(focusOwner) || isComboBoxEditing(focusOwner)) {
                if (focusOwner instanceof TextField) {
                    TextField textField = (TextField) focusOwner;
                    if (textField.getOnAction() != null) {
                        textField.getOnAction().handle(null);
                    }

                } else if (focusOwner instanceof SmartTextArea) {
                    SmartTextArea textArea = (SmartTextArea) focusOwner;
                    if (textArea.getOnAction() != null) {
                        textArea.getOnAction().handle(null);
                    }
                } else if (focusOwner instanceof SmartComboBox) {
                    ComboBox<?> comboBox = (ComboBox<?>) focusOwner;
                    if (comboBox.getOnAction() != null) {
                        comboBox.getOnAction().handle(null);
                    }
                }
            }
        }
    }

    /**
     * Without a frame the message is dropped rather than reported.
     */
    private void printWarning(String msg) {
        Frame f = getFrame();
        if (f != null) {
            f.printWarning(msg);
        }
    }

    /**
     * Builds View: three items that select a panel in the right area, library and hierarchy
     * toggles for the left area, an optional CSS panel toggle, left and right side toggles,
     * outline, sample data and guide toggles, and a controller skeleton generator. Toggle labels
     * start empty and validation sets each to the action a click would perform.
     */
    private Menu initViewMenu() {
        Menu viewMenu = new Menu(Utils.getI18N().getString("menu.view"));
        viewMenu.setMnemonicParsing(true);
        viewMenu.setId("viewMenu");
        {
            MenuItem propertiesTabMenuItem
                    = newMenuItem(Utils.getI18N().getString("menu.view.properties"));
            propertiesTabMenuItem.setId("propertiesTabMenuItem");
            propertiesTabMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(final ActionEvent e) {
                    // selectPanel shows the right area first if it is hidden, then the panel is
                    // focused; modifier+1, 2 and 3 pick properties, layout and code.
                    selectPanel(frame.getRight(), AreaPanel.PROPERTIES_PANEL);
                    frame.getRight().getPanel(AreaPanel.PROPERTIES_PANEL).requestFocus();
                }
            });
            propertiesTabMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.DIGIT1, modifier));
            propertiesTabMenuItem.setDisable(false);
            viewMenu.getItems().add(propertiesTabMenuItem);
        }
        {
            MenuItem layoutTabMenuItem = newMenuItem(Utils.getI18N().getString("menu.view.layout"));
            layoutTabMenuItem.setId("layoutTabMenuItem");
            layoutTabMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(final ActionEvent e) {
                    selectPanel(frame.getRight(), AreaPanel.LAYOUT_PANEL);
                    frame.getRight().getPanel(AreaPanel.LAYOUT_PANEL).requestFocus();
                }
            });
            layoutTabMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.DIGIT2, modifier));
            layoutTabMenuItem.setDisable(false);
            viewMenu.getItems().add(layoutTabMenuItem);
        }
        {
            MenuItem eventTabMenuItem = newMenuItem(Utils.getI18N().getString("menu.view.code"));
            eventTabMenuItem.setId("eventTabMenuItem");
            eventTabMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(final ActionEvent e) {
                    selectPanel(frame.getRight(), AreaPanel.CODE_PANEL);
                    frame.getRight().getPanel(AreaPanel.CODE_PANEL).requestFocus();
                }
            });
            eventTabMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.DIGIT3, modifier));
            eventTabMenuItem.setDisable(false);
            viewMenu.getItems().add(eventTabMenuItem);
        }

        viewMenu.getItems().add(new SeparatorMenuItem());
        // Created without text; View's validation sets a show or hide label before the menu is
        // displayed.
        final MenuItem showLibraryMenuItem;
        {
            showLibraryMenuItem = newMenuItem();
            showLibraryMenuItem.setId("libraryTabMenuItem");
            showLibraryMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(final ActionEvent e) {
                    // Flips the library panel in the left split pane between shown and hidden;
                    // modifier+4.
                    if (frame.getLeft().isSplitPanePanelShown(AreaPanel.LIBRARY_PANEL)) {
                        frame.getLeft().hideSplitPanePanel(AreaPanel.LIBRARY_PANEL);
                    } else {
                        frame.getLeft().showSplitPanePanel(AreaPanel.LIBRARY_PANEL);
                    }
                }
            });
            showLibraryMenuItem.setAccelerator(
                    new KeyCodeCombination(KeyCode.DIGIT4, modifier));
            showLibraryMenuItem.setDisable(false);
            viewMenu.getItems().add(showLibraryMenuItem);
        }

        final MenuItem showHierarchyPanelMenuItem;
        {
            showHierarchyPanelMenuItem = newMenuItem();
            showHierarchyPanelMenuItem.setId("hierarchyPanelMenuItem");
            showHierarchyPanelMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(final ActionEvent e) {
                    // Same toggle for the hierarchy panel; modifier+5.
                    if (frame.getLeft().isSplitPanePanelShown(AreaPanel.HIERARCHY_PANEL)) {
                        frame.getLeft().hideSplitPanePanel(AreaPanel.HIERARCHY_PANEL);
                    } else {
                        frame.getLeft().showSplitPanePanel(AreaPanel.HIERARCHY_PANEL);
                    }

                }
            });
            showHierarchyPanelMenuItem.setAccelerator(
                    new KeyCodeCombination(KeyCode.DIGIT5, modifier));
            showHierarchyPanelMenuItem.setDisable(false);
            viewMenu.getItems().add(showHierarchyPanelMenuItem);
        }
        final MenuItem showCssPanelMenuItem;
        // The CSS panel item exists only if the frame has a CSS panel when the menu is built;
        // validation tests the same condition before touching it, since the local is otherwise
        // null.
        if (frame.getCssPanel() != null) {
            viewMenu.getItems().add(new SeparatorMenuItem());
            {
                showCssPanelMenuItem = newMenuItem();
                showCssPanelMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent e) {
                        if (!frame.cssPanelShown()) {
                            frame.showCssPanel();
                        } else {
                            frame.hideCssPanel();
                        }

                    }
                });
                viewMenu.getItems().add(showCssPanelMenuItem);
            }
        } else {
            showCssPanelMenuItem = null;
        }

        viewMenu.getItems().add(new SeparatorMenuItem());
        final MenuItem showLeftSidePanelMenuItem;
        {
            showLeftSidePanelMenuItem = newMenuItem();
            showLeftSidePanelMenuItem.setId("showLeftSidePanelMenuItem");
            showLeftSidePanelMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(final ActionEvent e) {
                    // Showing the left side also shows all its split-pane panels when none is
                    // shown, so the side does not appear empty.
                    if (!frame.getLeft().isVisible()) {
                        frame.getLeft().onShow();
                        if (frame.getLeft().isSplitPaneEmpty()) {
                            frame.getLeft().showAllSplitPanePanels();
                        }
                    } else {
                        frame.getLeft().onHide();
                    }
                }
            });
            showLeftSidePanelMenuItem.setAccelerator(
                    new KeyCodeCombination(KeyCode.DIGIT6, modifier));
            showLeftSidePanelMenuItem.setDisable(false);
            viewMenu.getItems().add(showLeftSidePanelMenuItem);
        }
        final MenuItem showRightSidePanelMenuItem;
        {

            showRightSidePanelMenuItem = newMenuItem();
            showRightSidePanelMenuItem.setId("showRightSidePanelMenuItem");
            showRightSidePanelMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(final ActionEvent e) {
                    // The right side is toggled without any panel check; modifier+7.
                    if (!frame.getRight().isVisible()) {
                        frame.getRight().onShow();
                    } else {
                        frame.getRight().onHide();
                    }

                }
            });
            showRightSidePanelMenuItem.setAccelerator(
                    new KeyCodeCombination(KeyCode.DIGIT7, modifier));
            showRightSidePanelMenuItem.setDisable(false);
            viewMenu.getItems().add(showRightSidePanelMenuItem);
        }

        viewMenu.getItems().add(new SeparatorMenuItem());
        final MenuItem showOutlinesMenuItem;
        {
            showOutlinesMenuItem = newMenuItem();
            showOutlinesMenuItem.setId("showOutlinesMenuItem");
            showOutlinesMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(final ActionEvent e) {
                    // Outlines and sample data are project flags flipped by these handlers; only
                    // outlines has an accelerator, modifier+E.
                    Project project = getProject();
                    if (project.isShowOutlines()) {
                        project.hideOutlines();
                    } else {
                        project.showOutlines();
                    }
                }
            });
            showOutlinesMenuItem.setAccelerator(
                    new KeyCodeCombination(KeyCode.E, modifier));
            viewMenu.getItems().add(showOutlinesMenuItem);
        }
        final MenuItem showSampleDataMenuItem;
        {
            showSampleDataMenuItem = newMenuItem();
            showSampleDataMenuItem.setId("showSampleDataMenuItem");
            showSampleDataMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(final ActionEvent e) {
                    Project project = getProject();
                    if (project.isShowSampleData()) {
                        project.hideSampleData();
                    } else {
                        project.showSampleData();
                    }
                }
            });
            viewMenu.getItems().add(showSampleDataMenuItem);
        }
        final MenuItem showGuidesMenuItem;
        {
            showGuidesMenuItem = newMenuItem();
            showGuidesMenuItem.setId("showGuidesMenuItem");
            showGuidesMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(final ActionEvent e) {
                    // Guides are a stage view flag, inverted on each click.
                    StageView stageView = frame.getStageView();
                    stageView.setShowGuides(!stageView.isShowGuides());
                }
            });
            viewMenu.getItems().add(showGuidesMenuItem);
        }

        {
            MenuItem generateSkeleton = newMenuItem(Utils.getI18N().getString("menu.view.sample.controller.skeleton"));
            generateSkeleton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent arg0) {
                    // Generates the controller skeleton from a fresh SaveFxml for the current
                    // project and shows the text in a popup.
                    VTPopup<?> popup = VTPopup.buildControllerClassPopup(getProject(),
                            new SaveFxml(getProject()).generateSkeleton());
                    popup.show();
                }
            });
            viewMenu.getItems().add(generateSkeleton);
        }

        // Recomputes every toggle label from current state on each View validation, after
        // committing any pending edit.
        viewMenu.setOnMenuValidation(new EventHandler<Event>() {
            @Override
            public void handle(final Event event) {
                commitCurrentEdition();
                // When the left side is hidden, library and hierarchy always offer show, whatever
                // their split-pane state.
                if (getFrame().getLeft().isVisible()) {
                    showLeftSidePanelMenuItem.setText(
                            Utils.getI18N().getString("menu.view.hideLeftSide"));
                    if (getFrame().getLeft().isSplitPanePanelShown(AreaPanel.LIBRARY_PANEL)) {
                        showLibraryMenuItem.setText(Utils.getI18N().getString("menu.view.hideLibrary"));
                    } else {
                        showLibraryMenuItem.setText(Utils.getI18N().getString("menu.view.showLibrary"));
                    }
                    if (getFrame().getLeft().isSplitPanePanelShown(AreaPanel.HIERARCHY_PANEL)) {
                        showHierarchyPanelMenuItem.setText(
                                Utils.getI18N().getString("menu.view.hideHierarchy"));
                    } else {
                        showHierarchyPanelMenuItem.setText(
                                Utils.getI18N().getString("menu.view.showHierarchy"));
                    }
                } else {
                    showLeftSidePanelMenuItem.setText(
                            Utils.getI18N().getString("menu.view.showLeftSide"));
                    showLibraryMenuItem.setText(Utils.getI18N().getString("menu.view.showLibrary"));
                    showHierarchyPanelMenuItem.setText(
                            Utils.getI18N().getString("menu.view.showHierarchy"));
                }
                if (getFrame().getRight().isVisible()) {
                    showRightSidePanelMenuItem.setText(
                            Utils.getI18N().getString("menu.view.hideRightSide"));
                } else {
                    showRightSidePanelMenuItem.setText(
                            Utils.getI18N().getString("menu.view.showRightSide"));
                }
                // Guarded by the same condition used when building the CSS item, so a null item is
                // never touched.
                if (getFrame().getCssPanel() != null) {
                    if (getFrame().cssPanelShown()) {
                        showCssPanelMenuItem.setText(Utils.getI18N().getString("menu.view.hideCssPanel"));
                    } else {
                        showCssPanelMenuItem.setText(Utils.getI18N().getString("menu.view.showCssPanel"));
                    }
                }
                if (getProject().isShowOutlines()) {
                    showOutlinesMenuItem.setText(Utils.getI18N().getString("menu.view.hideOutlines"));
                } else {
                    showOutlinesMenuItem.setText(Utils.getI18N().getString("menu.view.showOutlines"));
                }
                if (getProject().isShowSampleData()) {
                    showSampleDataMenuItem.setText(Utils.getI18N().getString("menu.view.hideSampleData"));
                } else {
                    showSampleDataMenuItem.setText(Utils.getI18N().getString("menu.view.showSampleData"));
                }
                if (getFrame().getStageView().isShowGuides()) {
                    showGuidesMenuItem.setText(Utils.getI18N().getString("menu.view.disableGuides"));
                } else {
                    showGuidesMenuItem.setText(Utils.getI18N().getString("menu.view.enableGuides"));
                }
                // Disables the items while an alert shows, and re-enables them on later showings
                // when no alert shows.
                if (getFrame().isAlertShowing()) {
                    disableMenuItems(viewMenu);
                } else {
                    enableMenuItems(viewMenu);
                }
            }
        });

        return viewMenu;
    }

    /**
     * On Mac only, runs the given submenu's own validation handler immediately with the parent's
     * event; on other platforms it does nothing. Callers invoke it after setting the submenu's
     * enabled state.
     */
    private void workAroundDTL5044(Menu menu, Event event) {
        if (Utils.IS_MAC && menu.getOnMenuValidation() != null) {
            menu.getOnMenuValidation().handle(event);
        }
    }

    /**
     * Builds Insert with one submenu per library category except popup controls, each holding an
     * InsertMenuItem per library item. Insert validation disables a submenu unless at least one of
     * its items can apply; each submenu's own validation then enables items one by one.
     */
    private Menu initInsertMenu() {

        final List<Menu> insertCategoryMenus = new ArrayList<>();
        final Menu insertMenu;

        // Insert Menu
        {
            insertMenu = new Menu(Utils.getI18N().getString("menu.insert"));
            insertMenu.setMnemonicParsing(true);
            insertMenu.setId("insertMenu");
            // Categories
            for (final LibraryCategory category : LibraryCategory.CATEGORIES) {
                // Popup controls are offered under Modify instead, through addPopupControlMenu.
                if (category == LibraryCategory.POPUP_CONTROLS) {
                    // Popup controls are not available via insert menu.
                    continue;
                }
                String menuName = category.getDisplayName();
                Menu leafMenu = newMenu(menuName);
                // Submenu ids are derived by QEConstants from the category's display name.
                leafMenu.setId(QEConstants.makeInsertSubMenuId(menuName));
                for (final InsertMenuItem menuItem
                        : computeInsertSubMenu(category, "menu.insert", "menu.insert.error")) {
                    leafMenu.getItems().add(menuItem);
                }
                // Each item is enabled exactly when the current selection accepts its
                // transferable.
                leafMenu.setOnMenuValidation(new EventHandler<Event>() {
                    @Override
                    public void handle(final Event arg0) {
                        for (InsertMenuItem item
                                : Utils.filter(leafMenu.getItems(), InsertMenuItem.class)) {
                            item.setDisable(!item.canApply());
                        }
                    }
                });
                insertCategoryMenus.add(leafMenu);
                insertMenu.getItems().add(leafMenu);
            }
        }

        // When the insert menu is opened then set leaf items enablement
        insertMenu.setOnMenuValidation(new EventHandler<Event>() {
            @Override
            public void handle(final Event event) {
                commitCurrentEdition();
                if (getFrame().isAlertShowing()) {
                    disableMenuItems(insertMenu);
                    return;
                }
                // A submenu starts disabled and is enabled at the first item whose canApply is
                // true. Example: items A false, B true, C never checked leaves the submenu enabled
                // after B.
                for (Menu leafMenu : Utils.filter(insertMenu.getItems(), Menu.class)) {
                    leafMenu.setDisable(true);
                    for (InsertMenuItem item
                            : Utils.filter(leafMenu.getItems(), InsertMenuItem.class)) {
                        if (item.canApply()) {
                            leafMenu.setDisable(false);
                            break;
                        }
                    }
                    workAroundDTL5044(leafMenu, event);
                }
            }
        });
        return insertMenu;
    }

    /**
     * Builds Arrange: four z-order commands, a Wrap submenu with eight container targets, and
     * Unwrap. All start disabled; Arrange validation enables them from the committed selection and
     * refuses most of them when the layout root is selected.
     */
    private Menu initArrangeMenu() {
        final Menu wrapMenu;
        final Menu arrangeMenu;
        {
            arrangeMenu = new Menu(Utils.getI18N().getString("menu.arrange"));
            boolean supportWrapInGroup = true;
            arrangeMenu.setId("arrangeMenu");
            arrangeMenu.setMnemonicParsing(true);
            final MenuItem bringToFrontMenuItem;
            {
                bringToFrontMenuItem = newMenuItem(Utils.getI18N().getString("menu.arrange.front"));
                bringToFrontMenuItem.setId("bringToFrontMenuItem");
                bringToFrontMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent e) {
                        getSelection().bringToFront();
                    }
                });
                // KeyCharacterCombination matches the typed character, so the bracket shortcuts
                // follow the character produced on the user's keyboard layout.
                bringToFrontMenuItem.setAccelerator(
                        new KeyCharacterCombination("]", KeyCombination.SHIFT_DOWN, modifier));
                bringToFrontMenuItem.setDisable(true);
                arrangeMenu.getItems().add(bringToFrontMenuItem);
            }

            final MenuItem sendToBackMenuItem;
            {
                sendToBackMenuItem = newMenuItem(Utils.getI18N().getString("menu.arrange.back"));
                sendToBackMenuItem.setId("sendToBackMenuItem");
                sendToBackMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent e) {
                        getSelection().sendToBack();
                    }
                });
                sendToBackMenuItem.setAccelerator(
                        new KeyCharacterCombination("[", KeyCombination.SHIFT_DOWN, modifier));
                sendToBackMenuItem.setDisable(true);
                arrangeMenu.getItems().add(sendToBackMenuItem);
            }

            final MenuItem bringForwardMenuItem;
            {
                bringForwardMenuItem = newMenuItem(Utils.getI18N().getString("menu.arrange.forward"));
                bringForwardMenuItem.setId("bringForwardMenuItem");
                bringForwardMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent e) {
                        getSelection().bringForward();
                    }
                });
                // Without Shift, ] and [ move one step forward or backward; with Shift they go to
                // front or back.
                bringForwardMenuItem.setAccelerator(
                        new KeyCharacterCombination("]", modifier));
                bringForwardMenuItem.setDisable(true);
                arrangeMenu.getItems().add(bringForwardMenuItem);
            }

            final MenuItem sendBackwardMenuItem;
            {
                sendBackwardMenuItem = newMenuItem(Utils.getI18N().getString("menu.arrange.backward"));
                sendBackwardMenuItem.setId("sendBackwardMenuItem");
                sendBackwardMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent e) {
                        getSelection().sendBackward();
                    }
                });
                sendBackwardMenuItem.setAccelerator(
                        new KeyCharacterCombination("[", modifier));
                sendBackwardMenuItem.setDisable(true);
                arrangeMenu.getItems().add(sendBackwardMenuItem);
            }

            arrangeMenu.getItems().add(new SeparatorMenuItem());
            final MenuItem wrapInAnchorPaneMenuItem;
            final MenuItem wrapInGridPaneMenuItem;
            final MenuItem wrapInHBoxMenuItem;
            final MenuItem wrapInScrollPaneMenuItem;
            final MenuItem wrapInSplitPaneMenuItem;
            final MenuItem wrapInStackPaneMenuItem;
            final MenuItem wrapInVBoxMenuItem;
            final MenuItem wrapInGroupMenuItem;
            {
                wrapMenu = newMenu(Utils.getI18N().getString("menu.arrange.wrap"));
                wrapMenu.setId("wrapMenu");

                {
                    wrapInAnchorPaneMenuItem = newMenuItem("Anchor Pane");
                    wrapInAnchorPaneMenuItem.setId("groupAnchorSelectionMenuItem");
                    // Error and warning texts are formatted with the container's class name as
                    // argument 0, here AnchorPane.
                    wrapInAnchorPaneMenuItem.setOnAction(safeHandler(
                            MessageFormat.format(Utils.getI18N().getString(
                                            "menu.arrange.wrap.error"), "AnchorPane"),
                            new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(final ActionEvent e) {
                                    if (getSelection().canWrapInAnchorPane()) {
                                        getSelection().wrapInAnchorPane();
                                    } else {
                                        printWarning(MessageFormat.format(
                                                Utils.getI18N().getString(
                                                        "menu.arrange.wrap.warning"), "AnchorPane"));
                                    }
                                }
                            }));
                    // Wrap accelerators use Alt plus the platform modifier with A, G, H, S and V;
                    // Scroll Pane, Stack Pane and Group have none.
                    wrapInAnchorPaneMenuItem.setAccelerator(
                            new KeyCodeCombination(KeyCode.A, KeyCombination.ALT_DOWN, modifier));
                    wrapInAnchorPaneMenuItem.setDisable(true);
                    wrapMenu.getItems().add(wrapInAnchorPaneMenuItem);
                }

                {
                    wrapInGridPaneMenuItem = newMenuItem("Grid Pane");
                    wrapInGridPaneMenuItem.setId("groupGridPaneSelectionMenuItem");
                    wrapInGridPaneMenuItem.setOnAction(safeHandler(
                            MessageFormat.format(
                                    Utils.getI18N().getString("menu.arrange.wrap.error"),
                                    "GridPane"),
                            new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(final ActionEvent e) {
                                    if (getSelection().canWrapInGridPane()) {
                                        getSelection().wrapInGridPane();
                                    } else {
                                        printWarning(MessageFormat.format(
                                                Utils.getI18N().getString(
                                                        "menu.arrange.wrap.warning"), "GridPane"));
                                    }
                                }
                            }));
                    wrapInGridPaneMenuItem.setAccelerator(
                            new KeyCodeCombination(KeyCode.G, KeyCombination.ALT_DOWN, modifier));
                    wrapInGridPaneMenuItem.setDisable(true);
                    wrapMenu.getItems().add(wrapInGridPaneMenuItem);
                }

                {
                    wrapInHBoxMenuItem = newMenuItem("HBox");
                    wrapInHBoxMenuItem.setId("groupHBoxSelectionMenuItem");
                    wrapInHBoxMenuItem.setOnAction(safeHandler(MessageFormat.format(Utils.getI18N().getString("menu.arrange.wrap.error"), "HBox"),
                            new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(final ActionEvent e) {
                            if (getSelection().canWrapInHBox()) {
                                getSelection().wrapInHBox();
                            } else {
                                printWarning(MessageFormat.format(Utils.getI18N().getString("menu.arrange.wrap.warning"), "HBox"));
                            }
                        }
                    }));
                    wrapInHBoxMenuItem.setAccelerator(
                            new KeyCodeCombination(KeyCode.H, KeyCombination.ALT_DOWN, modifier));
                    wrapInHBoxMenuItem.setDisable(true);
                    wrapMenu.getItems().add(wrapInHBoxMenuItem);
                }
                {
                    wrapInScrollPaneMenuItem = newMenuItem("Scroll Pane");
                    wrapInScrollPaneMenuItem.setId("groupScrollPaneSelectionMenuItem");
                    wrapInScrollPaneMenuItem.setOnAction(safeHandler(
                            MessageFormat.format(Utils.getI18N().getString("menu.arrange.wrap.error"), "ScrollPane"),
                            new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(final ActionEvent e) {
                            if (getSelection().canWrapInScrollPane()) {
                                getSelection().wrapInScrollPane();
                            } else {
                                printWarning(MessageFormat.format(Utils.getI18N().getString("menu.arrange.wrap.warning"), "ScrollPane"));
                            }
                        }
                    }));
                    wrapInScrollPaneMenuItem.setDisable(true);
                    wrapMenu.getItems().add(wrapInScrollPaneMenuItem);
                }
                {
                    wrapInSplitPaneMenuItem = newMenuItem("Split Pane");
                    wrapInSplitPaneMenuItem.setId("groupSplitPaneSelectionMenuItem");
                    wrapInSplitPaneMenuItem.setOnAction(
                            safeHandler(MessageFormat.format(Utils.getI18N().getString("menu.arrange.wrap.error"), "SplitPane"),
                                    new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(final ActionEvent e) {
                                    if (getSelection().canWrapInSplitPane()) {
                                        getSelection().wrapInSplitPane();
                                    } else {
                                        printWarning(MessageFormat.format(Utils.getI18N().getString("menu.arrange.wrap.warning"), "SplitPane"));
                                    }
                                }
                            }));
                    wrapInSplitPaneMenuItem.setAccelerator(
                            new KeyCodeCombination(KeyCode.S, KeyCombination.ALT_DOWN, modifier));
                    wrapInSplitPaneMenuItem.setDisable(true);
                    wrapMenu.getItems().add(wrapInSplitPaneMenuItem);
                }
                {
                    wrapInStackPaneMenuItem = newMenuItem("Stack Pane");
                    wrapInStackPaneMenuItem.setId("groupStackPaneSelectionMenuItem");
                    wrapInStackPaneMenuItem.setOnAction(
                            safeHandler(MessageFormat.format(Utils.getI18N().getString("menu.arrange.wrap.error"), "StackPane"),
                                    new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(final ActionEvent e) {
                                    if (getSelection().canWrapInStackPane()) {
                                        getSelection().wrapInStackPane();
                                    } else {
                                        printWarning(MessageFormat.format(Utils.getI18N().getString("menu.arrange.wrap.warning"), "StackPane"));
                                    }
                                }
                            }));
                    wrapInStackPaneMenuItem.setDisable(true);
                    wrapMenu.getItems().add(wrapInStackPaneMenuItem);
                }
                {
                    wrapInVBoxMenuItem = newMenuItem("VBox");
                    wrapInVBoxMenuItem.setId("groupVBoxSelectionMenuItem");
                    wrapInVBoxMenuItem.setOnAction(
                            safeHandler(MessageFormat.format(Utils.getI18N().getString("menu.arrange.wrap.error"), "VBox"),
                                    new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(final ActionEvent e) {
                                    if (getSelection().canWrapInVBox()) {
                                        getSelection().wrapInVBox();
                                    } else {
                                        printWarning(MessageFormat.format(Utils.getI18N().getString("menu.arrange.wrap.warning"), "VBox"));
                                    }
                                }
                            }));
                    wrapInVBoxMenuItem.setAccelerator(
                            new KeyCodeCombination(KeyCode.V, KeyCombination.ALT_DOWN, modifier));
                    wrapInVBoxMenuItem.setDisable(true);
                    wrapMenu.getItems().add(wrapInVBoxMenuItem);
                }
                {
                    wrapInGroupMenuItem = newMenuItem("Group");
                    wrapInGroupMenuItem.setId("groupSelectionMenuItem");
                    wrapInGroupMenuItem.setOnAction(
                            safeHandler(MessageFormat.format(Utils.getI18N().getString("menu.arrange.wrap.error"), "Group"),
                                    new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(final ActionEvent e) {
                                    if (getSelection().canWrapInGroup()) {
                                        getSelection().wrapInGroup();
                                    } else {
                                        printWarning(MessageFormat.format(Utils.getI18N().getString("menu.arrange.wrap.warning"), "Group"));
                                    }
                                }
                            }));
                    wrapInGroupMenuItem.setDisable(true);
                    wrapMenu.getItems().add(wrapInGroupMenuItem);
                }
                arrangeMenu.getItems().add(wrapMenu);
            }
            {
                final MenuItem unwrapMenuItem = newMenuItem(Utils.getI18N().getString("menu.arrange.unwrap"));
                unwrapMenuItem.setId("ungroupMenuItem");
                unwrapMenuItem.setOnAction(
                        safeHandler(Utils.getI18N().getString("menu.arrange.unwrap.error"),
                                new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(final ActionEvent e) {
                                if (getSelection().canUnwrap()) {
                                    getSelection().unwrap();
                                } else {
                                    printWarning(Utils.getI18N().getString("menu.arrange.unwrap.warning"));
                                }
                            }
                        }));
                unwrapMenuItem.setAccelerator(
                        new KeyCodeCombination(KeyCode.U, modifier));
                unwrapMenuItem.setDisable(true);
                arrangeMenu.getItems().add(unwrapMenuItem);
                // Arrange validation commits any pending edit, disables all items while an alert
                // shows, then sets every item from the committed selection.
                arrangeMenu.setOnMenuValidation(new EventHandler<Event>() {
                    @Override
                    public void handle(final Event event) {
                        commitCurrentEdition();
                        if (getFrame().isAlertShowing()) {
                            disableMenuItems(arrangeMenu);
                            return;
                        }
                        // The committed selection drives all tests; rootSelected is true when the
                        // frame's root element is among the selected elements.
                        List<Element> actors = getSelection().getCommittedSelection();
                        boolean rootSelected = actors.contains(frame.getRootElement());
                        Selection selection = getSelection();
                        int selectedCount = actors.size();
                        boolean nothingSelected = selectedCount == 0;

                        // wrapMenu has no onMenuValidation handler: each sub menu item
                        // is disabled individually, and wrapMenu is disabled when
                        // nothing in the selection can be wrapped
                        boolean wrapDisable = nothingSelected
                                || rootSelected
                                || (!selection.canWrapInGroup()
                                && !selection.canWrapInAnchorPane()
                                && !selection.canWrapInGridPane()
                                && !selection.canWrapInHBox()
                                && !selection.canWrapInScrollPane()
                                && !selection.canWrapInSplitPane()
                                && !selection.canWrapInStackPane()
                                && !selection.canWrapInVBox());
                        // Example: one non-root element that can only be wrapped in a VBox gives
                        // wrapDisable false, and the submenu opens with only VBox enabled.
                        wrapMenu.setDisable(wrapDisable);
                        unwrapMenuItem.setDisable(nothingSelected || !getSelection().canUnwrap());

                        // Group's own test omits rootSelected; with the root selected the whole
                        // Wrap submenu is already disabled.
                        wrapInGroupMenuItem.setDisable(nothingSelected
                                || !getSelection().canWrapInGroup());
                        wrapInSplitPaneMenuItem.setDisable(nothingSelected || rootSelected
                                || !getSelection().canWrapInSplitPane());
                        wrapInAnchorPaneMenuItem.setDisable(nothingSelected || rootSelected
                                || !getSelection().canWrapInAnchorPane());
                        wrapInGridPaneMenuItem.setDisable(nothingSelected || rootSelected
                                || !getSelection().canWrapInGridPane());
                        wrapInHBoxMenuItem.setDisable(nothingSelected || rootSelected
                                || !getSelection().canWrapInHBox());
                        wrapInScrollPaneMenuItem.setDisable(nothingSelected || rootSelected
                                || !getSelection().canWrapInScrollPane());
                        wrapInStackPaneMenuItem.setDisable(nothingSelected || rootSelected
                                || !getSelection().canWrapInStackPane());
                        wrapInVBoxMenuItem.setDisable(nothingSelected || rootSelected
                                || !getSelection().canWrapInVBox());

                        // Z-order commands need a non-empty selection that excludes the root and a
                        // positive answer from the selection.
                        bringToFrontMenuItem.setDisable(
                                nothingSelected || rootSelected || !selection.canBringToFront());

                        sendToBackMenuItem.setDisable(nothingSelected || rootSelected || !selection.canSendToBack());

                        bringForwardMenuItem.setDisable(
                                nothingSelected || rootSelected || !selection.canBringForward());
                        sendBackwardMenuItem.setDisable(nothingSelected || rootSelected || !selection.canSendBackward());
                    }
                });

            }
        }

        return arrangeMenu;
    }

    /**
     * Builds Preview: show or hide and refresh of the preview, background colour, stylesheet add,
     * remove and open, the catalog submenu and the classpath item. Stylesheet submenus and catalog
     * items are recomputed from the project on each validation.
     */
    private Menu initPreviewMenu() {
        final Menu previewMenu = new Menu(Utils.getI18N().getString("menu.preview"));
        final Menu removeCssMenu = newMenu(Utils.getI18N().getString("menu.preview.removecss"));
        final Menu openCssMenu = newMenu(Utils.getI18N().getString("menu.preview.opencss"));
        final Menu internationalizationMenu
                = newMenu(Utils.getI18N().getString("menu.preview.internationalization"));
        final MenuItem chooseColorMenuItem
                = newMenuItem(Utils.getI18N().getString("menu.preview.choosebgcolor"));

        previewMenu.setId("previewMenu");
        previewMenu.setMnemonicParsing(true);
        final MenuItem previewMenuItem;
        {
            previewMenuItem = newMenuItem(Utils.getI18N().getString("menu.preview.show"));
            previewMenuItem.setId("previewMenuItem");
            previewMenuItem.setOnAction(safeHandler(
                    Utils.getI18N().getString("menu.preview.showHide.error"),
                    new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(final ActionEvent e) {
                            // One item toggles the preview window according to whether this frame
                            // is previewing.
                            if (!Previewer.isPreviewing(getFrame())) {
                                Previewer.preview(getFrame());
                            } else {
                                Previewer.hidePreview(getFrame());
                            }
                        }
                    }));
            previewMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.P, modifier));
            previewMenuItem.setDisable(false);
            previewMenu.getItems().add(previewMenuItem);
        }
        final MenuItem refreshPreviewMenuItem;
        {
            refreshPreviewMenuItem = newMenuItem(Utils.getI18N().getString("menu.preview.refresh"));
            refreshPreviewMenuItem.setId("refreshPreviewMenuItem");
            refreshPreviewMenuItem.setOnAction(safeHandler(
                    Utils.getI18N().getString("menu.preview.refresh.error"),
                    new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(final ActionEvent e) {
                            Previewer.refresh(getFrame());
                        }
                    }));
            // Starts enabled, but validation disables it unless a preview is showing.
            refreshPreviewMenuItem.setDisable(false);
            refreshPreviewMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.R, modifier));
            previewMenu.getItems().add(refreshPreviewMenuItem);
        }

        previewMenu.getItems().add(new SeparatorMenuItem());
        previewMenu.getItems().add(chooseColorMenuItem);
        chooseColorMenuItem.setOnAction(safeHandler(
                Utils.getI18N().getString("menu.preview.choosebgcolor.error"),
                new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent e) {
                        VTPopup<?> popup = VTPopup.buildColorChooserPopup(frame);
                        popup.show();
                    }
                }));
        previewMenu.getItems().add(new SeparatorMenuItem());
        {
            MenuItem addCssMenuItem = newMenuItem(Utils.getI18N().getString("menu.preview.addcss"));
            addCssMenuItem.setOnAction(safeHandler(
                    Utils.getI18N().getString("menu.preview.addcss.error"),
                    new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(final ActionEvent e) {
                            CssUtils.addStyleSheet(frame);
                        }
                    }));

            previewMenu.getItems().add(addCssMenuItem);

            // Filled now so the submenus are populated before the first validation; remove decides
            // the action of their items.
            removeCssMenu.getItems().setAll(computeStylesheetsMenu(true));

            previewMenu.getItems().add(removeCssMenu);

            openCssMenu.getItems().setAll(computeStylesheetsMenu(false));
            previewMenu.getItems().add(openCssMenu);
        }
        previewMenu.getItems().add(new SeparatorMenuItem());

        {
            MenuItem setLocalCatalogMenuItem
                    = newMenuItem(Utils.getI18N().getString("menu.preview.setcatalog"));
            setLocalCatalogMenuItem.setId("setI18nPreviewCalalogMenuItem");
            setLocalCatalogMenuItem.setOnAction(safeHandler(
                    Utils.getI18N().getString("menu.preview.setcatalog.error"),
                    new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(final ActionEvent e) {
                            try {
                                // An IOException is rethrown as IllegalArgumentException so the
                                // surrounding SafeActionHandler, which catches only runtime
                                // exceptions, reports it as a warning.
                                setI18nCatalog();
                            } catch (IOException io) {
                                throw new IllegalArgumentException(io.getLocalizedMessage(), io);
                            }
                        }
                    }));
            setLocalCatalogMenuItem.setDisable(false);
            internationalizationMenu.getItems().add(setLocalCatalogMenuItem);
        }

        final MenuItem removeLocalCatalogMenuItem;
        {
            removeLocalCatalogMenuItem
                    = newMenuItem(Utils.getI18N().getString("menu.preview.removecatalog"));
            removeLocalCatalogMenuItem.setId("removeI18nPreviewCalalogMenuItem");
            removeLocalCatalogMenuItem.setOnAction(safeHandler(
                    Utils.getI18N().getString("menu.preview.removecatalog.error"),
                    new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(final ActionEvent e) {
                            try {
                                // Passes null to setI18nCatalog(File), which hands it to the
                                // project and refreshes a running preview.
                                setI18nCatalog(null);
                            } catch (IOException io) {
                                throw new IllegalArgumentException(io.getLocalizedMessage(), io);
                            }
                        }
                    }));
            removeLocalCatalogMenuItem.setDisable(false);
            internationalizationMenu.getItems().add(removeLocalCatalogMenuItem);
        }

        final MenuItem revealLocalCatalogMenuItem;
        final String revealKey = Utils.IS_MAC
                ? "menu.preview.revealcatalog.finder" : "menu.preview.revealcatalog.explorer";
        {
            revealLocalCatalogMenuItem
                    = newMenuItem(Utils.getI18N().getString(revealKey));
            revealLocalCatalogMenuItem.setId("revealI18nPreviewCalalogMenuItem");
            revealLocalCatalogMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    File file = getProject().getI18nCatalogFile();
                    try {
                        // With no catalog file nothing is revealed; a failure to open the file
                        // browser is only logged with the file.
                        if (file != null) {
                            Utils.revealInFileBrowser(file);
                        }
                    } catch (IOException io) {
                        Utils.println("Failed to reveal catalog file " + file, io);
                    }

                }
            });
            // Starts disabled; validation enables it only when the project has a catalog file.
            revealLocalCatalogMenuItem.setDisable(true);
            internationalizationMenu.getItems().add(revealLocalCatalogMenuItem);
        }

        previewMenu.getItems().add(internationalizationMenu);

        MenuItem setClasspathMenuItem = newMenuItem(Utils.getI18N().getString("menu.preview.setclasspath"));
        setClasspathMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent arg0) {
                VTPopup<?> popup = VTPopup.buildUnknownTypesPopup(getProject());
                popup.show();
            }
        });
        previewMenu.getItems().add(setClasspathMenuItem);

        previewMenu.setOnMenuValidation(new EventHandler<Event>() {
            @Override
            public void handle(final Event event) {
                commitCurrentEdition();
                boolean isPreviewing = Previewer.isPreviewing(getFrame());

                // The show or hide label is set before the alert check, so it is correct even
                // while all items are disabled.
                if (isPreviewing) {
                    previewMenuItem
                            .setText(Utils.getI18N().getString("menu.preview.hide"));
                } else {
                    previewMenuItem
                            .setText(Utils.getI18N().getString("menu.preview.show"));
                }
                if (getFrame().isAlertShowing()) {
                    disableMenuItems(previewMenu);
                    return;
                }
                // Everything is re-enabled first and then selectively disabled below, so this call
                // must come before the specific setDisable calls.
                enableMenuItems(previewMenu);

                removeCssMenu.getItems().setAll(computeStylesheetsMenu(true));
                openCssMenu.getItems().setAll(computeStylesheetsMenu(false));
                File catalogFile = getProject().getI18nCatalogFile();
                removeLocalCatalogMenuItem.setDisable(catalogFile == null);
                revealLocalCatalogMenuItem.setDisable(catalogFile == null);
                // With a catalog, the reveal label names the file via makeRevealFileMessage, for
                // example messages.properties; without one it returns to the generic platform
                // label.
                if (catalogFile != null) {
                    revealLocalCatalogMenuItem.setText(
                            makeRevealFileMessage(catalogFile));
                } else {
                    revealLocalCatalogMenuItem
                            .setText(Utils.getI18N().getString(revealKey));
                }
                refreshPreviewMenuItem.setDisable(!isPreviewing);
                // The classpath item is enabled only when the project has custom types.
                setClasspathMenuItem.setDisable(!getProject().hasCustomTypes());
            }
        });

        return previewMenu;
    }

    /**
     * Lists every open frame by project name as a check item, with the window that has focus
     * checked. Rebuilt on each validation, so it follows frames opened or closed since.
     */
    private Menu initWindowMenu() {
        final Menu windowMenu = new Menu(Utils.getI18N().getString("menu.window"));

        windowMenu.setMnemonicParsing(true);
        windowMenu.setId("fileMenu");

        windowMenu.setVisible(true);

        windowMenu.getItems().setAll(computeOpenedProjectMenu());

        windowMenu.setOnMenuValidation(new EventHandler<Event>() {
            @Override
            public void handle(final Event event) {
                commitCurrentEdition();
                windowMenu.getItems().setAll(computeOpenedProjectMenu());
            }
        });

        return windowMenu;
    }

    /**
     * Formats the platform reveal text with the file's bare name as argument 0; the caller must
     * pass a non-null file.
     */
    private static String makeRevealFileMessage(File catalogFile) {
        assert catalogFile != null;
        String msg = Utils.IS_MAC ? "side.reveal.finder.file" : "side.reveal.explorer.file";
        return MessageFormat.format(Utils.getI18N().getString(msg), catalogFile.getName());
    }

    /**
     * One item per project stylesheet, labelled with its file name; remove decides whether
     * clicking removes the sheet from the project or opens it for editing. With no stylesheets a
     * single disabled placeholder is returned, so the submenu is never empty.
     */
    private List<MenuItem> computeStylesheetsMenu(boolean remove) {
        List<MenuItem> menuItems = new ArrayList<>();

        if (frame.getProject().getStylesheets().isEmpty()) {
            MenuItem menuitem = newMenuItem(remove
                    ? Utils.getI18N().getString("menu.preview.removecss.empty")
                    : Utils.getI18N().getString("menu.preview.opencss.empty"));
            menuitem.setDisable(true);
            menuItems.add(menuitem);
        } else {
            for (final File stylesheet : frame.getProject().getStylesheets()) {
                MenuItem menuItem = newMenuItem(stylesheet.getName());

                String str = remove 
                        ? Utils.getI18N().getString("menu.preview.removecss.error")
                         : Utils.getI18N().getString("menu.preview.opencss.error");
                menuItem.setOnAction(safeHandler(str, new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent e) {
                        if (remove) {
                            CssUtils.removeStyleSheet(frame, stylesheet);
                        } else {
                            try {
                                Utils.editCssFile(stylesheet);
                            } catch (IOException ex) {
                                // The IOException is wrapped unchecked so SafeActionHandler
                                // reports it with the open-css error text.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                }));
                menuItems.add(menuItem);
            }
        }

        return menuItems;
    }

    /**
     * Appends GridAction.getKey(what, where) to the prefix and maps the result through
     * GRID_PANE_MENU_KEYS; if getKey yields delete-row, the lookup key is
     * menu-modify-grid-delete-row and the result menu.modify.grid.delete.row. Keys absent from the
     * map give null.
     */
    public static String makeGridMenuI18NKey(GridAction how, GridAxis what, GridPlace where) {
        String prefix = "menu-modify-grid-";
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(how.getKey(what, where));
        return GRID_PANE_MENU_KEYS.get(sb.toString());
    }

    /**
     * Builds transaction-grid-, the action's string form in lower case, and a row or column
     * suffix, then maps it; if how prints as DELETE and what is ROW, the key
     * transaction-grid-delete-row gives transaction.grid.delete.row. Any other axis adds no
     * suffix, and unmapped keys give null.
     */
    public static String makeGridTransactionI18NKey(GridAction how, GridAxis what) {
        String prefix = "transaction-grid-";
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(String.valueOf(how).toLowerCase());

        switch (what) {
            case ROW:
                sb.append("-row");
                break;
            case COLUMN:
                sb.append("-column");
                break;
            default:
        }

        return GRID_PANE_TRANSACTION_KEYS.get(sb.toString());
    }

    /**
     * Resource keys for reveal labels per platform; the public included-file keys equal the
     * literals used in the Modify menu.
     */
    private static final String REVEAL_MENU_KEY_MAC = "menu.file.reveal.finder";
    private static final String REVEAL_MENU_KEY_WINDOWS = "menu.file.reveal.explorer";
    public static final String REVEAL_INCLUDED_DEFAULT_MENU_KEY_MAC = "menu.modify.reveal.included.finder.default";
    public static final String REVEAL_INCLUDED_DEFAULT_MENU_KEY_WINDOWS = "menu.modify.reveal.included.explorer.default";
    public static final String REVEAL_INCLUDED_MENU_KEY_MAC = "menu.modify.reveal.included.finder";
    public static final String REVEAL_INCLUDED_MENU_KEY_WINDOWS = "menu.modify.reveal.included.explorer";
    private static final String REVEAL_CATALOG_MENU_KEY_MAC = "menu.preview.revealcatalog.finder";
    private static final String REVEAL_CATALOG_MENU_KEY_WINDOWS = "menu.preview.revealcatalog.explorer";

    /**
     * Prefixes of the internal lookup keys; the two key builders above write the same prefixes
     * literally with a trailing hyphen.
     */
    private final static String GRID_PANE_MENU_KEY = "menu-modify-grid";
    private final static String GRID_PANE_TRANSACTION_KEY = "transaction-grid";

    /**
     * Maps hyphenated lookup keys to dotted resource keys. Each of the fourteen grid commands has
     * three entries, its label plus -error and -warning variants, while makeGridMenuI18NKey builds
     * only the label form.
     */
    private final static Map<String, String> GRID_PANE_MENU_KEYS = new HashMap<>();
    static {
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-add-column-after", "menu.modify.grid.add.column.after");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-add-column-after-error", "menu.modify.grid.add.column.after.error");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-add-column-after-warning", "menu.modify.grid.add.column.after.warning");

        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-add-column-before", "menu.modify.grid.add.column.before");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-add-column-before-error", "menu.modify.grid.add.column.before.error");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-add-column-before-warning", "menu.modify.grid.add.column.before.warning");

        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-add-row-above", "menu.modify.grid.add.row.above");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-add-row-above-error", "menu.modify.grid.add.row.above.error");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-add-row-above-warning", "menu.modify.grid.add.row.above.warning");

        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-add-row-below", "menu.modify.grid.add.row.below");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-add-row-below-error", "menu.modify.grid.add.row.below.error");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-add-row-below-warning", "menu.modify.grid.add.row.below.warning");

        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-decrease-column-span", "menu.modify.grid.decrease.column.span");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-decrease-column-span-error", "menu.modify.grid.decrease.column.span.error");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-decrease-column-span-warning", "menu.modify.grid.decrease.column.span.warning");

        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-decrease-row-span", "menu.modify.grid.decrease.row.span");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-decrease-row-span-error", "menu.modify.grid.decrease.row.span.error");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-decrease-row-span-warning", "menu.modify.grid.decrease.row.span.warning");

        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-delete-column", "menu.modify.grid.delete.column");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-delete-column-error", "menu.modify.grid.delete.column.error");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-delete-column-warning", "menu.modify.grid.delete.column.warning");

        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-delete-row", "menu.modify.grid.delete.row");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-delete-row-error", "menu.modify.grid.delete.row.error");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-delete-row-warning", "menu.modify.grid.delete.row.warning");

        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-increase-column-span", "menu.modify.grid.increase.column.span");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-increase-column-span-error", "menu.modify.grid.increase.column.span.error");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-increase-column-span-warning", "menu.modify.grid.increase.column.span.warning");

        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-increase-row-span", "menu.modify.grid.increase.row.span");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-increase-row-span-error", "menu.modify.grid.increase.row.span.error");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-increase-row-span-warning", "menu.modify.grid.increase.row.span.warning");

        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-move-column-after", "menu.modify.grid.move.column.after");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-move-column-after-error", "menu.modify.grid.move.column.after.error");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-move-column-after-warning", "menu.modify.grid.move.column.after.warning");

        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-move-column-before", "menu.modify.grid.move.column.before");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-move-column-before-error", "menu.modify.grid.move.column.before.error");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-move-column-before-warning", "menu.modify.grid.move.column.before.warning");

        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-move-row-above", "menu.modify.grid.move.row.above");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-move-row-above-error", "menu.modify.grid.move.row.above.error");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-move-row-above-warning", "menu.modify.grid.move.row.above.warning");

        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-move-row-below", "menu.modify.grid.move.row.below");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-move-row-below-error", "menu.modify.grid.move.row.below.error");
        GRID_PANE_MENU_KEYS.put(GRID_PANE_MENU_KEY + "-move-row-below-warning", "menu.modify.grid.move.row.below.warning");
    }

    /**
     * One entry per grid action and axis, without any before or after placement.
     */
    private final static Map<String, String> GRID_PANE_TRANSACTION_KEYS = new HashMap<>();

    static {
        GRID_PANE_TRANSACTION_KEYS.put(GRID_PANE_TRANSACTION_KEY + "-add-column", "transaction.grid.add.column");
        GRID_PANE_TRANSACTION_KEYS.put(GRID_PANE_TRANSACTION_KEY + "-add-row", "transaction.grid.add.row");
        GRID_PANE_TRANSACTION_KEYS.put(GRID_PANE_TRANSACTION_KEY + "-delete-column", "transaction.grid.delete.column");
        GRID_PANE_TRANSACTION_KEYS.put(GRID_PANE_TRANSACTION_KEY + "-delete-row", "transaction.grid.delete.row");
        GRID_PANE_TRANSACTION_KEYS.put(GRID_PANE_TRANSACTION_KEY + "-move-column", "transaction.grid.move.column");
        GRID_PANE_TRANSACTION_KEYS.put(GRID_PANE_TRANSACTION_KEY + "-move-row", "transaction.grid.move.row");
        GRID_PANE_TRANSACTION_KEYS.put(GRID_PANE_TRANSACTION_KEY + "-resize-row", "transaction.grid.resize.row");
        GRID_PANE_TRANSACTION_KEYS.put(GRID_PANE_TRANSACTION_KEY + "-resize-column", "transaction.grid.resize.column");
    }

    /**
     * Menu item that keeps its resource key and grid coordinates, so validation and the action can
     * ask the selection about exactly this operation. where is null for delete and span commands.
     */
    private static final class GridMenuItem extends MenuItem {

        private final String key;
        private final GridAction how;
        private final GridAxis what;
        private final GridPlace where;

        public GridMenuItem(String key, String name, GridAction how, GridAxis what, GridPlace where) {
            super(name);
            this.key = key;
            this.how = how;
            this.what = what;
            this.where = where;

        }

        public boolean isApplicableTo(Selection selection) {
            return selection.canModifyGrid(how, what, where);
        }

        public void appliesTo(Selection selection) {
            selection.modifyGrid(key, how, what, where);
        }
    }

    /**
     * The label comes from resource.getString(key), so every combination passed here must map to a
     * bundle key. At click time the action rechecks applicability against the stage selection and
     * prints a warning instead of modifying when it no longer applies.
     */
    private GridMenuItem makeGridMenuItem(ResourceBundle resource, final GridAction how,
            final GridAxis what, final GridPlace where) {
        String key = makeGridMenuI18NKey(how, what, where);
        String name = resource.getString(key);
        final GridMenuItem item = new GridMenuItem(key, name, how, what, where);
        CssUtils.workaroundForRT19435(item);
        item.setId(QEConstants.makeGridMenuItemId(how, what, where));
        item.setOnAction(safeHandler(key + ".error", new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                Selection selection = getStageView().getSelection();
                if (item.isApplicableTo(selection)) {
                    item.appliesTo(selection);
                } else {
                    printWarning(key + ".warning");
                }
            }
        }));

        return item;
    }

    /**
     * Fourteen items in four separated groups: delete, move, add, then span. The Modify validation
     * enables or disables this submenu as a whole.
     */
    private Menu initGridPaneMenu() {
        final Menu gridMenu = newMenu(Utils.getI18N().getString("menu.modify.grid"));
        gridMenu.setId("gridPaneMenu");

        // Delete Row
        MenuItem deleteRowMenuItem = makeGridMenuItem(Utils.getI18N(),
                GridAction.DELETE, GridAxis.ROW, null);
        gridMenu.getItems().add(deleteRowMenuItem);

        // Delete Column
        MenuItem deleteColumnMenuItem = makeGridMenuItem(Utils.getI18N(),
                GridAction.DELETE, GridAxis.COLUMN, null);
        gridMenu.getItems().add(deleteColumnMenuItem);

        gridMenu.getItems().add(new SeparatorMenuItem());

        // Move Row Above
        MenuItem moveRowAboveMenuItem = makeGridMenuItem(Utils.getI18N(),
                GridAction.MOVE, GridAxis.ROW, GridPlace.BEFORE);
        gridMenu.getItems().add(moveRowAboveMenuItem);

        // Move Row Below
        MenuItem moveRowBelowMenuItem = makeGridMenuItem(Utils.getI18N(),
                GridAction.MOVE, GridAxis.ROW, GridPlace.AFTER);
        gridMenu.getItems().add(moveRowBelowMenuItem);

        // Move Column Before
        MenuItem moveColumnBeforeMenuItem = makeGridMenuItem(Utils.getI18N(),
                GridAction.MOVE, GridAxis.COLUMN, GridPlace.BEFORE);
        gridMenu.getItems().add(moveColumnBeforeMenuItem);

        // Move Column After
        MenuItem moveColumnAfterMenuItem = makeGridMenuItem(Utils.getI18N(),
                GridAction.MOVE, GridAxis.COLUMN, GridPlace.AFTER);
        gridMenu.getItems().add(moveColumnAfterMenuItem);

        gridMenu.getItems().add(new SeparatorMenuItem());

        // Add Row Above
        MenuItem addRowAboveMenuItem = makeGridMenuItem(Utils.getI18N(),
                GridAction.ADD, GridAxis.ROW, GridPlace.BEFORE);
        gridMenu.getItems().add(addRowAboveMenuItem);

        // Add Row Below
        MenuItem addRowBelowMenuItem = makeGridMenuItem(Utils.getI18N(),
                GridAction.ADD, GridAxis.ROW, GridPlace.AFTER);
        gridMenu.getItems().add(addRowBelowMenuItem);

        // Add Column Before
        MenuItem addColumnBeforeMenuItem = makeGridMenuItem(Utils.getI18N(),
                GridAction.ADD, GridAxis.COLUMN, GridPlace.BEFORE);
        gridMenu.getItems().add(addColumnBeforeMenuItem);

        // Add Column After
        MenuItem addColumnAfterMenuItem = makeGridMenuItem(Utils.getI18N(),
                GridAction.ADD, GridAxis.COLUMN, GridPlace.AFTER);
        gridMenu.getItems().add(addColumnAfterMenuItem);

        gridMenu.getItems().add(new SeparatorMenuItem());

        // Increase Row Span
        MenuItem increaseRowSpanMenuItem = makeGridMenuItem(Utils.getI18N(),
                GridAction.INCREASE_SPAN, GridAxis.ROW, null);
        gridMenu.getItems().add(increaseRowSpanMenuItem);

        // Decrease Row Span
        MenuItem decreaseRowSpanMenuItem = makeGridMenuItem(Utils.getI18N(),
                GridAction.DECREASE_SPAN, GridAxis.ROW, null);
        gridMenu.getItems().add(decreaseRowSpanMenuItem);

        // Increase Column Span
        MenuItem increaseColumnSpanMenuItem = makeGridMenuItem(Utils.getI18N(),
                GridAction.INCREASE_SPAN, GridAxis.COLUMN, null);
        gridMenu.getItems().add(increaseColumnSpanMenuItem);

        // Decrease Column Span
        MenuItem decreaseColumnSpanMenuItem = makeGridMenuItem(Utils.getI18N(),
                GridAction.DECREASE_SPAN, GridAxis.COLUMN, null);
        gridMenu.getItems().add(decreaseColumnSpanMenuItem);

        // Separators are skipped; each grid item is enabled exactly when the current stage
        // selection can perform its operation.
        gridMenu.setOnMenuValidation(new EventHandler<Event>() {
            @Override
            public void handle(final Event event) {
                Selection selection = getStageView().getSelection();
                for (MenuItem item : gridMenu.getItems()) {
                    if (!(item instanceof GridMenuItem)) {
                        continue;
                    }

                    GridMenuItem gridMenuItem = (GridMenuItem) item;
                    gridMenuItem.setDisable(!gridMenuItem.isApplicableTo(selection));
                }
            }
        });

        return gridMenu;
    }

    /**
     * Builds Modify: fit to parent, computed sizes, the grid submenu, effect and popup-control
     * submenus, and edit and reveal items for an included FXML file. Its validation sets all of
     * these from the committed selection.
     */
    private Menu initModifyMenu() {
        final Menu modifyMenu = new Menu(Utils.getI18N().getString("menu.modify"));
        modifyMenu.setId("modifyMenu");
        modifyMenu.setMnemonicParsing(true);

        final MenuItem fitToParentMenuItem;
        {
            fitToParentMenuItem = newMenuItem(Utils.getI18N().getString("menu.modify.fit"));
            fitToParentMenuItem.setId("fitToParentMenuItem");
            fitToParentMenuItem.setOnAction(safeHandler(
                    Utils.getI18N().getString("menu.modify.fit.error"),
                    new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(final ActionEvent e) {
                            if (getSelection().canFitToParent()) {
                                getSelection().fitToParent();
                            } else {
                                printWarning(
                                        Utils.getI18N().getString("menu.modify.fit.warning"));
                            }
                        }
                    }));
            fitToParentMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.K, modifier));
            fitToParentMenuItem.setDisable(true);
            modifyMenu.getItems().add(fitToParentMenuItem);
        }
        final MenuItem useComputedSizesMenuItem;
        {
            useComputedSizesMenuItem = newMenuItem(Utils.getI18N().getString("menu.modify.use.computed.sizes"));
            useComputedSizesMenuItem.setId("useComputedSizesMenuItem");
            useComputedSizesMenuItem.setOnAction(safeHandler(
                    Utils.getI18N().getString("menu.modify.use.computed.sizes.error"),
                    new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(final ActionEvent e) {
                            if (getSelection().canUseComputedSizes()) {
                                getSelection().useComputedSizes();
                            } else {
                                printWarning(
                                        Utils.getI18N().getString("menu.modify.use.computed.sizes.warning"));
                            }
                        }
                    }));
            useComputedSizesMenuItem.setDisable(true);
            modifyMenu.getItems().add(useComputedSizesMenuItem);
        }
        modifyMenu.getItems().add(new SeparatorMenuItem());
        // The grid submenu's enablement is set at each Modify validation from canModifyGridPane.
        final Menu gridMenu = initGridPaneMenu();
        modifyMenu.getItems().add(gridMenu);
        modifyMenu.getItems().add(new SeparatorMenuItem());

        final Menu addEffectMenu = newMenu(Utils.getI18N().getString("menu.modify.effect"));
        addEffectMenu.setId("addEffectMenu");
        LibraryCategory effects = LibraryCategory.EFFECTS;
        // Effects reuse InsertMenuItem: choosing one inserts the effect's transferable into the
        // selection inside a transaction named by the modify-effect key.
        for (final InsertMenuItem menuItem
                : computeInsertSubMenu(effects, "menu.modify.effect",
                        "menu.modify.effect.error")) {
            addEffectMenu.getItems().add(menuItem);
        }
        addEffectMenu.setOnMenuValidation(new EventHandler<Event>() {
            @Override
            public void handle(final Event arg0) {
                for (InsertMenuItem item
                        : Utils.filter(addEffectMenu.getItems(), InsertMenuItem.class)) {
                    item.setDisable(!item.canApply());
                }
            }
        });
        modifyMenu.getItems().add(addEffectMenu);

        // Popup controls menu
        final Menu addPopupControlMenu = newMenu(Utils.getI18N().getString("menu.modify.popup"));
        addPopupControlMenu.setId("addPopupControlMenu");
        LibraryCategory popups = LibraryCategory.POPUP_CONTROLS;
        // Popup controls skipped by the Insert menu are offered here, with the same InsertMenuItem
        // behaviour as effects.
        for (final InsertMenuItem menuItem
                : computeInsertSubMenu(popups, "menu.modify.popup",
                        "menu.modify.popup.error")) {
            addPopupControlMenu.getItems().add(menuItem);
        }
        addPopupControlMenu.setOnMenuValidation(new EventHandler<Event>() {
            @Override
            public void handle(final Event arg0) {
                for (InsertMenuItem item
                        : Utils.filter(addPopupControlMenu.getItems(), InsertMenuItem.class)) {
                    item.setDisable(!item.canApply());
                }
            }
        });

        modifyMenu.getItems().add(addPopupControlMenu);

        modifyMenu.getItems().add(new SeparatorMenuItem());

        final MenuItem editFxIncludedFile;
        {
            editFxIncludedFile = newMenuItem(Utils.getI18N().getString("menu.modify.edit.included.default"));
            editFxIncludedFile.setId("editIncludedFileMenuItem");

            editFxIncludedFile.setOnAction(safeHandler(
                    Utils.getI18N().getString("menu.modify.edit.included.error"),
                    new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(final ActionEvent e) {
                            if (getSelection().canEditFxIncludedFile()) {
                                getSelection().editFxIncludedFile();
                            } else {
                                printWarning(Utils.getI18N().getString("menu.modify.edit.included.warning"));
                            }
                        }
                    }));
            modifyMenu.getItems().add(editFxIncludedFile);
        }

        final MenuItem revealInFinderMenuItem;
        {
            // The default label, without a file name, shown while no included file is selected.
            final String key = Utils.IS_MAC ? "menu.modify.reveal.included.finder.default"
                    : "menu.modify.reveal.included.explorer.default";
            revealInFinderMenuItem = newMenuItem(Utils.getI18N().getString(key));
            revealInFinderMenuItem.setId("revealIncludedMenuItem");
            revealInFinderMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    if (getSelection().canRevealFxIncludedFile()) {
                        getSelection().revealFxIncludedFile();
                    } else {
                        printWarning(Utils.getI18N().getString("menu.modify.reveal.included.warning"));
                    }
                }
            });
            modifyMenu.getItems().add(revealInFinderMenuItem);
        }

        // Commits any pending edit, disables everything while an alert shows, then derives every
        // item from the committed selection.
        modifyMenu.setOnMenuValidation(new EventHandler<Event>() {
            @Override
            public void handle(final Event event) {
                commitCurrentEdition();
                if (getFrame().isAlertShowing()) {
                    disableMenuItems(modifyMenu);
                    return;
                }
                List<Element> actors = getSelection().getCommittedSelection();
                boolean rootSelected = actors.contains(frame.getRootElement());
                // A selected root disables fit and computed sizes outright; the two guarded blocks
                // below run only for a non-root selection.
                fitToParentMenuItem.setDisable(rootSelected);
                useComputedSizesMenuItem.setDisable(rootSelected);
                int selectedCount = actors.size();
                boolean nothingSelected = selectedCount == 0;

                if (!rootSelected) {
                    // Fit to parent needs exactly one selected element; two selected elements
                    // disable it even if each could fit.
                    if (selectedCount == 1) {
                        fitToParentMenuItem.setDisable(!getSelection().canFitToParent());
                    } else {
                        fitToParentMenuItem.setDisable(true);
                    }
                }

                if (!rootSelected) {
                    useComputedSizesMenuItem.setDisable(!getSelection().canUseComputedSizes());
                }

                gridMenu.setDisable(!getSelection().canModifyGridPane());
                // On Mac the grid submenu's own validation runs right after its state is set.
                workAroundDTL5044(gridMenu, event);
                // Effects and popup submenus are disabled with an empty selection and otherwise
                // enabled at the first item that can apply.
                addEffectMenu.setDisable(true);
                if (!nothingSelected) {
                    for (InsertMenuItem item
                            : Utils.filter(addEffectMenu.getItems(), InsertMenuItem.class)) {
                        if (item.canApply()) {
                            addEffectMenu.setDisable(false);
                            break;
                        }
                    }
                }
                workAroundDTL5044(addEffectMenu, event);

                // Popup controls
                addPopupControlMenu.setDisable(true);
                if (!nothingSelected) {
                    for (InsertMenuItem item
                            : Utils.filter(addPopupControlMenu.getItems(), InsertMenuItem.class)) {
                        if (item.canApply()) {
                            addPopupControlMenu.setDisable(false);
                            break;
                        }
                    }
                }
                workAroundDTL5044(addPopupControlMenu, event);

                // The included file drives both items: null disables them and restores the default
                // labels, otherwise the labels are formatted with the file's bare name as argument
                // 0.
                File includedFile = getSelection().getFxIncludedFile();
                editFxIncludedFile.setDisable(includedFile == null);
                if (editFxIncludedFile.isDisable()) {
                    editFxIncludedFile
                            .setText(Utils.getI18N().getString("menu.modify.edit.included.default"));
                } else {
                    editFxIncludedFile.setText(
                            MessageFormat.format(Utils.getI18N().getString("menu.modify.edit.included"),
                                    includedFile.getName()));
                }
                revealInFinderMenuItem.setDisable(includedFile == null);
                if (revealInFinderMenuItem.isDisable()) {
                    final String key = Utils.IS_MAC ? "menu.modify.reveal.included.finder.default"
                            : "menu.modify.reveal.included.explorer.default";
                    revealInFinderMenuItem.setText(Utils.getI18N().getString(key));
                } else {
                    final String key = Utils.IS_MAC ? "menu.modify.reveal.included.finder"
                            : "menu.modify.reveal.included.explorer";
                    revealInFinderMenuItem.setText(
                            MessageFormat.format(Utils.getI18N().getString(key),
                                    includedFile.getName()));
                }
            }
        });

        return modifyMenu;
    }

    /**
     * Help opens the online documentation with Utils.open and prints a warning naming the address
     * when that fails; About goes through DesignerTool. Present in both mini and full menus.
     */
    private Menu initHelpMenu() {

        final Menu helpMenu = new Menu(Utils.getI18N().getString("menu.help"));

        helpMenu.setMnemonicParsing(true);
        helpMenu.setId("helpMenu");
        {
            MenuItem toolHelpMenuItem = newMenuItem(Utils.getI18N().getString("menu.help.help"));
            toolHelpMenuItem.setId("toolHelpMenuItem");
            toolHelpMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(final ActionEvent e) {
                    try {
                        Utils.open("http://docs.oracle.com/javafx/index.html");
                    } catch (IOException ex) {
                        printWarning(MessageFormat.format(
                                Utils.getI18N().getString("messagebar.help.open"), "http://docs.oracle.com/javafx/index.html"));
                    }
                }
            });
            // F1 is used with no modifier.
            toolHelpMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.F1));
            toolHelpMenuItem.setDisable(false);
            helpMenu.getItems().add(toolHelpMenuItem);
        }
        {
            MenuItem aboutToolMenuItem = newMenuItem(Utils.getI18N().getString("menu.help.about"));
            aboutToolMenuItem.setId("aboutToolMenuItem");
            aboutToolMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(final ActionEvent e) {
                    DesignerTool.onAbout(getFrame());
                }
            });
            aboutToolMenuItem.setDisable(false);
            helpMenu.getItems().add(aboutToolMenuItem);
        }
        helpMenu.setOnMenuValidation(new EventHandler<Event>() {
            @Override
            public void handle(final Event event) {
                commitCurrentEdition();
            }
        });
        return helpMenu;
    }

    public double getMenuBarHeight() {
        return menuBar.getHeight();
    }

    public double getMenuBarWidth() {
        return menuBar.getWidth();
    }

    /**
     * Resolved through the frame's stage view on each call, so it follows the current frame and
     * needs a non-null one.
     */
    private Selection getSelection() {
        return getStageView().getSelection();
    }

    private StageView getStageView() {
        return getFrame().getStageView();
    }

    /**
     * Shows msg to the user through DesignerTool for the current frame.
     */
    private void showException(Throwable e, String msg) {
        DesignerTool.showMessage(getFrame(), msg);
    }

    /**
     * Menu item that is its own action handler: a click inserts a library item's transferable into
     * the stage selection inside a transaction named by i18nMenuKey. initOnAction wraps it in a
     * SafeActionHandler with i18nErrorKey as its error prefix.
     */
    private static final class InsertMenuItem extends MenuItem implements EventHandler<ActionEvent> {

        public final LibraryItem item;
        public final String i18nMenuKey;
        public final String i18nErrorKey;
        /**
         * Back reference to the owning menu; close() sets it to null, after which canApply returns
         * false.
         */
        public ApplicationMenu applicationMenus;

        public InsertMenuItem(ApplicationMenu applicationMenus, LibraryItem item,
                String i18nMenuKey, String i18nErrorKey) {
            super(item.getDisplayName());
            this.item = item;
            this.i18nErrorKey = i18nErrorKey;
            this.i18nMenuKey = i18nMenuKey;
            // Both keys are checked against the bundle only when assertions are enabled.
            assert Utils.getI18N().containsKey(i18nMenuKey);
            assert Utils.getI18N().containsKey(i18nErrorKey);
            this.applicationMenus = applicationMenus;
            assert this.applicationMenus != null;
            initOnAction();
        }

        private void initOnAction() {
            setOnAction(applicationMenus.safeHandler(i18nErrorKey, this));
        }

        @Override
        public void handle(final ActionEvent action) {
            assert applicationMenus != null;
            Selection selection = this.applicationMenus.getSelection();
            // A fresh transferable is created from the current project for each click and for each
            // canApply check.
            Transferable transferable = item.createTransferable(applicationMenus.getProject());
            if (selection.canInsertTransferable(transferable)) {
                // Wrap in a transaction
                Transaction t
                        = applicationMenus.getProject().getTransactionManager().create(i18nMenuKey);
                // The finally block closes the transaction unless insertion already closed it, so
                // it is closed even when insertion throws; the exception still reaches
                // SafeActionHandler.
                try {
                    selection.insertTransferable(transferable, t);
                } finally {
                    if (!t.isClosed()) {
                        t.close();
                    }
                }

            }
            // Focus returns to the stage view whether or not anything was inserted.
            applicationMenus.frame.getStageView().requestFocus();
        }

        public boolean canApply() {
            return applicationMenus != null
                    && applicationMenus.getSelection().canInsertTransferable(item.createTransferable(
                            applicationMenus.getProject()));
        }

        public void close() {
            applicationMenus = null;
        }
    }

    /**
     * One InsertMenuItem per category item, in the category's order, all sharing the given menu
     * and error keys; ids derive from each item's display name.
     */
    private List<InsertMenuItem> computeInsertSubMenu(
            LibraryCategory categories, String i18nMenuKey, String i18nErrorKey) {
        List<InsertMenuItem> menuItems
                = new ArrayList<>();
        List<LibraryItem> items = categories.getItems();
        for (LibraryItem item : items) {
            String itemName = item.getDisplayName();
            InsertMenuItem menuItem = new InsertMenuItem(this, item, i18nMenuKey, i18nErrorKey);
            CssUtils.workaroundForRT19435(menuItem);
            menuItem.setId(QEConstants.makeInsertSubMenuItemId(itemName));
            menuItems.add(menuItem);
        }
        return menuItems;
    }

    /**
     * With no recent projects, a single disabled placeholder. Otherwise labels come from
     * Utils.makeShortNames over the recent layout files, in that map's iteration order; choosing
     * one loads the file into this frame and moves it to the front of the recent list.
     */
    private List<MenuItem> computeRecentProjectMenu() {
        List<MenuItem> menuItems = new ArrayList<>();

        if (Project.getRecentProjects().isEmpty()) {
            MenuItem menuitem = newMenuItem(Utils.getI18N().getString("menu.file.openRecent.empty"));
            menuitem.setDisable(true);
            menuItems.add(menuitem);
        } else {
            Map<File, String> recentMap = Utils.makeShortNames(Project.getRecentLayoutFiles());
            for (final Map.Entry<File, String> entry : recentMap.entrySet()) {
                final Project.RecentProject recent = Project.getRecentProject(entry.getKey());
                MenuItem menuitem = newMenuItem(entry.getValue());
                menuitem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent e) {
                        DesignerTool.loadFXMLLayout(frame, entry.getKey());
                        Project.setAsFirstRecentProject(recent);
                    }
                });
                menuItems.add(menuitem);
            }
        }

        return menuItems;
    }

    /**
     * Reuses the open-recent empty text for the placeholder when there are no frames.
     */
    private List<MenuItem> computeOpenedProjectMenu() {
        List<MenuItem> menuItems = new ArrayList<>();

        final List<Frame> frames = Frame.getFrames();
        if (frames.isEmpty()) {
            MenuItem menuitem = newMenuItem(Utils.getI18N().getString("menu.file.openRecent.empty"));
            menuitem.setDisable(true);
            menuItems.add(menuitem);
        } else {
            for (final Frame f : frames) {
                final String name = f.getProject().getProjectName();
                final CheckMenuItem menuitem = new CheckMenuItem(name);
                menuitem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent e) {
                        // Deiconifies before bringing the window to front, so a minimized window
                        // is restored too.
                        f.getStage().setIconified(false);
                        f.front();
                    }
                });
                // Only the window whose stage has focus is shown checked.
                if (f.getStage().isFocused()) {
                    menuitem.setSelected(true);
                }
                menuItems.add(menuitem);
            }
        }

        return menuItems;
    }

    /**
     * Shows the given area panel if it is not visible, then selects the panel
     * with the given title.
     *
     * @param panel the area panel holding the panel
     * @param title the title of the panel to select
     */
    private void selectPanel(AreaPanel panel, String title) {
        // The area is shown first if hidden; the frame then selects the panel by its title.
        if (!panel.isVisible()) {
            panel.onShow();
        }

        frame.selectPanel(title);
    }

    /**
     * Returns null for a combination with no item; lookup relies on KeyCombination equality.
     */
    public MenuItem getMenuItem(KeyCombination key) {
        return keyToMenu.get(key);
    }

    /**
     * The returned set is a live view of the map's keys, not a copy.
     */
    public Set<KeyCombination> getAccelerators() {
        return keyToMenu.keySet();
    }

    /**
     * Depth-first walk that records each leaf item's accelerator; a submenu's own accelerator is
     * never recorded because submenus are only recursed into.
     */
    private void initMenu(Menu menu) {
        for (MenuItem item : menu.getItems()) {
            if (item instanceof Menu) {
                initMenu((Menu) item);
                continue;
            }
            if (item.getAccelerator() != null) {
                keyToMenu.put(item.getAccelerator(), item);
            }

        }

    }

    /**
     * Opens a chooser with one filter for the catalog extensions, plus all files on Windows,
     * starting in the current catalog's folder when it exists. A chosen file is applied through
     * setI18nCatalog(File); cancelling changes nothing.
     */
    private void setI18nCatalog() throws IOException {
        Object[] descriptionAndExtensions = new Object[]{
            Utils.getI18N().getString("menu.file.type.i18n"), FileExtensions.I18N_EXTENSIONS};
        List<FileChooser.ExtensionFilter> filters = Utils.newList();
        for (int i = 0; i < descriptionAndExtensions.length; i += 2) {
            String description = (String) descriptionAndExtensions[i];
            @SuppressWarnings("unchecked")
            Set<String> extensions = (Set<String>) descriptionAndExtensions[i + 1];
            List<String> wildcards = Utils.newList();
            for (String ext : extensions) {
                wildcards.add("*." + ext);
            }
            // Example: description D with extensions a and b gives wildcards [*.a, *.b] in the
            // set's iteration order, and List.toString makes the label "D [*.a, *.b]".
            description += " " + wildcards;
            FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter(description, wildcards);
            filters.add(filter);
        }
        if (Utils.IS_WINDOWS) {
            filters.add(new FileChooser.ExtensionFilter(
                    Utils.getI18N().getString("menu.file.type.all"), "*"));
        }

        FileChooserWrapper fileChooser = FileChooserWrapper.create()
                .title(Utils.getI18N().getString("window.title.setcatalog"))
                .extensionFilters(filters)
                .build();
        Project project = getProject();
        File catalogFile = project.getI18nCatalogFile();
        // The folder is used only if it is still a directory, passed as its canonical form.
        if (catalogFile != null && catalogFile.getParentFile().isDirectory()) {
            fileChooser.setInitialDirectory(catalogFile.getParentFile().getCanonicalFile());
        }
        File f = fileChooser.showOpenDialog(getFrame().getStage());
        if (f != null) {
            setI18nCatalog(f);
        }
    }

    /**
     * Stores f on the project, null included as the Remove item uses it, and refreshes a running
     * preview so it shows the new catalog.
     */
    public void setI18nCatalog(File f) throws IOException {
        Project project = getProject();
        project.setI18nCatalogFile(f);
        if (Previewer.isPreviewing(getFrame())) {
            Previewer.refresh(frame);
        }
    }

    /**
     * The array must alternate a description String and a Set<String> of extensions written
     * without a leading dot, since "*." is prefixed; an odd length or other types throw. Each pair
     * becomes one filter; a chosen file goes to importFile, cancelling does nothing.
     */
    public void computeImportFileExtensions(Object[] descriptionAndExtensions) {
        List<FileChooser.ExtensionFilter> filters = Utils.newList();
        for (int i = 0; i < descriptionAndExtensions.length; i += 2) {
            String description = (String) descriptionAndExtensions[i];
            @SuppressWarnings("unchecked")
            Set<String> extensions = (Set<String>) descriptionAndExtensions[i + 1];
            List<String> wildcards = Utils.newList();
            for (String ext : extensions) {
                wildcards.add("*." + ext);
            }
            description += " " + wildcards;
            FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter(description, wildcards);
            filters.add(filter);
        }
        if (Utils.IS_WINDOWS) {
            filters.add(new FileChooser.ExtensionFilter(
                    Utils.getI18N().getString("menu.file.type.all"), "*"));
        }

        FileChooserWrapper fileChooser = FileChooserWrapper.create()
                .title(Utils.getI18N().getString("window.title.import"))
                .extensionFilters(filters)
                .build();
        File f = fileChooser.showOpenDialog(getFrame().getStage());
        if (f != null) {
            importFile(f);
        }
    }

    /**
     * Turns a media file into a media element or an FXML file into an include element, wraps the
     * element's node as an application/fx-actor transferable and inserts it into the stage
     * selection. Unsupported files or a refusing selection get the import warning; any exception
     * gets the import error text with the file's name.
     */
    public void importFile(File importFile) {
        try {
            getProject();

            final Element element;
            // Media is tested first, so a file matching both tests is treated as media.
            if (FileExtensions.isMediaFile(importFile)) {
                element = MediaElementFactory.createElement(getProject(), importFile, true);
            } else if (FileExtensions.isFxmlFile(importFile)) {
                element = ModelTracker.createIncludeElement(getProject(), importFile);
            } else {
                element = null;
            }
            final Transferable trans;
            if (element != null) {
                // getData returns the element's node at the time it is called.
                trans = new Transferable() {
                    @Override
                    public Object getData() {
                        return element.getNode();
                    }

                    @Override
                    public Object getMimeType() {
                        return "application/fx-actor";
                    }
                };

            } else {
                trans = null;
            }
            if (trans != null && getStageView().getSelection().canInsertTransferable(trans)) {
                getStageView().getSelection().insertTransferable(trans);
            } else {
                DesignerTool.showMessage(frame, "menu.file.import.warning", importFile);
            }
        } catch (Exception ex) {
            showException(ex, MessageFormat.format(Utils.getI18N().getString("menu.file.import.error"),
                    importFile.getName()));
        }
    }

    // Runs the validation handlers of the item and of its parent menus,
    // then fires the item if it is enabled
    public static void dispatchKeyboardAction(MenuItem item, final KeyEvent event) {
        // Validation handlers receive null as their event, the item's own first and then each
        // enclosing menu from innermost outward, so state is fresh when isDisable is read below.
        if (item.getOnMenuValidation() != null) {
            item.getOnMenuValidation().handle(null);
        }
        Menu menu = item.getParentMenu();
        while (menu != null) {
            if (menu.getOnMenuValidation() != null) {
                menu.getOnMenuValidation().handle(null);
            }
            menu = menu.getParentMenu();
        }
        // An item disabled by the refreshed state is not fired and nothing is reported, for
        // example Cut with an empty selection.
        if (!item.isDisable()) {
            item.fire();
        }
    }

    /**
     * Tears down the whole bar: handlers released, insert items closed, menus emptied, then the
     * frame and menuBar references dropped. Afterwards menuBar is null, so methods that read it
     * must not be called.
     */
    public void clear() {
        clear(menuBar.getMenus());
        setFrame(null);
        menuBar = null;
    }

    /**
     * Recurses into submenus after dropping their validation handlers, so nested items are
     * released the same way.
     */
    private void clear(List<? extends MenuItem> menus) {
        for (Iterator<MenuItem> it
                = Utils.filter(menus, MenuItem.class).iterator(); it.hasNext();) {
            MenuItem m = it.next();
            {
                // SafeActionHandler.close releases the wrapped handler and its back reference, so
                // a lingering reference to the handler no longer reaches this menu.
                Object onAction = m.getOnAction();
                if (onAction instanceof SafeActionHandler) {
                    ((SafeActionHandler) onAction).close();
                }
                m.setOnAction(null);
            }
            if (m instanceof InsertMenuItem) {
                ((InsertMenuItem) m).close();
            }
            if (m instanceof Menu) {
                ((Menu) m).setOnMenuValidation(null);
                clear(((Menu) m).getItems());
            }

        }
        // Each list is emptied only after every item in it has been processed.
        menus.clear();
    }

    private SafeActionHandler safeHandler(String errormsg, EventHandler<ActionEvent> handler) {
        return new SafeActionHandler(this, errormsg, handler);
    }

    /**
     * Holds the wrapped handler and the owning menu until close(); once closed it ignores events.
     */
    private static class SafeActionHandler implements EventHandler<ActionEvent> {

        private EventHandler<ActionEvent> handler;
        private final String errormsg;
        private ApplicationMenu applicationMenus;

        //Wraps a handler so that the runtime exceptions and assertion
        //errors it throws are reported as warnings on the frame.
        SafeActionHandler(ApplicationMenu applicationMenu,
                String errormsg,
                EventHandler<ActionEvent> handler) {
            assert handler != null;
            this.handler = handler;
            // A null errormsg becomes an empty prefix; otherwise a space is appended, so error
            // text E and exception text M give "E M".
            this.errormsg = errormsg == null ? "" : errormsg + " ";
            assert applicationMenu != null;
            this.applicationMenus = applicationMenu;
        }

        /**
         * Falls back to an empty string when the throwable has no message, leaving only the
         * prefix.
         */
        String message(Throwable t) {
            String m = t.getLocalizedMessage();
            if (m != null) {
                return m;
            }
            return "";
        }

        @Override
        public void handle(ActionEvent e) {
            if (handler == null) {
                return;
            }
            // Only RuntimeException and AssertionError are caught; other errors propagate. Nothing
            // is reported when the menu has no frame.
            try {
                handler.handle(e);
            } catch (RuntimeException r) {
                Frame frame = applicationMenus.getFrame();
                if (frame != null) {
                    frame.printWarning(errormsg + message(r), r);
                }
            } catch (AssertionError r) {
                Frame frame = applicationMenus.getFrame();
                if (frame != null) {
                    frame.printWarning(errormsg + message(r), r);
                }
            }

        }

        public void close() {
            handler = null;
            applicationMenus = null;
        }
    }

    /**
     * Reports the progress of a component build or export started from a menu to the tool's log:
     * start and done as information, failure as a warning. It may be called from the task thread
     * as well as from the FX thread, so it only logs.
     */
    public static class ExportListener implements com.oracle.javafx.authoring.export.ExportLifeCycleListener {

        /**
         * One logger named after this class, shared by every instance.
         */
        private static final java.util.logging.Logger LOGGER =
                java.util.logging.Logger.getLogger(ExportListener.class.getName());

        @Override
        public void start(String message) {
            LOGGER.info(message);
        }

        @Override
        public void done(String message) {
            LOGGER.info(message);
        }

        @Override
        public void failed(String message) {
            LOGGER.warning(message);
        }
    }
}
