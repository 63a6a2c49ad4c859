/*
 * Loads a packaged UI component out of the jar that holds a concrete subclass. The subclass passes
 * its own class, and the constructor reads that jar's manifest attribute, the JSON descriptor it
 * points at and the FXD file the descriptor names under "at-fxd". It then loads the FXD into an
 * element tree, using a project runtime whose scripts are the .js entries under src/ in the same
 * jar. Afterwards the root's first behavior answers property reads, writes and message sends, and
 * the component state starts at its first declared state.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.AbstractProject;
import com.oracle.javafx.authoring.ComponentImporter;
import com.oracle.javafx.authoring.ScreenData;
import com.oracle.javafx.authoring.export.ExportUtil;
import com.oracle.javafx.authoring.persist.LoadFxd;
import com.oracle.javafx.authoring.persist.RefResolver;
import com.oracle.javafx.authoring.script.AbstractScripts;
import com.oracle.javafx.authoring.script.ScriptPrototype;
import com.oracle.javafx.authoring.script.Scripts;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.json.JSONFactory;
import javafx.scene.Node;
import javafx.scene.Parent;

public abstract class ATComponent implements JavaFXComponent {

    /**
     * The value under this key in the manifest's main attributes must be comma-separated, and its
     * second field is the dotted descriptor path.
     */
    public static final String MANIFEST_COMPONENT_KEY = "JavaFXComponent";
    private Parent compRoot;
    private Behavior compInterface;
    private ComponentState compState;
    private ScreenData screenData;

    /**
     * Supplies script prototypes from the component's own jar instead of a project folder;
     * standard prototypes come from a fresh Scripts instance.
     */
    private static class ScriptsRuntime implements AbstractScripts {

        private Scripts scripts = Scripts.make(null);
        private Class clazz;
        private Set<ScriptPrototype> protos;

        ScriptsRuntime(Class clazz) {
            this.clazz = clazz;
        }

        @Override
        public Set<ScriptPrototype> getLoadedPrototypes() {
            // The set is built once. If reading fails partway, the partly filled set is kept and
            // returned, and later calls do not retry because protos is no longer null.
            if (protos == null) {
                protos = new HashSet<>();
                // The code source location is turned into a File, so the class must come from a
                // local jar file for the jar to open.
                URL url = clazz.getProtectionDomain().getCodeSource().getLocation();
                try {
                    File jar = new File(url.toURI());
                    JarFile f = new JarFile(jar);
                    Enumeration<JarEntry> entries = f.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        String name = entry.getName();
                        // Skips the bare "src/" directory entry; deeper paths keep their
                        // subfolders, e.g. "src/a/b.js" becomes the prototype name "a/b.js".
                        if (name.startsWith("src/") && !name.equals("src/")) {

                            int startIndex = name.indexOf("/");
                            String behaviorPrototypeName = name.substring(startIndex + 1, name.length());
                            // The extension test ignores case, so "Foo.JS" is loaded too, while
                            // other files under src/ are ignored.
                            if (behaviorPrototypeName.toLowerCase().endsWith(".js")) {
                                InputStream stream = f.getInputStream(entry);
                                Reader r = new InputStreamReader(stream);
                                ScriptPrototype proto = scripts.loadPrototype(r, behaviorPrototypeName);
                                protos.add(proto);
                                stream.close();
                                r.close();
                            }

                        }

                    }

                } catch (Exception ex) {
                    Logger.getLogger(ATComponent.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            return protos;
        }

        @Override
        public ScriptPrototype getStandardPrototype(String name) {
            return scripts.getStandardPrototype(name);
        }

    };

    private static class ProjectRuntime extends AbstractProject {

        private final ATComponent component;
        private AbstractScripts scripts;
        private Class clazz;

        ProjectRuntime(ATComponent component, Class clazz) {
            super();
            this.component = component;
            this.clazz = clazz;
        }

        @Override
        public AbstractScripts getScripts() {
            // Created on first request, so the jar is scanned only when the loader asks for
            // scripts.
            if (scripts == null) {
                scripts = new ScriptsRuntime(clazz);
            }
            return scripts;
        }

    };

    protected ATComponent(Class clazz) throws Exception {

        String entry = (String) retrieveMetaKey(clazz, ATComponent.MANIFEST_COMPONENT_KEY);
        // A missing attribute makes split fail on null, and a value without a comma makes splet[1]
        // out of range.
        String splet[] = entry.split(",");
        // An absent or unreadable descriptor yields an empty map, which then ends in the "Can't
        // retrieve FXD file" exception below.
        Map<String, Object> descriptorContent = getDescriptorContent(clazz.getClassLoader(), splet[1]);
        String fxdFileName = (String) descriptorContent.get("at-fxd");
        if (fxdFileName == null) {
            throw new Exception("Can't retrieve FXD file");
        }

        InputStream inputStream = null;
        try {
            // A name without a leading "/" is resolved relative to the subclass's package.
            inputStream = clazz.getResourceAsStream("" + fxdFileName);

            StringBuilder fxdContent = new StringBuilder();
            Reader fxdReader = new InputStreamReader(inputStream);
            char[] buffer = new char[1024];
            int len;
            while ((len = fxdReader.read(buffer)) != -1) {
                // The stream is decoded by one reader with the platform charset, which the FXD
                // file is written in, so multi-byte characters spanning chunk boundaries stay
                // intact.
                fxdContent.append(buffer, 0, len);
            }

            String fxdURL = clazz.getResource("" + fxdFileName).toURI().toString();
            // Keeps the URL up to the last "/", e.g. "jar:file:/c.jar!/com/foo/Main.fxd" gives
            // "jar:file:/c.jar!/com/foo/", the base against which the FXD's relative references
            // are resolved.
            String pkgURL = fxdURL.substring(0, fxdURL.lastIndexOf("/") + 1);
            LoadFxd load = new LoadFxd(pkgURL, fxdContent.toString());
            ProjectRuntime runtime = new ProjectRuntime(this, clazz);
            Element rootElement = load.loadElement(runtime, new RefResolver(runtime));
            this.screenData = new ScreenData(null, rootElement, null);
            // The screen data must exist before initScreenData can fill it from the loaded FXD.
            load.initScreenData(screenData);

            // The first behavior of the root element serves as the component interface
            this.compInterface = rootElement.getBehaviors().get(0);
            Parent rootGroup = (Parent) rootElement.getNode();
            this.compState = rootElement.getComponentState();

            // Needs at least one declared state; the component is shown cut to its first one.
            String state = compState.getStates().get(0);
            compState.cutToState(state);
            this.compRoot = rootGroup;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    public ComponentState getComponentState() {
        return compState;
    }

    @Override
    public Node getUI() {
        return compRoot;
    }

    /**
     * Finds the manifest of the jar that holds clazz by keeping the class URL up to "!" and
     * appending the manifest path. For example, "jar:file:/c.jar!/com/foo/Bar.class" gives
     * "jar:file:/c.jar!/META-INF/MANIFEST.MF". Outside a jar the prefix is empty and the URL has
     * no protocol, so opening it fails.
     */
    private static Object retrieveMetaKey(Class clazz, String key) throws IOException {
        String className = clazz.getSimpleName() + ".class";
        String classPath = clazz.getResource(className).toString();
        String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
        InputStream stream = null;
        try {
            stream = new URL(manifestPath).openStream();
            Manifest manifest = new Manifest(stream);
            Attributes attr = manifest.getMainAttributes();
            // Returns null when the manifest has no such attribute.
            return attr.get(new Attributes.Name(key));
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * These three delegate to the root element's first behavior, so they work only after the
     * constructor has finished.
     */
    protected Object getPropertyValue(String name) {
        return compInterface.get(name);
    }

    protected void setPropertyValue(String name, Object value) {
        compInterface.set(name, value);
    }

    protected void invoke(String name, Object... args) {
        compInterface.send(name, args);
    }

    /**
     * Reads a JSON descriptor through the class loader and returns its top-level object. A missing
     * resource or any read or parse error gives an empty map, and errors are logged rather than
     * thrown.
     */
    public static Map<String, Object> getDescriptorContent(ClassLoader cl, String descriptorPath) {
        InputStream stream = null;
        Reader r = null;
        Map<String, Object> map = Collections.emptyMap();
        try {
            // The class loader takes a slash-separated path without a leading "/", which
            // toJarResourcePath produces.
            String inJarPath = toJarResourcePath(descriptorPath);
            stream = cl.getResourceAsStream(inJarPath);
            if (stream == null) {
                return map;
            }
            r = new InputStreamReader(stream);
            map = JSONFactory.instance().makeReader(r).build().object();
            r.close();
        } catch (Exception ex) {
            Logger.getLogger(ExportUtil.class.getName()).log(Level.SEVERE, "Exception reading descriptor {0}", ex.toString());
            try {
                if (stream != null) {
                    stream.close();
                }
                if (r != null) {
                    r.close();
                }
            } catch (IOException ioex) {
                Logger.getLogger(ExportUtil.class.getName()).log(Level.SEVERE, "Exception closing streams {0}", ioex.toString());
            }
        }
        return map;
    }

    /**
     * Turns every dot except the last into "/", so "com.foo.desc.json" becomes
     * "com/foo/desc.json". A path without any dot makes substring(0, -1) throw.
     */
    public static String toJarResourcePath(String path) {
        if (path == null) {
            return null;
        }
        String inJarPath = path.replaceAll("\\.", "/");
        int index = inJarPath.lastIndexOf("/");
        inJarPath = inJarPath.substring(0, index) + "." + inJarPath.substring(index + 1, inJarPath.length());
        return inJarPath;
    }

    /**
     * Looks up the component instance registered for the element's scene node.
     */
    public static JavaFXComponent componentFor(Element element) {
        return ComponentImporter.getFXComponent(element.getNode());

    }

    public ScreenData getScreenData() {
        return screenData;
    }

}
