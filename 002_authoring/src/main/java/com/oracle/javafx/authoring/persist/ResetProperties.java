/*
 * Walks the object graph rooted at the list's target object, or else at the element's node, and
 * records property values into a ModelTracker.ResetPropertyList. storeResetValuesFor dispatches by
 * kind. Collections, arrays and maps are walked item by item, while immutable values, enums and
 * colors end the walk. Other beans have each readable property passed to storeResetValueForProp,
 * which adds a TargetPropertyValue and recurses into the value, and nodes also get their layout
 * constraints recorded. The seen identity set ends cycles, and computeForReset switches between
 * recording current values and values taken from the master list or a default instance.
 */
package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.runtime.CollectionModel;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.Model;
import com.oracle.javafx.authoring.runtime.ModelTracker;
import com.oracle.javafx.authoring.runtime.PersistenceItemList;
import com.oracle.javafx.authoring.runtime.TabElement;
import com.oracle.javafx.authoring.runtime.TargetPropertyValue;
import com.oracle.javafx.authoring.util.EffectUtils;
import com.oracle.javafx.authoring.util.IdentitySet;
import com.oracle.javafx.authoring.util.Utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TextInputControl;
import javafx.scene.paint.Color;

/**
 * Collects the property values needed to reset an element (or object)
 * into a reset property list.
 */
public class ResetProperties
{
    /**
     * Takes the element and the reset flag from the list; the same list is the sink that every
     * later add writes into.
     */
    public ResetProperties(ModelTracker.ResetPropertyList resetProperties)
    {
		this.element = resetProperties.getElement();
		this.computeForReset = resetProperties.isForReset();
		this.resetProperties = resetProperties;
    }
    
    private final Element element;
    private final boolean computeForReset;
    private final ModelTracker.ResetPropertyList resetProperties;
    /**
     * Set after the walk so that a second getResetValues call throws, since seen and canonicals
     * would otherwise skip every object visited before.
     */
    private boolean alreadyUsed;

	/**
	 * Outcome of toBeStoredInResetList; storeResetValueForProp only tests SKIP against the other
	 * values.
	 */
	private enum StoreType
	{
		SKIP,
		STORE,
		STORE_FREE;

		public static StoreType storeOrSkip(boolean store)
		{
			return (store ? STORE : SKIP);
		}
	}

	private static final Set<Class<?>> canonicalizedClasses = SaveFxml.canonicalizedClasses;
	private static final Set<Class<?>> immutableClasses = SaveFxml.immutableClasses;
	/**
	 * Together with the save rules in ignore, this keeps the properties map of any Node from being
	 * walked or stored.
	 */
	private static final IgnoreProperties ignoreAtLoad = IgnoreProperties.make( IgnoreProperties.isClass(Node.class), "properties");

	public static boolean ignore(Object bean, String propertyName){
		return SaveFxml.ignoreProperties.ignore( bean, propertyName)
				|| ignoreAtLoad.ignore( bean, propertyName);
	}

	/**
	 * Returns whether the specified property of the bean should be
	 * stored in the reset list.
	 */
	private StoreType toBeStoredInResetList(Prop prop, Object bean, Object defaultBean){
		// The effect and effect-input checks run before ignore and persistable, so these
		// properties are stored whenever a reset is computed or a non-null value is present, even
		// if the general rules would drop them.
		if (PropUtils.Node_EFFECT.equals( prop)){
			return StoreType.storeOrSkip( computeForReset || PropUtils.Node_EFFECT.get( bean) != null);
		}
		if (EffectUtils.isInputProperty( bean, prop)){
			return StoreType.storeOrSkip( computeForReset || prop.get( bean) != null);
		}
		if (ignore( bean, prop.name)) {
			return StoreType.SKIP;
		}
		if (!persistable( prop, bean)){
			return StoreType.SKIP;
		}
		if (SaveFxml.skipUnserializable( bean, prop, prop.get( bean))){
			return StoreType.SKIP;
		}
		// During a reset every remaining property is stored; otherwise a property whose value
		// matches the default bean, for example one never changed since creation, is skipped.
		return StoreType.storeOrSkip( computeForReset || ! SaveFxml.propIsSameIn( prop, bean, defaultBean));
	}

	/**
	 * Colors end the walk in storeResetValuesFor before their properties are examined, so within
	 * this class the assertion holds.
	 */
	public boolean persistable(Prop prop, Object bean){
		assert ! PropUtils.Color_BLUE.equals( prop);
		return SaveFxml.persistable( prop, bean);
	}

