/*
 * Contract for titled containers that keep an ordered, observable list of BunElements and a
 * STANDARD or WIDE width setting.
 */
package com.oracle.javafx.authoring.controls;

import javafx.collections.ObservableList;

public interface LabelValueContainer {
    enum WidthType { STANDARD, WIDE }

    String getTitle();

    void add(BunElement bunElement);

    void remove(BunElement bunElement);

    void add(int index, BunElement bunElement);

    void clear();

    int indexOf(BunElement bunElement);

    ObservableList<BunElement> getBunElements();

    void setType(WidthType type);

    boolean isStandardWidth();
}
