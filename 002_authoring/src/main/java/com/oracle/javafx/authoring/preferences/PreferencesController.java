/*
 * Backs a preferences form. On FXML initialization it opens a session on the shared preferences
 * and seeds each control from it. It wires listeners so that every change to a color chooser or
 * choice box is written straight into the live preference properties, while width, height and id
 * generation reach the session only through the change handlers. onOk persists the session, while
 * onCancel and a window close request restore the values captured when the session opened. Both
 * buttons then hide the popup given to setPopup. revertToDefaults resets the session and re-seeds
 * every control.
 */
package com.oracle.javafx.authoring.preferences;

import com.oracle.javafx.authoring.VTPopup;
import com.oracle.javafx.authoring.controls.color.SBColorChooser;
import com.oracle.javafx.authoring.panels.layers.ItemPresentation;
import com.oracle.javafx.authoring.preferences.SBPreferences.BG_STYLE_CLASS;

import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class PreferencesController implements Initializable {

    @FXML
    private CheckBox autoGenerateId;
    @FXML
    private TextField documentHeight;
    @FXML
    private TextField documentWidth;
    @FXML
    private ChoiceBox<ItemPresentation.MODE> hierarchyViewMode;
    @FXML
    private ChoiceBox<BG_STYLE_CLASS> bgStyleClass;
    @FXML
    private VBox alignmentGuides;
    @FXML
    private VBox dropTargetRing;
    @FXML
    private VBox tray;
    /**
     * Created in initialize. Every setter on it changes the shared preference properties at once,
     * so edits are visible application-wide before commit.
     */
    private SBPreferences.SBPreferencesSession session;
    private SBColorChooser alignmentGuidesChooser;
    private SBColorChooser dropTargetRingChooser;
    private SBColorChooser trayChooser;
    /**
     * Stays null if setPopup is never called, in which case hidePopup does nothing.
     */
    private VTPopup<?> popup;

    @Override
    public void initialize(URL fxmlFileLocation, ResourceBundle resources) {

        // The new session snapshots the current values now, so a later cancel restores what was in
        // effect when this form was loaded.
        session = SBPreferences.getPreferences().newSession();
        
        alignmentGuidesChooser = new SBColorChooser(session.getAlignmentGuides());
        alignmentGuides.getChildren().add(alignmentGuidesChooser);
        alignmentGuidesChooser.livePaintProperty().addListener(new ChangeListener<Paint>() {

            @Override
            public void changed(ObservableValue<? extends Paint> observable, Paint oldValue, Paint newValue) {
                // The session setter accepts only Color, so the chooser must report a Color here,
                // not some other Paint.
                session.setAlignmentGuides((Color) newValue);
            }
        });
        
        trayChooser  = new SBColorChooser(session.getTray());
        tray.getChildren().add(trayChooser);
        trayChooser.livePaintProperty().addListener(new ChangeListener<Paint>() {

            @Override
            public void changed(ObservableValue<? extends Paint> observable, Paint oldValue, Paint newValue) {
                session.setTray((Color) newValue);
            }

        });
        
        dropTargetRingChooser  = new SBColorChooser(session.getDropTargetRing());
        dropTargetRing.getChildren().add(dropTargetRingChooser);
        dropTargetRingChooser.livePaintProperty().addListener(new ChangeListener<Paint>() {

            @Override
            public void changed(ObservableValue<? extends Paint> observable, Paint oldValue, Paint newValue) {
                session.setDropTargetRing((Color) newValue);
            }

        });
               
        // Clearing first keeps the list from holding anything declared in the FXML as well; the
        // choices are the enum constants in declaration order.
        hierarchyViewMode.getItems().clear();
        hierarchyViewMode.getItems().addAll(Arrays.asList(ItemPresentation.MODE.class.getEnumConstants()));
        // The initial selection is made before the listener is added, so it is not written back
        // into the session.
        hierarchyViewMode.getSelectionModel().select(session.getHierarchyMode());
        
        hierarchyViewMode.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ItemPresentation.MODE>() {

            @Override
            public void changed(ObservableValue<? extends ItemPresentation.MODE> observable, ItemPresentation.MODE oldValue, ItemPresentation.MODE newValue) {
                session.setHierarchyMode(newValue);
            }

        });

        bgStyleClass.getItems().clear();
        bgStyleClass.getItems().addAll(Arrays.asList(BG_STYLE_CLASS.class.getEnumConstants()));
        bgStyleClass.getSelectionModel().select(session.getBackgroundStyleClass());
        bgStyleClass.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BG_STYLE_CLASS>() {

            @Override
            public void changed(ObservableValue<? extends BG_STYLE_CLASS> observable, BG_STYLE_CLASS oldValue, BG_STYLE_CLASS newValue) {
                session.setBackgroundStyleClass(newValue);
            }

        });

        // Concatenation renders the double as text, so a width of 600 shows as "600.0".
        documentWidth.setText("" + session.getDocumentWidth());
        documentHeight.setText("" + session.getDocumentHeight());
        autoGenerateId.setSelected(session.getGenerateId());
        
        // The window is not known during initialize, so this waits for the check box to join a
        // scene and, if that scene has no window yet, for the window. Each listener removes itself
        // once it sees a non-null value, so the close handler is attached once.
        autoGenerateId.sceneProperty().addListener(new ChangeListener<Scene>() {

            @Override
            public void changed(ObservableValue<? extends Scene> observable, Scene oldScene, final Scene newScene) {
                if (newScene == null) return;
                autoGenerateId.sceneProperty().removeListener(this);
                final Window window = newScene.getWindow();
                if (window == null) {
                    newScene.windowProperty().addListener(new ChangeListener<Window>() {

                        @Override
                        public void changed(ObservableValue<? extends Window> observable, Window oldWindow, Window newWindow) {
                            if (newWindow == null) {
                                return;
                            }                            
                            newScene.windowProperty().removeListener(this);
                            attachToWindow(newWindow);
                        }
                    });
                } else {
                    attachToWindow(window);
                }
            }

        });


    }
    
    private void attachToWindow(Window newWindow) {
        // setOnCloseRequest replaces any earlier close handler on that window. Closing the window
        // therefore discards the edits the same way onCancel does.
        newWindow.setOnCloseRequest(new EventHandler<WindowEvent>() {

            @Override
            public void handle(WindowEvent event) {
                session.cancel();
            }
        });
    }
    
    /**
     * Invalid text is not kept: for "abc", check returns null and the field is reset to the
     * session's current width, e.g. "600.0"; valid text goes straight into the shared width.
     */
    public void onWidthChange() {
        Double value = check(documentWidth.getText());
        if (value == null) {
            documentWidth.setText("" + session.getDocumentWidth());
        } else {
            session.setDocumentWidth(value);
        }
    }
    
    /**
     * Same rule as onWidthChange, applied to the height field and the session height.
     */
    public void onHeightChange() {
        Double value = check(documentHeight.getText());
        if (value == null) {
            documentHeight.setText("" + session.getDocumentHeight());
        } else {
            session.setDocumentHeight(value);
        }
    }
    
    /**
     * Returns null instead of throwing. Double.valueOf throws NumberFormatException for "abc" and
     * NullPointerException for null, and both are swallowed. Text such as "-5", "1e3" (1000.0) or
     * "NaN" parses and is returned.
     */
    private Double check(String text) {
        Double value = null;
        try {
            value = Double.valueOf(text);
        } catch (Exception ex) {}
        return value;
    }
    
    public void onGenerateIdChange() {
        session.setGenerateId(autoGenerateId.isSelected());
    }
    
    /**
     * Edits are already live, so commit only writes them to storage.
     */
    public void onOk() { 
        session.commit();
        hidePopup();
    }
    
    /**
     * Restores the snapshot taken in initialize; nothing is written to storage.
     */
    public void onCancel() {
        session.cancel();
        hidePopup();
    }
    
    /**
     * The controls are not bound to the properties, so after the session resets them each control
     * is refreshed by hand. Selecting in the choice boxes fires their listeners, which write the
     * same value back.
     */
    public void revertToDefaults() {                
        session.revertToDefault();
        
        documentWidth.setText("" + session.getDocumentWidth());
        documentHeight.setText("" + session.getDocumentHeight());
        hierarchyViewMode.getSelectionModel().select(session.getHierarchyMode());
        bgStyleClass.getSelectionModel().select(session.getBackgroundStyleClass());
        autoGenerateId.setSelected(session.getGenerateId());
        alignmentGuidesChooser.setPaint(session.getAlignmentGuides());
        trayChooser.setPaint(session.getTray());
        dropTargetRingChooser.setPaint(session.getDropTargetRing());
        
    }
    
    public void setPopup(VTPopup<?> popup) {
        // Checked only when assertions are enabled.
        assert popup != null;
        this.popup = popup;
    }
    
    private void hidePopup() {
        if (popup != null) {
            popup.hide();
        }
    }
}
