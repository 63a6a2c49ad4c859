/*
 * Turns editing commands on the project's current selection into undoable edits on the edited
 * component tree. The commands cover wrapping and unwrapping in containers, fitting to the parent,
 * promoting a child to root, grid row, column and span edits, z-order, copy, cut, paste and
 * duplicate, drop insertion, locking, and rectangle or keyboard selection. Each query first reads
 * the SelectionContext of the StageView's project, so nothing about the selection is cached here.
 * Most commands come as a canX check and an X action, and callers are expected to run the check
 * first. The action opens a Transaction, edits through the ComponentDictionary definitions, closes
 * the transaction and often selects the result and takes a selection snapshot. The only shared
 * state is listener bookkeeping: a revision listener sits on one SelectionContext while
 * SelectionListeners are registered, follows project switches, and can hold back and merge
 * notifications.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.CoverageCritical;
import com.oracle.javafx.authoring.DesignerTool;
import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.SelectionContext;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.controls.Transferable;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.GridPaneComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.GridPaneComponentDefinition.GridAxis;
import com.oracle.javafx.authoring.dictionary.relation.ComponentIndexedReference;
import com.oracle.javafx.authoring.dictionary.relation.ComponentNamedReference;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.model.DesignData;
import com.oracle.javafx.authoring.model.FxCoord;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.AbstractElement;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.Model;
import com.oracle.javafx.authoring.runtime.SerializedComponents;
import com.oracle.javafx.authoring.runtime.TabElement;
import com.oracle.javafx.authoring.util.PixelRounding;
import com.oracle.javafx.authoring.util.SerializableBounds;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.IndexRange;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.Effect;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.HTMLEditor;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Besides the listener fields near the end, every member re-reads the selection through the
 * editor's current project. After a project switch the methods therefore act on the new project's
 * selection without being told, and most of them need a project to be open.
 */
@CoverageCritical
public final class Selection {

    /**
     * Tells SelectionContext how to choose the paste parent and insertion point. SPECIAL backs
     * pasteInto and is always centred on the insertion point. SIMPLE backs paste and is shifted by
     * OFFSET unless the selection is the root or empty.
     */
    public enum PasteMethod {
        SPECIAL,
        SIMPLE
    }
    /**
     * Shift in container-local units that is added to a non-centred paste or insert, so the new
     * component does not land exactly on the original; the two values together make up OFFSET.
     */
    public static final double DUPLICATE_POS_OFFSET_X = 10;
    public static final double DUPLICATE_POS_OFFSET_Y = 10;
    private static final FxCoord OFFSET = FxCoord.make(DUPLICATE_POS_OFFSET_X,
            DUPLICATE_POS_OFFSET_Y);
    /**
     * Used for centred pastes, where addOffset then only converts coordinates from scene to local
     * and back, without moving the point.
     */
    private static final FxCoord NOOFFSET = FxCoord.make(0, 0);
    /**
     * The only source of the project; the selection is looked up through it on demand, never held.
     */
    @Nonnull
    private final StageView editor;
    /**
     * The last context passed to ensureListenerRegistered; it lets project notifications that
     * leave the selection context unchanged do nothing.
     */
    private SelectionContext oldContext = null;
    /**
     * Runs whenever the editor's project property is invalidated. It resolves the selection
     * context of the new project, or null when no project is open, and hands it on only if it is a
     * different object.
     */
    private final InvalidationListener projectChanged = new InvalidationListener() {
        @Override
        public void invalidated(Observable observable) {
            SelectionContext newContext
                    = editor.getProject() == null
                    ? null
                    : editor.getProject().getSelection();
            // Identity comparison on purpose: switching to a project whose selection context is
            // the same object needs no re-registration.
            if (newContext != oldContext) {
                ensureListenerRegistered(newContext);
            }
        }
    };

    /**
     * The project listener is added before the first ensureListenerRegistered call, so no project
     * change between the two steps can be missed. At this point no SelectionListener exists yet,
     * so only oldContext is recorded.
     */
    public Selection(@Nonnull StageView editor) {
        this.editor = editor;
        this.editor.projectProperty().addListener(projectChanged);
        ensureListenerRegistered();
    }

    /**
     * Returns null when the editor has no project. Most methods below dereference the result
     * directly and so require an open project.
     */
    public final SelectionContext getSelectionContext() {
        Project project = editor.getProject();
        SelectionContext selectionContext = project == null ? null : project.getSelection();
        return selectionContext;
    }

