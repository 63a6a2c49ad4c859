/*
 * Shows a CSS analysis of one scene node: which styleable nodes its skin contains, and which
 * styles, rules and inline declarations reach the node chosen among them. A project selection
 * change, a model transaction or a mouse pick in the stage view resets the content, and rebuilds
 * are deferred through Utils.doNextFrame. Building the content fills styleableNodesTree, whose
 * root is the component's node and whose children are skin descendants that carry style classes.
 * Selecting a row in that tree rebuilds the selector text and stores a fresh NodeCssState in
 * cssStateProperty, whose listener refills the Computed Styles, Matched CSS Rules and Inline Style
 * tabs. The enabled flag gates every listener, and rows keep copyable CSS text in their properties
 * map for the context menu copy actions.
 */
package com.oracle.javafx.authoring.panels;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.controls.LabelValuePane;
import com.oracle.javafx.authoring.css.CssContentMaker;
import com.oracle.javafx.authoring.css.CssContentMaker.BeanPropertyState;
import com.oracle.javafx.authoring.css.CssContentMaker.CssPropertyState;
import com.oracle.javafx.authoring.css.CssContentMaker.CssPropertyState.CssStyle;
import com.oracle.javafx.authoring.css.CssContentMaker.NodeCssState;
import com.oracle.javafx.authoring.css.CssContentMaker.PropertyState;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.css.CssValueConverter;
import com.oracle.javafx.authoring.css.CssValuePresenterFactory;
import com.oracle.javafx.authoring.css.CssValuePresenterFactory.CssValuePresenter;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.internal.AreaPanel;
import com.oracle.javafx.authoring.library.NodeIcons;
import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.model.transactions.AbstractAction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;
import javafx.css.ParsedValue;
import javafx.css.Rule;
import javafx.css.StyleOrigin;

import java.lang.reflect.Array;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.Skin;
import javafx.scene.control.Skinnable;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.WindowEvent;

/**
 * Laid out as a VBox with a header bar above a split pane; the left side holds the skin tree and
 * the right side holds the read-only selector field above the three tabs.
 */
public class CssInfoPanel extends VBox {

    /**
     * Maps a mouse position in the stage view to a node and shows its CSS. A Skin result is
     * replaced by its skinnable, the content is rebuilt for the picked component path, and the
     * picked node's row is then selected in the skin tree.
     */
    public void cssPicking(MouseEvent e) {
        Node node = frame.getStageView().getBackstagePane().pickInContent(e.getSceneX(), e.getSceneY());

        if (node == null) {
            return;
        }

        // Picking can land on a Skin object, and the CSS belongs to the control that owns it, so
        // the skinnable is used when it is a Node.
        if (node instanceof Skin) {
            Skin skin = (Skin)node;
            if (skin.getSkinnable() instanceof Node) {
                node = (Node)skin.getSkinnable();
            }
        }

        ComponentPath path = frame.getStageView().pickAtNode(node, e.getSceneX(), e.getSceneY());
        // This compares by identity, so a path object that is equal but distinct still triggers a
        // rebuild of the whole content.
        if (path != currentComponentPath) {
            currentComponentPath = path;
            setCSSContent(path.getTargetChild());
        }

        // We select styleableNodesTree
        TreeItem<SkinStructure> root = styleableNodesTree.getRoot();
        TreeItem<SkinStructure> item = lookupTreeItem(root, node);
        if (item != null) {
            // The node was just picked by the user, so flashing it again from the selection
            // listener is suppressed; the finally block restores flash even if select throws.
            flash = false;
            try {
                styleableNodesTree.getSelectionModel().select(item);
            } finally {
                flash = true;
            }
        }

    }

    /**
     * Pre-order depth-first search that returns the first item whose node is the same instance
     * (==) as the given one, or null when no item in the subtree holds it. For example, with root
     * A and children B and C, a search for C checks A, then all of B's subtree, then C.
     */
    private TreeItem<SkinStructure> lookupTreeItem(TreeItem<SkinStructure> item, Node node) {
        TreeItem<SkinStructure> ret = null;
        if (item.getValue().node != node) {
            for (TreeItem<SkinStructure> child: item.getChildren()) {
                ret = lookupTreeItem(child, node);
                if (ret != null) {
                    break;
                }
            }
        } else {
            ret = item;
        }
        return ret;
    }


    /**
     * Tree value wrapping one node. The default tree cell shows its toString, for example "Button[
     * .button:hover]" for a Button whose last style class is "button" and whose reported
     * pseudo-state is hover.
     */
    class SkinStructure {
        Node node;

        @Override
        public String toString() {
            return getFirstStandardClassName(node.getClass()) + "[ " + localSelector(node) + "]";
        }
    }

    /**
     * Climbs the superclass chain and returns the simple name of the first class whose fully
     * qualified name starts with "javafx". A subclass of javafx.scene.control.Button therefore
     * gives "Button". For any Node subclass the chain reaches javafx.scene.Node, so the full-name
     * fallback is only reached for non-JavaFX hierarchies.
     */
    private static String getFirstStandardClassName(Class<?> type) {
        Class<?> clazz = type;
        while (clazz != null) {
            if (clazz.getName().startsWith("javafx")) {
                return clazz.getSimpleName();
            }
            clazz = clazz.getSuperclass();
        }
        return type.getName();
    }

    /**
     * Compares the project's current selection against the snapshot taken at the last rebuild.
     */
    private boolean isSameSelection() {
        return frame.getProject().getSelection().isSameSelection(lastSelection);
    }

    /**
     * Records the selection snapshot and takes the first selected path as the component path, or
     * null when nothing is selected, before scheduling the rebuild.
     */
    private void rebuildPane(Project project) {
        lastSelection = project.getSelection().getSelectionPaths();
        currentComponentPath = frame.getProject().getSelection().getSelectionPaths().length > 0
                ? frame.getProject().getSelection().getSelectionPaths()[0] : null;
        rebuildContent();
    }

