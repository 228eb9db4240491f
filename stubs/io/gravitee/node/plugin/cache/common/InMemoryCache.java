package io.gravitee.node.plugin.cache.common;

import io.gravitee.node.api.cache.CacheConfiguration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's named in-memory cache: entries are kept until the cache is dropped.
 */
public class InMemoryCache<K, V> {

    private final Map<K, V> entries = new ConcurrentHashMap<>();

    public InMemoryCache(String name, CacheConfiguration configuration) {
    }

    public V get(K key) {
        return entries.get(key);
    }

    public void put(K key, V value) {
        entries.put(key, value);
    }
}
