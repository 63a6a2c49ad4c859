package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.KeepUnused;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.util.Utils;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TreeMap;

import javafx.scene.Node;

/**
 * Static helpers for the model of objects in the scene graph and their properties. The properties are all
 * {@link TargetPropertyValue}s, which are triads of owner, modelled property, and property value.
 */
public class ElementModel {

    /**
     * Read once. The explicit throws below run only when assertions are enabled for this class,
     * like an assert statement.
     */
    private static final boolean assertionsOff = !ElementModel.class.desiredAssertionStatus();

    /**
     * Can't use the constructor, static members only
     */
    private ElementModel() {
        // Throws even if the constructor is reached by reflection.
        throw new AssertionError();
    }

    static void reset(Project project, Element rootElement) {
        applyModelValuesRecursively(project, rootElement);
    }

    public static TargetPropertyValue findPropertyTarget(Element e, Object propertyOwner, ModelProperty property) {
        if (!assertionsOff && e == null) {
            throw new AssertionError();
        }
        PersistenceItemList tpl = e.getTargetPropertyList();
        return tpl.findTargetFor(propertyOwner, property);
    }

    static void addTargetProperty(Element element, TargetPropertyValue target) {
        boolean asserting = false;
        // The assignment runs only when assertions are enabled, so the duplicate check below costs
        // nothing otherwise.
        assert asserting = true;
        if (asserting) {
            // verify that this addition is valid for this property
            TargetPropertyValue oldTarget = findPropertyTarget(element, target.getBean(), target.getProperty());
            // A bean and property pair may have at most one target in an element.
            if (!assertionsOff && oldTarget != null) {
                throw new AssertionError(" old " + oldTarget + " new " + target);
            }
        }
        PersistenceItemList targets = element.getTargetPropertyList();
        targets.add(target);

    }

    /**
     * Remove the modelling mapping for the property value.
     *
     * @param element the element to remove.
     * @param target the property value target to remove.
     * @return true if the property is removed
     */
    static boolean removeTargetProperty(Element element, TargetPropertyValue target) {
        if (!assertionsOff && target == null) {
            throw new AssertionError();
        }
        // The target must be the very instance registered for its bean and property, not just an
        // equal one.
        if (!assertionsOff && findPropertyTarget(element, target.getBean(), target.getProperty()) != target) {
            throw new AssertionError();
        }
        PersistenceItemList targets = element.getTargetPropertyList();
        boolean removed = targets.remove(target);
        return removed;
    }

    /**
     * Change the property value of the property/owner target
     *
     * @param element the element to change.
     * @param target the property value target to change.
     * @param newValue the new value.
     * @param type the type of the persistent value for this property.
     * @param fxmlInput the new persistent value.
     * @return the previous value
     */
    static Object changeTargetPropertyValue(Element element, TargetPropertyValue target, Object newValue, TargetPropertyValue.FxmlInputType type, String fxmlInput) {
        if (!assertionsOff && findPropertyTarget(element, target.getBean(), target.getProperty()) != target) {
            throw new AssertionError();
        }
        Object old = target.getValue();
        // Value and FXML input change together so the target stays consistent; the old value is
        // returned for undo.
        target.setValue(newValue);
        target.setFxmlInput(type, fxmlInput);
        return old;
    }

    public static void refreshState(Project project, Element e) {
        applyModelValuesRecursively(project, e);
    }

    private static void applyModelValuesRecursively(Project project, Element e) {
        // Recursion goes through this method for each child, so CSS is applied once per element in
        // the subtree, after that element's children.
        doApplyModelValuesRecursively(project, e);
        CssUtils.applyCss(project, e);
    }

    private static void doApplyModelValuesRecursively(Project project, Element e) {
        applyModelValues(e);
        for (Element child : e.getContained()) {
            applyModelValuesRecursively(project, child);
        }

    }

    private static PersistenceItemList getAllModelPropertiesFor(Element e) {
        return ModelTracker.getResetValuesFor(e, null, true);
    }

    private static void applyModelValues(Element e) {
        PersistenceItemList targets = getAllModelPropertiesFor(e);
        for (PersistenceItem property : targets) {
            property.apply();
        }

    }

    /**
     * Constraint used for selecting target properties when cleaning just a subset of the target properties.
     */
    static abstract class PropertySelector {

        /**
         * Test a TargetPropertyValue.
         *
         * @param element
         *            the element the target belongs to.
         * @param target
         *            the value to be selected or not.
         * @return true if target matches the constraint.
         */
        abstract public boolean select(Element element, PersistenceItem target);