    /**
     * Maps the selected references to their elements. Arrays.asList gives a fixed-size view, so
     * callers such as select(double...) copy it before adding to it. With no project the result is
     * an immutable empty list.
     */
    public final List<Element> getCommittedSelection() {
        SelectionContext selection = getSelectionContext();
        if (selection == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(SelectionContext.selectedElements(selection.getSelection()));
    }

    /**
     * Convenience overload that re-reads the context from the current project.
     */
    private void ensureListenerRegistered() {
        ensureListenerRegistered(getSelectionContext());
    }

    /**
     * Records the context and, while selection listeners are registered, moves the revision
     * listener onto it.
     */
    private void ensureListenerRegistered(SelectionContext newContext) {
        // Remember the current context
        if (oldContext == newContext) {
            return;
        }
        oldContext = newContext;
        // The revision listener moves only while someone is listening. With no listeners,
        // addListener attaches it lazily later, so the two fields can legitimately differ.
        if (!selectionListeners.isEmpty() && newContext != listenedContext) {
            if (listenedContext != null) {
                listenedContext.revisionProperty().removeListener(revisionListener);
            }
            listenedContext = newContext;
            if (newContext != null) {
                newContext.revisionProperty().addListener(revisionListener);
            }
        }
    }

    /**
     * Short form used by the command methods, which all assume a project is open.
     */
    private Project project() {
        return editor.getProject();
    }

    /**
     * True for SPECIAL, and for SIMPLE when the root alone is selected or nothing is selected. For
     * example, SIMPLE with one ordinary child selected gives false, so the paste is shifted by
     * OFFSET instead of centred.
     */
    private boolean isCentered(PasteMethod pasteMethod) {
        return pasteMethod != PasteMethod.SIMPLE
                || selectionIsRoot()
                || selectionIsVoid();
    }

    /**
     * The insertion point comes from SelectionContext in scene coordinates. For a centred paste,
     * half of the pasted bounds' scene size is then subtracted, so the middle of the group lands
     * on the point.
     */
    private FxCoord getInsertionPoint(PasteMethod pasteMethod, Element parent, Bounds boundsInContainer, PixelRounding pixelRounding) {
        SelectionContext selection = getSelectionContext();
        FxCoord insertionPoint = selection.getInsertionPoint(pasteMethod, parent.getNode(), pixelRounding);
        if (!isCentered(pasteMethod)) {
            return insertionPoint;
        }
        // Center the bounds on the insertion point
        Bounds sceneBounds = parent.getNode().localToScene(boundsInContainer);
        // For example, bounds of 100 by 40 inside a container scaled by 2 are 200 by 80 in the
        // scene, so the point moves by (-100, -40).
        return insertionPoint.add(FxCoord.make(-sceneBounds.getWidth() / 2.0d, -sceneBounds.getHeight() / 2.0d));
    }

    /**
     * Each constant binds a container class to its dictionary definition, an i18n transaction key
     * and the base id given to the new container. The definition is looked up once, when the enum
     * is initialised.
     */
    public enum WrapInType {

        ANCHORPANE(AnchorPane.class, "transaction.wrap.in.anchor", "AnchorPane"),
        GRIDPANE(GridPane.class, "transaction.wrap.in.grid", "GridPane"),
        GROUP(Group.class, "transaction.wrap.in.group", "Group"),
        HBOX(HBox.class, "transaction.wrap.in.hbox", "HBox"),
        SCROLLPANE(ScrollPane.class, "transaction.wrap.in.scroll", "ScrollPane"),
        SPLITPANE(SplitPane.class, "transaction.wrap.in.split", "SplitPane"),
        STACKPANE(StackPane.class, "transaction.wrap.in.stack", "StackPane"),
        VBOX(VBox.class, "transaction.wrap.in.vbox", "VBox");

        final public Class<?> containerClass;
        final public ContainerComponentDefinition containerDefinition;
        final public String displayName;
        final public String idBaseName;

        WrapInType(Class<?> containerClass, String displayName, String idBaseName) {
            this.containerClass = containerClass;
            // valueOf(Class) matches constants by identity against this cached definition, so both
            // lookups must return the same definition object.
            this.containerDefinition = ComponentDictionary.lookupContainerDefinition(containerClass);
            this.displayName = displayName;
            this.idBaseName = idBaseName;
        }

        /**
         * Delegates to the container definition, which moves the group's children out of it inside
         * the given transaction.
         */
        public void unwrap(Selection s, ComponentReference groupRef, Transaction t) {
            containerDefinition.unwrap(groupRef, t);
        }

        /**
         * Returns a fresh empty container on every call; canWrapIn creates one just to test
         * whether the wrap is allowed.
         */
        public Parent makeNewContainer() {
            return containerDefinition.createEmptyContainer();
        }

        /**
         * The definition performs the move of the selected elements into groupActor, using the
         * union bounds; the same element passed in is returned.
         */
        public Element wrap(Transaction t,
                ComponentPath oldParentPath,
                Element groupActor,
                List<Element> selectedElements,
                Bounds selectedBounds) {
            containerDefinition.wrap(groupActor, oldParentPath, selectedElements, selectedBounds, t);
            return groupActor;
        }

        /**
         * Has two stages. First, every selected child must be an instance of the target's children
         * class; a multi-selection going into a ScrollPane is tested against the AnchorPane
         * children class. Second, the tree itself is checked: ScrollPane needs only a non-empty
         * selection, while the other types ask canAddChildren on the new container.
         */
        public boolean canWrap(Object newGroup, ComponentReference[] selected) {
            // Check component type
            ContainerComponentDefinition newParentDefinition;
            switch (this) {
                case SCROLLPANE:
                    // Multi selection wrapping in a scroll pane is checked against an anchor pane
                    newParentDefinition = selected.length > 1 ? ANCHORPANE.containerDefinition : containerDefinition;
                    break;
                default:
                    newParentDefinition = containerDefinition;
                    break;
            }
            Class<?> newParentChildClass = newParentDefinition.getChildrenClass();
            for (ComponentReference ref : selected) {
                Object child = ref.getChildComponent();
                // A reference without a component cannot be wrapped, so the whole selection is
                // refused.
                if (child == null) {
                    return false;
                }
                if (!newParentChildClass.isInstance(ref.getChildComponent())) {
                    return false;
                }
            }
            // Check component tree
            switch (this) {
                case SCROLLPANE:
                    return selected.length > 0;
                default:
                    return containerDefinition.canAddChildren(newGroup, Utils.components(selected));
            }
        }

        /**
         * Overloads the String valueOf of the enum. It maps a container class to the constant with
         * the same definition, or returns null when no wrap type shares it; unwrap turns that null
         * into an UnsupportedOperationException.
         */
        public static WrapInType valueOf(Class<?> containerClass) {
            ComponentDefinition definition = ComponentDictionary.lookupDefinition(containerClass);
            for (WrapInType grouping : WrapInType.values()) {
                if (grouping.containerDefinition == definition) {
                    return grouping;
                }
            }
            return null;
        }
    }

    /**
     * canEditFxIncludedFile and canRevealFxIncludedFile are true in exactly the same case:
     * getFxIncludedFile resolves an existing file.
     */
    public boolean canEditFxIncludedFile() {
        return getFxIncludedFile() != null;
    }

    public boolean canRevealFxIncludedFile() {
        return getFxIncludedFile() != null;
    }

    /**
     * Returns a file only when all of these hold: exactly one component is selected, it is not the
     * root, it is a Tab or a Node, its model was included from another source, and that source
     * resolves to an existing regular file. Any other case gives null.
     */
    public File getFxIncludedFile() {
        ComponentReference[] selected = getSelectionContext().getSelection();
        if (selected.length != 1 || selectionIsRoot()) {
            return null;
        }
        Object selectedObj = selected[0].getChildComponent();
        if (!(selectedObj instanceof Tab || selectedObj instanceof Node)) {
            return null;
        }
        Model model = Model.get(selectedObj);
        if (!Model.isIncluded(model)) {
            return null;
        }
        File f = Utils.toFile(editor.getProject(), Model.getSource(model), null);
        // A missing path or a directory gives null, so the edit and reveal commands are disabled
        // for it.
        if (f == null || !f.exists() || !f.isFile()) {
            return null;
        }
        return f;
    }

    /**
     * The assertion only runs with assertions enabled. The null check below is what stops the
     * command in normal runs, with an UnsupportedOperationException naming the selection.
     */
    public void revealFxIncludedFile() {
        assert canEditFxIncludedFile();
        File file = getFxIncludedFile();
        if (file == null) {
            throw new UnsupportedOperationException("Can't edit included file for " + getCommittedSelection());
        }
        try {
            Utils.revealInFileBrowser(file);
        } catch (IOException x) {
            // IOException from the file browser is rethrown unchecked, with the file path as the
            // message.
            throw new IllegalArgumentException(file.getPath(), x);
        }
    }

    /**
     * Loads the included FXML as a layout of its own in the same frame, using this project's class
     * loader. Only when that load reports success is the new project looked up and given this
     * project's preview settings.
     */
    public void editFxIncludedFile() {
        assert canEditFxIncludedFile();
        File file = getFxIncludedFile();
        if (file == null) {
            throw new UnsupportedOperationException("Can't edit included file for " + getCommittedSelection());
        }
        Project project = editor.getProject();
        if (DesignerTool.loadFXMLLayout(Frame.get(project), file, project.getClassLoader())) {
            // load successful, import the preview settings of this project
            // into the included project
            Project included = Project.findFor(file);
            if (included != null) {
                included.importPreviewSettingsFrom(project);
            }
        }
    }

    /**
     * True only for a non-empty selection without the root, inside a non-empty scope path;
     * selectParent then selects that scope path itself.
     */
    public boolean canSelectParent() {
        SelectionContext context = getSelectionContext();
        if (!selectionIsVoid() && !selectionContainsRoot()) {
            return !context.getScopePath().isEmpty();
        }
        return false;
    }

    /**
     * Needs exactly one non-root reference that maps to exactly one element, so a selection of a
     * non-Node component gives false. The definition of the node's class makes the final decision.
     */
    public boolean canFitToParent() {
        ComponentReference[] selectedComponents = getSelectionContext().getSelection();
        if (selectedComponents.length != 1) {
            return false;
        }
        if (selectionIsRoot()) {
            return false;
        }
        Element[] selected = SelectionContext.selectedElements(selectedComponents);
        if (selected.length != 1) {
            return false;
        }
        ComponentDefinition definition = ComponentDictionary.lookupDefinition(selected[0].getNode().getClass());
        return definition.canFitToParent(selected[0].getNode());
    }

    public void fitToParent() {
        fitToParent(null);
    }

    /**
     * With a null transaction this method owns one: it creates it, rolls it back on failure and
     * closes it. A caller's transaction is neither rolled back nor closed here. Failures are
     * logged and not rethrown.
     */
    public void fitToParent(Transaction transaction) {
        Project project = project();
        boolean localTransaction = (transaction == null);
        if (localTransaction) {
            transaction = project.getTransactionManager().create("transaction.fit.to.parent");
        }
        try {
            SelectionContext context = getSelectionContext();
            ComponentReference selected = context.getPrimarySelection();
            // A primary selection that is not a Node throws here, and the catch below logs that
            // exception like any other failure.
            Element child = Element.forChildComponent(selected);
            if (child == null) {
                throw new IllegalArgumentException(selected.getChildComponent() + " is not a Node");
            }
            ComponentDefinition definition = ComponentDictionary.lookupDefinition(child.getNode().getClass());
            // The definition receives the child's container node, so the child is fitted to its
            // direct parent.
            definition.fitToParent(child.getContainer().getNode(), child.getNode(), transaction);
        } catch (Exception e) {
            Utils.println("Failed to fit child to parent", e);
            if (localTransaction) {
                transaction.rollback();
            }
        } finally {
            if (localTransaction) {
                transaction.close();
            }
        }
    }

    /**
     * The checks run in this order: the selection is non-empty and root-free; the references are
     * indexed; the scope has a container definition; the new container accepts the selection; the
     * scope can hold the new container. A single-child scope must hold exactly one child and allow
     * it to be replaced at index 0; any other scope must accept a new child at index -1.
     */
    boolean canWrapIn(WrapInType wrapType) {
        if (selectionIsVoid() || selectionContainsRoot()) {
            return false;
        }
        SelectionContext selection = getSelectionContext();
        Object scope = selection.getScope();
        ComponentReference[] selected = selection.getSelection();

        if (!Utils.isSelectionIndexed(selected)) {
            return false;
        }

        ContainerComponentDefinition def = ComponentDictionary.lookupContainerDefinition(scope.getClass(), false);
        if (def == null) {
            return false;
        }
        Node newParentNode = wrapType.makeNewContainer();
        if (!wrapType.canWrap(newParentNode, selected)) {
            return false;
        }

        // For example, a ScrollPane scope holding one selected Button passes when the ScrollPane
        // allows a GridPane to replace its child at index 0.
        if (def.canHaveOnlyOneChild(scope)) {
            return def.listChildren(scope).size() == 1
                    && def.canReplaceChild(scope, newParentNode, 0);
        } else {
            return def.canAddChild(scope, newParentNode, -1);
        }
    }

    /**
     * Each can/wrap pair below uses one WrapInType. The wrap method does not repeat the canWrapIn
     * checks, so menu state should be driven by the can method.
     */
    public boolean canWrapInGroup() {
        return canWrapIn(WrapInType.GROUP);
    }

    public void wrapInGroup() {
        wrapAndSelect(null, WrapInType.GROUP);
    }

    public boolean canWrapInGridPane() {
        return canWrapIn(WrapInType.GRIDPANE);
    }

    public void wrapInGridPane() {
        wrapAndSelect(null, WrapInType.GRIDPANE);
    }

    public boolean canWrapInScrollPane() {
        return canWrapIn(WrapInType.SCROLLPANE);
    }

    public void wrapInScrollPane() {
        wrapAndSelect(null, WrapInType.SCROLLPANE);
    }

    public boolean canWrapInSplitPane() {
        return canWrapIn(WrapInType.SPLITPANE);
    }

    public void wrapInSplitPane() {
        wrapAndSelect(null, WrapInType.SPLITPANE);
    }

    public boolean canWrapInAnchorPane() {
        return canWrapIn(WrapInType.ANCHORPANE);
    }

    public void wrapInAnchorPane() {
        wrapAndSelect(null, WrapInType.ANCHORPANE);
    }

    public boolean canWrapInHBox() {
        return canWrapIn(WrapInType.HBOX);
    }

    public void wrapInHBox() {
        wrapAndSelect(null, WrapInType.HBOX);
    }

    public boolean canWrapInStackPane() {
        return canWrapIn(WrapInType.STACKPANE);
    }

    public void wrapInStackPane() {
        wrapAndSelect(null, WrapInType.STACKPANE);
    }

    public boolean canWrapInVBox() {
        return canWrapIn(WrapInType.VBOX);
    }

    public void wrapInVBox() {
        wrapAndSelect(null, WrapInType.VBOX);
    }

    /**
     * Reads the scope, the scope path and the selection before calling wrap, because wrap clears
     * the project's selection. The saved values are used to select the new container inside the
     * old scope.
     */
    private Element wrapAndSelect(Transaction t, WrapInType wrapType) {
        // remember current selection
        SelectionContext context = getSelectionContext();
        ComponentPath scopePath = context.getScopePath();
        Object scope = context.getScope();
        ComponentReference[] ref = context.getSelection();

        // create the group
        Element newContainer = wrap(null, wrapType);

        // set the selection on the new Group
        if (newContainer != null) {
            // These preconditions are only checked when assertions are enabled; canWrapIn
            // guarantees them for callers that check first.
            assert (scopePath != null);
            assert (!scopePath.isEmpty());
            assert Utils.isSelectionIndexed(ref);
            context.select(scopePath, new ComponentIndexedReference(scope, newContainer.getNode()));
        }
        return newContainer;
    }

    /**
     * Sorts the selection into the parent's child order and opens a transaction labelled with the
     * wrap type's key. It then clears the selection and wraps. On failure it logs, rolls back an
     * owned transaction and returns null. Selecting the new container and taking the snapshot
     * happen only when this method owns the transaction.
     */
    @CheckForNull
    private Element wrap(Transaction transaction, WrapInType wrapType) {
        Project project = project();
        Element group = project.getScreenData().getRootElement();
        // First sort parent selected elements by z-order
        SelectionContext context = getSelectionContext();
        ComponentPath scopePath = context.getScopePath();
        // Sorting is required because wrapElements asserts that the elements appear in strictly
        // increasing child index order.
        ComponentReference[] toGroup = zOrder(context.getSelection());
        Element[] children = SelectionContext.selectedElements(toGroup);
        boolean localTransaction = transaction == null;

        if (localTransaction) {
            transaction = project.getTransactionManager().create(wrapType.displayName);
        }
        try {
            // The selection is cleared before the tree changes, so it never refers to children
            // that are being moved into the new container.
            project.getSelection().clear();
            group = wrapElements(transaction, scopePath, Utils.newList(children), wrapType);
        } catch (Exception e) {
            Utils.println("Failed to group", e);
            if (localTransaction) {
                transaction.rollback();
            }
            return null;
        } finally {
            if (localTransaction) {
                transaction.close();
            }
        }
        if (localTransaction) {
            if (group != null) {
                assert (scopePath != null);
                assert (!scopePath.isEmpty());
                context.select(scopePath, new ComponentIndexedReference(scopePath.getTargetChild(), group.getNode()));
            }
            // The snapshot is taken after the select call, so it records the new container as the
            // selection.
            transaction.takeSelectionSnapshot();
        }
        return group;
    }

    /**
     * Wrap a set of components in a new container.
     */
    @CheckForNull
    private Element wrapElements(Transaction transaction,
            ComponentPath oldParentPath,
            List<Element> toWrap,
            WrapInType wrapType) {
        assert (transaction != null);
        assert (wrapType != null);
        assert toWrap.size() > 0;
        assert oldParentPath != null;

        // The scope is the container whose children are being wrapped; the new container will take
        // their place in it.
        Object scope = oldParentPath.getTargetChild();
        assert scope != null;
        // check parent container type
        ContainerComponentDefinition commonParentDef = ComponentDictionary.lookupContainerDefinition(scope.getClass());
        // Runs only when assertions are enabled. Each element must belong to the old container,
        // and the child indices must strictly increase. For example, indices 1, 3, 4 pass, while
        // 3, 1 fail.
        if (Utils.assertionsEnabled) {
            List<?> children = commonParentDef.listChildren(scope);
            int last = -1;
            Element oldContainer = Element.forNode(oldParentPath.getNearestParentNode());
            for (Element e : toWrap) {
                assert e.getContainer() == oldContainer;
                int i = children.indexOf(e.getNode());
                assert i >= 0 : e + " not found in " + scope;
                assert i > last;
                last = i;
            }
        }
        Parent groupNode = wrapType.makeNewContainer();
        Element groupActor = Element.create(groupNode);

        // The new container gets the base name, such as "AnchorPane", as its id.
        String id = wrapType.idBaseName;
        groupActor.setId(id);

        // compute bounds of elements
        Bounds rubberBounds = Utils.unionOfBounds(Utils.BoundSelector.BOUNDS_IN_CONTAINER, toWrap);

        groupActor = wrapType.wrap(transaction, oldParentPath, groupActor, toWrap, rubberBounds);
        return groupActor;
    }

    /**
     * Requires a single non-root selected child inside a container whose children are Nodes. The
     * child's own class must have a container definition whose instance class is a Control or a
     * Region. trimToSelected then makes that child the project root.
     */
    public boolean canTrimToSelected() {
        if (selectionIsRoot()) {
            return false;
        }
        if (selectionIsVoid()) {
            return false;
        }
        SelectionContext context = getSelectionContext();
        ComponentReference[] selection = context.getSelection();
        if (selection.length != 1) {
            return false;
        }
        Object parentObject = context.getScope();
        ContainerComponentDefinition def = ComponentDictionary.lookupContainerDefinition(parentObject.getClass(), false);
        if (def == null) {
            return false;
        }
        if (!Node.class.isAssignableFrom(def.getChildrenClass())) {
            return false;
        }
        Object wrappee = selection[0].getChildComponent();
        if (wrappee instanceof Node) {
            Node newroot = (Node) wrappee;
            ContainerComponentDefinition newdef = ComponentDictionary.lookupContainerDefinition(newroot.getClass(), false);
            if (newdef == null) {
                return false;
            }
            return Control.class.isAssignableFrom(newdef.getInstanceClass())
                    || Region.class.isAssignableFrom(newdef.getInstanceClass());
        }
        return false;
    }

    /**
     * Does nothing when the check fails, so no transaction is opened.
     */
    public void trimToSelected() {
        if (!canTrimToSelected()) {
            return;
        }
        SelectionContext context = getSelectionContext();
        ComponentReference[] selection = context.getSelection();
        assert selection.length == 1;
        Object parentObject = context.getScope();
        ComponentPath parentPath = context.getScopePath();
        ComponentReference newRootRef = selection[0];
        ContainerComponentDefinition def = ComponentDictionary.lookupContainerDefinition(parentObject.getClass(), false);
        assert (def != null);
        assert Node.class.isAssignableFrom(def.getChildrenClass());

        Object wrappee = selection[0].getChildComponent();
        assert wrappee instanceof Node;

        Project project = project();
        // The transaction label takes the simple class name of the new root as its argument.
        Transaction transaction = project.getTransactionManager()
                .create("transaction.setroot", wrappee.getClass().getSimpleName());
        try {
            project.setAsRoot(transaction, parentPath, newRootRef);
        } catch (RuntimeException x) {
            if (!transaction.isAborted()) {
                transaction.abort(x);
            }
            throw x;
        } catch (Error e) {
            if (!transaction.isAborted()) {
                transaction.abort(e);
            }
            throw e;
        } finally {
            if (!transaction.isClosed()) {
                transaction.close();
            }
        }
    }

    /**
     * True when the root is a container of Nodes that holds exactly one child, and that child is a
     * container whose instance class is a Control or a Region. For example, a root AnchorPane
     * holding one VBox gives true; one holding a VBox and a Button gives false.
     */
    public boolean canUnwrapRoot() {
        Project project = project();
        Node rootNode = project.getRootComponent();
        ContainerComponentDefinition def = ComponentDictionary.lookupContainerDefinition(rootNode.getClass(), false);
        if (def == null) {
            return false;
        }
        if (!Node.class.isAssignableFrom(def.getChildrenClass())) {
            return false;
        }
        List<?> children = def.listChildren(rootNode);
        if (children.size() != 1) {
            return false;
        }
        Object wrappee = children.get(0);
        if (wrappee instanceof Node) {
            Node newroot = (Node) wrappee;
            ContainerComponentDefinition newdef = ComponentDictionary.lookupContainerDefinition(newroot.getClass(), false);
            if (newdef == null) {
                return false;
            }
            return Control.class.isAssignableFrom(newdef.getInstanceClass())
                    || Region.class.isAssignableFrom(newdef.getInstanceClass());
        }
        return false;
    }

    public void unwrapRoot() {
        if (!canUnwrapRoot()) {
            return;
        }
        Project project = project();
        ComponentPath parentPath = project.getRootPath();
        Node rootNode = project.getRootComponent();
        ContainerComponentDefinition def = ComponentDictionary.lookupContainerDefinition(rootNode.getClass(), false);
        assert (def != null);
        List<?> children = def.listChildren(rootNode);
        assert children.size() == 1;

        Object wrappee = children.get(0);
        assert wrappee instanceof Node;

        // The single child is addressed by an indexed reference from the current root, so
        // setAsRoot can promote it in its place.
        ComponentReference childRef = new ComponentIndexedReference(rootNode, wrappee);
        Transaction transaction = project().getTransactionManager().create("transaction.unwrap", rootNode.getClass().getSimpleName());
        try {
            project.setAsRoot(transaction, parentPath, childRef);
        } catch (RuntimeException x) {
            if (!transaction.isAborted()) {
                transaction.abort(x);
            }
            throw x;
        } catch (Error e) {
            if (!transaction.isAborted()) {
                transaction.abort(e);
            }
            throw e;
        } finally {
            if (!transaction.isClosed()) {
                transaction.close();
            }
        }
    }

    /**
     * Needs exactly one selected reference. A selected root is handed to canUnwrapRoot; otherwise
     * the reference must be indexed, and the child's definition decides.
     */
    public boolean canUnwrap() {
        ComponentReference[] selected = getSelectionContext().getSelection();
        if (selected.length != 1) {
            return false;
        }
        if (selectionIsRoot()) {
            return canUnwrapRoot();
        }
        if (!Utils.isSelectionIndexed(selected)) {
            return false;
        }
        Object child = selected[0].getChildComponent();
        if (child == null) {
            return false;
        }
        ComponentDefinition childDefinition = ComponentDictionary.lookupDefinition(child.getClass());
        return childDefinition.canUnwrapTargetComponent(selected[0]);
    }

    /**
     * Order matters here. The selection is read first, then checked, then cleared. Next come the
     * unwrap inside a transaction and the close. Finally the former children are selected in the
     * old scope, and the snapshot is taken.
     */
    public void unwrap() {
        // Remember selection (for multiple selection)
        SelectionContext context = getSelectionContext();
        // Taken before canUnwrap and clear, so the group reference used below is the one that was
        // selected when the command started.
        ComponentReference[] selection = Arrays.copyOf(context.getSelection(), context.getSelection().length);
        Object scope = context.getScope();
        ComponentPath scopePath = context.getScopePath();
        if (!canUnwrap()) {
            return;
        }
        if (selectionIsRoot()) {
            unwrapRoot();
            return;
        }
        ComponentReference groupRef = selection[0];
        Object groupComponent = groupRef.getChildComponent();
        assert groupComponent != null;
        ContainerComponentDefinition definition = ComponentDictionary.lookupContainerDefinition(groupComponent.getClass());
        if (!definition.canUnwrapTargetComponent(groupRef)) {
            return;
        }
        assert groupRef instanceof ComponentIndexedReference;
        // The child list is captured before the unwrap removes the group; afterwards these
        // children sit directly in the scope and become the new selection.
        List<?> children = definition.listChildren(groupComponent);
        WrapInType wrapType = WrapInType.valueOf(groupComponent.getClass());
        // This check runs before the transaction is created, so throwing here leaves nothing to
        // roll back.
        if (wrapType == null) {
            throw new UnsupportedOperationException("Can't unwrap elements of " + groupComponent.getClass());
        }
        Transaction transaction = project().getTransactionManager().create("transaction.unwrap", wrapType.containerClass.getSimpleName());

        // Clear selection
        context.clear();
        try {
            wrapType.unwrap(this, groupRef, transaction);
        } finally {
            transaction.close();
        }

        // The groupComponent has been removed, select its former children
        context.select(scopePath, Utils.makeIndexedReferences(editor.getProject(), scope, children));
        transaction.takeSelectionSnapshot();
    }

    //---- GRID modification ----
    /**
     * Describes a grid update action for a selection of a GridPaneComponentDefinition.GridAxis.
     */
    public enum GridAction {

        ADD, MOVE, DELETE, INCREASE_SPAN, DECREASE_SPAN;

        //---- Update info
        /**
         * In the case of ADD and MOVE, this method returns whether an additional GridPlace position argument needs to
         * be specified. Conversely it indicates that the action should happen where the selection is.
         *
         * @return true if an additional GridPlace position argument needs to be specified.
         */
        public boolean hasQualifier() {
            return this == ADD || this == MOVE;
        }

        public boolean isSpan() {
            return this == INCREASE_SPAN || this == DECREASE_SPAN;
        }

        /**
         * Does this action require a prior selection of one (or more) items. A notable exception to this is the ADD
         * action which can happen without a selection, although the presence of a selection is taken into account to
         * decide where to create the new item.
         *
         * @return true if this action can only happen if one (or more) items have been selected.
         */
        public boolean requiresSelection() {
            return this != ADD;
        }

        /**
         * Returns the action's verb.
         *
         * @return the action's verb.
         * @pre GridAction != null
         * @post returnValue != null
         */
        public String getVerb() {
            switch (this) {
                case ADD:
                    return "Add";
                case MOVE:
                    return "Move";
                case DELETE:
                    return "Delete";
                case INCREASE_SPAN:
                    return "Increase";
                case DECREASE_SPAN:
                    return "Decrease";
                default:
                    throw new IllegalArgumentException("" + this);
            }
        }

        /**
         * Returns a human-friendly key for description.
         *
         * @param what the targeted GridAxis.
         * @param where the relative position in which the action applies, if any
         * @return a human-friendly key for description
         * @pre GridAction != null
         * @pre GridAxis != null
         * @pre where != null == hasQualifier()
         * @post returnValue != null
         */
        public String getKey(GridAxis what, GridPlace where) {
            // For example, ADD on ROW with BEFORE gives "add-row-above", MOVE on COLUMN with AFTER
            // gives "move-column-after", and INCREASE_SPAN on ROW gives "increase-row-span".
            StringBuilder sb = new StringBuilder();
            sb.append(getVerb().toLowerCase());
            switch (what) {
                case ROW:
                    sb.append("-row");
                    break;
                case COLUMN:
                    sb.append("-column");
                    break;
            }
            if (hasQualifier()) {
                switch (where) {
                    case BEFORE:
                        sb.append(what == GridAxis.ROW ? "-above" : "-before");
                        break;
                    case AFTER:
                        sb.append(what == GridAxis.ROW ? "-below" : "-after");
                        break;
                }
            }
            if (isSpan()) {
                sb.append("-span");
            }
            return sb.toString();
        }
    } // GridAction

    /**
     * Used to specify a relative position for a GridAction.
     */
    public enum GridPlace {

        BEFORE, AFTER;

        /**
         * Gives the neighbouring index: BEFORE 0 gives -1, which canModifyGrid rejects. AFTER on
         * the last item gives count, which it rejects as well.
         */
        int moveTo(int from) {
            switch (this) {
                case BEFORE:
                    return from - 1;
                case AFTER:
                    return from + 1;
                default:
                    throw new IllegalArgumentException("" + this);
            }
        }

        /**
         * Treats the range end as inclusive, as computeIndexRangeFor builds it. For selected rows
         * 2 to 4, BEFORE inserts at 2 and AFTER inserts at 5.
         */
        public int addAt(IndexRange from) {
            switch (this) {
                case BEFORE:
                    return from.getStart();
                case AFTER:
                    return from.getEnd() + 1;
                default:
                    throw new IllegalArgumentException("" + this);
            }
        }

    } // GridPlace

    /**
     * For row, column and move actions the grid is the single selected GridPane. For span actions
     * it is the scope, and the selection is a child inside it. The type checks are assertions
     * only, so callers must run canModifyGrid first.
     */
    private GridPaneComponentDefinition.Grid getSelectedGrid(GridAction how) {
        SelectionContext context = getSelectionContext();

        final Element gridElement;
        if (!how.isSpan()) {
            ComponentReference[] selection
                    = context.getSelection();
            assert (selection.length == 1);
            gridElement = Element.forChildComponent(selection[0]);
            assert gridElement != null;
        } else {
            Object scope = context.getScope();
            assert scope instanceof Node;
            gridElement = Element.forNode((Node) scope);
        }
        assert gridElement != null;
        assert gridElement.getNode() instanceof GridPane;
        GridPane gridPane = (GridPane) gridElement.getNode();
        ContainerComponentDefinition definition = ComponentDictionary.lookupContainerDefinition(gridPane.getClass());
        assert definition instanceof GridPaneComponentDefinition;

        GridPaneComponentDefinition.Grid grid = ((GridPaneComponentDefinition) definition).getGridFor(gridPane);

        return grid;
    }

    /**
     * True for a single selected component that is either a GridPane itself or a child inside a
     * GridPane scope.
     */
    public boolean canModifyGridPane() {
        SelectionContext selection = getSelectionContext();
        ComponentReference[] selected = selection.getSelection();
        if (selected.length != 1) {
            return false;
        }
        // selectionScope is a GridPane
        // component is the selected GridPane
        if (selectionScopeIsInstanceOf(GridPane.class)) {
            return true;
        }
        if (selectionIsInstanceOf(GridPane.class)) {
            return true;
        }
        return false;
    }

    /**
     * The span defaults to 1 when unset, and values below 1 count as 1. The child must occupy one
     * non-negative index, and index plus span must stay below the count. For example, column 2
     * with span 1 in a 4-column grid gives 3 < 4, true; with span 2 it gives 4 < 4, false.
     */
    public boolean canIncreaseSpan(GridPaneComponentDefinition.Grid grid, ComponentReference[] selected, GridAxis what, IndexRange indexes) {
        if (selected.length != 1) {
            return false;
        }
        Element element = Element.forChildComponent(selected[0]);
        if (element == null) {
            return false;
        }
        Integer spanConstraint = what.getSpanConstraint().getFor(element.getNode());
        int span = spanConstraint == null ? 1 : spanConstraint;
        if (span < 1) {
            span = 1;
        }
        return indexes != null && indexes.getStart() == indexes.getEnd() && indexes.getStart() >= 0 && indexes.getEnd() + span < what.getItemDimension(grid).getCount();
    }

    /**
     * Unlike increase, an unset span gives false, because there is no explicit span above 1 to
     * shrink.
     */
    public boolean canDecreaseSpan(GridPaneComponentDefinition.Grid grid, ComponentReference[] selected, GridAxis what, IndexRange indexes) {
        if (selected.length != 1) {
            return false;
        }
        Element element = Element.forChildComponent(selected[0]);
        if (element == null) {
            return false;
        }
        Integer spanConstraint = what.getSpanConstraint().getFor(element.getNode());
        if (spanConstraint == null) {
            return false;
        }
        int span = spanConstraint;
        return indexes != null && indexes.getStart() == indexes.getEnd() && indexes.getStart() >= 0 && span > 1;
    }

    /**
     * Row, column and move actions need the selection to be a GridPane and work on the rows or
     * columns selected in it. Span actions need exactly one child selected inside a GridPane
     * scope. After those checks the selected index range decides, per action.
     */
    public boolean canModifyGrid(GridAction how, GridAxis what, GridPlace where) {
        assert how != null;
        assert what != null;
        assert where != null == how.hasQualifier();

        SelectionContext context = getSelectionContext();
        if (how.requiresSelection() && selectionIsVoid()) {
            return false;
        }
        if (!how.isSpan() && !selectionIsInstanceOf(GridPane.class)) {
            return false;
        }
        if (how.isSpan() && !selectionScopeIsInstanceOf(GridPane.class)) {
            return false;
        }

        ComponentReference[] selected = context.getSelection();
        if (how.isSpan() && selected.length != 1) {
            return false;
        }
        // Check index bounds
        GridPaneComponentDefinition.Grid grid = getSelectedGrid(how);
        GridPaneComponentDefinition.BaseGridDimension dim = what.getItemDimension(grid);
        // ADD with nothing selected still yields a range, from 0 to the item count; the other
        // actions yield null when nothing is selected.
        IndexRange indexes = computeIndexRangeFor(how, what, dim);
        switch (how) {
            case ADD:
                return indexes != null;
            case MOVE:
                // For example, a single selected row 0 moved BEFORE gives -1, so the move is
                // refused; row 2 of 4 moved AFTER gives 3 < 4, so it is allowed.
                return indexes != null
                        // only support moving of one item for the moment
                        && indexes.getStart() == indexes.getEnd()
                        && where.moveTo(indexes.getStart()) >= 0
                        && where.moveTo(indexes.getEnd()) < what.getItemDimension(grid).getCount();
            case DELETE:
                // DELETE also defers to the axis's isLastItem check on the current selection.
                return indexes != null
                        && !what.isLastItem(dim, getSelectionContext());
            case INCREASE_SPAN:
                return indexes != null && canIncreaseSpan(grid, selected, what, indexes);
            case DECREASE_SPAN:
                return indexes != null && canDecreaseSpan(grid, selected, what, indexes);
            default:
                return false;
        }
    }

    /**
     * The index range is recomputed from the current selection. A null range throws, so callers
     * should check canModifyGrid with the same arguments first. The name becomes the transaction
     * label.
     */
    public void modifyGrid(String name, GridAction how, GridAxis what, GridPlace where) {
        assert how != null;
        assert what != null;
        assert where != null == how.hasQualifier();
        // Check index bounds
        GridPaneComponentDefinition.BaseGridDimension dim = what.getItemDimension(getSelectedGrid(how));
        IndexRange indexes = computeIndexRangeFor(how, what, dim);
        if (indexes == null) {
            throw new UnsupportedOperationException("Bad selection.");
        }

        switch (how) {
            case ADD:
                addGridItems(name, dim, indexes, where);
                break;
            case MOVE:
                moveGridItems(name, dim, indexes, where);
                break;
            case DELETE:
                deleteGridItems(name, dim);
                break;
            case INCREASE_SPAN:
                increaseSpan(name, dim);
                break;
            case DECREASE_SPAN:
                decreaseSpan(name, dim);
                break;
            default:
                throw new IllegalArgumentException("" + how);
        }
    }

    /**
     * Applies to each selected child: an unset span becomes 2, otherwise max(1, span + 1). A
     * result of 1 clears the constraint instead of storing it. For example, span 1 becomes 2, and
     * span -3 becomes 1, so it is cleared.
     */
    private void increaseSpan(String name, GridPaneComponentDefinition.BaseGridDimension dim) {
        GridAxis axis = dim.getAxis();
        Transaction t = project().getTransactionManager().create(name);
        try {
            for (ComponentReference cr : getSelectionContext().getSelection()) {
                Element e = Element.forChildComponent(cr);
                assert e != null;
                Node n = e.getNode();
                Integer spanConstraint = axis.getSpanConstraint().getFor(n);
                int span = spanConstraint == null ? 2 : Math.max(1, spanConstraint + 1);
                if (span > 1) {
                    t.setLayoutConstraintFor(e, n, axis.getSpanConstraint(), span);
                } else {
                    t.setLayoutConstraintFor(e, n, axis.getSpanConstraint(), null);
                }
            }
        } finally {
            t.close();
        }
    }

    /**
     * Applies to each selected child: an unset span stays unset, otherwise max(1, span - 1). For
     * example, span 3 becomes 2, and span 2 becomes 1, which clears the constraint.
     */
    private void decreaseSpan(String name, GridPaneComponentDefinition.BaseGridDimension dim) {
        GridAxis axis = dim.getAxis();
        Transaction t = project().getTransactionManager().create(name);
        try {
            for (ComponentReference cr : getSelectionContext().getSelection()) {
                Element e = Element.forChildComponent(cr);
                assert e != null;
                Node n = e.getNode();
                Integer spanConstraint = axis.getSpanConstraint().getFor(n);
                int span = spanConstraint == null ? 1 : Math.max(1, spanConstraint - 1);
                if (span > 1) {
                    t.setLayoutConstraintFor(e, n, axis.getSpanConstraint(), span);
                } else {
                    t.setLayoutConstraintFor(e, n, axis.getSpanConstraint(), null);
                }
            }
        } finally {
            t.close();
        }
    }

    /**
     * The insertion index is clamped to the current count. For example, with 3 rows and rows 1 to
     * 2 selected, AFTER gives 3, which equals the count, so the row is appended and row 2 serves
     * as the neighbour. With no rows selected the range is 0 to count, so AFTER is clamped to
     * count and BEFORE inserts at 0.
     */
    private void addGridItems(String name, GridPaneComponentDefinition.BaseGridDimension dim, IndexRange which, GridPlace where) {
        assert which != null;
        int to = where.addAt(which);
        int count = dim.getCount();
        if (to > count) {
            to = count;
        }
        // Read before the add, so afterwards it tells whether any row or column was selected.
        int[] selected = dim.getAxis().getSelectedItems(getSelectionContext());
        Transaction t = project().getTransactionManager().create(name);
        try {
            dim.add(t, to,
                    // -1 when the grid is empty, otherwise an existing
                    // item next to the insertion index
                    count == 0 ? -1 : (to == count ? count - 1 : to));
        } finally {
            t.close();
        }
        // The new item becomes the selection after an AFTER insert or when nothing was selected. A
        // BEFORE insert with an existing selection leaves the selection unchanged.
        if (where == GridPlace.AFTER || selected.length == 0) {
            dim.getAxis().selectItem(getSelectionContext(), to);
        }
        t.takeSelectionSnapshot();
    }

    /**
     * Throws unless exactly one index is selected. The item moves to the neighbouring index and
     * stays selected there.
     */
    private void moveGridItems(String name, GridPaneComponentDefinition.BaseGridDimension dim, IndexRange which, GridPlace where) {
        if (which == null || which.getStart() != which.getEnd()) {
            // Only a single item can be moved
            throw new UnsupportedOperationException("Bad selection.");
        }
        int from = which.getStart();
        int to = where.moveTo(from);
        Transaction t = project().getTransactionManager().create(name);
        try {
            dim.move(t, from, to);
        } finally {
            t.close();
        }
        dim.getAxis().selectItem(getSelectionContext(), to);
        t.takeSelectionSnapshot();
    }

    /**
     * Does nothing when no row or column is selected. Deletes run in the order the axis reports
     * the selected indexes.
     */
    private void deleteGridItems(String name, GridPaneComponentDefinition.BaseGridDimension dim) {
        int[] selectedIndexes = dim.getAxis().getSelectedItems(getSelectionContext());
        if (selectedIndexes == null || selectedIndexes.length == 0) {
            return;
        }
        Transaction t = project().getTransactionManager().create(name);
        try {
            for (int index : selectedIndexes) {
                dim.delete(t, index);
            }
        } finally {
            t.close();
            // This runs in the finally block after close, so the current scope and selection are
            // re-selected even when a delete throws, and the snapshot follows.
            getSelectionContext().select(getSelectionContext().getScopePath(), getSelectionContext().getSelection());
            t.takeSelectionSnapshot();
        }
    }

    //---- END GRID modification ----
    public boolean canUseComputedSizes() {
        SelectionContext context = getSelectionContext();
        ComponentReference[] selected = context.getSelection();
        if (selected.length == 0) {
            return false;
        }
        for (ComponentReference ref : selected) {
            if (!ref.getChildDefinition().canUseComputedSizes(ref.getChildComponent())) {
                return false;
            }
        }
        return true;
    }

    public void useComputedSizes() {
        useComputedSizes(null);
    }

    /**
     * An owned transaction is closed only if still open, and there is no rollback: an exception
     * propagates after the close. A caller's transaction is left to the caller.
     */
    public void useComputedSizes(Transaction transaction) {
        assert canUseComputedSizes();
        Project project = project();
        boolean localTransaction = transaction == null;
        if (localTransaction) {
            transaction = project.getTransactionManager().create("transaction.use.computed.sizes");
        }
        try {
            SelectionContext context = getSelectionContext();
            ComponentReference[] selected = context.getSelection();
            for (ComponentReference ref : selected) {
                ComponentDefinition def = ref.getChildDefinition();
                Object component = ref.getChildComponent();
                assert def.canUseComputedSizes(component);
                def.useComputedSizes(component, transaction);
            }
        } finally {
            if (localTransaction) {
                if (!transaction.isClosed()) {
                    transaction.close();
                }
            }
        }
    }

    public void toggleLock(ComponentPath scopePath, ComponentReference actor) {
        toggleLock(scopePath, Collections.singletonList(actor));
    }

    /**
     * Flips the lock of each reference that maps to an element and skips the rest. Components that
     * were locked are unlocked and become the new selection, replacing the old one. For example,
     * with A locked and B unlocked, A ends up unlocked and selected while B ends up locked and not
     * selected.
     */
    public void toggleLock(ComponentPath scopePath, Collection<ComponentReference> refs) {
        if (refs.isEmpty()) {
            return; // nothing to do.
        }
        SelectionContext context = getSelectionContext();

        List<ComponentReference> unlocked = new ArrayList<>();
        for (ComponentReference ref : refs) {
            Element e = Element.forChildComponent(ref);
            if (e == null) {
                continue;
            }
            boolean locked = isLocked(e);
            if (locked) {
                unlocked.add(ref);
                assert ref.getParentComponent() == scopePath.getTargetChild();
            }
            setLocked(e, !locked);
        }
        context.select(scopePath, unlocked);
    }

    /**
     * Arrays with fewer than two references are returned as they are. Otherwise all references
     * must share one parent, which is asserted. The parent's child list is filtered to the
     * selected components by identity, so the result follows container order. For example,
     * children [a,b,c,d] with selection [d,b] give [b,d].
     */
    private ComponentReference[] zOrder(ComponentReference[] selection) {
        if (selection.length < 2) {
            return selection;
        }
        ComponentReference[] res = new ComponentReference[selection.length];
        Map<Object, ComponentReference> map = Utils.newIdentityMap();
        Object scope = null;
        for (ComponentReference ref : selection) {
            assert (scope == null || scope == ref.getParentComponent());
            scope = ref.getParentComponent();
            assert (scope != null);
            map.put(ref.getChildComponent(), ref);
        }
        ContainerComponentDefinition def = ComponentDictionary.lookupContainerDefinition(scope.getClass());
        // The filter runs on the list returned by Utils.newList rather than on the list from the
        // definition.
        List<?> children = Utils.newList(def.listChildren(scope));
        children.retainAll(map.keySet());
        assert children.size() == res.length;
        int i = 0;
        for (Object c : children) {
            res[i++] = map.get(c);
            assert res[i - 1] != null;
            assert res[i - 1].getChildComponent() == c;
        }
        return res;
    }

    /**
     * Sorts by each element's index among its container's children. Collections.sort is stable, so
     * elements with equal indexes, for example from different containers, keep their input order.
     */
    private List<Element> zOrder(List<Element> actors) {
        if (actors.size() <= 1) {
            return actors;
        }
        List<ElementDepth> depths = new ArrayList<>(actors.size());
        for (Element actor : actors) {
            ElementDepth depth = ElementDepth.get(actor);
            depths.add(depth);
        }
        Collections.sort(depths);
        List<Element> sorted = new ArrayList<>(actors.size());
        for (ElementDepth depth : depths) {
            Element actor = depth.actor;
            sorted.add(actor);
        }
        return sorted;
    }

    private static class ElementDepth implements Comparable<ElementDepth> {

        ElementDepth(Element actor, int depth) {
            this.actor = actor;
            this.depth = depth;
        }

        Element actor;
        int depth;

        @Override
        public int compareTo(ElementDepth o) {
            // Subtraction cannot overflow here, since indexes are child positions or -1.
            return depth - o.depth;
        }

        /**
         * indexOf gives -1 when the element is missing from its container's list, which sorts it
         * first.
         */
        static ElementDepth get(Element actor) {
            Element parent = actor.getContainer();
            List<Element> siblings = parent.getContained();
            return new ElementDepth(actor, siblings.indexOf(actor));
        }
    }

    /**
     * Copies in z-order. For each node it stores the layout bounds, which paste uses to restore
     * the size, and the bounds in the container, whose union becomes the selection bounds that
     * place the group on paste. Non-node components are appended after the nodes, without bounds.
     */
    public void copy() {
        Project sourceProject = editor.getProject();
        SelectionContext context = getSelectionContext();
        List<Element> toCopy = zOrder(getCommittedSelection());
        List<Node> nodes = Utils.nodes(toCopy);
        List<Object> selected = Utils.newList(nodes);
        // Extract bounds
        List<SerializableBounds> bounds = new ArrayList<>(nodes.size());

        Bounds[] container = new Bounds[nodes.size()];
        int i = 0;
        for (Node n : nodes) {
            bounds.add(new SerializableBounds(Utils.BoundSelector.LAYOUT_BOUNDS_FOR_PASTE.getBounds(n)));
            container[i++] = Utils.BoundSelector.BOUNDS_IN_CONTAINER.getBounds(n);
        }

        ComponentReference[] selectedRefs = context.getSelection();
        if (selectedRefs.length != nodes.size()) {
            // Some of the selected refs are not Nodes, add them to the
            // selection to be copied.
            List<Object> selection = Utils.newList(Utils.components(selectedRefs));
            selection.removeAll(nodes);
            selected.addAll(selection);
        }
        // Set the clipboard content
        ClipboardController.setContent(sourceProject, selected, bounds, new SerializableBounds(Utils.unionOfBounds(container)));
    }

    /**
     * canDelete and canCut apply the same rule: a non-empty, root-free selection whose named child
     * slots may all be set to null.
     */
    public boolean canDelete() {
        if (selectionIsVoid() || selectionContainsRoot()) {
            return false;
        }
        return canDelete(getSelectionContext().getSelection());
    }

    public boolean canCut() {
        if (selectionIsVoid() || selectionContainsRoot()) {
            return false;
        }
        return canDelete(getSelectionContext().getSelection());
    }

    /**
     * Copy only needs something selected; unlike cut and delete, it allows the root.
     */
    public boolean canCopy() {
        if (selectionIsVoid()) {
            return false;
        }
        return true;
    }

    /**
     * The selection is read and then cleared before any deletion, so it never refers to removed
     * components. The deletions happen one by one, in selection order, in one transaction.
     */
    public void delete() {
        assert canDelete();
        Transaction transaction = project().getTransactionManager().create("transaction.delete");
        ComponentReference[] deletables = getSelectionContext().getSelection();
        getSelectionContext().clear();
        try {
            for (ComponentReference r : deletables) {
                ComponentDictionary.delete(r, transaction);
            }
        } finally {
            transaction.close();
        }
    }

    /**
     * copy leaves the selection as it is, so the length check only skips delete when nothing was
     * selected.
     */
    public void cut() {
        copy();
        if (getSelectionContext().getSelection().length > 0) {
            delete();
        }
    }

    public boolean canPaste() {
        return canPaste(PasteMethod.SIMPLE);
    }

    public boolean canPasteInto() {
        return canPaste(PasteMethod.SPECIAL);
    }

    /**
     * True when exactly one component is selected and it is the screen's root element.
     */
    private boolean selectionIsRoot() {
        // Return true if selection root is selected
        SelectionContext selection = getSelectionContext();
        Project project = project();
        ComponentReference[] selected = selection.getSelection();
        return selected.length == 1 && Element.forChildComponent(selected[0]) == project.getScreenData().getRootElement();
    }

    /**
     * True when the root element is among the selected elements, alone or with others.
     */
    private boolean selectionContainsRoot() {
        // Return true if selection contains the root
        SelectionContext selection = getSelectionContext();
        Project project = project();
        ComponentReference[] selected = selection.getSelection();
        return selected.length > 0 && Arrays.asList(SelectionContext.selectedElements(selected)).contains(project.getScreenData().getRootElement());
    }

    private boolean selectionIsVoid() {
        SelectionContext selection = getSelectionContext();
        ComponentReference[] selected = selection.getSelection();
        return selected.length == 0;
    }

    /**
     * Works in two walks. The first walks each selected subtree and collects the references whose
     * model has a non-empty fx:id. The second walks the whole tree from the root, skipping the
     * collected references and removing every other component it reaches. The result is true when
     * some collected component is reached only through the selection.
     */
    public boolean selectionContainsFxId() {
        final ComponentReference[] selected = getSelectionContext().getSelection();
        final List<ComponentReference> selectedRefWithFxId = Utils.newList();
        Utils.ComponentPathEventHandler selectedFxIdVisitor = new Utils.ComponentPathEventHandler() {
            @Override
            public Utils.Visit push(ComponentReference ref) {
                String fxId = Model.getFxId(Model.get(ref.getChildComponent()));
                if (fxId != null && !fxId.isEmpty()) {
                    selectedRefWithFxId.add(ref);
                }
                return Utils.Visit.DESCEND;
            }

            @Override
            public void pop() {
            }
        };
        for (ComponentReference from : selected) {
            Utils.visit(from, selectedFxIdVisitor);
        }
        final Set<Object> selectedChildWithFxId = Utils.toComponentChild(selectedRefWithFxId);
        Utils.ComponentPathEventHandler notSelectedFxIdVisitor = new Utils.ComponentPathEventHandler() {
            @Override
            public Utils.Visit push(ComponentReference ref) {
                if (selectedRefWithFxId.contains(ref)) {
                    return Utils.Visit.SKIP;
                }
                selectedChildWithFxId.remove(ref.getChildComponent());
                return Utils.Visit.DESCEND;
            }

            @Override
            public void pop() {
            }

        };
        Utils.visit(project().getRootPath().getTargetReference(), notSelectedFxIdVisitor);
        return !selectedChildWithFxId.isEmpty();
    }

    /**
     * True only for exactly one selected component that is an instance of the type; a
     * multi-selection gives false.
     */
    public boolean selectionIsInstanceOf(final @Nonnull Class<? extends Node> type
    ) {
        SelectionContext selection = getSelectionContext();
        ComponentReference[] selected = selection.getSelection();
        return selected.length == 1 && type.isInstance(selected[0].getChildComponent());
    }

    private boolean selectionScopeIsVoid() {
        SelectionContext selection = getSelectionContext();
        Object scope = selection.getScope();
        return scope == null;
    }

    public boolean selectionScopeIsInstanceOf(final @Nonnull Class<? extends Node> type
    ) {
        SelectionContext selection = getSelectionContext();
        Object scope = selection.getScope();
        return scope != null && type.isInstance(scope);
    }

    /**
     * For row, column and move actions, the range spans the minimum and maximum selected indexes;
     * for ADD with none selected it is 0 to count. For span actions it spans the selected
     * children's row or column constraints, and any child without an element or a constraint gives
     * null. The end is inclusive. For example, rows 3 and 1 give (1,3).
     */
    private IndexRange computeIndexRangeFor(final GridAction how, final GridAxis item, final GridPaneComponentDefinition.BaseGridDimension dim) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        SelectionContext selection = getSelectionContext();
        if (!how.isSpan()) {
            int[] selectedIndexes = item.getSelectedItems(selection);

            for (int index : selectedIndexes) {
                min = Math.min(min, index);
                max = Math.max(max, index);
            }
            if (min == Integer.MAX_VALUE && how == GridAction.ADD) {
                min = 0;
            }
            if (max == Integer.MIN_VALUE && how == GridAction.ADD) {
                max = dim.getCount();
            }
        } else {
            if (!selectionScopeIsInstanceOf(GridPane.class)) {
                return null;
            }
            ComponentReference[] selected = selection.getSelection();
            if (selected.length == 0) {
                return new IndexRange(0, dim.getCount());
            }
            PropUtils.LayoutConstraint<Integer> constraint = item.getIndexConstraint();
            for (ComponentReference cr : selected) {
                Element e = Element.forChildComponent(cr);
                if (e == null) {
                    return null;
                }
                Node n = e.getNode();
                Integer index = constraint.getFor(n);
                if (index == null) {
                    return null;
                }
                min = Math.min(min, index);
                max = Math.max(max, index);
            }
        }
        // An empty selection for a non-ADD action leaves min above max, which gives null.
        return min > max ? null : new IndexRange(min, max);
    }

