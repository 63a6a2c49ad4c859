/*
 * Shows a rounded status bar with the current selection, the current page, a play/pause word and
 * the tool mode, each as a label and value pair of Text nodes. The constructor builds the nodes
 * and, when a Frame is given, listens to the project's selection revision and the frame's tool so
 * the selection and tool-mode texts refresh themselves. setComponent is called once to tie the
 * page text to a root element's last state. The owner calls onLayout with its own size to centre
 * the bar and place the texts; the setters change only text, not position.
 */
package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.SelectionContext;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.ToolItem;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.runtime.ComponentState;
import com.oracle.javafx.authoring.runtime.Element;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

public class MessageBar extends Pane
{
    /**
     * Shown as the selection value when nothing is selected, or when the single selected item
     * reads as Project.
     */
    public static final String NO_SELECTION = "<No Selection>";
    public static final String MULTIPLE_SELECTION = "Multiple Selection";
    public static final String EDIT_MODE = "Edit";
    public static final String INTERACTIVE_MODE = "Interactive";

    public static final String PLAYING = "Playing";
    public static final String PAUSED = "Paused";

    /**
     * Size of the background rectangle; onLayout centres the bar from its bounds and fits the two
     * text rows inside this height.
     */
    private static final int DEFAULT_HEIGHT = 42;
    private static final int DEFAULT_WIDTH = 350;

    private final Frame frame;

    private final Rectangle bg;
    private final Text selectionLabel, currentStateLabel, toolModeLabel;
    private final Text playPause, selection, currentState, toolMode;
    /**
     * Set only by setComponent; once non-null, the page listener is already attached.
     */
    private Element rootElement;

