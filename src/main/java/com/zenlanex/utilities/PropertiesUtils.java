/*
 * Builds the tree by walking each key's dot-separated segments and creating missing child maps,
 * then rebuilds keys by joining the segments back with dots. For example, a=2 and a.b=1 give
 * {a={""=2, b={""=1}}}, and converting back yields the same two properties.
 */
package com.zenlanex.utilities;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Turns dotted property keys into a tree of maps and back. Every node of the
 * tree is a map; a node's own value is kept under the empty key "".
 */
public class PropertiesUtils {

    public static Map<String, Object> propertiesToMapOfMaps(Properties properties) {
        Map<String, Object> root = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            Map<String, Object> node = root;
            for (String segment : key.split("\\.")) {
                Map<String, Object> child = (Map<String, Object>) node.get(segment);
                if (child == null) {
                    child = new HashMap<>();
                    node.put(segment, child);
                }
                node = child;
            }
            node.put("", properties.getProperty(key));
        }
        return root;
    }

    public static Properties mapOfMapsToProperties(Map<String, Object> mapOfMaps) {
        Properties properties = new Properties();
        _addToProperties(properties, null, mapOfMaps);
        return properties;
    }

    private static void _addToProperties(Properties properties, String prefix, Map<String, Object> node) {
        for (Map.Entry<String, Object> entry : node.entrySet()) {
            if (entry.getKey().isEmpty()) {
                // The root's own value has no key to go under, so an empty key at the top level is
                // dropped.
                if (prefix != null) {
                    properties.setProperty(prefix, (String) entry.getValue());
                }
            } else {
                String key = prefix == null ? entry.getKey() : prefix + "." + entry.getKey();
                // Every non-empty key must map to a map and every empty key to a String, or the
                // casts throw ClassCastException.
                _addToProperties(properties, key, (Map<String, Object>) entry.getValue());
            }
        }
    }
}