    public void refresh() {
        rebuildContent();
    }

    /**
     * The rebuild runs later through Utils.doNextFrame rather than inside the caller's event. Any
     * Throwable is caught and printed so a failed rebuild does not escape the runnable. The
     * selection snapshot is re-read when the runnable runs.
     */
    private void rebuildContent() {
        Utils.doNextFrame(new Runnable() {

            @Override
            public void run() {
                try {
                    lastSelection = frame.getProject().getSelection().getSelectionPaths();

                    setCSSContent();
                } catch (Throwable ex) {
                    Utils.println("Unexpected Exception ", ex);
                }
            }
        });
    }

    /**
     * Moves both the selection-revision listener and the transaction listener from the old project
     * to the new one. The old project is null on the first call from the constructor.
     */
    private void initProject(Project oldProject, Project newProject) {
        if (oldProject != null) {
            oldProject.getSelection().revisionProperty().removeListener(projectListener);
            oldProject.getTransactionManager().removeObjectListener(transactionListener);
        }
        newProject.getSelection().revisionProperty().addListener(projectListener);
        newProject.getTransactionManager().addObjectListener(transactionListener);
    }
    /**
     * Selection snapshot used by isSameSelection to skip rebuilds when the revision changes
     * without changing which paths are selected.
     */
    private ComponentPath[] lastSelection = null;

    /**
     * Fires on every selection revision, but rebuilds only when the panel is enabled and the
     * selected paths actually differ from the snapshot.
     */
    private final InvalidationListener projectListener = new InvalidationListener() {

        @Override
        public void invalidated(Observable valueProperty) {
            if (!isSameSelection() && enabled) {
                rebuildPane(frame.getProject());
            }
        }

    };
    /**
     * Any recorded model change refreshes the content while enabled. The two unknown-change
     * callbacks intentionally do nothing.
     */
    private final ObjectListener transactionListener = new ObjectListener() {
        @Override
        public void change(AbstractAction action, ActionType actionType, Object obj, Prop prop, Element actor) {
            if (enabled) {
                CssInfoPanel.this.refresh();
            }
        }

        @Override
        public void unknownChangesStarting(Project aProject) {
        }

        @Override
        public void unknownChanges(Project aProject) {
        }
    };
    /**
     * Displays the descendant selector built by updateSelector. The same text is used as the
     * selector when "Copy as CSS Rule" wraps loose declarations.
     */
    private final TextField selectorField = new TextField();
    /**
     * The object whose node is being inspected. setCSSContent sets it to the selected component,
     * and the skin-tree listener replaces it with the chosen skin sub-node.
     */
    private Object selectedComponent;
    /**
     * Passed to CssContentMaker.getCssState together with the node, so it must describe the
     * component the node belongs to.
     */
    private ComponentPath currentComponentPath;
    // User should be able to unselect this option.
    private boolean defaultValues;
    /**
     * The root holds the component's own node, and the children are skin descendants that have
     * style classes, nested under their nearest such ancestor.
     */
    private final TreeView<SkinStructure> styleableNodesTree = new TreeView<SkinStructure>();
    private final TreeView<Node> computedStyleTree = new TreeView<Node>();
    private final TreeView<Node> stylesTree = new TreeView<Node>();
    /**
     * Receives one small TreeView per matched rule, or a "None" label when no rule is shown.
     */
    private final VBox matchingRulesBox = new VBox();
    private final VBox leftContent = new VBox();
    private final VBox computedStylesVBox = new VBox(5);
    private final HBox header = new HBox();
    /**
     * Its state is copied into defaultValues. When checked, the computed tab also lists properties
     * whose value is the built-in initial value.
     */
    private final CheckBox initial = createCB("Show properties with built-in value");
    private final LabelValuePane labelValuePane;
    private final SplitPane mainSplit = new SplitPane();
    private final TabPane rightTab = new TabPane();
    private final Tab computedStyles = new Tab("Computed Styles");
    private final Tab styles = new Tab("Inline Style");
    private final Tab matchedRules = new Tab("Matched CSS Rules");
    /**
     * Starts false, so every listener is inert until setEnabled(true) is called.
     */
    private boolean enabled;

