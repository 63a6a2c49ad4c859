/*
 * Edits a Font-valued slot through a FontChooserPane and shows family, size and style as preview
 * text. Each font picked in the pane is stored, written to the model in a transaction and shown in
 * the preview. setValue updates the preview and, once it exists, the pane.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.choosers.FontChooserPane;
import com.oracle.javafx.authoring.util.Utils;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.text.Font;

public class FontCustomizer extends SlotValueCustomizer
{

    private FontChooserPane fcp;
    private Font font;

    public FontCustomizer(Frame frame, String slotName)
    {
        super(frame, slotName);
    }

    @Override
    protected Node createContent()
    {
        updatePreview();

        // The pane starts from the current font, which may be null.
        fcp = new FontChooserPane(font);
        fcp.fontProperty.addListener(new ChangeListener<Font>()
        {
            @Override
            public void changed(ObservableValue<? extends Font> observable, Font oldValue, Font newValue)
            {
                font = newValue;
                setModelValue(newValue, true);
                updatePreview();
            }
        });

        return fcp;
    }

    @Override
    public void setValue(Object value)
    {
        // Null and the same Font object already held are ignored.
        if (value == null || value == font)
        {
            return;
        }

        // Update preview.
        if (isUndeterminate(value))
        {
            setUndeterminate(true);
            font = null;
        } else
        {
            setUndeterminate(false);
            assert value instanceof Font;
            font = (Font) value;
        }
        updatePreview();

        // Update editor.
        if (fcp != null)
        {
            fcp.setFont(font);
        }
    }

    private void updatePreview()
    {
        String previewStr;
        if (isUndeterminate())
        {
            previewStr = "-";
        } else if (font == null)
        {
            previewStr = "";
        } else
        {
            String size = Utils.valueAsString(font.getSize());
            // The style is appended only when the font name differs from the family and the style
            // is not Regular: family Arial, name Arial Bold, style Bold at a size that
            // Utils.valueAsString writes as 12 gives Arial 12px (Bold).
            previewStr = font.getFamily() + " " + size + "px"
                    + (font.getName().equals(font.getFamily()) || "Regular".equals(font.getStyle()) ? "" : " (" + font.getStyle() + ")");
        }
        setPreviewString(previewStr);
    }

    @Override
    public Object getValue()
    {
        return font;
    }

    @Override
    public Class<?> getValueType()
    {
        return Font.class;
    }
}
