/*
 * Links any scene-graph object to its design-time model, stored in DesignData.MODEL under the
 * object, with FxmlObject wrappers unwrapped first. A model weakly references its owner, shares a
 * ModelPropertyList of persistence items, and holds an observable FxmlData and an initialized
 * flag. Static factories choose the subclass from the owner's type and attach FxmlData for fx:id,
 * header comments, includes and constants. Static accessors accept a null model and return null,
 * false or an empty list. The static initializer registers the two TableView resize policies as
 * fx:constant values.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.model.DesignData;
import com.oracle.javafx.authoring.persist.FxmlObject;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.SaveFxml;
import com.oracle.javafx.authoring.util.MapBuilder;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TableView;
import javafx.scene.paint.Color;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.RadialGradient;

/**
 * The FXML model for a scenegraph object.
 * <p>It provides the fully resolved result of processing the FXML data at design-time.
 * For example, it provides a resolved list of children nodes for a Parent.
 * <p>The model is used to re-generate a valid FXML description and to trigger Properties changes.
 */
public class Model {

    /**
     * A WeakReference does not keep the owner alive, so owner.get() can return null once the
     * object is collected.
     */
    final WeakReference<Object> owner;
    final ModelPropertyList list;
    /**
     * Set only by markInitialized and read by isInitialilized.
     */
    boolean initialized = false;

    private SimpleObjectProperty<FxmlData> fxmlDataProperty = new SimpleObjectProperty<FxmlData>();

    Model(Object owner, ModelPropertyList list) {
	this.owner = new WeakReference<Object>(owner);
	this.list = list;

	// Map owners need a MapModel and Collection owners need a CollectionModel; create(Object,
	// ModelPropertyList) picks accordingly.
	assert (!(owner instanceof Map<?, ?>) || (this instanceof MapModel)) : "Model should be a MapModel";
	assert (!(owner instanceof Collection<?>) || (this instanceof CollectionModel)) : "Model should be a CollectionModel";
    }

    public ReadOnlyObjectProperty<FxmlData> fxmlDataProperty() {
	return fxmlDataProperty;
    }

    public FxmlData getFxmlData() {
	return fxmlDataProperty.get();
    }

    void setFxmlData(FxmlData data) {
	fxmlDataProperty.set(data);
    }

    public List<PersistenceItem> getPersistenceItems() {
	return list.getLocalItems();
    }

    void setContent(Object value) {
	assert (!(this instanceof CollectionModel));
	// The value is wrapped as a nested instance whose bean is the owner; null clears the content.
	XmlNestedInstance content = value == null ? null
		: new XmlNestedInstance(owner.get(), value);
	list.setContent(content);
    }

    @Override
    public String toString() {
	return getClass().getSimpleName() + ":" + getPersistenceItems();
    }

    // Objects for which no model is looked up; currently none are skipped.
    private static boolean skip(Object obj) {
	return false;
    }

    public static Model get(Object obj) {
	assert obj != null;

	// Arrays never get a model. The lookup unwraps FxmlObject so a wrapper and its wrapped object
	// share one model; the result is null when none is registered.
	if (skip(obj) || obj.getClass().isArray()) {
	    return null;
	} else {
	    Model ml = null;
	    if (obj instanceof FxmlObject) {
		obj = ((FxmlObject) obj).getObject();
	    }
	    ml = (Model) DesignData.MODEL.get(obj);
	    return ml;
	}
    }

    /**
     * Gets the Model, if any, that holds the property model data value for the
     * specified property.
     */
    public static Model getModelForProp(Object owner, Prop prop, Object value) {
	Model model = null;
	// For readable list or map properties, the passed value's model is used only if the property
	// is writable; otherwise the current value is read from the owner. Example: for a read-only
	// list property, value is replaced by prop.get(owner) and that list's model is returned.
	if (prop.isReadable() && (prop.isIterable() || prop.isMap())) {
	    model = value == null || !prop.isWritable() ? null : get(value);
	    if (model == null && owner != null) {
		value = prop.get(owner);
	    }
	}
	if (model == null) {
	    model = value == null ? null : get(value);
	}
	return model;
    }

    /**
     * Gets the Model for a property, creating a Model, if necessary, if an
     * existing model isn't found.
     */
    public static Model createOrGetModelForProp(Object owner, Prop prop, Object value) {
    	Model model = getModelForProp(owner, prop, value);
    	if (model != null) {
    		return model;
    	}
    	// Prefers the owner's current property value and falls back to the passed value; if both
    	// are null there is nothing to model.
    	Object val = prop.isReadable() ? prop.get(owner) : value;
    	val = val == null ? value : val;
    	if (val == null) {
    		return null;
    	}
    	Model ownerModel = get(owner);
    	if (prop.isIterable() && ownerModel != null) {
    		TargetPropertyValue tpv = ownerModel.list.findTargetFor(owner, prop);
    		// A collection at the owner's default property is handled by
    		// DefaultPropertyCollectionModel instead of a plain model.
    		if (tpv != null && tpv.getFxmlInputType() == TargetPropertyValue.FxmlInputType.AT_DEFAULT_PROPERTY) {
    			return DefaultPropertyCollectionModel.createOrGetModelForProp(owner, prop, value);
    		}
    	}
    	return create(val);
    }