	/**
	 * Compares by identity, so two equal but distinct objects are each walked; objects are added
	 * before their contents are visited, which ends cycles.
	 */
	private final IdentitySet<Object> seen = IdentitySet.make();
	/**
	 * Maps each value of a canonicalized class to the first equal instance met, matched by equals
	 * rather than identity.
	 */
	private final Map<Object,Object> canonicals = Utils.newMap();

	/**
	 * Starts from the list's target object if it names one, else from the element's node, and
	 * returns a clone of the filled list.
	 */
	public PersistenceItemList getResetValues(){
		if (alreadyUsed){
			throw new IllegalStateException( "already used");
		}
		if (resetProperties.getForObj() != null) {
			return getResetValuesFor(resetProperties.getForObj());
		}
		storeResetValuesFor( null, element.getNode(), null);
		alreadyUsed = true;
		return resetProperties.clone();
	}
	
	/**
	 * Returns an item list with the entries needed to reset the current state,
	 * starting with the properties of obj.
	 */
	private PersistenceItemList getResetValuesFor(Object obj){
		if (alreadyUsed){
			throw new IllegalStateException( "already used");
		}
		storeResetValuesFor( null, obj, null);
		alreadyUsed = true;
		return resetProperties.clone();
	}

	/**
	 * Returns whether the specified object can have model properties and
	 * therefore needs entries for its properties in the reset list.
	 */
	public static boolean mustAddResetValuesFor(Object obj){
		return SaveFxml.canHaveModelProperties( obj);
	}

	private void storeResetValuesFor(Prop prop, Object obj, Object defaultValue)
	{
		// In order, null, already-visited objects and objects that cannot carry model properties
		// end the walk without adding anything.
		if (obj == null){
			return;
		}
		if (seen.contains( obj)) {
			return;
		}
		if (! mustAddResetValuesFor( obj)){
			return;
		}
		// A node met as a property value is not walked, so only nodes reached with no property,
		// such as the root, have their properties and constraints recorded.
		if (prop != null) {
			if (obj instanceof Node) {
				//nodes reached through a property are not handled here
				return;
			}
		}
		// Outside a reset computation each visited tab is given a TabElement if it lacks one, so
		// later lookups of the tab's element find it.
		if (obj instanceof Tab && ! computeForReset) {
			// make sure the tab has an element
			TabElement tabE = TabElement.forTab( (Tab)obj);
			if (tabE == null)
			{
				tabE = TabElement.create( (Tab)obj);
			}
			assert (tabE != null && tabE.getTab() == obj);
		}

		Class<?> c = obj.getClass();
		final boolean isImmutable
				= c.isPrimitive()
				|| immutableClasses.contains( c);

		// Primitive and immutable values hold no nested state to reset, so the walk stops here.
		if (isImmutable) {
			return;
		}
		if (obj instanceof Iterable<?>) {
			storeResetValuesForIterable( prop, (Iterable<?>) obj, defaultValue);
		} else if (obj.getClass().isArray()) {
			storeResetValuesForArray( prop, obj);
		} else if (obj instanceof Map<?, ?>) {
			storeResetValuesForMap( prop, (Map<?, ?>) obj);
		} else if (obj instanceof Enum<?>) {
			return;
		} else  if (obj instanceof Color) {
			return;
		} else {
			// An equal value met earlier is passed back into storeResetValuesFor; this instance is
			// still marked seen and walked afterwards.
			if (canonicalizedClasses.contains( c)) {
				// keep one canonical instance per equal value
				Object canonical = canonicals.get( obj);
				if (canonical == null) {
					canonicals.put( obj, obj);
				} else {
					storeResetValuesFor( prop, canonical, defaultValue);
				}
			}
			seen.add( obj);
			storeResetValuesForFxObject( prop, obj);
		}

		// After its properties, each applicable layout constraint of a node is recorded through
		// storeConstraintValueFor.
		if (obj instanceof Node) {
			Node n = (Node) obj;
			for (PropUtils.LayoutConstraint<?> cc: getAllConstraintsFor( n)){
				storeConstraintValueFor( n, cc);
			}
		}
	
	}

	/**
	 * Returns the layout constraints that can apply to the specified node
	 * within its container.
	 */
	private Collection<PropUtils.LayoutConstraint<?>> getAllConstraintsFor(Node node) {
		// A reset checks every known constraint; otherwise only those declared by the container's
		// definition are checked, falling back to all of them when the node has no element or no
		// container, or the container's definition is not a ContainerComponentDefinition.
		if (computeForReset){
			return LoadFxml.allConstraints;
		}
		Element e = Element.forNode( node);
		if (e != null) {
			Element c = e.getContainer();
			if (c != null) {
				ComponentDefinition def = ComponentDictionary.lookupDefinition( c.getNode().getClass());
				if (def instanceof ContainerComponentDefinition){
					return ((ContainerComponentDefinition)def).getLayoutConstraints();
				}
			}
		}
		return LoadFxml.allConstraints;
	}

