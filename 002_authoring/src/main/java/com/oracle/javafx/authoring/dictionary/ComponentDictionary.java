/*
 * Maps component classes to shared definition objects and resolves any class to the definition of
 * its nearest registered ancestor class. The static helpers all go through the one eager instance:
 * lookupDefinition and lookupContainerDefinition wrap getDefinition with optional failure, and
 * findParentContainerDefinitionFor adds a step from an Element to its container. The structural
 * edits (reparentChild and delete) first work out how parent and child are related, as an indexed
 * or a named child, and then call the matching method on the parent's definition. They record
 * every change in the caller's Transaction. getApplicableConstraints combines Element lookups with
 * the parent's container definition to report which layout constraints apply to a child.
 */
package com.oracle.javafx.authoring.dictionary;

import com.oracle.javafx.authoring.dictionary.definition.AccordionComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.AnchorPaneComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.BorderPaneComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.ButtonComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.CheckBoxComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.CircleComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.ComboBoxComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.ContextMenuComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.CustomMenuItemComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.EllipseComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.GridPaneComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.GroupComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.HBoxComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.HyperlinkComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.ImageViewComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.LabelComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.LineComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.ListViewComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.MediaViewComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.MenuBarComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.MenuButtonComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.MenuComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.MenuItemComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.PaneComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.RectangleComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.ScrollPaneComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.SplitPaneComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.StackPaneComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.TabComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.TabPaneComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.TableColumnComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.TableViewComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.TextAreaComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.TextComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.TextFieldComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.TitledPaneComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.ToggleButtonComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.ToolBarComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.TooltipComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.TreeViewComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.UnidirectionalControlComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.VBoxComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.XYChartComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.BaseControlComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.BasePaneComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.BaseRegionComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.LabeledComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.NodeComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.ResizableNodeComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.ShapeComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentIndexedReference;
import com.oracle.javafx.authoring.dictionary.relation.ComponentNamedReference;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.MapBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.media.MediaView;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;

/**
 * The full dictionary of all currently known component definitions.
 */
public class ComponentDictionary {