        /**
         * Select target properties for a specific bean
         *
         * @param bean
         *            the specific object.
         * @return a constraint that matches bean.
         */
        public static PropertySelector valueOf(Object bean) {
            return new PropertySelector() {

                @Override
                public boolean select(Element elem, PersistenceItem target) {
                    // Matches by bean identity, not equals.
                    return target.getBean() == bean;
                }

            };
        }

        public static PropertySelector valueOf(Object bean, Prop p) {
            // A null property selects every target of the bean.
            if (p == null) {
                return valueOf(bean);
            }
            return new PropertySelector() {
                @Override
                public boolean select(Element element, PersistenceItem target) {
                    return target.isFor(bean, p);
                }
            };
        }

        /**
         * Select all target properties.
         */
        public static final PropertySelector ALL = new PropertySelector() {
            @Override
            public boolean select(Element element, PersistenceItem target) {
                return true;
            }
        };
    }

    /**
     * Remove selected target model properties, allowing a fresh set to be added, then restore selected target model
     * properties for the subset.
     *
     * @param element
     *            the element whose properties are cleaned.
     * @param selector
     *            specifies the subset of target properties to clean.
     *
     * @return the target properties which have been removed from the element. To restore properties to the element,
     *         call restorePropertyTargets() with this object.
     * @see #restorePropertyTargets(Element, PropertySelector, PersistenceItemList)
     */
    static PersistenceItemList cleanupPropertyTargets(Element element, PropertySelector selector) {
        PersistenceItemList current = element.getTargetPropertyList();
        PersistenceItemList result = new PersistenceItemList();
        for (PersistenceItem target : current) {

            // Selected targets move from the element's list into the result; unselected ones stay.
            if (selector.select(element, target)) {
                current.remove(target);
                result.add(target);
            }
        }
        return result;
    }

    /**
     * Restore part of this elements property set with a list of properties.
     *
     * @param element
     *            the element whose properties are restored.
     * @param selector
     *            the subset of the stored property list to restore.
     * @param stored
     *            the property list we are restoring.
     */
    static void restorePropertyTargets(Element element, PropertySelector selector, PersistenceItemList stored) {
        PersistenceItemList current = element.getTargetPropertyList();
        for (PersistenceItem target : stored) {
            // The selector is applied again, so only a subset of the stored targets may be
            // restored.
            if (selector.select(element, target)) {
                current.add(target);
            }
        }
    }

    /**
     * Beans are keyed by identity, so equal but distinct beans get separate entries. The inner
     * TreeMap needs ModelProperty keys to be mutually comparable.
     */
    private static class ModelMap extends IdentityHashMap<Object, Map<ModelProperty, Object>> {
        /**
         * SVID
         */
        private static final long serialVersionUID = 0L;

        void add(TargetPropertyValue tpv) {
            Map<ModelProperty, Object> propMap = get(tpv.getBean());
            if (propMap == null) {
                propMap = new TreeMap<>();
                put(tpv.getBean(), propMap);
            }
            Object value = tpv.getValue();
            // A later target for the same bean and property overwrites the earlier value.
            propMap.put(tpv.getProperty(), value);
            // A value that is a registered node pulls that element's whole subtree into the map.
            if (value instanceof Node) {
                Element e = Element.forNode((Node) value);
                if (e != null) {
                    makeModelMap(this, e);
                }
            }
        }
    }

    @KeepUnused
    public static Map<Object, Map<ModelProperty, Object>> makeModelMap(Element root) {
        // When assertions are enabled, this may only be called from unit tests.
        if (!assertionsOff && !Utils.isRunningUnitTests()) {
            throw new AssertionError();
        }
        ModelMap stateMap = new ModelMap();
        makeModelMap(stateMap, root);
        return stateMap;
    }

    private static PersistenceItemList mapTargetValuesFor(Element e) {
        // Components contribute their own stored list; other elements contribute their reset
        // values.
        if (e.isComponent()) {
            return e.getTargetPropertyList();
        }
        return ModelTracker.getResetValuesFor(e, null, true);
    }

    private static void makeModelMap(ModelMap stateMap, Element element) {
        // Children are mapped first, so the element's own entries are added last and win for the
        // same bean and property.
        for (Element child : element.getContained()) {
            makeModelMap(stateMap, child);
        }
        PersistenceItemList tpl = mapTargetValuesFor(element);
        for (TargetPropertyValue tpv : tpl.properties()) {
            stateMap.add(tpv);
        }
    }
}
