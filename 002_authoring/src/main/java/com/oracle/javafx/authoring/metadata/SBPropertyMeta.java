package com.oracle.javafx.authoring.metadata;

import com.sun.javafx.beans.metadata.ConstrainedPropertyMetaData;
import com.sun.javafx.beans.metadata.PropertyMetaData;

import javafx.event.EventHandler;

/**
 * Property metadata backed by a {@link ConstrainedPropertyMetaData}.
 * 
 * Category names use "." as a delimiter:<br/>
 * <i>CATEGORY.SUBCATEGORY.INDEX</i>
 * 
 * Properties without a category fall into "Properties.Miscellaneous", event handlers without a
 * category into "Event.Miscellaneous".
 */
public class SBPropertyMeta extends PropertyMeta {

    private final ConstrainedPropertyMetaData pmeta;

    public SBPropertyMeta(ConstrainedPropertyMetaData pmeta) {
        super(pmeta.getName(), pmeta.getType(), pmeta.getConstraint());
        this.pmeta = pmeta;
    }

    static final String MISCELLANEOUS = "Properties.Miscellaneous";

    static final String MISCELLANEOUS_CODE = "Event.Miscellaneous";

    /**
     * @return The category. If none is assigned to this object, it will return
     *         "Properties.Miscellaneous" or "Event.Miscellaneous".
     */
    public String getCategory() {
        String category = pmeta.getCategory();

        //Category is empty or null, then category will be put into the miscellaneous category
        if (category == null || category.equals("")) {
            category = MISCELLANEOUS;
            //Check if it's an event callback
            if (pmeta.getType() instanceof Class) {
                Class<?> propClazz = (Class<?>) pmeta.getType();
                if (EventHandler.class.isAssignableFrom(propClazz)) {
                    category = MISCELLANEOUS_CODE;
                }
            }
        }
        return category;
    }

    /**
     * @return The index (parsed from the category {@link #getCategory()}) or -1 if not specified
     */
    public int getIndex() {
        // "Layout.Size.3" gives index 3; a third part that is not an integer throws
        // NumberFormatException.
        String[] splitCat = getCategory().split("\\.");
        int index = -1;
        if (splitCat.length > 2) {
            index = Integer.valueOf(splitCat[2]); //The index is the third element after splitting
        }
        return index;
    }

    @Override
    public boolean isReadOnly() {
        // An IMMUTABLE property is read-only only when its model property is a non-iterable prop,
        // so iterable contents stay editable.
        return super.isReadOnly()
                || pmeta.getMutability() == PropertyMetaData.Mutability.READ_ONLY
                || (pmeta.getMutability() == PropertyMetaData.Mutability.IMMUTABLE
                        && getModelProperty().isProp() && !getModelProperty().getProp()
                            .isIterable());
    }

    @Override
    public String toString() {
        // Prints the raw category, which may be null, not the fallback from getCategory.
        return super.toString() + "[category ] " + pmeta.getCategory();
    }
}