    /**
     * Built when the class loads, so every definition below is created once and shared by all
     * callers. It is safe to declare this before definitionMap because definitionMap is an
     * instance field, which the constructor call here fills in.
     */
    private static final ComponentDictionary instance = new ComponentDictionary();
    /**
     * Keys are exact classes, and the map is unmodifiable, so nothing can be registered at run
     * time. Base classes such as Node, Region, Control, Labeled and Shape are registered so the
     * superclass walk in getDefinition has a fallback. For example, a Polygon has no entry and
     * resolves to the Shape definition. FlowPane and TilePane share one generic pane definition,
     * built with container-controlled child positioning. Non-Node types such as Tab, MenuItem and
     * Tooltip also have entries, because their chains never reach Node.
     */
    private final Map<Class<?>, ComponentDefinition> definitionMap = MapBuilder.make(new HashMap<Class<?>, ComponentDefinition>())
            .add(Accordion.class, new AccordionComponentDefinition())
            .add(AnchorPane.class, new AnchorPaneComponentDefinition())
            .add(BorderPane.class, new BorderPaneComponentDefinition())
            .add(Button.class, new ButtonComponentDefinition())
            .add(CheckBox.class, new CheckBoxComponentDefinition())
            .add(Circle.class, new CircleComponentDefinition())
            .add(ComboBox.class, new ComboBoxComponentDefinition())
            .add(Control.class, new BaseControlComponentDefinition(Control.class))
            .add(Ellipse.class, new EllipseComponentDefinition())
            .add(FlowPane.class, new BasePaneComponentDefinition(FlowPane.class, BaseRegionComponentDefinition.ChildPositioning.CONTAINER_CONTROLLED))
            .add(GridPane.class, new GridPaneComponentDefinition())
            .add(Group.class, new GroupComponentDefinition())
            .add(HBox.class, new HBoxComponentDefinition())
            .add(Hyperlink.class, new HyperlinkComponentDefinition())
            .add(ImageView.class, new ImageViewComponentDefinition())
            .add(Label.class, new LabelComponentDefinition())
            .add(Labeled.class, new LabeledComponentDefinition(Labeled.class))
            .add(Line.class, new LineComponentDefinition())
            .add(ListView.class, new ListViewComponentDefinition())
            .add(MediaView.class, new MediaViewComponentDefinition())
            .add(MenuButton.class, new MenuButtonComponentDefinition())
            .add(Node.class, new NodeComponentDefinition(Node.class))
            .add(Pane.class, new PaneComponentDefinition())
            .add(Rectangle.class, new RectangleComponentDefinition())
            .add(Region.class, new ResizableNodeComponentDefinition(Region.class))
            .add(ScrollBar.class, new UnidirectionalControlComponentDefinition(ScrollBar.class))
            .add(ScrollPane.class, new ScrollPaneComponentDefinition())
            .add(Separator.class, new UnidirectionalControlComponentDefinition(Separator.class))
            .add(Shape.class, new ShapeComponentDefinition(Shape.class))
            .add(Slider.class, new UnidirectionalControlComponentDefinition(Slider.class))
            .add(SplitPane.class, new SplitPaneComponentDefinition())
            .add(StackPane.class, new StackPaneComponentDefinition())
            .add(TableColumn.class, new TableColumnComponentDefinition())
            .add(TableView.class, new TableViewComponentDefinition())
            .add(TabPane.class, new TabPaneComponentDefinition())
            .add(Text.class, new TextComponentDefinition())
            .add(TextArea.class, new TextAreaComponentDefinition())
            .add(TextField.class, new TextFieldComponentDefinition())
            .add(TilePane.class, new BasePaneComponentDefinition(TilePane.class, BaseRegionComponentDefinition.ChildPositioning.CONTAINER_CONTROLLED))
            .add(TitledPane.class, new TitledPaneComponentDefinition())
            .add(ToggleButton.class, new ToggleButtonComponentDefinition())
            .add(ToolBar.class, new ToolBarComponentDefinition())
            .add(Tooltip.class, new TooltipComponentDefinition())
            .add(TreeView.class, new TreeViewComponentDefinition())
            .add(VBox.class, new VBoxComponentDefinition())
            .add(WebView.class, new ResizableNodeComponentDefinition(WebView.class))
            .add(Tab.class, new TabComponentDefinition())
            .add(ContextMenu.class, new ContextMenuComponentDefinition())
            .add(MenuItem.class, new MenuItemComponentDefinition())
            .add(Menu.class, new MenuComponentDefinition())
            .add(MenuBar.class, new MenuBarComponentDefinition())
            .add(CustomMenuItem.class, new CustomMenuItemComponentDefinition())
            .add(XYChart.class, new XYChartComponentDefinition(XYChart.class))
            .buildUnmodifiable();

    /**
     * Returns the shared instance; the static lookup methods use the same object.
     */
    public static ComponentDictionary getInstance() {
        return instance;
    }

    /**
     * Private, so the static field holds the only instance.
     */
    private ComponentDictionary() {
    }

    /**
     * Returns a ComponentDefinition entry for the given component class. Will
     * recur into superclasses to find a match. For more strict behavior, see
     * the static lookup* methods.
     *
     * @param componentClass Class for which we want a def.
     * @return Entry for the given class or one of its superclasses.
     */
    public ComponentDefinition getDefinition(final Class<?> componentClass) {
        // A null class would otherwise reach the map lookup and then the recursion; this assertion
        // only fires when assertions are enabled.
        assert componentClass != null;
        // An exact match wins over any superclass entry, so Label uses its own definition rather
        // than the Labeled one.
        ComponentDefinition result = definitionMap.get(componentClass);
        if (result != null) {
            return result;
        }

        // Object has no entry, so the walk ends here with null. Object's superclass is null, so
        // without this stop the next call would receive null.
        if (componentClass == Object.class) {
            return null;
        }

        // Recursion depth equals the distance to the nearest registered ancestor. For example,
        // RadioButton has no entry and resolves to ToggleButton after one step.
        return getDefinition(componentClass.getSuperclass());
    }

