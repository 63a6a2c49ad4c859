/*
 * Edits an Effect-valued slot through an EffectChooserPane and shows the names in the effect chain
 * as preview text. Chooser revisions reach the model through update, with a transaction for
 * revisionProperty and none for liveRevisionProperty, while setValue pushes outside values into
 * the preview and the chooser. Both directions pass clones, so the chooser is not handed the
 * instance held in rootEffect or set on the model. The internalChange flag mutes the listeners
 * while setValue writes into the chooser.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.choosers.ChooserUtils;
import com.oracle.javafx.authoring.choosers.EffectChooserPane;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.Node;
import javafx.scene.effect.Effect;

public class EffectCustomizer extends SlotValueCustomizer
{

    private EffectChooserPane ecp;
    private Effect rootEffect;
    /**
     * True only while setValue hands a clone to the chooser, so the revision change this causes is
     * not sent back to the model.
     */
    private boolean internalChange = false;

    public EffectCustomizer(Frame frame, String propertyName)
    {
        super(frame, propertyName);
    }

    @Override
    protected Node createContent()
    {
        updatePreview();

        ecp = new EffectChooserPane(rootEffect);
        ecp.revisionProperty().addListener(new InvalidationListener()
        {
            @Override
            public void invalidated(Observable observable)
            {
                update(true);
            }
        });
        ecp.liveRevisionProperty().addListener(new InvalidationListener()
        {
            @Override
            public void invalidated(Observable observable)
            {
                update(false);
            }
        });

        return ecp;
    }

    private void update(boolean useTransaction)
    {
        if (internalChange)
        {
            return;
        }

        // NB: if we don't clone the root effect we will also end up
        // modifying what was set to the model property
        rootEffect = ChooserUtils.cloneEffect(ecp.getRootEffect());
        setModelValue(rootEffect, useTransaction);

        updatePreview();
        setUndeterminate(false);
    }

    @Override
    public void setValue(Object value)
    {
        // The same Effect object is ignored, including null when rootEffect is already null.
        if (value == rootEffect)
        {
            return;
        }

        // Update preview.
        if (value == null)
        {
            rootEffect = null;
        } else if (isUndeterminate(value))
        {
            setUndeterminate(true);
            rootEffect = null;
        } else
        {
            setUndeterminate(false);
            assert value instanceof Effect;
            rootEffect = (Effect) value;
        }
        updatePreview();

        // Update editor.
        if (ecp != null)
        {
            internalChange = true;
            try
            {
                // We don't set this instance since we need a new instance
                // every time (otherwise effect state is reflected from one
                // instance to the next).
                ecp.setRootEffect(ChooserUtils.cloneEffect(rootEffect));
            } finally
            {
                internalChange = false;
            }
        }
    }

    private void updatePreview()
    {
        String previewStr;
        // Undeterminate shows a dash, no effect shows an empty string, and otherwise the preview
        // lists the chain of names.
        if (isUndeterminate())
        {
            previewStr = "-";
        } else if (rootEffect == null)
        {
            previewStr = "";
        } else
        {
            previewStr = getEffectNames(rootEffect);
        }
        setPreviewString(previewStr);
    }

    @Override
    public Object getValue()
    {
        return rootEffect;
    }

    @Override
    public Class<?> getValueType()
    {
        return Effect.class;
    }

    /**
     * Walks from the root through ChooserUtils.getEffectInput until it returns null, joining
     * simple class names with commas: if a Glow's input is a GaussianBlur with no input of its
     * own, the result is Glow, GaussianBlur.
     */
    private String getEffectNames(Effect root)
    {
        StringBuilder strBuild = new StringBuilder();
        Effect adding = root;
        while (adding != null)
        {
            strBuild.append(adding.getClass().getSimpleName());
            adding = ChooserUtils.getEffectInput(adding);
            if (adding != null)
            {
                strBuild.append(", ");
            }
        }
        return strBuild.toString();
    }
}
