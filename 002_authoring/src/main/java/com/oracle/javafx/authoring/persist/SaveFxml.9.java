package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.CoverageCritical;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.ScreenData;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.model.DesignData;
import com.oracle.javafx.authoring.runtime.Model;
import com.oracle.javafx.authoring.runtime.TargetPropertyValue;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PopupControl;
import javafx.scene.control.Tab;

@CoverageCritical
public final class SaveFxml implements Persistable {

    /**
     * The random UUID makes the marker text unique per run, so it cannot collide with user text in
     * the document. indent() matches it only when it is the whole trimmed line.
     */
    public static final String NOFORMATMARKER = "<!-- NOFORMAT:"+ UUID.randomUUID() +" -->";
    public static final String REFORMATMARKER = "<!-- REFORMAT:"+ UUID.randomUUID() +" -->";

    /**
     * A light and simple String stream that does not raise exception.
     * If the target String builder is null, everything appended to it
     * is discarded; otherwise everything appended to it is stored in that
     * target String builder.
     */
    private static class FxmlStream  {
        private final StringBuilder sb;

        /**
         * Create FxmlStream backed by a new String builder.
         */
        FxmlStream() {
            this(new StringBuilder());
        }

        /**
         * Create FxmlStream with a target to store the output. If the target is
         * null, then the output will be discarded (no-op).
         */
        FxmlStream(StringBuilder sb) { this.sb = sb; }

        /**
         * Append a character
         */
        public FxmlStream append(char c) {
            if (sb != null) sb.append(c);
            return this;
        }

        /**
         * Append a String
         */
        public FxmlStream append(String str) {
            if (sb != null) sb.append(str);
            return this;
        }

        /**
         * Set the length of this stream.
         */
        public void setLength(int len) {
            if (sb != null) sb.setLength(len);
        }

        /**
         * Get the length of the underlying stuff.
         */
        public int length() {
            return (sb != null) ?  sb.length() : 0;
        }

        /**
         * Append content of other FxmlStream
         */
        public FxmlStream append(FxmlStream sbuf) {
            // The other stream's text is copied. A discarding stream contributes "".
            if (sb != null) sb.append(sbuf.toString());
            return this;
        }

        /**
         * Append an int.
         */
        public FxmlStream append(int i) {
            if (sb != null) sb.append(i);
            return this;
        }

        /**
         * Convert to String.
         */
        @Override
        public String toString() {
            return (sb != null) ? sb.toString() : "";
        }

    }

    /**
     * Lazily computes an XmlValue once and caches it, applying the property
     * name to the result if one was set.
     */
    private static abstract class CallableXmlValue implements Callable<XmlValue> {
        // Sentinels meaning "no name set" and "value not computed yet".
        private final static String NONAME = UUID.randomUUID().toString();
        /**
         * Only the identity of this sentinel matters. Its name and value are never read as data.
         */
        private final static XmlValue NOVALUE = new XmlNamedAttribute("foo",NONAME);

        String name = NONAME;
        private XmlValue res = NOVALUE;

        private void setPropName(String name) { this.name = name; }

        abstract XmlValue get();

        @Override
        public final XmlValue call() {
            // Results are cached by identity against NOVALUE, so get() runs at most once per
            // instance. A null result is cached too, because null != NOVALUE.
            if (res != NOVALUE) return res;
            res = get();
            // NONAME is compared by reference. Only a name passed to setPropName replaces it, even
            // one with equal text.
            if (name != NONAME) res.setPropName(name);
            assert res != NOVALUE;
            return res;
        }
    }

    private abstract static class XmlValue {
        abstract void setPropName(String name);
        abstract String getPropName();
        abstract List<String> getPackageNames();
        abstract boolean valueEquals(XmlValue v);

        CallableXmlValue callable() {
            return new XmlKnownValue(this);
        }
    }

    private abstract static class XmlContent extends XmlValue {
        String propName;

        private XmlContent() { }