    /**
     * Indexed references can always be removed. A named reference, such as a named child slot,
     * counts only if its parent accepts null for that name. An empty array gives false.
     */
    private boolean canDelete(ComponentReference... candidates
    ) {
        int namedReferenceCount = 0;
        int deletableNamedReferenceCount = 0;
        for (ComponentReference r : candidates) {
            if (r instanceof ComponentNamedReference) {
                ComponentNamedReference nr = (ComponentNamedReference) r;
                Object parent = nr.getParentComponent();
                ComponentDefinition def = ComponentDictionary.lookupDefinition(parent.getClass());
                ++namedReferenceCount;
                if (def.canSetNamedChild(parent, nr.getChildName(), null)) {
                    ++deletableNamedReferenceCount;
                }
            }
        }
        return candidates.length > 0 && namedReferenceCount == deletableNamedReferenceCount;
    }

    /**
     * Requires clipboard content, and SPECIAL also requires a selection. A selected root with
     * SIMPLE pastes into the root path; in every other case SelectionContext chooses the parent.
     * That parent must be a container that accepts the cached clipboard components.
     */
    public boolean canPaste(PasteMethod method) {

        SelectionContext context = getSelectionContext();
        if (!ClipboardController.hasSBContent()) {
            return false;
        }
        if (selectionIsVoid() && method == PasteMethod.SPECIAL) {
            return false;
        }
        Project project = project();
        ComponentPath path;
        if (selectionIsRoot() && method == PasteMethod.SIMPLE) {
            path = project.getRootPath();
        } else {
            path = context.getPasteParentPath(method, project.getScreenData().getRootElement().getNode());
        }
        Object pasteParentObject = path.getTargetChild();

        ContainerComponentDefinition def = ComponentDictionary.lookupContainerDefinition(pasteParentObject.getClass(), false);
        if (def == null) {
            return false;
        }

        List<Object> components = ClipboardController.getCachedComponents(project);
        return def.canAddChildren(pasteParentObject, components);
    }

