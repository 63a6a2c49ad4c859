package com.oracle.javafx.authoring.metadata;

import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.util.CallableX;

import java.util.Collections;
import java.util.List;

/**
 * Metadata for one object: its property sets, produced on demand by a supplier.
 */
public class Info {

    /**
     * Returns null for null. Keeps a two-entry cache of the last objects seen, compared with
     * equals, so alternating between two objects skips the factory.
     */
    public static Info getFor(Object object) {
        if (object == null)
            return null;
        if (object.equals(lastObject))
            return lastInfo;
        else if (object.equals(lastObject2))
            return lastInfo2;
        else {
            // Shift the newest entry into the second slot before recording this one; the older
            // second entry is dropped.
            // A behavior's properties are its script's or class's own, which the behavior factory reads.
            final Info info = (object instanceof com.oracle.javafx.authoring.runtime.Behavior)
                    ? new BehaviorInfoFactory().find(object) : PLATFORM_METADATA_FACTORY.find(object);
            lastInfo2 = lastInfo;
            lastObject2 = lastObject;
            lastInfo = info;
            lastObject = object;
            return info;
        }
    }

    public Info(FutureCategories categories) {
        this.categories = categories;
    }

    private static final InfoFactory PLATFORM_METADATA_FACTORY = new PlatformMDFactory();
    private static Info lastInfo;
    private static Object lastObject;
    private static Info lastInfo2;
    private static Object lastObject2;

    /**
     * The supplier runs on every call, and it decides whether the same list is returned each time.
     */
    public List<PropertySet> getCategories() {
        return categories.call();
    }

    public void link(Object target, Object source) {

    }

    public boolean acceptLinkTarget(Object target) {
        return true;
    }

    /**
     * Returns the first set whose category equals the given one, or null if none does.
     */
    public PropertySet findCategory(Category category) {
        for (PropertySet ps : getCategories()) {
            if (ps.getCategory().equals(category)) {
                return ps;
            }
        }
        return null;
    }

    /**
     * Searches the sets in order. Any exception while reading them yields null, the same result as
     * no match.
     */
    public PropertyMeta findProperty(String propertyName) {
        try {
            for (PropertySet ps : getCategories()) {
                PropertyMeta p = ps.findProperty(propertyName);
                if (p != null)
                    return p;
            }
        } catch (Exception x) {
        }

        return null;
    }

    public interface FutureCategories extends
            CallableX<List<PropertySet>, RuntimeException> {
    }

    private CallableX<List<PropertySet>, RuntimeException> categories;

    /**
     * An Info with no categories, for objects that have no metadata (e.g. no behavior).
     */
    public static final Info NONE = new Info(new FutureCategories() {
        public List<PropertySet> call() {
            return Collections.<PropertySet>emptyList();
        }
    });

    private String hint;

    private List<Prop> nodePropertiesToFree = Collections.<Prop>emptyList();

    /**
     * A short description of the described object, e.g. "Behavior: Move".
     */
    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    /**
     * Properties of the element's node that the described object (a behavior) drives, and which
     * therefore have to be made free of state values when it is added; never null.
     */
    public List<Prop> getNodePropertiesToFree() {
        return nodePropertiesToFree;
    }

    public void setNodePropertiesToFree(List<Prop> nodePropertiesToFree) {
        this.nodePropertiesToFree = nodePropertiesToFree == null
                ? Collections.<Prop>emptyList() : nodePropertiesToFree;
    }
}
