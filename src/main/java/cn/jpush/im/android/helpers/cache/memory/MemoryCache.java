package cn.jpush.im.android.helpers.cache.memory;

import java.util.Collection;

/**
 * In-memory key-value store; an implementation may drop entries, so get can miss a key that was
 * put.
 */
public interface MemoryCache<K, V> {
    void put(K key, V value);

    V get(K key);

    // A snapshot of the cached values.
    Collection<V> values();

    void clear();
}