    public void paste() {
        pasteAt(true, PasteMethod.SIMPLE);
    }

    public void pasteInto() {
        pasteAt(true, PasteMethod.SPECIAL);
    }

    /**
     * Tests whether the scope accepts the selected components themselves. The clones are only
     * checked again inside duplicate.
     */
    public boolean canDuplicate() {
        SelectionContext context = getSelectionContext();
        if (context.isEmpty()) {
            return false;
        }
        if (selectionContainsRoot()) {
            return false;
        }
        ComponentPath path = context.getScopePath();

        Object pasteParentObject = path.getTargetChild();
        ContainerComponentDefinition def = ComponentDictionary.lookupContainerDefinition(pasteParentObject.getClass(), false);
        if (def == null) {
            return false;
        }
        return def.canAddChildren(pasteParentObject, Utils.components(context.getSelection()));
    }

    /**
     * Clones the selection through serialization and appends each clone to the scope. When the
     * scope supports positioning, each clone is moved 10 by 10 from where it was added. The clones
     * become the new selection.
     */
    public void duplicate() {
        Project project = project();
        SelectionContext context = getSelectionContext();
        ComponentPath path = context.getScopePath();
        Object pasteParentObject = path.getTargetChild();
        ContainerComponentDefinition def = ComponentDictionary.lookupContainerDefinition(pasteParentObject.getClass());

        List<Object> toDuplicate = Utils.components(context.getSelection());
        List<Object> clones = SerializedComponents.duplicateObjects(project, toDuplicate);

        if (def.canAddChildren(pasteParentObject, clones)) {
            Transaction t = project.getTransactionManager().create("transaction.duplicate");
            ComponentReference[] newrefs = new ComponentReference[clones.size()];
            try {
                int i = 0;
                for (Object component : clones) {
                    def.addChild(pasteParentObject, component, -1, t);
                    if (def.isChildPositioningSupported()) {
                        assert component instanceof Node;
                        Node node = (Node) component;
                        Element e = Element.forNode(node);
                        assert e != null;
                        NodePosition.moveElementBy(e, 10, 10, t);
                    }
                    newrefs[i++] = new ComponentIndexedReference(pasteParentObject, component);
                }
            } catch (Error e) {
                if (!t.isClosed()) {
                    t.abort(e);
                }
                throw e;
            } catch (RuntimeException r) {
                if (!t.isClosed()) {
                    t.abort(r);
                }
                throw r;
            } finally {
                if (!t.isClosed()) {
                    t.close();
                }
            }
            context.select(path, newrefs);
            t.takeSelectionSnapshot();
        } else {
            // Only reached when the clones are refused; this is checked by assertion only, so in
            // normal runs nothing is added and the selection stays as it was.
            assert false : "can't add " + clones + " to " + pasteParentObject;
        }
    }