        @Override void setPropName(String name) { this.propName = name; }
        @Override String getPropName() { return this.propName; }
        @Override List<String> getPackageNames() { return Collections.emptyList(); }
    }

    private static class XmlComment extends XmlContent {
        private final String comment;

        XmlComment(FxmlAstLoadListener.XmlAstComment comment) { this(comment.comment); }

        XmlComment(String comment) { super(); this.comment = comment; }

        FxmlStream writeComment(FxmlStream sb, boolean commenting) {
            // Inside an enclosing comment a literal "<!--" or "-->" would end the outer comment
            // early, so the delimiters are spaced out; indent() recognises the spaced form "< ! -
            // -" ... "- - >" as well.
            if (commenting) sb.append("< ! - -"); else sb.append("<!--");
            sb.append(comment);
            if (commenting) sb.append("- - >\n"); else sb.append("-->\n");
            return sb;
        }

        @Override public boolean valueEquals(XmlValue obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final XmlComment other = (XmlComment) obj;
            if ((this.comment == null) ? (other.comment != null) : !this.comment.equals(other.comment)) {
                return false;
            }
            return true;
        }
    }

    private static class XmlIterator<T extends XmlValue> extends Utils.SelectIterator<CallableXmlValue,XmlValue> {

        XmlIterator(Iterator<CallableXmlValue> it) { super(it,XmlValue.class); }

        // Values that resolve to null are skipped and removed from the
        // underlying collection.
        @Override protected boolean selected(CallableXmlValue e) {
            final XmlValue res = e.call();
            if (res == null) this.remove();
            return (res != null);
        }

        @Override protected XmlValue get(CallableXmlValue e) { return e.call(); }
    }

    private final Project project;
    private final File targetFxmlFile;
    private final Set<String> packageNames = new TreeSet<String>();
    /**
     * True while writing elements that are already inside an enclosing comment.
     */
    private boolean commenting = false;

    private static final BitSet specialChars;
    private static final BitSet fxmlControls;
    private static final Pattern closeTagPattern;

    private void save(FxmlStream sb, XmlElement bean) {
        packageNames.addAll(bean.getPackageNames());
        for (XmlComment com : bean.getHeaderComments()) {
            writeInContent(sb, com, commenting);
        }
        // Remember whether an outer element already opened a comment, so a commented child inside
        // a commented parent does not open a second "<!--". The finally block restores this flag
        // and closes the comment only at the level that opened it, even if writing throws.
        final boolean com = commenting;
        if (!commenting && bean.isCommented()) {
            commenting = true;
            sb.append("<!--\n");
        }
        try {
            // Attributes go straight onto the open tag in sb, while meta comments and nested
            // content are buffered. Both buffers can only be written after the tag is closed, once
            // it is known whether the element has a body.
            opentag(sb, bean.getTagName());
            final FxmlStream nested = new FxmlStream();
            final FxmlStream content = new FxmlStream();

            final Deque<CallableXmlValue> values = bean.getXmlValues();
            final XmlIterator<XmlValue> iterator = new XmlIterator<XmlValue>(values.iterator());
            while (iterator.hasNext()) {
                final XmlValue value = iterator.popNext();
                if (value == null) continue;
                if (value instanceof XmlAttribute) {
                    final XmlAttribute attribute = (XmlAttribute) value;
                    packageNames.addAll(attribute.getPackageNames());
                    attribute.writeAttribute(sb);
                } else if (value instanceof XmlMetaComment) {
                    final XmlMetaComment meta = (XmlMetaComment) value;
                    meta.writeMetaComment(content, commenting);
                } else if (value instanceof XmlContent) {
                    writeInContent(nested, (XmlContent) value, commenting);
                } else {
                    assert false : "unexpected type " + value.getClass().getSimpleName();
                }

            }
            // Meta comments always come before nested content in the element body, whatever their
            // order in the value queue.
            content.append(nested);
            // The iterator should have drained the queue. Values that resolved to null were
            // removed in selected().
            assert(values.isEmpty()) : "some stuff remains: "+values;
            // An element with no meta comment and no nested content becomes a self-closing tag,
            // e.g. "<Button text=\"OK\" />".
            if (content.length() == 0) {
                closetag(sb.append(" /")).append('\n');
            } else {
                closetag(sb).append('\n');
                sb.append(content);
                close(sb, bean.getTagName()).append('\n');
            }
        } finally {
            if (!com && bean.isCommented()) {
                sb.append("-->\n");
            }
            commenting = com;
        }
    }

