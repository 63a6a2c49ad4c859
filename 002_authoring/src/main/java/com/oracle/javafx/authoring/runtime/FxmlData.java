/*
 * Holds the design-time FXML metadata of one object: its fx:id as an observable string, an
 * optional factory source for fx:factory or fx:constant, an optional Source whose subclass says
 * what kind of source string it carries, header comments, and a flag for literals written as
 * elements. Instances are built only by the static factories, which read an attribute map keyed by
 * fx-qualified names. makeIfNeeded returns null unless the map holds a recognized fx key. The
 * source getters each test the subclass and return null for any other kind, so at most one of them
 * is non-null.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.persist.SaveFxml;
import com.oracle.javafx.authoring.util.SetBuilder;
import com.oracle.javafx.authoring.util.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.paint.Color;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.RadialGradient;

/**
 * Model of various design-time properties of an FXML file.
 * <p>
 * This properties are {@code fx:id}, {@code fx:constant}, {@code fx:factory}, {@code fx:source} and
 * {@code fx:type}.
 */
public final class FxmlData {

    /**
     * Given a simple fx-qualified attribute name, returns a fully fx-qualified name (adding
     * {@code fx:} prefix). I.e., {@code qualified("attr") ~ fx:attr}.
     */
    public static String qualified(String attr) {
        // Example: qualified("id") gives "fx:id". Nothing is checked, so an already-qualified name
        // gets a second prefix.
        return FX_QUALIFIED_PREFIX + attr;
    }

    public final static String FX_QUALIFIED_PREFIX = "fx:";
    /**
     * The fx attribute names whose presence makes makeIfNeeded build an FxmlData; other keys alone
     * yield null.
     */
    private final static Set<String> FXML_KEYS =
            SetBuilder.<String> make().add(qualified("constant")).add(qualified("factory")).add(
                    qualified("id")).add(qualified("source")).add(qualified("type"))
                    .buildUnmodifiable();

    /**
     * Tagged source string. The subclass, not the string, decides which getter on FxmlData returns
     * it.
     */
    public abstract static class Source {

        public final String source;

        private Source(String source) {
            this.source = source;
        }

        /**
         * Looks up fx:source first, then fx:type, and only accepts values that are already Source
         * objects; a plain String under either key is ignored. Example: a map with fx:type mapped
         * to an FxRootSource for "X" returns that FxRootSource.
         */
        static Source get(Map<String, ?> map) {
            Object x = map.get(qualified("source"));
            if (x instanceof Source)
                return (Source)x;

            x = map.get(qualified("type"));
            if (x instanceof Source)
                return (Source)x;

            return null;
        }
    }

    public final static class IncludeSource extends Source {

        private IncludeSource(String source) {
            super(source);
        }

        public static IncludeSource make(String source) {
            return new IncludeSource(source);
        }

    }

    public final static class CopySource extends Source {

        private CopySource(String source) {
            super(source);
        }

        public static CopySource make(String source) {
            return new CopySource(source);
        }
    }

    public final static class InputSource extends Source {

        private InputSource(String source) {
            super(source);
        }

        public static InputSource make(String source) {
            return new InputSource(source);
        }
    }

    public final static class FxRootSource extends Source {

        private FxRootSource(String type) {
            super(type);
        }

        public static FxRootSource make(String source) {
            return new FxRootSource(source);
        }
    }

    /**
     * Written through the wrapper; outside code only sees the read-only view from fxIdProperty().
     */
    private ReadOnlyStringWrapper fxIdProperty = new ReadOnlyStringWrapper();

    /**
     * Names a static member of type used to produce the object. The subclass records whether that
     * member is a factory method or a constant field.
     */
    public abstract static class FactorySource {

        private final String fieldOrMethod;
        private final Class<?> type;

        private FactorySource(Class<?> type, String fieldOrMethod) {
            this.fieldOrMethod = fieldOrMethod;
            this.type = type;
        }

        public String getName() {
            return fieldOrMethod;
        }

        public Class<?> getType() {
            return type;
        }

        public abstract String getAttributeName();

        /**
         * At most one of the two attributes may be set, and a type is needed when either is. If
         * both were present, the factory attribute would win. Returns null when neither is
         * present. The values are cast to String, so a non-String value fails with
         * ClassCastException.
         */
        private static FactorySource make(Class<?> type, Map<String, ?> map) {

            String fxConstant = (String)map.get(SaveFxml.FX_CONSTANT);
            String fxFactory = (String)map.get(SaveFxml.FX_FACTORY);
            assert fxFactory == null || fxConstant == null;
            assert (fxFactory == null && fxConstant == null) || type != null;

            if (fxFactory != null) {
                return new FactoryMethod(type, fxFactory);
            } else if (fxConstant != null) {
                return new ConstantField(type, fxConstant);
            }
            return null;
        }
    }

