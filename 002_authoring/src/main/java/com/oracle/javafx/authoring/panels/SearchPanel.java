/*
 * Builds a vertically stacked panel: a header row with a localized title label and a search box,
 * above a scroll pane that wraps a search-type result panel. The header's height follows the
 * frame's title height through a listener, and each change collapses the panel by calling onHide.
 * onShow passes a filter to the result panel and widens the panel's height range beyond the
 * header; onHide shrinks it back to the header and empties the results.
 */
package com.oracle.javafx.authoring.panels;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.search.SearchBox;
import com.oracle.javafx.authoring.internal.AreaPanel;
import com.oracle.javafx.authoring.util.Utils;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Panel with a header holding a title and a search box, and a scrollable
 * list of search results below it.
 */
public class SearchPanel extends javafx.scene.layout.VBox {
     private final Frame frame;

    private final HBox header;

    private final SearchBox searchBox;
 
    private final ScrollPane searchResultScrollablePanel;
   
    private final TabPanel searchResultPanel;

    /**
     * Kept as a field because the frame holds it only through a WeakChangeListener; without this
     * strong reference the listener could be garbage-collected and header sizing would stop.
     */
    private final ChangeListener<Number> titleHeightListener;

   
    private static final double SEARCH_RESULT_MIN_HEIGHT = 100;
    
    private static final double SEARCH_RESULT_MAX_HEIGHT = 330;

    /**
     * Creates the panel.
     * @param frame the frame of the application.
     */
    public SearchPanel(final Frame frame) {
        this.frame = frame;

        // Style the main info panel
        getStyleClass().add("info");
        final SearchPanel infoPanel = this;

        // Style the header panel that contains the title and the search box
        header = new HBox();
        header.getStyleClass().addAll("info", "header");
        header.setAlignment(Pos.CENTER_LEFT);

        // Pins the header to exactly the title height (min equals max), then collapses the panel
        // so its height range is recomputed from the new header size.
        titleHeightListener = new ChangeListener<Number>() {
            @Override
            public void changed(
                    final ObservableValue<? extends Number> observable,
                    final Number oldValue, final Number newValue) {
                header.setMaxHeight(newValue.doubleValue());
                header.setMinHeight(newValue.doubleValue());
                // hide immediately
                onHide();
            }
        };
        frame
                .titleHeightProperty()
                .addListener(new WeakChangeListener<>(titleHeightListener));
                

                
        searchBox = new SearchBox();
        searchBox.promptTextProperty().setValue(searchBox.promptTextProperty().getValue());
        searchBox.setMaxWidth(Double.MAX_VALUE);
        searchBox.getStyleClass().addAll("info","search-box");
        
        Label headerLabel = new Label(Utils.getI18N().getString("menu.view.inspector"));
        headerLabel.setMinWidth(Region.USE_PREF_SIZE);
        HBox.setMargin(searchBox,new Insets(2,0,2,0));
       
        // Lets the search box take all header width left after the label, which keeps its
        // preferred width through USE_PREF_SIZE.
        HBox.setHgrow(searchBox, Priority.ALWAYS);
        header.getChildren().addAll(headerLabel, searchBox);
    
        searchResultPanel = new SearchResultPanel(frame);
        searchResultPanel.getStyleClass().add("inspector-search-results");
        searchResultScrollablePanel =
                AreaPanel.createScrollablePanel(searchResultPanel);
        VBox.setVgrow(searchResultScrollablePanel, Priority.ALWAYS);
        VBox.setVgrow(this, Priority.ALWAYS);
        
        getChildren().setAll(header, searchResultScrollablePanel);        
    }
  
    @Override
    public void requestFocus() {
        searchBox.requestFocus();
    }

    protected SearchBox getSearchBox() {
        return searchBox;
    }
    protected ScrollPane getSearchResult() {
        return searchResultScrollablePanel;
    }

    protected  Region getHeader() {
        return header;
    }


    public void onShow(String filter) {
        searchResultPanel.onShow(filter);
        // The height range is measured from the header's minimum; for example, a 24-pixel header
        // gives a panel between 124 and 354 pixels.
        setMinHeight(header.getMinHeight() + SEARCH_RESULT_MIN_HEIGHT);
        setMaxHeight(header.getMinHeight() + SEARCH_RESULT_MAX_HEIGHT);
    }

    public void onHide() {
        // With min and max both taken from the header, the panel shrinks to the header alone; the
        // result panel's children are cleared before its own onHide runs.
        setMinHeight(header.getMinHeight());
        setMaxHeight(header.getMaxHeight());
        searchResultPanel.getChildren().clear();
        searchResultPanel.onHide();
    }
    
    public boolean isOnShow() {
        return searchResultPanel.isOnShow();
    }
}
