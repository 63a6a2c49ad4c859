/*
 * Runs an inline text edit on a canvas component. startInlineEdit asks the component definition
 * for the object to edit and for the node that gives the editor bounds. It then builds a text
 * field, or for TextArea components a text area, filled with the target's current text and styled
 * after its font and alignment. The returned InlineEditComponent is held by the caller and passed
 * to stopInlineEdit, which writes the edited text into the model inside one transaction. The
 * static helpers choose the written property: promptText for a ComboBox, text otherwise.
 */
package com.oracle.javafx.authoring.dictionary;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.SmartTextAreaInlineBuilder;
import com.oracle.javafx.authoring.controls.SmartTextFieldInlineBuilder;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ModelProperty;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class InlineEditController {

    /**
     * Used only in stopInlineEdit, to reach the project's transaction manager.
     */
    private final Frame frame;

    public InlineEditController(Frame frame) {
        this.frame = frame;
    }

    /**
     * The name matches what getText reads: anything that is not a ComboBox, including null, yields
     * text.
     */
    public static String getInlineEditablePropertyName(Object obj) {
        String propertyName = "text";
        if (obj instanceof ComboBox) {
            propertyName = "promptText";
        }
        return propertyName;
    }

    /**
     * Resolves the target from the definition and the mouse event first, so callers get the same
     * property name startInlineEdit would edit for that click.
     */
    public static String getInlineEditablePropertyName(ComponentDefinition definition, ComponentPath componentPath,
            MouseEvent mouseEvent) {
        Object component = componentPath.getTargetChild();
        Object inlineEditableTarget = definition.getInlineEditableTarget(component, mouseEvent);
        return getInlineEditablePropertyName(inlineEditableTarget);
    }

    /**
     * Creates a text editor for the inline editable target of the component,
     * styled after the target's font and alignment. Returns null when the
     * component has no inline editable target.
     */
    public InlineEditComponent startInlineEdit(ComponentDefinition definition,
            ComponentPath componentPath, MouseEvent mouseEvent) {

        // Look for a component to receive the initial mouse click
        Object component = componentPath.getTargetChild();
        Object inlineEditableTarget = definition.getInlineEditableTarget(component, mouseEvent);
        if (inlineEditableTarget == null) {
            return null;
        }
        Node inlineEditorBounds = definition.getInlineEditorBounds(component, mouseEvent);
        // The asserts name the five target kinds that getText and setText recognise; getText
        // returns null for any other type.
        assert inlineEditorBounds != null;
        assert inlineEditableTarget instanceof Labeled || inlineEditableTarget instanceof ComboBox
                || inlineEditableTarget instanceof Text || inlineEditableTarget instanceof TextInputControl
                || inlineEditableTarget instanceof Tab;

        String text = getText(inlineEditableTarget);
        TextInputControl textInputControl;
        // This casts the component, not the target, to TextArea, so it relies on the definition's
        // instance class matching the component.
        if (definition.getInstanceClass().equals(TextArea.class)) {
            textInputControl =
                    SmartTextAreaInlineBuilder.create()
                    .text(text)
                    .wrapText(((TextArea) component).isWrapText())
                    .build();
        } else {
            textInputControl = SmartTextFieldInlineBuilder.create()
                    .text(text)
                    .build();
        }
        textInputControl.getStylesheets().add(CssUtils.CONTENT_VIEW_CSS);

        textInputControl.getStyleClass().add("inline-editor");
        // Builds one inline CSS string. For example, family System at size 13.0 with weight BOLD
        // gives -fx-font-family: "System";-fx-font-size: 13.0;-fx-font-weight: BOLD; and it is
        // applied only if non-empty.
        String textInputControlStyle = "";
        Font font = getFont(inlineEditableTarget);
        if (font != null) {
            textInputControlStyle = textInputControlStyle + "-fx-font-family: \"" + font.getFamily() + "\";";
            textInputControlStyle = textInputControlStyle + "-fx-font-size: " + font.getSize() + ";";
            String fontWeight = getCssFontWeight(font);
            if (fontWeight != null) {
                textInputControlStyle = textInputControlStyle + "-fx-font-weight: " + fontWeight + ";";
            }
        }

        // Only Labeled and TextField targets give an alignment; Pos prints as its enum name, such
        // as CENTER_LEFT.
        Pos alignment = getAlignment(inlineEditableTarget);
        if (alignment != null) {
            textInputControlStyle = textInputControlStyle + "-fx-alignment: " + alignment + ";";
        }

        if (!textInputControlStyle.isEmpty()) {
            textInputControl.setStyle(textInputControlStyle);
        }
        return new InlineEditComponent(componentPath, inlineEditableTarget, textInputControl, inlineEditorBounds);
    }

    public void stopInlineEdit(InlineEditComponent inlineEditComponent) {
        // writes the edited text back to the target in a transaction
        Object target = inlineEditComponent.getInlineEditableTarget();
        TextInputControl textInputControl = inlineEditComponent.getTextInputControl();
        // Each stop creates its own transaction, makes one property write and closes it.
        Transaction trans = frame.getProject().getTransactionManager().create("transaction.change.text");
        setText(target, textInputControl.getText(), trans);
        trans.close();
    }

    /**
     * Checks types in a fixed order and returns null for any type not listed.
     */
    private String getText(Object obj) {
        String text = null;
        if (obj instanceof Labeled) {
            text = ((Labeled) obj).getText();
        } else if (obj instanceof ComboBox) {
            text = ((ComboBox<?>) obj).getPromptText();
        } else if (obj instanceof Text) {
            text = ((Text) obj).getText();
        } else if (obj instanceof TextInputControl) {
            text = ((TextInputControl) obj).getText();
        } else if (obj instanceof Tab) {
            text = ((Tab) obj).getText();
        }
        return text;
    }

    private void setText(Object obj, String text, Transaction t) {
        String propertyName = getInlineEditablePropertyName(obj);
        Element element;
        if (obj instanceof Labeled) {
            element = Element.forNode((Labeled) obj);
        } else if (obj instanceof ComboBox) {
            element = Element.forNode((ComboBox<?>) obj);
        } else if (obj instanceof Text) {
            element = Element.forNode((Text) obj);
        } else if (obj instanceof TextInputControl) {
            element = Element.forNode((TextInputControl) obj);
        } else if (obj instanceof Tab) {
            // A Tab is not a Node, so its element is found through its TabPane, while the property
            // written still belongs to the Tab itself.
            element = Element.forNode(((Tab) obj).getTabPane());
        } else {
            element = null;
        }
        assert element != null;
        t.setPropertyIfDifferent(element, obj, ModelProperty.of(Prop.of(obj, propertyName)), text);
    }

    private Pos getAlignment(Object obj) {
        Pos alignment = null;
        if (obj instanceof Labeled) {
            alignment = ((Labeled) obj).getAlignment();
        } else if (obj instanceof TextField) {
            alignment = ((TextField) obj).getAlignment();
        }
        return alignment;
    }

    /**
     * Only Labeled and Text give a font; TextInputControl and Tab reach the empty branch and
     * return null, so their editor gets no font style.
     */
    private Font getFont(Object obj) {
        Font font = null;
        if (obj instanceof Labeled) {
            font = ((Labeled) obj).getFont();
        } else if (obj instanceof Text) {
            font = ((Text) obj).getFont();
        } else if (obj instanceof TextInputControl || obj instanceof Tab) {
        }
        return font;
    }

    /**
     * Returns the text paint of a Labeled or Text and null for every other type.
     */
    private Paint getTextFill(Object obj) {
        Paint textFill = null;
        if (obj instanceof Labeled) {
            textFill = ((Labeled) obj).getTextFill();
        } else if (obj instanceof Text) {
            textFill = ((Text) obj).getFill();
        } else if (obj instanceof TextInputControl || obj instanceof Tab) {
        }
        return textFill;
    }

    /**
     * Upper-cases the style name, then tries an exact FontPosture name. Otherwise it takes the
     * first constant in declaration order whose name appears in the style, so "Bold Italic" gives
     * ITALIC. It returns null when none matches.
     */
    private String getCssFontStyle(Font font) {
        String result = null;
        String style = font.getStyle().toUpperCase();
        FontPosture posture = FontPosture.findByName(style);
        if (posture == null) {
            for (FontPosture p : FontPosture.values()) {
                if (style.toUpperCase().contains(p.name())) {
                    result = p.name();
                    return result;
                }
            }
        } else {
            result = posture.name();
        }
        return result;

    }

    /**
     * Same matching as getCssFontStyle, but over FontWeight: "Bold Italic" fails the exact lookup,
     * and the scan returns BOLD as the first weight name it contains. A style such as "Regular"
     * yields null, so no weight is written.
     */
    private String getCssFontWeight(Font font) {
        String result = null;
        String style = font.getStyle().toUpperCase();
        FontWeight weight = FontWeight.findByName(style);
        if (weight == null) {
            for (FontWeight w : FontWeight.values()) {
                if (style.toUpperCase().contains(w.name())) {
                    result = w.name();
                    return result;
                }
            }
        } else {
            result = weight.name();
        }
        return result;

    }
}
