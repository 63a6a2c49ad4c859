/*
 * Edits an Image-valued property through a path text field and a "..." button that opens a file
 * chooser limited to jpg, jpeg, png and gif files. Both controls set the path and then call
 * updateValue. setValue goes the other way: it takes the URL from the model's Image and shows it
 * relative to the project when it can. getValue creates a new Image only when the path differs
 * from loadedPath, the URL of the image it holds, so repeated reads of an unchanged path return
 * the same instance.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Deprecation;
import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.SmartTextField;
import com.oracle.javafx.authoring.files.FileChooserWrapper;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;

public class SlotValueImageChooserEditor extends SlotValueEditor {

    private final SmartTextField pathTf = new SmartTextField();
    private final Button choose = new Button("...");
    private final HBox hbox = new HBox(5);
    /**
     * URL typed or chosen by the user, made absolute; null means no path has been entered.
     */
    private String path;
    /**
     * URL the held image was built from; getValue compares path against it to decide whether to
     * rebuild.
     */
    private String loadedPath;
    /**
     * Latest image from the model or from getValue; its requested size and flags are copied when a
     * new path is loaded.
     */
    private Image image;

    public SlotValueImageChooserEditor(Frame frame, String slotName) {
        super(frame, slotName);
        pathTf.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                String text = pathTf.getText();
                if (isUndeterminate() && text.isEmpty()) {
                    return;   // we never explicitly set it to this
                }
                if (text == null || text.equals("")) {
                    path = null;
                } else {
                    try {
                        // Relative text is resolved against the project into an absolute URI. Text
                        // that is not a valid URI puts the previous path back into the field and
                        // leaves path unchanged.
                        URI uri = new URI(text);
                        if (!uri.isAbsolute()) {
                            URI absuri = Utils.makeAbsolute(getFrame().getProject(), text);
                            text = absuri.toString();
                        }
                        path = text;
                    } catch (URISyntaxException ex) {
                        pathTf.setTextAndReselect(path);
                    }
                }
                // Only user edits are pushed to the model; while the model itself sets the text,
                // updateValue is skipped.
                if (!getModelChange()) {
                    updateValue();
                }
            }
        });

        choose.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                String[] extensions = {"*.jpg", "*.jpeg", "*.png", "*.gif"};
                FileChooserWrapper wrapper = FileChooserWrapper.create().extensionFilters(
                        new FileChooser.ExtensionFilter(Utils.getI18N().getString("popup.image"), Arrays.asList(extensions))).
                        title(Utils.getI18N().getString("popup.image")).build();
                File f = wrapper.showOpenDialog(getFrame().getStage());
                if (f == null) {
                    return;
                }
                // The chosen file is stored as a file: URI, so getValue does not force background
                // loading for it.
                path = f.toURI().toString();
                pathTf.setText(path);
                updateValue();
            }
        });
        HBox.setHgrow(pathTf, Priority.ALWAYS);
        HBox.setHgrow(choose, Priority.ALWAYS);
        hbox.setAlignment(Pos.CENTER_LEFT);
        hbox.getChildren().addAll(pathTf, choose);
    }

    @Override
    public Node getNode() {
        if (isBindingMode()) {
            return super.getNode();
        } else {
            return hbox;
        }
    }

    @Override
    public void setValue(Object val) {
        if (val == null) {
            return;
        }
        // A mixed value clears both paths, so getValue keeps returning the held image until a new
        // path is entered.
        if (isUndeterminate(val)) {
            pathTf.setPromptText("-");
            loadedPath = null;
            path = null;
            return;
        }
        assert val instanceof Image;
        path = Deprecation.getUrl((Image) val);
        loadedPath = path;
        String displayedPath = path;
        // Saved projects show a project-relative path, falling back to the full URL when no
        // relative form comes back or the URL can't be parsed; untitled projects show the full
        // URL.
        if(!getFrame().getProject().isUntitledProject()){
            try {
                displayedPath = Utils.makeRelativeToProject(getFrame().getProject(), new URI(path), true);
                if(displayedPath == null){
                    displayedPath = path;
                }
            } catch (URISyntaxException ex) {
                Utils.println("Wrong Image path", ex);
            }
        }
       
        pathTf.setText(displayedPath);
        image = (Image)val;
    }

    @Override
    public Object getValue() {
        // A new Image is built when none is held or the path has changed. The replacement keeps
        // the old image's requested width, height, ratio and smoothing settings. With no previous
        // image, it loads in the background at its natural size.
        if (image == null || (path != null && !path.equals(loadedPath))) {
            if (image != null) {
                double width = image.getRequestedWidth();
                double height = image.getRequestedHeight();
                boolean preserveRatio = image.isPreserveRatio();
                boolean smooth = image.isSmooth();
                boolean backGroundLoading = image.isBackgroundLoading();
                if(!backGroundLoading && !path.toLowerCase().startsWith("file")){
                   // load non-file URLs in the background
                   backGroundLoading = true;
                }
                image = new Image(path, width, height, preserveRatio, smooth, backGroundLoading); 
            } else if (path != null) {
                image = new Image(path, true);
            }
            loadedPath = path;
        }
        return image;
    }

    @Override
    public Class<?> getValueType() {
        return Image.class;
    }
}
