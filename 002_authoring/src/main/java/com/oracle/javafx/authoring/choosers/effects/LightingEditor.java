/*
 * Builds an editing pane for a JavaFX Lighting effect. Four slider/text rows write the diffuse
 * constant, specular constant, specular exponent and surface scale straight into the effect, a
 * read-only field shows its bump input, and a menu button picks the kind of light. Picking a kind
 * swaps in a nested sub-editor, built by one of three factory methods, on a full-width row. Each
 * factory makes sure the effect holds a light of its kind, installing a new one if not, then wires
 * text fields and a colour chooser to that light. Edits to the light increment the
 * liveRevisionProperty and revisionProperty counters inherited from EditorPane.
 */
package com.oracle.javafx.authoring.choosers.effects;

import com.oracle.javafx.authoring.choosers.DoubleValueEditor;
import com.oracle.javafx.authoring.choosers.EditorPane;
import com.oracle.javafx.authoring.choosers.PaintChooserPane;
import com.oracle.javafx.authoring.choosers.ValidatedTextEditor;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.effect.Light;
import javafx.scene.effect.Lighting;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

/**
 *  Lighting Editor
 */
public class LightingEditor extends EditorPane {
    /**
     * The effect being edited; every row and every light sub-editor writes into this same
     * instance.
     */
    private final Lighting lighting;
    /**
     * Sub-editor for the current light kind, shown inside LightEditorHBox; null until the first
     * updateLightEditor call, and replaced on each change of kind.
     */
    private EditorPane lightEditor = null;
    /**
     * Full-width container for the current light sub-editor; updateLightEditor removes the old one
     * before adding the new one.
     */
    private HBox LightEditorHBox = new HBox();
    /**
     * Shows the simple name of the current light kind and lists one LightType item per supported
     * kind.
     */
    private MenuButton lightTypeButton = new MenuButton();
    /**
     * Light that the matching sub-editor's handlers write to; each factory sets it either to the
     * effect's existing light or to a newly created one that it installs on the effect.
     */
    private Light.Distant distant = null;
    private Light.Point point = null;
    private Light.Spot spot = null;
    /**
     * Kind of light whose sub-editor is shown, compared by identity in updateLightEditor so that
     * reselecting the same kind keeps the current sub-editor and light values.
     */
    private Class currentLight = null;

    /**
     *  Creates a new LightingEditor
     */
    public LightingEditor(Lighting lighting) {
        this.lighting = lighting;
        // init reads the effect's current values, so the field must be assigned before it runs.
        init();
    }

    private void init() {
        // Each row is seeded with the effect's current value; 0 and 2 are passed as the range
        // arguments here.
        DoubleValueEditor dV = new DoubleValueEditor(lighting.getDiffuseConstant(),
                0, 2);
        followDoubleValueEditor(dV, new Callback() {

            @Override
            public void change(double value, boolean isLive) {
                // Only live changes are applied; calls with isLive false leave the effect
                // untouched.
                if (isLive) {
                    lighting.setDiffuseConstant(value);
                }
            }

        });
        addEditingLine("diffuseConstant", dV.getSlider(), dV.getTextField());
        // The same local is reused for every row; earlier callbacks refer to the effect, not to
        // dV, so reassigning it does not disturb them.
        dV = new DoubleValueEditor(lighting.getSpecularConstant(), 0, 2);
        followDoubleValueEditor(dV, new Callback() {

            @Override
            public void change(double value, boolean isLive) {
                if (isLive) {
                    lighting.setSpecularConstant(value);
                }
            }

        });
        addEditingLine("specularConstant", dV.getSlider(), dV.getTextField());
        dV = new DoubleValueEditor(lighting.getSpecularExponent(), 0, 40);
        followDoubleValueEditor(dV, new Callback() {

            @Override
            public void change(double value, boolean isLive) {
                if (isLive) {
                    lighting.setSpecularExponent(value);
                }
            }

        });
        addEditingLine("specularExponent", dV.getSlider(), dV.getTextField());
        dV = new DoubleValueEditor(lighting.getSurfaceScale(), 0, 10);
        followDoubleValueEditor(dV, new Callback() {

            @Override
            public void change(double value, boolean isLive) {
                if (isLive) {
                    lighting.setSurfaceScale(value);
                }
            }

        });
        addEditingLine("surfaceScale", dV.getSlider(), dV.getTextField());
        // String.valueOf shows the bump input's toString, or the text null when none is set; the
        // field is display only.
        TextField bumpInput = new TextField(String
                .valueOf(lighting.getBumpInput()));
        bumpInput.setEditable(false);
        addEditingLine("bumpInput", bumpInput);
        // Each item's action calls updateLightEditor with its own class.
        lightTypeButton.getItems().setAll(new LightType(Light.Distant.class),
                new LightType(Light.Point.class),
                new LightType(Light.Spot.class));
        addEditingLine("light", lightTypeButton);
        // Starts with the kind already on the effect, so its existing light is kept rather than
        // replaced; getLight must not return null here, since getClass is called on it.
        updateLightEditor(lighting.getLight().getClass());
        // -1 is Region.USE_COMPUTED_SIZE, so the box sizes itself from the sub-editor it holds.
        LightEditorHBox.setPrefSize(-1, -1);
        LightEditorHBox.setAlignment(Pos.CENTER);
        addSingleNode(LightEditorHBox);
        // Integer.MAX_VALUE is GridPane.REMAINING, so the row spans every column of the grid.
        GridPane.setColumnSpan(LightEditorHBox, Integer.MAX_VALUE);
    }