    /**
     * The offset is added in the container's local units, not in scene units. For example, in a
     * container scaled by 2, an offset of 10 moves the point 20 scene pixels.
     */
    private FxCoord addOffset(Node container, FxCoord sceneCoord, FxCoord offset) {
        // pasted component should have an offset compared to original component but the pasted component position
        // is computed as a function of the current mouse position
        // we need to add an offset to the position of the pasted component
        FxCoord local = FxCoord.valueOf(container.sceneToLocal(sceneCoord.getX(), sceneCoord.getY()));
        local = local.add(offset);
        return FxCoord.valueOf(container.localToScene(local.getX(), local.getY()));
    }

    /**
     * Places a pasted child so that its position relative to the rest of the group matches the
     * copy. For example, a union min x of 50 and an original child min x of 80 give 30. The
     * child's layout min at local -5 adds -5, so dx is 25 from the insertion point, in container
     * coordinates.
     */
    private FxCoord computeWithOffset(Node container, FxCoord at, Node child, Bounds unionOfBounds, Bounds layoutInContainer) {
        // get local coordinate of the current position (relative to parent)
        FxCoord localAt = FxCoord.valueOf(container.sceneToLocal(at.getX(), at.getY()));
        // get scene coordinate of the current layoutBounds' minimum
        // then convert to local container coordinates
        Point2D childMin = container.sceneToLocal(child.localToScene(child.getLayoutBounds().getMinX(), child.getLayoutBounds().getMinY()));
        // get scene coordinate of the child's origin,
        // then convert to local container coordinates
        Point2D childZero = container.sceneToLocal(child.localToScene(0, 0));
        // compute the offset of original layout bounds compared to real layout bounds of the pasted object
        double dx = layoutInContainer.getMinX() - unionOfBounds.getMinX() + childMin.getX() - childZero.getX();
        double dy = layoutInContainer.getMinY() - unionOfBounds.getMinY() + childMin.getY() - childZero.getY();

        double x = localAt.getX() + dx;
        double y = localAt.getY() + dy;
        FxCoord res = FxCoord.valueOf(container.localToScene(x, y));
        return res;
    }

