package com.oracle.javafx.authoring;

import com.sun.javafx.util.Utils;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * Style. Contains variables pertaining to the window / style
 * portion of the document that's specific to this application.
 * I'm putting all window style information in here, not just
 * values that can be overridden by the user.
 *
 */
public class Style {

    /** UNUSED */
    private Style() {
        // Style holds only static members; this constructor is never called and fails at once if
        // assertions are enabled.
        assert false;
    }

    ////////////////////////////////////////////////////////////////
    //
    // Canvas
    //

    /* color theme for edit panel */
    public static final Color BASE_COLOR = Color.rgb(50, 50, 50);
    public static final Color ACCENT_COLOR = Color.web("#88b3d2");
    /**
     * Derives a shade of BASE_COLOR from a gray level 0..255, using the brightness factor from
     * findColor.
     */
    public static Color getColor(int srcGray) {
        return Utils.deriveColor(BASE_COLOR, findColor(srcGray, BASE_COLOR));
    }

    /**
     * Same shade as the one-argument getColor, then rebuilt with the given alpha, which the Color
     * constructor requires to be within 0..1.
     */
    private static Color getColor(int srcGray, double alpha) {
        Color solid = Utils.deriveColor(BASE_COLOR, findColor(srcGray, BASE_COLOR));
        return new Color(solid.getRed(), solid.getGreen(), solid.getBlue(), alpha);
    }

    /** Marquee selection colors */
    public static final Color MARQUEE_COLOR = Color.rgb(178,178,229, 0.2f);
    public static final Color MARQUEE_BORDER_COLOR = Color.rgb(0,0,0, 0.3f);

    

    /**
     * Returns a positive factor when gray is brighter than the base, zero when equally bright, and
     * negative when darker. Both callers pass BASE_COLOR, so newBaseBrightness equals
     * baseBrightness.
     */
    private static double findColor(int gray, Color baseColor) {
        Color src = Color.rgb(gray, gray, gray);

        double srcBrightness = Utils.calculateBrightness(src);
        double baseBrightness = Utils.calculateBrightness(BASE_COLOR);
        double newBaseBrightness = Utils.calculateBrightness(baseColor);

        double[] srcHSB = Utils.RGBtoHSB(src.getRed(), src.getGreen(), src.getBlue());
        double[] baseHSB = Utils.RGBtoHSB(BASE_COLOR.getRed(), BASE_COLOR.getGreen(), BASE_COLOR.getBlue());

        double calulatedBrightnessFactor;
       
        // The branch and correction tests use calculateBrightness, while the factor itself uses
        // HSB brightness. Example with base 50: gray 150 gives (150-50)/(255-50) ≈ 0.488 before
        // the correction divisor.
        if (srcBrightness > baseBrightness) {
            // since it's lighter, normalize between the brightest (1.0) and the
            // base color
            calulatedBrightnessFactor = (srcHSB[2] - baseHSB[2]) / (1 - baseHSB[2]);
            // the constants below are used since the brightness algorithm
            // isn't perfect. This brings things back in line appearance
            // wise.
            if (baseBrightness > .85f) {
                // Dividing by 1.6 damps lightening for very bright bases. The divisors below 1
                // further down amplify it, and more strongly the darker the base.
                calulatedBrightnessFactor /= 1.6f;
            }
            else if (baseBrightness > .60f) {
                 //we don't do anything.
            }
            else if (baseBrightness > .50) {
                calulatedBrightnessFactor /= .9f;
            }
            else if (baseBrightness > .40f) {
                calulatedBrightnessFactor /= .8f;
            }
            else if (baseBrightness > 0.3f){
                calulatedBrightnessFactor /= .7f;
            }
            else {
                calulatedBrightnessFactor /= .6f;
            }
        }
        else {
            // we're darker here, so mix with black using the brightness';
            // this is simply going to be a ratio against the source color's
            // brightness.
            calulatedBrightnessFactor = (srcHSB[2] / baseHSB[2]) - 1;
            // the algorithm above doesn't appear to be perfect, so for low
            // brightness values, it's a little less evident due to the
            // calculations above, so I amp a little of the darkness below.
            if (baseBrightness < 0.2f && newBaseBrightness < 0.5f) {
                // Dividing by 0.6 deepens the darkening, here from -0.5 to about -0.83.
                calulatedBrightnessFactor /= (0.6f);
            }
        }

        return calulatedBrightnessFactor;
    }
    
    /** Antialias */
    public static final boolean ANTIALIAS = true;

    public static final boolean IMAGE_ANTIALIAS = true;

    public static final double GUIDELINE_STROKE_WIDTH = 1.0;

    private static final Color TEXT_COLOR_LIGHT           = Color.web("#e7e7e7");

