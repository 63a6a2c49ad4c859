/*
 * Builds the inspector side panel as a vertical split with the search panel on top and an
 * accordion of titled panes below. The constructor fills the accordion with three panes:
 * properties, layout and event content. It also links the search box text to showing or hiding the
 * search panel, and remembers the divider position between searches. Each pane gets its own key
 * dispatcher, so a Tab press aimed at the pane itself moves through the pane's hierarchy instead
 * of the default focus traversal. The properties pane also passes its title bar height to the
 * frame, and the lookup helpers find panes by their text.
 */
package com.oracle.javafx.authoring.panels;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.HierarchyTraversalEngine;
import com.oracle.javafx.authoring.controls.HierarchyTraversalEventDispatcher;
import com.oracle.javafx.authoring.controls.SmartTitledPaneBuilder;
import com.oracle.javafx.authoring.controls.search.SearchBox;
import com.oracle.javafx.authoring.internal.AreaPanel;
import com.sun.javafx.scene.traversal.Direction;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventDispatchChain;
import javafx.event.EventDispatcher;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Skin;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class InspectorPanel extends VBox {

    private final Frame frame;

    private final Accordion inspectorAccordion;

    private final SearchPanel searchPanel;

    /**
     * Fraction of the split's height taken by the search panel. It is saved when the search text
     * is cleared and reapplied the next time text appears while the search panel is hidden. It
     * starts at 0.3.
     */
    private double dividerPosition;
    private static final double DEFAULT_DIVIDER_POSITION = 0.3;

    public InspectorPanel(final Frame frame) {

        this.frame = frame;

        getStyleClass().add("info");

        searchPanel = new SearchPanel(frame);
        SearchBox searchBox = searchPanel.getSearchBox();

        inspectorAccordion = new Accordion();

        // When the inspectorAccordion is clicked, then it should
        // get the focus.
        inspectorAccordion.setOnMouseClicked(new EventHandler<MouseEvent>() {

            @Override
            public void handle(final MouseEvent event) {
                // Clicks on empty accordion areas would otherwise leave focus where it was, so the
                // accordion takes focus itself.
                inspectorAccordion.requestFocus();
            }
        });

        LookPanel properties = new LookPanel(frame);
        TitledPane tp = addTitledPane(AreaPanel.PROPERTIES_PANEL,
                AreaPanel.createScrollablePanel(properties));
        // A TitledPane's skin, and so its ".title" node, exists only once the pane is skinned, so
        // the title lookup waits for the skin property to change. From then on, every change in
        // the title's layout bounds sends its height to the frame, where other panels can follow
        // it.
        tp.skinProperty().addListener(new ChangeListener<Skin>() {
            @Override
            public void changed(final ObservableValue<? extends Skin> observable, final Skin oldValue,
                    final Skin newValue) {
                Node node = newValue.getNode();
                Node title = node.lookup(".title");
                assert title != null;
                title.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
                    @Override
                    public void changed(final ObservableValue<? extends Bounds> observable, final Bounds oldValue,
                            final Bounds newValue) {
                        frame.setTitleHeightProperty(newValue.getHeight());
                    }
                });
            }
        });

        LayoutPanel layout = new LayoutPanel(frame);
        addTitledPane(AreaPanel.LAYOUT_PANEL, AreaPanel.createScrollablePanel(layout));

        EventPanel event = new EventPanel(frame);
        addTitledPane(AreaPanel.CODE_PANEL, AreaPanel.createScrollablePanel(event));

        SplitPane splitPane = new SplitPane();

        // The divider position is remembered while the search panel is hidden
        // and restored when it is shown again.
        dividerPosition = DEFAULT_DIVIDER_POSITION;

        // Non-empty text shows the search panel. The saved divider position is applied only on the
        // change from hidden to shown, so extra keystrokes don't move a divider the user has
        // dragged. Empty text first reads the current divider and then hides. For example, a
        // divider dragged to 0.45 comes back at 0.45 on the next search.
        ChangeListener<String> changeListener = new ChangeListener<String>() {

            @Override
            public void changed(final ObservableValue<? extends String> observable, final String oldValue,
                    final String newValue) {

                if (!newValue.isEmpty()) {
                    if (!searchPanel.isOnShow()) {
                        splitPane.setDividerPosition(0, dividerPosition);
                    }
                    searchPanel.onShow(newValue);
                    setResizeCursor(splitPane);
                } else {
                    dividerPosition = splitPane.getDividerPositions()[0];
                    setDefaultCursor(splitPane);
                    searchPanel.onHide();
                }
            }
        };

        searchBox.textProperty().addListener(changeListener);

        VBox.setVgrow(inspectorAccordion, Priority.ALWAYS);

        splitPane.getStyleClass().addAll("JFX_SB_MainFrame_SplitPane");
        // The divider starts with the default-cursor class, the same state used while the search
        // text is empty.
        setDefaultCursor(splitPane);
        splitPane.setOrientation(Orientation.VERTICAL);
        // Item order matters: the search panel is item 0, so divider index 0, read and set by the
        // search listener, is the one between it and the accordion.
        splitPane.getItems().addAll(searchPanel, inspectorAccordion);

        searchPanel.getStyleClass().add("splitpane-top-border-bottom");
        VBox.setVgrow(splitPane, Priority.ALWAYS);

        getChildren().setAll(splitPane);
    }

    @Override
    public void requestFocus() {
        // Focus requests on the inspector are passed to the search panel instead of this VBox.
        searchPanel.requestFocus();
    }

    /**
     * Each of these two methods removes the other's style class before adding its own, so the
     * divider's cursor style follows whichever was called last.
     */
    private void setResizeCursor(final Node node) {

        node.getStyleClass().remove("divider-default-cursor");
        node.getStyleClass().add("divider-resize-cursor");
    }

    private void setDefaultCursor(final Node node) {

        node.getStyleClass().remove("divider-resize-cursor");
        node.getStyleClass().add("divider-default-cursor");
    }

    public Accordion getAccordion() {
        return inspectorAccordion;
    }

    /**
     * Returns the titled panes of the inspector accordion
     * 
     * @return ObservableList<TitledPane>
     */
    public ObservableList<TitledPane> getTitledPanes() {
        return inspectorAccordion.getPanes();
    }

    /**
     * Returns the TitledPane whose the name is the same as the input name.This method return null if the TitledPane corresponds to the
     * input name is not added to inspectorAccordion
     * 
     * @param name
     * @return TitledPane
     */
    public TitledPane getTitledPane(final String name) {
        // Linear scan that compares the displayed text with equals, so matching is case-sensitive
        // and the first match wins. addTitledPane uses the same string for the text and the id.
        for (TitledPane tp : inspectorAccordion.getPanes()) {
            if (tp.getText().equals(name)) {
                return tp;
            }
        }
        return null;
    }

    public SearchPanel getSearchPanel() {
        return searchPanel;
    }

    public TitledPane getExpandedTitledPane() {
        return inspectorAccordion.getExpandedPane();
    }

    /**
     * Returns true if the inspector contains TitledPane corresponds to the input name. False otherwise.
     * 
     * @param name
     * @return boolean
     */
    public boolean containsTitledPane(final String name) {
        if (getTitledPane(name) != null) {
            return true;
        }
        return false;
    }

    /**
     * Uses name as both the pane text and the node id. Panes are appended in call order, so the
     * constructor's call sequence fixes their order in the accordion. The pane is returned so the
     * caller can attach more listeners.
     */
    private TitledPane addTitledPane(final String name, final Node content) {

        final TitledPane tp = SmartTitledPaneBuilder.create().text(name).content(content).build();

        tp.setEventDispatcher(new HierarchyTraversalEventDispatcher(tp) {

            @Override
            protected Event dispatchKeyEvent(final KeyEvent keyEvent, final EventDispatcher dispatcher,
                    final EventDispatchChain tail) {
                // Only a TAB key press whose target is the pane itself is handled, and Shift
                // reverses the direction. When the traversal engine reports the move as consumed,
                // returning null ends dispatch so default traversal doesn't move focus again. Key
                // releases, other keys and events aimed at child nodes all continue down the
                // normal chain.
                boolean consumed = false;
                if (!((Object) keyEvent.getTarget()).equals(tp)) {
                    // do nothing.
                } else {
                    if (!keyEvent.getCode().equals(KeyCode.TAB)
                            || !((Object) keyEvent.getEventType()).equals(KeyEvent.KEY_PRESSED)) {
                        // do nothing
                    } else {
                        consumed = HierarchyTraversalEngine.traverseTitledPane(tp,
                                keyEvent.isShiftDown() ? Direction.PREVIOUS : Direction.NEXT);
                    }
                }
                if (!consumed) {
                    return dispatcher.dispatchEvent(keyEvent, tail);
                }
                return null;
            }
        });

        tp.setId(name);
        tp.getStyleClass().add("info");

        inspectorAccordion.getPanes().add(tp);
        return tp;

    }
}
