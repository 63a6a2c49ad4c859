/*
 * Prints a JavaFX node tree to standard output for debugging. The public entry points take a Scene
 * or a root Node and call the private recursive method with an empty indent. For each node it
 * prints one line with the node's toString, layout position and layout bounds. It then adds
 * dot-prefixed lines only for values that differ from their defaults, and finally recurses into
 * the clip and any children.
 */
package com.oracle.javafx.authoring.util;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

public class SceneDump {

    public static void sceneDump(Node root) {
        sceneDump(root, "");
    }

    public static void sceneDump(Scene scene) {
        sceneDump(scene.getRoot());
    }

    private static void sceneDump(final Node root, String indent) {
        System.out.println(indent + root + " layout: " + "x=" + root.getLayoutX() + " y=" + root.getLayoutY()
                + " bounds=" + boundsString(root.getLayoutBounds()));
        if (!root.isVisible() || root.getOpacity() != 1.0) {
            System.out.println(indent + ". visible=" + root.isVisible() + " opacity=" + root.getOpacity());
        }
        for (Transform t : root.getTransforms()) {
            System.out.println(indent + ". " + transformString(t));
        }
        if (root.getTranslateX() != 0.0 || root.getTranslateY() != 0.0) {
            System.out.println(indent + ". translateX=" + root.getTranslateX() + " translateY=" + root.getTranslateY());
        }
        if (root.getScaleX() != 1.0 || root.getScaleY() != 1.0) {
            System.out.println(indent + ". scaleX=" + root.getScaleX() + " scaleY=" + root.getScaleY());
        }
        if (root.getClip() != null) {
            System.out.println(indent + ". CLIP:");
            // Clip nodes are dumped with "* " appended to the indent, which sets them apart from
            // children.
            sceneDump(root.getClip(), indent + "* ");
        }
        if (root instanceof Parent) {
            // Children get "| " prepended, so a grandchild of the root is printed with "| | "
            // before its line.
            indent = "| " + indent;
            Parent parent = (Parent) root;
            for (Node child : parent.getChildrenUnmodifiable()) {
                sceneDump(child, indent);
            }
        }
    }

    /**
     * Translate and Scale are written out as their x, y and z components; any other transform type
     * falls back to its toString.
     */
    private static String transformString(Transform t) {
        if (t instanceof Translate) {
            Translate tt = (Translate) t;
            return "Translate x=" + tt.getX() + " y=" + tt.getY() + " z=" + tt.getZ();
        } else if (t instanceof Scale) {
            Scale tt = (Scale) t;
            return "Scale x=" + tt.getX() + " y=" + tt.getY() + " z=" + tt.getZ();
        }
        return t.toString();
    }

    private static String boundsString(Bounds bounds) {
        return "{x:[" + bounds.getMinX() + "," + bounds.getMaxX() + "], " + "y:[" + bounds.getMinY() + ","
                + bounds.getMaxY() + "]}";
    }
}
