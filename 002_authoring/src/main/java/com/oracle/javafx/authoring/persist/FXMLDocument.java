/*
 * Represents one FXML source, a file or an in-memory string, and loads it into objects for
 * editing. Each factory supplies a StreamBuilder that opens a fresh stream on every call, so the
 * source can be read more than once. load builds a new FXMLLoader whose load listener collects
 * created elements and records the controller class, unknown types and fx:copy use; those getters
 * give null or empty results until load has run. Any failure during load becomes an
 * FxmlParseException with the loader's parse trace, which is logged and thrown.
 */
package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.Deprecation;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.ScreenData;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javafx.fxml.FXMLLoader;
import javafx.fxml.LoadException;
import com.sun.javafx.fxml.ParseTraceElement;
import javafx.scene.Node;

public class FXMLDocument {

    public final static class InitializeException extends IOException {

        private static final long serialVersionUID = 0L;

        InitializeException(String msg) {
            super(msg);
        }
    }
    public static final String FXML_EXTENSION = ".fxml";
    /**
     * Null for documents made from text until savedAs sets it; for a file-backed document, load
     * also uses it to find the i18n catalog.
     */
    private File fxmlFile;
    final private StreamBuilder builder;
    private final URI location;
    private FxmlLoadListener listener;
    private boolean hasFxCopy; // flag to store that FXML contains fx:copy
    /**
     * Each load's listener appends its elements here, and this class never clears the list.
     */
    private List<Element> loadedElements = Utils.newList();
    private FxmlResourceBundle resources = new FxmlResourceBundle();
    private ClassLoader fxmlClassLoader = null;
    private final Charset charset;

    /**
     * The file's URI becomes the loader location, so relative references in the FXML resolve
     * against the file's folder.
     */
    private FXMLDocument(File fxmlFile, StreamBuilder builder, Charset charset)
            throws IOException {
        this(fxmlFile.toURI(), builder, charset);

        this.fxmlFile = fxmlFile;
    }

    private FXMLDocument(URI location, StreamBuilder builder, Charset charset)
            throws IOException {
        this.builder = builder;
        this.location = location;
        this.charset = charset;
        assert (charset != null);
    }

    public FxmlResourceBundle getResourceBundle() {
        return resources;
    }

    public void setResourceBundle(FxmlResourceBundle resources) {
        this.resources = resources;
    }

    public List<Element> getLoadedElements() {
        return loadedElements;
    }

    public List<String> getErrorMessages() {
        List<String> ret = Collections.<String>emptyList();
        if (listener != null) {
            ret = listener.getErrorMessages();
        }
        return ret;
    }

    public void addMessageTitle(String msg) {
        // Needs a prior load to have created the listener; without one the call is ignored, or it
        // trips the assertion when assertions are enabled.
        assert listener != null;
        if (listener != null) {
            listener.addMessageTitle(msg);
        }
    }

    public void setFxmlClassLoader(ClassLoader classLoader) {
        this.fxmlClassLoader = classLoader;
    }

    public ClassLoader getFxmlClassLoader() {
        return this.fxmlClassLoader;
    }

    public File getFxmlFile() {
        return fxmlFile;
    }

    public boolean hasFxCopy() {
        return hasFxCopy;
    }

    public InputStream newStream() throws IOException {
        return builder.newStream();
    }

    public String getFxmlFileRootName(Node loadedRoot) {
        return loadedRoot.getClass().getName();
    }

    public String getControllerClass() {
        return listener == null ? null : listener.getControllerClass();
    }

    public Set<String> getUnknownTypes() {
        return listener == null ? Collections.<String>emptySet() : listener.getUnknownTypes();
    }

    public Object load(Project.EditMode mode) throws IOException {
        FXMLLoader loader = createLoaderFor(mode); // throws MalformedURLException
        try {
            if (fxmlFile != null) {//Opened already on disk file.
                // The headers come from a separate stream read before the load, so the catalog is
                // set on resources before keys are resolved.
                XmlHeaders headers = XmlHeaders.readHeaders(builder.newStream());
                File catalogFile = ScreenData.getI18nCatalogFile(fxmlFile, headers);
                resources.setI18nCatalogFile(catalogFile);
            }
            // A second, fresh stream is needed because the header pass consumed the first.
            Object loaded = loader.load(builder.newStream());
            hasFxCopy = (listener != null && listener.hasFxCopy());
            // An unknown root class becomes a ClassNotFoundException with its name, so it takes
            // the same path as other failures and is recorded among the unknown types.
            if (listener != null &&listener.isRootUnknown()) {
                throw new ClassNotFoundException(((FxmlAstLoadListener.XmlAstElement)listener.getRootObject()).name);
            }
            return loaded;
        } catch (Throwable ex) {
            FxmlParseException rethrow = makeParseException(this, loader, ex);
            Utils.printParseError(rethrow.getLocalisedParseMessage(), rethrow.getOriginalCause());
            throw rethrow;
        }
    }

    public static class FxmlParseException extends RuntimeException {

        private static final long serialVersionUID = 123456789L;
        private final ParseTraceElement[] traces;
        private final transient FXMLDocument doc;

        private static ParseTraceElement[] copy(ParseTraceElement[] trace) {
            ParseTraceElement[] copy = new ParseTraceElement[trace.length];
            System.arraycopy(trace, 0, copy, 0, copy.length);
            return copy;
        }

