/*
 * Builds a read-only report of one node's CSS state for a CSS analyzer. getCssState constructs a
 * NodeCssState, whose constructor walks every CssMetaData of the node and sorts each styleable
 * property by the StyleOrigin of its current value. CSS-set properties go into per-origin sets,
 * and other bean properties go into initialStyles. While it does this, every declaration met,
 * whether applied, not applied or looked up, is indexed into matchingRules by rule and selector.
 * PropertyState and CssStyle split the matching styles into applied, not applied and lookup
 * chains, so everything the report holds is fixed at construction.
 */
package com.oracle.javafx.authoring.css;

import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.persist.Prop;
import com.sun.javafx.scene.NodeHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javafx.beans.property.ReadOnlyProperty;
import javafx.css.CssMetaData;
import javafx.css.ParsedValue;
import javafx.css.Rule;
import javafx.css.Style;
import javafx.css.StyleOrigin;
import javafx.css.StyleableProperty;
import javafx.css.Stylesheet;
import javafx.scene.Node;

/**
 * Collects the CSS state of a node for the CSS analyzer: the rules that match it, and for each
 * styleable property where its value comes from (inline style, author or user agent stylesheet,
 * or the property itself) with the styles that were not applied.
 */
public final class CssContentMaker {

    private CssContentMaker() {
    }

    /**
     * The path argument is not used; the result depends only on the node's current CSS state, so
     * CSS must already have been applied for it to be current.
     */
    public static NodeCssState getCssState(ComponentPath path, Node node) {
        return new NodeCssState(node);
    }

    public static final class NodeCssState {

        /**
         * TreeSets ordered by PropertyState.compareTo, so entries come out sorted by CSS property
         * name, and a second state with an equal name would not be added.
         */
        private final Collection<CssPropertyState> inlineStyles = new TreeSet<>();
        private final Collection<CssPropertyState> authorStyles = new TreeSet<>();
        private final Collection<CssPropertyState> userAgentStyles = new TreeSet<>();
        private final Collection<PropertyState> initialStyles = new TreeSet<>();
        /**
         * Keyed by a two-element list of rule and selector, which compares element by element, so
         * one rule matched through two different selectors gives two entries. Insertion order is
         * kept, so rules appear in the order their declarations were first met.
         */
        private final Map<List<Object>, MatchingRule> matchingRules = new LinkedHashMap<>();

