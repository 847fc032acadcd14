/*
 * Tests four utilities with inputs each test builds for itself: a round trip between dotted
 * Properties keys and nested maps, a map that layers several maps, streams that share one source,
 * and an iterator over tasks submitted to an executor. No state is shared between tests, so they
 * can run in any order.
 */
package com.zenlanex.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class UtilitiesTest {

    @Test
    void propertiesGoToNestedMapsAndBack() {
        Properties properties = new Properties();
        properties.setProperty("web.port", "8080");
        properties.setProperty("web.port.ssl", "8443");
        // Together with web.port.ssl, this makes web.port both a value and a prefix of a longer
        // key.
        properties.setProperty("state.ds.url", "jdbc:h2:mem:x");

        // Each dot-separated part becomes one map level, and a key that is also a prefix keeps its
        // own value under the empty-string key, as the lookups below show.
        Map<String, Object> tree = PropertiesUtils.propertiesToMapOfMaps(properties);
        Map<String, Object> port = (Map<String, Object>) ((Map<String, Object>) tree.get("web")).get("port");
        assertEquals("8080", port.get(""));
        assertEquals("8443", ((Map<String, Object>) port.get("ssl")).get(""));

        assertEquals(properties, PropertiesUtils.mapOfMapsToProperties(tree));
        // A subtree flattens with keys relative to it, so only the two port entries come back,
        // with no web prefix.
        Properties web = PropertiesUtils.mapOfMapsToProperties((Map<String, Object>) tree.get("web"));
        assertEquals(2, web.size());
        assertEquals("8443", web.getProperty("port.ssl"));
    }

    @Test
    void mergedMapReadsTheLastHolderAndWritesToIt() {
        Map<String, Object> lower = new HashMap<>(Map.of("a", 1, "b", 2));
        Map<String, Object> upper = new HashMap<>(Map.of("b", 20));
        MergedMap<String, Object> merged = new MergedMap<>();
        merged.add(lower);
        // upper is added last, so it shadows lower for key b.
        merged.add(upper);

        assertEquals(20, merged.get("b"));
        assertEquals(Map.of("a", 1, "b", 20), new HashMap<>(merged));

        // A key already held goes back to its holder, so a is written into lower, while the new
        // key c lands in upper, the last map added.
        merged.put("a", 10);
        merged.put("c", 3);
        assertEquals(10, lower.get("a"));
        assertEquals(3, upper.get("c"));
        assertFalse(lower.containsKey("c"));

        // The copy keeps its own list of maps, and e lands in the map added to the copy because
        // that map is now last, so merged sees neither d nor e.
        MergedMap<String, Object> copy = merged.shallowCopy();
        copy.add(new HashMap<>(Map.of("d", 4)));
        copy.put("e", 5);
        assertFalse(merged.containsKey("d"));
        assertFalse(merged.containsKey("e"));

        // b is in both layers, so it must leave each of them, or lower's 2 would show through.
        merged.remove("b");
        assertFalse(merged.containsKey("b"));
    }

    @Test
    void parallelStreamsOfOneSourceAreEachReadWhole() throws Exception {
        // A fixed seed gives the same 100,000 bytes on every run.
        byte[] body = new byte[100_000];
        new Random(1).nextBytes(body);
        InputStream source = new ByteArrayInputStream(body);
        ParallelStream first = new ParallelStream(source);
        // second wraps first, yet getSource below shows it reaches the same underlying stream.
        ParallelStream second = new ParallelStream(first);

        // Reading on another thread makes both streams consume the source at the same time.
        CompletableFuture<byte[]> other = CompletableFuture.supplyAsync(() -> {
            try {
                return second.readAllBytes();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertArrayEquals(body, first.readAllBytes());
        assertArrayEquals(body, other.get());
        assertSame(source, second.getSource());
        // Once read whole, first stays at end of stream.
        assertEquals(-1, first.read());
    }

    @Test
    void aCompletionIteratorWithATimeoutGivesNullForATaskStillRunning() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The 100 is the wait limit, far shorter than the three-second task below.
        CompletionIterator<String> results = new CompletionIterator<>(executor, 100);
        results.submit(() -> {
            Thread.sleep(3000);
            return "late";
        });
        // next is called on another thread, so a hang fails the two-second get instead of blocking
        // the test forever.
        CompletableFuture<String> first = CompletableFuture.supplyAsync(() -> results.iterator().next());
        assertNull(first.get(2, TimeUnit.SECONDS));
        // Interrupts the still-sleeping task so the executor thread does not linger.
        executor.shutdownNow();
    }
}