    ////////////////////////////////////////////////////////////////
    //
    // Fonts
    //

    public static final Font LCD_FONT = isMac() ? Font.font("Menlo", 12) : Font.font("Andale Mono", 12);

    public static final String FONT_FAMILY = "dialog";
   
    /**
     * LCD_FONT calls this during class initialisation, so the font is fixed once Style loads.
     */
    private static boolean isMac() {
        return com.oracle.javafx.authoring.util.Utils.IS_MAC;
    }

    public static void configure(TextField textField, boolean assignableFrom) {
    }


    public static void configure(TextField textField) {
    }

    public static void configure(ChoiceBox<?> paintTypeChoiceBox) {
    }

    public static void configure(Label label) {
    }

    ////////////////////////////////////////////////////////////////
    //
    // Colours and fonts of the panels' own drawn controls (trees, buns, tool and message bars)
    //

    /** Shades of the base colour, named by their gray level 0..255 (see getColor). */
    public static final Color COLOR_19 = getColor(19);
    public static final Color COLOR_30 = getColor(30);
    public static final Color COLOR_40 = getColor(40);
    public static final Color COLOR_42 = getColor(42);
    public static final Color COLOR_50 = getColor(50);
    public static final Color COLOR_57 = getColor(57);
    public static final Color COLOR_58 = getColor(58);
    public static final Color COLOR_60 = getColor(60);
    public static final Color COLOR_64 = getColor(64);
    public static final Color COLOR_69 = getColor(69);
    public static final Color COLOR_85 = getColor(85);
    public static final Color COLOR_89 = getColor(89);
    public static final Color COLOR_99 = getColor(99);
    public static final Color COLOR_103 = getColor(103);
    public static final Color COLOR_111 = getColor(111);
    public static final Color COLOR_140 = getColor(140);

    /** The accent colour darkened, for selected rows drawn on the dark panels. */
    public static final Color ACCENT_COLOR_DARK = ACCENT_COLOR.darker();
    /** Fill of selected rows and items. */
    public static final Color SELECTION_COLOR = ACCENT_COLOR;
    /** The focus ring, as .focus-renderer in Theme.css. */
    public static final Color FOCUS_COLOR = Color.web("#0093ff");
    /** Ring of a selection that does not have the focus, the stroke of unselected squares in Theme.css. */
    public static final Color NONFOCUS_SELECTION_COLOR = Color.web("#a0a0a0");
    /** Text on the dark panels. */
    public static final Color TEXT_PAINT = TEXT_COLOR_LIGHT;
    /** Text of menus drawn on the dark panels. */
    public static final Color MENU_TEXT_COLOR = TEXT_COLOR_LIGHT;
    /** Dimmed text, as .hierarchy-readonly-info in Hierarchy.css. */
    public static final Color DIMMED_TEXT_PAINT = Color.web("#808080");
    /** Text of items in error, light enough for the dark panels. */
    public static final Color ERROR_TEXT_COLOR_LIGHT = Color.web("#ff7f7f");

    /** The tool's text fonts: regular, small, small bold. */
    public static final Font FONT = Font.font(FONT_FAMILY, 12);
    public static final Font SMALL_FONT = Font.font(FONT_FAMILY, 11);
    public static final Font SMALL_BOLD_FONT = Font.font(FONT_FAMILY, FontWeight.BOLD, 11);
    /** Distance from the top of a line of text to its baseline, for FONT and SMALL_FONT. */
    public static final double FONT_ASCENT = ascent(FONT);
    public static final double SMALL_FONT_ASCENT = ascent(SMALL_FONT);

    /** Transient messages: the look of .transient-message in MessageBar.css. */
    public static final Color MESSAGE_BG_FILL = Color.web("#fff3b0");
    public static final Color MESSAGE_BG_STROKE = MESSAGE_BG_FILL.darker();
    public static final Color MESSAGE_CORNER_FILL = MESSAGE_BG_FILL;
    public static final Color MESSAGE_CORNER_STROKE = MESSAGE_BG_STROKE;
    public static final Color MESSAGE_FG = Color.BLACK;
    public static final Color MESSAGE_LINK_COLOR = FOCUS_COLOR;
    public static final Font MESSAGE_FONT = FONT;
    public static final Effect MESSAGE_EFFECT = new DropShadow(4, Color.rgb(0, 0, 0, 0.4));
    public static final Effect MESSAGE_CORNER_EFFECT = new DropShadow(2, Color.rgb(0, 0, 0, 0.4));

    /** The ascent of a font: the baseline offset of a line of text in it. */
    private static double ascent(Font font) {
        Text text = new Text("Xg");
        text.setFont(font);
        return text.getBaselineOffset();
    }
}
