/*
 * Owns a single Rhino global scope in which behavior scripts are evaluated, plus a table of helper
 * functions read from functions.js next to this class. make is the entry point: it builds the
 * scope, runs the initGlobal helper and imports the packages of the standard classes. Behavior
 * prototypes come either from .js files under the script directory, scanned recursively and cached
 * by file and modification time, or from classpath resources under standardScripts, cached by
 * name. checkForUpdates rescans the directory, relinks behavior instances in the project's element
 * tree to reloaded prototypes, points the scope's Packages object at a new user class loader when
 * one appears, and publishes the replaced prototypes through lastUpdatesProperty. Every piece of
 * script work runs through the static call method, which enters and exits a Context around it, and
 * values cross between JavaScript and Java through jsToJava and javaToJs.
 */
package com.oracle.javafx.authoring.script;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.importer.UserLibImporter;
import com.oracle.javafx.authoring.persist.StandardClasses;
import com.oracle.javafx.authoring.runtime.Behavior;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.JsBehavior;
import com.oracle.javafx.authoring.util.Utilities;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableObjectValue;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.JavaAdapter;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.NativeJavaPackage;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public final class Scripts implements AbstractScripts {
    /**
     * Resource path prefix; getStandardPrototype appends the name and ".js", so name drag resolves
     * to this prefix followed by drag.js.
     */
    public static final String standardScripts = "/com/oracle/javafx/authoring/runtime/behaviors/";
    private final File scriptDir;
    private final ScriptableObject globalScope;
    private final Scriptable functions;
    /**
     * Keyed by script file; the stored modification time lets a rescan skip files that have not
     * changed.
     */
    private final Map<File, DatedPrototype> loadedPrototypes = Utilities.newMap();
    /**
     * Cache of standard prototypes by name, so each resource is evaluated at most once per
     * Scripts.
     */
    private final Map<String, ScriptPrototype> standardPrototypes = Utilities.newMap();
    
    /**
     * To reconcile a change to a user library jar file, we need
     * to do the logical equivalent of doing imports of all the
     * necessary user classes.
     */
    private WeakReference<ClassLoader> classLoaderRef = new WeakReference<ClassLoader>(null);
    
    /**
     * Unit of script work run by call with an entered Context; X lets a checked exception such as
     * IOException from loadPrototype pass straight through call.
     */
    interface TaskX<T, X extends Exception> {
        T call(Context cx) throws X;
    }

    /**
     * Variant for work that throws only unchecked exceptions, so callers need no try block.
     */
    interface Task<T> extends TaskX<T, RuntimeException> {
    }
    
    /**
     * Reached only through make. ImporterTopLevel gives the scope Java import support, and
     * JavaAdapter.init lets scripts extend Java types. functions.js must evaluate to an object
     * whose properties are the helpers that callHelperFunction looks up.
     */
    private Scripts(File scriptDir, Context cx) {
        this.scriptDir = scriptDir;
        ImporterTopLevel itl = new ImporterTopLevel(cx);
        globalScope = itl;
        JavaAdapter.init(cx, globalScope, false);
        
        try {
            functions = call(new TaskX<Scriptable, Exception>() {
                @Override public Scriptable call(Context cx) throws Exception {
                    // getClass() here is the anonymous task class, which lives in this package, so
                    // the resource is resolved next to Scripts.
                    InputStream in = getClass().getResourceAsStream("functions.js");
                    Reader r = new InputStreamReader(in);
                    Object ret =
                            cx.evaluateReader(globalScope, r, "functions.js", 1, null);
                    r.close();
                    return (Scriptable) ret;
                }
            });
        } catch (Exception e) {
            // Any failure while reading or evaluating functions.js makes construction fail as an
            // unchecked exception.
            throw Utilities.runtimeException(e);
        }
    }
        
    /**
     * The order matters: helpers must exist before initGlobal runs, and initGlobal runs before
     * importPackages. The TreeSet keeps each package once; for example, classes a.b.C and a.b.D
     * both contribute the single package a.b.
     */
    public static Scripts make(final File scriptDir) {
        return call(new Task<Scripts>() {
            @Override
            public Scripts call(Context cx) {
                Scripts scripts = new Scripts(scriptDir, cx);
                scripts.callHelperFunction("initGlobal");
                Set<String> packages = new TreeSet<String>();
                for (String className: StandardClasses.getClassMap().values()) {
                    int lastDot = className.lastIndexOf('.');
                    // Each standard class name is expected to have a package; with assertions off,
                    // a name without a dot makes substring(0, -1) throw.
                    assert lastDot >= 0;
                    packages.add(className.substring(0, lastDot));
                }
                scripts.callHelperFunction("importPackages", packages);
                return scripts;
            }
        });
    }
    
    @Override
    public Set<ScriptPrototype> getLoadedPrototypes() {
        Set<ScriptPrototype> protos = Utilities.newSet();
        for (DatedPrototype dp: loadedPrototypes.values()) {
            protos.add(dp.prototype);
        }
        return Collections.unmodifiableSet(protos);
    }
    
    /**
     * Pairs a prototype with its file's lastModified value as recorded at load time.
     */
    private static class DatedPrototype {
        final ScriptPrototype prototype;
        final long modificationTime;
        DatedPrototype(ScriptPrototype prototype, long modificationTime) {
            this.prototype = prototype;
            this.modificationTime = modificationTime;
        }
    }

    /**
     * Rescans the script directory and applies any changes.
     */
    public void checkForUpdates(Project project) {
        Loader loader = new Loader();
        loader.load();
        // Drops entries for files that the scan no longer found. Unchanged files stay, because
        // Loader adds every file it sees to loaded before it decides to skip it.
        loadedPrototypes.keySet().retainAll(loader.loaded);
        boolean updated = !loader.updatedPrototypes.isEmpty();
        if (updated) {
            // Only behavior instances reachable from the root element are repointed, and only when
            // at least one prototype was reloaded.
            Element rootElement = project.getScreenData().getRootElement();
            if (rootElement != null) {
                updatePrototypes(project.getScreenData().getRootElement(), loader.updatedPrototypes);
            }
        }

        UserLibImporter javaClasses = project.getUserLibImporter();
        ClassLoader classLoader = javaClasses.getClassLoader();
        assert classLoader != null;
        // On the first call the weak reference is empty, so the user loader is always installed
        // once. If an old loader has since been collected, get returns null, which also counts as
        // a change.
        ClassLoader oldClassLoader = classLoaderRef.get();
        if (classLoader != oldClassLoader) {
            // The classloader has changed; we have to reimport
            classLoaderRef = new WeakReference<ClassLoader>(classLoader);
            updateClassLoader(classLoader);
        }
        
        // Published last, after any class loader switch, and only when prototypes were reloaded.
        // The keys are the old prototypes that were replaced.
        if (updated) {
            setLastUpdates(loader.updatedPrototypes.keySet());
        }
    }

    /**
     * Holds null until the first reload that changes something.
     */
    private ObjectProperty<Set<ScriptPrototype>> lastUpdatesProperty = new SimpleObjectProperty<Set<ScriptPrototype>>();

    public Set<ScriptPrototype> getLastUpdates() {
        return lastUpdatesProperty.getValue();
    }
    
    private void setLastUpdates(Set<ScriptPrototype> lastUpdates) {
        lastUpdatesProperty.setValue(lastUpdates);
    }
    
    public ObservableObjectValue<Set<ScriptPrototype>> lastUpdatesProperty() {
        return lastUpdatesProperty;
    }

    /**
     * Reflective handles on two private fields of Rhino's NativeJavaPackage; if either is absent,
     * initialising this class fails.
     */
    private static final Field nativeJavaPackageClassLoader;
    private static final Field nativeJavaPackageNegativeCache;
    static {
        try {
            nativeJavaPackageClassLoader = NativeJavaPackage.class.getDeclaredField("classLoader");
            nativeJavaPackageClassLoader.setAccessible(true);
            nativeJavaPackageNegativeCache = NativeJavaPackage.class.getDeclaredField("negativeCache");
            nativeJavaPackageNegativeCache.setAccessible(true);
        } catch (Exception e) {
            throw Utilities.runtimeException(e);
        }
    }
    
    /**
     * Starts from the global Packages object, the root of the Java package tree in the scope, and
     * retargets the whole tree inside a Context.
     */
    private void updateClassLoader(ClassLoader classLoader) {
        final NativeJavaPackage packages =
                (NativeJavaPackage) ScriptableObject.getProperty(globalScope, "Packages");
        assert packages != null;
        call(new Task<Void>() {
            @Override
            public Void call(Context cx) throws RuntimeException {
                Scripts.this.forceLoader(packages, classLoader);
                return null;
            }
        });
    }
    
    /**
     * Sets the package's loader and clears its negative cache, so names that failed to resolve
     * before are looked up again. It then recurses into subpackages. Each cached class wrapper is
     * deleted and read again, which makes Rhino resolve it through the new loader.
     */
    private void forceLoader(NativeJavaPackage pkg, ClassLoader classLoader) {
        try {
            nativeJavaPackageClassLoader.set(pkg, classLoader);
            nativeJavaPackageNegativeCache.set(pkg, null);
        } catch (Exception e) {
            throw Utilities.runtimeException(e);
        }
        Object[] ids = ScriptableObject.getPropertyIds(pkg);
        // Only string ids are examined; numeric ids are left as they are.
        for (Object id0: ids) {
            // TODO: What about numeric ids?
            if (id0 instanceof String) {
                String id = (String) id0;
                Object value = ScriptableObject.getProperty(pkg, id);
                if (value instanceof NativeJavaPackage) {
                    NativeJavaPackage pkg1 = (NativeJavaPackage) value;
                    forceLoader(pkg1, classLoader);
                } else if (value instanceof NativeJavaClass) {
                    ScriptableObject.deleteProperty(pkg, id);
                    // Cause it to be reloaded:
                    ScriptableObject.getProperty(pkg, id);
                }
            }
        }
    }
    
    /**
     * Depth-first walk over the element tree. A JsBehavior whose prototype is not a key of the map
     * keeps its current prototype.
     */
    private static void updatePrototypes(
            Element element, Map<ScriptPrototype, ScriptPrototype> updatedPrototypes) {
        for (Behavior behavior0: element.getBehaviors()) {
            if (behavior0 instanceof JsBehavior) {
                JsBehavior behavior = (JsBehavior) behavior0;
                ScriptInstance instance = behavior.getScriptInstance();
                ScriptPrototype oldProto = instance.getScriptPrototype();
                ScriptPrototype newProto = updatedPrototypes.get(oldProto);
                if (newProto != null) {
                    instance.setScriptPrototype(newProto);
                }
            }
        }
        for (Element child: element.getContained()) {
            updatePrototypes(child, updatedPrototypes);
        }
    }
    
    /**
     * Results of a single scan. loaded collects every .js file seen; updatedPrototypes maps each
     * replaced prototype to its reload; visitedDirs stops the same directory File from being
     * scanned twice in one pass.
     */
    private class Loader {
        final Set<File> loaded = Utilities.newSet();
        final Map<ScriptPrototype, ScriptPrototype> updatedPrototypes = Utilities.newMap();
        private final Set<File> visitedDirs = Utilities.newSet();
        
        void load() {
            loadPrototypes("", scriptDir);
        }

        /**
         * The prefix accumulates subdirectory names, so sub/a.js under the script directory gets
         * the name sub/a.js, which becomes both the reader name and the prototype name.
         */
        private void loadPrototypes(String prefix, File dir) {
            assert dir != null;
            File[] files = dir.listFiles(jsFileFilter);
            for (File jsFile: files) {
                loaded.add(jsFile);
                loadPrototype(jsFile, prefix + jsFile.getName());
            }

            files = dir.listFiles(dirFilter);
            for (File subdir: files) {
                if (!visitedDirs.contains(subdir)) {
                    visitedDirs.add(subdir);
                    loadPrototypes(prefix + subdir.getName() + "/", subdir);
                }
            }
            
        }

        /**
         * A file not seen before is loaded; a known file with an unchanged modification time is
         * skipped; a changed file is reloaded and its old prototype is mapped to the new one.
         */
        private void loadPrototype(File jsFile, String relativeFileName) {
            ScriptPrototype oldProto;
            DatedPrototype alreadyLoaded = loadedPrototypes.get(jsFile);
            if (alreadyLoaded == null) {
                oldProto = null;
            } else {
                long existingModified = alreadyLoaded.modificationTime;
                long currentModified = jsFile.lastModified();
                if (existingModified == currentModified) {
                    return;
                }
                oldProto = alreadyLoaded.prototype;
            }
            
            try {
                Reader reader = new FileReader(jsFile);
                try {
                    ScriptPrototype proto = Scripts.this.loadPrototype(reader, relativeFileName);
                    long modified = jsFile.lastModified();
                    // Runs only after evaluation succeeds. If loading throws, the old entry and
                    // its old time stay, so the next scan sees a differing time and tries the file
                    // again.
                    loadedPrototypes.put(jsFile, new DatedPrototype(proto, modified));
                    if (oldProto != null) {
                        updatedPrototypes.put(oldProto, proto);
                    }
                } catch (Exception e) {
                    // Whatever its problems, it should not
                    // prevent the scripts from loading.
                    e.printStackTrace();
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // Failure to open or close the file is printed and the scan goes on with the next
                // file.
                System.err.println(e);
            }
        }
        
    }

    /**
     * Matches any name ending in .js in any letter case, such as Drag.JS.
     */
    private static final Pattern jsSuffixPat = Pattern.compile(".*\\.js", Pattern.CASE_INSENSITIVE);
    private static final FilenameFilter jsFileFilter = new FilenameFilter() {

        @Override
        public boolean accept(File dir, String name) {
            return jsSuffixPat.matcher(name).matches();
        }
        
    };
    
    private static final FileFilter dirFilter = new FileFilter() {

        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
        
    };
    
    // --- Utilities

    public static Object get(final Scriptable object, final String property) {
        // Reads the property inside a Context and converts the result; a missing property comes
        // back as null.
        return call(new Task<Object>() {
            @Override
            public Object call(Context cx) throws RuntimeException {
                Object jsRet = ScriptableObject.getProperty(object, property);
                Object javaRet = Scripts.jsToJava(jsRet);
                return javaRet;
            }
        });
    }
    
    /**
     * Prefers a setter function if the object has one. For example, property speed with a function
     * setSpeed defined calls setSpeed(value) with the object as this; otherwise the value is
     * stored directly.
     */
    public static void set(final Scriptable object, final String property, final Object value) {
        call(new Task<Void>() {
            @Override
            public Void call(Context cx) throws RuntimeException {
                Object jsValue = javaToJs(object, value);
                String setterName = "set" + Utils.capitalize(property);
                Object possibleSetter = ScriptableObject.getProperty(object, setterName);
                if (possibleSetter instanceof Function) {
                    Function f = (Function) possibleSetter;
                    f.call(cx, f.getParentScope(), object, new Object[] {jsValue});
                } else {
                    ScriptableObject.putProperty(object, property, jsValue);
                }
                return null;
            }
        });
    }
    
    /**
     * Returns a sorted set of the string ids; numeric ids such as array indices are dropped.
     */
    public static Set<String> properties(Scriptable object) {
        Set<String> set = Utilities.newSortedSet();
        for (Object x: ScriptableObject.getPropertyIds(object)) {
            if (x instanceof String) {
                set.add((String)x);
            }
        }
        return set;
    }
    
    /**
     * Each argument is converted with javaToJs, using jsThis as the scope. The function's result
     * is returned without passing through jsToJava.
     */
    public Object callFunction(final Function f, final Scriptable jsThis, final Object... args) {
        return call(new Task<Object>() {

            @Override
            public Object call(Context cx) throws RuntimeException {
                Object[] jsArgs = new Object[args.length];
                for (int i=0; i<args.length; i++) {
                    jsArgs[i] = javaToJs(jsThis, args[i]);
                }
                return f.call(cx, f.getParentScope(), jsThis, jsArgs);
            }
        });
    }
    
    // -- Things with Context
    
    public Object eval(String s) {
        return eval(s, "string");
    }
    
    /**
     * Evaluates in the global scope. Undefined is returned as the Undefined value itself rather
     * than converted, so a caller can tell it apart from null.
     */
    public Object eval(final String s, final String inputName) {
        return call(new Task<Object>() {

            @Override
            public Object call(Context cx) {
                Object jsRet = cx.evaluateString(globalScope, s, inputName, 1, null);
                if (jsRet instanceof Undefined) {
                    return jsRet;
                } else {
                    return jsToJava(jsRet);
                }
            }
        });
    }
    
    // TODO: Note, prototypeName should allow for directories
    public ScriptPrototype loadPrototype(final Reader reader, final String readerName) throws IOException {
        return call(new TaskX<ScriptPrototype, IOException>() {

            @Override
            public ScriptPrototype call(Context cx) throws IOException {
                Object jsRet = cx.evaluateReader(globalScope, reader, readerName, 1, null);
                if (jsRet instanceof Scriptable) {
                    Scriptable s = (Scriptable) jsRet;
                    callHelperFunction("completeBehaviorPrototype", s, readerName);
                    return new ScriptPrototype(Scripts.this, globalScope, s, readerName);
                } else {
                    String what = (jsRet == null) ? "null" : ScriptRuntime.typeof(jsRet);
                    throw new BadScriptFormatException(readerName + " evaluates to " + what + " instead of object");
                }
            }
        });
    }
    
    @Override
    public ScriptPrototype getStandardPrototype(String name) {
        if (standardPrototypes.containsKey(name)) {
            return standardPrototypes.get(name);
        }
        String fullName = standardScripts + name + ".js";
        InputStream in = getClass().getResourceAsStream(fullName);
        try {
            Reader r = new InputStreamReader(in);
            ScriptPrototype sp = loadPrototype(r, name);
            standardPrototypes.put(name, sp);
            return sp;
        } catch (Exception e) {
            throw new RuntimeException("Exception loading " + fullName, e);
        }
    }
        
    /**
     * The helper is taken from the functions object and called with that object as scope and the
     * global scope as this. Arguments are passed as given, without javaToJs, and the result is
     * converted with jsToJava. A missing helper raises AssertionError.
     */
    Object callHelperFunction(final String name, final Object... args) {
        return call(new Task<Object>() {

            @Override
            public Object call(Context cx) {
                Object x = ScriptableObject.getProperty(functions, name);
                if (!(x instanceof Function)) {
                    throw new AssertionError("Helper function " + name + " is not defined: " + x);
                }
                Function f = (Function) x;
                Object jsRet = f.call(cx, functions, globalScope, args);
                return jsToJava(jsRet);
            }
        });
    }
    
    /*package*/ static <T, X extends Exception> T call(TaskX<T, X> t) throws X {
        // Turning off primitive wrapping makes Java strings and numbers appear to scripts as
        // JavaScript primitives, and optimization level -1 runs scripts in interpreted mode. exit
        // in finally pairs each enter, even when the task throws.
        Context cx = Context.enter();
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        cx.setOptimizationLevel(-1);
        try {
            return t.call(cx);
        } finally {
            Context.exit();
        }
    }

    /**
     * JavaScript arrays become Object[] with each element converted recursively, so a
     * three-element array with a nested array gives an Object[3] whose matching slot is another
     * Object[]. NOT_FOUND becomes null, and anything else goes through Context.jsToJava.
     */
    private static Object jsToJava(Object jsObj) {
        if (jsObj instanceof NativeArray) {
            NativeArray jsArray = (NativeArray) jsObj;
            int n = (int) jsArray.getLength();
            Object[] javaArray = new Object[n];
            for (int i=0; i<n; i++) {
                javaArray[i] = jsToJava(ScriptableObject.getProperty(jsArray, i));
            }
            return javaArray;
        } else if (jsObj == Scriptable.NOT_FOUND) { // missing properties come back as NOT_FOUND, not null
            return null;
        } else {
            return Context.jsToJava(jsObj, Object.class);
        }
    }
    
    /**
     * Numbers are passed through unchanged. Object[] is converted element by element and the
     * result is then wrapped, and any other value is wrapped with Context.javaToJS, using jsThis
     * as the scope.
     */
    private static Object javaToJs(final Scriptable jsThis, Object javaObj) {
        if (javaObj instanceof Number) {
            return javaObj;
        } else  if (javaObj instanceof Object[]) {
            Object[] javaArray = (Object[]) javaObj;
            int n = javaArray.length;
            Object[] jsArray = new Object[n];
            for (int i=0; i<n; i++) {
                jsArray[i] = javaToJs(jsThis, javaArray[i]);
            }
            return Context.javaToJS(jsArray, jsThis);
        } else {
            return Context.javaToJS(javaObj, jsThis);
        }
    }
}