    /**
     * Lookup a Class definition, throwing an exception if no def is found.
     *
     * @see ComponentDictionary#lookupDefinition(java.lang.Class, boolean)
     * @param componentClass
     * @return
     */
    public static ComponentDefinition lookupDefinition(final Class<?> componentClass) {
        // Strict form; it throws IllegalArgumentException rather than return null.
        return lookupDefinition(componentClass, true);
    }

    /**
     * Get the relevant ComponentDefinition for the given class, but only one
     * that qualifies as a container definition. Throws an exception if the
     * class is not a container or there is no definition available.
     *
     * @param containerClass
     * @return
     */
    public static ContainerComponentDefinition lookupContainerDefinition(final Class<?> containerClass) {
        return lookupContainerDefinition(containerClass, true);
    }

    /**
     * failsIfNull covers two cases: no definition at all (lookupDefinition throws), and a
     * definition that is not a container (throws here). When it is false, both cases return null.
     */
    public static ContainerComponentDefinition lookupContainerDefinition(final Class<?> containerClass, final boolean failsIfNull) {
        ComponentDefinition def = lookupDefinition(containerClass, failsIfNull);
        // instanceof is also false for null, so a missing definition in non-strict mode lands in
        // this branch and returns null.
        if (!(def instanceof ContainerComponentDefinition)) {
            if (failsIfNull) {
                throw new IllegalArgumentException(containerClass + " is not a container");
            }
            return null;
        }
        return (ContainerComponentDefinition) def;
    }

    /**
     * Convenience function to chain together the lookup of the element's
     * container and lookupContainerDefinition.
     *
     * @param child Element to determine the container for.
     * @return ContainerComponentDefinition for the given element's containing
     * component. Returns null if no definition found.
     */
    public static ContainerComponentDefinition findParentContainerDefinitionFor(Element child) {
        // The child's own class plays no part; only its container's node class is looked up.
        assert child != null;

        Element container = child.getContainer();
        // An element with no container, such as the root, has no parent definition.
        if (container == null) {
            return null;
        }
        // Non-strict lookup, so a container whose definition is not a ContainerComponentDefinition
        // also yields null rather than an exception.
        return lookupContainerDefinition(container.getNode().getClass(), false);
    }

    /**
     * Lookup a Class definition
     *
     * @param componentClass
     * @param failsIfNull If true, throw an exception when there is no
     * definition available for the given class. If false return null if no
     * definition is available.
     * @return
     */
    public static ComponentDefinition lookupDefinition(final Class<?> componentClass, final boolean failsIfNull) {
        ComponentDefinition def = instance.getDefinition(componentClass);
        if (def == null && failsIfNull) {
            throw new IllegalArgumentException("No definition found for " + componentClass);
        }

        return def;
    }

    /**
     * Move the selected component to a new parent.
     *
     * @param from The source parent (must currently be a parent)
     * @param to The destination parent (must not be the descendent of src
     * component)
     * @param component Component to move
     * @param whereAt Destination index within the parent; the parameter may be
     * ignored if the destination component does not support children.
     * @param t Transaction that describes the effect of this operation if
     * accepted.
     */
    public static void reparentChild(Object from, Object to, Object component, int whereAt, Transaction t) {
        // Every precondition here is checked only by assertions. With assertions disabled, a bad
        // argument shows up later as a NullPointerException or as a failure inside delete or
        // addChild.
        assert from != null;
        assert to != null;
        // Non-strict lookups, so a missing definition shows up through the assertions below rather
        // than as an IllegalArgumentException.
        ComponentDefinition fromDef = lookupDefinition(from.getClass(), false);
        ContainerComponentDefinition toDef = lookupContainerDefinition(to.getClass(), false);
        assert fromDef != null;
        assert toDef != null;
        // Works out whether the component is an indexed or a named child of the source, which
        // decides how delete detaches it.
        ComponentReference toRemove = lookupChildReference(from, component);
        assert toRemove != null;
        assert t.getTransactionManager().getProject().isComponentUserDefined(toRemove);
        // When the source and destination are the same container, canAddChild is skipped, since
        // the component is still that container's child at this point.
        assert from == to || toDef.canAddChild(to, component, whereAt);

        // Removal comes before insertion so the component never belongs to two parents at once.
        // Both steps go into the same transaction. For a move within one container, whereAt
        // applies to the child list after removal.
        delete(toRemove, t);
        toDef.addChild(to, component, whereAt, t);
    }

