/*
 * Edits a gradient paint through a cycle method choice, a proportional check box, a stop count
 * field and one StopEditor per stop. Each StopEditor pairs an offset field with a color chooser in
 * a drop-down. createContent builds the shared controls, whose listeners record each choice in
 * fields and call updateValue once the inherited initialized flag is set. applyValue goes the
 * other way, copying a LinearGradient or RadialGradient into the controls and rebuilding the stop
 * editors when the stop count changes. Offsets typed into a stop are clamped to 0..1 and must stay
 * between the neighbouring stops; otherwise the last accepted text is restored.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.controls.ColorChooser;
import com.oracle.javafx.authoring.presenters.PropertyDropDownEditor;
import com.oracle.javafx.authoring.presenters.SlotPresenter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;

/**
 * Supports editing of a gradient
 */
public abstract class GradientCustomizer extends SlotValueCustomizer {

    /**
     * Width of the swatch that shows the current value.
     */
    protected static final int VALUE_WIDTH = 30;
    protected VBox vbox;
    protected ChoiceBox<CycleMethod> cycleMethodChoiceBox;
    protected CheckBox proportionalCB;
    protected NumTextBox numStopsTB;
    /**
     * One editor per gradient stop, in stop order; validateOffset relies on that order to find a
     * stop's neighbours.
     */
    protected ObservableList<StopEditor> stopEditors = FXCollections.observableArrayList();
    protected boolean proportional;
    protected CycleMethod cycleMethod;
    /**
     * Starts at 2, and the stop count listener never stores less than 2.
     */
    protected int numStops = 2;

    /**
     * Attached in createContent only after the initial selection is made, so that first choice
     * does not call updateValue.
     */
    private final InvalidationListener selectionListener
            = new InvalidationListener() {
                @Override
                public void invalidated(Observable valueModel) {
                    cycleMethod = cycleMethodChoiceBox.getSelectionModel().getSelectedItem();
                    if (initialized) {
                        updateValue();
                    }
                }
            };
    /**
     * Last stop count text that parsed, restored when a new text fails to parse; StopEditor keeps
     * its own field of the same name for offsets.
     */
    private String lastCorrectText;
    /**
     * A 30 by 11 swatch that applyValue fills with the current paint.
     */
    Rectangle valuePreview = new Rectangle(VALUE_WIDTH, 11);

    public GradientCustomizer(Frame frame, String slotName) {
        super(frame, slotName);
        // Shifted down 2 pixels and drawn with no stroke and no smoothing before it becomes the
        // preview graphic.
        valuePreview.setTranslateY(2);
        valuePreview.setStrokeWidth(0);
        valuePreview.setSmooth(false);
        setPreviewGraphic(valuePreview);
    }

    @Override
    public void setFrame(Frame frame) {
        super.setFrame(frame);
        // Each StopEditor passed the frame to its chooser when it was built, so a new frame has to
        // be handed to every existing chooser.
        for (StopEditor editor : stopEditors) {
            editor.getColorChooser().setFrame(frame);
        }
    }

    /**
     * Groups a ColorChooser and a NumTextBox to edit a single Stop object.
     */
    protected class StopEditor extends SlotPresenter.MaxedVBox {

        private Stop stop;

        /**
         * Both listeners below replace the immutable Stop with a new one that changes only the
         * offset or only the color.
         */
        StopEditor(Stop stop) {
            this.stop = stop;
            colorChooser = new ColorChooser();
            colorChooser.setColor(stop.getColor());
            colorChooser.setFrame(getFrame());
            textBox = new NumTextBox();
            lastCorrectText = "" + stop.getOffset();
            textBox.setText(lastCorrectText);
            textBox.textProperty().addListener(new InvalidationListener() {
                @Override
                public void invalidated(Observable valueModel) {
                    // Parsing clamps to 0..1 and reads text that is not a number as 0, so "1.7"
                    // becomes 1 and "x" becomes 0 before the check below.
                    double offset = toNumber(textBox.getText(), true);
                    // the new offset must be between (or equal) the previous and
                    // next values (or 0 or 1), update the text and the value only if the validation succeeds
                    if (validateOffset(StopEditor.this, offset)) {
                        Stop newStop = new Stop(offset, getStop().getColor());
                        StopEditor.this.setStop(newStop);
                        // This is the editor's own flag, set at the end of the constructor, so no
                        // value update is pushed while the editor is still being built.
                        if (initialized) {
                            updateValue(true);
                        }
                        lastCorrectText = textBox.getText();
                    } else {
                        // Restoring the text fires this listener again with the accepted text.
                        // With stops at 0.2, 0.5 and 0.8, typing 0.9 into the middle one fails
                        // against 0.8 and "0.5" comes back.
                        getTextBox().setText(lastCorrectText);
                    }
                }
            });
            PropertyDropDownEditor propertydropdowneditor = new PropertyDropDownEditor(getFrame(),
            previewButton(colorChooser.getValuePreview()), "color") ;
            // The chooser's controls reach the drop-down as a callable returning
            // colorChooser.create(), not as a node built here.
            propertydropdowneditor.setContentMaker(new Callable<Node>() {
                @Override
                public Node call() {
                    return colorChooser.create();
                }
            });
            getChildren().addAll(hbox("offset", textBox), propertydropdowneditor);
            colorChooser.colorProperty().addListener(new InvalidationListener() {
                @Override
                public void invalidated(Observable valueModel) {
                    // color caches the chooser's latest color; the new Stop keeps the current
                    // offset.
                    color = colorChooser.getColor();
                    Stop newStop = new Stop(getStop().getOffset(), color);
                    StopEditor.this.setStop(newStop);
                    if (initialized) {
                        // The argument is false while the chooser reports a temporary color and
                        // true otherwise.
                        updateValue(!getColorChooser().isTemporary());
                    }
                }
            });
            // Set last, after both listeners are registered, which lets them call updateValue from
            // now on.
            initialized = true;
        }