    /**
     * A leading character in fxmlControls, or "#{", would otherwise be read specially by FXML.
     * escapeAll prefixes such values with a backslash. A '#' alone only counts when followed by
     * '{'.
     */
    private static boolean hasControls(String value) {
        final int length = value.length();
        if (length == 0) return false;
        final char first = value.charAt(0);
        if (fxmlControls.get(first)) return true;
        return ('#' == first && length > 1 && '{' == value.charAt(1));
    }

    private static String escapeAll(String value) {
        if (value.isEmpty()) {
            return value;
        }
        boolean simple = true;
        for (int i = 0; i < value.length(); i++) {
            if (specialChars.get(value.charAt(i))) {
                simple = false;
                break;
            }
        }
        final boolean hasControls = hasControls(value);
        if (simple && !hasControls) {
            return value;
        }
        final FxmlStream sb = new FxmlStream();
        // For a value with both a leading control and special chars, the backslash is written
        // first and the special chars are then escaped after it.
        if (hasControls) {
            sb.append('\\');
            if (simple) {
                sb.append(value);
                return sb.toString();
            }
        }
        return escapeSpecials(sb, value).toString();
    }


    private static FxmlStream escapeSpecials(FxmlStream sb, String value) {
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (!specialChars.get(c)) {
                sb.append(c);
            } else {
                switch (c) {
                    case '"':
                        sb.append("&quot;");
                        break;
                    case '&':
                        sb.append("&amp;");
                        break;
                    case '<':
                        sb.append("&lt;");
                        break;
                    case '>':
                        sb.append("&gt;");
                        break;
                    // Any other special char becomes a decimal character reference of its UTF-16
                    // code, e.g. a char with code 9 becomes "&#9;".
                    default:
                        sb.append("&#").append((int) c).append(';');
                        break;
                }
            }
        }
        return sb;
    }


    /** Replaces special chars with &lt;, &gt;, &amp;, &quot; or numeric char references. */
    public static String escapeSpecials(String value) {
        if (value.isEmpty()) {
            return value;
        }
        boolean simple = true;
        for (int i = 0; i < value.length(); i++) {
            if (specialChars.get(value.charAt(i))) {
                simple = false;
                break;
            }
        }
        if (simple) {
            return value;
        }
        final FxmlStream sb = new FxmlStream();
        return escapeSpecials(sb,value).toString();
    }

    // This function insures that properties preceded by NOFORMATMARKER comment
    // will not be reformatted.
    public static String indent(String in) {
        // Empty lines, including those from consecutive or trailing newlines, are dropped from the
        // output.
        final String[] lines = in.split("\n");
        int level = 0;
        // Once a line is written while a NOFORMAT marker is open, interrupted stays true. Later
        // lines are then copied without indentation and without changing the level, until a
        // REFORMAT marker.
        boolean interrupted = false;
        int noformat = 0;
        int reformat = 0;
        final FxmlStream sb = new FxmlStream();
        for (String line : lines) {
            if (line.equals("")) {
                continue;
            }
            // Markers nest through a counter. The line right after a NOFORMAT marker is still
            // indented, because interrupted is only set after that line is written.
            if (line.trim().equals(NOFORMATMARKER)) {
                noformat++;
                continue;
            } else if (line.trim().equals(REFORMATMARKER)) {
                // Clearing interrupted lets the next line be indented again. It is set again after
                // that line if an outer NOFORMAT is still open.
                interrupted = false;
                noformat--;
                continue;
            }
            // Markers are expected to stand on a line of their own.
            assert(!line.contains(NOFORMATMARKER) && !line.contains(REFORMATMARKER));
            // A closing tag or the end of a multi-line comment is outdented before it is written,
            // so it lines up with its opening line.
            if (!interrupted && (line.startsWith("</") || line.startsWith("-->"))) level--;
            if (!interrupted) for (int i = 0; i < level; i++) sb.append("  ");
            sb.append(line).append("\n");
            if (noformat > 0) {
                interrupted = true;
            }
            // A "<!--" line without "-->" on the same line opens a multi-line comment and raises
            // the level. Its closing "-->" line lowers the level again.
            if (!interrupted && line.startsWith("<")) {
                if (!line.endsWith("/>") && !line.startsWith("</")
                        // Don't increase level if tag opens and closes on the same line
                        && !SaveFxml.closeTagPattern.matcher(line).matches()
                        // Don't increase level if tag is comment
                        && (!line.startsWith("<!--") || !line.endsWith("-->"))
                        // Don't increase level if tag is a commented-out comment spanning one line
                        && (!line.startsWith("< ! - -") || !line.endsWith("- - >"))
                        ) level++;
            }
        }
        return sb.toString();
    }

    private FxmlStream insertHeaderAndImports(FxmlStream sb) {
        // The empty entry leaves a blank line after the XML declaration.
        final String[] headers = {"<?xml version=\"1.0\" encoding=\"UTF-8\"?>", ""};
        // java.lang is always imported, even when no bean needs it.
        final String[] staticimports = {"java.lang"};

        final Set<String> packageImports = new TreeSet<String>();
        packageImports.addAll(packageNames);
        packageImports.addAll(Arrays.asList(staticimports));

        // Each package becomes one wildcard import, sorted and de-duplicated by the TreeSet, e.g.
        // "javafx.scene.control.*".
        final Set<String> imports = new TreeSet<String>();
        for (String s : packageImports) {
            imports.add(s + ".*");
        }

        for (String s : headers) {
            sb.append(s).append('\n');
        }

        final XmlHeaders xmlHeaders;
        if (project == null) {
            xmlHeaders = XmlHeaders.newXmlHeaders();
        } else {
            final ScreenData screenData = project.getScreenData();
            final File fxml = (targetFxmlFile != null)? targetFxmlFile : project.getProjectFxmlFile();
            xmlHeaders = screenData.getHeaders(project,fxml).clone();
            List<String> loadedImports = project.getScreenData().getHeaders().getPiData("import");

            // Imports read from the loaded file are kept only when the root tag is not a qualified
            // name (contains no '.').
            boolean keepImports = !getRootTag().contains(".");

            if (keepImports && !loadedImports.isEmpty()) {
                imports.addAll(loadedImports);
            }
        }

        // All import instructions are replaced by the merged sorted set.
        xmlHeaders.setAllPIsFor("import", Utils.newList(imports));
        sb.append(xmlHeaders.write());
        return sb.append('\n');
    }

    /**
     * An empty name throws StringIndexOutOfBoundsException. "Button" becomes "button".
     */
    static String decapitalize(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Expects the form SceneBuilder: Selection.locked="true". The value is the text between the
     * first quote after '=' and the last quote. Only true is applied; false leaves the lock
     * untouched.
     */
    static void parseMetaComment(Object obj, String str) {
        // Check keyword
        assert str.startsWith("SceneBuilder: ");
        final String meta = str.substring("SceneBuilder: ".length()).trim();
        assert(meta.startsWith("Selection."));
        // Inspect meta
        if (meta.startsWith("Selection.locked")) {
            assert(obj instanceof Node);
            if (!(obj instanceof Node)) {
                return;
            }
            int begin = meta.indexOf("=");
            begin = meta.indexOf("\"", begin);
            final int end   = meta.lastIndexOf("\"");
            assert(begin > -1 && end > -1 && end > begin);
            final boolean value = Boolean.parseBoolean(meta.substring(begin+1, end));
            if (value) {
                DesignData.LOCK_SEL.set(obj, value);
            }
        }
    }

    public static boolean isListOfStrings(Prop prop) {
        return isListOfStrings(prop.getType());
    }

    /**
     * True only for a parameterized ObservableList (or subtype) whose single argument is exactly
     * String. A raw list or a wildcard argument gives false.
     */
    public static boolean isListOfStrings(Type type) {
        if (type instanceof ParameterizedType) {
            final Type rawtype = ((ParameterizedType)type).getRawType();
            if (rawtype instanceof Class<?> &&
                    ObservableList.class.isAssignableFrom((Class<?>)rawtype)) {
                final Type[] arguments =
                        ((ParameterizedType)type).getActualTypeArguments();
                return (arguments != null && arguments.length == 1 &&
                        arguments[0] == String.class);
            }
        }
        return false;
    }

    public String format(String key, Object... args) {
        return MessageFormat.format(Utils.getI18N().getString(key), args);
    }

    String describeHandler(TargetPropertyValue tpv) {
        final Object bean = tpv.getBean();
        final String fxId = Model.getFxId(Model.get(bean));
        final String typeName = bean.getClass().getSimpleName();
        final String pName = tpv.getProperty().getFxmlName();
        // Tab, MenuItem and PopupControl are not Nodes, so each is asked for its id separately.
        // The description prefers fx:id, then id, then toString().
        final String id = (bean instanceof Node)  ? ((Node)bean).getId() :
            (bean instanceof Tab) ? ((Tab)bean).getId() :
                (bean instanceof MenuItem) ? ((MenuItem)bean).getId() :
                    (bean instanceof PopupControl) ? ((PopupControl)bean).getId() :
                        null;
        final String desc = (fxId != null) ? "[fx:id=\""+fxId+"\"]" :
            (id != null) ? "[id=\""+id+"\"]" : "["+bean+"]";
        return "// Handler for "+typeName+desc+" " + pName +'\n';
    }

    private void addImportsFor(Set<String> imports, Class<?>... classes) {
        for (Class<?> c : classes) {
            final StringBuilder importb = new StringBuilder();
            // '$' becomes '.' so a nested class gets an importable name. Whole "import ...;\n"
            // lines are stored, so the TreeSet sorts and de-duplicates them as they will be
            // printed.
            importb.append("import ").append(c.getName().replace("$", ".")).append(";\n");
            imports.add(importb.toString());
        }
    }

    /**
     * sofar is null for the first handler. Once it reaches Event it stays Event. The handler's
     * event type comes from a one-argument handle method, from the type argument, or from a
     * wildcard bound, preferring a lower bound (? super X) over an upper one. It falls back to
     * Event.
     */
    private Class<?> commonEventClass(Class<?> sofar, Type handlerType) {
        if (sofar == Event.class)  {
            return sofar;
        }
        Class<?> eventClass = Event.class;
        if (handlerType instanceof Class<?>) {
            final Class<?> handlerClass = (Class<?>) handlerType;
            assert(EventHandler.class.isAssignableFrom(handlerClass));
            for (Method m : handlerClass.getMethods()) {
                if (m.getName().equals("handle")) {
                    final Class[] parameterClasses = m.getParameterTypes();
                    if (parameterClasses.length == 1) {
                        final Class<?> p = parameterClasses[0];
                        if (Event.class.isAssignableFrom(p)) {
                            eventClass = p;
                            break;
                        }
                    }
                }
            }
        } else if (handlerType instanceof ParameterizedType) {
            final Type raw = ((ParameterizedType)handlerType).getRawType();
            if (raw instanceof Class<?> &&
                    EventHandler.class.isAssignableFrom((Class<?>)raw)) {
                final Type[] types = ((ParameterizedType)handlerType).getActualTypeArguments();
                if (types.length == 1) {
                    if (types[0] instanceof Class<?>) {
                        if (Event.class.isAssignableFrom((Class<?>)types[0])) {
                            eventClass = (Class<?>)types[0];
                        }
                    } else if (types[0] instanceof WildcardType) {
                        final Type[] lower = ((WildcardType)(types[0])).getLowerBounds();
                        final Type[] upper = ((WildcardType)(types[0])).getUpperBounds();
                        if (lower.length == 1) {
                            if (lower[0] instanceof Class<?> &&
                                    Event.class.isAssignableFrom((Class<?>)lower[0])) {
                                eventClass = (Class<?>)(lower[0]);
                            }
                        } else {
                            if (upper.length == 1 && upper[0] instanceof Class<?> && Event.class.isAssignableFrom((Class<?>)upper[0])) {
                                eventClass = (Class<?>)(upper[0]);
                            }
                        }
                    }
                }
            }
        }
        if (sofar == null) {
            return eventClass;
        }
        // The wider of the two classes wins when one is a subclass of the other, e.g. MouseEvent
        // with InputEvent gives InputEvent. Otherwise the common superclass bounded by Event is
        // used, or Event itself.
        if (sofar.isAssignableFrom(eventClass)) {
            return sofar;
        }
        if (eventClass.isAssignableFrom(sofar)) {
            return eventClass;
        }
        final Class<?> common = Utils.getCommonSuperClass(sofar, eventClass, Event.class);
        assert (common == null || Event.class.isAssignableFrom(common));
        if (common != null) return common;
        return Event.class;
    }

    public String generateSkeleton() {
        assert(project != null) : "Need project to generate skeleton";
        final String JINDENT = "    ";

        final XmlContext context = fillContext();

        final Map<String, List<Object>> fxids = Collections.unmodifiableMap(context.getFxIdMap());

        final Set<String> imports = new TreeSet<String>();
        final StringBuilder variables = new StringBuilder();

        final Set<String> ids = new TreeSet<String>(fxids.keySet());

        final StringBuilder asserts = new StringBuilder();

        // Sorted ids make the generated fields and asserts come out in a stable order. Ids shared
        // by several objects, invalid as Java identifiers, or whose class has no dictionary
        // definition get a warning or a log line instead of a field.
        for (String key : ids) {
            final List<Object> value = fxids.get(key);
            if (value.isEmpty()) continue;
            if (value.size() > 1) {
                variables.append(JINDENT).append("// WARNING: fx:id=\"").append(key)
                        .append("\" cannot be injected: several objects share the same fx:id;\n\n");
                continue;
            }
            if (!Utils.isValidFxmlId(key)) {
                variables.append(JINDENT).append("// WARNING: fx:id=\"").append(key)
                        .append("\" cannot be injected: it is not a valid Java Identifier;\n\n");
                continue;
            }
            final Object obj = value.get(0);

            final Class<? extends Object> type = obj.getClass();
            if (ComponentDictionary.lookupDefinition(type, false) == null) {
                Utils.println("Class '" + type.getSimpleName()+"' has no definition: skipping fx:id=\""+key+"\"");
                continue;
            }
            addImportsFor(imports, FXML.class, type);

            variables.append(JINDENT).append("@FXML").append(" // ")
                    .append(" fx:id=\"").append(key).append("\"\n");
            variables.append(JINDENT).append("private ")
                    .append(type.getSimpleName());
            // Each type parameter becomes a wildcard, e.g. a class with one parameter is declared
            // as "ListView<?>".
            final TypeVariable<? extends Class<?>>[] parameters = type.getTypeParameters();
            if (parameters.length > 0) {
                variables.append("<");
                String sep = ""; // no separator before first type param
                for (TypeVariable<?> t : parameters) {
                    variables.append(sep).append("?"); sep = ", ";
                }
                variables.append(">");
            }
            variables.append(" ").append(key).append("; // Value injected by FXMLLoader\n\n");

            asserts.append(JINDENT).append(JINDENT)
                    .append("assert ").append(key).append(" != null : ")
                    .append("\"fx:id=\\\"").append(key).append("\\\" was not injected: check your FXML file ")
                    .append("'").append(project.isUntitledProject() ? project.getProjectName() : project.getProjectFxmlFile().getName()).append("'.\";\n");
        }
        final Class<?> initializeClass = Initializable.class;
        addImportsFor(imports, initializeClass, URL.class, ResourceBundle.class);

        final StringBuilder handlerCode = new StringBuilder();

        final Map<String, Set<TargetPropertyValue>> handlers =
                Collections.unmodifiableMap(context.handlers);

        final TreeSet<String> handlerNames = new TreeSet<String>(handlers.keySet());
        for (String name : handlerNames) {
            // Only "#name" references produce a controller method. Names starting with "##" are
            // skipped.
            if (name.startsWith("#") && !name.startsWith("##")) {
                final String methodName = name.substring(1);
                if (!Utils.isValidFxmlId(methodName)) {
                    handlerCode.append(JINDENT).append("// WARNING: cannot create handler for '")
                            .append(name).append("': not a valid method name\n\n");
                    continue;
                }
                final TreeSet<String> comments = new TreeSet<String>();
                Class<?> eventClass = null;
                for (TargetPropertyValue tpv : handlers.get(name)) {
                    comments.add(describeHandler(tpv));
                    // A handler bound to something other than a Prop takes the generic Event
                    // parameter.
                    if (!tpv.getProperty().isProp()) {
                        eventClass = Event.class;
                    } else {
                        eventClass = commonEventClass(eventClass, tpv.getProperty().getProp().getType());
                    }
                }
                for (String s : comments) handlerCode.append(JINDENT).append(s);
                handlerCode.append(JINDENT).append("public void ").append(methodName).append("(")
                        .append(eventClass.getSimpleName()).append(" event) {\n");
                handlerCode.append(JINDENT).append(JINDENT).append("// handle the event here\n");
                handlerCode.append(JINDENT).append("}\n\n");

                addImportsFor(imports, eventClass);
            }
        }

        final StringBuilder controller = new StringBuilder();

        String controllerName = project.getScreenData().getControllerClass();
        if (controllerName == null || controllerName.isEmpty()) {
            controllerName = "PleaseProvideControllerClassName";
        }
        // A '$' marks a nested class. Such a class gets no package line and is declared static.
        // For example, "a.b.Outer$Inner" yields "public static class Inner", and "a.b.MyCtl"
        // yields package "a.b" and class "MyCtl".
        String simpleName = controllerName.replace("$", ".");
        int dot = simpleName.lastIndexOf('.');
        if (dot > -1) {
            simpleName = simpleName.substring(dot+1);
        }

        controller.append("/**\n");
        controller.append(" * ").append(format("menu.view.sample.controller.skeleton.header.line1", project.getProjectName())).append("\n");
        controller.append(" * ").append(format("menu.view.sample.controller.skeleton.header.line2")).append("\n");
        controller.append(" **/\n\n");
        if (!controllerName.contains("$")) {
            int lastdot = controllerName.lastIndexOf('.');
            // lastdot > 0 so a name with no package, or one starting with '.', gets no package
            // line.
            if (lastdot > 0) {
                controller.append("package ").append(controllerName.substring(0,lastdot)).append(";\n\n");
            }
        }
        for (String imp : imports) {
            controller.append(imp);
        }
        controller.append("\n\n");
        controller.append("public ");
        if (controllerName.contains("$")) {
            controller.append("static ");
        }
        controller.append("class ").append(simpleName).append('\n')
                .append(JINDENT).append("implements ").append(initializeClass.getSimpleName())
                .append(" {\n\n");
        controller.append(variables);

        controller.append("\n");

        controller.append(handlerCode.toString());

        controller.append(JINDENT).append("@Override // This method is called by the FXMLLoader when initialization is complete\n")
                .append(JINDENT).append("public void initialize(URL fxmlFileLocation, ResourceBundle resources) {\n")
                .append(asserts.toString())
                .append("\n")
                .append(JINDENT).append(JINDENT).append("// initialize your logic here: all @FXML variables will have been injected\n")
                .append("\n")
                .append(JINDENT).append("}\n\n");

        controller.append("}\n");
        return controller.toString();
    }

}
