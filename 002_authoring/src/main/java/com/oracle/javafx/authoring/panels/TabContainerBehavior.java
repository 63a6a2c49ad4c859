package com.oracle.javafx.authoring.panels;

import com.oracle.javafx.authoring.controls.EventConsumingBehavior;
import com.oracle.javafx.authoring.controls.HierarchyTraversalEngine;
import com.sun.javafx.scene.control.behavior.KeyBinding;
import com.sun.javafx.scene.traversal.Direction;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.SkinBase;

/**
 * Behavior for the {@link TabContainer}: focus traversal and switching between tabs with the
 * left and right traversal actions.
 */
public class TabContainerBehavior extends EventConsumingBehavior<TabContainer> {

  /**
   * Bindings specific to this control.
   */

  protected List<KeyBinding> createKeyBindings() {
    return keyBindings;
  }

  protected static final List<KeyBinding> keyBindings = new ArrayList<KeyBinding>();

  /**
   * Constructor that adds the traversal bindings to the behavior.
   * 
   * @param tabContainer the control this behavior belongs to
   */
  public TabContainerBehavior(final TabContainer tabContainer) {
    super(tabContainer);

    // Every behavior instance appends the traversal bindings to the shared static list, so each
    // new container adds another copy of them.
    keyBindings.addAll(TRAVERSAL_BINDINGS);
  }

  @Override
  public void traverseNext() {
    TabContainer ctrl = getControl();
    // Focus moves to the next node inside the skin first; the default traversal runs only when the
    // engine reports it could not move.
    if (HierarchyTraversalEngine.traverse(((SkinBase<?>) ctrl.getSkin()).getNode(), Direction.NEXT) == false) {
      super.traverseNext();
    }
  }

  @Override
  public void traversePrevious() {
    if (HierarchyTraversalEngine.traverse(((SkinBase<?>) getControl().getSkin()).getNode(), Direction.PREVIOUS) == false) {
      super.traversePrevious();
    }
  }

  @Override
  protected void callAction(String name) {
    // The left and right traversal actions switch tabs instead of moving focus; every other action
    // keeps its inherited handling.
    if (name.equals("TraverseLeft")) {
      toPreviousTab();

    } else if (name.equals("TraverseRight")) {
      toNextTab();
    } else {
      super.callAction(name);
    }
  }

  /** show the next tab */
  public void toNextTab() {
    TabContainer ctrl = getControl();
    int currentIndex = ctrl.getTabs().indexOf(ctrl.getSelectedTab());
    // Wraps from the last tab to the first: with 3 tabs, index 2 becomes -1 and get(0) is
    // selected.
    if (currentIndex == ctrl.getTabs().size() - 1) {
      currentIndex = -1;
    }
    Tab newlySelected = ctrl.getTabs().get(currentIndex + 1);

    ctrl.setSelectedTab(newlySelected);
  }

  /** show the previous tab */
  public void toPreviousTab() {
    TabContainer ctrl = getControl();
    int currentIndex = ctrl.getTabs().indexOf(ctrl.getSelectedTab());
    // Wraps from the first tab to the last: with 3 tabs, index 0 becomes 3 and get(2) is selected.
    if (currentIndex == 0) {
      currentIndex = ctrl.getTabs().size();
    }
    Tab newlySelected = ctrl.getTabs().get(currentIndex - 1);

    ctrl.setSelectedTab(newlySelected);
  }
}
