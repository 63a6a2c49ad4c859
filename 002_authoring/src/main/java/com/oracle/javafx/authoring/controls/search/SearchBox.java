/*
 * Builds a search field as a horizontal box with a text field at index 0 and an icon slot at index
 * 1. A text listener swaps the slot between a search icon while the text is empty and a clickable
 * clear zone once it holds characters. Clicking the zone empties the text, which brings the search
 * icon back, and refocuses the field. A focus listener hides the localized prompt while the field
 * is focused and restores it when focus leaves. Callers read the text through the exposed property
 * or through getFilter, which maps empty text to null.
 */
package com.oracle.javafx.authoring.controls.search;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.util.Utils;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.ImageViewBuilder;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

public class SearchBox extends HBox {    

    /**
     * Position of the icon slot; it is correct only because the constructor adds the text field
     * before the icon, so reordering that add breaks both icon swaps.
     */
    private static final int IMAGE_INDEX = 1;
    private static final String SEARCH 
            = Utils.getI18N().getString("search.box"); //NOI18N
    private static final String EMPTY = ""; //NOI18N

    private static final Image searchIcon = Utils.getImage(Frame.class, "images/ui/search-icon.png"); //NOI18N    
    private static final Image clearIcon = Utils.getImage(Frame.class, "images/ui/search-clear.png"); //NOI18N
    /**
     * Preferred width and height of the clear zone, which keeps the clickable area a fixed square
     * around the clear image.
     */
    private static double CLEAR_ZONE_SIZE = 14.0;

    private final ImageView searchImageView;
    private final StackPane clearZone;
    private final TextField textField;

    public SearchBox() {
        this(FXCollections.<String>observableArrayList());
    }
    /**
     * Creates a new SearchBox.
     * @param items an ObservableList of String items; not used by this
     * implementation.
     */
    public SearchBox(final ObservableList<String> items) {
        super();

        searchImageView = ImageViewBuilder.create().image(searchIcon).build();

        final ImageView clearImageView = ImageViewBuilder.create().image(clearIcon).build();
        clearZone = new StackPane();
        clearZone.setPrefSize(CLEAR_ZONE_SIZE, CLEAR_ZONE_SIZE);
        clearZone.getChildren().add(clearImageView);
        textField = new TextField();
        textField.setPromptText(SEARCH);
        
        setAlignment(Pos.CENTER);
        // Negative infinity is the value JavaFX uses for USE_PREF_SIZE, so the box never grows
        // taller than its preferred height.
        setMaxHeight(Double.NEGATIVE_INFINITY);

        // Lets the text field take all spare width while the icon keeps its own size.
        HBox.setHgrow(textField, Priority.ALWAYS);

        textField.textProperty().addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Any non-empty text, even a single space, shows the clear zone.
                if (!newValue.isEmpty()) {
                    setClearIcon();                    
                } else {
                    setSearchIcon();                
                }
            }
        });
        
        textField.focusedProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // Boolean.TRUE.equals also treats a null value as unfocused.
                if (Boolean.TRUE.equals(newValue)) {
                    setPromptText(EMPTY);
                } else {
                    setPromptText(SEARCH);
                }
            }
        });
        
        clearZone.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                    // Clearing fires the text listener, which puts the search icon back in the
                    // slot.
                    textField.clear();
                    // Calls the override below, so focus goes to the text field and the focus
                    // listener blanks the prompt.
                    requestFocus();
            }
        });

        getChildren().addAll(new Node[]{textField, searchImageView});
    }
            
    @Override public void requestFocus() {
        textField.requestFocus();
    }
    
    public final StringProperty textProperty() {
        return textField.textProperty();
    }
    
    public final StringProperty promptTextProperty() {
        return textField.promptTextProperty();
    }

    /**
     * Returns null rather than an empty string, so callers handle "no filter" as one case; for
     * example, text "" gives null and "ab" gives "ab".
     */
    public final String getFilter() {
        if (textField.getText().isEmpty()) {
            return null;
        } else {
            return textField.getText();
        }
    }
 
    public final TextField getTextField() {
        return textField;                
    }

    private void setSearchIcon() {
        getChildren().set(IMAGE_INDEX, searchImageView);
    }
    
    private void setClearIcon() {
        getChildren().set(IMAGE_INDEX, clearZone);
    }
    
    private void setPromptText(final String value) {
       textField.setPromptText(value); 
    }
}
