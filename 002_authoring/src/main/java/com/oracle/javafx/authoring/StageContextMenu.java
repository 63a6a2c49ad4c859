/*
 * Builds and shows a popup menu of Action entries for a mouse event on a StageView. show() calls
 * build(), which settles the target element, selects it and fills the actions list. The list holds
 * any Edit Component entry first, then the Add Child, Add Effect and Add Behavior submenus, whose
 * items come from Callables that run computeActions over library categories. Last comes a context
 * group chosen by whether the target is locked, absent or a plain element. Most entries delegate
 * to the view's Selection, so they act on the committed selection; library items drop a
 * Transferable through view.drop.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.controls.Transferable;
import com.oracle.javafx.authoring.export.ExportComponent;
import com.oracle.javafx.authoring.library.BehaviorLibraryCategory;
import com.oracle.javafx.authoring.library.LibraryCategory;
import com.oracle.javafx.authoring.library.LibraryItem;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementStates;
import com.oracle.javafx.authoring.stage.Clipboard;
import com.oracle.javafx.authoring.stage.Selection;
import com.oracle.javafx.authoring.stage.SelectionTool;
import com.oracle.javafx.authoring.stage.StageUtils;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseEvent;

import static javafx.collections.FXCollections.observableArrayList;

/**
 * Holds all the UI necessary to display a Stage's context menu,
 * for all possible situations.
 */
public class StageContextMenu {

    /**
     * Rebuilt from scratch by each build(); show() displays it only when it is non-empty.
     */
    private final ObservableList<Action> actions;
    private final StageView view;
    private final MouseEvent event;
    /**
     * Not final because build() may replace it with a nearby element or clear it when it is the
     * scene's root, and later steps read the adjusted value.
     */
    private Element actor;

    public StageContextMenu(StageView view, MouseEvent e) {
        this.view = view;
        this.event = e;
        actions = FXCollections.observableArrayList();
        // Hit-tests the click's scene point, and StageUtils.findOutermost picks the element among
        // the nodes found; a null actor is handled later in build().
        List<Node> nodes = view.getInteractionManager().getNodesAt(event.getSceneX(), event.getSceneY(), true);
        this.actor = StageUtils.findOutermost(view.getProject(), nodes);
    }

    /**
     * Uses a caller-chosen target instead of hit-testing the click point; a null actor still falls
     * back to the nearest element in build().
     */
    public StageContextMenu(StageView view, MouseEvent e, Element actor) {
        this.view = view;
        this.event = e;
        actions = FXCollections.observableArrayList();
        this.actor = actor;
    }

