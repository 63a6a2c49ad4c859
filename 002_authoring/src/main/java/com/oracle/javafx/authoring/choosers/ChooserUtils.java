/*
 * Helpers for the choosers' value fields and effects. They convert between fractions and
 * percentage text, check whether text parses as a double (optionally within bounds), and deep-copy
 * an Effect chain. cloneEffect copies the head with cloneSingleEffect, which rebuilds each known
 * effect type from its properties and uses cloneLight for a Lighting's light. It then follows the
 * chain through getEffectInput and links each copy under the previous one with setEffectInput.
 * Both reach the input by reflection, trying setInput/getInput and then the content-input
 * variants.
 */
package com.oracle.javafx.authoring.choosers;

import java.lang.reflect.Method;

import javafx.scene.effect.Bloom;
import javafx.scene.effect.BoxBlur;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.DisplacementMap;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.effect.Glow;
import javafx.scene.effect.InnerShadow;
import javafx.scene.effect.Light;
import javafx.scene.effect.Lighting;
import javafx.scene.effect.MotionBlur;
import javafx.scene.effect.PerspectiveTransform;
import javafx.scene.effect.Reflection;
import javafx.scene.effect.SepiaTone;
import javafx.scene.effect.Shadow;

/**
 * Chooser utils meathods
 */
public class ChooserUtils {

    /**
     * Not instantiable
     */
    private ChooserUtils() {}

    /**
     * Returns a string for the given percentage
     * @param d
     * @return
     */
    public static String percentage(double d) {
        // The cast truncates toward zero, so 0.456 becomes 45 and then "45%", and 1.0 gives
        // "100%".
        int i = (int)(d * 100);
        return String.valueOf(i)+"%";
    }

    /**
     * Returns the a double from the given string with percentage
     * @param s String representing a Double or Double % such as 0.4 or 40%
     * @return
     */
    public static double getDoubleWithPercentage(String s) {
        double d;
        // A trailing % marks a percentage, so "40%" becomes 40/100 = 0.4, while "0.4" is parsed as
        // is. Text that doesn't parse, including a lone "%", throws NumberFormatException, and
        // null throws NullPointerException.
        if (s.endsWith("%")) {
            s = s.substring(0,s.length()-1);
            d = Double.valueOf(s)/100;
        } else {
            d = Double.valueOf(s);
        }
        return d;
    }

    /**
     * Determines if the string can be represented as a Double
     * @param text
     * @return
     */
    public static boolean validateDouble(String text) {
        boolean validated = true;
        try {
            // Only the parse matters, and any exception (malformed text or null) yields false.
            // Strings that Double accepts, such as "NaN" or "1e3", count as valid.
            Double.valueOf(text).doubleValue();
        } catch (Exception e) {
            validated = false;
        }

        return validated;
    }

    /** 
     * Determines if the string can be represented as a Double within the specified
     * min and max range.
     * @param text
     * @return
     */
    public static boolean validateDouble(String text, double min, double max) {
        boolean validated = false;
        try {
            double d = Double.valueOf(text);
            // Both bounds are inclusive: with min 0 and max 1, "1" passes and "1.01" fails. NaN
            // fails both comparisons, so "NaN" is rejected here.
            validated = d >= min && d <= max;
        } catch (Exception e) {
            validated = false;
        }

        return validated;
    }

    /**
     * Returns a copy of the given Effect object
     * 
     * @param orig
     * @return returns null if the original is null
     */
    @SuppressWarnings("deprecation")
    public static Effect cloneEffect(Effect orig) {
        if (orig == null) {
            return null;
        }
        // The chain is copied link by link. For a DropShadow whose input is a Glow with no input,
        // the DropShadow is copied, then the Glow is copied and set as the copy's input, and the
        // loop stops when the Glow's input is null. Only the single input or content input of each
        // link is followed.
        Effect cloned = cloneSingleEffect(orig);
        Effect clonedParent = cloned;
        Effect origChild = getEffectInput(orig);
        while (origChild != null) {
            Effect clonedChild = cloneSingleEffect(origChild);
            setEffectInput(clonedParent, clonedChild);
            clonedParent = clonedChild;
            origChild = getEffectInput(origChild);
        }

        return cloned;
    }

