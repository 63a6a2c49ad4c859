/*
 * A Popup that wraps content made by a Callable in a themed background StackPane and shows it just
 * below an anchor node. Callers set the content maker and the anchor, then call doShow, which does
 * nothing while no anchor is set. Auto-hide closes it on outside clicks, and a press directly on
 * the background pane closes it too.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.util.Utils;

import java.util.concurrent.Callable;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Popup;
import javafx.stage.Window;

public class DropDownPopup extends Popup
{

    private Node anchor; // The popup appears below the anchor node

    private double popupX;
    private double popupY;
    private Callable<Node> contentMaker;
    private StackPane backgroundPopup;

    private final int xOffset;
    private final int yOffset;

    public DropDownPopup()
    {
        // Default offsets shift the popup 40 pixels left and 1 pixel up from its base position.
        this(40,1);
    }
    
    public DropDownPopup(int xOffset, int yOffset)
    {
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        
        setAutoHide(true);
        setAutoFix(true);
        
        // A mouse press on the background StackPane of the popup content
        // hides the popup.
        addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>()
        {

            @Override
            public void handle(MouseEvent event)
            {
                // Only presses whose target is the background pane itself count, so clicks inside
                // the content leave the popup open.
                if (event.getTarget().equals(backgroundPopup))
                {
                    if (isShowing())
                    {
                        hide();
                    }
                }
            }
        });
    }

    private Node getAnchor()
    {
        return anchor;
    }

    public void setContentMaker(Callable<Node> contentMaker)
    {
        setContentMaker(contentMaker, "popup-background");
    }
    
    public void setContentMaker(Callable<Node> contentMaker, String styleclass)
    {
        try
        {
            // A null maker leaves the current content in place.
            if (contentMaker == null)
            {
                return;
            }
            this.contentMaker = contentMaker;
            // The old content is cleared before the maker runs, so if call throws, the popup is
            // left empty and the exception is only logged.
            this.getContent().clear();

            Node content = contentMaker.call();
            backgroundPopup = new StackPane();
            backgroundPopup.getStylesheets().addAll(CssUtils.THEME_CSS, CssUtils.INSPECTOR_CSS, CssUtils.POPUP_CSS);
            backgroundPopup.getStyleClass().add("SCENE_BUILDER_THEME");
            CssUtils.workaroundForRT23223(backgroundPopup);

            backgroundPopup.getStyleClass().add(styleclass);
            backgroundPopup.getChildren().add(content);
            this.getContent().add(backgroundPopup);
        } catch (Exception ex)
        {
            Utils.println("DropDownPopup.setContentMaker", ex);
        }
    }

    public void setAnchor(Node anchor)
    {
        this.anchor = anchor;
    }

    public void doShow()
    {
        if (getAnchor() == null)
        {
            return;
        }

        // The popup is shown over the window of the anchor's scene.
        Window window = getAnchor().getScene().getWindow();

        try
        {
            // With default offsets, an anchor at screen (100, 200) and 20 pixels high gives x =
            // 100 - 2 - 40 = 58 and y = 200 + 20 + 3 - 1 = 222.
            popupX = Utils.localToScreen(getAnchor()).getX() - 2; // Pixels
            popupY = Utils.localToScreen(getAnchor()).getY() + getAnchor().getLayoutBounds().getHeight() + 3; // Pixels

            popupX -= xOffset;
            popupY -= yOffset;

            // Show the DropDownPopup
            show(window, popupX, popupY);
        } catch (Exception ex)
        {
            Utils.println("DropDownPopup.show", ex);
        }
    }
}
