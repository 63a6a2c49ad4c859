/*
 * Shows one Element as a row of the layer tree. The row is a background rectangle that takes the
 * mouse input and shows the hover and selection colours. Mouse releases, drags and moves are
 * handed to the panel's selection and to the drag support, and drop-target callbacks are delegated
 * to a DropTargetHandler. A listener on the project's transactions refreshes the owning panel's
 * child list when children are added, removed or reparented, and refreshes the title when the
 * element's id changes. The owning ElementNodePanel is set after construction and is used by the
 * click, release and listener paths.
 */
package com.oracle.javafx.authoring.layer;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.controls.NodeModel;
import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.model.transactions.AbstractAction;
import com.oracle.javafx.authoring.model.transactions.AddElementChildAction;
import com.oracle.javafx.authoring.model.transactions.RemoveElementChildAction;
import com.oracle.javafx.authoring.model.transactions.ReparentElementChildAction;
import com.oracle.javafx.authoring.model.transactions.SetPropertyAction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

public class ElementNode extends Pane implements NodeModel.DropTarget
{
    /**
     * Transfer type of a drag that carries an array of tree elements; DropTargetHandler compares
     * against it.
     */
    public static final String MIME_TYPE = "application/elementNode";

    /**
     * Row height; DropTargetHandler uses its half and its quarter to place the drop indicator and
     * to split the row into zones.
     */
    public static final double HEIGHT = 19.0;

    private final Frame frame;
    protected final Element element;
    protected ElementNodePanel elementNodePanel;

    // height = 19.0
    protected final Rectangle background;
    protected final Text title;

    private static final Color MOUSE_OVER_BG = Style.COLOR_60;
    private static final Color SELECTED_BG = Style.ACCENT_COLOR_DARK;
    private static final Color NORMAL_BG = Color.TRANSPARENT;

    private boolean selected = false;


    public ElementNode(Frame frame, Element element)
    {
        this.frame = frame;
        this.element = element;

        background = createBackground();
        // Shifting up by 10 makes the 19-high background span −10 to 9 around the row's origin,
        // which the ±HEIGHT/2 offsets in DropTargetHandler rely on.
        background.setLayoutY(-10);

        title = new Text(element.getId());
        title.setFill(Color.WHITE);
        // Mouse-transparent, so clicks on the text reach the background handlers.
        title.setMouseTransparent(true);

        getChildren().add(background);

        setId(element.getId() + "[ElementNode]");
        setHeight(HEIGHT);
        Utils.setBlocksMouse(this, true);

        // The handler reads element and frame, which must therefore be assigned first;
        // elementNodePanel is still null here and is read only on later events.
        dropTargetHandler = new DropTargetHandler(this);
        frame.getProject().getTransactionManager().addObjectListener(elementListener);
    }

    public Element getElement()
    {
        return element;
    }


    public ElementNodePanel getElementNodePanel()
    {
        return elementNodePanel;
    }


    public Frame getFrame()
    {
        return frame;
    }


    public ElementNode createChildNode(Element element)
    {
        return new ElementNode(frame, element);
    }


    public void setElementNodePanel(ElementNodePanel elementNodePanel)
    {
        this.elementNodePanel = elementNodePanel;
    }


    public Rectangle getBackgroundRectangle()
    {
        return background;
    }


    /**
     * Stores the flag that the hover handlers check, so hovering does not overwrite the selection
     * fill.
     */
    public void select(boolean select)
    {
        selected = select;

        if (selected)
            background.setFill(Style.SELECTION_COLOR);
        else
            background.setFill(NORMAL_BG);
    }


    public boolean isSelected()
    {
        return selected;
    }

    void parentPanelUpdated(ElementNodePanel oldParent)
    {
        // noop
    }

