/*
 * Edits a solid Color through a saturation/brightness picker, RGB, opacity and HSB
 * slider-plus-text editors, and a web text field. Each control reports to update(type, isLive),
 * which builds a Color from the group of controls that changed and passes it to setPaint. setPaint
 * always writes livePaintProperty, writes paintProperty only for settled (non-live) changes, and
 * then pushes the color back into every control. The updating flag stops those pushes from
 * re-entering update. The inited flag keeps setPaint inert until construction is finished. A Paint
 * that is not a Color becomes black in the constructor and is ignored by setPaint.
 */
package com.oracle.javafx.authoring.choosers;

import com.oracle.javafx.authoring.controls.SmartTextField;
import com.oracle.javafx.authoring.util.Utils;
import com.sun.javafx.beans.annotations.NonNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.RowConstraintsBuilder;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

public class PaintChooserPane extends EditorPane {

    // live value
    public ObjectProperty<Paint> livePaintProperty = new SimpleObjectProperty<Paint>(Color.BLACK);
    // settled value
    public ObjectProperty<Paint> paintProperty = new SimpleObjectProperty<Paint>(Color.BLACK);

    private final SBColorPicker colorPicker;
    private final DoubleValueEditor redEditor;
    private final DoubleValueEditor greenEditor;
    private final DoubleValueEditor blueEditor;
    private final DoubleValueEditor opacityEditor;
    private final DoubleValueEditor hueEditor;
    private final DoubleValueEditor saturationEditor;
    private final DoubleValueEditor brightnessEditor;
    private final TextField webEditor;

    /**
     * The last color applied by setPaint; the web field goes back to it when its text cannot be
     * parsed.
     */
    private Color currentColor;

    /**
     * Set by setPaint while it writes every control, so the callbacks those writes trigger return
     * at once from update().
     */
    private boolean updating = false;

    /**
     * Stays false until every editor exists, because the picker's setColor override calls
     * setPaint, which would otherwise reach editors not yet built.
     */
    private boolean inited = false;

    // names of the public static Color constants, sorted
    private static final List<String> colorNames = new ArrayList<String>();
    static {
        // touch Color before reflecting over its fields
        Color.web("white", 1.0);
        // Keeps only public static fields of type Color, such as RED or TRANSPARENT. After
        // sorting, the first name alphabetically wins when two constants share a value: AQUA is
        // chosen over CYAN.
        for (Field field : Color.class.getDeclaredFields()) {
            final int modifier = field.getModifiers();
            if (Modifier.isStatic(modifier) && Modifier.isPublic(modifier) && field.getType().equals(Color.class)) {
                colorNames.add(field.getName());
            }
        }
        Collections.sort(colorNames);
    }

