package com.oracle.javafx.authoring;

import com.sun.javafx.fxml.FXMLLoaderHelper;
import com.sun.javafx.fxml.ParseTraceElement;
import com.sun.javafx.scene.NodeHelper;
import com.sun.javafx.scene.ParentHelper;
import com.sun.javafx.scene.traversal.ParentTraversalEngine;
import com.sun.javafx.scene.traversal.TraversalEngine;
import com.sun.javafx.tk.Toolkit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javafx.event.EventType;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.fxml.LoadListener;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.util.BuilderFactory;

/**
 * The one place that calls JavaFX internals and JavaFX API the tool should not depend on.
 */
public final class Deprecation {

    private Deprecation() {
    }

    /**
     * With reapply, the node's CSS is first marked to be reapplied; applyCss then processes it at
     * once.
     */
    public static void processCSS(Node node, boolean reapply) {
        if (reapply) {
            NodeHelper.reapplyCSS(node);
        }
        node.applyCss();
    }

    public static void setStaticLoad(FXMLLoader loader, boolean staticLoad) {
        // Goes through FXMLLoaderHelper because FXMLLoader has no public setter for this.
        FXMLLoaderHelper.setStaticLoad(loader, staticLoad);
    }

    public static void setLoadListener(FXMLLoader loader, LoadListener listener) {
        loader.setLoadListener(listener);
    }

    /**
     * JavaFX builds immutable classes from their named constructor arguments, so the factory no
     * longer needs to be told to prefer builders.
     */
    public static BuilderFactory getJavaFXBuilderFactory(boolean alwaysUseBuilders) {
        // alwaysUseBuilders is not read, and every call returns a new factory.
        return new JavaFXBuilderFactory();
    }

    public static ParseTraceElement[] getParseTrace(FXMLLoader loader) {
        try {
            // The method is not public, so it is reached by reflection. On the module path,
            // setAccessible needs javafx.fxml to open its package to this code.
            final Method m = FXMLLoader.class.getDeclaredMethod("getParseTrace");  //NOI18N
            m.setAccessible(true);
            return (ParseTraceElement[]) m.invoke(loader);
        } catch (InvocationTargetException x) {
            // A failed load drops the XML reader, and with it the line number.
            return loader.getLocation() == null ? new ParseTraceElement[0]
                    : new ParseTraceElement[] { new ParseTraceElement(loader.getLocation(), -1) };
        } catch (ReflectiveOperationException x) {
            // A missing or inaccessible method is an error of the setup, not of the FXML being
            // loaded.
            throw new IllegalStateException(x);
        }
    }

    public static String getUrl(Image image) {
        return image.getUrl();
    }

    public static Object getPlatformImage(Image image) {
        return Toolkit.getImageAccessor().getPlatformImage(image);
    }

    public static Object renderToImage(Scene scene, Object platformImage) {
        // platformImage is not read. The scene is snapshot afresh on every call, which must happen
        // on the FX thread.
        return getPlatformImage(scene.snapshot(null));
    }

    public static Image fromPlatformImage(Object platformImage) {
        return Toolkit.getImageAccessor().fromPlatformImage(platformImage);
    }

    public static void setTraversalEngine(Parent parent, TraversalEngine engine) {
        // Any engine that is not a ParentTraversalEngine fails the cast with a ClassCastException.
        ParentHelper.setTraversalEngine(parent, (ParentTraversalEngine) engine);
    }

    /**
     * A mouse event at the drag event's place, with the primary button down. A drag event
     * carries no modifier keys, so none are down.
     */
    public static MouseEvent getMouseEvent(DragEvent e, EventType<MouseEvent> type) {
        // Click count is 1. The event is not synthesized, not a popup trigger, and not still since
        // the press.
        return new MouseEvent(type, e.getSceneX(), e.getSceneY(), e.getScreenX(), e.getScreenY(),
                MouseButton.PRIMARY, 1, false, false, false, false,
                true, false, false, false, false, false, e.getPickResult());
    }
}
