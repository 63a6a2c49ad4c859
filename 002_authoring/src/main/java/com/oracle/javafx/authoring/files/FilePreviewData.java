/*
 * Holds preview data for a file-backed element, stored in PreviewData's table under the file's
 * absolute file: URI string. make chooses a subclass by the element's asset type (video, image, or
 * anything else) and records the file's modification time and the element.
 */
package com.oracle.javafx.authoring.files;

import com.oracle.javafx.authoring.AssetTypes;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.StageUtils;

import java.io.File;

public class FilePreviewData extends PreviewData {

    static class VideoFilePreviewData extends FilePreviewData {

    }

    static class ImageFilePreviewData extends FilePreviewData {

    }

    public static FilePreviewData get(File f) {
        // The cast throws ClassCastException if a different PreviewData type was stored under the
        // same URI.
        return (FilePreviewData) PreviewData.get(f.getAbsoluteFile().toURI().toString());
    }

    public static FilePreviewData make(File f, Element actor) {
        FilePreviewData data = null;
        AssetTypes assetType = StageUtils.getAssetType(actor);

        // Each branch sets the same two fields, and only the runtime class differs.
        if (assetType.equals(AssetTypes.VIDEO)) {
            data = new VideoFilePreviewData();
            data.setLastModified(f.lastModified());
            data.setElement(actor);
        } else if (assetType.equals(AssetTypes.IMAGE)) {
            data = new ImageFilePreviewData();
            data.setLastModified(f.lastModified());
            data.setElement(actor);
        } else {
            data = new FilePreviewData();
            data.setLastModified(f.lastModified());
            data.setElement(actor);
        }
        return data;
    }

    public static Object put(File f, FilePreviewData data) {
        // Uses the same absolute-URI key as get, so relative and absolute File objects for one
        // file share an entry.
        return PreviewData.set(f.getAbsoluteFile().toURI().toString(), data);
    }

    /**
     * @return the lastModified
     */
    public double getLastModified() {
        return lastModified;
    }

    /**
     * @param lastModified the lastModified to set
     */
    public void setLastModified(double lastModified) {
        this.lastModified = lastModified;
    }
    /**
     * Holds File.lastModified milliseconds as a double; a missing file records 0.
     */
    private double lastModified;
}