    public PaintChooserPane(@NonNull Paint initPaint) {
        super(-1, -1, -1);

        // A gradient or any other non-Color paint starts the editor at black.
        currentColor = initPaint instanceof Color ? (Color)(initPaint) : Color.BLACK;
        livePaintProperty.setValue(currentColor);
        paintProperty.setValue(currentColor);

        // Picker changes are treated as live. During construction inited is still false, and
        // during setPaint updating is true, so in both cases the forwarded call returns without
        // effect.
        colorPicker = new SBColorPicker(currentColor) {
            @Override public void setColor(Color color) {
                super.setColor(color);
                setPaint(color, false);
            }
        };
        // Adds a new row at the bottom of the grid for the picker alone; it spans every column and
        // is centered.
        int rowInd = getRowConstraints().size();
        RowConstraints row = RowConstraintsBuilder.create().build();
        getRowConstraints().add(row);
        colorPicker.setMinSize(0, 0);
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the picker never grows beyond its
        // preferred size.
        colorPicker.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        add(colorPicker, 0, rowInd);
        GridPane.setColumnSpan(colorPicker, Integer.MAX_VALUE);
        GridPane.setHalignment(colorPicker, HPos.CENTER);

        redEditor = new DoubleValueEditor(currentColor.getRed());
        redEditor.getTextField().setId("paintChooserRedTextField");
        redEditor.getSlider().setId("paintChooserRedSlider");
        followDoubleValueEditor(redEditor, new EditorPane.Callback() {
            @Override
            public void change(double newValue, boolean isLive) {
                // Type 0 rebuilds the color from the red, green, blue and opacity editors.
                update(0, isLive);
            }
        });

        addEditingLine(Utils.getI18N().getString("paintchooser.red"),
                redEditor.getSlider(), redEditor.getTextField());

        greenEditor = new DoubleValueEditor(currentColor.getGreen());
        greenEditor.getTextField().setId("paintChooserGreenTextField");
        greenEditor.getSlider().setId("paintChooserGreenSlider");
        followDoubleValueEditor(greenEditor, new EditorPane.Callback() {
            @Override
            public void change(double newValue, boolean isLive) {
                update(0, isLive);
            }
        });

        addEditingLine(Utils.getI18N().getString("paintchooser.green"),
                greenEditor.getSlider(), greenEditor.getTextField());

        blueEditor = new DoubleValueEditor(currentColor.getBlue());
        blueEditor.getTextField().setId("paintChooserBlueTextField");
        blueEditor.getSlider().setId("paintChooserBlueSlider");
        followDoubleValueEditor(blueEditor, new EditorPane.Callback() {
            @Override
            public void change(double newValue, boolean isLive) {
                update(0, isLive);
            }
        });

        addEditingLine(Utils.getI18N().getString("paintchooser.blue"),
                blueEditor.getSlider(), blueEditor.getTextField());

        // Opacity shows as a percentage and parses one. Its callback uses type 0, so an opacity
        // change is applied to the current RGB values.
        opacityEditor = new DoubleValueEditor(currentColor.getOpacity()) {
            @Override protected String getText(double value) {
                return ChooserUtils.percentage(value);
            }
            @Override protected double getDouble(String text) {
                return ChooserUtils.getDoubleWithPercentage(text);
            }
        };
        opacityEditor.getTextField().setId("paintChooserOpacityTextField");
        opacityEditor.getSlider().setId("paintChooserOpacitySlider");
        followDoubleValueEditor(opacityEditor, new EditorPane.Callback() {
            @Override
            public void change(double newValue, boolean isLive) {
                update(0, isLive);
            }
        });

        addEditingLine(Utils.getI18N().getString("paintchooser.opacity"),
                opacityEditor.getSlider(), opacityEditor.getTextField());

        // Hue runs over 0 to 360 degrees, the range Color.hsb expects.
        hueEditor = new DoubleValueEditor(currentColor.getHue(), 0, 360);
        hueEditor.getTextField().setId("paintChooserHueTextField");
        hueEditor.getSlider().setId("paintChooserHueSlider");
        followDoubleValueEditor(hueEditor, new EditorPane.Callback() {
            @Override
            public void change(double newValue, boolean isLive) {
                // Type 1 rebuilds the color from hue, saturation, brightness and opacity.
                update(1, isLive);
            }
        });

        addEditingLine(Utils.getI18N().getString("paintchooser.hue"),
                hueEditor.getSlider(), hueEditor.getTextField());

        saturationEditor = new DoubleValueEditor(currentColor.getSaturation()) {
            @Override protected String getText(double value) {
                return ChooserUtils.percentage(value);
            }
            @Override protected double getDouble(String text) {
                return ChooserUtils.getDoubleWithPercentage(text);
            }
        };
        saturationEditor.getTextField().setId("paintChooserSaturationTextField");
        saturationEditor.getSlider().setId("paintChooserSaturationSlider");
        followDoubleValueEditor(saturationEditor, new EditorPane.Callback() {
            @Override
            public void change(double newValue, boolean isLive) {
                update(1, isLive);
            }
        });

        addEditingLine(Utils.getI18N().getString("paintchooser.saturation"),
                saturationEditor.getSlider(), saturationEditor.getTextField());

        brightnessEditor = new DoubleValueEditor(currentColor.getBrightness()) {
            @Override protected String getText(double value) {
                return ChooserUtils.percentage(value);
            }
            @Override protected double getDouble(String text) {
                return ChooserUtils.getDoubleWithPercentage(text);
            }
        };
        brightnessEditor.getTextField().setId("paintChooserBrightnessTextField");
        brightnessEditor.getSlider().setId("paintChooserBrightnessSlider");
        followDoubleValueEditor(brightnessEditor, new EditorPane.Callback() {
            @Override
            public void change(double newValue, boolean isLive) {
                update(1, isLive);
            }
        });

        addEditingLine(Utils.getI18N().getString("paintchooser.brightness"),
                brightnessEditor.getSlider(), brightnessEditor.getTextField());

        webEditor = new SmartTextField(colorValueToWeb(currentColor));
        webEditor.setId("paintChooserWebTextField");
        webEditor.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent actionEvent) {
                // The web field commits only on its action event and never as a live change.
                update(2, false);
            }
        });
        addEditingLine("web",
                webEditor);

        // Set last, once every editor exists, which enables setPaint.
        inited = true;
    }

    public ObjectProperty<Paint> livePaintProperty() {
        return livePaintProperty;
    }

    public ObjectProperty<Paint> paintProperty() {
        return paintProperty;
    }

    public Paint getPaint() {
        return livePaintProperty.getValue();
    }

    public void setPaint(Paint paint, boolean isLive) {
        // Ignore calls before construction completes, re-entrant calls and non-Color paints
        if (!inited || updating || !(paint instanceof Color)) {
            return;
        }

        updating = true;

        // The equality checks skip writes when an equal Color is already stored, so listeners see
        // no change event for an equal but different instance.
        if (!livePaintProperty.getValue().equals(paint)) {
            livePaintProperty.setValue(paint);
        }
        if (!isLive && !paintProperty.getValue().equals(paint)) {
            paintProperty.setValue(paint);
        }

        // Each write below may fire an editor callback; update() ignores those callbacks because
        // updating is still true.
        final Color color = (Color) paint;
        redEditor.setValue(color.getRed());
        greenEditor.setValue(color.getGreen());
        blueEditor.setValue(color.getBlue());
        opacityEditor.setValue(color.getOpacity());
        hueEditor.setValue(color.getHue());
        saturationEditor.setValue(color.getSaturation());
        brightnessEditor.setValue(color.getBrightness());
        webEditor.setText(colorValueToWeb(color));
        colorPicker.setColor(color);

        currentColor = color;

        updating = false;
    }

    /**
     * Update color from RGB + opacity, HSB + opacity or web text + opacity.
     * @param type 0 for RGB, 1 for HSB, 2 for web
     * @param isLive whether the change is still in progress
     */
    private void update(int type, boolean isLive) {
        // If this is called by setPaint() internally, do nothing
        if(updating) {
            return;
        }
        // Any type other than 0, 1 or 2 leaves newColor null, and nothing changes.
        Color newColor = null;
        switch (type) {
            case 0:
                newColor = new Color(redEditor.getValue(), greenEditor.getValue(),
                    blueEditor.getValue(), opacityEditor.getValue());
                break;
            case 1:
                newColor = Color.hsb(hueEditor.getValue(), saturationEditor.getValue(),
                    brightnessEditor.getValue(), opacityEditor.getValue());
                break;
            case 2:
                try {
                    // The web text supplies only the RGB part; opacity always comes from the
                    // opacity editor. For example, "#ff0000" with opacity 0.5 gives
                    // half-transparent red.
                    newColor = Color.web(webEditor.getText(), opacityEditor.getValue());
                } catch (IllegalArgumentException iae) {
                    // Illegal webEditor text. Reset value then do nothing.
                    updating = true;
                    // updating is raised around the reset so that any reaction to the text change
                    // is ignored.
                    webEditor.setText(colorValueToWeb(currentColor));
                    updating = false;
                }
                break;
        }
        if (newColor != null) {
            setPaint(newColor, isLive);
        }
    }

    /**
     * Prefers a Color constant's name when one equals c, including opacity; otherwise it formats
     * RGB as lowercase hex and drops opacity. For example, opaque red gives "red", while red at
     * opacity 0.5 matches no name and gives "#ff0000".
     */
    public static String colorValueToWeb(Color c) {
        String web = null;

        if (colorNames != null) {
            for (String name : colorNames) {
                if (Color.web(name).equals(c)) {
                    web = name;
                    break;
                }
            }
        }

        if (web == null) {
            // A null Locale formats the digits without any locale-specific changes. Each channel
            // is scaled by 255 and rounded, so 0.5 becomes 128, shown as "80".
            web = "#" + String.format((Locale) null, "%02x%02x%02x",
                    Math.round(255*c.getRed()),
                    Math.round(255*c.getGreen()),
                    Math.round(255*c.getBlue()));
        }
        return web;
    }

    /**
     * Returns the field itself; firing its action commits the text through update(2, false).
     */
    public TextField getWebEditorTextField() {
        return webEditor;
    }

    /**
     * Returns the red editor's own text field control, not the red value.
     */
    public TextField getRedEditorTextField() {
        return redEditor.getTextField();
    }

    public TextField getGreenEditorTextField() {
        return greenEditor.getTextField();
    }

    public TextField getBlueEditorTextField() {
        return blueEditor.getTextField();
    }

    public Slider getRedEditorSlider() {
        return redEditor.getSlider();
    }

    public Slider getGreenEditorSlider() {
        return greenEditor.getSlider();
    }

    public Slider getBlueEditorSlider() {
        return blueEditor.getSlider();
    }
}
