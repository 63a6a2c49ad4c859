/*
 * Fills a map through chained add calls that refuse repeated keys, then returns the map itself or
 * an unmodifiable Map view of it; make() with no argument starts from a new HashMap.
 */
package com.oracle.javafx.authoring.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MapBuilder<M extends Map<K, V>, K, V>
{
    private final M map;

    private MapBuilder(M m)
    {
        map = m;
    }

    public static <M extends Map<K, V>, K, V> MapBuilder<M, K, V> make(M map)
    {
        return new MapBuilder<M, K, V>(map);
    }

    public static <K, V> MapBuilder<Map<K, V>, K, V> make()
    {
        return make(new HashMap<K, V>());
    }

    public MapBuilder<M, K, V> add(K k, V v)
    {
        // containsKey also counts a key already mapped to null as present.
        if (map.containsKey(k))
        {
            throw new IllegalArgumentException("Key already present: " + k);
        }
        map.put(k, v);
        return this;
    }

    public M build()
    {
        return map;
    }

    public Map<K, V> buildUnmodifiable()
    {
        return Collections.unmodifiableMap(map);
    }
}