    /**
     * Builds a new effect of the same type from the original's properties, and types not listed
     * here give null. Inputs are not handled here, because cloneEffect links them.
     */
    private static Effect cloneSingleEffect(Effect orig) {
        Object o = null;
        if (orig instanceof Bloom) {
            o = new Bloom(((Bloom)orig).getThreshold());
        } else if (orig instanceof Glow) {
            o = new Glow(((Glow)orig).getLevel());
        } else if (orig instanceof BoxBlur) {
            BoxBlur bb = (BoxBlur)orig;
            o = new BoxBlur(bb.getWidth(), bb.getHeight(), bb.getIterations());
        } else if (orig instanceof ColorAdjust) {
            ColorAdjust ca = (ColorAdjust)orig;
            o = new ColorAdjust(ca.getHue(), ca.getSaturation(), ca.getBrightness(), ca.getContrast());
        } else if (orig instanceof DisplacementMap) {
            // The map data object is passed along, so the original and the copy share one
            // FloatMap.
            DisplacementMap dm = (DisplacementMap)orig;
            o = new DisplacementMap(dm.getMapData(),
                                           dm.getOffsetX(),
                                           dm.getOffsetY(),
                                           dm.getScaleX(),
                                           dm.getScaleY());
        } else if (orig instanceof DropShadow) {
            DropShadow ds = (DropShadow)orig;
            DropShadow newds = new DropShadow(ds.getBlurType(),
                                              ds.getColor(),
                                              ds.getRadius(),
                                              ds.getSpread(),
                                              ds.getOffsetX(),
                                              ds.getOffsetY());
            // Width and height are set after construction so the copy ends with the original's
            // values even where they differ from what the radius alone gives.
            newds.setWidth(ds.getWidth());
            newds.setHeight(ds.getHeight());
            o = newds;
        } else if (orig instanceof GaussianBlur) {
            o = new GaussianBlur(((GaussianBlur)orig).getRadius());
        } else if (orig instanceof InnerShadow) {
            InnerShadow is = (InnerShadow)orig;
            InnerShadow newis = new InnerShadow();
            newis.setBlurType(is.getBlurType());
            newis.setChoke(is.getChoke());
            newis.setColor(is.getColor());
            newis.setRadius(is.getRadius());
            newis.setOffsetX(is.getOffsetX());
            newis.setOffsetY(is.getOffsetY());
            newis.setWidth(is.getWidth());
            newis.setHeight(is.getHeight());
            o = newis;
        } else if (orig instanceof Lighting) {
            Lighting l = (Lighting)orig;
            Lighting newl = new Lighting(cloneLight(l.getLight()));
            newl.setDiffuseConstant(l.getDiffuseConstant());
            // The bump input is shared with the original rather than copied; only the light is
            // cloned.
            newl.setBumpInput(l.getBumpInput());
            newl.setSpecularConstant(l.getSpecularConstant());
            newl.setSpecularExponent(l.getSpecularExponent());
            newl.setSurfaceScale(l.getSurfaceScale());
            o = newl;
       } else if (orig instanceof MotionBlur) {
            MotionBlur mb = (MotionBlur)orig;
            o = new MotionBlur(mb.getAngle(), mb.getRadius());
        } else if (orig instanceof PerspectiveTransform) {
            PerspectiveTransform pt = (PerspectiveTransform)orig;
            o = new PerspectiveTransform(pt.getUlx(),
                                         pt.getUly(),
                                         pt.getUrx(),
                                         pt.getUry(),
                                         pt.getLrx(),
                                         pt.getLry(),
                                         pt.getLlx(),
                                         pt.getLly());
       } else if (orig instanceof Reflection) {
            Reflection r = (Reflection)orig;
            o = new Reflection(r.getTopOffset(),
                               r.getFraction(),
                               r.getTopOpacity(),
                               r.getBottomOpacity());
        } else if (orig instanceof SepiaTone) {
            o = new SepiaTone(((SepiaTone)orig).getLevel());
        } else if (orig instanceof Shadow) {
            Shadow s = (Shadow)orig;
            Shadow news = new Shadow(s.getBlurType(), s.getColor(), s.getRadius());
            news.setWidth(s.getWidth());
            news.setHeight(s.getHeight());
            o = news;
        }
        return (Effect)o;
    }

    private static Light cloneLight(Light light) {
        Light newlight = null;

        if (light != null) {
            // Spot is tested before Point because Light.Spot extends Light.Point. In the other
            // order, spots would be copied as points and lose their target and exponent.
            if (light instanceof Light.Distant) {
                Light.Distant d = (Light.Distant)light;
                Light.Distant newd = new Light.Distant();
                newd.setAzimuth(d.getAzimuth());
                newd.setElevation(d.getElevation());
                newd.setColor(d.getColor());
                newlight = newd;
            } else if (light instanceof Light.Spot) {
                Light.Spot s = (Light.Spot)light;
                Light.Spot news = new Light.Spot();
                news.setColor(s.getColor());
                news.setSpecularExponent(s.getSpecularExponent());
                news.setX(s.getX());
                news.setY(s.getY());
                news.setZ(s.getZ());
                news.setPointsAtX(s.getPointsAtX());
                news.setPointsAtY(s.getPointsAtY());
                news.setPointsAtZ(s.getPointsAtZ());
                newlight = news;
            } else if (light instanceof Light.Point) {
                Light.Point p = (Light.Point)light;
                Light.Point newp = new Light.Point();
                newp.setColor(p.getColor());
                newp.setX(p.getX());
                newp.setY(p.getY());
                newp.setZ(p.getZ());
                newlight = newp;
            }
            // A null light gives null. A light of any other type trips this assertion when
            // assertions are enabled, and otherwise gives null.
            assert(newlight != null);
        }
        return newlight;
    }


    /**
     * Sets the child effect on the given parent effect
     * @param parent
     * @param child
     */
    @SuppressWarnings("deprecation")
    static void setEffectInput(Effect parent, Effect child) {
        try {
            // Most effects expose setInput(Effect). If that lookup or call fails, setContentInput
            // is tried, which Lighting declares. If both fail, the exception is swallowed and the
            // parent keeps its own input.
            Method m = parent.getClass().getMethod("setInput", Effect.class);

            m.invoke(parent, child);
        } catch (Exception e) {
            // this may be a Reflection
            try {
                Method m = parent.getClass().getMethod("setContentInput", Effect.class);

                m.invoke(parent, child);
            } catch (Exception ee) {
                // do nothing
            }
        }
    }

    /**
     * Returns the child effect for the given parent effect
     * @param e
     * @return
     */
    @SuppressWarnings("deprecation")
    public static Effect getEffectInput(Effect e) {
        Effect found = null;
        try {
            // Mirrors setEffectInput: getInput first, then getContentInput. An effect with
            // neither, or a failing call, yields null, which ends cloneEffect's walk.
            Method m = e.getClass().getMethod("getInput");
            found = (Effect)m.invoke(e);
        } catch (Throwable t) {
            // do nothing
            try {
                Method m = e.getClass().getMethod("getContentInput");
                found = (Effect)m.invoke(e);
            } catch (Throwable tt) {
                // do nothing
            }
        }

        return found;
    }
}