    /**
     * The frame field is assigned first because the listeners registered below read it.
     */
    public CssInfoPanel(Frame theFrame) {
        setPrefHeight(200);
        this.frame = theFrame;

        getStylesheets().addAll(
                CssUtils.THEME_CSS,
                CssUtils.CSS_VIEWER_CSS);
        CssUtils.workaroundForRT23223(this);
        getStyleClass().add("css-panel"); //$NON-NLS-1$
        // Listeners are moved to the new project even while disabled, so they are in place when
        // the panel is enabled. The content is rebuilt only when enabled.
        this.frame.projectProperty().addListener(new ChangeListener<Project>() {

            @Override
            public void changed(ObservableValue<? extends Project> ov, Project old, Project newValue) {
                initProject(old, newValue);

                if (!enabled)
                    return;

                rebuildPane(newValue);
            }
        });

        setId("CssInfoPanel");
        labelValuePane = new LabelValuePane();

        labelValuePane.setPadding(false);
        // Each new NodeCssState refills all three tabs. A change listener on an object property is
        // not notified when the new value equals the old one, so setting an equal state leaves the
        // tabs as they are.
        cssStateProperty.addListener(new ChangeListener<CssContentMaker.NodeCssState>() {

            @Override
            public void changed(ObservableValue<? extends CssContentMaker.NodeCssState> ov, CssContentMaker.NodeCssState oldValue, CssContentMaker.NodeCssState newValue) {
                if (!enabled)
                    return;

                //should check if this is matching to node
                fillComputedStyleTree();
                fillStylesTree();
                fillMatchingRulesTrees();
            }
        });
        selectorField.setEditable(false);
        selectorField.setMinHeight(Double.NEGATIVE_INFINITY);
        selectorField.setFocusTraversable(false);
        selectorField.setId("CSS_SELECTOR_FIELD");
        // The listener is kept in a field because it is registered through a WeakChangeListener.
        // Without this strong reference it could be garbage collected and the header would stop
        // tracking the frame's title height.
        titleHeightListener = new ChangeListener<Number>() {

            @Override
            public void changed(ObservableValue<? extends Number> ov, Number t, Number t1) {
                header.setMaxHeight(t1.doubleValue());
                header.setMinHeight(t1.doubleValue());
            }
        };

        theFrame.titleHeightProperty().addListener(new WeakChangeListener<Number>(titleHeightListener));
        // Applies the current title height once, since the listener only reacts to later changes.
        header.setMaxHeight(theFrame.titleHeightProperty().doubleValue());
        header.setMinHeight(theFrame.titleHeightProperty().doubleValue());
        header.getStyleClass().addAll("header"); // NB nolsc
        header.setAlignment(Pos.CENTER_LEFT);
        final Label headerLabel = new Label("CSS Analyzer");
        headerLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(headerLabel, Priority.ALWAYS);
        
        header.getChildren().add(headerLabel);

        computedStyles.setClosable(false);
        matchedRules.setClosable(false);
        styles.setClosable(false);

        rightTab.getStyleClass().add("floating");
        rightTab.getTabs().addAll(computedStyles, matchedRules, styles);

        getChildren().setAll(header, mainSplit);

        leftContent.getStyleClass().add("left-panel");
        mainSplit.getItems().add(leftContent);

        final VBox rightContent = new VBox();
        rightContent.getStyleClass().add("right-panel");
        rightContent.getChildren().addAll(selectorField, rightTab);

        mainSplit.getItems().add(rightContent);

        // Gives the skin tree on the left 20% of the split width.
        mainSplit.setDividerPosition(0, 0.2);
        mainSplit.getStyleClass().addAll("JFX_SB_MainFrame_SplitPane"); // NB nosc;

        VBox.setVgrow(rightTab, Priority.ALWAYS);
        VBox.setVgrow(mainSplit, Priority.ALWAYS);
        getChildren().setAll(header, mainSplit);

        VBox.setVgrow(styleableNodesTree, Priority.ALWAYS);
        leftContent.getChildren().add(styleableNodesTree);
        // Row selection in the skin tree is what triggers selector building and CSS collection.
        styleableNodesTree.getSelectionModel().selectedItemProperty().addListener(selectionListener);

        initial.setSelected(defaultValues);
        // Only the computed tab depends on defaultValues, so only that tab is rebuilt when the box
        // is toggled.
        initial.selectedProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> valueProperty, Boolean oldValue, Boolean newValue) {
                defaultValues = newValue;
                fillComputedStyleTree();
            }
        });

        // The root item is a placeholder that gets replaced on each fill, so it is hidden and its
        // children appear as top-level rows.
        computedStyleTree.setShowRoot(false);
        attachContextMenu(computedStyleTree);
        computedStylesVBox.getChildren().add(initial);
        computedStylesVBox.getChildren().add(computedStyleTree);
        VBox.setMargin(initial, new Insets(5));
        VBox.setVgrow(computedStyleTree, Priority.ALWAYS);
        computedStyles.setContent(computedStylesVBox);
        attachContextMenu(stylesTree);

        stylesTree.setShowRoot(false);
        styles.setContent(stylesTree);

        // The rule trees are stacked in a VBox inside a scrollable panel, so many matched rules
        // can be scrolled through.
        Node content = AreaPanel.createScrollablePanel(matchingRulesBox);
        matchedRules.setContent(content);

        // Hooks the current project at construction. Until setEnabled(true) is called the
        // listeners do nothing.
        initProject(null, frame.getProject());

    }

    /**
     * Does nothing if the state is unchanged. Enabling registers the selection listener and
     * schedules a rebuild, so content that went stale while disabled is refreshed.
     */
    public void setEnabled(boolean enabled) {

        if(this.enabled == enabled)
            return;
        this.enabled = enabled;
        if (enabled) {
            frame.getProject().getSelection().revisionProperty().addListener(projectListener);
            rebuildContent();
        } else {
            frame.getProject().getSelection().revisionProperty().removeListener(projectListener);
        }
    }

    /**
     * Disables the panel and detaches the transaction listener from the current project.
     */
    public void close() {
        setEnabled(false);
        frame.getProject().getTransactionManager().removeObjectListener(transactionListener);

    }

    /**
     * Latest collected CSS state. It only ever receives non-null values from collectCss, and the
     * fill methods read it without a null check.
     */
    private ObjectProperty<NodeCssState> cssStateProperty = new SimpleObjectProperty<NodeCssState>();
    /**
     * Ignores cleared selections. For a row other than the root (index 0), it flashes the node in
     * the stage view only when that node belongs to the frame's scene and flashing is not
     * suppressed. It then rebuilds the selector and collects the CSS state.
     */
    private ChangeListener<TreeItem<SkinStructure>> selectionListener = new ChangeListener<TreeItem<SkinStructure>>() {

        @Override
        public void changed(ObservableValue<? extends TreeItem<SkinStructure>> ov, TreeItem<SkinStructure> oldvalue, TreeItem<SkinStructure> newValue) {
            if (newValue == null || newValue.getValue() == null) {
                return;
            }

            selectedComponent = newValue.getValue().node;
            assert selectedComponent != null;

            Node node = CssUtils.getNode(selectedComponent);
            boolean isRootSelection = styleableNodesTree.getSelectionModel().getSelectedIndex() == 0;
            if (!isRootSelection && selectedComponent != null && node.getScene() != null && node.getScene() == frame.getScene()) {
                if (flash) {
                    frame.getStageView().flash(node);
                }
            }

            updateSelector(newValue);
            collectCss(node);

        }
    };
    /**
     * Key in a node's properties map under which the text copied by the context menu is stored.
     */
    private final static String CSS_TEXT = "CSS_TEXT"; //NOI18N

    /**
     * Concatenates every pseudo-state reported by CssUtils with a leading colon; for example hover
     * and focused give ":hover:focused", and an empty list gives "".
     */
    private static String getPseudoStates(Node node) {
        StringBuilder pseudoClasses = new StringBuilder();
        List<String> lstStates = CssUtils.getPseudoStates(node);
        for (String ps : lstStates) {
            pseudoClasses.append(":" + ps); // NoI18N
        }

        return pseudoClasses.toString();
    }

    /**
     * Prefers the last style class over the id. Classes ["button","primary"] give ".primary", no
     * classes with id "ok" give "#ok", and neither gives "", which also drops the pseudo-classes.
     */
    private static String localSelector(Node node) {
        String ret = ""; // NOI18N
        String pseudoClasses = getPseudoStates(node);

        if (!node.getStyleClass().isEmpty()) {
            ret = "." + node.getStyleClass().get(node.getStyleClass().size() - 1) + pseudoClasses; // NoI18N
        } else if (node.getId() != null && !node.getId().equals("")) { // NoI18N
            ret = "#" + node.getId() + pseudoClasses; // NoI18N
        }

        return ret;
    }

    /**
     * Walks from the chosen item up to the root, prepending each local selector, then joins the
     * parts with a space after each. For a root Button with class "button" and a child with class
     * "text", the result is ".button .text " with a trailing space.
     */
    private void updateSelector(TreeItem<SkinStructure> newValue) {
        List<String> lst = new ArrayList<String>();
        TreeItem<SkinStructure> item = newValue;
        while (item != null) {
            SkinStructure structure = item.getValue();
            Node node = structure.node;
            lst.add(0, localSelector(node));
            item = item.getParent();
        }

        StringBuilder content = new StringBuilder();

        for (String selectorPart : lst) {
            content.append(selectorPart).append(" "); // NoI18N
        }

        selectorField.setText(content.toString());
    }

    /**
     * First selected path's target child from the project, or null when the selection is empty.
     */
    private Object getComponent() {
        Object ret = null;

        if (frame.getProject().getSelection().getSelectionPaths().length != 0) {
            ret = frame.getProject().getSelection().getSelectionPaths()[0].getTargetChild();
        }
        return ret;
    }

    private CheckBox createCB(String label) {
        CheckBox cb = new CheckBox(label);

        return cb;
    }

    /**
     * Errors are printed, not thrown. When no state is produced, cssStateProperty keeps its
     * previous value, so the tabs keep showing the last collected data.
     */
    private void collectCss(Node node) {
        if (node != null) {
            NodeCssState state = null;
            try {
                state = CssContentMaker.getCssState(currentComponentPath, node);
            } catch(Exception ex) {
                Utils.println("Error collecting CSS data", ex);
            }
            if(state != null) {
                cssStateProperty.setValue(state);
            }
        }
    }

    /**
     * Sizes a rule tree at 25 pixels per top-level row, with at least 70. Five rows give max(70,
     * 125) = 125, two rows give max(70, 50) = 70, and zero rows give max(70, 15) = 70.
     */
    private static void setTreeHeight(TreeView<?> tv) {
        int minHeight = 70;
        int topLevelItems = tv.getRoot().getChildren().size();
        int computed = (topLevelItems == 0) ? 15 : 25 * topLevelItems;
        tv.setPrefHeight(Math.max(minHeight, computed));
    }

    /**
     * Rebuilds for the project's first selection, then selects row 0. Selecting the root fires
     * selectionListener, which fills the selector field.
     */
    protected void setCSSContent() {
        setCSSContent(getComponent());
        styleableNodesTree.getSelectionModel().select(0);

    }

    /**
     * A Skinnable without a skin has no skin tree yet, so the method returns before clearing and
     * the previous content stays visible. Otherwise everything is cleared and rebuilt, and the
     * check box is disabled when there is no component.
     */
    protected void setCSSContent(Object component) {
        selectedComponent = component;

        Node node = CssUtils.getNode(selectedComponent);

        if (node instanceof Skinnable && ((Skinnable) node).getSkin() == null) {
            return;
        }

        clearContent();

        if ( selectedComponent != null ) {
            initial.setDisable(false);
            TreeItem<Node> root = new TreeItem<Node>(new Label("root")); // NoI18N
            computedStyleTree.setRoot(root);
            fillHierarchyContent();
            // Collecting here directly fills the tabs for the component itself, independently of
            // which skin-tree row ends up selected.
            collectCss(node);
        } else {
            initial.setDisable(true);
        }
    }

    private void clearContent() {
        matchingRulesBox.getChildren().clear();
        selectorField.setText("");  //NOI18N
        styleableNodesTree.setRoot(null);
        computedStyleTree.setRoot(null);
        stylesTree.setRoot(null);
    }

    /**
     * Builds one tree per matched rule. Each tree has an opening row with the selector and its
     * source, one row per declaration, and a closing brace. Rules whose selector contains
     * "SCENE_BUILDER_THEME" are left out.
     */
    private void fillMatchingRulesTrees() {
        matchingRulesBox.getChildren().clear();
        NodeCssState state = cssStateProperty.getValue();
        List<NodeCssState.MatchingRule> rules = state.getMatchingRules();
        for (NodeCssState.MatchingRule rule : rules) {
            List<NodeCssState.MatchingDeclaration> lst = rule.getDeclarations();
            TreeView<Node> ruleTree = new TreeView<Node>();
            attachContextMenu(ruleTree);
            ruleTree.setShowRoot(false);
            TreeItem<Node> root = new TreeItem<Node>(new Text("")); //NOI18N
            ruleTree.setRoot(root);

            String selector = rule.getSelector();
            if (selector.contains("SCENE_BUILDER_THEME")) {
                continue;
            }
            
            String txt = selector + " { ";
            // The visible text appends the stylesheet source, but the copy text holds only
            // "selector { ", so copied rules stay valid CSS.
            Text text = makeCopyableNode(new Text(txt + nonNull(getSource(rule.getRule()))), txt);
            TreeItem<Node> start = new TreeItem<Node>(text);
            root.getChildren().add(start);

            for (NodeCssState.MatchingDeclaration p : lst) {
                CssPropertyState prop = p.getProp();
                attachStyleProperty(root, prop, p.getStyle(), p.isApplied(), p.isLookup());
            }
            TreeItem<Node> end = new TreeItem<Node>(createCopyableText("}"));
            root.getChildren().add(end);

            matchingRulesBox.getChildren().add(ruleTree);
            setTreeHeight(ruleTree);
        }

        // The box was cleared at the start, so it is empty here only when every rule was skipped
        // or there were none.
        if (matchingRulesBox.getChildren().isEmpty()) {
            Label label = new Label("None");
            VBox.setMargin(label, new Insets(10));
            matchingRulesBox.getChildren().add(label);
        }
    }

    /**
     * The root always holds the component's node. Skin descendants are added only for a Skinnable,
     * and setCSSContent has already returned early when the skin is missing, which is what the
     * assert relies on.
     */
    private void fillHierarchyContent() {
        SkinStructure ss = new SkinStructure();

        Node n = CssUtils.getNode(selectedComponent);
        if (n == null) {
            Utils.println("Null node for " + selectedComponent + ", can't build Skin tree");
            return;
        }

        ss.node = n;
        TreeItem<SkinStructure> root = new TreeItem<SkinStructure>(ss);
        
        Image image = NodeIcons.get(getFirstStandardClassName(n.getClass()));
        if (image != null) {
            root.setGraphic(new ImageView(image));
        }

        styleableNodesTree.setRoot(root);
        Node node = CssUtils.getNode(selectedComponent);
        if (node instanceof Skinnable) {

            assert ((Skinnable) node).getSkin() != null;

            Node skinNode = ((Skinnable) node).getSkin().getNode();
            if (skinNode instanceof Parent) {
                addSubStructure(root, (Parent) skinNode);
            }

        }

        root.setExpanded(true);
    }

    /**
     * Adds a node only if it has style classes, Element.forNode returns null for it, and it is not
     * a Skin. An added node becomes the parent for its descendants. Nodes that are left out still
     * have their children visited, and those children attach to the nearest added ancestor, which
     * flattens unstyled containers.
     */
    private void addSubStructure(TreeItem<SkinStructure> parent, Node n) {
        if (!n.getStyleClass().isEmpty() && Element.forNode(n) == null && !(n instanceof Skin)) {
            SkinStructure ss = new SkinStructure();
            ss.node = n;
            TreeItem<SkinStructure> ti = new TreeItem<SkinStructure>(ss);

            Image image = NodeIcons.get(getFirstStandardClassName(n.getClass()));
            if (image != null) {
                ti.setGraphic(new ImageView(image));
            }

            parent.getChildren().add(ti);

            parent = ti;
        }

        if (n instanceof Parent) {

            Parent parentNode = (Parent) n;
            for (Node child : parentNode.getChildrenUnmodifiable()) {
                addSubStructure(parent, child);
            }
        }

    }

    /**
     * Builds a row "property : value". A custom presenter node for the value replaces the text
     * value when one exists. Inherited values get a suffix naming where the style came from. The
     * copy text is always "property:value;", for example "-fx-padding:4;\n".
     */
    private Node getContent(String property, String cssValue, Object value, boolean applied, boolean inherited) {
        HBox hbox = new HBox(1);
        Node propertyLabel = createPropertyLabel(property, applied);
        hbox.getChildren().add(propertyLabel);
        Label sep = new Label(":");
        hbox.getChildren().add(sep);
        Node n = getCustomContent(value);
        if (n != null) {
            hbox.getChildren().add(n);
        } else {
            Node cssValueNode = createLabel(cssValue + ";" + (inherited ? " (" + retrieveSourceNodeForStyle(property) + ")" : ""), applied);
            hbox.getChildren().add(cssValueNode);
        }
        return makeCopyableNode(hbox, property + ":" + cssValue + ";");
    }

    /**
     * ParsedValue inputs are converted first. Arrays and collections are rendered element by
     * element in an HBox with ", " labels between them, and elements without a presenter are
     * skipped. The method returns null when nothing could be rendered, and callers then fall back
     * to plain text.
     */
    private static Node getCustomContent(Object value) {
        Node ret = null;

        if (value instanceof ParsedValue) {
            ParsedValue pv = (ParsedValue) value;
            value = CssValueConverter.convert(pv);
        }

        if (value != null) {
            if (value.getClass().isArray()) {
                HBox hbox = new HBox(5);
                int size = Array.getLength(value);

                for (int i = 0; i < size; i++) {
                    Object obj = Array.get(value, i);
                    Node n = getCustomContent(obj);

                    if (n != null) {
                        hbox.getChildren().add(n);
                        if (i < size - 1) {
                            hbox.getChildren().add(new Label(", ")); // NoI18N
                        }
                    }
                }

                if (!hbox.getChildren().isEmpty()) {
                    ret = hbox;
                }

            } else if (value instanceof Collection) {
                HBox hbox = new HBox(5);
                Collection collection = (Collection<?>) value;
                Iterator it = collection.iterator();
                while (it.hasNext()) {
                    Object obj = it.next();
                    Node n = getCustomContent(obj);
                    if (n != null) {
                        hbox.getChildren().add(n);
                        if (it.hasNext()) {
                            hbox.getChildren().add(new Label(", ")); // NoI18N
                        }
                    }
                }
                if (!hbox.getChildren().isEmpty()) {
                    ret = hbox;
                }

            } else {
                // Single values get whatever custom node the presenter factory offers, which may
                // be null.
                CssValuePresenter<?> presenter = CssValuePresenterFactory.getInstance().newValuePresenter(value);
                Node customPresenter = presenter.getCustomPresenter();

                ret = customPresenter;
            }
        }
        return ret;
    }

    /**
     * Both trees and each rule tree get the same two copy actions. Multiple selection lets several
     * rows be copied together in selection order.
     */
    private void attachContextMenu(final TreeView<Node> tv) {
        final ContextMenu ctxMenu = new ContextMenu();
        final MenuItem cssContentAction = new MenuItem("Copy CSS Content");
        final MenuItem cssRuleAction = new MenuItem("Copy as CSS Rule");

        ctxMenu.setOnShowing(new EventHandler<WindowEvent>() {

            @Override
            public void handle(WindowEvent arg0) {
                String cssContent = getContent(tv);

                // When the selected text already contains both braces it is a complete rule, so
                // wrapping it again is disabled.
                cssRuleAction.setDisable(cssContent.contains("{") && cssContent.contains("}")); //NOI18N

            }
        });

        tv.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        cssContentAction.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                String cssContent = getContent(tv);

                ClipboardContent content = new ClipboardContent();
                content.putString(cssContent);
                Clipboard.getSystemClipboard().setContent(content);
            }
        });
        cssRuleAction.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                String cssContent = getContent(tv);

                // Loose declarations are wrapped in a rule using the current selector text, or
                // ".styleclass" when the field is empty. A closing brace is appended only if one
                // is missing.
                if (!cssContent.contains("{")) {
                    String selector = ".styleclass";
                    if (!"".equals(selectorField.getText())) {
                        selector = selectorField.getText();
                    }

                    cssContent = selector + " {\n" + cssContent; //NoI18N
                }

                if (!cssContent.contains("}")) {
                    cssContent += "\n}\n"; //NoI18N 
                }

                ClipboardContent content = new ClipboardContent();
                content.putString(cssContent);
                Clipboard.getSystemClipboard().setContent(content);
            }
        });

        ctxMenu.getItems().add(cssContentAction);
        ctxMenu.getItems().add(cssRuleAction);
        tv.setContextMenu(ctxMenu);

    }

    /**
     * Concatenates the CSS_TEXT of the selected rows. Rows without that key, such as source
     * labels, contribute nothing, and each stored text already ends with a newline.
     */
    private String getContent(final TreeView<Node> tv) {
        StringBuilder builder = new StringBuilder();
        for (TreeItem<Node> item : tv.getSelectionModel().getSelectedItems()) {
            Node n = item.getValue();
            String cssText = (String) n.getProperties().get(CSS_TEXT);
            if (cssText != null) {
                builder.append(cssText);
            }
        }

        return builder.toString();
    }

    /**
     * Flattens one level only: a property with sub-properties is replaced by its direct
     * sub-properties.
     */
    private void addFlattenedProperties(Collection<? extends PropertyState> source, Collection<PropertyState> target) {
        for (PropertyState p : source) {
            if (p.getSubProperties().isEmpty()) {
                target.add(p);
            } else {
                for (PropertyState sub : p.getSubProperties()) {
                    target.add(sub);
                }
            }
        }
    }
    protected final Frame frame;

    /**
     * Collects properties into a TreeSet in this order: inline, author, user agent, then initial.
     * TreeSet.add keeps an existing element, so when two states compare as equal the one from the
     * earlier origin is the one shown.
     */
    private void fillComputedStyleTree() {

        TreeItem<Node> root = new TreeItem<Node>(new Text("")); // NoI18N
        computedStyleTree.setRoot(root);

        Collection<PropertyState> styles = new TreeSet<PropertyState>();
        assert selectedComponent != null;

        NodeCssState state = cssStateProperty.getValue();

        Collection<CssPropertyState> inlineStyles = state.getInlineStyles();
        addFlattenedProperties(inlineStyles, styles);

        Collection<CssPropertyState> authorStyles = state.getAuthorStyles();

        addFlattenedProperties(authorStyles, styles);

        Collection<CssPropertyState> userAgentStyles = state.getUserAgentStyles();

        addFlattenedProperties(userAgentStyles, styles);

        if (defaultValues) {
            Collection<PropertyState> initialStyles = state.getInitialStyles();
            addFlattenedProperties(initialStyles, styles);
        }

        for (PropertyState ss : styles) {
            attachProperty(computedStyleTree.getRoot(), ss);
        }

    }

    /**
     * A declaration that is not applied is wrapped in a StackPane with a horizontal separator over
     * the label, drawing a strike-through line styled by "notAppliedStyleLine".
     */
    private static Node createLabel(String text, String styleclass, boolean isApplied) {
        Node node = new Label(text);
        if (styleclass != null) {
            node.getStyleClass().add(styleclass);
        }
        if(!isApplied) {
            node = createLine((Label)node);
        }
        return node;
    }

    private static Node createLabel(String text, boolean isApplied) {
        return createLabel(text, null, isApplied);
    }

    private static Node createPropertyLabel(String text, boolean isApplied) {
        return createLabel(text, "css-panel-property", isApplied); // NoI18N
    }
    
    private static Node createLine(Node node) {
        StackPane sp = new StackPane();
        sp.getChildren().add(node);
        Separator s = new Separator(Orientation.HORIZONTAL);
        s.setValignment(VPos.CENTER);
        s.getStyleClass().add("notAppliedStyleLine");
        sp.getChildren().add(s);
        return sp;
    }

    /**
     * Adds one row describing where a style came from and returns it, or returns null and adds
     * nothing when no source can be named. Non-inline styles are shown inside their selector
     * braces, and the source text ends the row.
     */
    private TreeItem<Node> attachSource(PropertyState css, CssPropertyState.CssStyle cssStyle,
            TreeItem<Node> parent, boolean applied) {
        String source = getSource(cssStyle);
        TreeItem<Node> srcItem = null;

        if (source != null) {
            HBox hbox = new HBox(5);
            if (cssStyle.getOrigin() != StyleOrigin.INLINE) {
                hbox.getChildren().add(new Label(cssStyle.getSelector()));
                hbox.getChildren().add(new Label("{"));
            }

            hbox.getChildren().add(createLabel(cssStyle.getCssProperty() + ":", applied));
            Node n = getCustomContent(cssStyle.getParsedValue());
            if (n != null) {
                hbox.getChildren().add(n);
            }

            Node label2 = createLabel(CssValueConverter.toCssString(cssStyle.getCssProperty(), cssStyle.getCssRule(), cssStyle.getParsedValue()) + ";", applied); // NoI18N
            hbox.getChildren().add(label2);
            if (cssStyle.getOrigin() != StyleOrigin.INLINE) {
                hbox.getChildren().add(new Label("}"));
            }

            hbox.getChildren().add(new Label(source));
            srcItem = newTreeItem(hbox, css);
            parent.getChildren().add(srcItem);
        }
        return srcItem;
    }

    /**
     * Lookup chain entries are nested recursively under the row of the style that referenced them,
     * and theme lookups are skipped. When the source row is null, the chain is not shown.
     */
    private void attachStyle(PropertyState css, CssPropertyState.CssStyle style,
            TreeItem<Node> parent, boolean applied) {
        // We attach the source
        final TreeItem<Node> sourceItem = attachSource(css, style, parent, applied);
        if (sourceItem != null) {
            for ( CssPropertyState.CssStyle lookup : style.getLookupChain()) {
                if (lookup.getSelector().contains("SCENE_BUILDER_THEME") ) {
                    continue;
                }
                attachStyle(css, lookup, sourceItem, applied);
            }
        }
    }

    /**
     * Only the winning style is attached, marked as applied.
     */
    private void attachStyles(CssPropertyState css, TreeItem<Node> parent) {
        if (css.getStyle() != null) {
            attachStyle(css, css.getStyle(), parent, true);
        }
    }

    /**
     * Styles that lost to the winning one are attached as struck-through rows.
     */
    private void attachNotAppliedStyles(TreeItem<Node> ti, PropertyState css) {
        for (CssPropertyState.CssStyle style : css.getNotAppliedStyles()) {
            attachStyle(css, style, ti, false);
        }
    }

    private void attachSubProperties(TreeItem<Node> parent, PropertyState ss) {
        for (PropertyState sub : ss.getSubProperties()) {
            attachProperty(parent, sub);
        }
        attachNotAppliedStyles(parent, ss);
    }

    /**
     * Properties with sub-properties and an applied style of their own get a single row with the
     * style under it. Their not-applied styles are attached to the parent, as siblings of that
     * row. Other compound properties are expanded into their sub-properties. Leaf properties get a
     * row with the styles, or the bean property source for bean states, nested beneath it.
     */
    private void attachProperty(TreeItem<Node> parent, PropertyState ss) {
        boolean hasSubs = !(ss.getSubProperties().isEmpty());
        if (hasSubs) {
            if (ss instanceof CssPropertyState) {
                CssPropertyState cssProp = (CssPropertyState) ss;
                if (cssProp.getStyle() != null) {
                    Node content = getContent(ss.getCssProperty(), ss.getCssValue(), ss.getFxValue(), true, false);
                    TreeItem<Node> ti = newTreeItem(content, ss);
                    parent.getChildren().add(ti);
                    attachStyles(cssProp, ti);
                    attachNotAppliedStyles(parent, ss);
                } else {
                    attachSubProperties(parent, ss);
                }
            } else {
                attachSubProperties(parent, ss);

            }
        } else {
            Node content = getContent(ss.getCssProperty(), ss.getCssValue(), ss.getFxValue(), true, false);
            TreeItem<Node> ti = newTreeItem(content, ss);
            parent.getChildren().add(ti);

            if (ss instanceof CssPropertyState) {
                CssPropertyState css = (CssPropertyState) ss;
                attachStyles(css, ti);
            } else if (ss instanceof BeanPropertyState) {
                BeanPropertyState beanProp = (BeanPropertyState) ss;
                // Bean-backed values come from a node property rather than CSS, so the child row
                // names the owning class and property, such as "Owner.name".
                String source = getSource(beanProp.getProp());
                StringBuilder contentBuilder = new StringBuilder();
                contentBuilder.append(source);
                ti.getChildren().add(newTreeItem(new Label(contentBuilder.toString()), ss));
            }
            attachNotAppliedStyles(ti, ss);
        }

    }

    /**
     * Every property row passes through styleNode, so rows that are not CSS states are dimmed.
     */
    private static TreeItem<Node> newTreeItem(Node content, PropertyState ss) {
        styleNode(content, ss);
        TreeItem<Node> ti = new TreeItem<Node>(content);
        return ti;
    }

    /**
     * Rows for states that are not CssPropertyState are drawn at 70% opacity to set them apart
     * from values that come from CSS.
     */
    private static void styleNode(Node n, PropertyState ss) {
        boolean isCSS = ss instanceof CssPropertyState;
        if (!isCSS) {
            n.setOpacity(0.7);
        }
    }

    private static String nonNull(String string) {
        if (string == null) {
            return ""; //NOI18N
        } else {
            return string;
        }
    }

    /**
     * A null rule yields a null source, which nonNull turns into an empty suffix.
     */
    private String getSource(Rule rule) {
        String url = null;
        StyleOrigin origin = null;
        if(rule != null) {
            url = rule.getStylesheet().getUrl();
            origin = rule.getOrigin();
        }
        return getSource(url, origin);
    }

    /**
     * Inline styles have no URL, so their source is described by which node's style string
     * contains the property.
     */
    private String getSource(CssStyle style) {
        URL url = style.getUrl();
        String source = null;
        if (url == null) {
            if (style.getOrigin() == StyleOrigin.INLINE) {
                source = retrieveSourceNodeForStyle(style.getCssProperty()) + ".style property"; // NoI18N
            }
        } else {
            source = getSource(url, style.getOrigin());
        }

        return source;
    }

    /**
     * Maps the style origin to a label. The result is null for a null URL, and also for any origin
     * other than USER_AGENT, USER or AUTHOR.
     */
    private String getSource(Object url, StyleOrigin origin) {
        String source = null;

        if (url != null) {
            if (origin == StyleOrigin.USER_AGENT) {
                source = "FX caspian stylesheet";
            } else if (origin == StyleOrigin.USER) {
                source = "Node property";
            } else if (origin == StyleOrigin.AUTHOR) {
                source = url.toString();
            }

        }
        return source;
    }

    /**
     * Uses the project's selected component, not the chosen skin node. A plain substring match is
     * made first against that node's style string and then against each ancestor's style string,
     * nearest first. " from Node" is returned when no style string contains the property.
     */
    private String retrieveSourceNodeForStyle(String property) {
        Node n = CssUtils.getNode(getComponent());
        if (n != null) {
            if (n.getStyle() != null && n.getStyle().contains(property)) {
                return "from " + nodeIdentifier(n);
            }

            Parent p = n.getParent();

            while (p != null) {
                String s = p.getStyle();
                if (s != null && s.contains(property)) {
                    return "inherited from " + nodeIdentifier(p);
                }
                p = p.getParent();
            }
        }
        return " from Node";
    }

    /**
     * Uses the id when it is non-empty, and the simple class name otherwise.
     */
    private static String nodeIdentifier(Node n) {
        if (n.getId() == null || n.getId().equals("")) {
            return n.getClass().getSimpleName();
        }
        return n.getId();
    }

    private static String getSource(Prop prop) {
        return prop.owner.getSimpleName() + "." + prop.name;
    }

    /**
     * Stores the text with a trailing newline as the copy payload, so copied rows come out one per
     * line.
     */
    private Text createCopyableText(String content) {
        Text text = new Text(content);
        text.getProperties().put(CSS_TEXT, content + "\n");
        return text;
    }

    private static <T extends Node> T makeCopyableNode(T node, String cssText) {
        node.getProperties().put(CSS_TEXT, cssText + "\n");
        return node;
    }

    /**
     * Wraps the inline declarations between "node.style {" and "}" rows, so copying all rows gives
     * a complete block. Sub-properties are listed only when their style origin is INLINE. An empty
     * inline set gives a single blank row.
     */
    private void fillStylesTree() {
        TreeItem<Node> root = new TreeItem<Node>(new Text(""));
        stylesTree.setRoot(root);

        final TreeItem<Node> start = new TreeItem<Node>(createCopyableText("node.style {"));
        root.getChildren().add(start);
        NodeCssState state = cssStateProperty.getValue();
        Collection<CssPropertyState> cs = state.getInlineStyles();
        if (cs.isEmpty()) {
            TreeItem<Node> item = new TreeItem<Node>(createCopyableText(""));
            root.getChildren().add(item);
        } else {
            for (CssPropertyState cssP : cs) {
                boolean hasSubs = !(cssP.getSubProperties().isEmpty());
                if (hasSubs) {
                    for (PropertyState sub : cssP.getSubProperties()) {
                        boolean inherited = isInlineInherited((CssPropertyState) sub);
                        CssPropertyState subCssP = (CssPropertyState) sub;

                        if (subCssP.getStyle().getOrigin() == StyleOrigin.INLINE) {
                            attachStylePropertyNoLookup(root, subCssP, null, true, inherited);
                        }
                    }
                } else {
                    boolean inherited = isInlineInherited(cssP);
                    attachStylePropertyNoLookup(root, cssP, null, true, inherited);
                }
            }
        }

        final TreeItem<Node> end = new TreeItem<Node>(createCopyableText("}"));
        root.getChildren().add(end);
    }

    /**
     * Returns true when the node has no style string, or when its style string does not contain
     * the property name, meaning the value must come from an ancestor. It returns false when there
     * is no node.
     */
    private boolean isInlineInherited(CssPropertyState cssProperty) {
        boolean isInherited = false;
        Node node = CssUtils.getNode(selectedComponent);
        if (node == null) {
            return false;
        }
        if (node.getStyle() == null) {
            return true;
        }
        if (!containsInStyle(cssProperty, node.getStyle())) {
            isInherited = true;
        }
        return isInherited;
    }

    private boolean containsInStyle(CssPropertyState prop, String style) {
        assert prop.getSubProperties().isEmpty();
        return style.contains(prop.getCssProperty());
    }

    /**
     * For an applied property, the winning style and the live value are used; the style argument
     * is ignored and may be null, as in fillStylesTree. Otherwise the given style and its parsed
     * value are used.
     */
    private void attachStylePropertyNoLookup(TreeItem<Node> parent, CssPropertyState ps, CssStyle style,
            boolean applied, boolean inherited) {
        CssStyle cssStyle = applied ? ps.getStyle() : style;
        Object value = applied ? ps.getFxValue() : style.getParsedValue();
        String cssValue = CssValueConverter.toCssString(cssStyle.getCssProperty(), cssStyle.getCssRule(), cssStyle.getParsedValue());
        TreeItem<Node> item = new TreeItem<Node>(getContent(ps.getCssProperty(),
                cssValue, value, applied, inherited));
        parent.getChildren().add(item);
    }

    /**
     * A lookup declaration is displayed under the looked-up style's own property name and value,
     * not under the property that referenced it.
     */
    private void attachStyleProperty(TreeItem<Node> parent, CssPropertyState cssProp, CssStyle style, boolean applied, boolean isLookup) {
        if (isLookup) {
            String cssValue = CssValueConverter.toCssString(style.getCssProperty(), style.getCssRule(), style.getParsedValue());
            TreeItem<Node> item = new TreeItem<Node>(getContent(style.getCssProperty(),
                    cssValue, style.getParsedValue(), applied, false));
            parent.getChildren().add(item);
        } else {
            attachStylePropertyNoLookup(parent, cssProp, style, applied, false);
        }
    }
    /**
     * Controls whether the selection listener flashes the chosen node; cssPicking clears it while
     * selecting the row for a picked node.
     */
    private boolean flash = true;
    private final ChangeListener<Number> titleHeightListener;
}
