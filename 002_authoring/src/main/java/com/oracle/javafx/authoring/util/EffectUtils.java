package com.oracle.javafx.authoring.util;

import com.oracle.javafx.authoring.persist.Prop;

import javafx.scene.effect.Effect;

/**
 * Utilities for effects.
 */
public class EffectUtils
{
    private EffectUtils()
    {
        assert false;
    }

    /**
     * Get input property of an effect: the "input" prop, or failing that,
     * the "contentInput" prop.
     *
     * @param effect the bean we are querying
     * @return the input prop, or null when neither prop could be got
     */
    public static Prop getInput(Object effect)
    {
        // Tries "input" first and falls back to "contentInput" only when that lookup throws. A
        // null return means neither property exists.
        Prop p = null;
        try
        {
            p = Prop.of(effect, "input");
        }
        catch (Exception ex)
        {
            try
            {
                p = Prop.of(effect, "contentInput");
            }
            catch (Exception ex2)
            {
            }
        }
        return p;
    }

    /**
     * Is this the input property for an effect?
     */
    public static boolean isInputProperty(Object bean, Prop prop)
    {
        // Both name and type must match. A property named "input" whose type is not an Effect, or
        // is a parameterized type, does not count.
        return (bean instanceof Effect)
               && ("input".equals(prop.name) || "contentInput".equals(prop.name))
               && prop.getType() instanceof Class
               && Effect.class.isAssignableFrom((Class<?>)prop.getType());
    }
}
