/*
 * Turns a node hit on the design surface into a ComponentPath that starts at the project's root
 * component. pickAtNode collects the hit node's ancestors up to the root and drops those the
 * project does not treat as user-defined. It then links each remaining pair with references found
 * by makeComponentSubPath, which may pass through intermediate components reached as indexed or
 * named children. A root reference with a null parent goes first. If the picked component is a
 * TabPane, the path is extended to the tab under the scene point; a TableView is returned as is.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition.ChildName;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentIndexedReference;
import com.oracle.javafx.authoring.dictionary.relation.ComponentNamedReference;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.stage.v2.handles.TabPaneDesignInfoX;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;

public class ProjectPicker {

    /**
     * Supplies the root component, its path and the user-defined test used while picking.
     */
    private final Project project;

    public ProjectPicker(Project project) {
        this.project = project;
    }

    public ComponentPath pickAtNode(Node hitNode,
                                    double sceneX,
                                    double sceneY) {
        assert hitNode != null;
        assert Utils.isDescendantOf(project.getRootComponent(), hitNode);

        ComponentPath result;
        if (hitNode == project.getRootComponent()) {
            result = project.getRootPath();
        } else {

            // The list is built root first. For root R > Pane P > Group G > Button B it holds [R,
            // P, G, B]. If G is not user-defined, pruning leaves [R, P, B], and the loop below
            // links (R, P) and (P, B).
            List<Node> ancestryNodes = new ArrayList<Node>();
            ancestryNodes.add(hitNode);
            Parent parent = hitNode.getParent();
            // hitNode must lie under the root: this upward walk stops only on reaching the root
            // component.
            while (parent != project.getRootComponent()) {
                ancestryNodes.add(0, parent);
                parent = parent.getParent();
            }
            ancestryNodes.add(0, project.getRootComponent());

            // Prune out non-user-defined-nodes.
            for (Node node : new ArrayList<Node>(ancestryNodes)) {
                if (!project.isNodeUserDefined(node)) {
                    ancestryNodes.remove(node);
                }
            }

            List<ComponentReference> path = new ArrayList<ComponentReference>();

            // Nodes to components:

            int count = ancestryNodes.size() - 1;
            for (int i = 0; i < count; i++) {
                List<ComponentReference> p
                        = makeComponentSubPath(ancestryNodes.get(i), ancestryNodes.get(i + 1));
                assert p != null : "No component reference for: " + ancestryNodes.get(i + 1);
                path.addAll(p);
            }

            // needed for the component path, but not nodes path.
            path.add(0, new ComponentIndexedReference(null, project.getRootComponent()));
            ComponentPath candidateResult = ComponentPath.make(path);

            // here we want to drill in further if we're over a tab pane
            //
            Object candidateChild = candidateResult.getTargetChild();
            if (candidateChild instanceof TabPane) {
                result = pickInTabPane(candidateResult, sceneX, sceneY);
            } else if (candidateChild instanceof TableView) {
                result = pickInTableView(candidateResult, sceneX, sceneY);
            } else {
                result = candidateResult;
            }
        }
        return result;
    }

    /**
     * Returns the references leading from fromComponent to toComponent, or null when none is
     * found. A direct child reference is tried first. Otherwise the search goes depth first,
     * indexed children before named ones, and prepends the hop to the first child whose own
     * sub-path succeeds.
     */
    private List<ComponentReference> makeComponentSubPath(
        Object fromComponent,
        Object toComponent) {

        List<ComponentReference> result = null;

        ComponentReference reference = makeComponentReference(fromComponent, toComponent);
        if (reference != null) {
            result = new ArrayList<ComponentReference>();
            result.add(reference);
        } else {

            ComponentDefinition def = ComponentDictionary.lookupDefinition(fromComponent.getClass());

            // See if indexed children work:

            if (def instanceof ContainerComponentDefinition) {
                ContainerComponentDefinition cdef = (ContainerComponentDefinition) def;
                for (Object childComponent : cdef.listChildren(fromComponent)) {
                    List<ComponentReference> subPath
                            = makeComponentSubPath(childComponent, toComponent);
                    if (subPath != null) {
                        subPath.add(0,
                                    new ComponentIndexedReference(
                                        fromComponent,
                                        childComponent));
                        result = subPath;
                        // The first matching child wins; the remaining siblings are not searched.
                        break;
                    }
                }
            }

            // If that did not work, see if named children work

            if (result == null) {
                for (ChildName childName : ChildName.values()) {
                    Object childComponent = def.getNamedChild(fromComponent, childName);
                    if (childComponent != null) {
                        List<ComponentReference> subPath
                                = makeComponentSubPath(childComponent, toComponent);
                        if (subPath != null) {
                            subPath.add(0,
                                        new ComponentNamedReference(
                                            fromComponent,
                                            childName));
                            result = subPath;
                            break;
                        }
                    }
                }
            }

        }

        return result;
    }

    /**
     * Looks only one level down: toComponent must be an indexed or a named child of fromComponent,
     * else the result is null.
     */
    private ComponentReference makeComponentReference(
        Object fromComponent,
        Object toComponent) {

        assert fromComponent != null;
        assert toComponent != null;
        assert fromComponent != toComponent;

        ComponentDefinition def = ComponentDictionary.lookupDefinition(fromComponent.getClass());
        ComponentReference result = null;

        // first check the indexed children
        if (def instanceof ContainerComponentDefinition) {
            ContainerComponentDefinition cdef = (ContainerComponentDefinition) def;
            List<? extends Object> children = cdef.listChildren(fromComponent);
            // Indexed children are checked first, so a component that is both an indexed and a
            // named child gets an indexed reference.
            if (children.contains(toComponent)) {
                result = new ComponentIndexedReference(fromComponent, toComponent);
            }
        }

        // if that did not match, check if it is one of the
        // defined named children and if so, use it.
        if (result == null) {
            int childNameCount = ChildName.values().length;
            int index = 0;

            // Stops at the first named child that is the very same object, in ChildName
            // declaration order; the do-while needs ChildName to have at least one value.
            do {
                ChildName childName = ChildName.values()[index];
                Object childComponent = def.getNamedChild(fromComponent, childName);
                if (childComponent == toComponent) {
                    result = new ComponentNamedReference(fromComponent, childName);
                }
            } while (++index < childNameCount && result == null);
        }

        return result;
    }

    private ComponentPath pickInTabPane(ComponentPath tabPanePath,
                                        double sceneX, double sceneY) {
        assert tabPanePath != null;
        assert tabPanePath.getTargetChild() instanceof TabPane;
        TabPane tabPane = (TabPane) tabPanePath.getTargetChild();
        TabPaneDesignInfoX di = new TabPaneDesignInfoX();
        // lookupTab finds the tab at the scene point; when there is none, the TabPane itself stays
        // the target.
        Tab tab = di.lookupTab(tabPane, sceneX, sceneY);
        ComponentPath result;
        if (tab == null) {
            result = tabPanePath;
        } else {
            result = tabPanePath.append(tab);
        }
        return result;
    }

    private ComponentPath pickInTableView(ComponentPath tableViewPath,
                                          double sceneX, double sceneY) {
        // The table is picked as a whole; the scene point is not used.
        return tableViewPath;
    }
}