        @SuppressWarnings({"rawtypes", "unchecked"})
        NodeCssState(Node node) {
            for (CssMetaData meta : node.getCssMetaData()) {
                StyleableProperty<?> sp = meta.getStyleableProperty(node);
                if (sp == null) {
                    continue;
                }
                StyleOrigin origin = sp.getStyleOrigin();
                List<Style> styles = NodeHelper.getMatchingStyles(meta, node);
                // USER origin and a null origin, which means no style has set the value, both
                // count as not set by CSS.
                boolean byCss = origin == StyleOrigin.INLINE || origin == StyleOrigin.AUTHOR
                        || origin == StyleOrigin.USER_AGENT;
                if (byCss) {
                    // Passing byCss true makes the first matching style that declares this
                    // property the applied one.
                    CssPropertyState state = new CssPropertyState(meta.getProperty(), sp.getValue(), styles, true);
                    if (meta.getSubProperties() != null) {
                        for (Object sub : meta.getSubProperties()) {
                            String subProperty = ((CssMetaData) sub).getProperty();
                            CssPropertyState subState = new CssPropertyState(subProperty, null,
                                    NodeHelper.getMatchingStyles((CssMetaData) sub, node), true);
                            // a sub-property style of a lower origin than the shorthand's is overridden
                            if (subState.getStyle() != null && state.getStyle() != null
                                    && subState.getStyle().getOrigin().compareTo(state.getStyle().getOrigin()) < 0) {
                                // Rebuilt with byCss false, the sub-property has no applied style.
                                // It is therefore not listed under the shorthand, but its
                                // declarations are still indexed below as not applied.
                                subState = new CssPropertyState(subProperty, null,
                                        NodeHelper.getMatchingStyles((CssMetaData) sub, node), false);
                            }
                            if (subState.getStyle() != null) {
                                state.subProperties.add(subState);
                            }
                            // Runs for every sub-property, including those with no applied style,
                            // so their not-applied declarations still reach the matching rules.
                            addMatchingDeclarations(subState);
                        }
                    }
                    (origin == StyleOrigin.INLINE ? inlineStyles
                            : origin == StyleOrigin.AUTHOR ? authorStyles : userAgentStyles).add(state);
                    // The state's declarations are indexed after its sub-properties, so a Style
                    // already recorded through a sub-property keeps that first record.
                    addMatchingDeclarations(state);
                } else if (sp instanceof ReadOnlyProperty && ((ReadOnlyProperty) sp).getBean() != null) {
                    ReadOnlyProperty<?> property = (ReadOnlyProperty<?>) sp;
                    try {
                        // Prop.of throws IllegalArgumentException when the name is not a bean
                        // property of the bean, and that case is caught below.
                        Prop prop = Prop.of(property.getBean(), property.getName());
                        initialStyles.add(new BeanPropertyState(meta.getProperty(), sp.getValue(), styles, prop));
                    } catch (IllegalArgumentException ex) {
                        // not a bean property of its owner: not listed
                    }
                }
                // With byCss false every declaring style becomes not applied, because the value in
                // effect did not come from any of them.
                if (!byCss) {
                    // the matching rules still show the styles the property value overrides
                    addMatchingDeclarations(new CssPropertyState(meta.getProperty(), sp.getValue(), styles, false));
                }
            }
        }

        /**
         * The applied style is indexed before the not-applied ones; addMatchingDeclaration keeps
         * only the first record of a Style, so the applied flag wins for a Style seen both ways.
         */
        private void addMatchingDeclarations(CssPropertyState state) {
            if (state.getStyle() != null) {
                addMatchingDeclaration(state, state.getStyle(), true, false);
            }
            for (CssPropertyState.CssStyle style : state.getNotAppliedStyles()) {
                addMatchingDeclaration(state, style, false, false);
            }
        }

        private void addMatchingDeclaration(CssPropertyState state, CssPropertyState.CssStyle style,
                boolean applied, boolean lookup) {
            List<Object> key = Arrays.<Object>asList(style.getCssRule(), style.getSelector());
            MatchingRule rule = matchingRules.get(key);
            if (rule == null) {
                rule = new MatchingRule(style.getSelector(), style.getCssRule());
                matchingRules.put(key, rule);
            }
            // The first record for a Style is kept. For example, a declaration reached first as a
            // lookup of one property stays marked as a lookup even if it later appears as another
            // property's own style.
            if (!rule.declarations.containsKey(style.style)) {
                rule.declarations.put(style.style, new MatchingDeclaration(state, style, applied, lookup));
            }
            // Lookup styles inherit the applied flag of the style that refers to them. Recursion
            // ends because lookup chains are at most MAX_LOOKUP_DEPTH deep.
            for (CssPropertyState.CssStyle lookupStyle : style.getLookupChain()) {
                addMatchingDeclaration(state, lookupStyle, applied, true);
            }
        }

        public List<MatchingRule> getMatchingRules() {
            // Returns a copy, so callers cannot change the index; the per-origin getters below
            // return the live sets.
            return new ArrayList<>(matchingRules.values());
        }

        public Collection<CssPropertyState> getInlineStyles() {
            return inlineStyles;
        }

        public Collection<CssPropertyState> getAuthorStyles() {
            return authorStyles;
        }

        public Collection<CssPropertyState> getUserAgentStyles() {
            return userAgentStyles;
        }

        /**
         * The properties whose value comes not from CSS but from the property itself.
         */
        public Collection<PropertyState> getInitialStyles() {
            return initialStyles;
        }