    /**
     * Pastes the clipboard content inside the actual selection (only if supported by the paste parent).
     */
    public void pasteAt(boolean placePastedActor, PasteMethod pasteMethod
    ) {
        List<ComponentReference> added = Utils.newList();
        Project project = editor.getProject();
        SerializedComponents serializedComponents = ClipboardController.getSerializedComponents();

        // Need to refresh paste list
        List<Object> toPaste = serializedComponents.unmarshall(project);
        SelectionContext context = project.getSelection();
        // An empty clipboard does nothing and opens no transaction.
        if (toPaste.size() > 0) {
            List<Bounds> originalBounds = SerializableBounds.makeBounds(ClipboardController.getSerializedBounds());
            Bounds unionOfBounds = ClipboardController.getSelectionBounds().getBounds();

            Element component = editor.getRootElement();
            ComponentPath parentPath;
            if (selectionIsRoot() && pasteMethod == PasteMethod.SIMPLE) {
                // Paste at root level
                parentPath = project.getRootPath();
                // Pasting into the root switches to SPECIAL, so the insertion point is centred and
                // no OFFSET is added.
                pasteMethod = PasteMethod.SPECIAL;
            } else {
                parentPath = context.getPasteParentPath(pasteMethod, component.getNode());
            }
            Object parentObject = parentPath.getTargetChild();
            ContainerComponentDefinition definition = ComponentDictionary.lookupContainerDefinition(parentObject.getClass());

            // Checked only by assertion; callers are expected to check canPaste first.
            assert definition.canAddChildren(parentObject, toPaste);
            Transaction transaction = project().getTransactionManager().create("transaction.paste");
            try {
                // Place the pasted objects only if the parent supports positioning
                placePastedActor = placePastedActor && definition.isChildPositioningSupported();
                FxCoord offset = null;
                FxCoord at = null;
                if (placePastedActor) {
                    assert parentObject instanceof Node;
                    Element parent = Element.forNode((Node) parentObject);
                    assert parent != null;

                    // One insertion point is computed for the whole group; each child is then
                    // placed relative to it.
                    at = getInsertionPoint(pasteMethod, parent, unionOfBounds, PixelRounding.NONE);
                    offset = isCentered(pasteMethod) ? NOOFFSET : OFFSET;
                    at = addOffset(parent.getNode(), at, offset);
                }
                FxCoord last = null;
                int i = 0;
                for (Object child : toPaste) {
                    definition.addChild(parentObject, child, -1, transaction);
                    if (placePastedActor) {
                        Node parentNode = (Node) parentObject;
                        Bounds b = originalBounds.get(i);
                        // Children with original bounds are placed relative to the group's union
                        // bounds. Children without bounds are placed at the insertion point for
                        // the first one, then each is shifted by the offset from the previous.
                        // With NOOFFSET those children share one point.
                        last = (b == null)
                                ? (last == null) ? at : addOffset(parentNode, last, offset)
                                : computeWithOffset(parentNode, at, (Node) child, unionOfBounds, b);
                        definition.positionChild((Node) parentObject, child, last.getX(), last.getY(), transaction);
                    }
                    added.add(new ComponentIndexedReference(parentObject, child)); // setting correct parent here
                    ++i;
                }
                if (placePastedActor) {
                    // Resize the pasted nodes
                    Node parentNode = (Node) parentObject;
                    // Layout is forced only while the parent is in a scene, so the size comparison
                    // below uses laid-out sizes.
                    if (parentNode.getScene() != null) {
                        Utils.forceLayout(parentNode);
                    }
                    i = 0;
                    for (Object child : toPaste) {
                        Node childNode = (Node) child;
                        Bounds b = originalBounds.get(i);
                        // A child is resized only when it had non-zero original bounds, is
                        // resizable, and its current size differs as needsResize judges.
                        if (b != null && (b.getWidth() != 0 || b.getHeight() != 0) && childNode.isResizable()) {
                            // zero sized bounds are not transmitted
                            if (Utils.needsResize(childNode, b)) {
                                ComponentDefinition def = ComponentDictionary.lookupDefinition(childNode.getClass());
                                def.resize(childNode, b.getWidth(), b.getHeight(), transaction);
                            }
                        }
                        ++i;
                    }
                }
            } finally {
                transaction.close();
            }
            // Selected after the transaction closes, so the selection holds every pasted component
            // in the paste parent.
            context.select(parentPath, added);
        }
    }

    /**
     * Dispatches on the mime type. Actors need a paste parent that accepts the data. Effects need
     * an Effect and a selection made only of elements. Tabs need a TabPane scope. Tooltips and
     * context menus need every selected definition to accept the named child. Menu items, menus
     * and table columns need a container scope that accepts the data after the selection. Any
     * other type gives false.
     */
    public boolean canInsertTransferable(Transferable transferable
    ) {
        Project project = editor.getProject();
        SelectionContext context = project.getSelection();

        ComponentReference[] selected = context.getSelection();
        if ("application/fx-actor".equals(transferable.getMimeType())) {
            // paste method depends on whether the root is selected
            PasteMethod pasteMethod = selectionIsRoot() ? PasteMethod.SPECIAL : PasteMethod.SIMPLE;
            ComponentPath insertionPath = context.getPasteParentPath(pasteMethod, project.getRootComponent());
            Object pasteParentObject = insertionPath.getTargetChild();
            ContainerComponentDefinition def = ComponentDictionary.lookupContainerDefinition(pasteParentObject.getClass(), false);
            if (def == null) {
                return false;
            }
            Object data = transferable.getData();
            return def.canAddChildren(pasteParentObject, java.util.Collections.singletonList(data));
        } else if ("application/fx-effect".equals(transferable.getMimeType())) {
            return selected.length > 0 && transferable.getData() instanceof Effect
                    && SelectionContext.selectedElements(selected).length == selected.length;
        } else if ("application/fx-tab".equals(transferable.getMimeType())) {
            return context.getScope() instanceof TabPane && transferable.getData() instanceof Tab;
        } else if ("application/fx-tooltip".equals(transferable.getMimeType())) {
            if (selectionIsVoid()) {
                return false;
            }
            Object data = transferable.getData();
            for (ComponentReference cr : context.getSelection()) {
                ComponentDefinition def = cr.getChildDefinition();

                if (!def.canSetNamedChild(cr.getChildComponent(), ComponentDefinition.ChildName.TOOLTIP, data)) {
                    return false;
                }
            }
            return context.getSelection().length > 0;
        } else if ("application/fx-context-menu".equals(transferable.getMimeType())) {
            if (selectionIsVoid()) {
                return false;
            }
            Object data = transferable.getData();
            for (ComponentReference cr : context.getSelection()) {
                ComponentDefinition def = cr.getChildDefinition();

                if (!def.canSetNamedChild(cr.getChildComponent(), ComponentDefinition.ChildName.CONTEXT_MENU, data)) {
                    return false;
                }
            }
            return context.getSelection().length > 0;
        } else if ("application/fx-menu-item".equals(transferable.getMimeType())
                || "application/fx-menu".equals(transferable.getMimeType())
                || "application/fx-table-column".equals(transferable.getMimeType())) {
            ComponentPath path = context.getScopePath();
            if (path.isEmpty()) {
                return false;
            }
            final Object target = path.getTargetChild();
            Object data = transferable.getData();
            ComponentReference cr = path.getTargetReference();
            ComponentDefinition def = cr.getChildDefinition();
            if (!(def instanceof ContainerComponentDefinition)) {
                return false;
            }
            // The end is one past the last selected child, or the child count when nothing is
            // selected, so the insertion goes after the selection.
            IndexRange range = getSelectionRange((ContainerComponentDefinition) def, target);

            return ((ContainerComponentDefinition) def).canAddChild(target, data, range.getEnd());
        } else {
            return false;
        }
    }

    /**
     * Unlike computeIndexRangeFor, the end here is exclusive. For example, children [a,b,c,d] with
     * b and c selected give (1,3), so an addChild at 3 lands after c. An empty selection gives 0
     * to size.
     */
    private IndexRange getSelectionRange(ContainerComponentDefinition def, Object container) {
        ComponentReference[] selected = getSelectionContext().getSelection();
        if (selected.length == 0) {
            return new IndexRange(0, def.listChildren(container).size());
        }
        int min = Integer.MAX_VALUE;
        int max = -1;
        List<?> children = def.listChildren(container);
        for (ComponentReference cr : selected) {
            int index = children.indexOf(cr.getChildComponent());
            min = Math.min(min, index);
            max = Math.max(max, index);
        }
        assert min >= 0;
        assert max >= 0;
        return new IndexRange(min, max + 1);
    }

    /**
     * Never returns null, so the warning text can be built by plain concatenation.
     */
    private String message(Throwable t
    ) {
        String m = t.getLocalizedMessage();
        if (m != null) {
            return m;
        }
        return "";
    }

    /**
     * Insert the transferable into the current selection if supported. Failures are reported as warnings and
     * abort the transaction.
     *
     * @param trans the transferable to insert
     */
    public void insertTransferable(Transferable trans
    ) {
        String i18nTransactionKey = "transaction.add.element";
        String errorMessageKey = "menu.insert.error";
        // Effects get their own transaction label and error text; every other type uses the
        // generic ones.
        if ("application/fx-effect".equals(trans.getMimeType())) {
            i18nTransactionKey = "transaction.add.effect";
            errorMessageKey = "menu.modify.effect.error";
        }
        assert canInsertTransferable(trans);
        Project project = editor.getProject();
        String errormsg = Utils.getI18N().getString(errorMessageKey) + " ";
        Transaction transaction = project.getTransactionManager().create(i18nTransactionKey);
        try {
            insertTransferable(trans, transaction);
        } catch (RuntimeException r) {
            Frame f = editor.getFrame();
            if (f != null) {
                f.printWarning(errormsg + message(r), r);
            } else {
                Utils.println(errormsg + message(r), r);
            }
            transaction.abort(r);
        } catch (AssertionError r) {
            Frame f = editor.getFrame();
            if (f != null) {
                f.printWarning(errormsg + message(r), r);
            } else {
                Utils.println(errormsg + message(r), r);
            }
            transaction.abort(r);
        } finally {
            if (!transaction.isClosed()) {
                transaction.close();
            }
        }
    }

