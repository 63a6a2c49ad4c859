package com.oracle.javafx.authoring.util;

import com.oracle.javafx.authoring.Deprecation;
import com.oracle.javafx.authoring.DesignerTool;
import com.oracle.javafx.authoring.KeepUnused;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentIndexedReference;
import com.oracle.javafx.authoring.dictionary.relation.ComponentNamedReference;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.model.FxCoord;
import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.model.transactions.SetPropertyAction;
import com.oracle.javafx.authoring.persist.FXMLConnectableSupport;
import com.oracle.javafx.authoring.preferences.SBPreferences;
import com.oracle.javafx.authoring.runtime.Element;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.AnimationTimer;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PopupControl;
import javafx.scene.control.Tab;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.stage.Window;
import javafx.util.Duration;

public class Utils {
    
    /**
     * The name of the operating system.
     */
    private static final String osName = System.getProperty("os.name").toLowerCase();
    
    /**
     * The architecture of the os.
     */
    private static final String osArch = System.getProperty("os.arch").toLowerCase();
    
    /**
     * An indication that the os is "Linux".
     */
    public static final boolean IS_LINUX = osName.contains("linux");
    /**
     * An indication that the os is "Linux" and the architecture is 64bit.
     */
    @KeepUnused
    public static final boolean IS_LINUX_64BIT_OS =
            (osName.contains("linux") && osArch.contains("64"));
    /**
     * An indication that the os is "Linux" and the architecture is 32bit.
     */
    @KeepUnused
    public static final boolean IS_LINUX_32BIT_OS =
            (osName.contains("linux") && (osArch.contains("64") == false && osArch.contains("86")));
    /**
     * An indication that the os is "Mac OSX".
     */
    public static final boolean IS_MAC =  osName.contains("mac");
    /**
     * An indication that the os is "Windows".
     */
    public static final boolean IS_WINDOWS = osName.contains("windows");
    /**
     * An indication that the os is "Solaris".
     */
    public static final boolean IS_SOLARIS = osName.contains("solaris");
    /**
     * An indication that the os is "Windows Vista".
     */
    public static final boolean IS_WINDOWS_VISTA = IS_WINDOWS && osName.contains("vista");
    /**
     * An indication that the os is "Windows 7".
     */
    public static final boolean IS_WINDOWS_7 = IS_WINDOWS && osName.equals("windows 7");
    /**
     * An indication that the os is "Windows XP".
     */
    public static final boolean IS_WINDOWS_XP = IS_WINDOWS && osName.compareToIgnoreCase("Windows XP") >= 0;
    
    private Utils() {
        assert false;
    }
    
    public static final String DOC_URL = "http://docs.oracle.com/javafx/index.html";
    
    private static Boolean IS_RUNNING_UNIT_TESTS = null;
    private static ResourceBundle i18n = null;
    
    public static ResourceBundle getI18N() {
        if (i18n == null) {
            if (isRunningUnitTests()) {
                String language = "en";
                String country = "US";
                String localeForTesting = System.getProperty("locale.for.testing");
                if (localeForTesting != null) {
                    // The property must have the form language_COUNTRY, for example "fr_FR".
                    // Without '_' the substring call throws.
                    language = localeForTesting.substring(0, localeForTesting.indexOf("_"));
                    country = localeForTesting.substring(localeForTesting.indexOf("_") + 1, localeForTesting.length());
                }
                i18n = ResourceBundle.getBundle("com.oracle.javafx.authoring.resources.SceneBuilderI18NBundle", 
                        new Locale(language, country));
            } else {
                i18n = ResourceBundle.getBundle(
                        "com.oracle.javafx.authoring.resources.SceneBuilderI18NBundle",
                        Locale.getDefault());
            }
        }
        return i18n;
    }
    
    public static boolean isRunningUnitTests() {
        if (IS_RUNNING_UNIT_TESTS == null) {
            // Only the presence of the property counts, not its value. The answer is cached after
            // the first call.
            if (System.getProperty("running.unit.test") == null) {
                IS_RUNNING_UNIT_TESTS = false;
            } else {
                IS_RUNNING_UNIT_TESTS = true;
            }
        }
        return IS_RUNNING_UNIT_TESTS;
    }

    @KeepUnused
    public static boolean jdkAtLeast(int requestedMacro, int requestedMinor, int requestedMicro, int requestedUpdate) {
        boolean versionOK = true;
        String runtimeVersion = System.getProperty("java.runtime.version");
        Pattern pattern = Pattern.compile("^(\\d)\\.(\\d)\\.(\\d)_(\\d+)-");
        Matcher matcher = pattern.matcher(runtimeVersion);
        // When the runtime version does not match the pattern, the result is true.
        if (matcher.find()) {
            int currentMacro  = Integer.parseInt(matcher.group(1));
            int currentMinor  = Integer.parseInt(matcher.group(2));
            int currentMicro  = Integer.parseInt(matcher.group(3));
            int currentUpdate = Integer.parseInt(matcher.group(4));
            versionOK = (currentMacro != requestedMacro)
                ? currentMacro > requestedMacro
                : (currentMinor != requestedMinor)
                ? currentMinor > requestedMinor
                : (currentMicro != requestedMicro)
                ? currentMicro > requestedMicro
                : currentUpdate >= requestedUpdate;
        }
        return versionOK;
    }
    
    /**
     * A node counts as a descendant of itself.
     */
    public static boolean isDescendantOf(Node container, Node node) {
        Node child = node;
        while (child != null) {
            if (child == container) {
                return true;
            } else {
                child = child.getParent();
            }
        }
        return false;
    }
    
    public static void printWarning(Project project, String msg) {
        if (project != null) {
            project.addWarningMessage(null,  msg);
        }
        println(msg);
    }
    
    public static void printWarning(Project project, String msg, Object... params) {
        printWarning(project, MessageFormat.format(msg, params));
    }
    
    public static void printInfo(Project project, String msg) {
        if (project != null) {
            project.addInfoMessage(null,  msg);
        }
        println(msg);
    }

    public static String getResourceURL(Class<?> baseClass, String name) {
        return baseClass.getResource(name).toExternalForm();
    }
    
    private static String getImageUrl(Class<?> baseClass, String name) {
        return baseClass.getResource(name).toExternalForm();
    }

    // Load images the first time and use the cache afterwards.
    private static final WeakHashMap<String, Reference<Image>>
            imageCache = new WeakHashMap<>();
    public static Image getImage(Class<?> baseClass, String name) {
        String imageUrl = getImageUrl(baseClass, name);
        Reference<Image> ref = imageCache.get(imageUrl);
        // The soft reference may have been cleared, in which case the image is loaded again and
        // cached anew.
        Image image = (ref != null) ? ref.get() : null;
        if (image == null) {
            image = getImage(imageUrl, -1, -1);
            if (image != null) {
                imageCache.put(imageUrl, new SoftReference<>(image) );
            }
        }
        return image;
    }

    // Load images asynchronously but don't use the cache
    public static Image getImage(Class<?> baseClass, String name, double requestedWidth, double requestedHeight) {
        return getImage(baseClass.getResource(name).toExternalForm(), requestedWidth, requestedHeight);
    }

    private static Image getImage(String resourceUrl, double requestedWidth, double requestedHeight) {
        // The last two flags keep the aspect ratio and use smooth filtering. A width or height of
        // -1 is not positive, so the image keeps its natural size in that direction.
        return new Image(resourceUrl, requestedWidth, requestedHeight, true, true);
    }

    @KeepUnused
    public static void dumpNodes(ObservableList<Node> n) {
        _dumpNodes("", n);
    }
    private static void _dumpNodes(String indent, ObservableList<Node> n) {
        for (Node theNode : n) {
            Utils.println(indent+theNode);
            if (theNode instanceof Group) {
                _dumpNodes(indent + "    ", ((Group) theNode).getChildren());
            } else if (theNode instanceof Pane) {
                _dumpNodes(indent + "    ", ((Pane) theNode).getChildren());
            }
        }
    }
    
    public static boolean needsResize(Node n, Bounds wished) {
        Bounds layoutBounds = n.getLayoutBounds();
        // Size differences that round below one pixel do not require a resize.
        if (PixelRounding.ANCHOR.round(Math.abs(layoutBounds.getWidth() - wished.getWidth())) >= 1) {
            return true;
        }
        if (PixelRounding.ANCHOR.round(Math.abs(layoutBounds.getHeight() - wished.getHeight())) >= 1) {
            return true;
        }
        return false;
    }
    
    public static enum BoundSelector {
        LAYOUT_BOUNDS_IN_CONTAINER,
        LAYOUT_BOUNDS_FOR_PASTE,
        BOUNDS_IN_CONTAINER,
        @KeepUnused
        BOUNDS_IN_SCENE;
        
        public Bounds getBounds(Node n) {
            switch(this) {
                case BOUNDS_IN_CONTAINER:
                    return relativeToContainer(n, n.getBoundsInParent());
                case BOUNDS_IN_SCENE:
                    return n.localToScene(n.getBoundsInLocal());
                case LAYOUT_BOUNDS_IN_CONTAINER:
                    return getLayoutBoundsInContainer(n);
                case LAYOUT_BOUNDS_FOR_PASTE:
                    return getLayoutBoundsForPaste(n);
                default:
                    throw new UnsupportedOperationException(this+".getBounds(Node)");
            }
        }
        
    private Bounds relativeToContainer(Node n, Bounds b) {
        Element e = Element.forNode(n);
        Element c = (e == null) ? null : e.getContainer();
        // Maps from the node's parent to the container's node only when the node is in a scene and
        // its parent is not the container's node. Otherwise the bounds stay in parent coordinates.
        if (e != null && c!=null && n.getScene() != null && n.getParent() != null && n.getParent() != c.getNode()) {
            return c.getNode().sceneToLocal(n.getParent().localToScene(b));
        } else {
            return b;
        }
    }

    private Point2D relativeToContainer(Node n, Point2D b) {
        Element e = Element.forNode(n);
        Element c = (e == null) ? null : e.getContainer();
        if (e != null && c!=null && n.getScene() != null && n.getParent() != null && n.getParent() != c.getNode()) {
            return c.getNode().sceneToLocal(n.getParent().localToScene(b));
        } else {
            return b;
        }
    }
        

        private Bounds getLayoutBoundsInContainer(Node n) {
            Bounds layout = n.getLayoutBounds();
            // Uses the layout bounds' corner, transformed into the parent. Width and height are
            // taken from the untransformed layout bounds.
            Point2D topLeft = relativeToContainer(n, n.localToParent(layout.getMinX(),layout.getMinY()));
            Bounds res = new BoundingBox(
                    topLeft.getX(),
                    topLeft.getY(),
                    layout.getWidth(),
                    layout.getHeight());
            return res;
        }
        
        private Bounds getLayoutBoundsForPaste(Node n) {
            Bounds layout = n.getLayoutBounds();
            // Uses layoutX and layoutY as the corner, so the layout bounds' own offset and any
            // transforms are ignored.
            Point2D topLeft = relativeToContainer(n, new Point2D(n.getLayoutX(), n.getLayoutY()));
            Bounds res = new BoundingBox(
                    topLeft.getX(),
                    topLeft.getY(),
                    layout.getWidth(),
                    layout.getHeight());
            return res;
        }
    }
    
    private static Bounds EMPTYBOUNDS = new BoundingBox(0, 0, 0, 0);
    