        /**
         * A rule matching the node, by the selector that matches, with the declarations that
         * concern the node's properties.
         */
        public static final class MatchingRule {
            private final String selector;
            private final Rule rule;
            /**
             * Keyed by Style object, so the same declaration reached through several properties or
             * lookups is listed once.
             */
            private final Map<Style, MatchingDeclaration> declarations = new LinkedHashMap<>();

            MatchingRule(String selector, Rule rule) {
                this.selector = selector;
                this.rule = rule;
            }

            public String getSelector() {
                return selector;
            }

            public Rule getRule() {
                return rule;
            }

            public List<MatchingDeclaration> getDeclarations() {
                return new ArrayList<>(declarations.values());
            }
        }

        public static final class MatchingDeclaration {
            private final CssPropertyState prop;
            private final CssPropertyState.CssStyle style;
            private final boolean applied;
            private final boolean lookup;

            MatchingDeclaration(CssPropertyState prop, CssPropertyState.CssStyle style, boolean applied, boolean lookup) {
                this.prop = prop;
                this.style = style;
                this.applied = applied;
                this.lookup = lookup;
            }

            public CssPropertyState getProp() {
                return prop;
            }

            public CssPropertyState.CssStyle getStyle() {
                return style;
            }

            public boolean isApplied() {
                return applied;
            }

            /**
             * Whether the declaration defines a looked-up value the property's value uses.
             */
            public boolean isLookup() {
                return lookup;
            }
        }
    }

    /**
     * A styleable property (or a sub-property of a shorthand) and where its value comes from;
     * ordered by CSS property name.
     */
    public abstract static class PropertyState implements Comparable<PropertyState> {
        private final String cssProperty;
        private final Object fxValue;
        final List<PropertyState> subProperties = new ArrayList<>();
        final CssPropertyState.CssStyle applied;
        private final List<CssPropertyState.CssStyle> notApplied = new ArrayList<>();

        /**
         * The styles declaring the property (highest priority first) give the applied one, when
         * CSS sets the value, and the not applied ones; the other styles resolve looked-up values.
         */
        PropertyState(String cssProperty, Object fxValue, List<Style> styles, boolean byCss) {
            // The styles arrive in priority order, highest first. Only those whose declared
            // property name equals cssProperty are sorted into applied and not applied. The whole
            // list is also passed to each CssStyle so lookups can be resolved against any matching
            // style.
            this.cssProperty = cssProperty;
            CssPropertyState.CssStyle first = null;
            for (Style style : styles) {
                if (style.getDeclaration().getProperty().equals(cssProperty)) {
                    CssPropertyState.CssStyle cssStyle = new CssPropertyState.CssStyle(style, styles, 0);
                    // When byCss is false, first stays null and every declaring style goes to
                    // notApplied, so applied is null.
                    if (first == null && byCss) {
                        first = cssStyle;
                    } else {
                        notApplied.add(cssStyle);
                    }
                }
            }
            this.applied = first;
            // Sub-properties are built with a null value, so their value is derived from the
            // applied declaration. With no applied style the value stays null.
            this.fxValue = fxValue == null && first != null ? CssValueConverter.convert(first.getParsedValue()) : fxValue;
        }

        public String getCssProperty() {
            return cssProperty;
        }

        public String getCssValue() {
            // Without an applied style the FX value is formatted; otherwise the declaration's
            // parsed value is rendered in its rule's context.
            return applied == null ? CssValueConverter.format(fxValue)
                    : CssValueConverter.toCssString(cssProperty, applied.getCssRule(), applied.getParsedValue());
        }

        public Object getFxValue() {
            return fxValue;
        }

        public List<PropertyState> getSubProperties() {
            return subProperties;
        }

        public Collection<CssPropertyState.CssStyle> getNotAppliedStyles() {
            return notApplied;
        }

        @Override
        public int compareTo(PropertyState o) {
            // Orders by name only, so two states for the same property compare equal; this is what
            // the TreeSets rely on.
            return cssProperty.compareTo(o.cssProperty);
        }
    }