	/**
	 * returns whether a value that did not exist at init time should be saved in a list.
	 */
	private boolean storeInCollection(Prop prop, Object x, List<?> defaultList) {
		// Nodes count only if they have an element, and any object with a Model counts; the
		// "selected" style class on the MenuItem style-class property is dropped; anything else
		// counts only if absent from the default list, so an item present in both lists is not
		// stored.
		if (x instanceof Node){
			return Element.forNode( (Node)x) != null;
		}
		if (Model.get( x) != null ) {
			return true;
		}
		if (prop != null && PropUtils.MenuItem_STYLE_CLASS.name.equals( prop.name) && "selected".equals(x)){
			return false;
		}
		return !defaultList.contains( x);
	}

	private void storeResetValuesForIterable(Prop prop, Iterable<?> it, Object defaultValue) {
		seen.add( it);
		Model model = Model.get( it);
		// Copies the default into a list for contains checks; with no iterable default the list is
		// empty, so every item that reaches the final check in storeInCollection counts as new.
		List<?> defaultList = defaultValue instanceof Iterable<?> ? Utils.newList( (Iterable<?>) defaultValue) : Collections.<Object> emptyList();
		for (Object x : it) {
			boolean inDocument = false;
			// With no model and outside a reset, items chosen by storeInCollection are registered
			// as nested objects of the collection; with a CollectionModel, only items it already
			// contains are followed, and other items are not walked.
			if (model == null && computeForReset == false && storeInCollection( prop, x, defaultList)) {
				//in-document collection or collection with unknown Model entry.
				ModelTracker.addNestedObject( it, x);
				inDocument = true;
			} else if (model instanceof CollectionModel) {
				inDocument = ((CollectionModel)model).getContainedObjects().contains( x);
			}
			if (inDocument) {
				// Items are walked under the collection's own property, so a Node item stops at
				// the property check in storeResetValuesFor.
				storeResetValuesFor( prop, x, null);
			}
		}
	}

	private void storeResetValuesForMap(Prop prop, Map<?, ?> map) {
		seen.add( map);
		for (Map.Entry<?, ?> x : map.entrySet()) {
			// Keys and values are each walked with no default value.
			storeResetValuesFor( prop, x.getKey(), null);
			storeResetValuesFor( prop, x.getValue(), null);
		}
	}

	private void storeResetValuesForArray(Prop prop, Object x) {
		seen.add( x);
		if (x instanceof Object[]) {
			//Object[]-only, primitive arrays are skipped
			storeResetValuesForIterable( prop, Arrays.asList( (Object[]) x), null);
		}
	}

	private void storeResetValuesForFxObject(Prop p, Object obj) {
		Class<?> c = obj.getClass();
		Map<String, Prop> propMap = Prop.propsInClass( c);
		// The default instance is the baseline both for the change test and for reset values; the
		// TreeSet visits properties in propCompare order and keeps only one of any two properties
		// the comparator ranks equal.
		Object defaultInstance = SaveFxml.defaultInstanceForBean( p, obj, c, false);
		Set<Prop> propSet = new TreeSet<Prop>(SaveFxml.propCompare);
		propSet.addAll( propMap.values());
		Model model = Model.get( obj);
		// Copies and included objects never take their reset values from the default instance.
		boolean isCopyOrInclude = Model.isCopy( model) || Model.isIncluded( model);
		for (Prop prop: propSet) {
			if (prop.isReadable()  && ! ignore( obj, prop.name)) {
				storeResetValueForProp( obj, prop, defaultInstance, isCopyOrInclude);
			}
		}
	}

	private boolean shouldNotComeHere(Object containingObj){
		if ((containingObj instanceof TextInputControl)){
			return true;
		}
		return false;
	}

