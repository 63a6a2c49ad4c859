/*
 * Builds an alpha/RGB/HSB color editor with sliders, numeric text boxes, a web-name field and a
 * named-color popup, and keeps them all in step with a single observable Color. Slider listeners
 * copy each slider into an int field and its text box, and either rebuild the color from the RGB
 * and alpha ints (updateValue) or, for the HSB sliders, first push HSB into the RGB sliders
 * (updateRGB). setColor runs the other way: it stores the color and writes it back into every
 * control through setValue. Two flags keep this from looping: initialized stays false while
 * createChildren builds the controls, and updateModel is cleared whenever the code itself moves
 * sliders. The temporary flag is true while a slider is changing and false once a press ends with
 * a different value.
 */
package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.Action;
import com.oracle.javafx.authoring.Actions;
import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Style;
import com.sun.javafx.util.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public final class ColorChooser {

    private static final int LABEL_WIDTH = 16;
    private static final int VALUE_WIDTH = 30;
    /**
     * The current color; null until setColor is first called, which getColor, formattedValue and
     * createChildren check for.
     */
    private ObjectProperty<Color> colorProperty = new SimpleObjectProperty<Color>();
    private BooleanProperty temporaryProperty = new SimpleBooleanProperty(false);
    /**
     * False while createChildren is wiring sliders, because the slider listeners reference text
     * boxes that are created only after every slider exists.
     */
    private boolean initialized = false;
    /**
     * When false, slider listeners update their int field and text box but do not rebuild the
     * color, so programmatic slider moves do not feed back into setColor.
     */
    private boolean updateModel = true;
    private TextField webTB;
    private Slider rSlider;
    private Slider gSlider;
    private Slider bSlider;
    private Slider aSlider;
    private Slider hueSlider;
    private Slider satSlider;
    private Slider brtSlider;
    private CTextBox rValueTextBox;
    private CTextBox gValueTextBox;
    private CTextBox bValueTextBox;
    private CTextBox aValueTextBox;
    private CTextBox hueValueTextBox;
    private CTextBox satValueTextBox;
    private CTextBox brtValueTextBox;
    /**
     * Integer mirrors of the sliders, rounded in each slider listener; getValue and updateRGB read
     * these rather than the sliders.
     */
    private int rValue;
    private int gValue;
    private int bValue;
    private int aValue;
    private int hueValue;
    private int satValue;
    private int brtValue;
    private VBox vbox;

    /**
     * Shared by every instance and filled once, on the first makeNamedColorButton call; until then
     * colorValueToWeb always produces hex text.
     */
    static public ObservableList<String> colorNames; 
    
    /**
     * Value of the slider at the moment it was pressed; one field serves every PressedListener.
     */
    private double beforePressValue;

    private Frame frame;
    
    class CSlider extends Slider {

        @Override
        public double computePrefWidth(double height) {
            // Fills the content box width less the label column, the value column and 6 pixels, so
            // it reads vbox and expects createChildren to have run.
            return vbox.getWidth() - LABEL_WIDTH - VALUE_WIDTH - 6;
        }
    }

    static class CTextBox extends TextField {

        private Slider slider;

        CTextBox() {
            Style.configure(this, true);
            setPrefSize(VALUE_WIDTH, LABEL_WIDTH);
            // Typing into the box drives its slider, and the slider listener writes the rounded
            // value back, so a slider at 127.6 ends up snapped to 128.
            this.textProperty().addListener(new InvalidationListener() {
                public void invalidated(Observable valueModel) {
                    try {
                        if (CTextBox.this.getText() != null) {
                            // toNumber clamps to the slider range, so typing 300 into a 0..255 box
                            // sets the slider to 255 and the box then shows 255.
                            CTextBox.this.getSlider().setValue((toNumber(CTextBox.this.getText(), CTextBox.this.getSlider().getMax())));
                        } else {
                            CTextBox.this.setText("" + Math.round(CTextBox.this.getSlider().getValue()));
                        }
                    } catch (Throwable t) {
                        // Text that Double.parseDouble rejects, such as "abc", is replaced by the
                        // slider's current rounded value, which parses and so ends the cycle.
                        CTextBox.this.setText("" + Math.round(CTextBox.this.getSlider().getValue()));
                    }
                }
            });
        }

        public Slider getSlider() {
            return slider;
        }

        public void setSlider(Slider slider) {
            this.slider = slider;
        }
    }

    /**
     * Throws NumberFormatException for non-numeric text and clamps the result to 0..max; the
     * CTextBox listener relies on that exception to restore its text.
     */
    protected static double toNumber(String text, double max) {
        double val = Double.parseDouble(text);
        return Math.max(0, Math.min(max, val));
    }
    
    
    /**
     * Returns the first entry of colorNames whose color at c's opacity equals c, else a #rrggbb
     * string without alpha; for example red 0.5, green 0, blue 1 gives #8000ff, since 0.5 * 255 =
     * 127.5 rounds to 128.
     */
    public static String colorValueToWeb(Color c) {
        String web = null;
        if (colorNames != null) {
            for( String name : colorNames) {
                if(Color.web(name, c.getOpacity()).equals(c)) {
                    web = name;
                    break;
                }
            }
        }
        if (web == null) {
            web = String.format("#%02x%02x%02x",
                    Math.round(c.getRed() * 255),
                    Math.round(c.getGreen() * 255),
                    Math.round(c.getBlue() * 255));
        }
        return web;
    }

    public ColorChooser() {
        // Initialize the preview Rectangle
        valuePreview.setTranslateY(2);
        valuePreview.setStrokeWidth(0);
        valuePreview.setSmooth(false); 
    }
    
    public Frame getFrame() {
        return frame;
    }
    
    public void setFrame( Frame frame) {
        this.frame = frame;
    }
    
    public Color getColor() {
        return colorProperty.getValue();
    }

    /**
     * Null is ignored; otherwise the property is set first and then every control is refreshed
     * from it.
     */
    public void setColor(Color color) {
        if(color == null) {
            return;
        }
        this.colorProperty.setValue(color);
        setValue(getColor());
    }
    public ObservableObjectValue<Color> colorProperty() { return colorProperty; }

    public boolean isTemporary() { return temporaryProperty.getValue(); }

    private void setTemporary( boolean temporary) {
        this.temporaryProperty.setValue(temporary);
    }

    public ObservableBooleanValue temporaryProperty() { return temporaryProperty; }

    private Rectangle valuePreview = new Rectangle(VALUE_WIDTH, 11);

    public Rectangle getValuePreview() { return valuePreview; }

    /**
     * Lists red, green, blue and opacity scaled to 0..255, so opaque white gives "255, 255, 255,
     * 255"; empty when no color is set.
     */
    public String formattedValue() {
        Color c = getColor();
        if (c == null) {
            return "";
        }
        return "" + Math.round(c.getRed() * 255)
                 + ", " + Math.round(c.getGreen() * 255)
                 + ", " + Math.round(c.getBlue() * 255)
                 + ", " + Math.round(c.getOpacity() * 255);
    }

    /**
     * Rebuilds the color from the int mirrors, sets it (which also refreshes every control) and
     * records whether the change is still in progress.
     */
    protected Color updateValue( boolean temp) {
        Color color = getValue();
        setColor(color);
        setTemporary( temp);
        return color;
    }
    
    /**
     * Wraps the controls in a pane that gives them its full width and their preferred height for
     * that width, rounded down, over a dark background rectangle.
     */
    public Node create() {

        final Node chooserContent = createChildren();
        
        Pane panel = new Pane() {
            @Override
            public void layoutChildren() {
                if( chooserContent.isResizable()) {
                    chooserContent.resize( getWidth(), Math.floor( chooserContent.prefHeight( getWidth())));
                }
            }
            @Override
            public double computePrefHeight( double width) {
                return chooserContent.prefHeight( width);
            }
        };

        //Resizable rectangle for color palette background
        final Rectangle rectangle = new Rectangle( panel.getWidth(), panel.getHeight());
        // One listener per dimension keeps the background the size of the pane; isWidth picks
        // which property is watched and which rectangle side it updates.
        for( boolean isWidth : new boolean[] { false, true}) {
            final ReadOnlyDoubleProperty property = isWidth? panel.widthProperty(): panel.heightProperty();
            property.addListener( new InvalidationListener() {
                @Override
                public void invalidated(Observable valueModel) {
                    if( isWidth) {
                        rectangle.setWidth( panel.getWidth());
                    } else {
                        rectangle.setHeight( panel.getHeight());
                    }
                }
            });
        }            
        rectangle.setFill( Color.rgb( 20,20,20));

        panel.getChildren().clear();
        // The rectangle is added first so it is painted behind the controls.
        panel.getChildren().addAll( rectangle, chooserContent);
        return panel;
    }
    
    private void handlePressed( final Slider slider) {
    }

    /**
     * Order matters: sliders and their listeners come first, then the text boxes the listeners
     * write to, then the layout, and only then is initialized set so the current color can be
     * pushed in.
     */
    public VBox createChildren() {
        initialized = false;
        aSlider = makeSlider(255);
        aSlider.valueProperty().addListener(new InvalidationListener() {
            public void invalidated(Observable valueModel) {
                aValue = (int) Math.round(aSlider.getValue());
                if (initialized) {
                    aValueTextBox.setText("" + aValue);
                    if( updateModel) {
                        // Alpha and RGB sliders rebuild the color directly, marked temporary
                        // because the slider may still be moving.
                        updateValue( true);
                    }
                }
            }
        });
        // Turns a finished drag or click into a non-temporary update: a press records the value,
        // and a release with a different value commits it.
        class PressedListener implements InvalidationListener {

            private final Slider slider;

            PressedListener(Slider slider) {
                this.slider = slider;
            }

            @Override
            public void invalidated(Observable ov) {
                if (initialized) {
                    if (slider.isPressed()) {
                        beforePressValue = slider.getValue();
                    } else if (beforePressValue != slider.getValue()) {
                        updateValue( false);
                    }
                }
            }
        }

        aSlider.pressedProperty().addListener(new PressedListener(aSlider));

        rSlider = makeSlider(255);
        rSlider.valueProperty().addListener(new InvalidationListener() {
            public void invalidated(Observable valueModel) {
                rValue = (int) Math.round(rSlider.getValue());
                if (initialized) {
                    rValueTextBox.setText("" + rValue);
                    if( updateModel) {
                        updateValue( true);
                    }
                }
            }
        });
        rSlider.pressedProperty().addListener(new PressedListener(rSlider));

        gSlider = makeSlider(255);
        gSlider.valueProperty().addListener(new InvalidationListener() {
            public void invalidated(Observable ov) {
                gValue = (int) Math.round(gSlider.getValue());
                if (initialized) {
                    gValueTextBox.setText("" + gValue);
                    if( updateModel) {
                        updateValue( true);
                    }
                }
            }
        });
        gSlider.pressedProperty().addListener(new PressedListener(gSlider));

        bSlider = makeSlider(255);
        bSlider.valueProperty().addListener(new InvalidationListener() {
            public void invalidated(Observable ov) {
                bValue = (int) Math.round(bSlider.getValue());
                if (initialized) {
                    bValueTextBox.setText("" + bValue);
                    if( updateModel) {
                        updateValue( true);
                    }
                }
            }
        });
        bSlider.pressedProperty().addListener(new PressedListener(bSlider));

        hueSlider = makeSlider(360);
        hueSlider.valueProperty().addListener(new InvalidationListener() {
            public void invalidated(Observable ov) {
                hueValue = (int) Math.round(hueSlider.getValue());
                if (initialized) {
                    hueValueTextBox.setText("" + hueValue);
                    if( updateModel) {
                        // updateModel is cleared while updateRGB moves the three RGB sliders, so
                        // their listeners only refresh their ints and boxes instead of each
                        // rebuilding the color; one updateValue then follows. Example: hue 0,
                        // saturation 100, brightness 100 moves the sliders to 255, 0, 0.
                        updateModel = false;
                        updateRGB();
                        updateModel = true;
                        updateValue( true);
                    }
                }
            }
        });
        hueSlider.pressedProperty().addListener(new PressedListener(hueSlider));

        satSlider = makeSlider(100);
        satSlider.valueProperty().addListener(new InvalidationListener() {
            public void invalidated(Observable ov) {
                satValue = (int) Math.round(satSlider.getValue());
                if (initialized) {
                    satValueTextBox.setText("" + satValue);
                    if( updateModel) {
                        updateModel = false;
                        updateRGB();
                        updateModel = true;
                        updateValue( true);
                    }
                }
            }
        });
        satSlider.pressedProperty().addListener(new PressedListener(satSlider));

        brtSlider = makeSlider(100);
        brtSlider.valueProperty().addListener(new InvalidationListener() {
            public void invalidated(Observable ov) {
                brtValue = (int) Math.round(brtSlider.getValue());
                if (initialized) {
                    brtValueTextBox.setText("" + brtValue);
                    if( updateModel) {
                        updateModel = false;
                        updateRGB();
                        updateModel = true;
                        updateValue( true);
                    }
                }
            }
        });

        brtSlider.pressedProperty().addListener(new PressedListener(brtSlider));

        vbox = new VBox();

        vbox.setId("ColorChooser content");

        aValueTextBox = new CTextBox();
        aValueTextBox.setSlider(aSlider);

        Rectangle aSeparator = new Rectangle( 1,5);
        aSeparator.setSmooth( false);
        
        rValueTextBox = new CTextBox();
        rValueTextBox.setSlider(rSlider);

        gValueTextBox = new CTextBox();
        gValueTextBox.setSlider(gSlider);

        bValueTextBox = new CTextBox();
        bValueTextBox.setSlider(bSlider);

        Rectangle rgbSeparator = new Rectangle( 1,5);
        rgbSeparator.setSmooth( false);
        hueValueTextBox = new CTextBox();
        hueValueTextBox.setSlider(hueSlider);

        satValueTextBox = new CTextBox();
        satValueTextBox.setSlider(satSlider);

        brtValueTextBox = new CTextBox();
        brtValueTextBox.setSlider(brtSlider);

        Rectangle hsbSeparator = new Rectangle( 1,5);
        hsbSeparator.setSmooth( false);

        webTB = new TextField();
        webTB.setPrefHeight( LABEL_WIDTH);
        webTB.setText( "");
        webTB.setId("ColorChooserWebTextBox");
        // Entering a name or hex value sets the color at the current alpha, so opacity survives a
        // web edit; setValue clears updateModel before writing this field, which keeps its own
        // update from re-entering here.
        webTB.textProperty().addListener( new InvalidationListener() {
            public void invalidated(Observable ov) {
                String webValue = webTB.getText();
                if (!webValue.equals("") && updateModel) {
                    setColor(Color.web(webValue, aValue / 255f));
                }
            }
        });

        vbox.getChildren().clear();
        // Each row is a label, an editor and a second node; syncSlidersWithTextBoxes depends on
        // slider rows keeping the slider at index 1 and the text box at index 2.
        vbox.getChildren().addAll(
                hbox("a", this.aSlider, this.aValueTextBox),
                aSeparator,
                hbox("r", this.rSlider, this.rValueTextBox, "redslider"),
                hbox("g", this.gSlider, this.gValueTextBox, "greenslider"),
                hbox("b", this.bSlider, this.bValueTextBox, "blueslider"),
                rgbSeparator,
                hbox("h", this.hueSlider, this.hueValueTextBox),
                hbox("s", this.satSlider, this.satValueTextBox),
                hbox("b", this.brtSlider, this.brtValueTextBox),
                hsbSeparator,
                hbox("web", this.webTB, makeNamedColorButton( webTB)));

        Style.configure(webTB);

        initialized = true;
        // Applies a color set before the controls existed, now that initialized is true.
        if (getColor() != null) {
            setValue(getColor());
        }
        return vbox;
    }

    
    /**
     * The first call fills the shared colorNames by reflection with the names of Color's public
     * static Color fields, sorted; later calls reuse the list.
     */
    private Button makeNamedColorButton( final Node anchor) {

        // Initialize the list of color name
        if( colorNames == null) {
            Color.web("white", 1.0);
            colorNames = FXCollections.observableArrayList();
            for (Field f : Color.class.getDeclaredFields()) {
                int modifier = f.getModifiers();
                if (Modifier.isStatic(modifier) && Modifier.isPublic( modifier) && f.getType().equals(Color.class)) {
                    colorNames.add( f.getName());
                }
            }
            FXCollections.sort( colorNames);
        }

        // create the button now
        Button button = new Button( " \u25BC");
        button.setAlignment( Pos.CENTER_LEFT);
        button.setPrefHeight( LABEL_WIDTH);
        button.setOnMouseClicked( new EventHandler<MouseEvent>() {
            @Override
            public void handle( MouseEvent e) {
                // A single click builds a fresh popup of every color name, anchored on the web
                // field; choosing one writes the name into that field, whose listener then sets
                // the color.
                if( e.getClickCount() == 1) {
                    ObservableList<Action> actions = FXCollections.observableArrayList();
                    
                    ObservableList<Action> menuActions = FXCollections.observableArrayList();
                    for( final String name : colorNames) {
                        Action action = new Action(); 
                        action.setDisplayName( name);
                        action.setOnAction( new EventHandler<ActionEvent>() {
                            @Override
                            public void handle( ActionEvent e) {
                                webTB.setText( name);
                            }
                        });
                        menuActions.add(action); 
                    }
                    actions.addAll(menuActions);
                    Actions.showPopupMenu( actions, anchor);
                }
            }
        });
        return button;
    }
    
    /**
     * Used for the web row: label width is VALUE_WIDTH rather than LABEL_WIDTH, and the children
     * are spaced 2 pixels apart.
     */
    private HBox hbox(String text, Node node, Node node2) {
        HBox box = new HBox( 2);
        Label label = new Label(text + ":");
        label.setAlignment( Pos.CENTER_RIGHT);
        label.setPrefWidth( VALUE_WIDTH);
        Style.configure( label);

        box.getChildren().clear();
        box.getChildren().addAll( label, node, node2);
        return box;
    }

    private HBox hbox(String text, Slider slider, TextField textBox) {
        return hbox( text, slider, textBox, null);
    }

    /**
     * styleClass is optional; when given it is added to the row's style classes.
     */
    private HBox hbox(String text, Slider slider, TextField textBox, String styleClass) {
        HBox box = new HBox();
        if (styleClass != null) {
            box.getStyleClass().add( styleClass);
        }
        box.setAlignment( Pos.CENTER_LEFT);

        Label label = new Label(text + ":");
        Style.configure( label);
        label.setAlignment( Pos.BASELINE_RIGHT);
        label.setPrefWidth( LABEL_WIDTH);

        box.getChildren().clear();
        box.getChildren().addAll( label, slider, textBox);
        return box;
    }

    /**
     * Hue is passed in degrees (0..360) and saturation and brightness as fractions of their 0..100
     * sliders; the returned components are scaled to the 0..255 RGB sliders. Does nothing before
     * createChildren finishes.
     */
    protected void updateRGB() {
        if (initialized) {
            double[] rgb = Utils.HSBtoRGB(hueValue, satValue / 100f, brtValue / 100f);
            rSlider.setValue(rgb[0] * 255);
            gSlider.setValue(rgb[1] * 255);
            bSlider.setValue(rgb[2] * 255);
        }
    }

    /**
     * Takes an Object but casts it to Color, so any other type throws ClassCastException; the
     * preview is filled even before the controls exist.
     */
    protected void setValue(Object value) {
        final Color c = (Color) value;
        getValuePreview().setFill( c);
        if (initialized) {
            // With updateModel false, each slider listener only updates its int mirror and text
            // box, so writing seven sliders never calls updateValue or setColor.
            updateModel = false;
            webTB.setText(colorValueToWeb(c));
            
            rSlider.setValue(c.getRed() * 255);
            rSlider.setId("RsliderID");
            gSlider.setValue(c.getGreen() * 255);
            gSlider.setId("GsliderID");
            bSlider.setValue(c.getBlue() * 255);
            bSlider.setId("BsliderID");
            aSlider.setValue(c.getOpacity() * 255);
            aSlider.setId( "AsliderID");
            double hsb[] = Utils.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue());
            // hsb[0] is used as degrees directly, while saturation and brightness are scaled from
            // 0..1 to 0..100.
            hueSlider.setValue(hsb[0]);
            hueSlider.setId("HUEsliderID");
            satSlider.setValue(hsb[1] * 100);
            satSlider.setId("SATsliderID");
            brtSlider.setValue(hsb[2] * 100);
            brtSlider.setId("BRTsliderID");
            
            // A slider set to the value it already holds raises no invalidation, so a box that was
            // never written (such as a 0 slider staying 0) would stay empty without this step.
            syncSlidersWithTextBoxes();
            updateModel = true;
        }
    }

    /**
     * Opacity is aValue / 255f, so aValue 255 is fully opaque and 0 fully transparent.
     */
    protected Color getValue() {
        return Color.rgb(rValue, gValue, bValue, aValue / 255f);
    }

    /**
     * Every slider starts at 0 and spans 0..max: 255 for alpha and RGB, 360 for hue, 100 for
     * saturation and brightness.
     */
    protected Slider makeSlider(double max) {
        CSlider slider = new CSlider();
        slider.setMin(0);
        slider.setMax(max);
        slider.setPrefSize(150, 10);
        return slider;
    }

    /**
     * Puts "0" into any empty text box in a slider row; rows whose second child is not a CSlider,
     * such as the web row, and the separator rectangles are skipped.
     */
    private void syncSlidersWithTextBoxes() {
        for (Node node : vbox.getChildren()) {
            if (node instanceof HBox) {
                HBox hb = (HBox) node;
                if (hb.getChildren().get(1) instanceof CSlider && hb.getChildren().get(2) instanceof CTextBox) {
                    CTextBox textBox = (CTextBox) hb.getChildren().get(2);
                    assert textBox != null;
                    if (textBox.getText() == null || textBox.getText().equals("")) {
                        textBox.setText("0");
                    }
                }
            }
        }

    }

}
