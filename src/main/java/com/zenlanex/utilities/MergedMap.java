/*
 * Reads search the maps from the last added back to the first, and key and entry iteration walk
 * the union in first-seen order. Only references to the added maps are stored, so writes through
 * this map change them and direct changes to them show through.
 */
package com.zenlanex.utilities;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map over a list of maps. A map added later shadows the earlier ones on
 * reads; a write goes to the map that holds the key, else to the last added
 * one. Keys and entries are the union of all the maps.
 */
public class MergedMap<K, V> extends AbstractMap<K, V> {

    private final List<Map<K, V>> _maps;

    public MergedMap() {
        _maps = new ArrayList<>(4);
    }

    private MergedMap(List<Map<K, V>> maps) {
        _maps = new ArrayList<>(maps);
    }

    public void add(Map<K, V> map) {
        _maps.add(map);
    }

    /**
     * Copies only the list: the copy can get maps of its own, but both still write into the same
     * shared maps.
     */
    public MergedMap<K, V> shallowCopy() {
        return new MergedMap<>(_maps);
    }

    private Map<K, V> _holder(Object key) {
        // A null key is never found, so containsKey(null) is false, get(null) is null and
        // put(null, v) goes to the last map.
        if (key == null) {
            return null;
        }
        for (int i = _maps.size() - 1; i >= 0; i--) {
            if (_maps.get(i).containsKey(key)) {
                return _maps.get(i);
            }
        }
        return null;
    }

    @Override
    public boolean containsKey(Object key) {
        return _holder(key) != null;
    }

    @Override
    public V get(Object key) {
        Map<K, V> holder = _holder(key);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public V put(K key, V value) {
        Map<K, V> holder = _holder(key);
        if (holder == null) {
            // With no map holding the key, the value goes to the last added map, so at least one
            // map must be added before putting a new key.
            holder = _maps.get(_maps.size() - 1);
        }
        return holder.put(key, value);
    }

    @Override
    public V remove(Object key) {
        V ret = get(key);
        // Removes the key from every map holding it, not just the top one; otherwise an earlier
        // map's value would show through again. For example, with {a=1} then {a=2}, remove(a)
        // returns 2 and afterwards get(a) is null.
        for (Map<K, V> map = _holder(key); map != null; map = _holder(key)) {
            map.remove(key);
        }
        return ret;
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public Iterator<Entry<K, V>> iterator() {
                // The key union is taken once when iteration starts, while each value is read at
                // next(), so it reflects writes made since.
                final Iterator<K> keys = _keys().iterator();
                return new Iterator<Entry<K, V>>() {
                    private K _last;

                    @Override
                    public boolean hasNext() {
                        return keys.hasNext();
                    }

                    @Override
                    public Entry<K, V> next() {
                        final K key = keys.next();
                        _last = key;
                        return new SimpleEntry<K, V>(key, get(key)) {
                            @Override
                            public V setValue(V value) {
                                super.setValue(value);
                                return put(key, value);
                            }
                        };
                    }

                    @Override
                    public void remove() {
                        MergedMap.this.remove(_last);
                    }
                };
            }

            @Override
            public int size() {
                // The size rebuilds the key union on each call, so it costs a pass over every map.
                return _keys().size();
            }
        };
    }

    private Set<K> _keys() {
        Set<K> keys = new LinkedHashSet<>();
        for (Map<K, V> map : _maps) {
            keys.addAll(map.keySet());
        }
        return keys;
    }
}
