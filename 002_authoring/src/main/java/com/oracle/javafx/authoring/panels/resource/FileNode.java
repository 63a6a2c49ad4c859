/*
 * Wraps a project file as a tree item labelled with its file name, with a 15-pixel thumbnail for
 * images, .fxz files and videos, in one of three resource categories. getFileNode is the only way
 * to obtain an instance. It filters files through validate and reuses a cached node per File while
 * that node is still referenced elsewhere. updateChildren feeds a directory listing, or a given
 * file list, back through getFileNode, replaces the children only when the list differs, and
 * recurses into subdirectories.
 */
package com.oracle.javafx.authoring.panels.resource;

import com.oracle.javafx.authoring.AssetTypes;
import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.controls.FileExtensions;
import com.oracle.javafx.authoring.files.MediaElementFactory;
import com.oracle.javafx.authoring.files.PreviewData;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * A node in the resource list.
 */
public class FileNode extends TreeItem<Label> {
    /**
     * Category keys: a node's type decides which files validate accepts and how its label is
     * built.
     */
    public static final String ASSET_TYPE = "application/fx-actor";
    public static final String IMPORTED_JARS = "importedJars";
    public static final String IMPORTED_BEHAVIORS = "application/fx-script";

    public static final double HEIGHT = 19;
    private static final Color MOUSE_OVER_BG = Style.COLOR_60;
    private static final Color SELECTED_BG = Style.ACCENT_COLOR_DARK;
    private static final Color NORMAL_BG = Color.TRANSPARENT;
    /**
     * Weak keys and weak-referenced values let a node be collected once nothing else holds it; the
     * next lookup for that file then builds a fresh one.
     */
    private static final Map<File, WeakReference<FileNode>> map = new WeakHashMap<>();

    private static final double IMAGE_SIZE = 15;

    /**
     * Returns null when validate rejects the file for the type. A cached imported-jar node gets a
     * new label, so its shown name follows whether the original jar still exists.
     */
    public static FileNode getFileNode(Frame frame, File orig, String type) {
        FileNode node = null;
        if (validate(frame, orig, type)) {
            WeakReference<FileNode> wr = map.get(orig);
            if (wr != null && wr.get() != null) {
                node = wr.get();

                if (IMPORTED_JARS.equals(node.getType())) {
                    String origName = frame.getProject().getUserLibImporter().getOrginalOfImpartedJar(orig);
                    if (origName != null && new File(origName).exists()) {
                        node.setValue(new Label(new File(origName).getName()));
                    } else {
                        node.setValue(new Label(node.getFile().getName()));
                    }
                }

            } else {
                node = new FileNode(frame, orig, type);
                map.put(orig, new WeakReference<>(node));
            }
        }
        return node;
    }

    private final Frame frame;
    private final File file;
    private final String type;
    private boolean selected = false;

    private FileNode(Frame frame, File file, String type) {
        this.frame = frame;
        this.file = file;
        this.type = type;

        // Imported jars show the name of the jar they were copied from while that original path
        // exists, e.g. an original /tools/util.jar labels the node util.jar; otherwise, and for
        // directories, the node's own file name is used.
        if (IMPORTED_JARS.equals(type) && !file.isDirectory()) {
            String orig = frame.getProject().getUserLibImporter().getOrginalOfImpartedJar(file);
            if (orig != null && new File(orig).exists()) {
                setValue(new Label(new File(orig).getName()));
            } else {
                setValue(new Label(file.getName()));
            }
        } else {
            setValue(new Label(file.getName()));
        }

        if (FileExtensions.isImageFile(this.file) || getFile().getName().toLowerCase().endsWith(".fxz") || FileExtensions.getAssetType(getFile()) == AssetTypes.VIDEO) {
            try {
                PreviewData data = MediaElementFactory.getPreviewDataFor(frame.getProject(), this.file);
                Node node = data.getPayload();
                if (node != null) {
                    ImageView imageView = new ImageView();
                    // The payload is treated as an ImageView, and its image URL is reloaded in the
                    // background at 15 by 15 without keeping the aspect ratio.
                    Image image = new Image(((ImageView) node).getImage().getUrl(), IMAGE_SIZE, IMAGE_SIZE, false, true);
                    // While the scaled copy is still loading (progress below 1), the view shows
                    // the payload's full image, then switches to the scaled copy once loading
                    // completes.
                    image.progressProperty().addListener(o -> imageView.setImage(image.getProgress() < 1 ? ((ImageView) node).getImage() : image));
                    imageView.setImage(image);
                    imageView.setFitWidth(IMAGE_SIZE);
                    imageView.setFitHeight(IMAGE_SIZE);
                    setGraphic(imageView);
                }
            } catch (IOException ioe) {
                // Wraps the checked IOException so neither the constructor nor getFileNode has to
                // declare it.
                throw new RuntimeException(ioe);
            }
        }
    }

