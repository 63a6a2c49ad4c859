/*
 * Parses one Java source file as a possible FXML controller and offers static helpers that find
 * such files near a project's FXML document. Each instance reads and tokenizes its file once, in
 * the constructor. It takes the class name from the file name plus any package declaration. It
 * extracts field names (fx:id candidates) and handler method names only when first asked, by
 * running regexes over the '#'-separated token text. discoverFXMLControllerClasses walks the
 * FXML's directory, some of its ancestors and their subtrees through scanDirectory, sharing one
 * ScanData that caps the work. discoverSourceDir infers the source root by matching a class's
 * package segments against the directory names above it.
 */
package com.oracle.javafx.authoring.code;

import com.oracle.javafx.authoring.KeepUnused;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.util.IoUtilities;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for controller classes.
 */
public class FXMLControllerClass {

    /* For test only, it allows an hack and retrieve the source root
     * even if the source file is not available */
    private static boolean discoverSourceDir = true;
    private final File file;
    /**
     * Null until getFxIds first fills it, and never refreshed afterwards; use update to re-read a
     * changed file.
     */
    private Set<String> fxids;
    /**
     * Null until getEvents first fills it; it has the same caching rule as fxids.
     */
    private Set<String> events;
    private final String className;

    @KeepUnused
    public static void setDiscoverSourceDir(boolean discoverFlag) {
        // The assert only runs with assertions enabled. The flag is static, so it changes every
        // later discoverSourceDir call in the JVM.
        assert Utils.isRunningUnitTests();
        discoverSourceDir = discoverFlag;
    }
    /**
     * Group 1 is the lazily matched text between the package token and the ';' token, still
     * containing '#' separators that retrieveControllerClassName strips.
     */
    private static final Pattern PACKAGE_PATTERN = Pattern.compile("#package# (.*?)#;#");
    private static final Pattern FXID_PATTERN_1 = Pattern.compile("#@#FXML#(\\s*?[^\\(]*?\\s*?)[;|=]#");
    private static final Pattern FXID_PATTERN_2 = Pattern.compile("#public#(\\s*?[^\\(\\{]*?\\s*?)[;|=]#");
    private static final Pattern EVENT_PATTERN_1 = Pattern.compile("#@#FXML#(\\s*?[^=]*?\\s*?)#\\{#");
    private static final String anyMethodToken = "\\s*?[^\\(\\{]*?\\s*?";
    private static final String staticFinalToken = "\\s*?(?:#static#|#final#)?\\s*?";
    private static final String voidToken = "\\s*?#void#\\s*?";
    private static final String publicToken = "#public#";
    private static final String methodNameToken = "#[^\\(\\{]*?#\\s*?#?";
    private static final String typeEventToken = "#\\s*?.*?Event#\\s*?#";
    private static final String argEventToken = ".*?#\\s*?#?";
    private static final String throwsToken = "\\s*?(?:#throws#)?\\s*?";
    private static final String exceptionToken = "\\s*?[^\\(\\{]*?\\s*?";
    private static final String startBlockToken = "#?\\{#";
    /**
     * Matches public, optionally static and/or final, void methods taking a single parameter whose
     * type ends in "Event", with an optional throws clause. Group 1 runs from the method name to
     * the closing parenthesis.
     */
    private static final Pattern EVENT_PATTERN_2 = Pattern.compile(publicToken + staticFinalToken + staticFinalToken + voidToken
            + "(" + methodNameToken + "\\(" + typeEventToken + argEventToken + "\\)#)" + throwsToken + exceptionToken + startBlockToken);
    private static final Pattern EVENT_PATTERN_3 = Pattern.compile(publicToken + staticFinalToken + staticFinalToken + voidToken
            + "(" + methodNameToken + "\\(#\\s*?#?\\)#" + ")" + throwsToken + exceptionToken + startBlockToken);
    private final String javaContent;
    private final String tokenizedContent;

    /**
     * Parsing is eager, so an unreadable file or a tokenizer failure throws here. Every caller in
     * this class catches the exception and skips that file.
     */
    private FXMLControllerClass(File file) throws Exception {
        assert file != null;
        this.file = file;
        javaContent = IoUtilities.readFile(file);
        tokenizedContent = JavaTokenizer.tokenize(javaContent);
        className = retrieveControllerClassName(file, tokenizedContent);
        assert className != null;
    }

    public String getClassName() {
        return className;
    }

    public File getFile() {
        return file;
    }