    public void insertTransferable(Transferable transferable, Transaction t
    ) {
        Project project = editor.getProject();
        SelectionContext context = project.getSelection();

        // Actors and tabs take the same route: the paste method depends on whether the root is
        // selected, and insertElement adds and places the data.
        if ("application/fx-actor".equals(transferable.getMimeType())
                || "application/fx-tab".equals(transferable.getMimeType())) {
            // paste method depends on whether the root is selected
            PasteMethod pasteMethod = selectionIsRoot() ? PasteMethod.SPECIAL : PasteMethod.SIMPLE;
            context.getPasteParentPath(pasteMethod, project.getRootComponent());
            Object data = transferable.getData();
            AbstractElement element;
            // Finds the existing element wrapper for the data, or creates one for a Node or a Tab.
            // The two assertions then require the wrapper to wrap exactly this data, and to exist
            // whenever the data counts as an abstract element.
            if (AbstractElement.isAbstractElement(data)) {
                if (AbstractElement.forObj(data) == null) {
                    if (data instanceof Node) {
                        element = Element.create((Node) data);
                    } else if (data instanceof Tab) {
                        element = TabElement.create((Tab) data);
                    } else {
                        assert false : "Can't create abstract element for " + data;
                        element = null;
                    }
                } else {
                    element = AbstractElement.forObj(data);
                }
            } else {
                if (data instanceof AbstractElement) {
                    element = (AbstractElement) data;
                } else {
                    element = null;
                }
            }
            assert element == null || element.bean() == data;
            assert element != null || !AbstractElement.isAbstractElement(data);
            insertElement(data, pasteMethod, t);
        } else if ("application/fx-effect".equals(transferable.getMimeType())) {
            // The effect is added to each selected node, one selection path at a time, all in the
            // same transaction.
            for (ComponentPath path : context.getSelectionPaths()) {
                Object target = path.getTargetChild();
                assert target instanceof Node;
                if (target instanceof Node) {
                    Element element = Element.forNode((Node) target);
                    assert element != null;
                    if (element != null) {
                        Object data = transferable.getData();
                        assert data instanceof Effect;
                        if (data instanceof Effect) {
                            Effect effect = (Effect) data;
                            t.addEffect(element, effect);
                        }
                    }
                }
            }
        } else if ("application/fx-tooltip".equals(transferable.getMimeType())) {
            // Sets the tooltip as the named child of each selected component, so every one of them
            // shares the same data object.
            for (ComponentPath path : context.getSelectionPaths()) {
                final Object target = path.getTargetChild();
                Object data = transferable.getData();
                assert data instanceof Tooltip;
                ComponentReference cr = path.getTargetReference();
                cr.getChildDefinition().setNamedChild(target, ComponentDefinition.ChildName.TOOLTIP, data, t);
            }
        } else if ("application/fx-context-menu".equals(transferable.getMimeType())) {
            for (ComponentPath path : context.getSelectionPaths()) {
                final Object target = path.getTargetChild();
                Object data = transferable.getData();
                assert data instanceof ContextMenu;
                ComponentReference cr = path.getTargetReference();
                cr.getChildDefinition().setNamedChild(target, ComponentDefinition.ChildName.CONTEXT_MENU, data, t);
            }
        } else if ("application/fx-menu-item".equals(transferable.getMimeType())
                || "application/fx-menu".equals(transferable.getMimeType())
                || "application/fx-table-column".equals(transferable.getMimeType())) {
            // Inserts into the scope at the end of the selection range, which is directly after
            // the selected children, or at the end when nothing is selected.
            ComponentPath path = context.getScopePath();
            final Object target = path.getTargetChild();
            Object data = transferable.getData();
            ComponentReference cr = path.getTargetReference();

            ContainerComponentDefinition def = (ContainerComponentDefinition) cr.getChildDefinition();
            IndexRange range = getSelectionRange(def, target);
            assert def.canAddChild(target, data, range.getEnd());
            def.addChild(target, data, range.getEnd(), t);
        } else {
            throw new UnsupportedOperationException(
                    "Don't know how to handle "
                    + transferable.getMimeType());
        }
    }

    /**
     * Appends the element to the paste parent. When the parent supports positioning, it lays the
     * element out to learn its bounds, computes the insertion point and offset, and positions it.
     * If positioning changed the layout bounds, it lays out and positions once more. Finally the
     * element becomes the selection.
     */
    private void insertElement(Object element,
            PasteMethod pasteMethod, Transaction transaction
    ) {

        Project project = editor.getProject();
        SelectionContext context = project.getSelection();
        Element component = editor.getRootElement();

        ComponentPath parentPath = context.getPasteParentPath(pasteMethod, component.getNode());
        Object parentObject = parentPath.getTargetChild();
        ContainerComponentDefinition definition = ComponentDictionary.lookupContainerDefinition(parentObject.getClass());

        boolean placePastedActor = definition.isChildPositioningSupported();
        definition.addChild(parentObject, element, -1, transaction);
        if (placePastedActor) {
            assert element instanceof Node;

            assert parentObject instanceof Node;
            assert Element.forNode((Node) element) != null;

            // lay out the element so that its layout bounds are available
            Utils.forceLayout((Node) element);

            // place node at the insertion point
            Bounds originalBounds = element instanceof Node
                    ? ((Node) element).getLayoutBounds()
                    : new BoundingBox(0, 0, 0, 0);
            FxCoord at = getInsertionPoint(pasteMethod, Element.forNode((Node) parentObject), originalBounds, PixelRounding.NONE);
            // In the centred case the point also moves by half the negative layout min. For
            // example, a layout minX of -4 shifts it by +2.
            FxCoord offset = isCentered(pasteMethod)
                    ? NOOFFSET
                    : OFFSET;
            at = addOffset((Node) parentObject, at, isCentered(pasteMethod)
                    ? offset.add(FxCoord.make(-originalBounds.getMinX() / 2.0, -originalBounds.getMinY() / 2.0))
                    : offset
            );
            definition.positionChild((Node) parentObject, element, at.getX(), at.getY(), transaction);

            // if the layout bounds changed after positioning, lay out and position again
            Bounds newLayoutBounds = ((Node) element).getLayoutBounds();
            // Some controls, asserted to be ComboBox or HTMLEditor, change their layout bounds
            // after the first placement, so the position is recomputed from the new bounds.
            if (originalBounds.getMinX() != newLayoutBounds.getMinX()
                    || originalBounds.getMinY() != newLayoutBounds.getMinY()
                    || originalBounds.getMaxX() != newLayoutBounds.getMaxX()
                    || originalBounds.getMaxY() != newLayoutBounds.getMaxY()) {
                assert ((element instanceof ComboBox) || (element instanceof HTMLEditor)) : "Two calls to forceLayout where needed for " + element.getClass() + "!";

                // force layout again and compute possibly new bounds
                Utils.forceLayout((Node) element);
                newLayoutBounds = ((Node) element).getLayoutBounds();
                // recompute insertion point based on possibly new bounds
                at = getInsertionPoint(pasteMethod, Element.forNode((Node) parentObject), newLayoutBounds, PixelRounding.NONE);
                offset = isCentered(pasteMethod)
                        ? NOOFFSET
                        : OFFSET;
                // The correction still uses the original bounds' min, not the new one, as in the
                // first placement.
                at = addOffset((Node) parentObject, at, isCentered(pasteMethod)
                        ? offset.add(FxCoord.make(-originalBounds.getMinX() / 2.0, -originalBounds.getMinY() / 2.0))
                        : offset
                );

                // finally position the node again, this time with possibly new bounds
                definition.positionChild((Node) parentObject, element, at.getX(), at.getY(), transaction);
            }
        }
        ComponentReference added = new ComponentIndexedReference(parentObject, element);
        assert added.isConsistent();
        context.select(parentPath, added);
        assert context.isConsistent() : context.consistencyDiagnosis();
    }

    /**
     * Returns true if exactly one component is selected and it is a container whose children can become the
     * selection scope.
     *
     * @return true if the selection scope can be changed to the selected component
     */
    public boolean canChangeSelectionScope() {
        SelectionContext context = getSelectionContext();
        boolean result;

        if (context.getSelection().length != 1) {
            result = false;
        } else {
            assert (context.getPrimarySelection() != null);

            ComponentReference primary = context.getPrimarySelection();
            Class<?> primaryClass = primary.getChildComponent().getClass();

            // A null definition means the selected class is not a container, so the scope cannot
            // move into it.
            ContainerComponentDefinition def = ComponentDictionary.lookupContainerDefinition(primaryClass, false);
            result = (def != null);
        }
        return result;
    }

    /**
     * Appends the primary selection to the scope path, so that component's children become the
     * level at which selection happens.
     */
    public void changeSelectionScope() {
        assert (canChangeSelectionScope());

        SelectionContext selectionCtx = getSelectionContext();
        selectionCtx.changeScope(selectionCtx.getScopePath().append(selectionCtx.getPrimarySelection()));
    }

    /**
     * Returns null when the scope is not a Node, such as a Tab, or when there is no scope; the
     * z-order commands do nothing in that case.
     */
    public Element getSelectionParent() {
        SelectionContext context = getSelectionContext();
        if (context.getScope() instanceof Node) {
            return Element.forNode((Node) context.getScope());
        }
        return null;
    }

    /**
     * Returns the lowest and highest child indexes of the selected components, both inclusive. For
     * example, children at positions 4 and 1 give {1, 4}.
     */
    private int[] getRange(Object scope, ComponentReference[] refs, List<?> children) {
        assert refs.length > 0;
        assert Utils.isSelectionIndexed(refs);
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (ComponentReference ref : refs) {
            assert (scope == ref.getParentComponent());
            assert (ref instanceof ComponentIndexedReference);
            Object child = ref.getChildComponent();
            int index = children.indexOf(child);
            assert index >= 0;
            min = Math.min(min, index);
            assert min >= 0;
            max = Math.max(max, index);
            assert max >= 0;
        }
        assert min >= 0 && min < Integer.MAX_VALUE;
        assert max >= 0;
        return new int[]{min, max};
    }

    /**
     * Refuses a one-step move back when the lowest selected child is already first, and a one-step
     * move forward when the highest is already last. Send-to-back is refused when the selection is
     * already a block at the bottom. For example, 3 selected at 0, 1, 2 give false, while 0, 1, 3
     * give true. Bring-to-front is refused for a block at the top.
     */
    private boolean canChangeZOrder(boolean forward, boolean allTheWay) {
        if (selectionIsVoid() || selectionContainsRoot()) {
            return false;
        }
        SelectionContext context = getSelectionContext();
        if (context.isEmpty()) {
            return false;
        }
        ComponentReference[] refs = context.getSelection();
        if (!Utils.isSelectionIndexed(refs)) {
            return false;
        }
        Element scopeElt = getSelectionParent();
        if (scopeElt == null) {
            return false;
        }
        Object scope = context.getScope();
        ContainerComponentDefinition def = ComponentDictionary.lookupContainerDefinition(scope.getClass());
        List<?> children = def.listChildren(scope);
        int size = children.size();
        int[] range = getRange(scope, refs, children);
        if (range[0] == 0 && !forward && !allTheWay) {
            return false;
        }
        if (range[1] == children.size() - 1 && forward && !allTheWay) {
            return false;
        }
        if (range[0] == 0 && range[1] == refs.length - 1 && !forward && allTheWay) {
            return false;
        }
        if (range[1] == size - 1 && range[0] == size - refs.length && forward && allTheWay) {
            return false;
        }
        return true;
    }

    public boolean canBringToFront() {
        return canChangeZOrder(true, true);
    }

    public boolean canBringForward() {
        return canChangeZOrder(true, false);
    }

    public boolean canSendToBack() {
        return canChangeZOrder(false, true);
    }

    public boolean canSendBackward() {
        return canChangeZOrder(false, false);
    }

    public void bringToFront() {
        changeZOrder(true, true, "transaction.bring.to.front");
    }

    public void bringForward() {
        changeZOrder(true, false, "transaction.bring.forward");
    }

    public void sendToBack() {
        changeZOrder(false, true, "transaction.send.to.back");
    }

    public void sendBackward() {
        changeZOrder(false, false, "transaction.send.backward");
    }

    /**
     * Keeps a mirror list in step with the removeChild and addChild calls, so that each new index
     * is computed from the order built so far. Forward moves go from the highest selected child
     * down and backward moves from the lowest up, so one selected child never jumps over another.
     */
    private void changeZOrder(boolean forward, boolean allTheWay, String transactionLabel) {
        SelectionContext context = getSelectionContext();
        ComponentReference[] refs = context.getSelection();
        if (!Utils.isSelectionIndexed(refs)) {
            return;
        }

        Element scopeElt = getSelectionParent();
        if (scopeElt == null) {
            return;
        }
        Transaction transaction = project().getTransactionManager().create(transactionLabel);
        final Object scope = context.getScope();
        ContainerComponentDefinition def = ComponentDictionary.lookupContainerDefinition(scope.getClass());
        List<?> children = def.listChildren(scope);
        int size = children.size();
        int[] range = getRange(scope, refs, children);
        assert (range[0] != 0 || forward || allTheWay);
        assert (range[1] != size - 1 || !forward || allTheWay);
        assert (canChangeZOrder(forward, allTheWay));
        ComponentReference[] zordered = zOrder(refs);
        try {
            List<Object> newList = Utils.newList(children);
            for (int i = 0; i < zordered.length; i++) {
                if (forward) {
                    Object child = zordered[zordered.length - i - 1].getChildComponent();
                    int index = newList.indexOf(child);
                    newList.remove(child);
                    def.removeChild(scope, child, transaction);
                    int newIndex;
                    if (allTheWay) {
                        // For example, with children c0 to c4 and c1 and c3 selected,
                        // bring-to-front first moves c3 to index 4, then c1 to index 3, giving
                        // [c0,c2,c4,c1,c3].
                        newIndex = size - i - 1;
                    } else {
                        // One step forward with the same selection moves c3 from 3 to 4, then c1
                        // from 1 to 2, giving [c0,c2,c1,c4,c3].
                        newIndex = index + 1;
                    }
                    newList.add(newIndex, child);
                    def.addChild(scope, child, newIndex, transaction);
                } else {
                    Object child = zordered[i].getChildComponent();
                    int index = newList.indexOf(child);
                    newList.remove(child);
                    def.removeChild(scope, child, transaction);
                    int newIndex;
                    if (allTheWay) {
                        newIndex = i;
                    } else {
                        newIndex = index - 1;
                    }
                    newList.add(newIndex, child);
                    def.addChild(scope, child, newIndex, transaction);
                }
            }
        } finally {
            transaction.close();
        }
    }

