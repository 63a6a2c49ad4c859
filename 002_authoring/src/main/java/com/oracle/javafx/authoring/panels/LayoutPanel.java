/*
 * Layout tab of the inspector, built on the shared TabPanel machinery. For the property set whose
 * category matches the container-constraints section of the first selected path's target, it
 * builds its own wide bundle. That bundle starts with a LayoutPresenter when the target is not the
 * root element and sits in an AnchorPane, followed by the set's properties. Every other set uses
 * the inherited builder, widened for grid-pane row and column sets.
 */
package com.oracle.javafx.authoring.panels;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.LabelValueBun;
import com.oracle.javafx.authoring.controls.LabelValueContainer;
import com.oracle.javafx.authoring.controls.LabelValuePair;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.metadata.Category;
import com.oracle.javafx.authoring.metadata.PropertySet;
import com.oracle.javafx.authoring.presenters.LayoutPresenter;

import javafx.scene.layout.AnchorPane;

/**
 * LayoutPanel is a Panel in the Inspector.
 * 
 * It displays the layout properties of the selected element, using a LayoutPresenter for elements placed in an AnchorPane.
 * 
 */
public class LayoutPanel extends TabPanel {

    /**
     * Constructs a LayoutPanel on the frame theFrame
     * 
     * @param theFrame Frame
     */
    public LayoutPanel(final Frame theFrame) {
        super(theFrame, TabContentMaker.TabType.LAYOUT);
    }

    @Override
    protected LabelValueContainer buildLabelValueContainer(final PropertySet ps) {
        // Only the first selected path decides the section and the anchor test. The presenter
        // itself is given every selected path.
        ComponentPath path = elementPanel.getSelectedPaths()[0];

        LabelValueContainer lvContainer = null;

        if (ps.getCategory().equals(TabContentMaker.getContainerConstraintsSection(path.getTargetReference()))) {
            // Auto layout needs both conditions: the target must not be the frame's root element,
            // and its parent component must be an AnchorPane.
            boolean hasAutoLayout = (!path.getTargetReference().getChildComponent().equals(frame.getRootElement()) && (path
                    .getTargetReference().getParentComponent() instanceof AnchorPane));

            // A bundle is built when there is a presenter to show or properties to list. Otherwise
            // lvContainer stays null and null is returned for this set.
            if (hasAutoLayout || (ps != null && !ps.isEmpty())) {
                Category category = ps.getCategory();
                LabelValueBun layoutBun = new LabelValueBun(category.toString());
                if (hasAutoLayout) {
                    layoutBun.setType(LabelValueContainer.WidthType.WIDE);
                    ComponentPath[] safeSelectedPaths = elementPanel.getSelectedPaths();

                    // The presenter pair has a null label, so the presenter fills the row on its
                    // own.
                    LabelValuePair lvp = new LabelValuePair(null, new LayoutPresenter(frame, safeSelectedPaths));
                    layoutBun.add(lvp);
                }
                elementPanel.fillLabelValueContainer(layoutBun, ps);
                lvContainer = layoutBun;
            }
        } else {
            lvContainer = super.buildLabelValueContainer(ps);
            // Grid-pane row and column sets are switched to wide width after the inherited build.
            if (ps.getCategory().toString().equals(TabContentMaker.GRIDPANE_ROWS)
                    || ps.getCategory().toString().equals(TabContentMaker.GRIDPANE_COLUMNS)) {
                lvContainer.setType(LabelValueContainer.WidthType.WIDE);
            }
        }
        return lvContainer;
    }

}
