/*
 * Builds the designer's modal dialogs: each static build method creates a StagePopup through
 * createEmptyPopup, makes buttons with ids, and stores a message or custom node plus the buttons
 * with setContent; the caller then calls show. Some builders also call defineButtons, which adds a
 * Cancel button, sorts the buttons into platform order and wraps their handlers so that any click
 * closes the dialog. show builds the pane from the stored content, creates the Stage, tells the
 * owning frame and shows it. popup is assigned only in show, so hide needs show to have run first.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.choosers.PaintChooserPane;
import com.oracle.javafx.authoring.controls.VTPopupButton;
import com.oracle.javafx.authoring.controls.VTPopupButtonBuilder;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.FXMLDocument;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.preferences.PreferencesController;
import com.oracle.javafx.authoring.preferences.SBPreferences;
import com.oracle.javafx.authoring.util.Utils;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextAreaBuilder;
import javafx.scene.layout.HBox;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPaneBuilder;
import javafx.scene.layout.VBox;
import javafx.scene.layout.VBoxBuilder;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.RectangleBuilder;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageBuilder;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Base of every dialog, where W is the window type that createWindow returns; subclasses supply
 * the window, how it is shown and how a Cancel button is made, and this class supplies the content
 * layout and button handling.
 */
public abstract class VTPopup<W extends Window> {
    /**
     * May be null, as in the file-open and unknown-type dialogs; then there is no owner stage and
     * no alertShown or alertHidden calls.
     */
    private final Frame frame;


    /**
     * Owner handed to doShow; it stays null when frame is null, so the dialog then opens with no
     * owner.
     */
    private Stage stage;
    private final String title;
    /**
     * Null until show runs; hide and dimThen both read it.
     */
    private W popup;

    /**
     * Top and bottom content are only stored by setContent; buildContent reads them when show
     * runs.
     */
    private Node topNode;
    private List<? extends Node> bottomNodes;
    /**
     * Set to true only by the wrapped handler of a button whose id is "Cancel", and never reset.
     */
    private boolean canceled;

    VTPopup(Frame frame, String title) {
        this.frame = frame;
        if (frame != null) {
            this.stage = frame.getStage();
        }
        this.title = title;
    }

    boolean isCanceled() {
        return canceled;
    }


    Frame getFrame() {
        return frame;
    }

    W getPopup() {
        return popup;
    }

    protected String getTitle() {
        return title;
    }

    /**
     * Wraps the message in a left-aligned Label that wraps its text, then stores it like a custom
     * node.
     */
    void setContent(String message, List<? extends Node> bottomNodes) {
        Label label = new Label(message);
        label.setWrapText(true);
        label.setTextAlignment(TextAlignment.LEFT);
        setContent(label, bottomNodes);
    }

    /**
     * Only stores references, so the bottomNodes list can still be changed until show calls
     * buildContent; a change after show does not reach the open window.
     */
    void setContent(Node custom, List<? extends Node> bottomNodes) {
        this.topNode = custom;
        this.bottomNodes = bottomNodes;
    }

    /**
     * Uses the standard localized Cancel label.
     */
    private void defineButtons(List<Button> buttons, String focusId) {
        defineButtons(buttons, focusId, Utils.getI18N().getString("popup.button.cancel"));  //NOI18N
    }

