/*
 * Wraps another slot editor in a row with a CSS button beside it, forwarding value access, updates
 * and refreshes to the wrapped editor. The button state comes from CssUtils.getCssInfo for each
 * property in the sequence. createUpdateCssButton runs from the constructor and again on every
 * refresh, leaving infoCss as the info of the last property. The click handler reads infoCss when
 * pressed, so it opens the rule found by the latest refresh.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.metadata.PropertyMeta;
import com.oracle.javafx.authoring.util.Utils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * An implementation of SlotValueEditor which decorates a basic editor to provide CSS access.
 */
public class CssButtonAddedEditor extends SlotValueEditor
{

    private HBox hbox;
    private Button cssButton = null;
    private SlotValueEditor basicLayoutEditor;
    private Frame frame;
    private CssUtils.CssPropAuthorInfo infoCss = null;

    /**
     * Create the CSS button added editor
     *
     * @param frame the frame
     * @param basicLayoutEditor the basic editor which is decorated with the CSS button
     * @param prop the property
     */
    public CssButtonAddedEditor(final Frame frame, SlotValueEditor basicLayoutEditor, PropertyMeta prop)
    {
        super(frame, prop.getName());
        this.frame = frame;
        this.basicLayoutEditor = basicLayoutEditor;
        // The property sequence must be copied before createUpdateCssButton, which iterates over
        // it.
        this.getPropertySeq().addAll(basicLayoutEditor.getPropertySeq());
        createUpdateCssButton();
        hbox = new HBox();
        hbox.setSpacing(5);
        hbox.setAlignment(Pos.CENTER);
        Node basicLayoutEditorNode;
        // A customizer contributes its compact value preview, allowed to grow, instead of its full
        // node.
        if (basicLayoutEditor instanceof SlotValueCustomizer)
        {
            basicLayoutEditorNode = ((SlotValueCustomizer) basicLayoutEditor).getValuePreview();
            HBox.setHgrow(basicLayoutEditorNode, Priority.ALWAYS);
        } else
        {
            basicLayoutEditorNode = basicLayoutEditor.getNode();
        }
        Utils.makeLayoutStretchable(basicLayoutEditorNode);
        hbox.getChildren().addAll(new Node[]
                {
                    basicLayoutEditorNode, cssButton
                });
    }

    @Override
    public Node getNode()
    {
        // In binding mode the inherited node is shown in place of the CSS row.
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
        createUpdateCssButton();
        basicLayoutEditor.refresh();
    }

    private void createUpdateCssButton()
    {
        // Update the css button.
        boolean multipleOrNull = false;
        int ii = 0;
        for (PropertyMeta propMeta : this.getPropertySeq())
        {
            Object inst = propMeta.getInstance();
            CssUtils.CssPropAuthorInfo newInfo = CssUtils.getCssInfo(inst, propMeta.getModelProperty());
            if (newInfo == null)
            {
                multipleOrNull = true;
            }
            // The first property, and every property after a null info or a mismatch, skip the
            // comparison; once multipleOrNull is set it stays true, so when the comparison does
            // run, infoCss holds the previous, non-null info.
            if (ii == 0 || multipleOrNull)
            {
                // No need to compare
            } else
            {
                // A later property whose main URL is null, or differs from the previous
                // property's, sets multipleOrNull.
                if (newInfo.getMainUrl() == null || newInfo.getMainUrl() != infoCss.getMainUrl())
                {
                    // When multiple elements are selected in the stage editor,
                    // they must all have the same cssInfo. If not, disable the CSS
                    // button
                    // by specifying 'multipleOrNull'
                    multipleOrNull = true;
                }
            }
            infoCss = newInfo;
            ii++;
        }

        // The button is created once; later calls only change its disabled state.
        if (cssButton == null)
        {
            cssButton = new Button("CSS");
            cssButton.setMinWidth(Double.NEGATIVE_INFINITY);
            cssButton.setOnAction(new EventHandler<ActionEvent>()
            {
                @Override
                public void handle(ActionEvent event)
                {
                    CssUtils.editCssRule(frame, infoCss);
                }
            });

        }
        // Disabled when the last info is inline or the selection was mixed or lacked info: two
        // properties with the same main URL and non-inline info leave it enabled, while one with
        // no info disables it.
        cssButton.setDisable((infoCss != null && infoCss.isInline()) || multipleOrNull);
    }
}