    public File getFile() {
        return file;
    }

    public String getType() {
        return type;
    }

    public boolean updateChildren() {
        return updateChildren(file.listFiles());
    }

    /**
     * Files rejected by validate are dropped and known files reuse their nodes. Returns true if
     * this node's children or any descendant's children changed. E.g. adding a.png to the assets
     * folder makes the new list one entry longer, the comparison fails, the children are replaced
     * and true is returned.
     */
    public boolean updateChildren(File... children) {
        boolean updated = false;
        List<FileNode> childNodeList = new ArrayList<>();
        for (File child : children) {
            FileNode childNode = getFileNode(frame, child, type);
            if (childNode != null) {
                childNodeList.add(childNode);
                if (child.isDirectory()) {
                    // The recursive call sits left of || so it still runs when updated is already
                    // true.
                    updated = childNode.updateChildren(child.listFiles()) || updated;
                }
            }
        }

        // Elements are compared with equals, so an unchanged child list is left as it is.
        if (!Arrays.deepEquals(childNodeList.toArray(), getChildren().toArray())) {
            getChildren().setAll(childNodeList.toArray(new FileNode[0]));
            updated = true;
        }
        return updated;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof FileNode)) {
            return false;
        }

        FileNode fn = (FileNode) o;
        // Frames are compared by identity. hashCode uses only the file, which stays consistent
        // because equal nodes have equal files.
        return frame == fn.frame && file.equals(fn.file) && type.equals(fn.type);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    /**
     * The row background turns the hover colour when the pointer enters with no button pressed and
     * the node is not selected, and returns to transparent on exit.
     */
    private Rectangle createBackground() {
        final Rectangle bg = new Rectangle();
        bg.setHeight(HEIGHT);
        bg.setFill(NORMAL_BG);
        bg.setStrokeWidth(1.4f);
        bg.setSmooth(true);
        bg.setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {
                if (!e.getButton().equals(MouseButton.NONE)) {
                    return;
                }
                if (!selected) {
                    bg.setFill(MOUSE_OVER_BG);
                }
            }
        });
        bg.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {
                if (!selected) {
                    bg.setFill(NORMAL_BG);
                }
            }
        });
        return bg;
    }

    /**
     * Each type accepts its own kind of file (image, jar, or regular .js file) plus the project
     * directory that is that category's root; any other type accepts nothing.
     */
    private static boolean validate(Frame frame, File file, String type) {
        if (ASSET_TYPE.equals(type)) {
            return FileExtensions.isImageFile(file) || frame.getProject().getAssetsDir().equals(file);
        } else if (IMPORTED_JARS.equals(type)) {
            return (FileExtensions.isJarFile(file)) || frame.getProject().getLibDir().equals(file);
        } else if (IMPORTED_BEHAVIORS.equals(type)) {
            return (file.isFile() && file.getName().toLowerCase().endsWith(".js"))
                    || frame.getProject().getSrcDir().equals(file);
        }
        return false;
    }

}
