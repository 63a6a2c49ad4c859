/*
 * Holds a Bounds as six plain doubles so it can be serialized, and builds a BoundingBox from them
 * on demand. The live Bounds is transient and is created lazily by getBounds, so after
 * deserialization it starts as null and is rebuilt on first use. The static helpers convert whole
 * lists in both directions and keep order and null entries.
 */
package com.oracle.javafx.authoring.util;

import com.oracle.javafx.authoring.KeepUnused;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.BoundingBox;
import javafx.geometry.BoundingBoxBuilder;
import javafx.geometry.Bounds;

public class SerializableBounds implements Serializable {
    private static final long serialVersionUID = 12091873065889L;

    double minX, width;
    double minY, height;
    double minZ, depth;

    private transient Bounds bounds; 

    /**
     * A zero-sized box at the origin, so every field starts at 0.
     */
    @SuppressWarnings("unused")
    private SerializableBounds() {
        this(new BoundingBox(0,0,0,0));
    }

    public SerializableBounds(Bounds bounds) {
        this.minX = bounds.getMinX();
        this.width = bounds.getWidth();
        this.minY = bounds.getMinY();
        this.height = bounds.getHeight();
        this.minZ = bounds.getMinZ();
        this.depth = bounds.getDepth();

        this.bounds = null; 
    }

    /**
     * Builds the box on the first call and returns that same instance afterwards.
     */
    public Bounds getBounds() { 
        if (bounds == null) {
            bounds = BoundingBoxBuilder.create().
                    minX(minX).width(width).minY(minY).height(height).minZ(minZ).depth(depth).
                    build();
        }
        return bounds;
    }

    @Override
    public String toString() {
        return getBounds().toString();
    }

    /**
     * A null entry stays null at the same index.
     */
    public static List<Bounds> makeBounds(List<SerializableBounds> serializedBounds) {
        List<Bounds> res = new ArrayList<Bounds>(serializedBounds.size());
        for (SerializableBounds s:serializedBounds) {
            res.add(s == null ? null : s.getBounds());
        }
        return res;
    }
    
    @KeepUnused
    public static List<SerializableBounds> makeSerializableBounds(List<Bounds> originalBounds) {
        List<SerializableBounds> res = new ArrayList<SerializableBounds>(originalBounds.size());
        for (Bounds b:originalBounds) {
            res.add(b == null ? null : new SerializableBounds(b));
        }
        return res;
    }
}
