/*
 * Tab panel built for the CODE tab type within the given frame.
 */
package com.oracle.javafx.authoring.panels;

import com.oracle.javafx.authoring.Frame;

public class EventPanel extends TabPanel {

    public EventPanel(Frame theFrame) {
        super(theFrame, TabContentMaker.TabType.CODE);
    }

}