    /**
     * Reacts to project transactions; the element parameter shadows the field, so the field is
     * named through ElementNode.this where it is meant.
     */
    private final ObjectListener elementListener = new ObjectListener()
    {
        @Override
        public void change(AbstractAction action,
                           ObjectListener.ActionType type,
                           Object object,
                           Prop property,
                           Element element)
        {
            if (action instanceof AddElementChildAction
                || action instanceof RemoveElementChildAction)
            {
                // Only this row's own additions and removals matter; other rows handle theirs.
                if (ElementNode.this.element == element)
                    ElementNode.this.elementNodePanel.updateContainedList();
            } else if (action instanceof ReparentElementChildAction)
            {
                ReparentElementChildAction reparentElementChildAction
                        = (ReparentElementChildAction) action;

                // A reparent changes two containers, so the list is refreshed when the reported
                // element is either the old or the new parent.
                if ((reparentElementChildAction.getNewParent() == element)
                    || (reparentElementChildAction.getOldParent() == element))
                    elementNodePanel.updateContainedList();
            } else if (action instanceof SetPropertyAction)
            {
                if (ElementNode.this.element == element)
                {
                    Prop idProp = Prop.of(Node.class, "id");
                    if (idProp.equals(property))
                    {
                        // The id drives both the visible title and the node id, keeping the same
                        // suffix as the constructor.
                        title.setText(element.getId());
                        setId(element.getId() + "[ElementNode]");
                    }
                }
            }
        }


        @Override
        public void unknownChangesStarting(Project project)
        {
        }


        @Override
        public void unknownChanges(Project project)
        {
            onUnknownChanges();
        }
    };


    private Rectangle createBackground()
    {
        final Rectangle bg = new Rectangle();

        bg.setHeight(HEIGHT);
        bg.setFill(NORMAL_BG);
        bg.setStrokeWidth(1.4f);
        bg.setSmooth(true);

        bg.setOnMouseEntered(new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent e)
            {
                // Hover colouring applies only when no button is down, so a drag passing over rows
                // does not recolour them.
                if (! e.getButton().equals(MouseButton.NONE))
                    return;

                if (! selected)
                    bg.setFill(MOUSE_OVER_BG);
            }
        });

        bg.setOnMouseExited(new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent e)
            {
                if (! selected)
                    bg.setFill(NORMAL_BG);
            }
        });

        bg.setOnMouseClicked(new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent me)
            {
                // A double-click opens or closes the child list, and only for elements that have
                // children.
                if (me.getClickCount() == 2)
                {
                    // if no children, then double-click does nothing
                    if (element.getContained().size() > 0)
                        showChildren(!elementNodePanel.isOpened());
                }
            }
        });

        bg.setOnMouseReleased(new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent me)
            {
                if (me.getButton().equals(MouseButton.PRIMARY))
                {
                    // Selection is updated before the drag support sees the release.
                    ElementNodeSelection.getSelection(frame, elementNodePanel.getGlobalID()).
                            pressed(element, me);

                    ElementNodeDragSupport.getCurrentElementDragSupport(ElementNode.this, me).
                            handleMouseRelease(me);
                }
            }
        });

        bg.setOnMouseDragged(new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent me)
            {
                ElementNodeDragSupport.getCurrentElementDragSupport(ElementNode.this, me).
                        handleMouseDrag(me);
            }
        });

        bg.setOnMouseMoved(new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent me)
            {
                ElementNodeDragSupport.getCurrentElementDragSupport(ElementNode.this, me).
                        handleMouseMove(me);
            }
        });

        return bg;
    }


    protected void onUnknownChanges()
    {
        // do nothing
    }


    /**
     * Opens or closes only when the requested state differs, then returns the state the panel
     * ended in.
     */
    protected boolean showChildren(boolean show)
    {
        if (show != elementNodePanel.isOpened())
        {
            elementNodePanel.open(show);
        }

        return elementNodePanel.isOpened();
    }


    /**
     * Each drop-target callback is passed straight to the handler, which holds the drop placement
     * for this row.
     */
    @Override
    public boolean drag(MouseEvent e, NodeModel.DragContext context)
    {
        return dropTargetHandler.drag(e, context);
    }

    @Override
    public void drop(MouseEvent e,
                     double deltaX, double deltaY,
                     NodeModel.DragContext context)
    {
        dropTargetHandler.drop(e, deltaX, deltaY, context);
    }

    @Override
    public boolean enter(MouseEvent e, NodeModel.DragContext context)
    {
        return dropTargetHandler.enter(e, context);
    }

    @Override
    public void exit(MouseEvent e, NodeModel.DragContext context)
    {
        dropTargetHandler.exit(e, context);
    }


    private final DropTargetHandler dropTargetHandler;
}