    /**
     * Look up the component reference that would describe the relationship of
     * these components, with container presumed parent to child.
     *
     * @param container
     * @param child
     * @return
     */
    public static ComponentReference lookupChildReference(Object container, Object child) {
        // Strict lookup: a container class with no definition throws IllegalArgumentException
        // here.
        ComponentDefinition fromDef = lookupDefinition(container.getClass());
        if (fromDef instanceof ContainerComponentDefinition) {
            // Indexed children are checked before named slots, so a child that appears in both is
            // reported as indexed.
            if (((ContainerComponentDefinition) fromDef).listChildren(container).contains(child)) {
                return new ComponentIndexedReference(container, child);
            }
        }
        // Named slots are tried in enum order, GRAPHIC first, and the first slot holding this
        // exact object (compared by identity) wins. Slots the definition cannot have are skipped
        // before getNamedChild is called.
        for (ComponentDefinition.ChildName childName : ComponentDefinition.ChildName.values()) {
            if (fromDef.canHaveNamedChild(container, childName) && child == fromDef.getNamedChild(container, childName)) {
                return new ComponentNamedReference(container, childName);
            }
        }
        // With assertions disabled, a child that is not found returns null, and callers such as
        // delete would then fail on the null reference.
        assert (false) : "Child not found";
        return null;
    }

    public static void delete(ComponentReference r, Transaction transaction) {
        Object parent = r.getParentComponent();
        Class parentClass = parent.getClass();
        // Strict lookup: a parent class with no definition throws IllegalArgumentException.
        ComponentDefinition def = ComponentDictionary.lookupDefinition(parentClass);
        // Indexed references require a container definition and are removed from the child list.
        // Every other reference is treated as named.
        if (r instanceof ComponentIndexedReference) {
            assert def instanceof ContainerComponentDefinition;
            ContainerComponentDefinition cdef = (ContainerComponentDefinition) def;
            cdef.removeChild(parent, r.getChildComponent(), transaction);
            // This check after the call confirms removeChild detached the child; it only runs with
            // assertions enabled.
            assert !cdef.listChildren(parent).contains(r.getChildComponent());
        } else {
            assert (r instanceof ComponentNamedReference);
            ComponentNamedReference nr = (ComponentNamedReference) r;
            // Passing null as the child clears the named slot, as setNamedChild documents for a
            // null child.
            def.setNamedChild(parent, nr.getChildName(), null, transaction);
            assert def.getNamedChild(parent, nr.getChildName()) == null;
        }
    }

    /**
     * Returns the constraints that the parent container accepts for the referenced child. An empty
     * set comes back whenever the child or parent is not a Node with an Element, or the parent's
     * definition is not a container.
     */
    public static Collection<PropUtils.LayoutConstraint<?>> getApplicableConstraints(ComponentReference ref) {
        assert ref != null;
        Object owner = ref.getChildComponent();
        // Non-Node children, such as menu items or tabs, cannot carry layout constraints.
        if (!(owner instanceof Node)) {
            return Collections.<PropUtils.LayoutConstraint<?>>emptySet();
        }
        Node ownerNode = (Node) owner;
        Element element = Element.forNode(ownerNode);
        // The child's Element is only checked for existence; it is not used further.
        if (element == null) {
            return Collections.<PropUtils.LayoutConstraint<?>>emptySet();
        }
        Object parent = ref.getParentComponent();
        // A parent that is not a Node gets a null container here and takes the empty-set branch
        // below.
        Element container = (parent instanceof Node) ? Element.forNode((Node) parent) : null;
        if (container == null){
            return Collections.<PropUtils.LayoutConstraint<?>>emptySet();
        }
        // Strict lookup on the container's node class: a Node subclass always resolves at least to
        // the Node entry, so this call does not throw for a Node.
        ComponentDefinition def = lookupDefinition(container.getNode().getClass());
        if (def instanceof ContainerComponentDefinition) {
            ContainerComponentDefinition acdef = (ContainerComponentDefinition) def;
            // The set comes straight from the container definition; it does not depend on the
            // particular child.
            return acdef.getLayoutConstraints();
        }
        return Collections.<PropUtils.LayoutConstraint<?>>emptySet();
    }
}
