/*
 * Sorts files into categories by the lowercased text after the last dot of their name, looked up
 * in fixed extension sets built once when the class loads. Every public predicate and getAssetType
 * go through getExtension and then a lookup that treats null as no match, so a name without a dot
 * matches nothing. The sets are static fields initialized in declaration order, and the combined
 * sets EXTENSIONS and MEDIA_EXTENSIONS are built from the earlier ones. MEDIA_FILE_FILTER uses
 * EXTENSIONS to list directories and known files while hiding dot-names.
 */
package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.AssetTypes;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileExtensions {

    private FileExtensions() {
        assert false;
    }

    /**
     * Checks CSS, FXML, audio, video and image in that order and returns the first match, or null
     * for no or unknown extension; "Main.FXML" yields FXML because the extension is lowercased
     * first.
     */
    public static AssetTypes getAssetType(File f) {
        if (isCSSFile(f)) {
            return AssetTypes.CSS;
        } else if (isFxmlFile(f)) {
            return AssetTypes.FXML;
        } else if (isAudioFile(f)) {
            return AssetTypes.AUDIO;
        } else if (isVideoFile(f)) {
            return AssetTypes.VIDEO;
        } else if (isImageFile(f)) {
            return AssetTypes.IMAGE;
        } else {
            return null;
        }
    }

    /**
     * Only the URI's path component is used, so a query or fragment never counts;
     * "file:/a/song.MP3" gives "mp3".
     */
    private static String getExtension(URI uri) {
        File file = new File(uri.getPath());
        return getExtension(file);
    }

    /**
     * Returns null when the name has no dot, otherwise the lowercased text after the last one:
     * "photo.tar.PNG" gives "png" and ".cfg" gives "cfg".
     */
    private static String getExtension(File f) {
        String filename = f.getName();
        String ext = null;
        int index = filename.lastIndexOf(".");
        if (index != -1) {
            ext = filename.substring(index + 1);
            ext = ext.toLowerCase();
        }
        return ext;
    }

    /**
     * CSS and FXML files are not media here; only the image, audio and video sets are consulted.
     */
    public static boolean isMediaFile(File f) {
        return isImageFile(f) || isAudioFile(f) || isVideoFile(f);
    }

    public static boolean isAudioFile(File f) {
        String ext = getExtension(f);
        return isAudioFile(ext);
    }

    public static boolean isAudioFile(URI uri) {
        String ext = getExtension(uri);
        return isAudioFile(ext);
    }

    /**
     * Expects an extension already extracted and lowercased; null gives false.
     */
    public static boolean isAudioFile(String ext) {
        if (ext != null) {
            return AUDIO_EXTENSIONS.contains(ext);
        }
        return false;
    }

    private static boolean isCSSFile(File f) {
        String ext = getExtension(f);
        return isCSSFile(ext);
    }

    private static boolean isCSSFile(String ext) {
        if (ext != null) {
            return CSS_EXTENSIONS.contains(ext);
        }
        return false;
    }

    public static boolean isFxmlFile(File f) {
        String ext = getExtension(f);
        return isFxmlFile(ext);
    }

    private static boolean isFxmlFile(String ext) {
        if (ext != null) {
            return FXML_EXTENSIONS.contains(ext);
        }
        return false;
    }

    private static boolean isVideoFile(File f) {
        String ext = getExtension(f);
        return isVideoFile(ext);
    }


    private static boolean isVideoFile(String ext) {
        if (ext != null) {
            return VIDEO_EXTENSIONS.contains(ext);
        }
        return false;
    }

    public static boolean isImageFile(File f) {
        String ext = getExtension(f);
        return isImageFile(ext);
    }

    private static boolean isImageFile(String ext) {
        if (ext != null) {
            return IMAGE_EXTENSIONS.contains(ext);
        }
        return false;
    }

    /**
     * "lib.JAR" matches because of lowercasing; a name without a dot does not.
     */
    public static boolean isJarFile(File f) {
        String ext = getExtension(f);
        return ext != null && JAR_EXTENSIONS.contains(ext);
    }

    /**
     * Rejects any name starting with a dot before the directory test, so hidden directories are
     * skipped too; other directories always pass, and files pass only if their extension is in
     * EXTENSIONS.
     */
    static class ToolFileFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            String filename = pathname.getName();
            if (filename.startsWith(".")) {
                return false;
            }

            if (pathname.isDirectory()) {
                return true;
            }
            int index = filename.lastIndexOf(".");
            if (index != -1) {
               String ext = filename.substring(index + 1);
               ext = ext.toLowerCase();
               if (EXTENSIONS.contains(ext)) {
                   return true;
               }
            }
            return false;
        }
    }

    /**
     * Created before EXTENSIONS is assigned, which works because the filter reads that set only
     * when accept runs.
     */
    public static final FileFilter MEDIA_FILE_FILTER = new ToolFileFilter();

    /**
     * Static initializers run top to bottom, so these sets must stay above EXTENSIONS and the
     * static block; moving EXTENSIONS higher would pass null sets to getAllExtensions and fail
     * class loading.
     */
    public static final Set<String> IMAGE_EXTENSIONS = getImageExtensions();
    private static final Set<String> CSS_EXTENSIONS= getCSSExtensions();
    public static final Set<String> FXML_EXTENSIONS= getFxmlExtensions();
    public static final Set<String> VIDEO_EXTENSIONS = getVideoExtensions();
    public static final Set<String> AUDIO_EXTENSIONS = getAudioExtensions();
    private static final Set<String> EXTENSIONS = getAllExtensions();
    /**
     * Properties and jar extensions never enter EXTENSIONS, so the tool filter hides such files.
     */
    public static final Set<String> I18N_EXTENSIONS = getI18nExtensions();
    public static final Set<String> JAR_EXTENSIONS = getJarExtensions();
    /**
     * Built in the static block below from the image, video and audio sets and wrapped
     * unmodifiable, whereas the HashSet-based sets stay mutable.
     */
    public static final Set<String> MEDIA_EXTENSIONS;
    static {
        Set<String> allmedias = Utils.newSet();
        allmedias.addAll(IMAGE_EXTENSIONS);
        allmedias.addAll(VIDEO_EXTENSIONS);
        allmedias.addAll(AUDIO_EXTENSIONS);
        MEDIA_EXTENSIONS = Collections.unmodifiableSet(allmedias);
    }

    private static Set<String> getFxmlExtensions() {
        return Collections.singleton("fxml");
    }

    private static Set<String> getJarExtensions() {
        return Collections.singleton("jar");
    }

    private static Set<String> getI18nExtensions() {
        return Collections.singleton("properties");
    }

    /**
     * Returns the set of image file extensions supported by the runtime.
     */

    private static Set<String> getImageExtensions() {
        // Four formats on every platform; tiff and tif are added only when Utils.IS_MAC is set.
        Set<String> extensions = new HashSet<>(15);
        extensions.add("gif");
        extensions.add("jpg");
        extensions.add("jpeg");
        extensions.add("png");

        if (Utils.IS_MAC) {
            extensions.add("tiff");
            extensions.add("tif");
        }

        return extensions;
    }

    /**
     * Returns the set of audio file extensions supported by the media framework.
     */
    private static Set<String> getAudioExtensions() {
        Set<String> audio = new HashSet<String>(32);
        String others = "aif, aiff, mp3, m4a, wav, m3u, m3u8";
        String linux = "aif, aiff, mp3, m4a, wav, m3u, m3u8";
        String solaris = "aif, aiff, mp3, m4a, wav, m3u, m3u8";
        String mac = "aif, aiff, mp3, m4a, wav, m3u, m3u8";
        String windows = "aif, aiff, mp3, m4a, wav, m3u, m3u8";
        // The first true flag in the order Linux, Solaris, Mac, Windows picks the list, with
        // others as fallback; all five strings are identical, so every platform gets the same
        // list, which Utils.addExtensions copies into the set.
        String supported =
                Utils.IS_LINUX ? linux :
                Utils.IS_SOLARIS ? solaris :
                Utils.IS_MAC ? mac :
                Utils.IS_WINDOWS ? windows : others;

        Utils.addExtensions(supported, audio);
        return audio;
    }

    /**
     * Returns the set of video file extensions supported by the media framework.
     */

    private static Set<String> getVideoExtensions() {
        Set<String> video = new HashSet<String>(32);
        String others = "flv, fxm, mp4, m4v";
        String linux = "flv, fxm, mp4, m4v";
        String solaris = "flv, fxm, mp4, m4v";
        String mac = "flv, fxm, mp4, m4v";
        String windows = "flv, fxm, mp4, m4v";
        // Same selection order as for audio, and again every branch holds the same four-entry
        // list.
        String supported =
                Utils.IS_LINUX ? linux :
                Utils.IS_SOLARIS ? solaris :
                Utils.IS_MAC ? mac :
                Utils.IS_WINDOWS ? windows : others;

        Utils.addExtensions(supported, video);
        return video;
    }

    /**
     * Both "css" and "bss" count as stylesheets, so getAssetType reports CSS for either.
     */
    private static Set<String> getCSSExtensions() {
        Set<String> s = new HashSet<>();
        s.add("css");
        s.add("bss");
        return s;
    }

    /**
     * Reads the five earlier sets, so it depends on their declaration order above.
     */
    private static Set<String> getAllExtensions() {
        Set<String> all = new HashSet<>();
        all.addAll(IMAGE_EXTENSIONS);
        all.addAll(VIDEO_EXTENSIONS);
        all.addAll(AUDIO_EXTENSIONS);
        all.addAll(CSS_EXTENSIONS);
        all.addAll(FXML_EXTENSIONS);
        return all;
    }

}