    public Set<String> getFxIds() {
        if (fxids == null) {
            Set<String> fxids1 = cleanFxIds(extract(FXID_PATTERN_1));
            Set<String> fxids2 = cleanFxIds(extract(FXID_PATTERN_2));
            fxids = Utils.newSet();
            fxids.addAll(fxids1);
            fxids.addAll(fxids2);
        }
        return fxids;
    }

    /**
     * Each name comes back prefixed with '#', the form FXML uses for handler references. Methods
     * found by several patterns collapse into one set entry.
     */
    public Set<String> getEvents() {
        if (events == null) {
            List<String> events1 = extract(EVENT_PATTERN_1);
            List<String> events2 = extract(EVENT_PATTERN_2);
            List<String> events3 = extract(EVENT_PATTERN_3);
            events = Utils.newSet();
            events.addAll(cleanEvents(events1));
            events.addAll(cleanEvents(events2));
            events.addAll(cleanEvents(events3));
        }
        return events;
    }

    /**
     * Identity is the file plus the class name only, never the extracted sets. A re-scan of the
     * same file therefore deduplicates in ScanData's set.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null){
            return false;
        }
        if (!(obj instanceof FXMLControllerClass)) {
            return false;
        }
        FXMLControllerClass other = (FXMLControllerClass) obj;
        return getFile().equals(other.getFile()) && getClassName().equals(other.getClassName());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + (file != null ? file.hashCode() : 0);
        hash = 97 * hash + (className != null ? className.hashCode() : 0);
        return hash;
    }

    /**
     * Calling this triggers the lazy fx:id and event extraction.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("class: ").append(getClassName()).append("\n");
        builder.append("fx:id: ").append(getFxIds()).append("\n");
        builder.append("events: ").append(getEvents()).append("\n");
        return builder.toString();
    }

    /**
     * Re-parses the same file and returns null when reading fails or the class name changed, for
     * example after the package declaration was edited.
     */
    public static FXMLControllerClass update(FXMLControllerClass current) {
        FXMLControllerClass updated = null;
        try {
            updated = new FXMLControllerClass(current.getFile());
            if (!updated.getClassName().equals(current.getClassName())) {
                updated = null;
            }
        } catch (Exception ex) {
        } 
        return updated;
    }
    
    /**
     * Shared by one whole discovery run. numJavaParsed counts every file that parsed, kept or not;
     * files that throw are not counted. Scanning stops at 200 parsed files or 100 collected
     * classes.
     */
    private static class ScanData {
        private Set<FXMLControllerClass> files = Utils.newSet();
        private int numJavaParsed;
        
        private boolean continueScanning() {
            return numJavaParsed < 200 && files.size() < 100;
        }
        
        private void javaScanned() {
            numJavaParsed++;
        }
        
        private void add(FXMLControllerClass clazz) {
            numJavaParsed++;
            files.add(clazz);
        }
        
        private Set<FXMLControllerClass> getClasses() {
            return files;
        }
        
    }
    
    /**
     * Example: Main.java holds class "com.acme.Main" next to /p/src/com/acme/Main.fxml. Then index
     * is 8, path is "com/acme", and the loop matches "acme", then "com", ending at /p/src, which
     * is returned. When the FXML directory has no Java files, the search moves up one level and a
     * default-package class there yields null.
     */
    public static File discoverSourceDir(Project project) {
        if (!discoverSourceDir) {
            return null;
        }
        File file = null;
        if (project.isUntitledProject()) {
            return file;
        }
        File fxml = project.getProjectFxmlFile();
        File parentFile = fxml.getParentFile();
        // is null when the source file is created in the root directory
        if (parentFile == null) {
            return file;
        }
        boolean acceptDefaultPackage = true;
        
        File[] jFiles = filterJavaFiles(parentFile);
        if (jFiles.length == 0) {
            parentFile = parentFile.getParentFile();
            jFiles = filterJavaFiles(parentFile);
            acceptDefaultPackage = false;
        }
        for (File javaFile : jFiles) {
            try {
                FXMLControllerClass clazz = new FXMLControllerClass(javaFile);
                // No dot means a default-package class; the source root is then the directory
                // holding it, but only if it is the FXML's own directory.
                int index = clazz.getClassName().lastIndexOf(".");
                if (index == -1) {
                    if (acceptDefaultPackage) {
                        return parentFile;
                    }
                    return file;
                }
                // Replacing '.' with '/' keeps the length, so the index from the dotted name still
                // cuts off the simple class name.
                String slashedName = clazz.getClassName().replaceAll("\\.", "/");
                String path = slashedName.substring(0, index);
                String[] directories = path.split("/");
                boolean match = true;
                // Compares package segments from last to first with directory names, climbing one
                // level per segment. Running out of parents counts as a mismatch.
                for (int i = directories.length - 1; i >= 0; i--) {
                    if (parentFile == null) {
                        match = false; break;
                    }
                    String currentDir = directories[i];
                    if (!parentFile.getName().equals(currentDir)) {
                        match = false; break;
                    }
                    parentFile = parentFile.getParentFile();
                }
                if (match) {
                    file = parentFile;
                    break;
                }
            } catch (Exception ex) {
                // deliberately empty
            }
        }
        return file;
    }

