// Stand-in for the JavaFX 2.x com.sun.javafx.beans.metadata.BeanMetaData, gone from JavaFX 21 (its data came from
// annotations JavaFX 21 no longer has): the properties and events of a class, found by introspecting it. Properties
// are the bean properties with an xxxProperty() method and the read-only lists; events are the onXxx
// EventHandler properties. Categories are made from the names and event types.
package com.sun.javafx.beans.metadata;

import com.sun.javafx.beans.metadata.PropertyMetaData.Mutability;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.layout.Region;

public class BeanMetaData<T> {

    private static final List<String> CSS = Arrays.asList("id", "style", "styleClass", "stylesheets");
    private static final List<String> TRANSFORMS = Arrays.asList("translateX", "translateY", "translateZ",
            "rotate", "rotationAxis", "scaleX", "scaleY", "scaleZ");
    private static final List<String> LAYOUT = Arrays.asList("layoutX", "layoutY", "managed", "minWidth",
            "minHeight", "prefWidth", "prefHeight", "maxWidth", "maxHeight", "width", "height", "padding",
            "insets", "snapToPixel", "layoutBounds", "boundsInLocal", "boundsInParent");
    private static final List<Class<?>> EXTRAS = Arrays.<Class<?>>asList(Node.class, Parent.class, Region.class,
            Control.class);
    /** Event class simple name to section; other events go to the tab's Miscellaneous section. */
    private static final Map<String, String> EVENT_SECTIONS = new HashMap<String, String>();

    static {
        String[] pairs = {"DragEvent", "DragDrop", "MouseDragEvent", "DragDrop", "MouseEvent", "Mouse",
            "ScrollEvent", "Mouse", "ContextMenuEvent", "Mouse", "KeyEvent", "Keyboard", "InputMethodEvent",
            "Keyboard", "TouchEvent", "Touch", "SwipeEvent", "Swipe", "ZoomEvent", "Zoom", "RotateEvent", "Rotation"};
        for (int i = 0; i < pairs.length; i += 2) {
            EVENT_SECTIONS.put(pairs[i], pairs[i + 1]);
        }
    }

    private final Class<T> type;
    private final List<PropertyMetaData> properties = new ArrayList<PropertyMetaData>();
    private final List<EventMetaData> events = new ArrayList<EventMetaData>();

    public BeanMetaData(Class<T> type) {
        this.type = type;
        PropertyDescriptor[] pds;
        try {
            pds = Introspector.getBeanInfo(type).getPropertyDescriptors();
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException(e);
        }
        for (PropertyDescriptor pd : pds) {
            Method getter = pd.getReadMethod();
            if (getter == null) {
                continue;
            }
            String name = pd.getName();
            Class<?> raw = getter.getReturnType();
            Mutability mutability = pd.getWriteMethod() != null ? Mutability.WRITABLE
                    : ObservableList.class.isAssignableFrom(raw) ? Mutability.IMMUTABLE : Mutability.READ_ONLY;
            if (name.startsWith("on") && EventHandler.class.isAssignableFrom(raw)) {
                events.add(new EventMetaData(name, eventCategory(name, getter.getGenericReturnType()), mutability));
            } else if (mutability == Mutability.IMMUTABLE || hasModel(name)) {
                properties.add(new PropertyMetaData(name, category(name, getter), getter.getGenericReturnType(),
                        mutability));
            }
        }
    }

    public Class<T> getType() {
        return type;
    }

    public List<PropertyMetaData> getProperties() {
        return properties;
    }

    public List<EventMetaData> getEvents() {
        return events;
    }

    private boolean hasModel(String name) {
        try {
            return type.getMethod(name + "Property").getParameterTypes().length == 0;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static String category(String name, Method getter) {
        if (CSS.contains(name)) {
            return "Properties.CSS";
        } else if (TRANSFORMS.contains(name)) {
            return "Layout.Transforms";
        } else if (LAYOUT.contains(name)) {
            return "Layout.1";
        } else if (EXTRAS.contains(getter.getDeclaringClass())) {
            return "Properties.Extras";
        }
        return null;
    }

    private static String eventCategory(String name, Type type) {
        if (name.matches("on(Showing|Shown|Hiding|Hidden)")) {
            return "Event.HideShow";
        }
        Type event = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : null;
        if (event instanceof WildcardType) {
            WildcardType w = (WildcardType) event;
            event = w.getLowerBounds().length > 0 ? w.getLowerBounds()[0] : w.getUpperBounds()[0];
        }
        if (event instanceof TypeVariable) {
            event = ((TypeVariable<?>) event).getBounds()[0];
        }
        String section = event instanceof Class ? EVENT_SECTIONS.get(((Class<?>) event).getSimpleName()) : null;
        return section == null ? null : "Event." + section;
    }
}
