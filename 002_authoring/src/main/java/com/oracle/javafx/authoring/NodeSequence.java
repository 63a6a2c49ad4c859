package com.oracle.javafx.authoring;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

/** A content holder for a Parent's children. */
public class NodeSequence {
    /*
     * Anyone passed a Parent is forced to know it a supported subclass. 
     * The ideal way would be to use the Nodes API. However, the Group and Pane subclasses
     * do not use the same API. Ideally, we'd fix the implementation so this code wouldn't
     * need to know the difference. 
     */
       
    public static ObservableList<Node> getChildren(Parent p) {
        // Only Group and Pane are supported. Any other Parent, or null, throws
        // UnsupportedOperationException.
        if (p instanceof Group) {
            return ((Group) p).getChildren();
        } else if (p instanceof Pane) {
            return ((Pane) p).getChildren();
        }
        String what = (p == null) ? "null" : p.getClass().getName();
        throw new UnsupportedOperationException("Can't get children of " + what);
    }
    
    /**
     * The root is assumed to be a Group or Pane, or the call throws.
     */
    public static ObservableList<Node> getChildren(Scene s) {
        return getChildren(s.getRoot());
    }

    public static ObservableList<Node> getChildren(Group g) {
        return g.getChildren();
    }
    
    /** 
     * Create (using creator) and replace the content of group by
     * content of the new sequence.
     */
    public static void replaceContent(Group group, Callback<NodeSequence,Void> update) {
        // Nodes are gathered in a fresh sequence first and then moved into the group, so the group
        // is cleared only after update returns. If update throws, the group is left unchanged.
        NodeSequence seq = new NodeSequence();
        seq.getChildren().clear();
        update.call(seq);
        group.getChildren().clear();
        group.getChildren().addAll(seq.getChildren());
    }
    
    /** 
     * Add node to group. 
     */
    public static void addToGroup(Group group, Node node) {
        group.getChildren().add(node);
    }
    
    /** 
     * Remove node from group. 
     */
    public static void deleteFromGroup(Group group, Node node) {
        // Removes only the first occurrence. A node that is absent is ignored.
        int i = group.getChildren().indexOf(node);
        if (i != -1) {
            group.getChildren().remove(i);
        }
    }
    
    private ObservableList<Node> content = FXCollections.observableArrayList();
    
    public ObservableList<Node> getChildren() {
        return content;
    }
    
    /**
     * Replace the contents of the sequence with content. If content is
     * null is is replaced by an empty list.
     */
    public void setContent(ObservableList<Node> content) {
        // A null argument becomes a new empty list, so getChildren never returns null.
        if (content == null) {
            content = FXCollections.observableArrayList();
        }
        this.content = content;
    }
    
    /** Returns the contents of this sequence. */
    public ObservableList<Node> get() {
        return getChildren();
    }
    
    /** Add value to the contents of this sequence. */
    public void insert(Node node) {
        getChildren().add(node);
    }
    
    /** Remove value from this sequence. */
    public void deleteValue(Node node) {
        // Removes only the first match. A missing node is a no-op.
        int index = getChildren().indexOf(node);
        if (index != -1) {
            getChildren().remove(index);
        }
    }
    
    /** Clear the contents. */
    public void clear() {
        // Clears the current list in place, so a list shared with a group is emptied too.
        getChildren().clear();
    }

    /** A function of one argument, returning R. */
    public interface Function1<R, A> {
        R invoke(A a);
    }

    /** A function of two arguments, returning R. */
    public interface Function2<R, A1, A2> {
        R invoke(A1 a1, A2 a2);
    }

    /**
     * Lets update change the group's children in place through a sequence over the group's own
     * child list (nothing is cleared first, unlike replaceContent).
     */
    public static void updateContent(Group group, Function1<Void, NodeSequence> update) {
        NodeSequence seq = new NodeSequence();
        seq.setContent(group.getChildren());
        update.invoke(seq);
    }
}
