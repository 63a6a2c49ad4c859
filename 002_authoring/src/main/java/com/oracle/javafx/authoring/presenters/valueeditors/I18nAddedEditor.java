/*
 * Wraps a SlotValueStringEditor in a row with a cog MenuButton that fades in while the mouse is
 * over the row and offers one item to switch i18n on or off. Switching on puts the wrapped editor
 * into i18n mode, places a percent label before it and sets its value to a percent sign plus a
 * placeholder key; switching off sets an empty string. refresh reads the model property type to
 * pick the mode. Value access, updates and refreshes go to the wrapped editor.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.metadata.PropertyMeta;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.util.Utils;

import javafx.animation.FadeTransition;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuButtonBuilder;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageViewBuilder;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

public class I18nAddedEditor extends SlotValueEditor
{

    private HBox hbox;
    private MenuButton i18nMenuButton;
    private final MenuItem i18nOnMenuItem = new MenuItem(Utils.getI18N().getString("side.i18n.on"));
    private final MenuItem i18nOffMenuItem = new MenuItem(Utils.getI18N().getString("side.i18n.off"));
    /**
     * Typed as the string editor because i18n mode is set on it directly; the constructor asserts
     * that the wrapped editor is one.
     */
    private SlotValueStringEditor basicLayoutEditor;
    private PropertyMeta prop;
    private static final Image cogLo = Utils.getImage(com.oracle.javafx.authoring.Frame.class, "images/ui/inspector-bindings-button-lo.png");
    private static final Image cogHi = Utils.getImage(com.oracle.javafx.authoring.Frame.class, "images/ui/inspector-bindings-button-hi.png");
    /**
     * One transition serves every fade, so a new fade can stop the one in progress.
     */
    FadeTransition fadeTransition;

    public I18nAddedEditor(Frame frame, SlotValueEditor basicLayoutEditor, PropertyMeta prop)
    {
        super(frame, prop.getName());
        assert basicLayoutEditor instanceof SlotValueStringEditor;
        this.basicLayoutEditor = (SlotValueStringEditor) basicLayoutEditor;
        this.prop = prop;
        // The row must exist before createI18nMenuButton, whose refresh call rebuilds the row's
        // children.
        hbox = new HBox(5);
        hbox.setAlignment(Pos.CENTER);
        Node basicLayoutEditorNode = basicLayoutEditor.getNode();
        // A zero preferred width lets the wrapped control shrink and take only the space the row
        // gives it.
        if (basicLayoutEditorNode instanceof Control)
        {
            ((Control) basicLayoutEditorNode).setPrefWidth(0.0);
        }
        Utils.makeLayoutStretchable(basicLayoutEditorNode);

        // The 'fade in' graphic that enables i18n
        createI18nMenuButton();

        this.getPropertySeq().addAll(basicLayoutEditor.getPropertySeq());

        // Either the 'i18n' : off menu item is clicked to deactivate i18n or the
        // 'i18n' : on menu item is clicked to activate i18n
        i18nOnMenuItem.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent e)
            {
                // Switching on first makes the menu offer the off item, then writes the
                // placeholder key with its percent prefix and calls updateValue on the wrapped
                // editor.
                i18nModeOn(true, i18nOffMenuItem);
                setValue("%" + Utils.getI18N().getString("side.i18n.dummykey"));
                updateValue();
            }
        });
        i18nOffMenuItem.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent e)
            {
                i18nModeOn(false, i18nOnMenuItem);
                setValue("");
                updateValue();
            }
        });

        // Unless its menu is showing, the i18n MenuButton fades in when the mouse enters the hbox
        // and fades out when the mouse exits the hbox
        hbox.setOnMouseEntered(new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent event)
            {
                // While the menu is open the button keeps its opacity; the showing listener below
                // fades it out once the menu closes.
                if (!i18nMenuButton.isShowing())
                {
                    fadeMenuButtonTo(1.0);
                }
            }
        });

        hbox.setOnMouseExited(new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent event)
            {
                if (!i18nMenuButton.isShowing())
                {
                    fadeMenuButtonTo(0.0);
                }
            }
        });
        i18nMenuButton.setOnMouseEntered(new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent event)
            {
                // Hovering the button itself swaps in the highlighted cog image; leaving restores
                // the plain one.
                i18nMenuButton.setGraphic(ImageViewBuilder.create().image(cogHi).build());
            }
        });
        i18nMenuButton.setOnMouseExited(new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent event)
            {
                i18nMenuButton.setGraphic(ImageViewBuilder.create().image(cogLo).build());
            }
        });
        i18nMenuButton.showingProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldVal, Boolean newVal)
            {
                // After the menu closes the button fades out unless the row has focus.
                if (newVal == false && !hbox.isFocused())
                {
                    fadeMenuButtonTo(0.0);
                }
            }
        });
    }

    private void fadeMenuButtonTo(double toValue)
    {
        // Stopping first and starting from the present opacity lets a fade reverse midway; each
        // fade lasts 500 ms whatever the distance, so going from 0.4 back to 0.0 still takes 500
        // ms.
        fadeTransition.stop();
        fadeTransition.setFromValue(i18nMenuButton.getOpacity());
        fadeTransition.setToValue(toValue);
        fadeTransition.play();
    }

    @Override
    public Node getNode()
    {
        if (isBindingMode())
        {
            return super.getNode();
        } else
        {
            return hbox;
        }
    }

    @Override
    public Object getValue()
    {
        return basicLayoutEditor.getValue();
    }

    @Override
    public void setValue(Object value)
    {
        basicLayoutEditor.setValue(value);
    }

    @Override
    public void updateValue()
    {
        basicLayoutEditor.updateValue();
    }

    @Override
    public Class<?> getValueType()
    {
        return Double.class;
    }

    @Override
    public void refresh()
    {
        // The mode follows the model: an I18N property type turns i18n on, and any other type
        // turns it off.
        ModelProperty.ModelPropertyType type = prop.getModelProperty().getModelPropertyType(prop.getInstance());
        if (type == ModelProperty.ModelPropertyType.I18N)
        {
            i18nModeOn(true, i18nOffMenuItem);
        } else
        {
            i18nModeOn(false, i18nOnMenuItem);
        }
        basicLayoutEditor.refresh();
    }

    private Label getPercentLabel()
    {
        return new Label("%");
    }

    /**
     * Switches the editor into or out of i18n mode.
     *
     * @param modeOn whether i18n mode is on
     * @param menuItem the single item offered by the i18n MenuButton
     */
    private void i18nModeOn(boolean modeOn, MenuItem menuItem)
    {
        // The menu holds just the item that leaves the current mode.
        i18nMenuButton.getItems().setAll(new MenuItem[]
                {
                    menuItem
                });
        if (modeOn)
        {
            basicLayoutEditor.setI18nMode(true);
            // setAll replaces the row contents, so repeated switches do not pile up nodes; a new
            // percent label is made each time.
            hbox.getChildren().setAll(new Node[]
                    {
                        getPercentLabel(), basicLayoutEditor.getNode(), i18nMenuButton
                    });
        } else
        {
            basicLayoutEditor.setI18nMode(false);
            hbox.getChildren().setAll(new Node[]
                    {
                        basicLayoutEditor.getNode(), i18nMenuButton
                    });
        }
    }

    /**
     * Create the i18n MenuButton, it either offers the possibility to i18n or to revert to a simple
     * string
     */
    private void createI18nMenuButton()
    {
        i18nMenuButton = MenuButtonBuilder.create().build();
        // Starts 5 pixels wide and fully transparent, so it takes little room and stays invisible
        // until hovered.
        i18nMenuButton.setPrefWidth(5);
        i18nMenuButton.setMinWidth(5);
        i18nMenuButton.setOpacity(0.0);
        i18nMenuButton.setGraphic(ImageViewBuilder.create().image(cogLo).build());
        i18nMenuButton.getStyleClass().addAll(new String[]
                {
                    "cog-button"
                });

        fadeTransition = new FadeTransition(Duration.millis(500), i18nMenuButton);
        // refresh sets the first mode and row here, so prop, the wrapped editor and hbox must
        // already be assigned, as the constructor does before calling this.
        refresh();
    }
}
