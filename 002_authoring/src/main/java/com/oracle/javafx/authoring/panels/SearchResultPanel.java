/*
 * A TabPanel fixed to the SEARCH tab type, built for the given frame.
 */
package com.oracle.javafx.authoring.panels;

import com.oracle.javafx.authoring.Frame;

class SearchResultPanel extends TabPanel {   
    public SearchResultPanel(final Frame theFrame) {
        super(theFrame, TabContentMaker.TabType.SEARCH );
    }
}