    /**
     * Gets the {@code PersistenceItems} of the model of the specified object
     */
    public static List<PersistenceItem> getPersistenceItemsFor(Object owner) {
	return getPersistenceItems(get(owner));
    }

    public static List<PersistenceItem> getPersistenceItems(Model model) {
	if (model == null) {
	    return Collections.emptyList();
	} else {
	    return model.getPersistenceItems();
	}
    }

    /**
     * Creates the Model associated with an object.
     */
    public static Model create(Object obj) {
	// ModelPropertyList.create is expected to register the model, so the result is read back
	// through get.
	assert get(obj) == null;
	ModelPropertyList.create(obj);

	return get(obj);
    }

    static Model create(Object obj, ModelPropertyList list) {
	assert get(obj) == null;
	Model model;
	// Iterable is tested before Map, so an object that is both gets a CollectionModel.
	if (obj instanceof Iterable<?>) {
	    model = new CollectionModel(obj, list);
	} else if (obj instanceof Map<?, ?>) {
	    model = new MapModel((Map<?, ?>) obj, list);
	} else {
	    model = new Model(obj, list);
	}
	if (obj instanceof FxmlObject) {
	    obj = ((FxmlObject) obj).getObject();
	}
	// Registered under the unwrapped object, matching the key get uses.
	DesignData.MODEL.set(obj, model);

	return model;
    }

    /**
     * Creates the Model associated with an object, or return the current one if
     * it exists
     */
    static Model createOrGet(Object obj) {
	// Returns the registered model when there is one, so repeated calls do not build duplicates.
	Model model = get(obj);
	if (model == null) {
	    model = create(obj);
	}
	return model;
    }

    /**
     * Makes sure both a model and an FxmlData exist; a new FxmlData starts blank, with no id,
     * factory or source.
     */
    static Model withFxmlDataFor(Object obj) {
	Model model = get(obj);
	if (model == null) {
	    model = create(obj);
	}
	FxmlData data = model.getFxmlData();
	if (data == null) {
	    model.setFxmlData(FxmlData.make(obj));
	}
	return model;
    }

    public static Model addHeaderComment(Object obj, String comment) {
	Model model = withFxmlDataFor(obj);
	FxmlData data = model.getFxmlData();
	data.addHeaderComment(comment);
	return model;
    }

    public static Model withFxId(Object obj, String fxId) {
	Model model = withFxmlDataFor(obj);
	FxmlData data = model.getFxmlData();
	data.setFxId(fxId);
	return model;
    }

    /**
     * Creates Model and FxmlData for an element that has FXML metadata attrs.
     */
    public static Model makeFxmlDataIfNeeded(Class<?> type, Object obj, Map<String, ?> metaAttributes) {
	Model model = get(obj);

	FxmlData data = getFxmlData(model);

	assert (data == null) || isFactoryConstant(model)
		|| SaveFxml.isLiteralValue(obj) : "FxmlData already exists for " + obj + " <" + type + "> "
			+ metaAttributes;

	// A model declared as a constant keeps its data, so meta attributes on a shared constant such
	// as a TableView policy do not replace it.
	if ((data != null) && isFactoryConstant(model)) {
	    return model;
	}

	data = FxmlData.makeIfNeeded(type, obj, metaAttributes);
	if (data == null) {
	    return model;
	}

	// A model is created only once there is data to store; with no model and no fx attributes the
	// result stays null.
	if (model == null) {
	    model = create(obj);
	}

	model.setFxmlData(data);

	return model;
    }

    /**
     * Creates Model and FxmlData for a literal gradient value, which will be
     * saved to the FXML file as an element.
     */
    public static Model makeModelForLiteral(Class<?> type, Object obj, Map<String, ?> metaAttributes) {
	// Gradients are saved as elements rather than as attribute strings; makeForLiteral sets that
	// flag.
	assert obj instanceof LinearGradient || obj instanceof RadialGradient;
	assert obj instanceof Paint && !(obj instanceof Color);
	Model model = get(obj);

	FxmlData data = getFxmlData(model);

	assert (data == null) || isFactoryConstant(model) : "FxmlData already exists for " + obj + " <" + type
		+ "> " + metaAttributes;

	if ((data != null) && isFactoryConstant(model)) {
	    return model;
	}

	data = FxmlData.makeForLiteral(type, obj, metaAttributes);
	if (data == null) {
	    return model;
	}

	if (model == null) {
	    model = create(obj);
	}

	model.setFxmlData(data);

	return model;
    }

    /**
     * Null-tolerant helper that the accessors below use so a missing model or missing data reads
     * as absent.
     */
    public static FxmlData getFxmlData(Model model) {
	return model == null ? null : model.getFxmlData();
    }

