/*
 * A single-line string editor fixed as display only, so it is always read-only.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;

public class SlotValueStringDisplay extends SlotValueStringSimpleEditor {

    public SlotValueStringDisplay(Frame m, String name) {
        super(m, name, true);
    }
}
