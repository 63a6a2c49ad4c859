/*
 * Shows a "New Project" window in which the user names a new project folder and its parent
 * directory, or picks an existing project folder, and passes the resulting File to the caller's
 * Actions. The constructor builds and wires the controls, lays them out through the MyPanel pane,
 * fills in the first unused "Untitled-n" name in the last-used or default projects directory, and
 * then shows the stage. Keystrokes in either field and each Choose result run validate(), which
 * sets the red error labels and enables Create only when both checks pass. Create and Enter hide
 * the stage, resolve the target with getPath() and call create, either directly or from a Splash
 * continuation when continueSplash is set; Open Existing does the same with open.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.controls.FileChooser;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SceneBuilder;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageBuilder;

public class CreateDialog {

    private final Actions actions;
    /**
     * When true, the chosen create or open runs only once the Splash invokes its continuation, and
     * the scene is built at 564x264 instead of 475x160.
     */
    private final boolean continueSplash;
    /**
     * Only chooses the cancel button's label, "Quit" or "Cancel"; its handler calls cancel in both
     * cases.
     */
    private final boolean cancelIsQuit;
    private final Button cancelButton;
    private final Stage stage;
    private final Scene scene;
    private final Pane panel;

    /**
     * Margin on every side of the panel: it offsets the panel and is subtracted twice from the
     * scene size in layoutChildren.
     */
    private static final double DIALOG_INSET = 10d;
    /**
     * Gap between each label and its field, between the Where field and the Choose button, and
     * between Cancel and Create.
     */
    private static final double HORIZONTAL_PAD = 6d;
    /**
     * Extra space between the name row and the Where row.
     */
    private static final double VERTICAL_PAD = 16d;

    /**
     * The constructor numbers this from 1 upward until it finds a name with no existing folder.
     */
    private static final String NEW_PROJECT_PREFIX = "Untitled-";

    /**
     * Callbacks that receive the dialog's result; create and open are given the project directory.
     */
    public interface Actions {

        public void create(File file);

        public void open(File file);

        public void quit();

        public void cancel();
    }

    /**
     * saveAsField and the two labels come from field initializers, which run before this body; the
     * other controls are used only inside handlers that fire after user input, which comes after
     * they are assigned and the stage is shown at the end.
     */
    public CreateDialog(Actions actions, boolean continueSplash, boolean cancelIsQuit) {
        // Control configuration
        saveAsField.focusedProperty().addListener((o, was, focused) -> { if (focused) saveAsField.selectAll(); });
        // Validate each keystroke
        saveAsField.setOnKeyTyped(new EventHandler<KeyEvent>() {

            public void handle(KeyEvent e) {
                validate();
            }
        });
        // Take action on Enter and check for valid input
        saveAsField.setOnKeyReleased(new EventHandler<KeyEvent>() {

            public void handle(KeyEvent e) {
                validate();
                // Enter acts only when Create is enabled, which means the validate call just above
                // passed.
                if (e.getCode().equals(KeyCode.ENTER) && !createButton.isDisabled()) {
                    // Hiding first removes the dialog while the splash runs or the project is
                    // created; close() then closes the stage.
                    stage.hide();
                    final File dir = getPath();
                    // With a splash, create and close wait for the Splash continuation; dir is
                    // captured now, so the path is fixed at this point.
                    if (CreateDialog.this.continueSplash) {
                        Splash splash = new Splash();
                        splash.setImageUrl(Utils.getResourceURL(getClass(), "splash.png"));
                        splash.setContinuation(new Runnable() {

                            public void run() {
                                CreateDialog.this.actions.create(dir);
                                close();
                            }
                        });
                    } else {
                        CreateDialog.this.actions.create(dir);
                        close();
                    }
                }
            }
        });
        whereField = new TextField();
        // Edits to the location re-validate as well, since both fields feed the target path.
        whereField.setOnKeyTyped(new EventHandler<KeyEvent>() {

            public void handle(KeyEvent e) {
                validate();
            }
        });
        openButton = new Button("Open Existing...");
        openButton.setOnAction(new EventHandler<ActionEvent>() {

            public void handle(ActionEvent event) {
                FileChooser openChooser = new FileChooser();
                openChooser.setScene(scene);
                openChooser.setDialogTitle("Select Project");
                openChooser.setFileSelectionMode(FileChooser.DIRECTORIES_ONLY);
                openChooser.setAcceptName("Project Folder");
                // Only folders that ToolRepository.isProject accepts can be chosen as a project.
                openChooser.setAcceptFile(new FileChooser.AcceptFileFilter() {

                    public boolean accept(File file) {
                        return ToolRepository.isProject(file);
                    }
                });
                final FileChooser.FileSelectedCallback action = new FileChooser.FileSelectedCallback() {

                    public void fileSelected(File file) {
                        final File dir = file;
                        // A null file means nothing was selected, so the dialog stays open
                        // unchanged.
                        if (dir != null) {
                            stage.hide();
                            if (continueSplash) {
                                Splash splash = new Splash();
                                splash.setImageUrl(Utils.getResourceURL(getClass(), "splash.png"));
                                splash.setContinuation(new Runnable() {

                                    public void run() {
                                        CreateDialog.this.actions.open(dir);
                                        close();
                                    }
                                });
                            } else {
                                CreateDialog.this.actions.open(dir);
                                close();
                            }
                        }
                    }
                };
                openChooser.showAndSelect(action);
            }
        });
        browseButton = new Button("Choose...");
        browseButton.setOnAction(new EventHandler<ActionEvent>() {

            public void handle(ActionEvent event) {
                FileChooser browseChooser = new FileChooser();
                browseChooser.setScene(scene);
                browseChooser.setDialogTitle("Choose Directory");
                browseChooser.setFileSelectionMode(FileChooser.DIRECTORIES_ONLY);
                final FileChooser.FileSelectedCallback action = new FileChooser.FileSelectedCallback() {

                    public void fileSelected(File file) {
                        final File dir = file;
                        if (dir != null) {
                            // Setting the text in code fires no key handler, so validate is called
                            // explicitly.
                            whereField.setText(dir.getPath());
                            validate();
                        }
                    }
                };
                browseChooser.showAndSelect(action);
            }
        });
        createButton = new Button("Create");
        createButton.setOnAction(new EventHandler<ActionEvent>() {

            public void handle(ActionEvent event) {
                // No validity check is needed here because validate keeps this button disabled
                // whenever the input is invalid.
                stage.hide();
                final File dir = getPath();
                if (CreateDialog.this.continueSplash) {
                    Splash splash = new Splash();
                    splash.setImageUrl(Utils.getResourceURL(getClass(), "splash.png"));
                    splash.setContinuation(new Runnable() {

                        public void run() {
                            CreateDialog.this.actions.create(dir);
                            close();
                        }
                    });
                } else {
                    CreateDialog.this.actions.create(dir);
                    close();
                }
            }
        });
        createButton.setDefaultButton(true);
        // valid is still false from its initializer, so Create starts disabled until the first
        // validate near the end of the constructor.
        createButton.setDisable(!valid);
        // The error labels stay empty until validate sets a message; MyPanel places each one just
        // below its field.
        locationError = new Label();
        locationError.setPrefWidth(1000d);
        locationError.setPrefHeight(0d);
        locationError.setTextFill(Color.RED);
        nameError = new Label();
        nameError.setPrefWidth(1000d);
        nameError.setPrefHeight(0d);
        nameError.setTextFill(Color.RED);

        // Dialog configuration
        this.actions = actions;
        this.continueSplash = continueSplash;
        this.cancelIsQuit = cancelIsQuit;
        cancelButton = new Button(cancelIsQuit ? "Quit" : "Cancel");
        cancelButton.setOnAction(new EventHandler<ActionEvent>() {

            public void handle(ActionEvent event) {
                // actions here is the constructor parameter, the same object stored in the field.
                actions.cancel();
                close();
            }
        });

        // Layout
        panel = new MyPanel();
        panel.getStyleClass().add("createProject");
        panel.setLayoutX(DIALOG_INSET);
        panel.setLayoutY(DIALOG_INSET);
        panel.getChildren().setAll(
                saveAsLabel,
                whereLabel,
                saveAsField,
                whereField,
                browseButton,
                locationError,
                nameError,
                openButton,
                cancelButton,
                createButton);
        scene = SceneBuilder.create().
                root(panel).
                width(continueSplash ? 564d : 475d).
                height(continueSplash ? 264d : 160d).
                stylesheets(
                CssUtils.THEME_CSS).
                build();
        // Built hidden so the fields can be filled and validated before the window appears.
        stage = StageBuilder.create().
                visible(false).
                title("New Project").
                scene(scene).
                build();

        // Starts from the last directory used, falling back to the projects directory.
        File initialDir = DesignerTool.getLastDirectory() != null ? DesignerTool.getLastDirectory() : ToolRepository.getProjectsDirectory(false);
        // Tries Untitled-1, Untitled-2 and so on; for example, if Untitled-1 and Untitled-2 exist
        // under initialDir, the dialog opens with Untitled-3. The loop has no upper bound and ends
        // only on a free name.
        for (int n = 1;; ++n) {
            final String initialName = NEW_PROJECT_PREFIX + n;
            final File dir = new File(initialDir, initialName);
            if (!dir.exists()) {
                // We have found a new project name
                whereField.setText(initialDir.getPath());
                saveAsField.setText(initialName);
                validate();
                stage.show();
                break;
            }
        }
    }
    // Valid name and location?
    private boolean valid = false;
    // Controls
    private final Label saveAsLabel = new Label("Save As:");
    private final Label whereLabel = new Label("Where:");
    private final TextField saveAsField = new TextField();
    private final TextField whereField;
    private final Button openButton;
    private final Button browseButton;
    private final Button createButton;
    private final Label locationError;
    private final Label nameError;

    /**
     * Checks location and name, writes a message into each error label, stores the result in valid
     * and toggles Create. A name containing the path separator is taken as a path by itself, so
     * the Where field is disabled and its checks are skipped.
     */
    private void validate() {
        boolean newValid = true;
        final String dir = whereField.getText().trim();
        final String name = saveAsField.getText().trim();

        whereField.setDisable(name.indexOf(File.separatorChar) != -1);

        final File defaultDir = ToolRepository.getProjectsDirectory(false);
        if (whereField.isDisable()) {
            // No error message
            locationError.setText("");
        } else {
            final File dirFile = new File(dir);
            // inDefault also exempts the location from the write-permission check in the next
            // branch.
            final boolean inDefault = defaultDir.equals(dirFile);
            // If we are in the defaultDir and it does not yet exist, that's OK
            final boolean locationValid = dir.length() == 0 || dirFile.exists() || inDefault;
            if (!locationValid) {
                newValid = false;
                locationError.setText("Directory does not exist");
            } else if (!inDefault && !dirFile.canWrite()) {
                newValid = false;
                locationError.setText("No write permission in directory");
            } else {
                locationError.setText("");
            }
        }
        final boolean nameValid = name.length() > 0;
        if (!nameValid) {
            newValid = false;
            nameError.setText("Enter a name");
        } else {
            // Check for existence
            final File target = whereField.isDisable() ? new File(name).getAbsoluteFile() : new File(dir, name);
            if (target.exists()) {
                newValid = false;
                nameError.setText("Already exists");
            } else if (!defaultDir.equals(target.getParentFile()) && !target.getParentFile().canWrite()) {
                newValid = false;
                nameError.setText("Cannot create (no write permission)");
            } else {
                nameError.setText("");
            }
        }

        valid = newValid;
        createButton.setDisable(!valid);
    }

    /**
     * Applies the same split as validate: a name containing the separator is the whole path,
     * otherwise it is resolved under the Where text. Unlike validate, the whole-path case is not
     * made absolute.
     */
    private File getPath() {
        final String dir = whereField.getText().trim();
        final String name = saveAsField.getText().trim();

        return name.indexOf(File.separatorChar) == -1 ? new File(dir, name) : new File(name);
    }

    private void close() {
        stage.close();
    }

    private class MyPanel extends Pane {

        @Override
        public void layoutChildren() {
            // The panel fills the scene minus the inset on both sides, so a 475x160 scene gives a
            // 455x140 area.
            final double width = scene.getWidth() - 2 * DIALOG_INSET;
            final double height = scene.getHeight() - 2 * DIALOG_INSET;
            setWidth(width);
            setHeight(height);

            final Bounds saveAsBounds = saveAsLabel.getLayoutBounds();
            final double saveAsLabelWidth = saveAsBounds.getWidth();
            final double saveAsLabelHeight = saveAsBounds.getHeight();
            final Bounds whereBounds = whereLabel.getLayoutBounds();
            final double whereLabelWidth = whereBounds.getWidth();
            final double whereLabelHeight = whereBounds.getHeight();
            final double textBoxHeight = whereField.getLayoutBounds().getHeight();
            final Bounds browseBounds = browseButton.getLayoutBounds();
            final double rowHeight = Math.max(textBoxHeight, browseBounds.getHeight());

            // Both labels take the width of the wider one and are right-aligned to it: with widths
            // 60 and 45, Where is placed at x=15 so their right edges line up.
            final double labelWidth = Math.max(saveAsLabelWidth, whereLabelWidth);

            saveAsLabel.setLayoutX(labelWidth - saveAsLabelWidth);
            whereLabel.setLayoutX(labelWidth - whereLabelWidth);
            saveAsLabel.resize(labelWidth, saveAsLabel.getHeight());
            whereLabel.resize(labelWidth, whereLabel.getHeight());

            browseButton.setLayoutX(width - browseBounds.getWidth());
            saveAsField.setLayoutX(labelWidth + HORIZONTAL_PAD);
            whereField.setLayoutX(labelWidth + HORIZONTAL_PAD);
            // The name field runs to the right edge, while the Where field stops a further pad
            // plus the button width short, leaving room for Choose.
            saveAsField.resize(width - HORIZONTAL_PAD - labelWidth, saveAsField.getHeight());
            whereField.resize(width - HORIZONTAL_PAD - labelWidth - HORIZONTAL_PAD - browseButton.getWidth(), whereField.getHeight());

            // Each row is as tall as the taller of the text field and the Choose button; the
            // second row starts one row plus VERTICAL_PAD down, and the labels and button are
            // centred vertically in their row.
            final double row2y = rowHeight + VERTICAL_PAD;
            saveAsLabel.setLayoutY((rowHeight - saveAsLabelHeight) / 2d);
            browseButton.setLayoutY(row2y + (rowHeight - browseButton.getHeight()) / 2d);
            whereLabel.setLayoutY(row2y + (rowHeight - whereLabelHeight) / 2d);
            whereField.setLayoutY(row2y);

            // Create sits in the bottom-right corner, Cancel one pad to its left, and Open
            // Existing at the bottom-left on the same line.
            final Bounds createBounds = createButton.getLayoutBounds();
            createButton.setLayoutX(width - createBounds.getWidth());
            createButton.setLayoutY(height - createBounds.getHeight());

            final Bounds cancelBounds = cancelButton.getLayoutBounds();
            cancelButton.setLayoutX(createButton.getLayoutX() - HORIZONTAL_PAD - cancelBounds.getWidth());
            cancelButton.setLayoutY(createButton.getLayoutY());
            // Each error label sits directly under its text field, starting at the field's x.
            nameError.setLayoutX(saveAsField.getLayoutX());
            nameError.setLayoutY(saveAsField.getLayoutY() + textBoxHeight);
            locationError.setLayoutX(whereField.getLayoutX());
            locationError.setLayoutY(whereField.getLayoutY() + textBoxHeight);
            openButton.setLayoutX(0d);
            openButton.setLayoutY(createButton.getLayoutY());
        }
    }
}
