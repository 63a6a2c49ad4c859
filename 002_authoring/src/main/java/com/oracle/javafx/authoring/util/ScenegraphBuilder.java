/*
 * Generates Java source for a static build() method that recreates the chain of nodes from the
 * scene root down to one given node. The constructor climbs parent links from that node and
 * records the child on the path at each level. save then walks down from the root through visit,
 * which declares each node with its builder and properties, adds its transforms, layout
 * constraints and layout setters, and attaches the next node on the path to its Group or Region
 * parent. Names are cached per node, so each declaration and every later reference use the same
 * name.
 */
package com.oracle.javafx.authoring.util;

import com.oracle.javafx.authoring.KeepUnused;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

@KeepUnused
final public class ScenegraphBuilder {

    final Node root;
    final Node leaf;

    final StringBuilder builder = new StringBuilder();
    final Map<Node, String> names = new HashMap<Node, String>();
    /**
     * Maps each ancestor to its one child on the path to the leaf. Siblings are never recorded, so
     * they are not generated.
     */
    final Map<Node, Node> branch = new HashMap<Node, Node>();

    ScenegraphBuilder(Node leaf) {
        this.leaf = leaf;
        this.root = root(leaf);

    }

    /**
     * For a leaf L inside group G inside root R, this stores G to L and R to G, then returns R.
     */
    private Node root(Node n) {
        if (n.getParent() == null) {
            return n;
        }
        branch.put(n.getParent(), n);
        return root(n.getParent());
    }

