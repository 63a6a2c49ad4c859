package com.gluonhq.impl.charm.glisten.control.skin.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.TransformationList;

/**
 * The source items with a header row before each run of items that share a header (the result of
 * the headers function). A header row is the run's first item itself, so that item stands twice;
 * the header indices mark the header rows. Without a function there are no header rows.
 */
public class HeaderList<T, K> extends TransformationList<T, T> {

    private final Function<? super T, K> headersFunction;
    private final List<T> rows = new ArrayList<>();
    /**
     * Runs parallel to rows and holds each row's source index. A header row and the item row after
     * it share one index.
     */
    private final List<Integer> sourceIndices = new ArrayList<>();
    /**
     * Bit n set means row n is a header row.
     */
    private final BitSet headerIndices = new BitSet();

    public HeaderList(ObservableList<T> source, Function<? super T, K> headersFunction) {
        super(source);
        this.headersFunction = headersFunction;
        build();
    }

    public BitSet getHeaderIndices() {
        return headerIndices;
    }

    private void build() {
        rows.clear();
        sourceIndices.clear();
        headerIndices.clear();
        K header = null;
        // Example: source [Ada, Alan, Brian] keyed by first letter gives rows [Ada, Ada, Alan,
        // Brian, Brian], with header bits 0 and 3.
        for (int i = 0; i < getSource().size(); i++) {
            T item = getSource().get(i);
            if (headersFunction != null) {
                K key = headersFunction.apply(item);
                // i == 0 forces a header even when the first key is null and so equals the initial
                // header.
                if (i == 0 || !Objects.equals(key, header)) {
                    headerIndices.set(rows.size());
                    rows.add(item);
                    sourceIndices.add(i);
                }
                header = key;
            }
            rows.add(item);
            sourceIndices.add(i);
        }
    }

    @Override
    protected void sourceChanged(ListChangeListener.Change<? extends T> c) {
        // Any source change rebuilds all rows and reports one replacement of the whole list.
        List<T> old = new ArrayList<>(rows);
        build();
        beginChange();
        nextReplace(0, rows.size(), old);
        endChange();
    }

    @Override
    public int getSourceIndex(int index) {
        return sourceIndices.get(index);
    }

    @Override
    public int getViewIndex(int index) {
        // lastIndexOf skips the header row and returns the item's own row.
        return sourceIndices.lastIndexOf(index);
    }

    @Override
    public T get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }
}