    public boolean isSelected(final @Nonnull Element node
    ) {
        SelectionContext context = getSelectionContext();
        return context.contains(node);
    }

    /**
     * Returns true if the current selection is void, independent of its scope.
     *
     * @return true if the current selection is void, independent of its scope.
     */
    public boolean isEmpty() {
        SelectionContext context = getSelectionContext();
        return context.getSelection().length == 0;
    }

    /**
     * Does nothing when the root alone is selected, and selects the root when there is no scope.
     * Otherwise it selects the scope's children in order, skipping Nodes without an element and
     * locked elements other than audio ones, and keeping only user-defined references. Non-Node
     * children, such as tabs, are included when they are user-defined.
     */
    public void selectAll() {
        SelectionContext context = getSelectionContext();
        Set<ComponentReference> newSelection = new LinkedHashSet<>();

        Project project = editor.getProject();
        if (selectionIsRoot()) {
            return;
        }
        if (selectionScopeIsVoid()) {
            assert (context.isCleared() && context.isEmpty());
            context.select(project.getRootPath());
            return;
        }
        Object isolatedParent = context.getScope();
        ComponentPath isolatedParentPath = context.getScopePath();
        assert (isolatedParent != null);
        ContainerComponentDefinition def = ComponentDictionary.lookupContainerDefinition(isolatedParent.getClass());

        for (Object e : def.listChildren(isolatedParent)) {
            if (e instanceof Node) {
                Element child = Element.forNode((Node) e);
                if (child == null) {
                    continue;
                } else if (Selection.isLocked(child) && !StageUtils.isAudioElement(child)) {
                    continue;
                }
            }
            ComponentReference ref = new ComponentIndexedReference(isolatedParent, e);
            if (project.isComponentUserDefined(ref)) {
                newSelection.add(ref);
            }
        }
        context.select(isolatedParentPath, newSelection);
    }

    public void selectNone() {
        SelectionContext selection = getSelectionContext();
        selection.clear();
    }

    /**
     * Selects the scope path itself, so the container becomes the selection and its parent becomes
     * the new scope.
     */
    public void selectParent() {
        SelectionContext context = getSelectionContext();
        ComponentPath scopePath = context.getScopePath();
        getSelectionContext().select(scopePath);
    }

    public void toggle(ComponentPath component
    ) {
        toggle(component.getParentPath(), component.getTargetReference());
    }

    /**
     * Removes the component if it is already selected, otherwise appends it, then replaces the
     * selection with the result. The assertion allows this only when the scope matches or nothing
     * is selected and there is no scope.
     */
    public void toggle(ComponentPath scopePath, ComponentReference component
    ) {
        SelectionContext context = getSelectionContext();
        assert context.getScope() == null
                && context.getSelection().length == 0
                || context.getScopePath().equals(scopePath);
        ComponentReference[] selection = context.getSelection();
        List<ComponentReference> newSelection = Utils.newList();
        assert (component != null);
        assert (project().isComponentUserDefined(component));
        boolean found = false;
        for (ComponentReference ref : selection) {
            if (ref.equals(component)) {
                // toggle and remove
                found = true;
            } else {
                newSelection.add(ref);
            }
        }
        if (!found) {
            assert (component.getParentComponent() == scopePath.getTargetChild());
            assert (context.getScope() == null || component.getParentComponent() == context.getScope());
            newSelection.add(component);
        }
        context.select(scopePath, newSelection);
    }

    /**
     * The lock is kept as LOCK_SEL design data on the node, so every overload ends up at the Node
     * version.
     */
    public static void setLocked(Element element, boolean locked) {
        setLocked(element.getNode(), locked);
    }

    public static void setLocked(ComponentReference ref, boolean locked) {
        Element e = Element.forChildComponent(ref);
        setLocked(e, locked);
    }

    public static void setLocked(Node node, boolean locked) {
        DesignData.LOCK_SEL.set(node, locked);
    }

    /**
     * A null element, a non-Node component and a node without the flag all count as unlocked.
     */
    public static boolean isLocked(Element actor) {
        if (actor == null) {
            return false;
        }
        return isLocked(actor.getNode());
    }

    public static boolean isLocked(ComponentReference ref) {
        if (ref == null) {
            return false;
        }
        Object child = ref.getChildComponent();
        if (!(child instanceof Node)) {
            return false;
        }
        return isLocked((Node) child);
    }

    private static boolean isLocked(Node node) {
        Boolean locked = (Boolean) DesignData.LOCK_SEL.get(node);
        return (locked != null) ? locked : false;
    }

    // Element-based members of the tool-based surface (stage/Tool, its interactions and handles).

    private final List<SelectionListener> selectionListeners = new ArrayList<>();
    /**
     * The context that revisionListener is attached to; it is null while no SelectionListener is
     * registered.
     */
    private SelectionContext listenedContext;
    /**
     * While true, fireSelectionChanged only records that a change is pending.
     */
    private boolean delayFires;
    private boolean firePending;
    /**
     * Each invalidation of the listened context's revision is turned into one notification, or
     * into a pending flag while fires are delayed.
     */
    private final InvalidationListener revisionListener = new InvalidationListener() {
        @Override
        public void invalidated(Observable o) {
            fireSelectionChanged();
        }
    };

    /** The listener hears every change of the project selection, once per change. */
    public void addListener(SelectionListener listener) {
        SelectionContext context = getSelectionContext();
        // Attaches the revision listener lazily to the current context, moving it off a context
        // left behind by a project switch.
        if (context != listenedContext) {
            if (listenedContext != null) {
                listenedContext.revisionProperty().removeListener(revisionListener);
            }
            listenedContext = context;
            if (context != null) {
                context.revisionProperty().addListener(revisionListener);
            }
        }
        // Duplicates are not filtered out: a listener added twice is called twice per change and
        // must be removed twice.
        selectionListeners.add(listener);
    }

    /**
     * Removes one occurrence. When the last listener goes, the revision listener is detached and
     * listenedContext is reset.
     */
    public void removeListener(SelectionListener listener) {
        selectionListeners.remove(listener);
        if (selectionListeners.isEmpty() && listenedContext != null) {
            listenedContext.revisionProperty().removeListener(revisionListener);
            listenedContext = null;
        }
    }

    /** While true, selection changes are held back; setting it back to false reports them once. */
    public void setDelayFires(boolean delay) {
        delayFires = delay;
        // For example, three selection changes while fires are delayed set one pending flag, and
        // switching back to false delivers a single notification.
        if (!delay && firePending) {
            fireSelectionChanged();
        }
    }

    private void fireSelectionChanged() {
        if (delayFires) {
            firePending = true;
            return;
        }
        firePending = false;
        // Iterates over a copy, so a listener may add or remove listeners from inside its
        // callback.
        for (SelectionListener l : new ArrayList<>(selectionListeners)) {
            l.selectionChanged();
        }
    }

    /** The component path of an element's node, picked at the centre of its scene bounds. */
    private ComponentPath pathOf(Element actor) {
        Node node = actor.getNode();
        Bounds b = node.localToScene(node.getBoundsInLocal());
        // For example, scene bounds (100,50,40,20) are picked at (120,60).
        return editor.pickAtNode(node, b.getMinX() + b.getWidth() / 2, b.getMinY() + b.getHeight() / 2);
    }

    /** Makes the element the only selected one. */
    public void select(Element actor) {
        // Replaces the whole selection with this one element.
        getSelectionContext().select(pathOf(actor));
    }

    /**
     * Selects the given elements; those whose parent differs from the first one's are left out,
     * since a selection lies within one scope. An empty collection clears the selection.
     */
    public void select(Collection<Element> actors) {
        SelectionContext context = getSelectionContext();
        ComponentPath scopePath = null;
        List<ComponentReference> refs = new ArrayList<>();
        for (Element actor : actors) {
            ComponentPath path = pathOf(actor);
            if (scopePath == null) {
                scopePath = path.getParentPath();
            }
            // For example, with A and B under one parent and C under another, selecting [A, C, B]
            // selects A and B; selecting [C, A] selects only C.
            if (scopePath.equals(path.getParentPath())) {
                refs.add(path.getTargetReference());
            }
        }
        if (refs.isEmpty()) {
            context.clear();
        } else {
            context.select(scopePath, refs);
        }
    }

    public void toggle(Element actor) {
        // Adds the element to the selection or removes it, using the path picked at its centre.
        toggle(pathOf(actor));
    }

    /**
     * Selects the elements directly inside the current scope (the root element when none) whose
     * scene bounds lie in the scene rectangle; with extend, the current selection is kept too.
     * Returns the elements now selected.
     */
    public Set<Element> select(double x1, double y1, double x2, double y2, boolean extend) {
        Set<Element> result = new LinkedHashSet<>();
        if (extend) {
            result.addAll(getCommittedSelection());
        }
        Object scope = getSelectionContext().getScope();
        // When the scope is not a Node, or there is no scope, the root component is searched
        // instead.
        Node parent = scope instanceof Node ? (Node) scope : editor.getProject().getRootComponent();
        if (parent instanceof Parent) {
            // Width and height are the differences of the corners, so the caller must pass x1 ≤ x2
            // and y1 ≤ y2.
            Bounds area = new BoundingBox(x1, y1, x2 - x1, y2 - y1);
            for (Node child : ((Parent) parent).getChildrenUnmodifiable()) {
                Element e = Element.forNode(child);
                if (e != null && !isLocked(e) && child.isVisible()) {
                    Bounds b = child.localToScene(child.getBoundsInLocal());
                    // A child must lie entirely inside the rectangle. Partly covered children are
                    // left out, as are children without an element, locked ones and invisible
                    // ones.
                    if (area.contains(b)) {
                        result.add(e);
                    }
                }
            }
        }
        // With extend, the earlier selection comes first, so its scope wins and new elements from
        // another parent are dropped by select.
        select(result);
        return result;
    }

    /** The selected element that is the given node's element or contains it; null if none. */
    public Element findSelectedAncestor(Node node) {
        List<Element> selected = getCommittedSelection();
        // Starts at the node itself and walks up its parents, so the nearest selected element is
        // returned.
        for (Node n = node; n != null; n = n.getParent()) {
            Element e = Element.forNode(n);
            if (e != null && selected.contains(e)) {
                return e;
            }
        }
        return null;
    }

    /** Selects the sibling after the selected element, wrapping round to the first one. */
    public void selectNext() {
        List<Element> selected = getCommittedSelection();
        if (selected.isEmpty()) {
            selectAll();
            return;
        }
        // Uses the first selected element. An empty selection falls back to selectAll, and a node
        // without a parent does nothing.
        Node node = selected.get(0).getNode();
        if (node.getParent() == null) {
            return;
        }
        List<Node> siblings = node.getParent().getChildrenUnmodifiable();
        int start = siblings.indexOf(node);
        // Tries each sibling in turn, skipping non-elements and locked ones, and ends with the
        // node itself. For example, with siblings [a,b,c] and c selected, a is tried first; if a
        // and b are both locked, c is selected again.
        for (int i = 1; i <= siblings.size(); i++) {
            Element next = Element.forNode(siblings.get((start + i) % siblings.size()));
            if (next != null && !isLocked(next)) {
                select(next);
                return;
            }
        }
    }

    /**
     * Locks the element when it is unlocked, or unlocks it and makes it the selection; the same
     * as the path-based toggleLock, for a single element.
     */
    public void toggleLock(Element actor) {
        ComponentPath path = pathOf(actor);
        toggleLock(path.getParentPath(), path.getTargetReference());
    }

    /**
     * Toggles the lock of every selected element: locked ones are unlocked and stay selected,
     * unlocked ones are locked and drop out of the selection.
     */
    public void toggleLock() {
        SelectionContext context = getSelectionContext();
        // Does nothing when no project is open or the scope path is null.
        if (context != null && context.getScopePath() != null) {
            toggleLock(context.getScopePath(), Arrays.asList(context.getSelection()));
        }
    }
}
