package com.oracle.javafx.authoring.model;

import com.oracle.javafx.authoring.util.Utils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Maps weakly held keys, compared by identity, to values. Entries whose key has been collected
 * are purged on every access.
 */
public class WeakIdentityHashMap<K, V> {

    /**
     * Keeps the identity hash of its referent, so the entry can still be found and removed after
     * the referent is gone.
     */
    private static class IdentityWeakReference<K> extends WeakReference<K> {

        final int hash;

        IdentityWeakReference(K referent, ReferenceQueue<K> q) {
            super(referent, q);
            // Taken while the referent is alive. After collection, get() is null and this hash is
            // what still finds the entry.
            this.hash = System.identityHashCode(referent);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof IdentityWeakReference)) {
                return false;
            }
            final Object referent = get();
            // A cleared reference is equal only to itself (the first test). purge relies on that
            // to remove the exact queued key.
            return referent != null && referent == ((IdentityWeakReference<?>) obj).get();
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
    private final Map<IdentityWeakReference<K>, V> map = Utils.newMap();
    private final ReferenceQueue<K> queue = new ReferenceQueue<>();

    private WeakIdentityHashMap() {
    }

    public static <K, V> WeakIdentityHashMap<K, V> make() {
        return new WeakIdentityHashMap<>();
    }

    @SuppressWarnings("unchecked")
    public V get(Object key) {
        purge();
        // The lookup reference has no queue, so it is never enqueued and never reaches purge.
        return map.get(new IdentityWeakReference<>((K) key, null));
    }

    public V put(K key, V value) {
        purge();
        // Registered with the queue, so collection of the key puts this very reference on the
        // queue.
        return map.put(new IdentityWeakReference<>(key, queue), value);
    }

    @SuppressWarnings("unchecked")
    public V remove(Object key) {
        purge();
        return map.remove(new IdentityWeakReference<>((K) key, null));
    }

    /**
     * Drains the queue and drops the entry of each collected key.
     */
    private void purge() {
        while (true) {
            // poll does not block; the loop stops as soon as the queue is empty.
            final Object w = queue.poll();
            if (w == null) {
                return;
            }
            // w is the key object itself, so it matches by the identity test in equals.
            map.remove(w);
        }
    }
}
