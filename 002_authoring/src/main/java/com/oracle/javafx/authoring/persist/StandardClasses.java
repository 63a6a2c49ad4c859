package com.oracle.javafx.authoring.persist;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The classes an FXD document names by their simple name: the JavaFX scene graph, shape, paint,
 * effect, transform, text, image, media, layout, control and animation classes. The map goes from
 * the simple name to the fully qualified name; only classes that the running platform has are in it.
 */
public final class StandardClasses {

    /**
     * Each row is a package followed by simple class names from it. If a simple name appeared in
     * two rows, the later row's put would replace the earlier mapping but keep the first position.
     */
    private static final String[][] PACKAGES = {
        {"javafx.scene", "Group", "Node", "Parent", "Scene", "ImageCursor", "Cursor"},
        {"javafx.scene.shape", "Arc", "ArcTo", "Circle", "ClosePath", "CubicCurve", "CubicCurveTo",
            "Ellipse", "HLineTo", "Line", "LineTo", "MoveTo", "Path", "Polygon", "Polyline",
            "QuadCurve", "QuadCurveTo", "Rectangle", "SVGPath", "VLineTo", "StrokeLineCap",
            "StrokeLineJoin", "StrokeType", "FillRule", "ArcType"},
        {"javafx.scene.paint", "Color", "CycleMethod", "LinearGradient", "RadialGradient", "Stop"},
        {"javafx.scene.effect", "Blend", "BlendMode", "Bloom", "BoxBlur", "ColorAdjust", "ColorInput",
            "DisplacementMap", "DropShadow", "FloatMap", "GaussianBlur", "Glow", "ImageInput",
            "InnerShadow", "Light", "Lighting", "MotionBlur", "PerspectiveTransform", "Reflection",
            "SepiaTone", "Shadow", "BlurType"},
        {"javafx.scene.transform", "Affine", "Rotate", "Scale", "Shear", "Translate"},
        {"javafx.scene.text", "Font", "FontPosture", "FontWeight", "Text", "TextAlignment"},
        {"javafx.scene.image", "Image", "ImageView"},
        {"javafx.scene.media", "Media", "MediaPlayer", "MediaView"},
        {"javafx.scene.layout", "BorderPane", "FlowPane", "GridPane", "HBox", "Pane", "Region",
            "StackPane", "TilePane", "VBox", "AnchorPane"},
        {"javafx.scene.control", "Button", "CheckBox", "ChoiceBox", "Hyperlink", "Label", "ListView",
            "PasswordField", "ProgressBar", "ProgressIndicator", "RadioButton", "ScrollBar",
            "ScrollPane", "Separator", "Slider", "TextField", "TextArea", "ToggleButton",
            "ToggleGroup", "Tooltip"},
        {"javafx.geometry", "HPos", "VPos", "Pos", "Insets", "Orientation"},
        {"javafx.animation", "Interpolator", "KeyFrame", "KeyValue", "Timeline"},
        {"javafx.util", "Duration"},
    };

    /**
     * Built once, on the first call, under the class lock that getClassMap holds.
     */
    private static Map<String, String> classMap;

    private StandardClasses() {
    }

    /**
     * Returns the unmodifiable map from simple class name to fully qualified class name.
     */
    public static synchronized Map<String, String> getClassMap() {
        if (classMap == null) {
            // LinkedHashMap keeps the table order, so iteration follows the rows above.
            Map<String, String> map = new LinkedHashMap<String, String>();
            for (String[] pkg : PACKAGES) {
                for (int i = 1; i < pkg.length; i++) {
                    String fullName = pkg[0] + "." + pkg[i];
                    try {
                        // initialize=false checks that the class exists without running its static
                        // initializers. The lookup uses this class's loader.
                        Class.forName(fullName, false, StandardClasses.class.getClassLoader());
                        map.put(pkg[i], fullName);
                    } catch (ClassNotFoundException ex) {
                        // not on this platform: such a name is written in full
                    }
                }
            }
            // Wrapped so callers cannot change the map every later call shares.
            classMap = Collections.unmodifiableMap(map);
        }
        return classMap;
    }
}