    private List<Node> getChildren(Node n) {
        Node c = branch.get(n);
        if (c == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(c);
    }

    /**
     * Appends to the instance's shared builder and name map, so a second call on the same instance
     * writes the method again after the first copy.
     */
    public String save() {
        builder.append("    public static Node build() {\n");
        visit(2, root);
        indent(2);
        builder.append("return ").append(getVarName(root)).append(";\n");
        builder.append("    }");
        return builder.toString();
    }

    void indent(int indent) {
        while (indent-- > 0) {
            builder.append("    ");
        }
    }

    /**
     * Builds the name from the id, or from "node" when there is none, turning spaces into
     * underscores and lowercasing the first letter. A clash gets a counter suffix starting at 0.
     * For ids "My Box", "My Box" and none, the names are my_Box, my_Box0 and node.
     */
    String getVarName(Node n) {
        if (names.keySet().contains(n)) {
            return names.get(n);
        }

        String name = n.getId() == null ? "node" : n.getId();
        name = name.replace(" ", "_");
        name = Character.toLowerCase(name.charAt(0)) + name.substring(1, name.length());
        String res = name;
        int i = 0;
        while (names.values().contains(res)) {
            res = name + i;
            i++;
        }
        names.put(n, res);
        return res;
    }

    /**
     * Chooses the class to name in generated code. For an object whose class lies in the authoring
     * packages, it climbs superclasses and returns the first one in a javafx package. Otherwise,
     * or if the climb leaves the authoring packages without reaching javafx, it returns the
     * object's own class.
     */
    Class<?> pclazz(Object n) {
        Class<?> c = n.getClass();
        while (c.getPackage().getName().startsWith("com.oracle.javafx.authoring")) {
            c = c.getSuperclass();
            if (c.getPackage().getName().startsWith("javafx.")) {
                return c;
            }
        }
        return n.getClass();
    }

    String clazz(Object n) {
        return pclazz(n).getSimpleName();
    }

    String lclazz(Object n) {
        return pclazz(n).getName();
    }

    Prop prop(Object o, String name) {
        return Prop.of(o, name);
    }

    Prop prop(String name) {
        return Prop.of(Node.class, name);
    }

    /**
     * The comment line keeps the real runtime class. The declaration uses the qualified javafx
     * class, chains the id and the common node properties, then adds fill, size or radius for
     * shapes, rectangles and circles.
     */
    void instantiate(int indent, Node n) {
        indent(indent);
        builder.append("// ").append(n.getClass().getName()).append("\n");

        indent(indent);

        builder.append("final ").append(lclazz(n)).append(" ").append(getVarName(n)).append(" = new ").append(clazz(n)).append("Builder()");
        
        if (n.getId() != null) {
            builder.append(".id(\"").append(n.getId()).append("\")");
        }
        
        addProperties(n, 
                PropUtils.Node_LAYOUT_X,
                PropUtils.Node_LAYOUT_Y,
                prop("translateX"),
                prop("translateY"),
                prop("scaleX"),
                prop("scaleY"),
                prop("rotate"),
                prop("opacity"),
                prop("visible")
                );

        if (n instanceof Shape) {
            addProperties(n, prop(n, "fill"));
        }

        if (n instanceof Rectangle) {
            addProperties(n,
                    PropUtils.Rectangle_HEIGHT,
                    PropUtils.Rectangle_WIDTH
                    );
        }
        
        if (n instanceof Circle) {
            addProperties(n, PropUtils.Circle_RADIUS);
        }

        builder.append(".build();\n");
    }

    void addProperties(StringBuilder builder, Object o, Prop... props) {
        for (Prop p : props) {
            builder.append(".").append(p.name).append("(").append(value(p.get(o))).append(")");
        }
    }

    void addProperties(Object o, Prop... props) {
        addProperties(builder, o, props);
    }

    Prop[] props(Object o, String... props) {
        Prop[] res = new Prop[props.length];
        for (int i = 0; i < props.length; i++) {
            res[i] = Prop.of(o, props[i]);
        }
        return res;
    }

    /**
     * Colors become nested ColorBuilder expressions from their red, green, blue and opacity
     * values. Everything else goes through String.valueOf, so 12.5 stays 12.5 and null becomes
     * null.
     */
    String value(Object o) {
        if (o instanceof Color) {
            StringBuilder b = new StringBuilder();
            b.append("new ColorBuilder()");
            addProperties(b, o, props(o, "red", "green", "blue", "opacity"));
            b.append(".build()");
            return b.toString();
        }
        return String.valueOf(o);
    }

    /**
     * Each transform sits in its own brace block, so the local t can be declared again for every
     * transform. A transform other than Translate, Rotate or Scale gets a builder with no
     * properties set.
     */
    void addTransform(int indent, Node n) {
        for (Transform t : n.getTransforms()) {
            indent(indent);
            builder.append("{\n");
            indent(indent+1);
            builder.append("final ").append(clazz(t)).append(" t = new ").append(clazz(t)).append("Builder()");
            if (t instanceof Translate) {
                addProperties(t,
                        PropUtils.Translate_X,
                        PropUtils.Translate_Y,
                        PropUtils.Translate_Z
                );
            } else if (t instanceof Rotate) {
                addProperties(t,
                        PropUtils.Rotate_PIVOT_X,
                        PropUtils.Rotate_PIVOT_Y,
                        PropUtils.Rotate_ANGLE
                );
            } else if (t instanceof Scale) {
               addProperties(t,
                       PropUtils.Scale_X,
                       PropUtils.Scale_Y,
                       PropUtils.Scale_Z,
                       PropUtils.Scale_PIVOT_X,
                       PropUtils.Scale_PIVOT_Y
                );
           }

            builder.append(".build();\n");
            indent(indent+1);
            builder.append(getVarName(n)).append(".getTransforms().add(t);\n");
            indent(indent);
            builder.append("}\n");
        }
    }

    void addAnchors(int indent, Node n) {
        for (PropUtils.LayoutConstraint<?> c : PropUtils.LayoutConstraint.getConstraints(n)) {
            if (!c.isSetFor(n)) {
                continue;
            }

            builder.append(c.getSetterName()).append("(").append(getVarName(n)).append(", ").append(c.getFor(n)).append(");\n");
            indent(indent);
        }
    }

    void visit(int indent, Node n) {
        instantiate(indent, n);
        addTransform(indent, n);
        addAnchors(indent, n);
        // Each layout property becomes a setter named by capitalising it, so prefWidth gives
        // setPrefWidth(...).
        Map<String, Prop> layoutProps = PropUtils.LayoutProperties.allOf(n.getClass());
        for (Prop prop : layoutProps.values()) {
            String p = prop.name;
            indent(indent);

            builder.append(getVarName(n)).append(".set").
                    append(Character.toUpperCase(p.charAt(0))).append(p.substring(1, p.length())).
                    append("(").append(value(prop.get(n))).append(");\n");
        }

        // The child is visited before the add line, so its variable is declared before it is used.
        // A ScrollPane takes its content through setNode rather than a child list.
        if (n instanceof Group || n instanceof Region) {
            Parent p = (Parent) n;
            indent(indent);
            builder.append("{\n");
            for (Node c : getChildren(p)) {
                visit(indent+1, c);
                indent(indent+1);
                String add = n instanceof ScrollPane ? ".setNode(" : ".getChildren().add(";
                builder.append(getVarName(n)).append(add).append(getVarName(c)).append(");\n");
            }
            indent(indent);
            builder.append("}\n");
        }
    }

    @KeepUnused
    public static String recreate(Node n) {
        return new ScenegraphBuilder(n).save();
    }
}
