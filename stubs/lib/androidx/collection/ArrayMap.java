// Stand-in for androidx.collection's ArrayMap (androidx is not served by the registry): the map AppAuth keeps its OAuth error codes in.
package androidx.collection;

import java.util.HashMap;

/**
 * AppAuth's AuthorizationException builds its error-code tables with {@code new ArrayMap(int)} and
 * {@code put}; a HashMap gives the same lookups.
 */
public class ArrayMap<K, V> extends HashMap<K, V> {
    public ArrayMap(int capacity) {
        // Not a SimpleArrayMap, unlike androidx's ArrayMap.
        super(capacity);
    }
}
