/*
 * Small helpers over observable lists: a position lookup by reference identity, and a reversed
 * copy.
 */
package com.oracle.javafx.authoring;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class SequencesUtil {

    /**
     * Compares with == rather than equals, so an equal but distinct object is not matched; returns
     * -1 when the item is absent.
     */
    public static int indexByIdentity(ObservableList<?> seq, Object item) {
        int index = 0;
        for (Object o : seq) {
            if (o == item) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public static <T> ObservableList<T> reverse(ObservableList<T> args) {
        int size = args.size();
        ObservableList<T> ret = FXCollections.observableArrayList();
        for (int i = size - 1; i >= 0; --i) {
            ret.add(args.get(i));
        }
        return ret;
    }
}