        public FxmlParseException(String message, FXMLDocument doc, Throwable cause, ParseTraceElement... trace) {
            super(message, cause);
            traces = copy(trace);
            this.doc = doc;
        }

        public ParseTraceElement[] getParseTrace() {
            return copy(traces);
        }

        public FXMLDocument getDocument() {
            return doc;
        }

        /**
         * Follows getCause to the deepest throwable: for FxmlParseException, LoadException,
         * ClassNotFoundException it returns the ClassNotFoundException, and with no cause it
         * returns this.
         */
        public Throwable getOriginalCause() {
            Throwable t = this;
            while (t.getCause() != null) {
                t = t.getCause();
            }
            return t;
        }

        /**
         * file: URLs are shown as absolute paths; a URL that is not a file URI makes the File
         * constructor throw IllegalArgumentException and is shown in external form.
         */
        private String getLocation(ParseTraceElement e) {
            URL url = e.getLocation();
            try {
                File file = new File(url.toURI());
                return file.getAbsolutePath();
            } catch (URISyntaxException | IllegalArgumentException ex) {
                return url.toExternalForm();
            }
        }

        public String getLocalisedParseMessage() {
            StringBuilder builder = new StringBuilder();
            if (traces.length > 0) {
                String sep = "";
                for (ParseTraceElement e : traces) {
                    builder.append(sep);
                    sep = "\n";
                    // One entry per trace element, separated by newlines: path, line, "error:",
                    // then a tab and the root cause; negative line numbers print as 0.
                    builder.append(getLocation(e)).append(':').append(Math.max(0, e.getLineNumber())).append(": error: \n\t");
                    builder.append(getOriginalCause());
                }

            } else {
                builder.append(getOriginalCause());
            }
            return builder.toString();
        }
    }

    /**
     * Picks the cause to wrap: a listener exception is unwrapped into a LoadException around its
     * own cause, an unexpected checked exception is logged first, and anything else is kept as it
     * is.
     */
    public static FxmlParseException makeParseException(FXMLDocument doc, FXMLLoader loader, Throwable ex) {
        final Throwable cause;
        if (ex instanceof IllegalAccessException) {
            cause = ex;
        } else if (ex instanceof LoadException) {
            cause = (LoadException) ex;
        } else if (ex instanceof FxmlLoadListener.LoadListenerException) {
            cause = new LoadException(ex.getCause());
        } else if (ex instanceof RuntimeException) {
            cause = ex;
        } else {
            Utils.println("FXMLDocument.load: unexpected exception", ex);
            cause = ex;
        }
        ParseTraceElement[] trace = Deprecation.getParseTrace(loader);
        FxmlParseException fex = new FxmlParseException("Failed to load FXML file", doc, cause, trace);
        // A missing class name is added to the listener's unknown type set, so getUnknownTypes
        // reports it after the failed load.
        if (doc != null && fex.getOriginalCause() instanceof ClassNotFoundException) {
            String name = fex.getOriginalCause().getMessage();
            if (!doc.getUnknownTypes().contains(name)) {
                doc.getUnknownTypes().add(name);
            }
        }
        return fex;
    }

    private FXMLLoader createLoaderFor(Project.EditMode mode) throws MalformedURLException {
        FXMLLoader loader = new FXMLLoader(charset);
        final ClassLoader classLoader = getFxmlClassLoader();
        if (classLoader != null) {
            loader.setClassLoader(classLoader);
        }

        // Each load gets a new listener, so the controller class, unknown types and error messages
        // reflect only the latest load.
        listener = new FxmlLoadListener(new FxmlLoadListener.ElementVisitor() {
            @Override
            public void elementLoaded(Element el) {
                FXMLDocument.this.loadedElements.add(el);
            }
        });

        loader.setLocation(location.toURL());

        loader.setResources(resources);
        if (mode.equals(Project.EditMode.STATIC)) {
            Deprecation.setStaticLoad(loader, true);
        }

        Deprecation.setLoadListener(loader, listener);
        loader.setBuilderFactory(Deprecation.getJavaFXBuilderFactory(false));
        return loader;
    }

    /**
     * Only the file changes; location and the stream source stay as created, so later loads still
     * read the original source.
     */
    public void savedAs(File fxmlFile) throws IOException {
        this.fxmlFile = fxmlFile;
    }

    public static FXMLDocument of(final String text, URI location) throws IOException {
        if (text == null) {
            throw new IllegalArgumentException("Invalid null stream");
        }
        StreamBuilder builder = new StreamBuilder() {
            @Override
            public InputStream newStream() throws IOException {
                // The text is encoded with the platform default charset, the same one this factory
                // passes to the loader, so encoding and decoding agree.
                return new ByteArrayInputStream(text.getBytes());
            }
        };
        return new FXMLDocument(location, builder, Charset.defaultCharset());
    }

    public static FXMLDocument of(final File fxmlFile) throws IOException {
        // Existence is checked up front; the file is then reopened on every newStream call and
        // decoded with LoadFxml.UTF8_CHARSET.
        if (!fxmlFile.exists()) {
            throw new IOException("FXML file doesn't exist");
        }
        StreamBuilder builder = new StreamBuilder() {
            @Override
            public InputStream newStream() throws IOException {
                return new FileInputStream(fxmlFile);
            }
        };
        return new FXMLDocument(fxmlFile, builder, LoadFxml.UTF8_CHARSET);
    }

    private interface StreamBuilder {

        InputStream newStream() throws IOException;
    }
}