    private void build() {
        
        // Cleared first so a repeated build does not append a second copy of every entry.
        actions.clear();
        
        final Element sceneActor = view.getRootElement();
        if (actor == null) {
            Project project = view.getProject();
            Element rootElement = sceneActor.getRootElement();
            // Nothing was found under the click, so this falls back to the element nearest the
            // click's scene point inside the view's root element.
            actor = StageUtils.findActorNear(project, rootElement, event.getSceneX(), event.getSceneY());
        } 
        // The scene's own root element counts as no target, so clicking the empty stage gives the
        // background menu and Add Child then targets the root.
        if (actor != null && actor.equals(sceneActor)) actor = null;

        final Selection selection = view.getSelection();
        boolean isLocked = false;
        if (actor != null) {
            if (SelectionTool.isLocked(actor)) isLocked = true;
            // An already-selected target leaves any multi-selection intact, so entries such as
            // Copy or Delete apply to every selected element; otherwise the target is selected so
            // those entries include it.
            if (!selection.isSelected(actor)) selection.select(actor);
        }

        final Clipboard clipboard = Clipboard.get();
        boolean pasteActor = clipboard.hasElements();
        // Pasting behaviors needs a target element. When both kinds of paste are possible the
        // entry is labelled Paste Behavior, and either way it calls selection.paste().
        boolean pasteBehavior = (actor != null && clipboard.hasBehaviors());

        Action pasteAction = null;
        if (pasteActor || pasteBehavior) {
            pasteAction = new Action();
            pasteAction.setDisplayName(pasteBehavior ? "Paste Behavior" : "Paste");
            pasteAction.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent e) {
                    selection.paste();
                }
            });
        }

        // Lock/Unlock
        Action toggleLockAction = new Action();
        // With no target isLocked stays false; this entry is used only in the locked and
        // plain-element cases below.
        toggleLockAction.setDisplayName(isLocked ? "Unlock" : "Lock");
        toggleLockAction.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent ev) {
                selection.toggleLock();
            }
        });

        // The element that library items are added to: the clicked element, or the scene root when
        // there is none.
        final Element parent = actor == null ? sceneActor : actor;

        // Add Child
        Actions childActions = null;
        // Add Child is offered only when the target node is a JavaFX Parent, since only a Parent
        // can hold child nodes.
        if (parent.getNode() instanceof Parent) {
            childActions = new Actions();
            childActions.setDisplayName("Add Child");
            // The submenu's items come from this Callable rather than being computed now; it lists
            // the shape and control categories, each followed by a separator.
            childActions.setActionMaker(new Callable<ObservableList<Action>>() {
                public ObservableList<Action> call() {
                    ObservableList<LibraryCategory> categories = observableArrayList();
                    categories.addAll(new LibraryCategory[] {
                        LibraryCategory.SHAPES,
                        LibraryCategory.CONTROLS
                    });
                    return computeActions(parent, categories);
                }
            });
        }

        ObservableList<Actions> addActions = FXCollections.observableArrayList();
        if (childActions != null) {
            addActions.add(childActions);
        }

        // Effects and behaviors are offered only for a real element, never for the scene root, and
        // the pair is followed by a separator.
        if (actor != null && !actor.equals(sceneActor)) {
            // Add Effect
            Actions effectActions = new Actions();
            effectActions.setDisplayName("Add Effect");
            effectActions.setActionMaker(new Callable<ObservableList<Action>>() {
                public ObservableList<Action> call() {
                    ObservableList<LibraryCategory> categories = observableArrayList();
                    categories.addAll(new LibraryCategory[] {
                        LibraryCategory.EFFECTS
                    });
                    return computeActions(parent, categories);
                }
            });
            addActions.add(effectActions);

            // Add Behavior
            Actions behaviorActions = new Actions();
            behaviorActions.setDisplayName("Add Behavior");
            behaviorActions.setActionMaker(new Callable<ObservableList<Action>>() {
                public ObservableList<Action> call() {
                    ObservableList<LibraryCategory> behaviorCategories = observableArrayList();
                    behaviorCategories.addAll(BehaviorLibraryCategory.BEHAVIORS);
                    return computeActions(parent, behaviorCategories);
                }
            });
            addActions.add(behaviorActions);
            addActions.add(Actions.SEPARATOR);
        }

        // Edit Component
        if (actor != null && ComponentImporter.isImportedComponent(actor.getNode())) {
            Action editAction = new Action();
            editAction.setDisplayName("Edit Component");
            // Copies the field into a final local, so the handler keeps the element chosen now
            // even if a later build() changes actor.
            final Element elem = actor;
            editAction.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent e) {
                    ComponentImporter.openComponentForEdition(view.getFrame(), elem.getNode());
                }
            });
            // Added straight to actions, so Edit Component and its separator come ahead of the Add
            // submenus appended at the end.
            actions.add(editAction);
            actions.add(Actions.SEPARATOR);
        }
        
        ObservableList<Action> contextActions;
        // A locked target gets only Unlock and Paste. With no target the menu holds Paste plus
        // state actions for the committed selection. Otherwise it is the full editing menu.
        if (isLocked) {
            contextActions = observableArrayList();
            contextActions.add(toggleLockAction);
            if (pasteAction != null) contextActions.add(pasteAction);
        } else if (actor == null) {
            contextActions = observableArrayList();
            if (pasteAction != null) contextActions.add(pasteAction);
            contextActions.addAll(ElementStates.getPopupStateActions(view.getProject(),
                    observableArrayList(selection.getCommittedSelection())));
        } else {
            contextActions = observableArrayList();
            Action groupAction = new Action();
            groupAction.setDisplayName("Group");
            groupAction.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent e) {
                    selection.wrapInGroup();
                }
            });
            Action ungroupAction = null;
            Action spawnAction = null;
            // Ungroup and Spawn Component apply only to plain groups; a group that is an imported
            // component is excluded.
            if ((actor.getNode() instanceof Group)
                    && !ComponentImporter.isImportedComponent(actor.getNode())) {
                ungroupAction = new Action();
                ungroupAction.setDisplayName("Ungroup");
                ungroupAction.setOnAction(new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent e) {
                        selection.unwrap();
                    }
                });
                spawnAction = new Action();
                spawnAction.setDisplayName("Spawn Component");
                final Element elem = actor;
                spawnAction.setOnAction(new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent e) {
                        try {
                            ExportComponent.spawnComponent(view.getFrame(), (Group) elem.getNode(), elem.getNode().getId(),
                                    new ApplicationMenu.ExportListener());
                        } catch (Exception ex) {
                            // A failure while spawning is logged at SEVERE, and the handler
                            // returns normally.
                            Logger.getLogger(StageContextMenu.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                });
            }

            ObservableList<Action> orderActions = FXCollections.observableArrayList();
            // Reordering entries appear only when the target's container holds more than one
            // element, because a lone child has nothing to reorder; the group starts with its own
            // separator.
            if (actor.getContainer().getContained().size() > 1) {
                Action sendBackwardAction = new Action();
                sendBackwardAction.setDisplayName("Send Backward");
                sendBackwardAction.setOnAction(new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent e) {
                        selection.sendBackward();
                    }
                });
                Action sendToBackAction = new Action();
                sendToBackAction.setDisplayName("Send To Back");
                sendToBackAction.setOnAction(new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent e) {
                        selection.sendToBack();
                    }
                });
                Action bringForwardAction = new Action();
                bringForwardAction.setDisplayName("Bring Forward");
                bringForwardAction.setOnAction(new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent e) {
                        selection.bringForward();
                    }
                });
                Action bringToFrontAction = new Action();
                bringToFrontAction.setDisplayName("Bring to Front");
                bringToFrontAction.setOnAction(new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent e) {
                        selection.bringToFront();
                    }
                });
                orderActions.addAll(Actions.SEPARATOR, sendBackwardAction, sendToBackAction, bringForwardAction, bringToFrontAction);
            }

            Action duplicateAction = new Action();
            duplicateAction.setDisplayName("Duplicate");
            duplicateAction.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent e) {
                    selection.duplicate();
                }
            });
            Action copyAction = new Action();
            copyAction.setDisplayName("Copy");
            copyAction.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent e) {
                    selection.copy();
                }
            });
            Action deleteAction = new Action();
            deleteAction.setDisplayName("Delete");
            deleteAction.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent ev) {
                    selection.delete();
                }
            });
            Action cutAction = new Action();
            cutAction.setDisplayName("Cut");
            cutAction.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent e) {
                    selection.cut();
                }
            });
            
            // Final order: Lock, Group, Ungroup, Spawn, state actions, ordering entries,
            // separator, then Duplicate, Copy, Delete, Cut and Paste.
            contextActions.add(toggleLockAction);
            if (groupAction != null) {
                contextActions.add(groupAction);
            }
            if (ungroupAction != null) {
                contextActions.add(ungroupAction);
            }
            if (spawnAction != null) {
                contextActions.add(spawnAction);
            }
            contextActions.addAll(ElementStates.getPopupStateActions(view.getProject(),
                    observableArrayList(selection.getCommittedSelection())));
            if (orderActions != null) {
                contextActions.addAll(orderActions);
            }
            contextActions.add(Actions.SEPARATOR);
            if (duplicateAction != null) {
                contextActions.add(duplicateAction);
            }
            if (copyAction != null) {
                contextActions.add(copyAction);
            }
            if (deleteAction != null) {
                contextActions.add(deleteAction);
            }
            if (cutAction != null) {
                contextActions.add(cutAction);
            }
            if (pasteAction != null) {
                contextActions.add(pasteAction);
            }
        }

        // Add Children, Effects and Behaviors should appear first
        actions.addAll(addActions);

        actions.addAll(contextActions);

    }

    public void show() {
        build();
        if (actions.size() > 0) {
            // The popup opens at the click's screen coordinates in the scene of the event's
            // source, which must be a Node for the cast to hold.
            Actions.showPopupMenu(actions, ((Node)event.getSource()).getScene(), event.getScreenX(), event.getScreenY());
        }
    }

    /**
     * Turns library categories into menu entries. Each item gets one entry, each subcategory item
     * becomes a nested Actions submenu built by recursion, and a separator follows each category.
     * For SHAPES and CONTROLS the result is shape items, separator, control items, separator. The
     * actor parameter is the element chosen in build() and shadows the field.
     */
    private ObservableList<Action> computeActions(final Element actor, ObservableList<LibraryCategory> categories) {
        ObservableList<Action> actionList = observableArrayList();
        for (LibraryCategory category : categories) {
            ObservableList<Action> myActions = observableArrayList();
            for (LibraryItem libraryItem : category.getItems()) {
                final LibraryItem item = libraryItem;
                Action action;
                if (item instanceof LibraryCategory) {
                    LibraryCategory subcat = (LibraryCategory) item;
                    action = new Actions();
                    action.setDisplayName(item.getDisplayName());

                    ObservableList<LibraryCategory> subcategories = observableArrayList();
                    subcategories.addAll(new LibraryCategory[] { subcat });
                    ((Actions)action).getActions().clear();
                    ((Actions)action).getActions().addAll(computeActions(actor, subcategories));
                } else {
                    action = new Action();
                    action.setDisplayName(item.getDisplayName());
                    action.setOnAction(new EventHandler<ActionEvent>() {
                        public void handle(ActionEvent e) {
                            // When the target is selected, the drop applies to the whole committed
                            // selection; otherwise it applies to the target alone.
                            ObservableList<Element> targetActors = view.getSelection().isSelected(actor)
                                    ? observableArrayList(view.getSelection().getCommittedSelection())
                                    : observableArrayList(actor);
                            // A menu opened from the GlassPane drops at the original click,
                            // passing true and the click's scene coordinates; other sources pass
                            // false with 0, 0.
                            if (event.getSource() instanceof GlassPane) {
                                view.drop(new Callable<Transferable>() {
                                    public Transferable call() {
                                        // Each call of this Callable creates a new Transferable,
                                        // which is handed to view.drop rather than built when the
                                        // entry is clicked.
                                        return item.createTransferable(view.getProject());
                                    }
                                }, targetActors, true,
                                        event.getSceneX(), event.getSceneY());
                            } else {
                                view.drop(new Callable<Transferable>() {
                                    public Transferable call() {
                                        return item.createTransferable(view.getProject());
                                    }
                                }, targetActors, false, 0, 0);
                            }
                        }
                    });
                }
                myActions.add(action);
            }
            actionList.addAll(myActions);
            actionList.add(Actions.SEPARATOR);
        }
        return actionList;
    }
}
