/*
 * Serves Camel lookups straight from a map of named beans that the caller owns. Name lookups read
 * the map directly, type lookups scan every entry with Class.isInstance, and the lookup,
 * lookup-with-type and lookupByType methods delegate to these, so all of them see the same beans.
 */
package com.lorronor.dela.service.exchange;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.camel.spi.Registry;

/**
 * The Camel registry over a map of named beans, so that the beans put into the
 * map (the run context) are found by the routes.
 */
public class ExchangeMapRegistry implements Registry {

    private final Map<String, Object> _beans;

    /**
     * The map is kept as given, so beans the caller adds to it later are found as well.
     */
    public ExchangeMapRegistry(Map<String, Object> beans) {
        _beans = beans;
    }

    public void put(String name, Object bean) {
        _beans.put(name, bean);
    }

    @Override
    public Object lookupByName(String name) {
        return _beans.get(name);
    }

    @Override
    public <T> T lookupByNameAndType(String name, Class<T> type) {
        Object bean = _beans.get(name);
        // An absent name and a bean of another type both give null.
        return type.isInstance(bean) ? type.cast(bean) : null;
    }

    @Override
    public <T> Map<String, T> findByTypeWithName(Class<T> type) {
        Map<String, T> ret = new HashMap<>();
        for (Map.Entry<String, Object> entry : _beans.entrySet()) {
            if (type.isInstance(entry.getValue())) {
                ret.put(entry.getKey(), type.cast(entry.getValue()));
            }
        }
        return ret;
    }

    @Override
    public <T> Set<T> findByType(Class<T> type) {
        // The same bean under two names counts once, because the set drops equal values.
        return new HashSet<>(findByTypeWithName(type).values());
    }

    @Override
    public Object lookup(String name) {
        return lookupByName(name);
    }

    @Override
    public <T> T lookup(String name, Class<T> type) {
        return lookupByNameAndType(name, type);
    }

    @Override
    public <T> Map<String, T> lookupByType(Class<T> type) {
        return findByTypeWithName(type);
    }
}
