package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.AssetTypes;
import com.oracle.javafx.authoring.KeepUnused;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.controls.FileExtensions;
import com.oracle.javafx.authoring.model.FxCoord;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToolBar;
import javafx.scene.effect.Effect;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.text.Text;

import javax.annotation.Nonnull;

public class StageUtils {

    private StageUtils() {
        assert(false); // constructor for static utility classes should not be accessible
    }
    
    /**
     * Returns a Coord struct that contains the (x,y) coordinates for the passed JavaFX node.
     */
    @Nonnull
    @KeepUnused // do we ever need node coords elsewhere?
    public static FxCoord getNodeCoord(@Nonnull Node node) {
        return FxCoord.make(NodePosition.getX(node), NodePosition.getY(node));
    }

    /**
     * Returns a Coord struct that contains the (x,y) coordinates for the passed element's JavaFX node.
     */
    @Nonnull
    @KeepUnused // do we ever need node coords elsewhere?
    public static FxCoord getActorCoord(@Nonnull Element actor) {
        Node node = actor.getNode();
        return FxCoord.make(NodePosition.getX(node), NodePosition.getY(node));        
    }

    /**
     * Walks up the parent chain starting at node itself, so a node counts as its own ancestor; a
     * null node returns false.
     */
    public static boolean isAncestorOf(@Nonnull Node ancestor, @Nonnull Node node) {
        while (node != null) {
            if (node == ancestor) {
                return true;
            }
            node = node.getParent();
        }
        return false;
    }
        
    /**
     * Returns the element of the nearest node, starting at node itself and going up, that has one;
     * null if none up to the scene root.
     */
    public static Element getActorFor(Node node) {
        while (node != null) {
            Element element = Element.forNode(node);
            if (element != null) {
                return element;
            }
            node = node.getParent();
        }
        return null;
    }

    /**
     * Order matters only if a node matched more than one branch; any other parent type returns
     * null, meaning its children cannot be edited through a property.
     */
    public static Prop getChildrenProperty(Node parent) {        
        if (parent instanceof Group) {
            return PropUtils.Group_CHILDREN;
        } else if (parent instanceof Pane) {
            return PropUtils.Pane_CHILDREN;
        } else if (parent instanceof ToolBar) {
            return PropUtils.ToolBar_ITEMS;
        } else if (parent instanceof SplitPane) {
            return PropUtils.SplitPane_ITEMS;
        }
        return null;
    }

    
    @SuppressWarnings({"unchecked"})
    public static List<Node> getChildrenSequence(Node parent) {
        Prop childrenProp = getChildrenProperty(parent);
        if (childrenProp == null) {
            return null;
        }
        // The property value is the node's live children list, so changes to it change the scene
        // graph.
        List<Node> children = (List<Node>) childrenProp.get(parent);
        return children; 
    }
    
    
    /**
     * A malformed source string is logged and mapped to null, so callers treat it as "not audio"
     * rather than failing.
     */
    private static URI newURI(String source) {
        try {
            return new URI(source);
        } catch (Exception x) {
            Utils.println("Failed to create URI", x);
            return null;
        }
    }

    public static boolean isAudioElement(Element element) {
        if (element == null) {
            return false;
        }

        Node node = element.getNode();
        if (!(node instanceof MediaView)) {
            return false;
        }
        MediaView mediaView = (MediaView)node;
        MediaPlayer mediaPlayer = mediaView.getMediaPlayer();
        if (mediaPlayer == null) {
            return false;
        }

        Media media = mediaPlayer.getMedia();
        if (media == null) {
            return false;
        }

        // The media source string is parsed so the file extension can be checked; no media is
        // loaded here.
        URI source = newURI(media.getSource());
        if (source == null) {
            return false;
        }

        return FileExtensions.isAudioFile(source);
    }

