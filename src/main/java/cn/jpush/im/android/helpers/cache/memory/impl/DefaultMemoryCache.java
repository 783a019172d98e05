/*
 * Wraps an access-ordered LinkedHashMap in synchronized methods, so every read and write holds the
 * cache's monitor. Once a put takes the size past 1000, the least recently used entry is evicted.
 */
package cn.jpush.im.android.helpers.cache.memory.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.jpush.im.android.helpers.cache.memory.MemoryCache;

// Thread-safe cache that drops the least recently used entry beyond MAX_SIZE.
public class DefaultMemoryCache<K, V> implements MemoryCache<K, V> {
    private static final int MAX_SIZE = 1000;

    /**
     * The true argument orders entries by access, so a get also counts as a use.
     */
    private final Map<K, V> map = new LinkedHashMap<K, V>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            // Checked after each insert; at 1001 entries this removes the eldest, leaving 1000.
            return size() > MAX_SIZE;
        }
    };

    @Override
    public synchronized void put(K key, V value) {
        map.put(key, value);
    }

    @Override
    public synchronized V get(K key) {
        return map.get(key);
    }

    @Override
    public synchronized Collection<V> values() {
        // Copied under the lock so callers can iterate without holding it.
        return new ArrayList<V>(map.values());
    }

    @Override
    public synchronized void clear() {
        map.clear();
    }
}