    /**
     * Adds the Cancel button first and then sorts, so Cancel lands in its platform slot; it then
     * wraps each handler so it runs and then hides the dialog, and arranges focus for focusId. The
     * list is changed in place.
     */
    private void defineButtons(List<Button> buttons, String focusId, String cancelMessage) {

        addCancelButton(buttons, cancelMessage);

        orderButtons(buttons);

        Button focus0 = null;

        // Each button needs a non-null id, because getId().equals would throw on null.
        for (final Button b : buttons) {
            if (b.getId().equals(focusId)) {
                focus0 = b;
            }

            // Captured before setOnAction replaces it, so the wrapper can still call the builder's
            // own handler.
            final EventHandler<ActionEvent> handler = b.getOnAction();
            
            // DismissAction handlers stay as they are: they hide the dialog themselves, and they
            // never set canceled.
            if (handler instanceof DismissAction) {
                continue;
            }
            
            b.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {

                    if (handler != null) {
                        handler.handle(event);
                    }

                    // Cancel is recognised by id, not by object, so any button with id "Cancel"
                    // marks the dialog canceled.
                    if ("Cancel".equals(b.getId())) {
                        canceled = true;
                    }



                    // Hiding comes after the handler, so the handler still runs while the dialog
                    // is showing.
                    hide();
                }
            });
        }

        // The assert allows one onShow per dialog, so defineButtons should be called at most once
        // per popup.
        if (focusId != null) {
            assert onShow == null;
            final Button focus = focus0;
            onShow = new Runnable() {
                @Override
                public void run() {
                    // Focus is requested through Utils.doNextFrame and not straight away, because
                    // onShow runs right after doShow.
                    Utils.doNextFrame(new Runnable() {
                        @Override
                        public void run() {
                            focus.requestFocus();
                        }
                    });
                }
            };
        }

    }

    /**
     * Sorts by each id's position in the platform list. Example on Mac: Save, Close and the added
     * Cancel sit at 5, 2 and 1, so they sort to Cancel, Close, Save; on Windows the same buttons
     * sort to Save, Close, Cancel.
     */
    private static void orderButtons(List<Button> buttons) {
        // Sort buttons into right order
        final List<String> order = Utils.IS_MAC ? macButtonOrder : windowsButtonOrder;
        Comparator<Button> compare = new Comparator<Button>() {
            @Override
            public int compare(Button b1, Button b2) {

                // indexOf gives -1 for an id missing from the list; with assertions off, such a
                // button sorts before all the others.
                int i1 = order.indexOf(b1.getId());
                assert i1 >= 0 : b1.getId();

                int i2 = order.indexOf(b2.getId());
                assert i2 >= 0 : b2.getId();

                // Plain subtraction cannot overflow here, because the indices lie between -1 and
                // 8.
                return i1 - i2;
            }
        };
        // Collections.sort is stable and sorts the caller's list in place, so the list later
        // passed to setContent shows this order.
        Collections.sort(buttons, compare);
    }
    /**
     * Windows order: positive actions on the left, Close, Cancel and Quit on the right.
     */
    private static final List<String> windowsButtonOrder = Arrays.asList(new String[]{
        "Save",        //NOI18N
        "Choose",
        "Delete",
        "OpenRecent",
        "OpenExisting",
        "Revert",
        "Close",
        "Cancel",
        "Quit",
    });
    /**
     * Mac order: Quit, Cancel and Close first, with the main actions such as Save further right.
     */
    private static final List<String> macButtonOrder = Arrays.asList(new String[]{
        "Quit",        //NOI18N
        "Cancel",
        "Close",
        "OpenRecent",
        "OpenExisting",
        "Save",
        "Revert",
        "Choose",
        "Delete",        
    });

    static {
        // Sanity check on list: both lists hold the same strings
        assert windowsButtonOrder.containsAll(macButtonOrder);
        // Both containment checks together require the two lists to hold the same ids, so a new id
        // must be added to both.
        assert macButtonOrder.containsAll(windowsButtonOrder);
    }
    /**
     * Set by defineButtons and run once the window is shown; stays null when no focus id was
     * given.
     */
    private Runnable onShow;

    /**
     * Order matters: build and create the window, attach the hidden listener, alert the frame,
     * show, then run onShow.
     */
    public void show() {
        // Content must already be stored by setContent, because buildContent reads topNode and
        // bottomNodes here.
        popup = createWindow(buildContent());
        // On hiding, the frame is alerted and DesignerTool.popupClosed is told which dialog
        // closed.
        popup.setOnHidden(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                if (frame != null) {
                    frame.alertHidden();
                }
                DesignerTool.popupClosed(VTPopup.this);
            }
        });
        // alertShown comes before doShow, matching the alertHidden call in the hidden handler.
        if (frame != null) {
            frame.alertShown();
        }
        // stage is null when frame is null, and doShow then skips the owner and modality setup.
        doShow(popup, stage);

        if (onShow != null) {
            onShow.run();
        }
    }

    abstract W createWindow(Pane content);

    abstract void doShow(W popup, Window owner);

    /**
     * Implementations must add a button with id "Cancel" to the list, because orderButtons and the
     * canceled flag both depend on that id.
     */
    abstract void addCancelButton(List<Button> buttons, String message);

    void addCancelButton(List<Button> buttons) {
        addCancelButton(buttons, Utils.getI18N().getString("popup.button.cancel"));  //NOI18N
    }

    /**
     * Stacks topNode above an optional centred row of bottom nodes in a VBox (400 preferred width,
     * 50 spacing, 20 padding), inside a StackPane root.
     */
    private Pane buildContent() {
       VBox contents = VBoxBuilder.create()
                .spacing(50)
                .prefWidth(400)
                .prefHeight(Region.USE_COMPUTED_SIZE)
                .alignment(Pos.CENTER_LEFT)
                .padding(new Insets(20))
                .children(topNode)
                .build();
        
        // With a null or empty list no button row is added, as in the preferences dialog.
        if (bottomNodes != null && !bottomNodes.isEmpty()) {
            HBox bottomBox = HBoxBuilder.create()
                    .spacing(10)
                    .alignment(Pos.CENTER)
                    .children(bottomNodes)
                    .build();
            contents.getChildren().add(bottomBox);
        }

        // The StackPane becomes the scene root in createWindow; dimThen relies on that root being
        // a Pane.
        Pane pane = StackPaneBuilder.create()
                .children(contents)
                .build();
       
       return pane;
       
    }
    
        
    public void hide() {
        popup.hide();
    }

    /**
     * Marker type: a handler made with it is left unwrapped by defineButtons, so it must call hide
     * itself.
     */
    private interface DismissAction extends EventHandler<ActionEvent> {
    }

    /**
     * Action run while the dialog is dimmed; it receives the Runnable that removes the dim mask.
     */
    private interface DimmedAction {

        void run(Runnable undim);
    }

    /**
     * Stage-based dialog with a fixed stage style, modal to its owner when one exists.
     */
    private static class StagePopup extends VTPopup<Stage> {

        /**
         * UNDECORATED unless a builder asks otherwise; the color chooser and preferences dialogs
         * use DECORATED.
         */
        private final StageStyle style;

        StagePopup(Frame stage, String title, StageStyle style) {
            super(stage, title);
            this.style = style;
        }

        /**
         * The button gets no handler, so with defineButtons its wrapped handler only sets canceled
         * and hides.
         */
        @Override
        void addCancelButton(List<Button> buttons, String message) {
            final VTPopupButton cancel = VTPopupButtonBuilder.create().id("Cancel").cancelButton(true).text(message).build();  //NOI18N
            buttons.add(cancel);
        }

        @Override
        protected Stage createWindow(Pane popupContent) {
            styleContent(popupContent);

            Scene scene = new Scene(popupContent);

            // Theme CSS is applied to the scene and, through styleContent, to the pane as well.
            scene.getStylesheets().addAll(CssUtils.THEME_CSS);
            scene.getRoot().getStyleClass().add("SCENE_BUILDER_THEME");


            Stage w = StageBuilder.create()
                    .style(style)
                    .title(getTitle())
                    .scene(scene)
                    .resizable(false)
                    .build();

            return w;
        }

        /**
         * Owner and modality are set before popup.show, because JavaFX rejects initOwner and
         * initModality on a stage that has already been shown.
         */
        @Override
        protected void doShow(final Stage popup, final Window owner) {
            if (owner != null) {
                popup.initOwner(owner);
                popup.initModality(Modality.WINDOW_MODAL);
                // Restore an iconified owner before showing the popup over it
                assert owner instanceof Stage;
                // Restoring an iconified owner lets the window-modal dialog appear over a visible
                // window.
                Stage stage = (Stage) owner;
                if (stage.isIconified()) {
                    stage.setIconified(false);
                }
                // Re-center the popup on its owner whenever its size changes
                popup.widthProperty().addListener(new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                        positionStage(popup, owner);
                    }
                });
                popup.heightProperty().addListener(new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                        positionStage(popup, owner);
                    }
                });
            }
            popup.show();
        }
    }

    /**
     * Centres popup on owner. Example: owner at x=100 with width 800 and popup width 400 gives x =
     * 100 + 400 - 200 = 300.
     */
    private static void positionStage(Stage popup, Window owner) {
        double x = owner.getX() + owner.getWidth() / 2 - popup.getWidth() / 2;
        double y = owner.getY() + owner.getHeight() / 2 - popup.getHeight() / 2;
        popup.setX(x);
        popup.setY(y);
    }

    /**
     * Adds theme and popup CSS and the dialog-background style class to the root pane before it
     * joins a scene.
     */
    private static void styleContent(Pane popupContent) {
        popupContent.getStylesheets().addAll(CssUtils.THEME_CSS, CssUtils.POPUP_CSS);
        CssUtils.workaroundForRT23223(popupContent);                
        popupContent.getStyleClass().add("dialog-background");  //NOI18N
    }

    /**
     * Covers the dialog with a black rectangle at 0.5 opacity, then runs then on a later frame
     * with an undim Runnable that removes it. The mask takes the window's size at call time and
     * does not follow later resizes.
     */
    private static void dimThen(VTPopup<?> popup, final DimmedAction then) {
        Window window = popup.getPopup();

        final Rectangle dimMask = RectangleBuilder.create()
                .width(window.getWidth())
                .height(window.getHeight())
                .fill(Color.BLACK)
                .opacity(0.5)
                .build();


        // The cast holds for StagePopup windows, whose root is the StackPane from buildContent.
        final Pane root = (Pane) window.getScene().getRoot();
        root.getChildren().add(dimMask);

        final Runnable undim = new Runnable() {
            @Override
            public void run() {
                root.getChildren().remove(dimMask);
            }
        };


        
        // Run the action on the next frame, handing it the way to remove the mask
        Utils.doNextFrame(new Runnable() {
            @Override
            public void run() {
                then.run(undim);
            }
        });
    }
    /**
     * Builds a two-line message: the localized "open failed" text for path, then either the parse
     * exception's own localized message or a generic cause line built from
     * ex.getLocalizedMessage().
     */
    public static String getExceptionMessage(String path, Throwable ex) {
        String cause;
        if (ex instanceof FXMLDocument.FxmlParseException) {
            FXMLDocument.FxmlParseException fx = (FXMLDocument.FxmlParseException) ex;
            cause = fx.getLocalisedParseMessage();
        } else {
            cause = MessageFormat.format(Utils.getI18N().getString("popup.message.open.failed.cause"), ex.getLocalizedMessage());  //NOI18N
        }

        String msg =
                MessageFormat.format(Utils.getI18N().getString("popup.message.open.failed"), path) + "\n" + cause;  //NOI18N

        return msg;
    }
    /**
     * Dialog with no owner that shows the error in a read-only wrapped TextArea. Without
     * defineButtons no Cancel is added and the buttons are not sorted, so Close hides the dialog
     * itself.
     */
    public static VTPopup<?> buildFileOpenError(String path, Exception ex) {
        
        final VTPopup<?> popup = createEmptyPopup(null, Utils.getI18N().getString("window.title.open.failed"));  //NOI18N

        List<Button> buttons = new ArrayList<>();

        String msg = getExceptionMessage(path, ex);
        
        final VTPopupButton closeB =
                VTPopupButtonBuilder.create().id("Close")  //NOI18N
                .text(Utils.getI18N().getString("popup.button.close")).build(); //NOI18N
        closeB.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                popup.hide();

            }
        });
        buttons.add(closeB);

        
        popup.setContent(TextAreaBuilder.create()
                .text(msg)
                .wrapText(true)
                .editable(false)
                .build(),
                buttons);
        
        return popup;
    }
    
    /**
     * Shows the project's unknown types; a read-only text area is built first as a fallback and is
     * replaced by the classpath control when Classpath.fxml loads.
     */
    public static VTPopup<?> buildUnknownTypesPopup(final Project project) {
        final VTPopup<?> popup = createEmptyPopup(null,
                MessageFormat.format(Utils.getI18N().getString("menu.file.open.unknowntype.popup"),  //NOI18N
                        project.getProjectName()));
        List<Button> buttons = new ArrayList<>();
        
        final VTPopupButton closeB =
                VTPopupButtonBuilder.create().id("Close")  //NOI18N
                .text(Utils.getI18N().getString("popup.button.close")).build(); //NOI18N
        closeB.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                popup.hide();

            }
        });
        buttons.add(closeB);

        final String message = Utils.getI18N().getString("menu.file.open.unknowntype.text"); //NOI18N
        String text = MessageFormat.format(
                message, project.getProjectFxmlFile().getName(), project.getUnknownTypes());
        Node node = TextAreaBuilder.create()
                .text(text)
                .wrapText(true)
                .editable(false)
                .styleClass("warning-text-area")  //NOI18N
                .prefColumnCount(80).prefRowCount(20).minWidth(Region.USE_PREF_SIZE)
                .build();
        // The resource is resolved relative to the ClasspathController class's package.
        URL classpathPopupURL = ClasspathController.class.getResource("Classpath.fxml");  //NOI18N
        FXMLLoader loader = new FXMLLoader(classpathPopupURL, Utils.getI18N());
        try {
            Node classpath = loader.load();
            ClasspathController controller = (ClasspathController) loader.getController();
            controller.setProject(project);
            node = classpath;
        } catch (Exception x) {
            Utils.println("Failed to create classpath control: " + x, x );  //NOI18N
        }




        popup.setContent(node, buttons);

        return popup;
    }
    /**
     * Same dialog built from a parse exception; the exception's document gives the file name and
     * unknown types, and the controller is configured with the frame, this popup, the document and
     * the exception.
     */
    public static VTPopup<?> buildUnknownTypesPopup(final FXMLDocument.FxmlParseException ex, Frame sourceFrame) {
        final FXMLDocument doc = ex.getDocument();
        assert doc != null;
        assert doc.getFxmlFile() != null;
        final VTPopup<?> popup = createEmptyPopup(null,
                MessageFormat.format(Utils.getI18N().getString("menu.file.open.unknowntype.popup"),  //NOI18N
                        doc.getFxmlFile().getName()));
        List<Button> buttons = new ArrayList<>();
        
        final VTPopupButton closeB =
                VTPopupButtonBuilder.create().id("Close")  //NOI18N
                .text(Utils.getI18N().getString("popup.button.close")).build(); //NOI18N
        closeB.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                popup.hide();

            }
        });
        buttons.add(closeB);

        final String message = Utils.getI18N().getString("menu.file.open.unknowntype.text"); //NOI18N
        // The unknown types are copied into a list, which MessageFormat then formats as text.
        List<String> unknownTypes = Utils.newList(doc.getUnknownTypes());
        String text = MessageFormat.format(
                message, doc.getFxmlFile().getName(), unknownTypes);
        Node node = TextAreaBuilder.create()
                .text(text)
                .wrapText(true)
                .editable(false)
                .styleClass("warning-text-area")  //NOI18N
                .prefColumnCount(80).prefRowCount(20).minWidth(Region.USE_PREF_SIZE)
                .build();
        URL classpathPopupURL = ClasspathController.class.getResource("Classpath.fxml");  //NOI18N
        FXMLLoader loader = new FXMLLoader(classpathPopupURL, Utils.getI18N());
        try {
            Node classpath = loader.load();
            ClasspathController controller = (ClasspathController) loader.getController();
            controller.configureWith(sourceFrame, popup, doc, ex);
            node = classpath;
        } catch (Exception x) {
            Utils.println("Failed to create classpath control: " + x, x );  //NOI18N
        }




        popup.setContent(node, buttons);

        return popup;
    }
    /**
     * Shows generated controller code read-only, without wrapping, with only a Close button that
     * hides the dialog.
     */
    public static VTPopup<?> buildControllerClassPopup(final Project project, String code) {
        final VTPopup<?> popup = createEmptyPopup(null,
                MessageFormat.format(Utils.getI18N().getString("menu.view.sample.controller.skeleton.popup"),  //NOI18N
                        project.getProjectName()));
        List<Button> buttons = new ArrayList<>();
        
        final VTPopupButton closeB =
                VTPopupButtonBuilder.create().id("Close")  //NOI18N
                .text(Utils.getI18N().getString("popup.button.close")).build(); //NOI18N
        closeB.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                popup.hide();

            }
        });
        buttons.add(closeB);
        popup.setContent(TextAreaBuilder.create()
                .text(code)
                .wrapText(false)
                .editable(false)
                .styleClass("code-text-area")  //NOI18N
                .prefColumnCount(80).prefRowCount(20).minWidth(Region.USE_PREF_SIZE)
                .build(),
                buttons);        return popup;
    }

    /**
     * Asks to save an untitled document. Save hides first and then runs saveAction; "not save"
     * hides and, when close is true, closes the frame; Cancel only hides and sets canceled. frame
     * must be non-null, because its project gives the message.
     */
    public static VTPopup<?> buildSaveUntitledPopup(final Frame frame, final boolean close, final Runnable saveAction) {
        final VTPopup<?> popup = createEmptyPopup(frame, Utils.getI18N().getString("popup.title.save.untitled"));  //NOI18N

        List<Button> buttons = new ArrayList<>();

        final VTPopupButton save =
                VTPopupButtonBuilder.create().id("Save")  //NOI18N
                .text(Utils.getI18N().getString("popup.button.save")).build();  //NOI18N
        final VTPopupButton closeB =
                VTPopupButtonBuilder.create().id("Close")  //NOI18N
                .text(Utils.getI18N().getString("popup.button.not.save")).build(); //NOI18N
        final String msg = MessageFormat.format(Utils.getI18N().getString("popup.message.save"), frame.getProject().getProjectName());  //NOI18N

        buttons.add(save);
        buttons.add(closeB);

        closeB.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                // Deferred with runLater, so the wrapper's hide runs before the frame closes.
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {
                        if (close) {
                            frame.close();                             
                        }
                    }
                });
                
            }
        });        
        
        // As a DismissAction it is not wrapped: it hides by itself and leaves canceled false.
        save.setOnAction(new DismissAction() {

            @Override
            public void handle(ActionEvent event) {
                popup.hide();

                saveAction.run();
            }
        });

        // The same list object then goes to setContent, so the added Cancel and the sorted order
        // are what the dialog shows.
        popup.defineButtons(buttons, "Save");  //NOI18N
        
        popup.setContent(msg, buttons);

        return popup;
    }
    /**
     * Confirms deleting a selection; Delete hides and then runs deleteAction, and the default
     * focus is on Delete.
     */
    public static VTPopup<?> buildDeleteSelectionWithFxId(final Frame frame, final Runnable deleteAction) {
        final VTPopup<?> popup = createEmptyPopup(frame, Utils.getI18N().getString("popup.title.delete.fxid"));  //NOI18N

        List<Button> buttons = new ArrayList<>();

        final VTPopupButton deleteButton =
                VTPopupButtonBuilder.create().id("Delete")  //NOI18N
                .text(Utils.getI18N().getString("popup.button.delete")).build();  //NOI18N

        buttons.add(deleteButton);

        // The two message lines are joined with a newline before formatting, so both may use the
        // project name placeholder.
        final String msg = MessageFormat.format(Utils.getI18N().getString("popup.message.delete.fxid1")+"\n"+Utils.getI18N().getString("popup.message.delete.fxid2"),//NOI18N 
                frame.getProject().getProjectName());  //NOI18N

        deleteButton.setOnAction(new DismissAction() {

            @Override
            public void handle(ActionEvent event) {
                popup.hide();

                deleteAction.run();
            }
        });

        popup.defineButtons(buttons, "Delete");  //NOI18N
        
        popup.setContent(msg, buttons);
                
        return popup;
    }    
    /**
     * needsClose is false, so there is no "not save" button and the frame stays open after saving.
     */
    public static VTPopup<?> buildOverwritePopup(Frame frame) {
        return buildSavePopup(frame, false);
    }

    public static VTPopup<?> buildSavePopup(Frame frame) {
        return buildSavePopup(frame, true);
    }

    /**
     * Live background color picker. Each change is written straight to the screen data as a
     * preview; Cancel restores the starting paint, and Ok records the change from the starting
     * paint to the chosen one as a transaction.
     */
    public static VTPopup<?> buildColorChooserPopup(final Frame frame) {
        final Paint current = frame.getProject().getScreenData().getBackgroundColor();

        final PaintChooserPane pcp = new PaintChooserPane(current);
        pcp.getStylesheets().addAll(CssUtils.INSPECTOR_CSS);
        pcp.getStyleClass().add("info");  //NOI18N

        // The preview writes go straight to the screen data and record no transaction; only Ok
        // does.
        pcp.livePaintProperty.addListener(new ChangeListener<Paint>() {
            @Override
            public void changed(ObservableValue<? extends Paint> observable, Paint oldValue, Paint newValue) {
                frame.getProject().getScreenData().setBackgroundColor(newValue);
            }
        });

        final VTPopup<?> popup = createEmptyPopup(frame, Utils.getI18N().getString("popup.choosebgcolor"), StageStyle.DECORATED);  //NOI18N
        List<Button> buttons = new ArrayList<>();        
        // The list is filled after setContent; this works because only its reference is stored
        // until show. Without defineButtons, Ok and Cancel keep this insertion order.
        popup.setContent(pcp, buttons);

        VTPopupButton ok = VTPopupButtonBuilder.create().id("Ok").text(Utils.getI18N().getString("popup.button.ok")).build();  //NOI18N

        VTPopupButton cancel = VTPopupButtonBuilder.create().id("Cancel").cancelButton(true).text(Utils.getI18N().getString("popup.button.cancel")).build();  //NOI18N

        cancel.setOnAction(new DismissAction() {

            @Override
            public void handle(ActionEvent event) {
                // finally makes sure the dialog hides even if restoring the color throws.
                try {
                    frame.getProject().getScreenData().setBackgroundColor(current);
                } finally {
                    popup.hide();
                }
            }
        });

        ok.setOnAction(new DismissAction() {
            @Override
            public void handle(ActionEvent event) {
                Transaction t = frame.getProject().getTransactionManager().create("transaction.change", PropUtils.ScreenData_BACKGROUND_COLOR.name);  //NOI18N
                try {
                    // Records the new paint from the picker together with the starting paint as
                    // the old value.
                    t.setProperty(frame.getProject().getScreenData().getRootElement(),
                            frame.getProject().getScreenData(),
                            PropUtils.ScreenData_BACKGROUND_COLOR, pcp.getPaint(), current);
                    t.close();
                } catch (Throwable e) {
                    Utils.println(e.getMessage(), e );
                    t.rollback();
                } finally {
                    if (!t.isClosed()) {
                        t.close();                        
                    }
                    popup.hide();
                }
            }
        });

        buttons.add(ok);
        buttons.add(cancel);


        return popup;
    }

    /**
     * Loads Preferences.fxml with the localized bundle and gives the controller this popup; load
     * errors are thrown as IOException, and the empty button list means there is no bottom row.
     */
    public static VTPopup<?> buildPreferencesPopup(Frame frame) throws IOException {
        final VTPopup<?> popup = createEmptyPopup(frame, Utils.getI18N().getString("popup.preferences"), StageStyle.DECORATED);  //NOI18N
        
        List<Button> buttons = new ArrayList<>();
        
        FXMLLoader loader = new FXMLLoader(SBPreferences.class.getResource("Preferences.fxml"));  //NOI18N
        loader.setResources(Utils.getI18N());
        Node node = loader.load();
        
        PreferencesController controller = loader.getController();
        controller.setPopup(popup);
        
        popup.setContent(node, buttons);
        
        return popup;
    }

    /**
     * Save prompt whose message is an overwrite warning when the project needs overwriting and a
     * plain save question otherwise; needsClose adds a "not save" button and closes the frame
     * after saving.
     */
    private static VTPopup<?> buildSavePopup(final Frame frame, final boolean needsClose) {
        final VTPopup<?> popup = createEmptyPopup(frame, Utils.getI18N().getString("popup.button.save"));  //NOI18N

        List<Button> buttons = new ArrayList<>();

        final VTPopupButton save =
                VTPopupButtonBuilder.create().id("Save")  //NOI18N
                .text(Utils.getI18N().getString("popup.button.save")).build();  //NOI18N

        if (needsClose) {
            final VTPopupButton close =
                    VTPopupButtonBuilder.create().id("Close")  //NOI18N
                    .text(Utils.getI18N().getString("popup.button.not.save")).build(); //NOI18N

            buttons.add(close);

            close.setOnAction(new EventHandler<ActionEvent>() {

                @Override
                public void handle(ActionEvent event) {
                    // The close is deferred so the wrapper's hide runs first.
                    Platform.runLater(new Runnable() {

                        @Override
                        public void run() {
                            frame.close();
                                
                        }
                    });

                }
            });
        }
        // The order they are added in does not matter, because defineButtons sorts them.
        buttons.add(save);


        final String msg = frame.getProject().needsOverwrite() ? MessageFormat.format(Utils.getI18N().getString("popup.message.overwrite"), frame.getProject().getProjectFxmlFile().getName())  //NOI18N
                : MessageFormat.format(Utils.getI18N().getString("popup.message.save"), frame.getProject().getProjectName());  //NOI18N

        // Hides, saves and reports the result on a later pulse; when needsClose is set the frame
        // closes even if the save threw IOException.
        save.setOnAction(new DismissAction() {

            @Override
            public void handle(ActionEvent event) {
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {
                        Project project = frame.getProject();
                        popup.hide();

                        try {
                            project.save();
                            frame.printInfo(MessageFormat.format(Utils.getI18N().getString("menu.file.save.info"), project.getProjectFxmlFile().getName()));  //NOI18N
                        } catch (IOException ex) {
                            frame.printWarning("popup.message.save.fail", ex, project.getProjectFxmlFile().getName()); //NOI18N                            

                        }
                        if (needsClose) {
                            frame.close();                             
                        }

                    }
                });



            }
        });

        popup.defineButtons(buttons, "Save");  //NOI18N
        
        popup.setContent(msg, buttons);

        return popup;
    }
    
    /**
     * Confirms a revert; the wrapped handler schedules DesignerTool.revertToSave and hides, and
     * focus starts on the added Cancel button.
     */
    public static VTPopup<?> buildRevertPopup(final Frame frame) {
        final VTPopup<?> popup = createEmptyPopup(frame, Utils.getI18N().getString("popup.title.revert"));  //NOI18N

        List<Button> buttons = new ArrayList<>();

        final VTPopupButton revert =
                VTPopupButtonBuilder.create().id("Revert")  //NOI18N
                .text(Utils.getI18N().getString("popup.button.revert")).build();  //NOI18N
        buttons.add(revert);

        final String msg = Utils.getI18N().getString("popup.message.revert");  //NOI18N

        revert.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {
                        DesignerTool.revertToSave(frame);                        
                    }
                });

            }
        });
        
        popup.defineButtons(buttons, "Cancel");  //NOI18N
        
        popup.setContent(msg, buttons);

        return popup;
    }
    
    /**
     * The reload button reuses the id "Revert", so it takes the Revert slot in the order lists
     * while showing the reload label.
     */
    public static VTPopup<?> buildReloadPopup(final Frame frame) {
        final VTPopup<?> popup = createEmptyPopup(frame, Utils.getI18N().getString("popup.title.reload"));  //NOI18N

        List<Button> buttons = new ArrayList<>();

        final VTPopupButton revert =
                VTPopupButtonBuilder.create().id("Revert")  //NOI18N
                .text(Utils.getI18N().getString("popup.button.reload")).build();  //NOI18N
        buttons.add(revert);


        final String msg = MessageFormat.format(Utils.getI18N().getString("popup.message.reload"), frame.getProject().getProjectFxmlFile().getName());  //NOI18N

        revert.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {
                        frame.updateProject();                        
                    }
                });

            }
        });
                
        popup.defineButtons(buttons, "Cancel");  //NOI18N
        
        popup.setContent(msg, buttons);

        return popup;
    }    
    
    /**
     * Offers to close or re-save a document whose file was deleted; the message key follows the
     * platform, and Cancel gets its own label.
     */
    public static VTPopup<?> buildFileDeletedPopup(final Frame frame) {
        final VTPopup<?> popup = createEmptyPopup(frame, Utils.getI18N().getString("popup.title.deleted"));  //NOI18N

        List<Button> buttons = new ArrayList<>();

        final VTPopupButton close =
                VTPopupButtonBuilder.create().id("Close")  //NOI18N
                .text(Utils.getI18N().getString("popup.deleted.button.close")).build();  //NOI18N
        buttons.add(close);

        final VTPopupButton save =
                VTPopupButtonBuilder.create().id("Save")  //NOI18N
                .text(Utils.getI18N().getString("popup.deleted.button.save")).build(); //NOI18N

        buttons.add(save);

        final String key = Utils.IS_MAC ? "popup.message.deleted.mac" : "popup.message.deleted.windows";  //NOI18N
        final String msg = MessageFormat.format(Utils.getI18N().getString(key), frame.getProject().getProjectFxmlFile().getName());  //NOI18N

        close.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {
                        frame.close();
                    }
                });

            }
        });

        // No hide here: the wrapper from defineButtons hides the dialog after this handler
        // schedules the save.
        save.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            frame.getProject().save();
                            frame.printInfo(MessageFormat.format(Utils.getI18N().getString("menu.file.save.info"), frame.getProject().getProjectFxmlFile().getName()));  //NOI18N

                        } catch (IOException ex) {
                            frame.printWarning("popup.message.save.fail", ex, frame.getProject().getProjectFxmlFile().getName()); //NOI18N
                        }
                    }
                });

            }
        });

        popup.defineButtons(buttons, "Cancel", Utils.getI18N().getString("popup.deleted.button.cancel"));  //NOI18N
        
        popup.setContent(msg, buttons);

        return popup;
    }    
    
    
    /**
     * Default dialogs are undecorated.
     */
    private static VTPopup<?> createEmptyPopup(final Frame frame, String title) {
        return createEmptyPopup(frame, title, StageStyle.UNDECORATED);
    }

    /**
     * Every builder goes through here, so every dialog is a StagePopup.
     */
    private static VTPopup<?> createEmptyPopup(final Frame frame, String title, StageStyle style) {
        assert title != null;
        
        VTPopup<?> w= new StagePopup(frame, title, style);

        return w;
    }
}