    /**
     * A property whose value CSS sets.
     */
    public static final class CssPropertyState extends PropertyState {

        CssPropertyState(String cssProperty, Object fxValue, List<Style> styles, boolean byCss) {
            super(cssProperty, fxValue, styles, byCss);
        }

        /**
         * The style that sets the value; null for a shorthand set only through its
         * sub-properties.
         */
        public CssStyle getStyle() {
            return applied;
        }

        /**
         * One declaration of a matching rule (or of an inline style).
         */
        public static final class CssStyle {
            /**
             * Bounds lookup recursion, so a cycle such as -a: -b and -b: -a ends after ten levels
             * instead of overflowing the stack.
             */
            private static final int MAX_LOOKUP_DEPTH = 10;
            final Style style;
            private final List<CssStyle> lookupChain = new ArrayList<>();

            /**
             * The lookup chain holds the styles, among the matching ones, that define the
             * looked-up values of this style.
             */
            CssStyle(Style style, List<Style> matching, int depth) {
                this.style = style;
                // Lookups are resolved only for values that report them. The depth test comes
                // first, so a style at depth 10 gets an empty chain even if it refers to lookups.
                if (depth < MAX_LOOKUP_DEPTH && getParsedValue().isContainsLookups()) {
                    List<String> names = new ArrayList<>();
                    collectLookups(getParsedValue(), names);
                    for (String name : names) {
                        for (Style s : matching) {
                            // The first match is taken, which is the highest-priority style
                            // defining that name. For example, a value of -my-color with
                            // "-my-color: red" among the matching styles adds that style at depth
                            // + 1. A name that no matching style defines adds nothing.
                            if (s.getDeclaration().getProperty().equals(name)) {
                                lookupChain.add(new CssStyle(s, matching, depth + 1));
                                break;
                            }
                        }
                    }
                }
            }

            private static void collectLookups(Object value, List<String> names) {
                if (value instanceof ParsedValue) {
                    ParsedValue<?, ?> pv = (ParsedValue<?, ?>) value;
                    // A lookup whose value is not a String is walked like any other value, so
                    // names nested inside it are still collected.
                    if (pv.isLookup() && pv.getValue() instanceof String) {
                        names.add((String) pv.getValue());
                    } else {
                        collectLookups(pv.getValue(), names);
                    }
                } else if (value instanceof Object[]) {
                    for (Object v : (Object[]) value) {
                        collectLookups(v, names);
                    }
                }
            }

            public StyleOrigin getOrigin() {
                return getCssRule().getOrigin();
            }

            public String getSelector() {
                return style.getSelector().toString();
            }

            public String getCssProperty() {
                return style.getDeclaration().getProperty();
            }

            public Rule getCssRule() {
                return style.getDeclaration().getRule();
            }

            public ParsedValue<?, ?> getParsedValue() {
                return style.getDeclaration().getParsedValue();
            }

            /**
             * The stylesheet of the style, or null for an inline style.
             */
            public URL getUrl() {
                Stylesheet stylesheet = getCssRule().getStylesheet();
                try {
                    // A stylesheet URL that is not a well-formed URL also gives null, the same as
                    // an inline style.
                    return stylesheet == null || stylesheet.getUrl() == null ? null : new URL(stylesheet.getUrl());
                } catch (MalformedURLException ex) {
                    return null;
                }
            }

            public List<CssStyle> getLookupChain() {
                // Read-only view, so callers cannot change a chain fixed at construction.
                return Collections.unmodifiableList(lookupChain);
            }
        }
    }

    /**
     * A property whose value is not set by CSS but by the bean property.
     */
    public static final class BeanPropertyState extends PropertyState {
        private final Prop prop;

        BeanPropertyState(String cssProperty, Object fxValue, List<Style> styles, Prop prop) {
            // byCss is false, so there is never an applied style: every declaring style is listed
            // as not applied, and getCssValue formats the bean's value.
            super(cssProperty, fxValue, styles, false);
            this.prop = prop;
        }

        public Prop getProp() {
            return prop;
        }
    }
}