    /**
     * Builds the Distant sub-editor. If the effect's light is not a Distant it is replaced by a
     * new default Distant, so the previous light's values are not carried over.
     */
    private EditorPane getDistantEditor() {
        EditorPane editor = new EditorPane();
        if (lighting.getLight() instanceof Light.Distant) {
            distant = (Light.Distant) lighting.getLight();
        } else {
            distant = new Light.Distant();
            lighting.setLight(distant);
        }
        final ValidatedTextEditor azimuthEditor = new ValidatedTextEditor(String
                .valueOf(distant.getAzimuth()), Double.NEGATIVE_INFINITY,
                Double.MAX_VALUE);
        // On action the field's value is written to the light and both revision counters are
        // incremented.
        azimuthEditor.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                distant.setAzimuth(azimuthEditor
                        .getDouble());
                liveRevisionProperty.setValue(
                        liveRevisionProperty.getValue() + 1);
                revisionProperty.setValue(revisionProperty.getValue() + 1);
            }

        });
        editor.addEditingLine("azimuth", azimuthEditor);
        final ValidatedTextEditor elevatorEditor = new ValidatedTextEditor(String
                .valueOf(distant.getElevation()), Double.NEGATIVE_INFINITY, Double.MAX_VALUE);
        elevatorEditor.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                distant.setElevation(elevatorEditor
                        .getDouble());
                liveRevisionProperty.setValue(
                        liveRevisionProperty.getValue() + 1);
                revisionProperty.setValue(revisionProperty.getValue() + 1);
            }

        });
        editor.addEditingLine("elevator", elevatorEditor);
        final PaintChooserPane colorEditor = new PaintChooserPane(distant
                .getColor());
        // Live colour changes go to the light at once and increment only the live counter.
        colorEditor.livePaintProperty().addListener(new ChangeListener<Paint>() {

            @Override
            public void changed(ObservableValue<? extends Paint> arg0,
                    Paint arg1, Paint arg2) {
                distant.setColor((Color) colorEditor.livePaintProperty()
                        .getValue());
                liveRevisionProperty.setValue(
                        liveRevisionProperty.getValue() + 1);
            }
        });
        // The committed paint is not written to the light here; this listener only increments the
        // revision counter.
        colorEditor.paintProperty().addListener(new ChangeListener<Paint>() {

            @Override
            public void changed(ObservableValue<? extends Paint> arg0,
                    Paint arg1, Paint arg2) {
                revisionProperty.setValue(revisionProperty.getValue() + 1);
            }
        });
        editor.addSingleNode(colorEditor);
        // Lets the colour chooser span every column of the nested grid.
        GridPane.setColumnSpan(colorEditor, Integer.MAX_VALUE);
        return editor;
    }

    /**
     * Builds the Point sub-editor. Light.Spot is a subclass of Light.Point, so the second check is
     * needed: without it, switching from Spot to Point would keep the Spot and edit it as a Point.
     */
    private EditorPane getPointEditor() {
        EditorPane editor = new EditorPane();
        if (lighting.getLight() instanceof Light.Point && !(lighting
                .getLight() instanceof Light.Spot)) {
            point = (Light.Point) lighting.getLight();
        } else {
            point = new Light.Point();
            lighting.setLight(point);
        }
        // x, y and z follow the Distant pattern: write to the light on action, then increment both
        // counters.
        final ValidatedTextEditor xEditor = new ValidatedTextEditor(String
                .valueOf(point.getX()), Double.NEGATIVE_INFINITY,
                Double.MAX_VALUE);
        xEditor.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                point
                        .setX(xEditor.getDouble());
                liveRevisionProperty.setValue(
                        liveRevisionProperty.getValue() + 1);
                revisionProperty.setValue(revisionProperty.getValue() + 1);
            }
        });
        editor.addEditingLine("x", xEditor);
        final ValidatedTextEditor yEditor = new ValidatedTextEditor(String
                .valueOf(point.getY()), Double.NEGATIVE_INFINITY,
                Double.MAX_VALUE);
        yEditor.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                point
                        .setY(yEditor.getDouble());
                liveRevisionProperty.setValue(
                        liveRevisionProperty.getValue() + 1);
                revisionProperty.setValue(revisionProperty.getValue() + 1);
            }
        });
        editor.addEditingLine("y", yEditor);
        final ValidatedTextEditor zEditor = new ValidatedTextEditor(String
                .valueOf(point.getZ()), Double.NEGATIVE_INFINITY,
                Double.MAX_VALUE);
        zEditor.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                point
                        .setZ(zEditor.getDouble());
                liveRevisionProperty.setValue(
                        liveRevisionProperty.getValue() + 1);
                revisionProperty.setValue(
                        revisionProperty.getValue() + 1);
            }
        });
        editor.addEditingLine("z", zEditor);
        // Colour handling matches the Distant editor: live changes set the colour and increment
        // the live counter, committed ones increment only the revision counter.
        final PaintChooserPane colorEditor = new PaintChooserPane(point
                .getColor());
        colorEditor.livePaintProperty().addListener(new ChangeListener<Paint>() {

            @Override
            public void changed(ObservableValue<? extends Paint> arg0,
                    Paint arg1, Paint arg2) {
                point.setColor((Color) colorEditor.livePaintProperty()
                        .getValue());
                liveRevisionProperty.setValue(
                        liveRevisionProperty.getValue() + 1);
            }
        });
        colorEditor.paintProperty().addListener(new ChangeListener<Paint>() {

            @Override
            public void changed(ObservableValue<? extends Paint> arg0,
                    Paint arg1, Paint arg2) {
                revisionProperty.setValue(revisionProperty.getValue() + 1);
            }
        });
        editor.addSingleNode(colorEditor);
        GridPane.setColumnSpan(colorEditor, Integer.MAX_VALUE);
        return editor;
    }

    /**
     * Builds the Spot sub-editor for position, aim point, exponent and colour. Any light other
     * than a Spot, including a plain Point, is replaced by a new default Spot.
     */
    private EditorPane getSpotEditor() {
        EditorPane editor = new EditorPane();
        if (lighting.getLight() instanceof Light.Spot) {
            spot = (Light.Spot) lighting.getLight();
        } else {
            spot = new Light.Spot();
            lighting.setLight(spot);
        }
        final ValidatedTextEditor xEditor = new ValidatedTextEditor(String
                .valueOf(spot.getX()), Double.NEGATIVE_INFINITY,
                Double.MAX_VALUE);
        xEditor.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                spot
                        .setX(xEditor.getDouble());
                liveRevisionProperty.setValue(
                        liveRevisionProperty.getValue() + 1);
                revisionProperty.setValue(revisionProperty.getValue() + 1);
            }
        });
        editor.addEditingLine("x", xEditor);
        final ValidatedTextEditor yEditor = new ValidatedTextEditor(String
                .valueOf(spot.getY()), Double.NEGATIVE_INFINITY,
                Double.MAX_VALUE);
        yEditor.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                spot
                        .setY(yEditor.getDouble());
                liveRevisionProperty.setValue(
                        liveRevisionProperty.getValue() + 1);
                revisionProperty.setValue(revisionProperty.getValue() + 1);
            }
        });
        editor.addEditingLine("y", yEditor);
        final ValidatedTextEditor zEditor = new ValidatedTextEditor(String
                .valueOf(spot.getZ()), Double.NEGATIVE_INFINITY,
                Double.MAX_VALUE);
        zEditor.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                spot
                        .setZ(zEditor.getDouble());
                liveRevisionProperty.setValue(
                        liveRevisionProperty.getValue() + 1);
                revisionProperty.setValue(revisionProperty.getValue() + 1);
            }
        });
        editor.addEditingLine("z", zEditor);
        // The pointsAt coordinates set the point the spot aims at and are written on action like
        // the position fields.
        final ValidatedTextEditor pointsAtXEditor = new ValidatedTextEditor(
                String.valueOf(spot
                .getPointsAtX()), Double.NEGATIVE_INFINITY, Double.MAX_VALUE);
        pointsAtXEditor.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                spot.setPointsAtX(pointsAtXEditor.getDouble());
                liveRevisionProperty.setValue(
                        liveRevisionProperty.getValue() + 1);
                revisionProperty.setValue(revisionProperty.getValue() + 1);
            }
        });
        editor.addEditingLine("pointsAtX", pointsAtXEditor);
        final ValidatedTextEditor pointsAtYEditor = new ValidatedTextEditor(
                String.valueOf(spot
                .getPointsAtY()), Double.NEGATIVE_INFINITY, Double.MAX_VALUE);
        pointsAtYEditor.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                spot.setPointsAtY(pointsAtYEditor.getDouble());
                liveRevisionProperty.setValue(
                        liveRevisionProperty.getValue() + 1);
                revisionProperty.setValue(revisionProperty.getValue() + 1);
            }
        });
        editor.addEditingLine("pointsAtY", pointsAtYEditor);
        final ValidatedTextEditor pointsAtZEditor = new ValidatedTextEditor(
                String.valueOf(spot
                .getPointsAtZ()), Double.NEGATIVE_INFINITY, Double.MAX_VALUE);
        pointsAtZEditor.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                spot.setPointsAtZ(pointsAtZEditor.getDouble());
                liveRevisionProperty.setValue(
                        liveRevisionProperty.getValue() + 1);
                revisionProperty.setValue(revisionProperty.getValue() + 1);
            }
        });
        editor.addEditingLine("pointsAtZ", pointsAtZEditor);
        // Unlike the text fields, this row goes through followDoubleValueEditor of the outer pane
        // while being added to the nested editor; its callback applies only live values and
        // increments no counter itself. 0 and 4 are passed as the range arguments.
        DoubleValueEditor dV = new DoubleValueEditor(spot.getSpecularExponent(),
                0, 4);
        followDoubleValueEditor(dV, new Callback() {

            @Override
            public void change(double value, boolean isLive) {
                if (isLive) {
                    spot.setSpecularExponent(value);
                }
            }

        });
        editor.addEditingLine("SpectralExponent", dV.getSlider(), dV
                .getTextField());
        // Same colour wiring as the other two sub-editors, writing to the Spot.
        final PaintChooserPane colorEditor = new PaintChooserPane(spot
                .getColor());
        colorEditor.livePaintProperty().addListener(new ChangeListener<Paint>() {

            @Override
            public void changed(ObservableValue<? extends Paint> arg0,
                    Paint arg1, Paint arg2) {
                spot.setColor((Color) colorEditor.livePaintProperty()
                        .getValue());
                liveRevisionProperty.setValue(
                        liveRevisionProperty.getValue() + 1);
            }
        });
        colorEditor.paintProperty().addListener(new ChangeListener<Paint>() {

            @Override
            public void changed(ObservableValue<? extends Paint> arg0,
                    Paint arg1, Paint arg2) {
                revisionProperty.setValue(revisionProperty.getValue() + 1);
            }
        });
        editor.addSingleNode(colorEditor);
        GridPane.setColumnSpan(colorEditor, Integer.MAX_VALUE);
        return editor;
    }

    /**
     * Switches the light sub-editor to the given kind. An unchanged kind returns early; otherwise
     * the old editor is removed, a factory builds the new one and may replace the effect's light,
     * then the button text and both counters are updated. Example: with Point shown, choosing Spot
     * removes the Point editor, getSpotEditor finds no Spot on the effect and installs a new one,
     * the button reads Spot, and each counter rises by one.
     */
    private void updateLightEditor(Class type) {
        if (currentLight == type) {
            return;
        }
        currentLight = type;
        // Null only on the first call from init, when nothing is shown yet.
        if (lightEditor != null) {
            LightEditorHBox.getChildren().remove(lightEditor);
        }
        if (type.equals(Light.Distant.class)) {
            lightEditor = getDistantEditor();
        } else if (type.equals(Light.Point.class)) {
            lightEditor = getPointEditor();
        } else if (type.equals(Light.Spot.class)) {
            lightEditor = getSpotEditor();
        }
        LightEditorHBox.getChildren().add(lightEditor);
        // getSimpleName of a nested class drops the outer class name, so the button shows Distant,
        // Point or Spot.
        lightTypeButton.setText(type.getSimpleName());
        // A switch counts as one live and one committed revision, because the effect's light may
        // just have been replaced.
        liveRevisionProperty.setValue(liveRevisionProperty.getValue() + 1);
        revisionProperty.setValue(revisionProperty.getValue() + 1);
    }

    /**
     * Menu entry for one light kind, labelled with the class's simple name; choosing it asks the
     * outer editor to switch to that class.
     */
    private class LightType extends MenuItem {

        final Class type;

        public LightType(Class type) {
            this.type = type;
            setText(type.getSimpleName());
            setOnAction(new EventHandler<ActionEvent>() {

                @Override
                public void handle(ActionEvent event) {
                    // Choosing the kind already shown hits the early return in updateLightEditor
                    // and changes nothing.
                    updateLightEditor(LightType.this.type);
                }
            });
        }
    }
}
