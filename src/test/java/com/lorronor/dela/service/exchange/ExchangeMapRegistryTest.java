/*
 * Checks that an ExchangeMapRegistry works on the very map it was built on: an entry put into the
 * map after construction is found, and one put through the registry shows up in the map. Typed
 * lookups return null for, or leave out, entries whose values are not of the asked type.
 */
package com.lorronor.dela.service.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class ExchangeMapRegistryTest {

    @Test
    void findsTheBeansOfItsMapByNameAndByType() {
        Map<String, Object> runContext = new HashMap<>();
        ExchangeMapRegistry registry = new ExchangeMapRegistry(runContext);
        runContext.put("greeting", "hello");
        registry.put("answer", 42);

        // assertSame against the map's own entry shows that put wrote into runContext itself.
        assertSame(runContext.get("answer"), registry.lookupByName("answer"));
        assertEquals("hello", registry.lookupByNameAndType("greeting", String.class));
        assertNull(registry.lookupByNameAndType("greeting", Integer.class));
        assertNull(registry.lookupByName("nothing"));
        assertEquals(Map.of("answer", 42), registry.findByTypeWithName(Number.class));
        assertEquals(Set.of("hello"), registry.findByType(CharSequence.class));
    }
}
