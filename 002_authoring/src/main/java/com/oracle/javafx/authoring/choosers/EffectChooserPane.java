/*
 * Edits a chain of JavaFX effects, where each effect's input is the next effect, and shows the
 * chain in a list from the root down to the deepest input. The list is rebuilt from the root by
 * following inputs. MyEffect wraps each effect and finds its parent and child by list position, so
 * the list and the real input links must stay in step. Insert, delete, up and down rewire inputs
 * through ChooserUtils, then call setRootEffect(MyEffect, MyEffect), which rebuilds the list,
 * refreshes button states, bumps revisionProperty and reselects an item. Each selection change
 * swaps in the matching EditorPane, whose counters are forwarded to this pane's own.
 */
package com.oracle.javafx.authoring.choosers;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.choosers.effects.BloomEditor;
import com.oracle.javafx.authoring.choosers.effects.BoxBlurEditor;
import com.oracle.javafx.authoring.choosers.effects.ColorAdjustEditor;
import com.oracle.javafx.authoring.choosers.effects.DisplacementMapEditor;
import com.oracle.javafx.authoring.choosers.effects.DropShadowEditor;
import com.oracle.javafx.authoring.choosers.effects.GaussianBlurEditor;
import com.oracle.javafx.authoring.choosers.effects.GlowEditor;
import com.oracle.javafx.authoring.choosers.effects.InnerShadowEditor;
import com.oracle.javafx.authoring.choosers.effects.LightingEditor;
import com.oracle.javafx.authoring.choosers.effects.MotionBlurEditor;
import com.oracle.javafx.authoring.choosers.effects.PerspectiveTransformEditor;
import com.oracle.javafx.authoring.choosers.effects.ReflectionEditor;
import com.oracle.javafx.authoring.choosers.effects.SepiaToneEditor;
import com.oracle.javafx.authoring.choosers.effects.ShadowEditor;
import com.oracle.javafx.authoring.library.FxLibraryItem;
import com.oracle.javafx.authoring.library.LibraryCategory;
import com.oracle.javafx.authoring.library.LibraryItem;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.effect.Bloom;
import javafx.scene.effect.BoxBlur;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.DisplacementMap;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.effect.Glow;
import javafx.scene.effect.InnerShadow;
import javafx.scene.effect.Lighting;
import javafx.scene.effect.MotionBlur;
import javafx.scene.effect.PerspectiveTransform;
import javafx.scene.effect.Reflection;
import javafx.scene.effect.SepiaTone;
import javafx.scene.effect.Shadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageViewBuilder;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class EffectChooserPane extends StackPane {

    /**
     * Both the up and down menu items carry this id.
     */
    public static final String MOVE_MENU_ITEMS_ID = "moveItem";
    private static final List<Class<?>> EFFECT_CLASSES;

    static {
        // Menu order follows the order of the library's effects category; the cast assumes every
        // item there is an FxLibraryItem holding an Effect instance.
        List<Class<?>> list = new ArrayList<Class<?>>();
        for (LibraryItem item : LibraryCategory.EFFECTS.getItems()) {
            assert item instanceof FxLibraryItem;
            FxLibraryItem fxItem = (FxLibraryItem) item;
            list.add(fxItem.getObject().getClass());
        }

        EFFECT_CLASSES = Collections.unmodifiableList(list);
    }
    private IntegerProperty revisionProperty = new SimpleIntegerProperty(0);
    private IntegerProperty liveRevisionProperty = new SimpleIntegerProperty(0);
    private final ListView<MyEffect> listView = new ListView<MyEffect>();
    private final MenuButton inserting = new MenuButton();
    private final Button deleting = new Button();
    private final MenuItem upItem = new MenuItem();
    private final MenuItem downItem = new MenuItem();
    private final MenuButton actions = new MenuButton();
    private final HBox buttonsBar = new HBox(0);
    private static final Image listPlus;
    private static final Image listMinus;

    static {
        listPlus = Utils.getImage(Frame.class, "images/ui/list-plus.png");
        listMinus = Utils.getImage(Frame.class, "images/ui/list-minus.png");
    }
    private MyEffect root = null;
    private EditorPane editor = null;
    private final VBox vbox = new VBox(5);
    /**
     * While true, a nested setRootEffect only stores the root and changes the selection, skipping
     * the list rebuild and the revision bump.
     */
    private boolean updating = false;
    /**
     * Forwards committed changes of the current editor as one increment of this pane's
     * revisionProperty.
     */
    private final ChangeListener<Number> editorListener = new ChangeListener<Number>() {
        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            revisionProperty.setValue(revisionProperty.getValue() + 1);
        }
    };
    /**
     * Forwards live changes of the current editor as one increment of this pane's
     * liveRevisionProperty.
     */
    private final ChangeListener<Number> liveEditorListener = new ChangeListener<Number>() {
        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            liveRevisionProperty.setValue(liveRevisionProperty.getValue() + 1);
        }
    };

    public EffectChooserPane(Effect effect) {
        listView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        listView.setPrefSize(250, 75);
        listView.getStyleClass().add("list");
        // Fires on every selection change, including the clear and reselect in setRootEffect, so
        // buttons and the editor always follow the selected item.
        listView.getSelectionModel().getSelectedItems().addListener(new ListChangeListener<MyEffect>() {
            public void onChanged(ListChangeListener.Change<? extends MyEffect> change) {
                updateAvailability();
                updateEditor();
            }
        });

        inserting.setGraphic(
                ImageViewBuilder.create()
                .image(listPlus)
                .build());
        inserting.setPrefSize(21, 20);
        inserting.getStyleClass().addAll("list-button", "list-plus-button");
        for (Class effectClass : EFFECT_CLASSES) {
            inserting.getItems().add(new EffectItem(effectClass));
        }

        deleting.setGraphic(
                ImageViewBuilder.create()
                .image(listMinus)
                .build());

        deleting.getStyleClass().addAll("list-button", "list-minus-button");
        deleting.setPrefSize(21, 20);
        deleting.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent arg0) {
                // Parent and child are read from list positions, not from inputs, so they still
                // describe the old chain after selected is detached. Example: A->B->C with B
                // selected gives B.attach(null) and A.attach(C), so the list becomes A, C with A
                // selected. Deleting the root makes its child the new root and selects it.
                MyEffect selected = listView.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    selected.attach(null);
                    MyEffect newRoot = root;
                    MyEffect parent = selected.getParent();
                    MyEffect child = selected.getChild();
                    if (parent == null) {
                        newRoot = child;
                    } else {
                        parent.attach(child);
                    }

                    setRootEffect(newRoot, newRoot);
                }
            }
        });
        upItem.setText(Utils.getI18N().getString("side.up"));
        upItem.setId(MOVE_MENU_ITEMS_ID);
        upItem.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                // Swaps the selected effect with its parent. Example: A->B->C->D with C selected
                // gives B.attach(D), C.attach(B) and A.attach(C), producing A->C->B->D. With no
                // great-parent, the selected effect becomes the root.
                MyEffect selected = listView.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    MyEffect parent = selected.getParent();
                    if (parent != null) {
                        MyEffect newRoot = root;
                        MyEffect child = selected.getChild();
                        MyEffect greatParent = parent.getParent();

                        // Cuts selected's link to its child first, so the parent can take that
                        // child before selected points at the parent.
                        selected.attach(null);
                        parent.attach(child);

                        selected.attach(parent);
                        if (greatParent != null) {
                            greatParent.attach(selected);
                        } else {
                            newRoot = selected;
                        }
                        setRootEffect(newRoot, selected);
                    }
                }
            }
        });
        downItem.setId(MOVE_MENU_ITEMS_ID);
        downItem.setText(Utils.getI18N().getString("side.down"));
        downItem.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                // Swaps the selected effect with its child. Example: A->B->C->D with B selected
                // gives A.attach(C), C.attach(B) and B.attach(D), producing A->C->B->D. With no
                // parent, the child becomes the root.
                MyEffect selected = listView.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    MyEffect child = selected.getChild();
                    if (child != null) {
                        MyEffect newRoot = root;
                        MyEffect parent = selected.getParent();
                        MyEffect greatChild = child.getChild();

                        // Cleared before child.attach(selected), so selected no longer points at
                        // child when child is made to point at it, which would otherwise briefly
                        // form a loop.
                        selected.attach(null);

                        if (parent != null) {
                            parent.attach(child);
                        } else {
                            newRoot = child;
                        }

                        child.attach(selected);
                        selected.attach(greatChild);

                        setRootEffect(newRoot, selected);
                    }
                }
            }
        });
        actions.getStyleClass().addAll("list-button", "list-actions-button");
        actions.setPrefSize(10, 20);
        actions.getItems().setAll(upItem, downItem);

        Pane spacer = new Pane();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        buttonsBar.getStyleClass().addAll("button-bar");
        buttonsBar.setPrefHeight(20);
        buttonsBar.setFillHeight(true);
        buttonsBar.getChildren().setAll(inserting, deleting, spacer, actions);

        vbox.getStyleClass().add("info");
        vbox.setSpacing(0);
        vbox.getChildren().setAll(listView, buttonsBar);
        getChildren().setAll(vbox);

        // Builds the list and selects the root on construction, which also creates the first
        // editor.
        setRootEffect(effect);
    }

    public IntegerProperty revisionProperty() {
        return revisionProperty;
    }

    public IntegerProperty liveRevisionProperty() {
        return liveRevisionProperty;
    }

    public Effect getRootEffect() {
        return root == null ? null : root.getEffect();
    }

    /**
     * Uses two separate wrappers; MyEffect equality compares the wrapped effect by identity, so
     * the second wrapper still selects the list's root item.
     */
    public void setRootEffect(Effect effect) {
        if (effect == null) {
            setRootEffect(null, null);
        } else {
            setRootEffect(new MyEffect(effect), new MyEffect(effect));
        }
    }

    /**
     * Selection is cleared before the new item is selected so the selection listener fires even
     * when the same effect stays selected. select matches by equals, so a newly made wrapper finds
     * its list entry.
     */
    private void setRootEffect(MyEffect root, MyEffect newSelection) {
        this.root = root;
        if (!updating) {
            updating = true;
            updateListView();
            updateAvailability();

            revisionProperty.setValue(revisionProperty.getValue() + 1);
            updating = false;
        }
        listView.getSelectionModel().clearSelection();
        if (newSelection != null) {
            listView.getSelectionModel().select(newSelection);
        }
    }

    public int getRevision() {
        return revisionProperty.getValue();
    }

    /**
     * Only the root entry is the wrapper passed to setRootEffect; each deeper effect gets a new
     * wrapper made while following getInput down to null.
     */
    private void updateListView() {
        listView.getItems().clear();
        MyEffect adding = root;

        while (adding != null) {
            listView.getItems().add(adding);
            Effect child = adding.getInput();
            if (child != null) {
                adding = new MyEffect(child);
            } else {
                adding = null;
            }
        }
    }

    /**
     * Everything starts disabled. Delete needs any selection, up needs an item above the
     * selection, and down needs one below it.
     */
    private void updateAvailability() {
        deleting.setDisable(true);
        upItem.setDisable(true);
        downItem.setDisable(true);

        MyEffect selected = listView.getSelectionModel().getSelectedItem();
        if (selected != null) {
            deleting.setDisable(false);
            if (selected.getParent() != null) {
                upItem.setDisable(false);
            }
            if (selected.getChild() != null) {
                downItem.setDisable(false);
            }
        }
    }

    /**
     * With no selection the new effect is appended as the input of the last list item, or becomes
     * the root of an empty list. With a selection it goes just above it, e.g. A->B with B selected
     * gives A.attach(X) and X.attach(B), producing A->X->B. The new effect is selected either way.
     */
    private void insertEffect(Effect effect) {
        MyEffect added = new MyEffect(effect);
        MyEffect newRoot = root;
        MyEffect selected = listView.getSelectionModel().getSelectedItem();
        if (selected == null) {
            if (!listView.getItems().isEmpty()) {
                MyEffect parent = listView.getItems().get(listView.getItems().size() - 1);
                parent.attach(added);
            } else {
                newRoot = added;
            }
        } else {
            MyEffect parent = selected.getParent();
            if (parent == null) {
                newRoot = added;
            } else {
                parent.attach(added);
            }
            added.attach(selected);
        }
        setRootEffect(newRoot, added);
    }

    /**
     * The old editor's listeners are removed before it is dropped, so it can no longer bump this
     * pane's counters.
     */
    private void updateEditor() {
        if (editor != null) {
            editor.revisionProperty.removeListener(editorListener);
            editor.liveRevisionProperty.removeListener(liveEditorListener);
            vbox.getChildren().remove(editor);
            editor = null;
        }
        MyEffect selectedMine = listView.getSelectionModel().getSelectedItem();
        if (selectedMine != null) {
            Effect selected = selectedMine.getEffect();

            // Effect types not listed here leave no editor shown.
            if (selected instanceof Bloom) {
                editor = new BloomEditor((Bloom) selected);
            } else if (selected instanceof BoxBlur) {
                editor = new BoxBlurEditor((BoxBlur) selected);
            } else if (selected instanceof ColorAdjust) {
                editor = new ColorAdjustEditor((ColorAdjust) selected);
            } else if (selected instanceof DisplacementMap) {
                editor = new DisplacementMapEditor((DisplacementMap) selected);
            } else if (selected instanceof DropShadow) {
                editor = new DropShadowEditor((DropShadow) selected);
            } else if (selected instanceof GaussianBlur) {
                editor = new GaussianBlurEditor((GaussianBlur) selected);
            } else if (selected instanceof Glow) {
                editor = new GlowEditor((Glow) selected);
            } else if (selected instanceof InnerShadow) {
                editor = new InnerShadowEditor((InnerShadow) selected);
            } else if (selected instanceof Lighting) {
                editor = new LightingEditor((Lighting) selected);
            } else if (selected instanceof MotionBlur) {
                editor = new MotionBlurEditor((MotionBlur) selected);
            } else if (selected instanceof PerspectiveTransform) {
                editor = new PerspectiveTransformEditor((PerspectiveTransform) selected);
            } else if (selected instanceof Reflection) {
                editor = new ReflectionEditor((Reflection) selected);
            } else if (selected instanceof SepiaTone) {
                editor = new SepiaToneEditor((SepiaTone) selected);
            } else if (selected instanceof Shadow) {
                editor = new ShadowEditor((Shadow) selected);
            }
        }
        // The new editor goes below the list and button bar, the last child of vbox.
        if (editor != null) {
            editor.revisionProperty.addListener(editorListener);
            editor.liveRevisionProperty.addListener(liveEditorListener);
            vbox.getChildren().add(editor);
            editor.getStyleClass().add("effects-popover-spacer");
        }
    }

    /**
     * Menu entry that creates a new instance of one effect class and inserts it into the chain.
     */
    private class EffectItem extends MenuItem {

        private final Class effectClass;

        public EffectItem(Class effectClass) {
            this.effectClass = effectClass;
            // The menu shows the class's simple name.
            setText(effectClass.getSimpleName());
            setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent arg0) {
                    try {
                        // newInstance needs an accessible no-arg constructor; any exception is
                        // swallowed, and then nothing is inserted.
                        Effect effect = (Effect) EffectItem.this.effectClass.newInstance();
                        insertEffect(effect);
                    } catch (Exception ignore) {
                    }
                }
            });
        }
    }

    /**
     * Wraps an effect so the list can show it and so its neighbours can be found by list position
     * rather than by input links.
     */
    private class MyEffect {

        private final Effect effect;

        public MyEffect(Effect effect) {
            this.effect = effect;
        }

        public Effect getEffect() {
            return effect;
        }

        public Effect getInput() {
            return ChooserUtils.getEffectInput(effect);
        }

        /**
         * Makes the given wrapper's effect this effect's input, or clears the input when passed
         * null.
         */
        public void attach(MyEffect child) {
            if (child == null) {
                ChooserUtils.setEffectInput(effect, null);
            } else {
                ChooserUtils.setEffectInput(effect, child.getEffect());
            }
        }

        /**
         * Relies on this wrapper's effect being in the list; indexOf matches by wrapped effect, so
         * any wrapper of the same effect finds the same position.
         */
        public MyEffect getParent() {
            MyEffect parent = null;
            int ind = listView.getItems().indexOf(this);
            if (ind > 0) {
                parent = listView.getItems().get(ind - 1);
            }
            return parent;
        }

        public MyEffect getChild() {
            MyEffect child = null;
            int ind = listView.getItems().indexOf(this);
            if (ind < listView.getItems().size() - 1) {
                child = listView.getItems().get(ind + 1);
            }
            return child;
        }

        /**
         * The ListView's default cells show this text, the effect's simple class name.
         */
        public String toString() {
            return effect.getClass().getSimpleName();
        }

        /**
         * Two wrappers are equal only when they hold the very same effect object, which lets a new
         * wrapper select or find an existing list entry.
         */
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof MyEffect)) {
                return false;
            }

            return ((MyEffect) o).effect == effect;
        }

        /**
         * Consistent with equals, since the same effect object always gives the same hash code.
         */
        public int hashCode() {
            return effect.hashCode();
        }
    }
}
