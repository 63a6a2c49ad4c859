/*
 * Builds property metadata for JavaFX classes from the platform's bean metadata. doFind takes a
 * class's BeanMetaData, cached per class. buildInfo turns each property and event into an
 * SBPropertyMeta and groups them into tabs by the first dot-separated segment of their category.
 * getTabContent then takes one tab, or every tab for the search category, splits it into sections
 * by the second segment, names the sections through i18n keys, and caches the resulting sets per
 * class and category. The static maps only ever gain entries and are shared by all callers.
 */
package com.oracle.javafx.authoring.metadata;

import com.oracle.javafx.authoring.panels.SubSectionPropertySet;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.util.Utils;
import com.sun.javafx.beans.metadata.BeanMetaData;
import com.sun.javafx.beans.metadata.ConstrainedPropertyMetaData;
import com.sun.javafx.beans.metadata.ConstraintMetaData;
import com.sun.javafx.beans.metadata.EventMetaData;
import com.sun.javafx.beans.metadata.PropertyMetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class PlatformMDFactory extends ClassInfoFactory {

    @Override
    public com.oracle.javafx.authoring.metadata.Info find(Class<?> c) {
        return doFind(c);
    }
    /**
     * Tab names that have a standard category; any other tab name becomes a CustomCategory of that
     * name.
     */
    private static final Map<String, Category> CATS =
            new HashMap<String, Category>();
    /**
     * Keyed by class identity and filled only by retrieveBeanMetaData; no entry is removed, so
     * each class's BeanMetaData is built once.
     */
    private static final Map<Class<?>, BeanMetaData> META_MAP =
            new IdentityHashMap<Class<?>, BeanMetaData>();
    /**
     * Holds, per class and per requested category, the section list that getTabContent produced; a
     * second request for the same pair returns the same list object.
     */
    private static final Map<Class<?>, Map<Category, List<PropertySet>>> CATEGORY_MAP =
            new IdentityHashMap<Class<?>, Map<Category, List<PropertySet>>>();
    /**
     * Supplies older metadata, whose constraint and hint are reused when the platform metadata
     * lacks them.
     */
    private static final PlatformInfoFactory sbFactory =
            new PlatformInfoFactory();


    static {
        CATS.put("Properties", StandardCategory.PROPERTIES);
        CATS.put("Layout", StandardCategory.LAYOUT);
        CATS.put("Event", StandardCategory.EVENT);
    }

    /**
     * The BeanMetaData is cached, but every call builds a new Info with new SBPropertyMeta
     * objects.
     */
    public static com.oracle.javafx.authoring.metadata.Info doFind(Class<?> c) {

        final BeanMetaData info = retrieveBeanMetaData(c);
        if (info == null) {
            return null;
        }
        final com.oracle.javafx.authoring.metadata.Info ret = buildInfo(info);
        return ret;
    }

    /**
     * Get-or-create: the first call for a class constructs its BeanMetaData and stores it.
     */
    static BeanMetaData retrieveBeanMetaData(Class c) {
        BeanMetaData bm = META_MAP.get(c);
        if (bm == null) {
            BeanMetaData newbm = new BeanMetaData(c);
            bm = newbm;
            META_MAP.put(c, bm);
        }
        return bm;

    }

    public static List<PropertySet> getTabContent(Class<?> clazz,
            Category category) {

        // The inner map is stored before anything is computed, so a class appears in CATEGORY_MAP
        // even if building its sections then fails.
        Map<Category, List<PropertySet>> map = CATEGORY_MAP.get(clazz);
        if (map == null) {
            map = new HashMap<Category, List<PropertySet>>();
            CATEGORY_MAP.put(clazz, map);
        } else {
            List<PropertySet> ps = map.get(category);
            if (ps != null) {
                return ps;
            }
        }

        final com.oracle.javafx.authoring.metadata.Info info = doFind(clazz);

        // The TreeMap orders sections by name as strings, so "10" comes before "2", and both come
        // before "CSS".
        SortedMap<String, ExtensibleSection> subSections =
                new TreeMap<String, ExtensibleSection>();

        for (PropertySet pset : info.getCategories()) {
            Category cat = pset.getCategory();
            // The search category takes properties from every tab rather than from a tab of its
            // own.
            if (cat.equals(category)
                    || category == StandardCategory.SEARCH) {

                for (PropertyMeta _pm : pset.getProperties()) {

                    // The cast holds for sets built by buildInfo, whose entries are all
                    // SBPropertyMeta; any other PropertyMeta type would fail here.
                    String pmCat = ((SBPropertyMeta) _pm).getCategory();
                    assert pmCat != null;
                    if (pmCat.equals("Hidden") || pmCat.equals("Hidden-transient")) {
                        continue;
                    }
                    // For example, "Properties.Text" gives section "Text", and a category with no
                    // dot, such as "Layout", is its own section name; segments after the second
                    // are ignored.
                    String[] splitCat = pmCat.split("\\.");

                    String sectionName = splitCat.length < 2 ? pmCat :
                        splitCat[1];

                    ExtensibleSection section = subSections.get(sectionName);
                    if (section == null) {
                        List<PropertyMeta> listProps = new ArrayList<PropertyMeta>();
                        try {
                            // A numeric section name such as "2" becomes an untitled subsection;
                            // for other names the NumberFormatException leads to the named-section
                            // path below.
                            Integer.valueOf(sectionName);
                            CustomCategory customCat = new CustomCategory(sectionName);
                            customCat.setHasTitle(false);
                            section = new ExtensibleSubSectionPropertySet(customCat, listProps);
                        } catch (Exception ex) {
                            try {
                                // Any RuntimeException from the lookup falls back to the raw
                                // section name, after logging it with its key, which is null when
                                // the name is absent from CAT_KEYS.
                                String categoryName = Utils.getI18N().
                                getString(CAT_KEYS.get(sectionName));
                                section = new ExtensiblePropertySet(new CustomCategory(categoryName),
                                    listProps);
                            } catch (RuntimeException x) {
                                Utils.println("Key not found for: "+sectionName+
                                    " CAT_KEYS.get(\"" + sectionName + "\")="+CAT_KEYS.get(sectionName), x);
                                section = new ExtensiblePropertySet(new CustomCategory(sectionName),
                                    listProps);
                            }

                        }
                        subSections.put(sectionName, section);
                    }
                    // Properties keep being added after the section exists; its sorted list is
                    // built only when the set is read.
                    section.addProperty(_pm);
                }
            }
        }

        List<PropertySet> propertySets = new ArrayList<PropertySet>();
        for (Map.Entry<String, ExtensibleSection> entry : subSections.entrySet()) {
            propertySets.add((PropertySet) entry.getValue());
        }
        // Cached even when empty, so a later call for this class and category returns this same
        // list.
        map.put(category, propertySets);
        return propertySets;
    }

    /**
     * Shared single instance that checks the text of event handler properties; addMetadata assigns
     * it when the older metadata gives no constraint.
     */
    static class EventHandlerConstraint extends Constraint {

        private EventHandlerConstraint() {
        }
        private final static EventHandlerConstraint instance =
                new EventHandlerConstraint();

        static EventHandlerConstraint getInstance() {
            return instance;
        }

        @Override
        public boolean valid(Object object) {
            // Empty values mean no handler and pass; "#onClick" passes only if Utils accepts
            // "onClick" as a Java identifier, and text without a leading # passes unchecked.
            if (object == null || "".equals(object)) {
                return true;
            }
            if (!(object instanceof String)) {
                return false;
            }
            String content = (String) object;
            if (content.startsWith("#")) {
                return Utils.isValidJavaIdentifier(content.substring(1));
            }
            return true;
        }
    }

    /**
     * Wraps one property or event as an SBPropertyMeta and appends it to the list for its tab,
     * creating the list on first use.
     */
    private static void addMetadata(PropertyMetaData pmeta, BeanMetaData<?> metadata, Map<String, List<PropertyMeta>> tabs) {

        PropertyMeta oldMeta =
                sbFactory.getDeprecatedMeta(metadata.getType(), pmeta);
        ConstraintMetaData constraint =
                oldMeta == null ? null : oldMeta.getConstraint();
        if (constraint == null && pmeta instanceof EventMetaData) {
            constraint = EventHandlerConstraint.getInstance();
        }
        ConstrainedPropertyMetaData sbprop =
                new ConstrainedPropertyMetaData(
                metadata.getType(), pmeta, constraint);
        SBPropertyMeta pm = new SBPropertyMeta(sbprop);

        String category = pm.getCategory();
        assert category != null;
        String[] splitCat = category.split("\\.");

        // String.split drops trailing empty strings, so the length is 0 only for a category made
        // solely of dots; otherwise "Properties.Text" is filed under tab "Properties".
        String tabName = splitCat.length == 0 ? category : splitCat[0];

        List<PropertyMeta> lst = tabs.get(tabName);
        if (lst == null) {
            lst = new ArrayList<PropertyMeta>();
            tabs.put(tabName, lst);
        }
        pm.setDisplayName(pmeta.getDisplayName());
        String tooltip = pmeta.getShortDescription();
        // A missing or empty short description falls back to the older metadata's hint, or stays
        // as it is when there is no older metadata.
        if (tooltip == null || tooltip.equals("")) {
            tooltip = oldMeta == null ? tooltip : oldMeta.getHint();
        }
        pm.setHint(tooltip);
        // The model property is keyed by the bean type and the property name, and getValue and
        // setValue on the new entry work through it.
        Prop prop = Prop.of(metadata.getType(), pmeta.getName());
        pm.setModelProperty(ModelProperty.of(prop));
        lst.add(pm);

    }

    private static com.oracle.javafx.authoring.metadata.Info buildInfo(
            BeanMetaData<?> metadata) {
        Map<String, List<PropertyMeta>> tabs =
                new HashMap<String, List<PropertyMeta>>();
        // Properties are filed before events, so within each tab's list the events follow the
        // properties.
        for (PropertyMetaData pmeta : metadata.getProperties()) {
            addMetadata(pmeta, metadata, tabs);
        }
        for (PropertyMetaData pmeta : metadata.getEvents()) {
            addMetadata(pmeta, metadata, tabs);
        }
        List<PropertySet> propertySets = new ArrayList<PropertySet>();
        // Tabs come from a HashMap, so the order of the sets is unspecified; each set returns its
        // tab's list directly, unsorted and with hidden entries still present.
        for (final Map.Entry<String, List<PropertyMeta>> entry : tabs.entrySet()) {
            Category cat = CATS.get(entry.getKey());
            if (cat == null) {
                cat = new CustomCategory(entry.getKey());
            }
            PropertySet ps = new PropertySet(cat,
                    new PropertySet.FuturePropertySet() {

                        @Override
                        public List<PropertyMeta> call() {
                            return entry.getValue();
                        }
                    });
            propertySets.add(ps);
        }

        final List<PropertySet> propertySets1 = propertySets;
        com.oracle.javafx.authoring.metadata.Info info =
                new com.oracle.javafx.authoring.metadata.Info(
                new com.oracle.javafx.authoring.metadata.Info.FutureCategories() {

                    @Override
                    public List<PropertySet> call() throws RuntimeException {
                        return propertySets1;
                    }
                });
        return info;
    }

    interface ExtensibleSection {

        public void addProperty(PropertyMeta property);
    }

    /**
     * A titled section whose property list grows through addProperty; each read sorts the backing
     * list in place and returns a fresh copy.
     */
    private static class ExtensiblePropertySet extends PropertySet implements ExtensibleSection {

        private final List<PropertyMeta> properties;

        ExtensiblePropertySet(Category category, final List<PropertyMeta> properties) {
            super(category, new PropertySet.FuturePropertySet() {

                @Override
                public List<PropertyMeta> call() {
                    return sort(properties);
                }
            });
            this.properties = properties;
        }

        public void addProperty(PropertyMeta property) {
            addToList(properties, property);
        }
    }

    /**
     * Same as ExtensiblePropertySet but as a subsection; it is used for numeric section names with
     * untitled categories.
     */
    private static class ExtensibleSubSectionPropertySet extends SubSectionPropertySet implements ExtensibleSection {

        private final List<PropertyMeta> properties;

        ExtensibleSubSectionPropertySet(Category category, final List<PropertyMeta> properties) {
            super(category, new PropertySet.FuturePropertySet() {

                @Override
                public List<PropertyMeta> call() {
                    return sort(properties);
                }
            });
            this.properties = properties;
        }

        public void addProperty(PropertyMeta property) {
            addToList(properties, property);
        }
    }

    /**
     * Display names must be non-null; when Utils.assertionsEnabled is set, each add also scans the
     * section for an equal display name, which takes time linear in the section's size.
     */
    private static void addToList(List<PropertyMeta> properties, PropertyMeta property) {
        assert property.getDisplayName() != null;
        if (Utils.assertionsEnabled) {
            for (PropertyMeta p : properties) {
                assert !p.getDisplayName().equals(property.getDisplayName());
            }
        }
        properties.add(property);

    }
    /**
     * Maps section names to the i18n keys for their titles; names absent here reach the fallback
     * in getTabContent.
     */
    private static final Map<String, String> CAT_KEYS =
            new HashMap<String, String>();

    static {
        CAT_KEYS.put("CSS", "side.category.css");
        CAT_KEYS.put("DragDrop", "side.category.dragdrop");
        CAT_KEYS.put("Extras", "side.category.extras");
        CAT_KEYS.put("HideShow", "side.category.hideshow");
        CAT_KEYS.put("Keyboard", "side.category.keyboard");
        CAT_KEYS.put("Miscellaneous", "side.category.miscellaneous");
        CAT_KEYS.put("Mouse", "side.category.mouse");
        CAT_KEYS.put("PopupDisplay", "side.category.popupdisplay");
        CAT_KEYS.put("Rotation", "side.category.rotation");
        CAT_KEYS.put("Swipe", "side.category.swipe");
        CAT_KEYS.put("Touch", "side.category.touch");
        CAT_KEYS.put("Transforms", "side.category.transforms");
        CAT_KEYS.put("Zoom", "side.category.zoom");
    }

    /**
     * Sorts in two passes, first by name and then by index; the second sort is stable, so equal
     * indices stay in name order. For example, (1,"b"), (1,"a"), (0,"z") ends as z, a, b.
     */
    private static List<PropertyMeta> sort(List<PropertyMeta> lst) {
        Collections.sort(lst); // all by name
        Collections.sort(lst, new PropComparator());
        List<PropertyMeta> ret = new ArrayList<PropertyMeta>();
        for (PropertyMeta p : lst) {
            if (p == null) continue;
            ret.add(p);
        }        
        return ret;
    }

    private static class PropComparator
            implements Comparator<PropertyMeta> {

        /**
         * Entries that are not SBPropertyMeta count as index -1, so they sort before any
         * SBPropertyMeta whose index is 0 or more.
         */
        public int compare(PropertyMeta prop1, PropertyMeta prop2) {
            int index1 = -1;
            if (prop1 instanceof SBPropertyMeta) {
                SBPropertyMeta sb = (SBPropertyMeta) prop1;
                index1 = sb.getIndex();
            }
            int index2 = -1;
            if (prop2 instanceof SBPropertyMeta) {
                SBPropertyMeta sb = (SBPropertyMeta) prop2;
                index2 = sb.getIndex();
            }
            return new Integer(index1).compareTo(new Integer(index2));
        }
    }
}