    public static final class FactoryMethod extends FactorySource {

        private FactoryMethod(Class<?> type, String fieldOrMethod) {
            super(type, fieldOrMethod);
        }

        @Override
        public String getAttributeName() {
            return SaveFxml.FX_FACTORY;
        }
    }

    public static final class ConstantField extends FactorySource {

        private ConstantField(Class<?> type, String fieldOrMethod) {
            super(type, fieldOrMethod);
        }

        @Override
        public String getAttributeName() {
            return SaveFxml.FX_CONSTANT;
        }
    }

    /**
     * Gathers fx:id, the factory source and the Source from the same map; each one is null when
     * its key is absent.
     */
    private static FxmlData make(Class<?> type, Object obj, Map<String, ?> map) {
        String fxId = (String)map.get(qualified("id"));

        FactorySource fxFactory = FactorySource.make(type, map);

        Source source = Source.get(map);

        return new FxmlData(obj, fxId, fxFactory, source);
    }

    /**
     * The empty map makes every field null, giving a blank record that setFxId or addHeaderComment
     * can fill later.
     */
    static FxmlData make(Object obj) {
        return make(null, obj, Collections.<String, Object> emptyMap());
    }

    /**
     * An empty map returns at once; otherwise one recognized key is enough. Example: a map holding
     * only "fx:id" builds data, while a map holding only a non-fx key returns null.
     */
    static FxmlData makeIfNeeded(Class<?> type, Object obj, Map<String, ?> map) {
        if (map.isEmpty()) {
            return null;
        }
        boolean needed = false;
        for (String s : map.keySet()) {
            if (FXML_KEYS.contains(s)) {
                needed = true;
                break;
            }
        }
        return (needed) ? make(type, obj, map) : null;
    }

    /**
     * Unlike makeIfNeeded, this always builds an instance, even from an empty map, and marks the
     * gradient to be written as an element.
     */
    static FxmlData makeForLiteral(Class<?> type, Object obj, Map<String, ?> map) {
        assert obj instanceof LinearGradient || obj instanceof RadialGradient;
        assert obj instanceof Paint && !(obj instanceof Color);

        FxmlData data = make(type, obj, map);
        data.literalAsElement = true;

        return data;
    }

    public final Source source;
    public final FactorySource fxFactory;

    /**
     * Starts as the shared immutable empty list; addHeaderComment swaps in larger lists as
     * comments arrive.
     */
    private List<String> headerComments = Collections.emptyList();

    /**
     * Set only by makeForLiteral.
     */
    private boolean literalAsElement = false;

    private FxmlData(Object obj, String fxId, FactorySource fxFactory, Source source) {
        this.fxFactory = fxFactory;
        this.fxIdProperty.set(fxId);
        this.source = source;
    }

    /**
     * Only an IncludeSource counts here; a copy, input or fx:root source gives null.
     */
    public String getSource() {
        return source instanceof IncludeSource ? source.source : null;
    }

    public String getCopySourceId() {
        return source instanceof CopySource ? source.source : null;
    }

    public String getInputSource() {
        return source instanceof InputSource ? source.source : null;
    }

    public String getFxRootType() {
        return source instanceof FxRootSource ? source.source : null;
    }

    public boolean isLiteralAsElement() {
        return literalAsElement;
    }

    public String getFxId() {
        return fxIdProperty.get();
    }

    void setFxId(String id) {
        fxIdProperty.set(id);
    }

    /**
     * Add a header comment to this object's model
     */
    public void addHeaderComment(String comment) {
        // The list grows in three steps: the first comment makes a singleton list; the second
        // builds a list of both comments through Utils.newList; later comments are added to that
        // list in place. Example: adding a, b, c goes from [] to [a] to [a, b] to [a, b, c]. The
        // third step depends on the list from Utils.newList accepting add.
        if (headerComments.isEmpty()) {
            headerComments = Collections.singletonList(comment);
        } else if (headerComments.size() == 1) {
            headerComments = Utils.newList(headerComments.get(0), comment);
        } else {
            headerComments.add(comment);
        }
    }

    /**
     * The property representing the target node's design-time id
     */
    public ReadOnlyStringProperty fxIdProperty() {
        return fxIdProperty.getReadOnlyProperty();
    }

    /**
     * The header comments of this object's model
     */
    public List<String> getHeaderComments() {
        // Returns the stored list itself, not a copy.
        return headerComments;
    }
}