    public MessageBar(Frame frame)
    {
        this.frame = frame;
        getStyleClass().add("tool");
        setId("MessageBar");
        
        bg = new Rectangle(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        bg.setFill(Color.AZURE);
        bg.setArcWidth(12);
        bg.setArcHeight(12);
        bg.setStroke(Color.BLACK);

        selectionLabel = new Text();
        selectionLabel.setId("selectionLabel");
        selectionLabel.setText("Selection: ");
        selectionLabel.setFont(Style.SMALL_FONT);
        
        selection = new Text();
        selection.setId("selection");
        selection.setText(NO_SELECTION);
        selection.setFont(Style.SMALL_BOLD_FONT);

        currentStateLabel = new Text();
        currentStateLabel.setId("currentStateLabel");
        currentStateLabel.setText("Current Page: ");
        currentStateLabel.setFont(Style.SMALL_FONT);

        currentState = new Text();
        currentState.setId("currentState");
        currentState.setFont(Style.SMALL_BOLD_FONT);

        playPause = new Text();
        playPause.setId("playing");
        playPause.setText(PLAYING);
        playPause.setFont(Style.SMALL_BOLD_FONT);

        toolModeLabel = new Text();
        toolModeLabel.setId("toolModeLabel");
        toolModeLabel.setText("Tool Mode: ");
        toolModeLabel.setFont(Style.SMALL_FONT);

        toolMode = new Text();
        toolMode.setId("toolMode");
        toolMode.setText(EDIT_MODE);
        toolMode.setFont(Style.SMALL_BOLD_FONT);
        
        // The background is added first so it is drawn behind every text; clearing first leaves
        // exactly these eight nodes as children.
        getChildren().clear();
                getChildren().addAll(
                    bg,
                    selectionLabel, selection, 
                    currentStateLabel, currentState,
                    playPause, toolModeLabel, toolMode
                );
           
        // Without a frame no listeners are attached, so the selection and tool mode keep their
        // initial texts unless changed through the setters or the returned Text nodes.
        if (frame != null)
        {
            final SelectionContext selectionContext = this.frame.getProject().getSelection();
        
            // Each change of the selection revision re-reads the whole selection array and
            // rewrites the selection text.
            selectionContext.revisionProperty().addListener(new InvalidationListener()
            {
                public void invalidated(Observable valueModel)
                {
                    ComponentReference[] elements = selectionContext.getSelection();
                    updateSelection(elements);
                }
            });
        }
         
        if (frame != null)
        {
            final Frame f = frame;
            // Each tool change maps the frame's current tool to a mode name through
            // updateToolMode.
            frame.toolProperty().addListener(new InvalidationListener()
            {
                @SuppressWarnings({"unchecked"})
                public void invalidated(Observable valueModel)
                {
                    ToolItem newTool = f.getTool();
                    updateToolMode(newTool);
                }
            });
        }
    }

    public Rectangle getBackgroundRectangle()
    {
        return bg;
    }

    public Text getSelection()
    {
        return selection;
    }

    public void setPlayPause(String playPause)
    {
        this.playPause.setText(playPause);
    }

    public Text getPlayPause() {
        return playPause;
    }

    public void setCurrentState(String state)
    {
        currentState.setText(state);
    }

    public Text getCurrentState() {
        return currentState;
    }

    public void setToolMode(String mode)
    {
        toolMode.setText(mode);
    }

    public Text getToolMode()
    {
        return toolMode;
    }

    /**
     * Chooses the text by count: one element shows its child's id if the child is a Node,
     * otherwise its string value; two or more show MULTIPLE_SELECTION; none shows NO_SELECTION.
     * For example, one selected Node with id button1 shows button1, while a single child reading
     * Project falls back to NO_SELECTION.
     */
    private void updateSelection(ComponentReference[] elements)
    {
        String content;
        if (elements.length == 1) {
            content = elements[0].getChildComponent() instanceof Node
                    ? ((Node) elements[0].getChildComponent()).getId()
                    : String.valueOf(elements[0].getChildComponent());
            if ("Project".equals(content))
            {
                content = NO_SELECTION;
            }
        } else if (elements.length > 1) {
            content = MULTIPLE_SELECTION;
        } else {
            content = NO_SELECTION;
        }

        selection.setText(content);
    }

    /**
     * SELECT_TOOL shows Edit and PLAY_TOOL shows Interactive; any other tool shows its string
     * value.
     */
    private void updateToolMode(ToolItem newTool)
    {
        if(newTool.equals(Frame.SELECT_TOOL))
        {
            toolMode.setText(EDIT_MODE);
        }
        else if (newTool.equals(Frame.PLAY_TOOL))
        {
            toolMode.setText(INTERACTIVE_MODE);
        }
        else
        {
            toolMode.setText(String.valueOf(newTool));
        }

    }
    /**
     * Centres the bar in the given area, then places the texts relative to bg in two rows: labels
     * and values on the left, the play state and tool mode right-aligned 8 px from the right edge.
     */
    public void onLayout(double topFrameWidth, double topFrameHeight)
    {
        relocate(
                (topFrameWidth - bg.getBoundsInLocal().getWidth()) / 2,
                (topFrameHeight - bg.getBoundsInLocal().getHeight()) / 2
        );

        // The spare height is split into three equal gaps above, between and below the rows, all
        // sized from selectionLabel's height. With the 42 px background and text 12 px high,
        // vSpacing is (42 - 24) / 3 = 6, so the rows start 6 and 24 px below the top.
        final double hSpacing = 8, vSpacing = (bg.getHeight() - 2 * selectionLabel.getBoundsInLocal().getHeight()) / 3;
        double topLayoutY = bg.getLayoutY() + vSpacing;
        double bottomLayoutY = bg.getLayoutY() + 2 * vSpacing + selectionLabel.getBoundsInLocal().getHeight();
        selectionLabel.relocate(bg.getLayoutX() + hSpacing, topLayoutY);
        // Each value starts where its label's bounds end, so the trailing space in the label text
        // separates them.
        selection.relocate(selectionLabel.getLayoutX() + selectionLabel.getBoundsInLocal().getWidth(), topLayoutY);

        currentStateLabel.relocate(bg.getLayoutX() + hSpacing, bottomLayoutY);
        currentState.relocate( currentStateLabel.getLayoutX() + currentStateLabel.getBoundsInLocal().getWidth(),
                bottomLayoutY);

        playPause.relocate(bg.getLayoutX() + bg.getWidth() - playPause.getBoundsInLocal().getWidth() - hSpacing,
                topLayoutY);

        toolMode.relocate(bg.getLayoutX() + bg.getWidth() - toolMode.getBoundsInLocal().getWidth() - hSpacing,
                bottomLayoutY);
        // Placed after toolMode so the label can end exactly at the value's left edge.
        toolModeLabel.relocate(
                toolMode.getLayoutX() - toolModeLabel.getBoundsInLocal().getWidth(),
                bottomLayoutY);
    }

    /**
     * Ties the page text to the element's component state: the text is filled now and updated on
     * every change of the last state. Only one root element is allowed; a second call throws
     * IllegalStateException and keeps the first binding.
     */
    public void setComponent(Element element)
    {
        if (rootElement == null) {
            rootElement = element;
            final ComponentState componentState = rootElement.getComponentState();
            componentState.lastStateProperty().addListener(new InvalidationListener() {
                public void invalidated(Observable valueModel)
                {
                    setCurrentState(componentState.getLastState());
                }
            });
            currentState.setText(componentState.getLastState());
        } else {
            throw new IllegalStateException("This MessageBar already has a root element");
        }
    }
}