    /**
     * Using BoundSelector.getBounds(Node), returns the Bounds that contains all
     * the provided elements. This method handles the special case (the universe)
     * by integrating the special EMPTYBOUNDS case.
     * 
     * If elements is empty, this method returns EMPTYBOUNDS.
     * 
     * @param selector how to compute a Node's bounds
     * @param elements elements to be considered
     * @return the Bounds that contains all the provided elements, or EMPTYBOUNDS
     * 
     * @see BoundSelector
     * @see #EMPTYBOUNDS
     */
    public static Bounds unionOfBounds(BoundSelector selector, List<Element> elements) {
        if (elements.isEmpty()) {
            return EMPTYBOUNDS;
        }
        
        Bounds result = null;
        Element c1 = null;
        for (Element e : elements) {
            assert c1 == null || c1 == e.getContainer(); // all elements belong to the same container
            // The container is recorded only when assertions are on, so the same-container check
            // above costs nothing otherwise.
            if (assertionsEnabled && (c1 == null)) {
                c1 = e.getContainer();
            }
            
            if (result == null) {
                result = selector.getBounds(e.getNode());
            } else {
                result = unionOfBounds(result, selector.getBounds(e.getNode()));
            }
        }
        return result;
    }
    
    /**
     * Using BoundSelector.getBounds(Node), returns the Bounds that contains all
     * the provided components that are nodes.
     * This method handles the special case (the universe) by integrating
     * the special EMPTYBOUNDS case.
     * 
     * If components is empty, this method returns EMPTYBOUNDS.
     * 
     * IF components contains non-node object, they are silently ignored.
     * 
     * @param selector how to compute a Node's bounds
     * @param components components to be considered
     * @return the Bounds that contains all the provided components, or EMPTYBOUNDS
     * 
     * @see BoundSelector
     * @see #EMPTYBOUNDS
     */
    public static Bounds unionOfBounds(BoundSelector selector, ComponentReference[] components) {
        // When no reference resolves to an element, result stays null rather than EMPTYBOUNDS.
        if (components.length == 0) {
            return EMPTYBOUNDS;
        }
        
        Bounds result = null;
        Element c1 = null;
        Object scope = null;
        for (ComponentReference r : components) {
            Object child = r.getChildComponent();
            assert scope == null || scope == r.getParentComponent(); // all components belong to the same scope
            assert c1 == null || child instanceof Node; // selector only works on Nodes
            if (child instanceof Node) {
                Element e = Element.forNode((Node)child);
                if (e != null) {
                    assert e != null; // can only evaluate bounds for elements
                    Element container = e.getContainer();
                    assert c1 == null || c1 == container; // all elements belong to the same container

                    if (assertionsEnabled && (c1 == null)) {
                        c1 = e.getContainer();
                    }
                    
                    if (result == null) {
                        result = selector.getBounds(e.getNode());
                    } else {
                        result = unionOfBounds(result, selector.getBounds(e.getNode()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the Bounds that contains all
     * the provided boundss.
     * 
     * This method handles the special case (the universe) by integrating
     * the special EMPTYBOUNDS case.
     * 
     * If b is empty, this method returns EMPTYBOUNDS.
     * 
     * @param b boundss to be considered
     * @return the Bounds that contains all the provided boundss
     * 
     * @see #EMPTYBOUNDS
     */
    public static Bounds unionOfBounds(Bounds... b) {
        if ((b == null) || (b.length == 0)) {
            return EMPTYBOUNDS;
        }
        // A single argument is returned as given. Null entries after the first are skipped.
        if (b.length == 1) {
            return b[0];
        }
        Bounds b0 = b[0];
        for (int i=1;i<b.length;i++) {
            Bounds bi = b[i];
            if (bi != null) {
                b0 = union(b0, bi);
            }
        }
        return b0;
    }
    
    private static Bounds union(Bounds b1, Bounds b2) {
        double minX  = Math.min(b1.getMinX(), b2.getMinX());
        double minY  = Math.min(b1.getMinY(), b2.getMinY());
        double minZ  = Math.min(b1.getMinZ(), b2.getMinZ());
        double maxX  = Math.max(b1.getMaxX(), b2.getMaxX());
        double maxY  = Math.max(b1.getMaxY(), b2.getMaxY());
        double maxZ  = Math.max(b1.getMaxZ(), b2.getMaxZ());
        // Z is merged too, so 3D extents are preserved.
        return new BoundingBox(minX, minY, minZ, maxX-minX, maxY-minY, maxZ-minZ);
    }

    /**
     * Returns a new Bounds wrapping a Bounds shrunk by a given dx,dy. The dx and
     * dy values must be positive.
     *
     * @param b given Bounds
     * @param dx amount to inset on each side horizontally
     * @param dy amount to inset on each side vertically
     * @return the new Bounds
     */
    public static Bounds insetBounds(Bounds b, double dx, double dy) {
        // Example: a 100x50 box at (0,0) with dx 10 and dy 5 becomes 80x40 at (10,5). Insets
        // larger than half the size give a negative width or height.
        return new BoundingBox(b.getMinX() + dx, b.getMinY() + dy, b.getWidth() - 2 * dx, b.getHeight() - 2 * dy);
    }

    /**
     * Returns a new Bounds wrapping a Bounds shrunk by given top,right,bottom,left values. All the values must be positive.
     * 
     * @param b given Bounds
     * @param top top inset
     * @param right right inset
     * @param bottom bottom inset
     * @param left left inset
     * @return the new Bounds
     */
    public static Bounds insetBounds(Bounds b, double top, double right, double bottom, double left) {
        return new BoundingBox(b.getMinX() + left, b.getMinY() + top, 
                b.getWidth() - left -right, b.getHeight() - top - bottom);
    }
    
    /**
     * Returns a new Bounds wrapping a Bounds shrunk by the given insets.
     *
     * @param b given Bounds
     * @param insets amount to inset
     * @return the new Bounds
     */
    public static Bounds insetBounds(Bounds b, Insets insets) {
        return new BoundingBox(b.getMinX() + insets.getLeft(), b.getMinY() + insets.getTop(),
                b.getWidth() - insets.getLeft() - insets.getRight(), b.getHeight() - insets.getTop() - insets.getBottom());
    }
    
    private static final String blocksMouseInstalledKey = Utils.class.getName()+".installedBlocksMouse";
    /**
     * A single shared handler instance, so removeEventHandler matches the one that was added.
     */
    private static final EventHandler<MouseEvent> blocksMouse = new EventHandler<MouseEvent>() {

        @Override
        public void handle(MouseEvent event) {
            event.consume();
        }
    };
    
    /**
     * Controls the capacity of a node to consume all mouse events.
     *
     * @param node the node whose mouse events are consumed
     * @param blocksMouse if true, the node will really capture the mouse events
     * Note that this is slightly different from setMouseTransparent(true) because
     * the result cannot propagate through the parent Nodes
     */
    public static void setBlocksMouse(Node node, boolean blocksMouse) {
        installBlocksMouseHandler(node, blocksMouse);
    }
    
    private static void installBlocksMouseHandler(Node node, boolean install) {
        Map<Object, Object> properties = node.getProperties();
        // The marker in the node's properties makes repeated calls with the same flag a no-op. It
        // also keeps the handler from being added twice.
        boolean installed = properties.containsKey(blocksMouseInstalledKey);
        if (installed == install) {
            return;
        }
        if ((installed == false) && (install == true)) {
            node.addEventHandler(MouseEvent.ANY, blocksMouse);
            properties.put(blocksMouseInstalledKey, true);
        }
        if ((installed == true) && (install == false)) {
            node.removeEventHandler(MouseEvent.ANY, blocksMouse);
            properties.remove(blocksMouseInstalledKey);
        }
    }
    
    public static Duration stringToDuration(String string) {
        // Parses concatenated number and unit pairs with units h, m, s and ms. Example: "1h30m"
        // gives 5,400,000 ms, and "-2s" gives -2000 ms. A leading '-' negates the whole value.
        String lcString = string.toLowerCase().trim();
        if (lcString.startsWith("-")) {
            return stringToDuration(lcString.substring(1)).negate();
        } else {
            double millis = 0;
            int startIndex = 0;
            int length = lcString.length();
            while(startIndex < length) {
                int lastDigitIndex = startIndex;
                while (lastDigitIndex < length) {
                    char c = lcString.charAt(lastDigitIndex);
                    // Digits and '.' form the number. The letters after it form the unit, read
                    // greedily so "ms" is not taken as "m".
                    if (!Character.isDigit(c) && c != '.') {
                        break;
                    }
                    lastDigitIndex++;
                }
                int lastStringIndex = lastDigitIndex;
                while (lastStringIndex < length) {
                    if (!Character.isLetter(lcString.charAt(lastStringIndex))) {
                        break;
                    }
                    lastStringIndex++;
                }
                String digitString = lcString.substring(startIndex, lastDigitIndex);
                // A space or other character between parts leaves an empty number string, which
                // makes Double.parseDouble throw NumberFormatException.
                double digitStringValue = Double.parseDouble(digitString);
                // An unknown or missing unit adds nothing to the total.
                String unitsString = lcString.substring(lastDigitIndex, lastStringIndex);
                if (unitsString.equals("h")) {
                    millis += 1000 * 60 * 60 * digitStringValue;
                } else if (unitsString.equals("s")) {
                    millis += 1000 * digitStringValue;
                } else if (unitsString.equals("m")) {
                    millis += 1000 * 60 * digitStringValue;
                } else if (unitsString.equals("ms")) {
                    millis += digitStringValue;
                }
                startIndex = lastStringIndex;
            }
            return Duration.millis(millis);
        }
    }
    
    public static String durationToString(Duration duration) {
        if (duration.toMillis() < 0) {
            return "-" + durationToString(duration.negate());
        } else {
            double millis = duration.toMillis();
            // millis is cast to int before each division, which limits the range to
            // Integer.MAX_VALUE ms, about 596 hours. Example: 5,400,500 ms gives 1 h, 30 m, 0 s
            // and 500 ms, written "1h30m500ms".
            int hours = (int)millis / (1000 * 60 * 60);
            millis -= hours * 1000 * 60 * 60;
            int minutes = (int)millis / (1000 * 60);
            millis -= minutes * 1000 * 60;
            int seconds = (int)millis / 1000;
            millis -= seconds * 1000;
            String result = "";
            if (hours > 0) {
                result = "" + hours + "h";
            }
            if (minutes > 0) {
                result = result + minutes + "m";
            }
            if (seconds > 0) {
                result = result + seconds + "s";
            }
            // Zero parts are left out, and a zero duration still yields "0ms". Fractions of a
            // millisecond are truncated.
            if (millis > 0 || result.equals("")) {
                result = result + (int)millis + "ms";
            }
            return result;
        }
    }

    private static class NextFrameTimer extends AnimationTimer {

        final AtomicBoolean first = new AtomicBoolean(true);
        Runnable callback;

        public NextFrameTimer(Runnable callback) {
            this.callback = callback;
        }

        /**
         * The first pulse only clears the flag. The callback runs on the following pulse, and the
         * timer stops afterwards even if the callback throws.
         */
        @Override
        public void handle(long now) {
            if (first.get()) {
                first.set(false);
            } else {
                try {
                    callback.run();
                } finally {
                    stop();
                }
            }
        }
    }

    /**
     * Starts a timer that calls back the provided Runnable, on the JavaFX UI thread,
     * on the next frame.
     * @param callback the callback to execute
     * @return the timer
     */
    public static AnimationTimer doNextFrame(Runnable callback) {
        AnimationTimer timer = new NextFrameTimer(callback);
        timer.start();
        return timer;
    }
    
    /**
     * Forces the layout of the specified node by calling layout() on its parent, after having
     * processed CSS, if necessary.
     *
     * Can only be called on elements that have a parent. If not, there is nothing to layout.
     *
     * @param node node to be laid out
     */
    public static void forceLayout(Node node) {
        assert node != null;
        assert node.getScene() != null;
        assert node.getParent() != null;
        Deprecation.processCSS(node, true);
        node.getParent().layout();
        // JavaFX 8+ cleans the flag before the pass, so a child asking for layout during it leaves the parent dirty
        for (int i = 0; i < 10 && node.getParent().isNeedsLayout(); i++) {
            node.getParent().layout();
        }
        assert node.getParent().isNeedsLayout() == false;
    }
    
    public static void forceMultipleLayout(Node node) {
        assert node != null;
        assert node.getScene() != null;
        assert node.getParent() != null;
        
        // Layout may schedule another pass, so up to 10 passes are made until the parent no longer
        // needs layout.
        int count = 10;
        Deprecation.processCSS(node, true);
        do {
            node.getParent().layout();
        } while ((--count > 0) && node.getParent().isNeedsLayout());
        assert node.getParent().isNeedsLayout() == false : "10 calls to layout() were not enough to layout "+node.getClass();
    }

    public static void makeLayoutStretchable(final Node node) {
        
        final Parent p = node.getParent();
        if (p == null) {
            // Without a parent yet, the change waits for the first non-null parent, and the
            // listener then removes itself.
            node.parentProperty().addListener(new InvalidationListener() {
                @Override
                public void invalidated(Observable valueModel) {
                    if (node.getParent() != null) {
                        makeLayoutStretchable(node, node.getParent());
                        node.parentProperty().removeListener(this);
                    }
                }
            });
        } else {
            makeLayoutStretchable(node, p);
        }

    }
    private static void makeLayoutStretchable(final Node node, final Parent p) {
        
        // Growth is set only for an HBox parent. Controls also get an unbounded max width and a
        // zero min width.
        if (p != null && p instanceof HBox) {
            HBox.setHgrow(node,Priority.ALWAYS);
        }
        
        if (node instanceof Control) {
            ((Control)node).setMaxWidth(Long.MAX_VALUE);
            ((Control)node).setMinWidth(0.0);
        }

    }
    
    @KeepUnused
    public static String dumpScenegraphContent(Node sceneRoot) {
        StringBuilder sb = new StringBuilder();
        displayContent(sb, 0, sceneRoot);
        return sb.toString();
    }

    private static void displayContent(StringBuilder sb, int i, Node node) {
        indent(sb, i, node.getClass().getSimpleName() + " {");
        indent(sb, i+1, "id: " + node.getId());
        // optional Anchor does not have layoutX/Y
        if (AnchorPane.getLeftAnchor(node) != null) {
            indent(sb, i+1, "leftAnchor: " +AnchorPane.getLeftAnchor(node));
        } else {
            indent(sb, i+1, "layoutX: " +node.getLayoutX());
        }
        if (AnchorPane.getTopAnchor(node) != null) {
            indent(sb, i+1, "topAnchor: " +AnchorPane.getTopAnchor(node));
        } else {
            indent(sb, i+1, "layoutY: " +node.getLayoutY());
        }
        if ((node instanceof Group) || (node instanceof Pane)) {
            for (Node c : ((Parent) node).getChildrenUnmodifiable()) {
                displayContent(sb, i+1, c);
            }
        }
        indent(sb, i, "}");
    }
    
    private static void indent(StringBuilder sb, int i, String s) {
        for (int j=0;j<i;j++) {
            sb.append("  ");
        }
        sb.append(s);
        sb.append("\n");
    }
    
    // Starts the command without waiting for it to finish.
    private static void executeDaemon(List<String> cmd, File wDir) throws IOException {
        // The process is started and not waited for. Any failure is logged and rethrown as
        // IOException.
        try {
            ProcessBuilder builder = new ProcessBuilder(cmd);
            builder = builder.directory(wDir);
            builder.start();
        } catch (Exception ex) {
            println("Process execution error", ex);
            throw new IOException(ex);
        }
    }
    
    public static Point2D localToScreen(Node node) {
        Window window = node.getScene().getWindow();
        // Assumes the left, right and bottom window borders are equal. Example: a 820x640 window
        // around an 800x600 scene gives side borders of 10 and a top border of 640 - 600 - 10 =
        // 30.
        double standardDecoration = (window.getWidth() - node.getScene().getWidth())/2;
        double topDecoration      = window.getHeight() - node.getScene().getHeight() - standardDecoration;
        double X = window.getX() + standardDecoration + node.localToScene(0, 0).getX();
        double Y = window.getY() + topDecoration      + node.localToScene(0, 0).getY();
        return new Point2D(X, Y);
    }
    
    public static void toFront(Node node) {
        Parent p = node.getParent();
        node.toFront();
        assert node.getParent() == p : "toFront() changed the parent. Check that SDK build >= 351, or reopen RT-9569!";
    }

    public static void addExtensions(String extensionList, Set<String> extensionSet) {
        // add extensions to set
        final String[] extensions = extensionList.split(",");
        for (String e : extensions) {
            String ext = e.trim().toLowerCase();
            // Entries are trimmed and lowercased, and empty ones are skipped. Example: "PNG,
            // jpg,," adds png and jpg.
            if (ext.length() != 0) {
                extensionSet.add(ext);
            }
        }
    }

    public static boolean equal(Object x, Object y) {
        if (x == null) {
            return y == null;
        } else {
            return x.equals(y);
        }
    }
    
    public static boolean equalsIgnoreOrder(Collection<?> c1, Collection<?> c2, boolean asserts) {
        int s1 = c1.size();
        int s2 = c2.size();
        // With asserts true and assertions on, a mismatch raises AssertionError. Otherwise it only
        // returns false.
        if (asserts && s1 != s2) {
            assert false : c1+" != "+c2;
            return false;
        }
        if (s1 != s2) {
            return false;
        }
     
        if (s1 == 1) {
            if (asserts && !equal(c1.iterator().next(), c2.iterator().next())) {
                assert false : c1.iterator().next()+" != "+c2.iterator().next();
            }
            return equal(c1.iterator().next(), c2.iterator().next());
        } else {
            // Elements of c1 that also occur in c2 are removed. An empty remainder means equal.
            List<Object> nc = newList(c1);
            nc.removeAll(c2);
            if (asserts && !nc.isEmpty()) {
                assert false : c1+" != "+c2+"\n\t: remains: "+nc;
            }
            return nc.isEmpty();
        }
    }
    
    
    /**
     * Creates a new writable List&lt;E&gt;
     * @return a writable, backed ArrayList
     * @param <E> the type of the contained elements
     */
    public static <E> List<E> newList() {
        return new ArrayList<E>();
    }
    
    /**
     * Creates a new writable copy of existing collection
     * @param coll collection to copy
     * @return a writable copy of input collection
     * @param <E> the type of the contained elements
     */
    public static <E> List<E> newList(Collection<? extends E> coll) {
        return new ArrayList<E>(coll);
    }
    
    /**
     * Creates a new writable copy of an Iterable
     * @param iterable  contents to copy
     * @return a writable copy of input iterable
     * @param <E> the type of the contained elements
     */
    public static <E> List<E> newList(Iterable<? extends E> iterable) {
        if (iterable instanceof Collection<?>) {
            Collection<? extends E> coll = (Collection<? extends E>) iterable;
            return newList(coll);
        } else {
            Iterator<? extends E> it = iterable.iterator();
            List<E> res = newList();
            while (it.hasNext()) {
                res.add(it.next());
            }
            return res;
        }
    }
    
    public static <E> Set<E> newSet(Iterable<? extends E> iterable) {
        if (iterable instanceof Collection<?>) {
            Collection<? extends E> coll = (Collection<? extends E>) iterable;
            return new HashSet<E>(coll);
        } else {
            Iterator<? extends E> it = iterable.iterator();
            Set<E> res = newSet();
            while (it.hasNext()) {
                res.add(it.next());
            }
            return res;
        }
    }

    public static <E> Collection<E> collection(Iterable<? extends E> iterable) {
        if (iterable instanceof Collection<?>) {
            // Returns the argument itself when it already is a Collection, so changes to the
            // result affect it.
            Collection<E> coll =(Collection<E>) iterable;
            return coll;
        } else {
            return newList(iterable);
        }
    }
    
    /**
     * Creates a new fixed-size List&lt;E&gt;
     * @param elements initial elements of the created list
     * @return a fixed-size list backed by the given elements
     * @param <E> the type of the contained elements
     */
    public static <E> List<E> newList(E... elements) {
        return Arrays.asList(elements);
    }
    
    /**
     * Creates a new writable Dequeue.
     * @return a Dequeue.
     * @param <E> type of the contained elements
     */
    public static <E> Deque<E> newDeque() {
        return new ArrayDeque<E>();
    }

    /**
     * Creates a new writeable Dequeue
     * @param size initial size of the dequeue
     * @return a Dequeue
     * @param <E> type of the contained elements
     */
    public static <E> Deque<E> newDeque(int size) {
        return new ArrayDeque<E>(size);
    }

    /**
     * Creates a writable Set&lt;E&gt;
     * @return a new, writable, backed HashSet&lt;E&gt;
     * @param <E> the type of the contained elements
     */
    public static <E> Set<E> newSet() {
        return new HashSet<E>();
    }
    
    /**
     * Creates a new writable copy of existing collection
     * @param coll collection to copy
     * @return a writable copy of input collection
     * @param <E> the type of the contained elements
     */
    public static <E> Set<E> newSet(Collection<? extends E> coll) {
        return new HashSet<E>(coll);
    }
    
    /**
     * Creates an immutable Set&lt;E&gt;
     * @return an immutable Set&lt;E&gt;
     * @param elements - a set of distinct elements
     * @param <E> the type of the contained elements
     */
    public static <E> Set<E> newSet(E... elements) {
        // Duplicate arguments throw IllegalArgumentException. The returned set cannot be modified.
        Set<E> set = newSet();
        for (E element : elements) {
            boolean added = set.add(element);
            if (!added) {
                throw new IllegalArgumentException("Element occurs twice: "+element);
            }
        }
        return Collections.unmodifiableSet(set);
    }
    
    public static <E> SortedSet<E> newSortedSet() {
        return new TreeSet<E>();
    }
    
    public static <E> SortedSet<E> newSortedSet(Collection<? extends E> coll) {
        return new TreeSet<E>(coll);
    }

    public static <E> SortedSet<E> newSortedSet(Comparator<? super E> cmp) {
        return new TreeSet<E>(cmp);
    }


    public static <E> SortedSet<E> newSortedSet(E... elements) {
        // Duplicates are rejected as in newSet, but the sorted copy returned here can be modified.
        return newSortedSet(newSet(elements));
    }

    public static <E> Set<E> newInOrderSet() {
        return new LinkedHashSet<E>();
    }
    
    public static <E> Set<E> newInOrderSet(Collection<? extends E> coll) {
        return new LinkedHashSet<E>(coll);
    }
    
    public static <K,V> Map<K,V> newMap() {
        return new HashMap<K,V>();
    }
    
    public static <K,V> Map<K,V> newMap(Map<K,V> map) {
        return new HashMap<K,V>(map);
    }
    
    public static <K,V> SortedMap<K,V> newSortedMap() {
        return new TreeMap<K,V>();
    }
    
    public static <K,V> SortedMap<K,V> newSortedMap(Map<K,V> map) {
        return new TreeMap<K,V>(map);
    }
    
    public static <K,V> SortedMap<K,V> newSortedMap(Comparator<? super K> cmp) {
        return new TreeMap<K,V>(cmp);
    }
    
    public static <K,V> Map<K,V> newWeakMap() {
        return new WeakHashMap<K, V>();
    }
    
    public static <K,V> Map<K,V> newIdentityMap() {
        return new IdentityHashMap<K, V>();
    }
    
    public static <K,V> Map<K,V> newInOrderMap() {
        return new LinkedHashMap<K, V>();
    }
    
    /**
     * Describes the change of a value, e.g. as recorded by a SetPropertyAction.
     * For iterable values, the added, removed and moved items are also available.
     */
    public static abstract class ValueChange {
        
        
        private static List<Object> NOTHING = Collections.emptyList();
        

        /**
         * Returns the old value.
         * @return the old value
         */
        public abstract Object getOldValue();
        
        /**
         * Returns the new value.
         * @return the new value
         */
        public abstract Object getNewValue();
        
        /**
         * Returns true if this is a change of state of an iterable object.
         * @return  true if this is a change of state of an iterable object
         */
        public boolean isValueIterable() { return false; }

        /**
         * Returns items added to the value.
         * @return items added to the value
         */
        public List<?> getAddedItems() {
            return NOTHING;
        }
        
        /**
         * Returns items removed from the value.
         * @return items removed from the value
         */
        public List<?> getRemovedItems() {
            return NOTHING;
        }
        
        /**
         * Returns items moved within the value.
         * @return items moved within the value
         */
        public List<?> getMovedItems() {
            return NOTHING;
        }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("old: \n\t").append(getOldValue())
              .append("\nnew: \n\t").append(getNewValue());
            if (isValueIterable()) {
                if (!getAddedItems().isEmpty()) {
                    sb.append("\nadded: \n\t").append(getAddedItems());
                }
                if (!getRemovedItems().isEmpty()) {
                    sb.append("\nremoved: \n\t").append(getRemovedItems());
                }
                if (!getMovedItems().isEmpty()) {
                    sb.append("\nmoved: \n\t").append(getMovedItems());
                }
            }
            return sb.toString();
        }
        
        public static ValueChange valueOf(SetPropertyAction action) {
            return valueOf(action, ObjectListener.ActionType.APPLIED);
        }
        
        /**
         * REVERSED swaps old and new values and swaps added and removed items. Moved items stay
         * the same in both directions.
         */
        public static ValueChange valueOf(SetPropertyAction action, ObjectListener.ActionType type) {
            Object oldValue = action.getOldValue();
            Object newValue = action.getNewValue();
            if (action.isIterable()) {
                
                switch (type) {
                    case APPLIED:
                        return valueOf(
                            oldValue,
                            newValue,
                            action.getAddedItems(),
                            action.getRemovedItems(),
                            action.getMovedItems()
                            );
                    case REVERSED:
                        return valueOf(
                            newValue,
                            oldValue,
                            action.getRemovedItems(),
                            action.getAddedItems(),
                            action.getMovedItems()
                            );
                    default:
                        throw new UnsupportedOperationException(String.valueOf(type));
                }
            } else {
                switch (type) {
                    case APPLIED:
                        return valueOf(
                            oldValue,
                            newValue
                            );
                    case REVERSED:
                        return valueOf(
                            newValue,
                            oldValue
                            );
                    default:
                        throw new UnsupportedOperationException(String.valueOf(type));
                }
            }
        }
        
        public static ValueChange valueOf(
                final Object oldValue, 
                final Object newValue
                ) {
            return new ValueChange() {
                @Override 
                public Object getOldValue() {
                    return oldValue;
                }
                
                @Override
                public Object getNewValue() {
                    return newValue;
                }
            };
        }
        
        public static ValueChange valueOf(
                final Object oldValue, 
                final Object newValue,
                final List<?> added, 
                final List<?> removed, 
                final List<?> moved
                ) {
            // Iterable changes: removed items must come from the old value, added items from the
            // new one, and a null side allows no items on that side.
            assert ((oldValue == null)||(oldValue instanceof Iterable));
            assert ((newValue == null)||(newValue instanceof Iterable));
            assert ((oldValue != null)||removed.isEmpty());
            assert ((newValue != null)||added.isEmpty());
            assert ((oldValue != null)||moved.isEmpty());
            assert ((newValue != null)||moved.isEmpty());
            assert ((oldValue == null)||(collection((Iterable)oldValue).containsAll(removed)));
            assert ((newValue == null)||(collection((Iterable)newValue).containsAll(added)));
            return new ValueChange() {
                @Override 
                public Object getOldValue() {
                    return oldValue;
                }
                
                @Override
                public Object getNewValue() {
                    return newValue;
                }
                
                @Override
                public boolean isValueIterable() {
                    return true;
                }
                
                @Override
                public List<?> getAddedItems() {
                    return added;
                }
                
                @Override
                public List<?> getRemovedItems() {
                    return removed;
                }
                
                @Override
                public List<?> getMovedItems() {
                    return moved;
                }
            };
        }
    }

    /**
     * Checked throwables are wrapped, and RuntimeExceptions are returned unchanged.
     */
    public static RuntimeException runtimeException(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        } else {
            return new RuntimeException(t);
        }
    }
    
    /**
     * Chains the given Throwable to the end of a chain whose first constituent is a Throwable.
     * Both the throwable and its chain must be non-null.
     * 
     * This method is typically used in catch-clauses when an exception in the catch-clause
     * might mask an earlier exception, which would hide this initial exception.
     * 
     * @param <T> type of the initial exception
     * @param initial the initial, must not be null
     * @param cause the cause to be added, must not be null
     * @return initial
     */
    public static <T extends Throwable> T chainException(T initial, Throwable cause) {
        // Walks to the last throwable in the cause chain. initCause throws IllegalStateException
        // when that throwable's cause was already set, including set to null by a constructor.
        Throwable t = initial;
        Throwable next;
        while((next = t.getCause()) != null) {
            t = next;
        }
        t.initCause(cause);
        return initial;
    }
    
    public static URLClassLoader newClassLoader(final List<File> classpath) {
        AccessControlContext acc = AccessController.getContext();
        // The loader is created inside doPrivileged with the caller's captured context. Its parent
        // is the calling thread's context class loader.
        URLClassLoader loader = AccessController.doPrivileged(new PrivilegedAction<URLClassLoader>() {

            @Override
            public final URLClassLoader run() {
                try {
                    List<URL> lstURL = new ArrayList<>();
                    for (File p : classpath) {
                        lstURL.add(p.toURI().toURL());
                    }
                    URL[] urls = new URL[lstURL.size()];
                    lstURL.toArray(urls);
                    return new URLClassLoader(urls, Thread.currentThread().getContextClassLoader());
                } catch (IOException ex) {
                    // Only a MalformedURLException from toURL can reach here. It is rethrown
                    // unchecked because run() cannot throw checked exceptions.
                    throw runtimeException(ex);
                }
            }
        }, acc);
        return loader;
    }
    
    public static String makeRelativeToProject(Project project, URI uri, boolean forceRelative) {
        return makeRelativeToProject(project, uri, null, forceRelative);
    }
    
    
    public static String makeRelativeToProject(Project project, URI uri, File targetFxmlFile, boolean forceRelative) {
        String ret = null;
        // Only file URIs get a relative form. Any other scheme, or no project and no target file,
        // gives null.
        if ("file".equalsIgnoreCase(uri.getScheme())
                && (project != null || targetFxmlFile != null)) {
            File projectFxmlFile;
            if (targetFxmlFile == null) {
                projectFxmlFile = project.getProjectFxmlFile();
            } else {
                projectFxmlFile = targetFxmlFile;
            }
            URI projectURI = projectFxmlFile.getParentFile().toURI();
            final boolean canUseSrcDir =
                    project != null
                    && (project.isUntitledProject()
                    || targetFxmlFile == null
                    || targetFxmlFile.equals(project.getProjectFxmlFile()));

            // Outside the FXML directory a relative path is produced only when forced, or when the
            // URI lies under the project's source directory and that directory applies to this
            // FXML file.
            if (!uri.getPath().startsWith(projectURI.getPath())
                    && !forceRelative) {
                if (canUseSrcDir && project.getSourceDir() != null) {
                    URI srcURI = project.getSourceDir().toURI();
                    if (uri.getPath().startsWith(srcURI.getPath())) {
                        ret = getRelativePath(projectFxmlFile, new File(uri));
                        // An absolute result from getRelativePath means no common ancestor was
                        // found, so no relative form exists.
                        if (new File(ret).isAbsolute()) {
                            ret = null; // out of project dir
                        } else {
                            ret = encodePath(ret);
                        }
                    }
                }
            } else {
                ret = getRelativePath(projectFxmlFile, new File(uri));
                if (new File(ret).isAbsolute()) {
                    ret = null; // out of project dir
                } else {
                    ret = encodePath(ret);
                }
            }
        }
        return ret;
    }
    
    public static URI makeAbsolute(Project project, String subpath) {
        URI ret = null;
        if (project != null) {
            File f = getAbsoluteFile(project.getProjectFxmlFile(), subpath);
            if (f != null) {
                ret = f.toURI();
            }
        }
        return ret;
    }
    
    /**
     * Encodes a path as a relative URI string, without changing its separators.
     * @param path a path to encode
     * @return the encoded path
     */
    private static String encodePath(String path) {
        try {
            if (path.isEmpty()) {
                return path;
            } else {
                // The single-path URI constructor quotes characters that are illegal in a URI but
                // leaves '/' alone. Example: "a b/c.png" becomes "a%20b/c.png". A ':' in the first
                // segment of a relative path makes it fail, which surfaces as
                // UnsupportedOperationException.
                URI encoded = new URI(
                        null,
                        null,
                        path,
                        null,
                        null);
                return encoded.toString();
            }
        } catch (URISyntaxException ex) {
            throw new UnsupportedOperationException(path, ex);
        }
    }
    
    public static String getRelativePath(File absolute, File other) {
        if (other == null) {
            return null;
        } else {
            // Paths are computed from the directory of 'absolute', not from the file itself.
            // Example: /p/ui/main.fxml and /p/img/a.png give "../img/a.png".
            final File parent = absolute.getParentFile();
            File commonPath = retrieveCommonPath(parent, other);
            String path;
            // With no shared ancestor, or only a file system root in common, the absolute path of
            // 'other' is returned. Callers detect this with isAbsolute().
            if (commonPath == null || commonPath.getParentFile() == null) {
                path = other.getAbsolutePath();
            } else {
                String fxmlRemainder = extractRemainder(commonPath, parent);
                if (fxmlRemainder.equals("")) {
                    path = "";
                } else {
                    StringBuilder builder = new StringBuilder();
                    File filePath = new File(fxmlRemainder);
                    // One "../" for each name between the common ancestor and the directory.
                    // Example: remainder "ui/sub" gives "../../".
                    while (filePath != null) {
                        builder.append("..");
                        filePath = filePath.getParentFile();
                        builder.append("/");
                    }
                    path = builder.toString();
                }
                String otherRemainder = extractRemainder(commonPath, other);
                // When 'other' is the common ancestor itself, the path climbs one level past it
                // and names it again. Example: /p from /p/ui gives "../../p".
                if (otherRemainder.equals("")) {
                    if (fxmlRemainder.equals("")) {
                        otherRemainder = "";
                    } else {
                        otherRemainder = "../" + other.getName();
                    }
                }
                path = path + otherRemainder;
                if (path.equals("")) {
                    // 'other' is the directory itself.
                    path = ".";
                }
            }
            // Separators are always written as '/', whatever the platform.
            path = path.replaceAll("\\\\", "/");
            return path;
        }
    }

    private static String extractRemainder(File commonPart, File full) {
        String fullPath = full.getAbsolutePath();
        // commonPart must be an ancestor of 'full', because its path length is cut off from the
        // start of full's absolute path.
        String remainder = fullPath.substring(commonPart.getAbsolutePath().length(),
                fullPath.length());
        // remove trailing and leading separators
        if (remainder.endsWith(File.separator)) {
            remainder
                    = remainder.substring(0, remainder.length() - 1);
        }
        if (remainder.startsWith(File.separator)) {
            remainder
                    = remainder.substring(1, remainder.length());
        }
        return remainder;
    }

    private static File[] makePath(File f) {
        if (f == null) {
            return new File[0];
        } else {
            List<File> list = newList();
            if (!f.isAbsolute()) {
                f = f.getAbsoluteFile();
            }
            while (f != null) {
                list.add(f);
                f = f.getParentFile();
            }
            // Root first, so matching prefixes of two paths share their indices.
            Collections.reverse(list);
            return list.toArray(new File[list.size()]);
        }
    }
    
    private static Class[] makeSuperClasses(Class<?> c, Class<?> bounds) {
        if (c == null) {
            return new Class[0];
        } else {
            List<Class<?>> list = newList();
            // Collects c and its superclasses while they stay within 'bounds', ordered from the
            // topmost one down to c.
            while (bounds.isAssignableFrom(c)) {
                list.add(c);
                c = c.getSuperclass();
            }
            Collections.reverse(list);
            return list.toArray(new Class[list.size()]);
        }
    }
    
    /**
     * Given two classes, returns the common super-class. The result is constrained to the
     * provided bounds
     * 
     * @param c1 the first class to consider
     * @param c2 the second class to consider
     * @param bounds the limits of the computation
     * @return the common super class, within bounds
     */
    public static Class<?> getCommonSuperClass(Class<?> c1, Class<?> c2, Class<?> bounds) {
        
        // Example with bounds Node: Button and Label share Node, Parent, Region, Control and
        // Labeled, so the result is Labeled. The result is null if either class lies outside the
        // bounds.
        Class[] superc1 = makeSuperClasses(c1, bounds);
        Class[] superc2 = makeSuperClasses(c2, bounds);
        
        int max = Math.min(superc1.length, superc2.length);
        Class<?> res = null;
        for(int i=0; i< max;i++) {
            if (superc1[i] == superc2[i]) {
                res = superc1[i];
            } else {
                break;
            }
        }
        return res;
    }
    
    private static File retrieveCommonPath(File[] fxmlFilePath, File[] f) {
        int max = Math.min(fxmlFilePath.length, f.length);
        File common = null;
        for (int i = 0; i < max ; i++) {
            if (fxmlFilePath[i].equals(f[i])) {
                common = fxmlFilePath[i];
            } else {
                break;
            }
        }
        return common;
    }

    private static File retrieveCommonPath(File fxmlFilePath, File f) {
        if (fxmlFilePath == null) {
            return null;
        } else if (fxmlFilePath.getParentFile() == null) {
            return null;
        } else {
            File[] fxmlPath = makePath(fxmlFilePath);
            File[] fPath = makePath(f);
            return retrieveCommonPath(fxmlPath, fPath);
        }
    }
    
    private static FxCoord topLeft(Bounds b, PixelRounding rounding) {
        return FxCoord.make(
                rounding.round(b.getMinX()),
                rounding.round(b.getMinY())
                );
    }
    
    private static FxCoord center(Bounds b, PixelRounding rounding) {
        // Example: minX 10 and maxX 30 give 20.
        return FxCoord.make(
                rounding.round( b.getMinX()/2 + b.getMaxX()/2),
                rounding.round( b.getMinY()/2 + b.getMaxY()/2)
                );
    }
    
    /**
     * Returns the upper-left corner of the union of boundses of e, in the coordinates of the Scene.
     * @param container the container of the elements
     * @param e the elements to consider
     * @param rounding the way the coordinates are rounded
     * @return the coordinates of the upper-left corner of the union of boundses
     */
    public static FxCoord topLeftInScene(Element container, Element[] e, PixelRounding rounding) {
        // The union is taken in the container's coordinates and only its top-left corner is mapped
        // to the scene.
        Bounds b = unionOfBounds(BoundSelector.BOUNDS_IN_CONTAINER, Arrays.asList(e));
        return FxCoord.valueOf(container.getNode().localToScene(b.getMinX(), b.getMinY())).round(rounding);
    }
    
    /**
     * Returns the top-left coordinate of a node when rendered in its first (or only) Scene
     * @param node a Node to be examined
     * @param rounding the rounding rules to be applied
     * @return the top-left coordinate in the Scene of the specified node
     */
    @KeepUnused
    public static FxCoord sceneTopLeft(Node node, PixelRounding rounding) {
        if (node.getScene() != null) {
            return topLeft(node.localToScene(node.getBoundsInLocal()), rounding);
        } else {
            // more work
            return topLeft(boundsInRoot(node), rounding);
        }
    }

    public static FxCoord sceneCenter(Node node, PixelRounding rounding) {
        if (node.getScene() != null) {
            return center(node.localToScene(node.getBoundsInLocal()), rounding);
        } else {
            // more work
            return center(boundsInRoot(node), rounding);
        }
    }
    
    /**
     * Without a scene, transforms are accumulated up to the topmost parent. The result is in that
     * root's coordinates.
     */
    private static Bounds boundsInRoot(Node node) {
        Bounds b = node.getBoundsInLocal();
        while (node.getParent() != null) {
            b = node.localToParent(b);
            node = node.getParent();
        }
        return b;
    }
    
    public static File getAbsoluteFile(File absolute, String path) {
        if (path == null) {
            return null;
        }
        File f;
        // Strings starting with "file:" are parsed as URIs, and anything else as a file path.
        // Relative paths are resolved against the directory of 'absolute'.
        if (path.toLowerCase().startsWith("file:")) {
            f = new File(URI.create(path));
        } else {
            f = new File(path);
        }
        if (!f.isAbsolute()) {
            f = new File(absolute.getParentFile(), f.getPath());
        }
        // A missing file is only logged and is still returned.
        if (!f.exists()) {
            println("path entry " + f.getAbsolutePath() + " doesn't exist");
        }
        return f;
    }

    public static void revealInFileBrowser(File filePath) throws IOException {
        List<String> args = new ArrayList<>();
        // getCanonicalPath can throw IOException before any command is built.
        final String path = filePath.getCanonicalPath();
        if (IS_MAC) {
            args.add("open");
            args.add("-R");
            args.add(path);
        } else if (IS_WINDOWS) {
            args.add("explorer");
            args.add("/select,"+path);
        } else if (IS_LINUX) {
            args.add("nautilus");
            // On Linux the containing directory is opened instead of the file.
            String parentPath = filePath.getAbsoluteFile().getParent();
            if (parentPath == null) {
                parentPath = ".";
            }
            args.add(parentPath);
        }
        if (!args.isEmpty()) {
            executeDaemon(args, /* wDir = */null);
        }
    }
    
    /** Opens a file using some application.
     * @param path - absolute file path
     * @throws IOException  problem opening file
     * TODO: Capture process output and return status code.
     */
    public static void open(String path) throws IOException {
        List<String> args = new ArrayList<>();
        if (IS_MAC) {
            args.add("open");
            args.add(path);
        } else if (IS_WINDOWS) {
            //needed to escape embedded space.
            args.add("cmd");
            args.add("/c");
            args.add("start");
            // cmd's start treats its first quoted argument as the window title. A path with a
            // space gets quoted, so a dummy title is supplied first.
            if(path.indexOf(" ") != -1) {
                // seems to be cheap trick to get around Windows choking on
                // spaces in path.  Here we purposely add
                // the title to avoid using a path containing a space.
                args.add("\"html\"");
            }
            args.add(path);
        } else if (IS_LINUX) {
            args.add("xdg-open");
            args.add(path);
        }
        if (!args.isEmpty()) {
            executeDaemon(args, /* wDir = */null);
        }
    }
    
    public static void editCssFile(File filePath) throws IOException {
        editFile(filePath, DesignerTool.PREFERENCES.getCssEditor(), false);
    }

    public static void editFile(File filePath) throws IOException {
        editFile(filePath, null, false);
    }

    private static void editFile(File filePath, List<String> templateEditorCommand, boolean forceText) throws IOException {
        if (templateEditorCommand ==  null) {
            templateEditorCommand = getDefaultEditor(forceText);
        }

        // Platforms other than Mac, Windows and Linux have no default editor, which ends here as
        // an IOException.
        if (templateEditorCommand ==  null) {
            throw new IOException("No editor set to edit " + filePath);
        }

        List<String> commandLine = new ArrayList<>();
        String filePathString = filePath.getAbsolutePath();
        boolean needTitle = false;
        if (IS_WINDOWS && filePathString.indexOf(" ") != -1) {
            needTitle = true;
        }
        for (String command : templateEditorCommand) {
            // Every occurrence of FILE_PATTERN in any element is replaced by the absolute path.
            commandLine.add(command.replace(FILE_PATTERN, filePathString));
        }
        // The title goes just before the last element, so the command template must keep the file
        // argument last.
        if (IS_WINDOWS && needTitle) {
            commandLine.add(commandLine.size() - 1, "\"css\"");
        }

        executeDaemon(commandLine, /* wDir = */null);
    }

    private static List<String> getDefaultEditor(boolean forceText) {
        List<String> args = new ArrayList<>();
        if (IS_MAC) {
            args.add("open");
            if (forceText) {
                args.add("-t");
            }
            args.add(FILE_PATTERN);
        } else if (IS_WINDOWS) {
            args.add("cmd");
            args.add("/c");
            if (forceText) {
                args.add("notepad.exe");
            } else {
                args.add("start");
            }
            args.add(FILE_PATTERN);
        } else if (IS_LINUX) {
            if (forceText) {
                // hardcoded gedit, what can we do if gnome is not running?
                args.add("gedit");
            } else {
                args.add("xdg-open");
            }
            args.add(FILE_PATTERN);
        } else {
            // null tells editFile that no editor is known for this platform.
            args = null;
        }
        return args;
    }

    
    /**
     * Adds one divider to a set of dividers. The resulting array attempts to preserve the sizes of
     * the already present slices.
     *
     * @param dividerPositions the existing divider positions
     * @param childIndex the index to add; if -1 or > array length, the
     * new divider is added to the end
     * @param rounding the rounding applied to the resulting positions
     * @return new divider array with the new position added.
     */
    public static double[] addOneDivider(double[] dividerPositions, int childIndex, PixelRounding rounding) {
        // Appends one pane and rescales the existing dividers so the old panes keep their relative
        // sizes. Example with [0.4] and childIndex 0: ratio is 2/3 and res becomes [0.267, 0.667].
        // The slot widths are then w = [0.267, 0.4, 0.333], and shifting gives [0.333, 0.6]. The
        // new first pane is 0.333 wide, and the old panes are 0.267 and 0.4 wide, still in the 0.4
        // : 0.6 proportion.
        int length = dividerPositions.length;
        double splits = length + 1;
        // With n dividers there are n+1 panes. Scaling by (n+1)/(n+2) frees 1/(n+2) of the width
        // for the added pane. Example: 1 divider gives 2/3.
        double ratio = splits / (splits + 1);
        double[] res = new double[length + 1];
        System.arraycopy(dividerPositions, 0, res, 0, length);
        // The closing 1.0 is scaled along with the others and becomes the end of the last old
        // pane. The space after it is the freed slot that w[length + 1] measures.
        res[length] = 1.0;

        //normalize.
        for (int i = 0; i <= length; i++) {
            res[i] = res[i] * ratio;
        }

        // An out-of-range childIndex, including -1, leaves the new pane at the end, where the
        // freed slot already is.
        if (childIndex < 0 || childIndex > length) {
            return round(res, rounding);
        }
        // now we shift elements.
        double[] w = new double[length + 2];
        // The widths are taken before any position moves, because the shifting loop below
        // overwrites res in place.
        for (int i = 0; i <= length + 1; i++) {
            w[i] = widthOf(res, i);
        }
        for (int i = childIndex; i <= length; i++) {
            double before = i == 0 ? 0 : res[i - 1];
            // The pane inserted at childIndex takes the freed last-slot width. Each later pane
            // takes the width of the pane that preceded it.
            res[i] = before + ((i == childIndex) ? w[length + 1] : w[i - 1]);
        }
        return round(res, rounding);
    }

    private static double[] round(double[] res, PixelRounding rounding) {
        for (int i=0 ; i<res.length;i++) {
            res[i] = rounding.round(res[i]);
        }
        return res;
    }

    /**
     * Returns the width of a pane at a specific index.
     * 
     * Valid index is in the [0..length]. The SplitPane class follows this arrangement, given
     * that there is always n+1 Nodes to be separated by n dividers.
     * 
     * @param dividerPositions the dividers, values generally in 0..1 range. Extreme values might
     * defeat the bare bone implementation.
     * @param paneIndex the index of the pane, valid range is [0..length]; use -1 to address the last pane
     * @return the width of the pane, or 0 if there are no dividers
     */
    static double widthOf(double[] dividerPositions, int paneIndex) {
        // Example: with [0.3, 0.7], pane 0 is 0.3 wide, pane 1 is 0.4 wide, and pane 2 (or -1) is
        // 0.3 wide.
        if (dividerPositions.length == 0) {
            return 0;
        } else {
            int length = dividerPositions.length;
            if (paneIndex == -1) {
                paneIndex = length;
            }
            assert paneIndex >= 0 && paneIndex <= length : "Bad index: " + paneIndex + " - there are " + (length+1) + " splits";
            double stop = ((paneIndex < length) ? dividerPositions[paneIndex] : 1.0);
            double start = ((paneIndex > 0) ? dividerPositions[paneIndex - 1] : 0.0);
            double width = stop - start;
            return width;
        }
    }

    /**
     * Removes the divider belonging to the pane number [index]. The resulting array is normalized
     * over remaining element widths. This method is an inverse of {@link #addOneDivider(double[], int, PixelRounding) }.
     * 
     * @param dividerPositions existing divider positions
     * @param removedPaneIndex index of the pane to remove. If -1, the last pane is removed
     * @param rounding the rounding applied to the resulting positions
     * @return normalized array.
     */
    public static double[] removeOneDivider(double[] dividerPositions, int removedPaneIndex, PixelRounding rounding) {
        // Zero or one divider means at most two panes. Removing one leaves a single pane, which
        // has no divider.
        if (dividerPositions.length <= 1) {
            return new double[0];
        } else {
            int length = dividerPositions.length;
            if (removedPaneIndex == -1) {
                removedPaneIndex = length;
            }
            assert removedPaneIndex >= 0 && removedPaneIndex <= length : "Bad index: " + removedPaneIndex + " - there are " + (length+1) + " splits";
            // The width of the removed pane is given back to the others by scaling with 1 / (1 -
            // free). Example: [0.25, 0.75] with pane 1 removed gives free 0.5 and ratio 2, so the
            // result is [0.5]. Removing pane 0 instead gives free 0.25, and 0.75 becomes (0.75 -
            // 0.25) * 4/3 = 0.667. A pane as wide as the whole range (free = 1) would divide by
            // zero.
            double free = widthOf(dividerPositions, removedPaneIndex);
            double ratio = 1 / (1 - free);
            double[] res = new double[length - 1];

            // do not forget the 0 elements.
            if (removedPaneIndex > 0) {
                // Dividers before the removed pane are kept as they are. When the last pane is
                // removed, only length - 1 of them fit.
                System.arraycopy(dividerPositions, 0, res,
                        0, Math.min(removedPaneIndex, length - 1));
            }
            if (removedPaneIndex < length - 1) {
                System.arraycopy(dividerPositions, removedPaneIndex + 1, res,
                        removedPaneIndex, length - removedPaneIndex - 1);
            }
            // normalize result;
            for (int i = 0; i < length - 1; i++) {
                // Dividers after the removed pane move left by its width before they are rescaled.
                if (i >= removedPaneIndex) {
                    res[i] -= free;
                }
                res[i] = res[i] * ratio;
            }
            return round(res, rounding);
        }
    }
    
    public static List<Object> components(ComponentReference... references) {
        assert references != null;
        // Returns an immutable empty list for no input, and a new list otherwise.
        if (references.length == 0) {
            return Collections.emptyList();
        } else {
            List<Object> components = new ArrayList<>(references.length);
            for (ComponentReference ref : references) {
                components.add(ref.getChildComponent());
            }
            return components;
        }
    }

    public static List<Object> components(ComponentPath... paths) {
        assert paths != null;
        if (paths.length == 0) {
            return Collections.emptyList();
        } else {
            List<Object> components = new ArrayList<>(paths.length);
            for (ComponentPath p : paths) {
                components.add(p.getTargetReference().getChildComponent());
            }
            return components;
        }
    }
    
    public static List<Object> components(Collection<ComponentPath> paths) {
        assert paths != null;
        if (paths.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<Object> components = new ArrayList<>(paths.size());
            for (ComponentPath p : paths) {
                components.add(p.getTargetReference().getChildComponent());
            }
            return components;
        }
    }

    public static List<Node> nodes(Element ... elements) {
        assert elements != null;
        return nodes(Arrays.asList(elements));
    }

    public static List<Node> nodes(Collection<? extends Element> elements) {
        if (elements.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<Node> nodes = new ArrayList<>(elements.size());
            for (Element e : elements) {
                nodes.add(e.getNode());
            }
            return nodes;
        }
    }
    
    public static Map<File,String> makeShortNames(List<File> files) {
        Map<File, String> map = makeShortNames1(files);
        // Falls back to the full path of each file when no short names are built.
        if (map == null) {
            map = newInOrderMap();
            for (File file : files) {
                map.put(file, file.getPath());
            }
        }
        return map;
        
    }
    
    private static Map<File,String> makeShortNames1(List<File> files) {
        
        // Duplicate files are dropped first, keeping the first occurrence, because equal files
        // could never be told apart.
        files = newList(newInOrderSet(files));
        
        List<Deque<String>> components = newList();
        for (File file : files) {
            Deque<String> deque = newDeque();

            String path = file.getAbsolutePath();

            // Each run of separators is stored as one piece of its own, so a doubled separator
            // does not leave an empty name piece.
            Matcher matcher = fileSeparatorPattern.matcher(path);
            int start = 0;
            while (matcher.find(start)) {
                int newStart = matcher.start();
                if (newStart > start) {
                    deque.add(path.substring(start, newStart));
                }
                deque.add(path.substring(matcher.start(), matcher.end()));
                start = matcher.end();
            }
            // The text after the last separator is always added, and is empty when the path ends
            // with a separator.
            deque.add(path.substring(start));
            
            components.add(deque);
        }
        
        assert files.size() == components.size();
        
        // At this point, there is one deque per input file. Build names from an increasing
        // number of trailing components until they are unique.
        
        int trailing = 1;
        List<String> names;
        while (true) {
            // Path pieces alternate between a name and a separator run, so 'trailing' names need 2
            // * trailing - 1 pieces. Example: /a/x/f.txt and /b/x/f.txt give "f.txt", then
            // "x/f.txt", and finally "a/x/f.txt" against "b/x/f.txt" at trailing 3.
            int trail = trailing * 2 - 1;
            names = newList();
            for (Deque<String> deque : components) {
                List<String> bits = newList(deque);
                Collections.reverse(bits);
                
                String name = "";
                for (int i = 0; i < Math.min(bits.size(), trail); i++) {
                    name = bits.get(i) + name;
                }
                names.add(name);
                
            }
            // Stops at MAX_DISAMBIGUATION_COMPONENTS trailing names even when some names are still
            // equal.
            if ((trailing == MAX_DISAMBIGUATION_COMPONENTS) || (newSet(names).size() == files.size())) {
                break;
            }
            trailing++;
        }
        
        Map<File, String> map = newInOrderMap();
        for(int i=0;i<files.size();i++) {
            map.put(files.get(i), names.get(i));
        }
        
        return map;
    }
    
    private static final String FILE_PATTERN = "{FILE}";
    
    public static ColumnConstraints getExtensibleColumnInfo(){
        ColumnConstraints colInfo = new ColumnConstraints();
        colInfo.setHgrow(javafx.scene.layout.Priority.ALWAYS);
        colInfo.setFillWidth(true);
        // Long.MAX_VALUE as a width leaves the column effectively unbounded.
        colInfo.setMaxWidth(Long.MAX_VALUE);
        colInfo.setMinWidth(0);
        return colInfo;
    }

    
    public static boolean isValidFxmlId(String value) {
        // The literal text "null" is not accepted as an id.
        if (value == null || value.isEmpty() || value.equals("null")) { // NOI18N
            return false;
        }
        
        return isValidJavaIdentifier(value);
    }
    
    
    public static boolean isValidJavaIdentifier(String value) {
        if (value == null || value.isEmpty() || !Character.isJavaIdentifierStart(value.codePointAt(0))) { // NOI18N
            return false;
        }
        // Steps by code point so that characters outside the BMP are checked as one identifier
        // character.
        for(int i = 0; i < value.length(); ) {
            final int codePoint = value.codePointAt(i);
            if(!Character.isJavaIdentifierPart(codePoint)) {
                return false;
            }
            i+= Character.charCount(codePoint);
        }
        return true;
    }
    
/**
     * Check if an Object fxid is correctly formed and warn if invalid.
     * @param target The object's to be modified.
     * @param fxId the value of the object's fx:id attribute.
     * @return true if the fxId is null (the absence of an fx:id is a valid state)
     * or if the fxId is a valid {@link Utils#isValidFxmlId(String) FXML ID}
     */
    public static boolean checkFxIdAndWarnIfInvalid(Project project, Object target, String fxId) {
        // A null fx:id is valid and leaves any warning untouched. A non-null id either raises or
        // clears the warning.
        boolean valid = true;
        if (fxId != null) {
            valid = isValidFxmlId(fxId);
            if (!valid) {
                FXMLConnectableSupport.warnInvalidId(project, target, fxId);
            } else {
                FXMLConnectableSupport.clearWarnInvalidId(project, target);
            }
        }
        return valid;
    }
    
    /**
     * Returns a unique id, not referenced elsewhere in the provided scenegraph.
     * @param prj current project
     * @param base the root text for the id
     * @return base if not already present in the scenegraph, or a base appended with a number to make it unique
     */
    public static String getUniqueID(Project prj, String base) {
        if (!SBPreferences.getPreferences().getGenerateId()) {
            return null;
        }
        
        return getUniqueID(prj, base, Collections.<String>emptySet());
    }
    
    
    public static Set<Object> toComponentChild(Collection<ComponentReference> refs) {
        Set<Object> result = newSet();
        for (ComponentReference ref : refs) {
            result.add(ref.getChildComponent());
        }
        return result;
    }
    
    private static final class IdVisitor implements ComponentPathEventHandler {

        int count = 1;
        final String base;
        String id;
        final TreeSet<String> excluded;

        public IdVisitor(String base, Collection<String> excluded) {
            this.base = base;
            // Numbering starts at 1, so the id is always base followed by a number, never base
            // alone. Example: "button" gives "button1".
            this.id = base+(count++);
            this.excluded=  new TreeSet<>(excluded);
            this.id = findNewId();
        }
            
        private String findNewId() {
            while (excluded.contains(id)) {
                id = base + (count++);
            } 
            return id;
        }


            
        @Override
        public Visit push(ComponentReference ref) {
            Object child = ref.getChildComponent();
            String idFound = null;
            if (child instanceof Node) {
                idFound = ((Node)child).getId();
            } else if (child instanceof Tab) {
                idFound = ((Tab)child).getId();
            } else if (child instanceof MenuItem) {
                idFound = ((MenuItem)child).getId();
            } else if (child instanceof PopupControl) {
                idFound = ((PopupControl)child).getId();
            }

            // Only ids sharing the prefix can collide with a candidate, so only those are kept.
            // The candidate is never an excluded id: when a visited id takes the candidate, the
            // next free number is searched. Example: visiting "button1" and "button2" ends on
            // "button3".
            if ((idFound != null)&&(idFound.startsWith(base))) {
                excluded.add(idFound);
                if (id.equals(idFound)) {
                    id = findNewId();
                }
            }
            return Visit.DESCEND;
        }
            
        @Override
        public void pop() {
        }
    }

    /**
     * Returns a unique id, not referenced elsewhere in the provided scenegraph.
     * @param prj the current project
     * @param base the root text for the id
     * @return base if not already present in the scenegraph, or a base appended with a number to make it unique
     */
    public static String getUniqueID(Project prj, String base, String... excluded) {
        if (!SBPreferences.getPreferences().getGenerateId()) {
            return null;
        }
        
        Set<String> list;
        if ((excluded == null) || (excluded.length<=0)) {
            list = Collections.emptySet();
        } else {
            list = Utils.newSet(excluded);
        }
        
        return getUniqueID(prj, base, list);
    }
    
        /**
     * Returns a unique id, not referenced elsewhere in the provided scenegraph.
     * @param prj the current project
     * @param base the root text for the id
     * @return base if not already present in the scenegraph, or a base appended with a number to make it unique
     */
    public static String getUniqueID(Project prj, String base, Collection<String> excluded) {
        // Returns null when id generation is turned off in the preferences, before the project is
        // read at all.
        if (!SBPreferences.getPreferences().getGenerateId()) {
            return null;
        }
        
        if (excluded == null) {
            excluded = Collections.emptySet();
        } 

        IdVisitor visitor = new IdVisitor(base, excluded);
        // Walks the whole component tree from the project root, so every id already in use is
        // excluded.
        Utils.visit(prj.getRootPath().getTargetReference(), visitor);
        return visitor.id;
    }    

    /**
     * Transforms a source string into a valid file name.
     * 
     * @param project the containing project; used to resolve relative URIs
     * @param source the relative or absolute file name
     * @param debug If debug is null, no message is emitted in case of failure. If debug is set, an error message will be emitted prefix with the debug string.
     * @return a File with the file name, or null in case of failure
     */
    public static File toFile(Project project, String source, String debug) {
        File file = null;
        try {
            // URI.create rejects strings such as Windows paths with backslashes. Those fall
            // through to the catch and are treated as plain file paths.
            URI uri = URI.create(source);
            // Absolute URIs with a scheme other than "file" leave the result null.
            if (!uri.isAbsolute() || uri.getScheme().equalsIgnoreCase("file")) {
                if (!uri.isAbsolute()) {
                    // Relative URIs are resolved against the directory of the project's FXML file.
                    file = new File(project.getProjectFxmlFile().getParentFile().toURI().resolve(uri));
                } else {
                    file = new File(uri);
                }
            }
        } catch (Exception ex) {
            File f = Utils.getAbsoluteFile(project.getProjectFxmlFile(), source);
            if (f.exists()) {
                file = f;
            } else if (debug != null) {
                println(debug+" "+ex);
            }
        }
        return file;
    }
    
    
    public static boolean println(String message) {
        return println(message, (Throwable) null);
    }
    

    /**
     * Wrapper around println: writes a message to the default logger.
     * @param message message to emit
     * @param exception optional stack trace
     * @return always true
     */
    public static boolean println(String message, Throwable exception) {
        // With assertions off, messages go at FINE level to the logger named after the first
        // caller outside this class. With assertions on, they are printed to stderr.
        if (!assertionsEnabled) {
            StackTraceElement[] trace = new Throwable().getStackTrace();
            String thisClassName = trace[0].getClassName();
            String className = thisClassName;
            for (StackTraceElement ste : trace) {
                if (!thisClassName.equals(ste.getClassName())) {
                    className = ste.getClassName();
                    break;
                }
            }
            Logger logger = Logger.getLogger(className);
            logger.log(Level.FINE, message, exception);
        } else {
            System.err.println(message);
            if (exception != null) {
                exception.printStackTrace();
            }
        }
        return true;
    }
    
    public static void printParseError(String message, Throwable exception) {
        // The reverse of println: with assertions on, the message goes through println, and
        // otherwise straight to stderr without the stack trace.
        if (assertionsEnabled) {
            Utils.println(message, exception);
        } else {
            System.err.println(message);
        }
    }

    public static String valueAsString(Object val) {
        if (val == null) {
            return null;
        } else {
            String str = val.toString();
            // fix toString done by java, eliminating trailing .0 for floating point
            // should we extend this to ALL float numbers?
            if ((val instanceof Double) && str.endsWith(".0")) {
                // Example: 2.0 gives "2". Values such as 1.0E10 and Float values are left
                // unchanged.
                str = str.substring(0, str.length() - 2);
            }
            return str;
        }
    }
    
    /**
     * Isolates type Ts from a homogeneous Iterator&lt;S&gt; by applying the filtering given
     * as generic parameter and optionally overriding the method {@link #selected(java.lang.Object) }.
     * 
     * This iterator won't block the underlying iteration until all elements have been processed. If
     * the underlying iterator is interruptible, e.g. an iterator from a list, then the execution can be
     * interrupted.
     * 
     * To specialize a SelectIterator, create a class, e.g.
     * 
     * <pre>
     * public class MySelectIterator extends SelectIterator&lt;S,T&gt; {
     *     public MySelectIterator(Iterator&lt;? extends S&gt; it, Class&lt;T&gt;  type) {
     *         super(it, type);
     *     }
     *     protected boolean selected(S value) {
     *         // do something here
     *         if (predicate) {
     *             return super.selected(value);
     *         } else {
     *             return true;
     *         }
     *     }
     * }
     * </pre>
     * 
     * @param <S> Source type
     * @param <T> Target type
     */
    public static class SelectIterator<S, T> implements Iterator<T> {

        private final Iterator<? extends S> it;
        private T next = null;
        private final Class<T> type;
        
        public SelectIterator(Iterator<? extends S> it, Class<T> type) {
            this.it = it;
            this.type = type;
        }
        
        @Override
        public boolean hasNext() {
            // A null 'next' means nothing is buffered. Rejected values map to null, so null
            // elements are never returned.
            if (next != null) {
                return true;
            } else if (!it.hasNext()) {
                return false;
            } else {
                seekNext();
                return next != null;
            }
        }
        
        protected final boolean isInstance(Object value) {
            return type.isInstance(value);
        }
        
        protected final T cast(Object value) {
            return type.cast(value);
        }
        
        /**
         * Decides whether the given value is accepted by filtering. By default, this
         * method checks that the object is a sub-type of Ts, but it can be overridden
         * to enforce other constraints, as well as calling the default implementation.
         * 
         * @param value a value to be check
         * @return true if the value is selected by this filter, e.g. isInstance(value)
         * @see #isInstance(java.lang.Object) 
         */
        protected boolean selected(S value) {
            return isInstance(value);
        }
        
        protected T get(S value) {
            return cast(value);
        }

        protected T accepts(S value) {
            if (selected(value)) {
                return get(value);
            } else {
                return null;
            }
        }
            
        /**
         * Continue to iterate on it until either a matching element has been found or all 
         * elements of it have been executed.
         * 
         * This method does not block the execution of the iterator, unless the
         * underlying iterator blocks the execution.
         * 
         * If a matching element has been found, seekNext sets next and return.
         * 
         * If no matching element has been found, seekNext just returns, leaving next
         * set to null.
         * 
         * This method has no effect if next already contains a non-null value.
         */
        private void seekNext() {
            // Pulls from the underlying iterator until a value is accepted or it runs out.
            while ((next == null) && it.hasNext()) {
                next = accepts(it.next());
            }
        }
        
        @Override
        public T next() {
            seekNext();
            if (next != null) {
                T res = next;
                next = null;
                return res;
            } else {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove() {
            it.remove();
        }
        
        public T popNext() {
            T res = next();
            remove();
            return res;
        }
        
    }
    
    public static class SubTypeIterator<S, T extends S> extends SelectIterator<S, T> {
        
        public SubTypeIterator(Iterator<? extends S> it, Class<T> type) {
            super(it, type);
        }
    }
    
    public static class SubTypeIterable<S, T extends S> implements Iterable<T> {

        private final Iterable<? extends S> iterable;
        private final Class<T> type;
        
        public SubTypeIterable(Iterable<? extends S> iterable, Class<T> type) {
            this.iterable = iterable;
            this.type = type;
        }

        @Override
        public Iterator<T> iterator() {
            return new SubTypeIterator<>(iterable.iterator(), type);
        }
    }

    public static <S,T extends S> SubTypeIterable<S,T> filter(Iterable<? extends S> iterable, Class<T> type) {
        return new SubTypeIterable<>(iterable, type);
    }
    
    public static boolean isSelectionIndexed(ComponentReference[] refs) {
        assert refs.length > 0;
        for (ComponentReference c : refs) {
            if (!(c instanceof ComponentIndexedReference)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Is child a child of parent, and reached by an ordered path?
     * @param parent the parent to consider
     * @param child the child to consider
     * @return true if child is directly connected to parent by an ordered location (e.g. list or array)
     */
    public static boolean isIndexedChild(Object parent, Object child) {
        // Membership in the container's listed children decides. A parent with no container
        // definition has no indexed children.
        assert parent != null;
        
        ContainerComponentDefinition definition = ComponentDictionary.lookupContainerDefinition(
                parent.getClass(), false);
        if (definition == null) {
            return false;
        } else {
            return definition.listChildren(parent).contains(child);
        }
    }
    
    public static ComponentReference[] makeIndexedReferences(Project project, Object parentComponent,
            Collection<?> children) {
        List<ComponentReference> exposed = newList();
        for (Object child : children) {
            
            assert isIndexedChild(parentComponent, child); // verify that the path is a child
                    
            ComponentReference ref = new ComponentIndexedReference(parentComponent, child);
            // Only references the project reports as user-defined are returned.
            if (!project.isComponentUserDefined(ref)) {
                continue;
            }
            
            exposed.add(ref);
        }
        
        ComponentReference[] res = new ComponentReference[exposed.size()];
        return exposed.toArray(res);
    }
    
    /**
     * Determines whether a visit must continue or be terminated prematurely.
     */
    public static enum Visit {
        
        /**
         * The visit continues with the children of the current component.
         */
        DESCEND, 
        
        /**
         * The children of the current component are not visited and the
         * next element is examined.
         */
        SKIP,
        
        /**
         * The visit has been stopped.
         */
        BREAK;
    }
    
    /**
     * Interface of components observer.
     */
    public static interface ComponentPathEventHandler {
        
        /**
         * Notification of a component being visited (before its children are visited).
         * 
         * If this method returns Visit.SKIP, then the children of the component are not
         * visited, but the pop() method is still triggered.
         * 
         * If the method returns Visit.BREAK, the whole visit is stopped.
         * @param ref reference to the visited component
         * @return Visit action constant (DESCEND, SKIP, BREAK)
         * 
         */
        public Visit push(ComponentReference ref);

        /**
         * Notification that the visit of the last pushed component is finished.
         * 
         */
        public void pop();
    }
    
    /**
     * A ComponentVisitor is called for each component reached while traversing
     * a Project's components, along with the path to that component.
     */
    public interface ComponentVisitor {

        /**
         * Notification of a component being visited (before its children are visited).
         * 
         * If this method returns Visit.SKIP, then the children of the component are not visited.
         * 
         * If the method returns Visit.BREAK, the whole visit is stopped.
         * @param project the current project
         * @param path the current parsing path.
         * @return the action to take
         * 
         */
        public Visit visit(Project project, ComponentPath path);
    }
    

    private final static class ComponentPathEventHandlerWrapper implements ComponentPathEventHandler {

        private final ComponentPathEventHandler wrapee;
        private final List<Object> stack = Utils.newList();
            
        private ComponentPathEventHandlerWrapper(ComponentPathEventHandler wrapee) {
            this.wrapee = wrapee;
        }
    
        @Override
        public Visit push(ComponentReference ref) {
            Object child = ref.getChildComponent();
            Visit result;
            try {
            result = wrapee.push(ref);
            // A component that is already on the current path is visited again, but its children
            // are not. This stops cycles between parent and child references from recursing
            // endlessly.
            if (stack.contains(child)&&(result == Visit.DESCEND)) {
                result = Visit.SKIP;
            }
            } finally {
                // Recorded even when the wrapped push throws, so the stack keeps one entry per
                // push and pop() can always drop the top entry.
                stack.add(child);
            }
            return result;
        }
        
        @Override
        public void pop() {
            try {
            wrapee.pop();
            } finally {
                stack.remove(stack.size()-1);
            }
        }
        
    }

    private static final class ComponentParserVisitor implements ComponentPathEventHandler {
        ComponentPath current;
        private final ComponentVisitor visitor;
        private final Project project;

        public ComponentParserVisitor(ComponentPath root, ComponentVisitor visitor, Project project) {
            this.visitor = visitor;
            this.project = project;
            this.current = root;
        }
        
        @Override
        public Visit push(ComponentReference ref) {
            // current always mirrors the handler stack: extended on push and shortened on pop.
            current = current.append(ref);
            return visitor.visit(project, current);
        }

        @Override
        public void pop() {
            current = current.getParentPath();
        }
    }
    
    /**
     * Visits the component at the end of the given path and its descendants.
     *
     * @param project the current project
     * @param from the path of the component where the visit starts
     * @param visitor the visitor to run against the components
     *
     * @return the action to take, as recommended by the main visitor
     */
    public static Visit visit(Project project, ComponentPath from, ComponentVisitor visitor) {
        // The parser starts at the parent path, so pushing the target reference makes its current
        // path equal to 'from'.
        ComponentParserVisitor parser = new ComponentParserVisitor(from.getParentPath(), visitor, project);
        return visit(from.getTargetReference(), parser);
    }
    
    
    /**
     * Visits the referenced component and, when the handler asks to descend, its named
     * and indexed children.
     * @param from the component reference from which the visit is done
     * @param handler the call backs
     * @return Visit.BREAK if the visit was stopped, otherwise the result of pushing from
     */
    public static Visit visit(ComponentReference from, ComponentPathEventHandler handler) {
        // Wraps only once. Recursive calls pass the wrapper itself, so every level shares one
        // stack.
        if (!(handler instanceof ComponentPathEventHandlerWrapper)) {
            handler = new ComponentPathEventHandlerWrapper(handler);
        }
        
        // push runs before the try, so pop is paired only with pushes that returned. It then runs
        // on every exit, including BREAK and exceptions from children.
        Visit visit = handler.push(from);
        try {
        
            if (visit == Visit.DESCEND) {
                Object fromObj = from.getChildComponent();
                ComponentDefinition def = from.getChildDefinition();
                // Named children are visited before indexed ones. A named child is visited only
                // when the definition allows it and its value is non-null.
                for (ComponentDefinition.ChildName c : ComponentDefinition.ChildName.values()) {
                    if (def.canHaveNamedChild(fromObj, c)) {
                        Object child = def.getNamedChild(fromObj, c);
                        if (child != null) {
                            if (visit(new ComponentNamedReference(fromObj, c), handler) == Visit.BREAK) {
                                return Visit.BREAK;
                            }
                        }
                    }
                }
                if (def instanceof ContainerComponentDefinition) {
                    for (Object  o : ((ContainerComponentDefinition)def).listChildren(fromObj)) {
                        if (visit(new ComponentIndexedReference(fromObj, o), handler) == Visit.BREAK) {
                            return Visit.BREAK;
                        }
                    }
                }
            }
            return visit;
        } finally {
            handler.pop();
        }
    }

    private static String toRgba(Color color) {
        // Channels are truncated, not rounded. Example: green 0.5 gives 127.
        final int red = (int) (color.getRed() * 255);
        final int green = (int) (color.getGreen() * 255);
        final int blue = (int) (color.getBlue() * 255);
        return "rgba(" + red + "," + green + "," + blue + "," + color.getOpacity() + ")";
    }

    public static String makeBackgroundStyle(Color color) {
        String webColor = toRgba(color);
        return "-fx-background-color:" + webColor + ";";

    }

    public static String makeFillStyle(Color color) {
        String webColor = toRgba(color);
        return "-fx-fill:" + webColor + ";";
    }

    /**
     * Declared after every other static field, so it is assigned last during class initialization.
     * A static initializer placed above must not read it, because it would still see false there.
     */
    public static final boolean assertionsEnabled;

    static {
        // enabled only becomes true when assertions are on
        boolean enabled = false;
        // The assignment inside the assert runs only when assertions are enabled for this class,
        // so 'enabled' turns true exactly in that case and stays false otherwise.
        assert enabled = true;
        assertionsEnabled = enabled;

    }

    public static final Comparator<Class<?>> ANCESTOR_ORDER = new Comparator<Class<?>>() {

        @Override
        public int compare(Class<?> c1, Class<?> c2) {
            assert c1.isInterface() == false;
            assert c2.isInterface() == false;
            if (c1==c2) {
                return 0;
            }
            int d1 = depth(c1);
            int d2 = depth(c2);
            // Shallower classes sort first, with depth counted up to and including Object. Classes
            // at the same depth are ordered by name.
            if (d1 != d2) {
                return d1-d2;
            }
            return c1.getName().compareTo(c2.getName());
        }
            
        private int depth(Class<?> c) {
            int d=0;
            while (c != null) {
                d++;
                c = c.getSuperclass();
            }
            return d;
        }
    };
    
    /**
     * Counts path names, not pieces. Seven names take up to 13 pieces including the separators.
     */
    private static final int MAX_DISAMBIGUATION_COMPONENTS = 7;
    private static final Pattern fileSeparatorPattern = Pattern.compile(Pattern.quote(File.separator)+"+");

    /**
     * The string with its first letter in upper case, e.g. "play" gives "Play"; null and "" are
     * returned as they are.
     */
    public static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Compares two JDK version strings such as "1.6.0_24" part by part as numbers ("1.6.0_24" is
     * below "1.6.0_110"); a version that runs out of parts first is the lower one, so "" is below
     * any version. Returns a negative number, zero or a positive number.
     */
    public static int compareJdkVersions(String v1, String v2) {
        String[] p1 = v1.isEmpty() ? new String[0] : v1.split("[._\\-]");
        String[] p2 = v2.isEmpty() ? new String[0] : v2.split("[._\\-]");
        for (int i = 0; i < Math.min(p1.length, p2.length); i++) {
            int c;
            try {
                c = Long.compare(Long.parseLong(p1[i]), Long.parseLong(p2[i]));
            } catch (NumberFormatException ex) {
                c = p1[i].compareTo(p2[i]);
            }
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(p1.length, p2.length);
    }

    /** The nodes of the list that are managed (laid out by their parent), in order. */
    public static List<Node> getManaged(List<? extends Node> nodes) {
        List<Node> managed = new ArrayList<>();
        for (Node node : nodes) {
            if (node.isManaged()) {
                managed.add(node);
            }
        }
        return managed;
    }

    /**
     * The bounds shared by both bounds; when they do not overlap, an empty bounds (width or height
     * 0) at the corner where the overlap would start.
     */
    public static Bounds intersectionOfBounds(Bounds b1, Bounds b2) {
        double minX = Math.max(b1.getMinX(), b2.getMinX());
        double minY = Math.max(b1.getMinY(), b2.getMinY());
        double minZ = Math.max(b1.getMinZ(), b2.getMinZ());
        double maxX = Math.min(b1.getMaxX(), b2.getMaxX());
        double maxY = Math.min(b1.getMaxY(), b2.getMaxY());
        double maxZ = Math.min(b1.getMaxZ(), b2.getMaxZ());
        return new BoundingBox(minX, minY, minZ,
                Math.max(0, maxX - minX), Math.max(0, maxY - minY), Math.max(0, maxZ - minZ));
    }

    /** Whether the value is a real number: neither NaN nor infinite. */
    public static boolean isValidDouble(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Builds a chain of Groups, one for each parent from {@code from} up to (not including)
     * {@code to}, each holding the transform that parent has to its own parent (layout,
     * translation, rotation, scale and transforms), nested the same way. A node put into the
     * innermost group of a chain added to {@code to} is drawn as if it were a child of
     * {@code from}. With {@code copyEffects} each group also takes its parent's opacity and effect.
     * Returns the outermost group, or null when {@code from} is {@code to} (nothing to copy).
     */
    public static Group duplicateParentTransforms(Parent from, Parent to, boolean copyEffects) {
        Group outer = null;
        Group inner = null;
        for (Parent p = from; p != null && p != to; p = p.getParent()) {
            Group group = new Group();
            group.getTransforms().add(p.getLocalToParentTransform().clone());
            if (copyEffects) {
                group.setOpacity(p.getOpacity());
                group.setEffect(p.getEffect());
            }
            if (inner == null) {
                inner = group;
            } else {
                group.getChildren().add(outer);
            }
            outer = group;
        }
        return outer;
    }

    /**
     * Starts the command in wDir without waiting for it; displayCmd prints the command line first.
     */
    public static void executeDaemon(List<String> cmd, File wDir, boolean displayCmd) throws IOException {
        if (displayCmd) {
            println("Executing command line: " + String.join(" ", cmd));
        }
        executeDaemon(cmd, wDir);
    }

    /**
     * A copy of the list with the given items moved so that they stand, in their order in the
     * list, where {@code dropIndex} pointed in the original list (before the item that was at
     * that index; the list's size puts them at the end). Items not in the list are ignored.
     * Example: reorder([a, b, c, d], [a, b], 3) gives [c, a, b, d].
     */
    public static <T> List<T> reorder(List<T> list, List<T> toMove, int dropIndex) {
        List<T> moved = new ArrayList<>();
        List<T> rest = new ArrayList<>();
        int insertAt = Math.max(0, Math.min(dropIndex, list.size()));
        for (int i = 0; i < list.size(); i++) {
            T item = list.get(i);
            if (toMove.contains(item)) {
                moved.add(item);
                if (i < dropIndex) {
                    insertAt--;
                }
            } else {
                rest.add(item);
            }
        }
        rest.addAll(Math.max(0, Math.min(insertAt, rest.size())), moved);
        return rest;
    }
}