	/**
	 * Sentinel distinct from null, because null is itself a value that can be stored.
	 */
	private static final Object
		dontSave = new Object()
		;
	private void storeResetValueForProp(Object containingObj, Prop prop, Object defaultInstance, boolean isCopyOrInclude) {
		Object value = dontSave;
		// A property already in the reset list is not stored again; during a reset its recorded
		// value is only walked further below.
		TargetPropertyValue targetProperty = resetProperties.findTargetFor(containingObj, prop);
		StoreType storeType = StoreType.SKIP;
		if (targetProperty == null){
			storeType = toBeStoredInResetList(prop, containingObj, defaultInstance);
			if (storeType != StoreType.SKIP){
				// During a reset, a value from a non-empty master list takes precedence over both
				// the live value and the default value.
				if (computeForReset) {
					PersistenceItemList master = resetProperties.getMasterValues();
					if (master != null && ! master.isEmpty()){
						 TargetPropertyValue masterDefined 
							= master.findTargetFor(containingObj, prop);
						 if (masterDefined != null){
							 value = masterDefined.getValue();
						 }
					}
				}
				if (value == dontSave){
					// A node value lacking an element is dropped; during a reset of an object that
					// is not a copy or include and has a default instance, the default's value
					// replaces the live one unless it cannot be serialized.
					value = prop.get(containingObj);
					if (value instanceof Node
							&& SaveFxml.hasNoElement(prop,value)) {
						// nodes without an element are not saved
						value = dontSave ;
					}else if (computeForReset && defaultInstance != null && ! isCopyOrInclude) {
						value = prop.get( defaultInstance);
						if (SaveFxml.skipUnserializable( defaultInstance, prop, value)){
							value = dontSave;
						}
					}
				}
			}
		}
		// The default instance's value of the same property becomes the default for the nested
		// walk.
		if (value != dontSave) {
			traceStoreResetValue(value, containingObj, prop, storeType, defaultInstance != null && prop.isReadable() ? prop.get( defaultInstance) : null);
		} else if (computeForReset && targetProperty != null){
			// recurse into the value already recorded for this target property
			value = targetProperty.getValue();
			// Skipped when null or already seen, so a recorded value is walked at most once.
			if (value != null && ! seen.contains( targetProperty.getValue())) {
				storeResetValuesFor( prop, value, defaultInstance != null && prop.isReadable() ? prop.get( defaultInstance) : null);
			}
		}
	}

	/**
	 *
	 * @param node a node that has a constraint
	 * @param c the constraint applied to this node
	 */
	private void storeConstraintValueFor(Node node, PropUtils.LayoutConstraint<?> c) {
		// A constraint already in the list is left as is; otherwise a reset stores the master
		// value if present and null if not, and outside a reset a constraint is stored with its
		// current value only if it is set on the node.
		Object value = dontSave;
		TargetPropertyValue targetProperty = resetProperties.findTargetFor(node, c);
		if (targetProperty != null){
			/**
			 * property is already in the reset list
			 */
		} else if (
				computeForReset 
				|| c.isSetFor( node)
			){
			if (computeForReset) {
				PersistenceItemList master = resetProperties.getMasterValues();
				if (master != null && ! master.isEmpty()){
					 TargetPropertyValue masterDefined = master.findTargetFor(node, c);
					 if (masterDefined != null){
						 value = masterDefined.getValue();
					 }
				}
			}
			if (value == dontSave){
				if (computeForReset){
					value = null;
				}else{
					value = c.getFor( node);
				}
			}
		}
		if (value != dontSave){
			resetProperties.add( new TargetPropertyValue(c, node, value, computeForReset));
		}
	}

	private void traceStoreResetValue(Object obj, Object containingObj, Prop prop, StoreType storeType, Object defaultValue) {
		try {
			if  (shouldNotComeHere( obj)) {
				Utils.println( "**** bug DTL-1953: Please add the name of that prop to DTL-1953 comments: " + prop);
			} else {
				// Stores the converted value first, then walks into the original value.
				resetProperties.add( new TargetPropertyValue( prop, containingObj, LoadFxml.valueToStore( prop, obj),
					computeForReset));
				storeResetValuesFor(prop, obj, defaultValue);
			}
		} catch (Throwable e) {
			// Any failure is wrapped once in TraceException and only the innermost level passes
			// the exception to the log; each enclosing level logs just its property path, so a
			// failure three properties deep logs one trace and two path lines.
			boolean loggedException = !(e instanceof TraceException);
			Utils.println( "--EXCEPTION RESETTING \"" + containingObj + "\"." + prop.name + "--", loggedException ? e : null);
			if (e instanceof TraceException) {
				throw (TraceException) e;
			}
			throw new TraceException( e);
		}
	}

	/**
	 * Marks a failure already logged, so enclosing calls pass no exception when they log it.
	 */
	private static class TraceException
			extends RuntimeException
	{
		private static final long serialVersionUID = 0L;

		TraceException( Throwable t)
		{
			super( t);
		}
	}


}