    public static boolean hasFactory(Model model) {
	return getFxmlData(model) != null && model.getFxmlData().fxFactory != null;
    }

    public static String getFxId(Model model) {
	return getFxmlData(model) == null ? null : model.getFxmlData().getFxId();
    }

    public static String getSource(Model model) {
	return getFxmlData(model) == null ? null : model.getFxmlData().getSource();
    }

    public static String getFxRootType(Model model) {
	return getFxmlData(model) == null ? null : model.getFxmlData().getFxRootType();
    }

    public static String getCopySourceId(Model model) {
	return getFxmlData(model) == null ? null : model.getFxmlData().getCopySourceId();
    }

    /**
     * The three boolean checks below test whether the matching source string is present.
     */
    public static boolean isIncluded(Model model) {
	return getSource(model) != null;
    }

    public static boolean isFxRoot(Model model) {
	return getFxRootType(model) != null;
    }

    public static boolean isCopy(Model model) {
	return getCopySourceId(model) != null;
    }

    public static Class<?> getFactoryClass(Model model) {
	FxmlData.FactorySource fxFactory = getFactorySource(model);
	return fxFactory == null ? null : fxFactory.getType();
    }

    public static String getFactoryName(Model model) {
	FxmlData.FactorySource fxFactory = getFactorySource(model);
	return fxFactory == null ? null : fxFactory.getName();
    }

    public static String getFactoryAttribute(Model model) {
	FxmlData.FactorySource fxFactory = getFactorySource(model);
	return fxFactory == null ? null : fxFactory.getAttributeName();

    }

    public static FxmlData.FactorySource getFactorySource(Model model) {
	FxmlData data = getFxmlData(model);
	return data == null ? null : data.fxFactory;
    }

    public static boolean isFactoryMethod(Model model) {
	FxmlData.FactorySource fxFactory = getFactorySource(model);
	return fxFactory instanceof FxmlData.FactoryMethod;
    }

    public static boolean isFactoryConstant(Model model) {
	FxmlData.FactorySource fxFactory = getFactorySource(model);
	return fxFactory instanceof FxmlData.ConstantField;
    }

    public static List<String> getHeaderComments(Model model) {
	FxmlData data = getFxmlData(model);
	if (data == null) {
	    return Collections.emptyList();
	}
	return data.getHeaderComments();
    }

    /**
     * Returns false for a null model.
     */
    public static boolean isInitialilized(Model model) {
	if (model == null) {
	    return false;
	}
	return model.initialized;
    }

    public static void markInitialized(Model model) {
	if (model != null) {
	    model.initialized = true;
	}
    }

    static Model createIncludeModel(Object obj, String source) {
	assert !(obj instanceof Model);

	assert obj != null;
	Model model = create(obj);
	assert model.getFxmlData() == null;
	assert model.owner.get() != null; // ensure weak ref is still valid
	// The map holds an IncludeSource under fx:source, which makeIfNeeded recognizes and Source.get
	// returns, so getSource yields the include path.
	model.fxmlDataProperty
		.set(FxmlData.makeIfNeeded(null, model.owner.get(),
			MapBuilder.<String, Object>make()
				.add(FxmlData.qualified("source"), FxmlData.IncludeSource.make(source)).build()));
	assert model.getFxmlData() != null;

	assert isIncluded(model);
	assert getSource(model).equals(source);
	assert get(obj) == model;
	return model;
    }

    public static Model declareConstant(Class<?> declaringClass, String fieldName, Object value) {
	Model model = get(value);
	assert isFactoryConstant(model) || model == null;
	assert fieldName != null && !fieldName.isEmpty();
	assert value != null;
	assert declaringClass != null;

	// A model is built only when the value has none yet; a second call for the same value returns
	// the existing model unchanged.
	if (model == null && fieldName != null && !fieldName.isEmpty() && value != null && declaringClass != null) {
	    model = create(value);
	    assert model.getFxmlData() == null;
	    assert model.owner.get() != null; // ensure weak ref is still valid
	    // The constant's field name is stored under the fx:constant attribute with the declaring
	    // class as type, giving a ConstantField factory source.
	    model.fxmlDataProperty.set(FxmlData.makeIfNeeded(declaringClass, model.owner.get(),
		    MapBuilder.<String, Object>make().add(SaveFxml.FX_CONSTANT, fieldName).build()));

	    assert model.getFxmlData() != null;

	    assert isFactoryConstant(model);
	    assert getFactoryName(model).equals(fieldName);
	    assert getFactoryClass(model).equals(declaringClass);
	    assert get(value) == model;
	}

	return model;
    }

    static {
	// Runs when the class is loaded, so these two shared policy objects are always marked as
	// fx:constant values of TableView before any model is looked up.
	declareConstant(TableView.class, "CONSTRAINED_RESIZE_POLICY", TableView.CONSTRAINED_RESIZE_POLICY);
	declareConstant(TableView.class, "UNCONSTRAINED_RESIZE_POLICY", TableView.UNCONSTRAINED_RESIZE_POLICY);
    }

}
