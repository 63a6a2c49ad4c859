/*
 * Works out the containment tree of elements over the JavaFX scene graph. getContained looks
 * downward, picking child nodes by control type and skipping over nodes without an Element, so
 * only the nearest registered elements are returned; getContainer walks up node parents to the
 * first node with an Element. The class holds no state, so the shared DEFAULT instance is what an
 * Element uses unless setContainment gives it another.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.stage.StageUtils;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;

/**
 * Determines the containment hierarchy of elements.
 */
public class Containment {

    /**
     * @param node The node to deduce containment for
     * @return the nearest elements contained in this node
     */
    public List<Element> getContained(Node node) {
        // The generic child sequence is the starting point; the control branches below replace it,
        // and the Parent fallback runs only when this came back null.
        List<Node> children = StageUtils.getChildrenSequence(node);
        if (node instanceof Accordion) {
            // Accordion children are its panes
            children = Utils.newList();
            children.addAll(((Accordion) node).getPanes());
        } else if (node instanceof TitledPane) {
            Node content = ((TitledPane) node).getContent();
            if (content != null) {
                // A titled pane with content yields exactly that node; without content it contains
                // nothing instead of falling back to the generic sequence.
                children = Collections.singletonList(content);
            } else {
                children = Collections.emptyList();
            }
        } else if (node instanceof TabPane) {
            // TabPane children are the contents of its tabs
            children = Utils.newList();
            List<Tab> tabs = ((TabPane) node).getTabs();
            for (Tab tab : tabs) {
                children.add(tab.getContent());
            }
        } else if (node instanceof ScrollPane) {
            Node child = ((ScrollPane) node).getContent();
            if (child != null) {
                children = Collections.singletonList(child);
            }
        } else if (node instanceof Parent && children == null) {
            Parent parent = (Parent) node;
            children = parent.getChildrenUnmodifiable();
        }
        if (children != null) {
            List<Element> contained = new ArrayList<>();
            for (Node n : children) {
                Element e = Element.forNode(n);
                if (e != null) {
                    contained.add(e);
                } else {
                    // A node with no Element is transparent: its own nearest elements are spliced
                    // in here in order, so a registered button in an unregistered box inside a
                    // registered pane is reported as contained directly by the pane.
                    contained.addAll(getContained(n));
                }
            }
            return contained;
        }
        return Collections.emptyList();
    }

    public List<Element> getContained(Element container) {
        Node node = container.getNode();
        return getContained(node);
    }

    public Element getContainer(Node node) {
        Element container = null;
        // The search starts at the parent, never the node itself, and returns null on reaching the
        // scene-graph root without finding an Element.
        while (container == null && node != null) {
            node = node.getParent();
            if (node == null) {
                return null;
            }
            container = Element.forNode(node);
        }
        return container;
    }

    public Element getContainer(Element child) {
        Node node = child.getNode();
        return getContainer(node);
    }

    public static final Containment DEFAULT = new Containment();

}