    // Finds all the effects that are "linked"
    public static List<Effect> getLinkedEffects(Effect root) {
        if (root == null) {
            return Collections.emptyList();
        }
        List<Effect> list = new ArrayList<Effect>();
        list.add(root);
        Effect e = root;
        // Follows the chain of getInput() links found by reflection, since Effect has no common
        // input accessor. It stops at the first effect with no such method, a non-Effect or null
        // input, or an effect already in the list, which guards against cycles.
        while (e != null) {
            try {
                Method m = e.getClass().getMethod("getInput");
                Object obj = m.invoke(e);
                if (obj instanceof Effect) {
                    // Uses equals, so an input equal to an earlier effect also ends the walk.
                    if (!list.contains((Effect)obj)) {
                        list.add((Effect)obj);
                        e = (Effect)obj;
                        continue;
                    }
                }
            } catch (Exception x) {
                // ignore, do nothing
            }
            break;
        }
        return list;
    }

    // finds a Text node that's either passed or that is a child
    // or grandchild/etc. of Parent
    public static Text findTextBelow(Node node) {
        // Depth-first search: returns the first Text found in child order, or null if none.
        if (node instanceof Text) {
            return (Text)node;
        } else if (node instanceof Parent) {
            for (Node child : ((Parent)node).getChildrenUnmodifiable()) {
                Text text = findTextBelow(child);
                if (text != null) {
                    return text;
                }
            }
        } else if (node instanceof Control) {
            // Searches the skin's node, because a control's visible text lives in its skin; this
            // needs a skin to be set.
            return findTextBelow(((Control)node).getSkin().getNode());
        }
        return null;
    }

    public static FxRectangle crop(Object platformImage) {
        // Not implemented; always returns null.
        return null;
    }

    // Members of the tool-based surface (SelectionTool, WiringTool, StageDndDelegate, layers).

    /**
     * Returns the topmost element directly inside the given scene element whose scene bounds,
     * widened by {@link #NEAR_DISTANCE}, contain the scene point; null when none does.
     */
    public static Element findActorNear(Project project, Element scene, double sceneX, double sceneY) {
        if (scene == null || !(scene.getNode() instanceof Parent)) {
            return null;
        }
        List<Node> children = ((Parent) scene.getNode()).getChildrenUnmodifiable();
        for (int i = children.size() - 1; i >= 0; i--) {
            Node child = children.get(i);
            Element actor = Element.forNode(child);
            if (actor == null || !child.isVisible()) {
                continue;
            }
            Bounds b = child.localToScene(child.getBoundsInLocal());
            if (b != null && sceneX >= b.getMinX() - NEAR_DISTANCE && sceneX <= b.getMaxX() + NEAR_DISTANCE
                    && sceneY >= b.getMinY() - NEAR_DISTANCE && sceneY <= b.getMaxY() + NEAR_DISTANCE) {
                return actor;
            }
        }
        return null;
    }

    /** Distance in scene units within which findActorNear still counts a point as on an element. */
    public static final double NEAR_DISTANCE = 4;

    /**
     * Returns the element standing for the first of the picked nodes that belongs to an element:
     * the outermost element above it that is still below the project's root element.
     */
    public static Element findOutermost(Project project, List<Node> nodes) {
        Node root = project == null ? null : project.getRootComponent();
        for (Node node : nodes) {
            Element found = null;
            for (Node n = node; n != null && n != root; n = n.getParent()) {
                Element e = Element.forNode(n);
                if (e != null) {
                    found = e;
                }
            }
            if (found != null && (root == null || isAncestorOf(root, found.getNode()))) {
                return found;
            }
        }
        return null;
    }

    /** The kind of asset the element shows: IMAGE, AUDIO or VIDEO for media, CONTROL for controls; null for others. */
    public static AssetTypes getAssetType(Element element) {
        if (element == null) {
            return null;
        }
        Node node = element.getNode();
        if (node instanceof ImageView) {
            return AssetTypes.IMAGE;
        } else if (node instanceof MediaView) {
            return isAudioElement(element) ? AssetTypes.AUDIO : AssetTypes.VIDEO;
        } else if (node instanceof Control) {
            return AssetTypes.CONTROL;
        }
        return null;
    }
}