        /**
         * @return the stop
         */
        public Stop getStop() {
            return stop;
        }

        /**
         * @param stop the stop to set
         */
        public void setStop(Stop stop) {
            this.stop = stop;
        }

        private boolean initialized = false;
        private NumTextBox textBox;
        private String lastCorrectText;
        private ColorChooser colorChooser;
        private Color color;

        /**
         * Pushes the current stop back into the offset field and the chooser; applyValue uses this
         * when it reuses an editor for a new stop at the same index.
         */
        private void updateValues() {
            getTextBox().setText("" + getStop().getOffset());
            getColorChooser().setColor(getStop().getColor());
        }

        /**
         * @return the textBox
         */
        public NumTextBox getTextBox() {
            return textBox;
        }

        /**
         * @return the colorChooser
         */
        public ColorChooser getColorChooser() {
            return colorChooser;
        }
    }

    protected class NumTextBox extends TextField {

        NumTextBox() {
            Style.configure(this, true);
        }
    }

    /**
     * Negative and unparseable text become 0, and in proportional mode anything over 1 becomes 1;
     * "1.5" gives 1 with proportional true and 1.5 with it false.
     */
    protected static double toNumber(String text, boolean proportional) {
        double num;
        try {
            num = Double.parseDouble(text);
        } catch (Throwable e) {
            num = 0;
        }
        if (num < 0) {
            num = 0;
        } else if (proportional && num > 1) {
            num = 1;
        }
        return num;
    }

    /**
     * Unparseable text gives defaultValue, and the result is then clamped, so ("abc", 0, 10, 5)
     * gives 5 and ("12", 0, 10, 5) gives 10.
     */
    protected static double toConstrainedNumber(String text, double minValue, double maxValue, double defaultValue) {
        double num;
        try {
            num = Double.parseDouble(text);
        } catch (Throwable e) {
            num = defaultValue;
        }
        if (num < minValue) {
            num = minValue;
        } else if (num > maxValue) {
            num = maxValue;
        }
        return num;
    }

