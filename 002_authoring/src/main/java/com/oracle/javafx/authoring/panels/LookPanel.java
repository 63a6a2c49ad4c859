package com.oracle.javafx.authoring.panels;

import com.oracle.javafx.authoring.Frame;

/**
 * LookPanel is the properties panel in the Inspector.
 * 
 * It should be the place holder which manages property editors for selected components.
 * 
 * 
 */
public class LookPanel extends TabPanel {

    /**
     * Constructs a LookPanel on the frame theFrame
     * 
     * @param theFrame Frame
     */
    public LookPanel(final Frame theFrame) {
        // Same panel machinery as LayoutPanel, showing the properties tab.
        super(theFrame, TabContentMaker.TabType.PROPERTIES);
    }

}