    /**
     * When the source dir is known and differs from the FXML directory, the loop scans the FXML
     * directory, then its parent. It also scans the grandparent if that is the source dir, so at
     * most three roots are scanned. Overlapping subtrees are parsed again; their duplicates merge
     * in the set but still use up the 200-file budget. Any exception ends discovery with the
     * classes found so far.
     */
    public static Set<FXMLControllerClass> discoverFXMLControllerClasses(Project project) {
        // no project => untitled file
        if (project.isUntitledProject()) {
            return Collections.emptySet();
        }
        File fxml = project.getProjectFxmlFile();
        ScanData data = new ScanData();
        try {
            String name = getNoExtensionName(fxml);
            File srcDir = project.getSourceDir();
            File parentFile = fxml.getParentFile();
            if (srcDir == null || srcDir.equals(parentFile)) {
                scanDirectory(project, name, parentFile, data);
            } else {
                int maxDepth = 2;
                for (int i = 0; i < maxDepth; i++) {
                    scanDirectory(project, name, parentFile, data);
                    parentFile = parentFile.getParentFile();
                    if (srcDir.equals(parentFile)) {
                        scanDirectory(project, name, parentFile, data);
                        break;
                    }
                    if (!data.continueScanning()) {
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Utils.println(ex.getMessage(), ex);
        }
        return data.getClasses();
    }
    
    /**
     * Name.java and NameController.java, named after the FXML, are added even with no fx:ids or
     * events. Other Java files are kept only if they have at least one. Subdirectories are scanned
     * recursively only when the project has a source dir.
     */
    private static void scanDirectory(Project project, String name, File directory, ScanData data) {
        try {
            File f = new File(directory, name + ".java"); // NOI18N
            if (f.exists()) {
                try {
                    FXMLControllerClass clazz = new FXMLControllerClass(f);
                    data.add(clazz);
                } catch (Exception ex) {
                    // Deliberately empty.
                }
            }
            File f2 = new File(directory, name + "Controller.java"); // NOI18N
            if (f2.exists()) {
                try {
                    FXMLControllerClass clazz = new FXMLControllerClass(f2);
                    data.add(clazz);
                } catch (Exception ex) {
                    // Deliberately empty.
                }
            }
            
            // The two name-matched files were handled above, so skipping them here avoids parsing
            // them twice in this directory.
            for (File javaFile : filterJavaFiles(directory)) {
                if (!javaFile.equals(f) && !javaFile.equals(f2)) {
                    try {
                        FXMLControllerClass clazz = new FXMLControllerClass(javaFile);
                        if (clazz.getFxIds().isEmpty() && clazz.getEvents().isEmpty()) {
                            // not of interest, don't want to consider this class
                            data.javaScanned();
                        } else {
                            data.add(clazz);
                        }
                    } catch (Exception ex) {
                        // Deliberately empty.
                    }
                    if (!data.continueScanning()) {
                        return;
                    }
                }
            }
            
            // Regardless of matches in the current directory, need to scan all subdirectories below,
            // since there may be more classes for the project located in different directories.
            File srcDir = project.getSourceDir();
            if(srcDir != null) {
            for (File dir : filterDirectories(directory)) {
                scanDirectory(project, name, dir, data);
                if (!data.continueScanning()) {
                    return;
                }
            }
            }
            
        } catch (Exception ex) {
            Utils.println(ex.getMessage(), ex); // NOI18N
        }
    }

    /**
     * Collects group 1 of every non-overlapping match in order and returns it read-only.
     */
    private static List<String> extract(Pattern p, String content) {
        List<String> result = Utils.newList();
        Matcher m = p.matcher(content);
        while (m.find()) {
            result.add(m.group(1));
        }
        return Collections.unmodifiableList(result);
    }

    private List<String> extract(Pattern p) {
        return extract(p, tokenizedContent);
    }

    /**
     * Works right to left: it skips trailing non-identifier characters such as '#' or spaces, then
     * extends back over identifier characters. For "private#Button#okButton#" it returns
     * "okButton". An empty string or one with no identifier character makes charAt(-1) throw,
     * which is caught and gives null.
     */
    private static String lastJavaIdentifierPart(String str) {
        try {
            assert str != null;
            int index;
            // rtl
            Character c;
            for (index = str.length() - 1;
                !Character.isJavaIdentifierPart((c = Character.valueOf(str.charAt(index))).charValue()) && index >= 0;
                index--);
            int indexEnd = index + 1;
            for (; Character.isJavaIdentifierPart((c = Character.valueOf(str.charAt(index))).charValue()) && index >= 0; index--);
            int indexStart = index + 1;
            return str.substring(indexStart, indexEnd);
        } catch (Exception ex) {
            Utils.println(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Keeps the text before the first '(' token, whose last identifier is the method name. For
     * example "...#handleClick#(#..." becomes "#handleClick". Matches without a '(' token are
     * dropped.
     */
    private static List<String> cleanEvents(List<String> extracted) {
        List<String> ret = Utils.newList();
        for (String str : extracted) {
            // event name
            int index = str.indexOf("#(#");
            if (index == -1) {
                continue;
            }
            String subStr = str.substring(0, index);
            String cleaned = lastJavaIdentifierPart(subStr);
            if (cleaned != null) {
                ret.add("#" + cleaned);
            }
        }
        return ret;
    }

    /**
     * The last identifier before the ';' or '=' is the field name, so "private#Button#okButton#"
     * yields "okButton". Null results from unparsable matches are skipped.
     */
    private static Set<String> cleanFxIds(List<String> extracted) {
        Set<String> ret = Utils.newSet();
        for (String str : extracted) {
            // instance name
            String instanceName = lastJavaIdentifierPart(str);
            if (instanceName == null) {
                continue;
            }
            ret.add(instanceName);
        }
        return ret;
    }

    /**
     * The filter fills fileList as a side effect, so the array returned by list() is not needed. A
     * null directory gives an empty array. Only readable, non-directory ".java" entries are kept,
     * in whatever order File.list returns.
     */
    private static File[] filterJavaFiles(File directory) {
        final List<File> fileList = Utils.newList();
        FilenameFilter ff = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                if (name.endsWith(".java")) {
                    File file = new File(dir, name);
                    if (file.canRead() && !file.isDirectory()) {
                        fileList.add(file);
                        return true;
                    }
                }
                return false;
            }
        };
        if (directory != null) {
            directory.list(ff);
        }
        return fileList.toArray(new File[fileList.size()]);
    }
    
    private static File[] filterDirectories(File directory) {
        FileFilter ff = new FileFilter() {

            @Override
            public boolean accept(File file) {
                return file.isDirectory() && file.canRead();
            }
        };
        // listFiles returns null when the path is not a directory or cannot be read; that case
        // becomes an empty array so callers can loop safely.
        File[] files = directory.listFiles(ff);
        if (files == null) {
            files = new File[0];
        }
        return files;
    }
    
    /**
     * Joins the package, with the '#' separators removed, to the file's base name; without a
     * package declaration the plain name is returned. Only the first package match is used.
     */
    private static String retrieveControllerClassName(File javaFile, String content) throws Exception {
        // viewcontroller.project.Untitled2Controller
        String clazzName = getNoExtensionName(javaFile);
        Matcher m = PACKAGE_PATTERN.matcher(content);
        if (m.find()) {
            String packageName = m.group(1);
            // #package# viewcontroller.project #;#
            // to
            // viewcontroller.project
            packageName = packageName.replaceAll("#", "");
            clazzName = packageName + "." + clazzName;
        }
        return clazzName;
    }
    
    /**
     * "Main.fxml" gives "Main", and a name without a dot is returned whole. Only the last dot
     * counts, so "a.b.java" gives "a.b".
     */
    private static String getNoExtensionName(File file) {
        String name = file.getName();  // NOI18N
        int index = name.lastIndexOf(".");
        if (index == -1) {
            index = name.length();
        }
        return name.substring(0, index);
    }
}