    @Override
    protected Node createContent() {

        // Each call builds a fresh container and fresh shared controls, replacing the ones stored
        // in the fields by any earlier call.
        vbox = new SlotPresenter.MaxedVBox();
        vbox.setId("GradientCustomizer content");
        cycleMethodChoiceBox = new ChoiceBox<CycleMethod>();
        cycleMethodChoiceBox.getItems().addAll(Arrays.asList(CycleMethod.values()));
        // The first cycle method is selected and recorded before the listener is attached, so this
        // does not trigger updateValue.
        cycleMethodChoiceBox.getSelectionModel().select(0);
        cycleMethod = cycleMethodChoiceBox.getSelectionModel().getSelectedItem();
        cycleMethodChoiceBox.getSelectionModel().selectedItemProperty().addListener(selectionListener);
        SlotPresenter.AlignedHBox alignedhbox = SlotPresenter.AlignedHBox.newAlignedHBox(label("cycleMethod:"), cycleMethodChoiceBox, null);

        proportionalCB = new CheckBox();
        proportionalCB.selectedProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable valueModel) {
                proportional = proportionalCB.isSelected();
                if (initialized) {
                    updateValue();
                }
            }
        });
        // Selecting the box after its listener is attached sets proportional to true through that
        // listener; updateValue runs only if initialized is already set.
        proportionalCB.setSelected(true);
        SlotPresenter.AlignedHBox alignedhbox1 = SlotPresenter.AlignedHBox.newAlignedHBox(label("proportional:"), proportionalCB, null);

        numStopsTB = new NumTextBox();
        // The new box's starting text is the fallback for the first text that fails to parse.
        lastCorrectText = numStopsTB.getText();
        numStopsTB.textProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable valueModel) {
                try {
                    // A count below 2 is stored as 2 while the text keeps what was typed. Clearing
                    // the box or typing a letter fails to parse and puts the previous text back.
                    numStops = Integer.parseInt(numStopsTB.getText());
                    if (numStops < 2) {
                        numStops = 2;
                    }
                    if (initialized) {
                        updateValue();
                    }
                    lastCorrectText = numStopsTB.getText();
                } catch (Throwable e) {
                    numStopsTB.setText(lastCorrectText);
                }
            }
        });
        SlotPresenter.AlignedHBox alignedhbox2 = SlotPresenter.AlignedHBox.newAlignedHBox(label("Number of Slots:"), numStopsTB, null);

        // The stop editors follow the three fixed rows, in stop order.
        vbox.getChildren().clear();
        vbox.getChildren().addAll(alignedhbox, alignedhbox1, alignedhbox2);
        vbox.getChildren().addAll(stopEditors);


        Style.configure(cycleMethodChoiceBox);
        return vbox;
    }

    /**
     * A drop-down button showing the given preview graphic.
     */
    private DropDownMenuButton previewButton(Node graphic) {
        DropDownMenuButton button = new DropDownMenuButton();
        button.setGraphic(graphic);
        return button;
    }

    private Label label(String text) {
        return new Label(text);
    }

    @Override
    public void setValue(Object value) {
        applyValue(value);
    }

    /**
     * Shows the value in the preview and the editors; false when it is not taken (a color
     * chooser holds a temporary color, or the content is not initialized).
     */
    protected boolean applyValue(Object value) {
        ((Rectangle) getValuePreview().getGraphic()).setFill((Paint) value);
        // The swatch has already been filled at this point, so it shows the value even when this
        // method then returns false.
        for (StopEditor stopEditor : stopEditors) {
            if (stopEditor.getColorChooser().isTemporary()) {
                // skip while a color chooser holds a temporary color
                return false;
            }
        }
        boolean bool;
        if (initialized) {
            // vbox is null until createContent has run; in that case true is returned without
            // touching any control.
            if (vbox != null) {
                List<Stop> stops;
                if (value instanceof LinearGradient) {
                    LinearGradient g = (LinearGradient) value;
                    // Selecting by the index of the gradient's cycle method fires the selection
                    // listener, so cycleMethod follows the value.
                    cycleMethodChoiceBox.getSelectionModel().select(cycleMethodChoiceBox.getItems().indexOf(g.getCycleMethod()));
                    proportionalCB.setSelected(g.isProportional());
                    stops = g.getStops();
                } else if (value instanceof RadialGradient) {
                    RadialGradient g = (RadialGradient) value;
                    cycleMethodChoiceBox.getSelectionModel().select(cycleMethodChoiceBox.getItems().indexOf(g.getCycleMethod()));
                    proportionalCB.setSelected(g.isProportional());
                    stops = g.getStops();
                } else {
                    // With assertions disabled, any other value yields an empty stop list, so any
                    // existing stop editors are removed below.
                    assert false: "Surprising gradient, " + (value == null ? "null" : value.getClass());
                    stops = Collections.emptyList();
                }
                // Writing the count text goes through the stop count listener, so numStops follows
                // too; a count below 2 is still stored as 2.
                numStopsTB.setText("" + stops.size());
                // A changed stop count rebuilds every editor: with two editors and a three-stop
                // gradient, both are removed and three new ones are appended. When the counts are
                // equal, the editors are reused by index.
                if (stopEditors.size() != stops.size()) {
                    for (StopEditor stopEditor : stopEditors) {
                        vbox.getChildren().remove(stopEditor);
                    }
                    // The old list is replaced with a new one rather than cleared.
                    stopEditors = FXCollections.observableArrayList();
                    for (Stop s : stops) {
                        StopEditor stopeditor2 = new StopEditor(s);
                        stopEditors.add(stopeditor2);
                    }
                    for (StopEditor stopEditor : stopEditors) {
                        vbox.getChildren().add(stopEditor);
                    }
                } else {
                    for (StopEditor stopEditor : stopEditors) {
                        int index = stopEditors.indexOf(stopEditor);
                        stopEditor.setStop(stops.get(index));
                        stopEditor.updateValues();
                    }
                }
            }
            bool = true;
        } else {
            bool = false;
        }
        return bool;
    }

    /**
     * Checks the validity of the offset value. The new offset must be between
     * (or equal) the previous and next values (or 0 or 1)
     */
    protected boolean validateOffset(final StopEditor stopEditor, double offset) {
        // Finds the editor by equals; an editor that is not in the list keeps index -1 and accepts
        // any offset.
        int index = -1;
        for (StopEditor s : stopEditors) {
            if (s.equals(stopEditor)) {
                index = stopEditors.indexOf(s);
                break;
            }
        }
        final int n = stopEditors.size();
        // Bounds are inclusive and only the neighbours are checked: the first stop has no lower
        // limit and the last no upper one, so with offsets 0.2, 0.5 and 0.8 the middle stop
        // accepts 0.2 to 0.8. With fewer than two editors every offset passes.
        if (index >= 0 && n >= 2) {
            return (index == n - 1 || offset <= stopEditors.get(index + 1).getStop().getOffset())
            && (index == 0 || offset >= stopEditors.get(index - 1).getStop().getOffset());
        } else {
            return true;
        }
    }

    /**
     * Labelled row used for each stop's offset field.
     */
    protected HBox hbox(String text, TextField textBox) {
        SlotPresenter.AlignedHBox alignedhbox3 = SlotPresenter.AlignedHBox.newAlignedHBox(label(text), textBox, null);
        return alignedhbox3;
    }
}
