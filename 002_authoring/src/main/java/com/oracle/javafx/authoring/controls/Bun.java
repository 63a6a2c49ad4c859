package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.Action;
import com.oracle.javafx.authoring.NodeSequence;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/**
 * A collapsible section of a panel (for example one effect or behavior of the selection, or one
 * group of properties in the inspector): a header with an open/close arrow, a text and an action
 * (cog) menu, and a content shown below the header while the bun is expanded. The object is the
 * thing the bun stands for; the content and the actions can be given directly or made on demand
 * by the content and action makers. BunSkin draws it and BunBehavior handles its keys and mouse.
 */
public class Bun extends Control {

    /**
     * Text starts as the empty string, and a new bun starts collapsed.
     */
    private final StringProperty text = new SimpleStringProperty(this, "text", "");
    private final BooleanProperty expanded = new SimpleBooleanProperty(this, "expanded", false);
    private Object object;
    private Node content;
    /**
     * Content, makers, actions and callbacks are plain fields, null until set, and changing one
     * notifies nothing.
     */
    private NodeSequence.Function1<Object, Bun> contentMaker;
    private ObservableList<Action> actions;
    private NodeSequence.Function1<Object, Bun> actionMaker;
    private boolean forgetContent;
    private boolean isCategory;
    private NodeSequence.Function1<Void, Boolean> onFocused;
    private NodeSequence.Function2<Void, Boolean, Boolean> onOpenClose;

    public Bun() {
        // Lets Tab reach the bun, so its keys work without a click first.
        setFocusTraversable(true);
        // The skin is made at once, not on the first CSS pass, so that callers reach it as soon as
        // the bun exists (InspectorPanel.refresh expands new buns through it).
        setSkin(createDefaultSkin());
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new BunSkin(this);
    }

    /** The header text. */
    public StringProperty textProperty() {
        return text;
    }

    public String getText() {
        return text.get();
    }

    public void setText(String value) {
        text.set(value);
    }

    /** Whether the content is shown; BunSkin.expand and collapse change it. */
    public BooleanProperty expandedProperty() {
        return expanded;
    }

    public boolean isExpanded() {
        return expanded.get();
    }

    /**
     * Changes the flag only. This class makes no content and calls no callback on its own.
     */
    public void setExpanded(boolean value) {
        expanded.set(value);
    }

    /** The thing this bun stands for (an effect, a behavior...), or null. */
    public Object getObject() {
        // This class never reads the object; it is kept for whoever uses the bun.
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    /** The content shown below the header, or null to have the content maker make it. */
    public Node getContent() {
        return content;
    }

    /**
     * The field is not observable, so setting it later does not by itself update what is shown.
     */
    public void setContent(Node content) {
        this.content = content;
    }

    /** Makes the content (a Node) for the bun on its first expansion, when no content is set. */
    public NodeSequence.Function1<Object, Bun> getContentMaker() {
        return contentMaker;
    }

    public void setContentMaker(NodeSequence.Function1<Object, Bun> contentMaker) {
        this.contentMaker = contentMaker;
    }

    /** The actions of the cog menu and of the delete, copy and cut keys, or null. */
    public ObservableList<Action> getActions() {
        return actions;
    }

    /**
     * The list is kept as given, so later adds or removes change what hasActions answers.
     */
    public void setActions(ObservableList<Action> actions) {
        this.actions = actions;
    }

    /** Makes the actions (an ObservableList of Action) for the bun when no actions are set. */
    public NodeSequence.Function1<Object, Bun> getActionMaker() {
        return actionMaker;
    }

    public void setActionMaker(NodeSequence.Function1<Object, Bun> actionMaker) {
        this.actionMaker = actionMaker;
    }

    /** Whether the bun has a cog menu: some actions, or an action maker. */
    public boolean hasActions() {
        // An empty list with no maker means no cog menu. Any maker counts, even one that would
        // make nothing.
        return (actions != null && !actions.isEmpty()) || actionMaker != null;
    }

    /** Whether the content is let go (weakly held) while the bun is collapsed. */
    public boolean getForgetContent() {
        return forgetContent;
    }

    /**
     * These flags are plain fields, so a change made after the skin is shown is not observed by
     * this class.
     */
    public void setForgetContent(boolean forgetContent) {
        this.forgetContent = forgetContent;
    }

    /** Whether the bun heads a category: bold text on a filled header. */
    public boolean getIsCategory() {
        return isCategory;
    }

    public void setIsCategory(boolean isCategory) {
        this.isCategory = isCategory;
    }

    /** Told whether the bun has the focus, each time its focus changes. */
    public NodeSequence.Function1<Void, Boolean> getOnFocused() {
        return onFocused;
    }

    public void setOnFocused(NodeSequence.Function1<Void, Boolean> onFocused) {
        this.onFocused = onFocused;
    }

    /** Told (expanded, animated) each time the bun is expanded or collapsed. */
    public NodeSequence.Function2<Void, Boolean, Boolean> getOnOpenClose() {
        return onOpenClose;
    }

    public void setOnOpenClose(NodeSequence.Function2<Void, Boolean, Boolean> onOpenClose) {
        this.onOpenClose = onOpenClose;
    }
}
