/*
 * Starts two straight runs and, after a short pause and a recorded instant, one waits run that
 * stops at several waits, then tests the run service's queries of waits, sequences and steps
 * against them. The recorded instant lies between the straight runs and the waits run, so the time
 * filters can tell them apart. Results are turned into sorted sets of item ids, so order and
 * duplicates don't affect the checks. The last test starts a further waits sequence and proceeds
 * one of its waits.
 */
package com.lorronor.dela.testapp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Sequence;
import com.lorronor.dela.run.Step;
import com.lorronor.dela.run.Wait;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** RunService's queries of waits, sequences and steps, and the proceeding of a wait. */
public class QueriesTest {

    private static AppServices _app;
    /**
     * The waits run from setup, whose steps the step queries look at.
     */
    private static Sequence _waits;
    /**
     * Used as the from or to bound in the sequence and step queries.
     */
    private static Instant _started;

    @BeforeAll
    static void start() throws Exception {
        _app = new AppServices("queries");
        _app.deploy("simple/straight");
        _app.deploy("waits");
        _app.start("straight");
        _app.start("straight");
        // The pause keeps _started after the straight runs' times even when the clock is coarse.
        Thread.sleep(20);
        _started = Instant.now();
        _waits = _app.start("waits");
    }

    @AfterAll
    static void stop() {
        _app.stop();
    }

    private static Set<String> _items(Iterable<? extends Step> steps) {
        // A TreeSet keeps the ids sorted and without duplicates. An item with no xml id is counted
        // under its container's id.
        Set<String> items = new TreeSet<>();
        for (Step step : steps) {
            XmlItem item = (XmlItem) step.getItem();
            items.add(item.getXmlId() != null ? item.getXmlId() : item.getContainer().getXmlId());
        }
        return items;
    }

    @Test
    void waitsAreFoundByCategoryHandlerSorterAndTags() {
        HashMap<String, Object> context = new HashMap<>();
        // With only the category set, both schedule waits are found.
        assertEquals(Set.of("hour", "twoHours"), _items(_app.exec.getWaits("schedule", null, null, null, null, null, context)));
        Instant now = Instant.now();
        // The window from 90 minutes to three hours ahead keeps twoHours and drops hour, so these
        // two arguments bound each wait's due time.
        assertEquals(Set.of("twoHours"), _items(_app.exec.getWaits("schedule", null,
                now.plus(Duration.ofMinutes(90)), now.plus(Duration.ofHours(3)), null, null, context)));
        assertEquals(Set.of("resumed"), _items(_app.exec.getWaits("signal", "resume", null, null, null, null, context)));
        // boss is one of the review wait's tags, as checked below. guest matches no user wait, so
        // the last query is empty.
        assertEquals(Set.of("review"), _items(_app.exec.getWaits("user", "review", null, null, new String[]{"boss"}, null, context)));
        assertEquals(Set.of(), _items(_app.exec.getWaits("user", null, null, null, new String[]{"guest"}, null, context)));

        // The paged overload adds a boolean, an offset and a limit. Offset 0 and offset 2, each
        // with limit 2, give four waits, and four distinct ids show that the pages don't overlap.
        Wait[] firstPage = _app.exec.getWaits(null, null, null, null, null, true, 0, 2, context);
        Wait[] secondPage = _app.exec.getWaits(null, null, null, null, null, true, 2, 2, context);
        assertEquals(2, firstPage.length);
        assertEquals(2, secondPage.length);
        assertEquals(4, _items(List.of(firstPage[0], firstPage[1], secondPage[0], secondPage[1])).size());

        // The [0] assumes the review wait exists. An empty result would throw
        // ArrayIndexOutOfBoundsException.
        Wait review = _app.exec.getWaits("user", "review", null, null, null, null, 0, 1, context)[0];
        assertEquals(review.getId(), _app.exec.getWait(review.getId(), context).getId());
        // assertArrayEquals is order-sensitive, so the tags must come back in this order.
        assertArrayEquals(new String[]{"clerk", "boss"}, review.getTags());

        // each transaction's context gets its own step, though another one's has the same contents
        HashMap<String, Object> first = new HashMap<>();
        // The value is written through the wait found with the first map. The next lookup passes a
        // fresh map with the same (empty) contents.
        _app.exec.getWait(review.getId(), first).getTransactionContext().put("mine", true);
        assertNull(_app.exec.getWait(review.getId(), new HashMap<>()).getTransactionContext().get("mine"));
    }

    @Test
    void sequencesAreFoundByDefinitionTimeAndState() {
        HashMap<String, Object> context = new HashMap<>();
        List<String> straight = new ArrayList<>();
        for (Sequence sequence : _app.exec.getSequences("straight", null, null, null, null, null, false, false, false, true, context)) {
            straight.add(sequence.getId());
        }
        // Setup started straight twice, and no test of this class starts it again.
        assertEquals(2, straight.size());
        // With _started as the second argument, only sequences from that instant on are kept, so
        // of the setup runs only the waits run is left.
        Sequence[] later = _app.exec.getSequences(null, _started, null, null, null, null, false, false, false, true, 0, 10, context);
        assertEquals(1, later.length);
        assertEquals(_waits.getId(), later[0].getId());
        // excluding the finished ones and the current ones
        assertEquals(_waits.getId(), _app.exec.getSequences(null, null, null, null, null, null, true, false, false, true, 0, 10, context)[0].getId());
        // With finished runs kept and current ones excluded, the two finished straight runs
        // remain.
        assertEquals(2, _app.exec.getSequences(null, null, null, null, null, null, false, true, false, true, 0, 10, context).length);
        // Offset 1 skips one result, so this page must begin with the second id of the unpaged
        // list. That holds only if both queries return the same order.
        assertEquals(straight.get(1), _app.exec.getSequences("straight", null, null, null, null, null, false, false, false, true, 1, 10, context)[0].getId());
    }

    @Test
    void stepsAreFoundBySequenceItemAndTime() {
        HashMap<String, Object> context = new HashMap<>();
        // containsAll is used instead of equality because the sequence may have steps of other
        // items. The set is printed when the check fails.
        Set<String> all = _items(_app.exec.getSteps(_waits, null, null, null, null, null, null, null, false, false, false, true, context));
        assertTrue(all.containsAll(Set.of("start", "fork", "hour", "twoHours", "resumed", "review")), all.toString());

        XmlItem fork = (XmlItem) _app.model.get("waits").getItem("fork");
        // The model code and its fork item narrow the steps to that one item.
        assertEquals(Set.of("fork"), _items(_app.exec.getSteps(null, "waits", fork, null, null, null, null, null, false, false, false, true, context)));
        // Both straight runs finished before _started, so no straight step falls after it.
        assertEquals(0, _app.exec.getSteps(null, "straight", null, _started, null, null, null, null, false, false, false, true, 0, 100, context).length);
        // The waits run began after _started, so none of its steps fall before it.
        Step[] earlier = _app.exec.getSteps(null, "waits", null, null, _started, null, null, null, false, false, false, true, 0, 100, context);
        assertEquals(0, earlier.length);
        // the waiting ones only, then a page of them
        Set<String> current = _items(_app.exec.getSteps(_waits, null, null, null, null, null, null, null, true, false, false, true, context));
        assertEquals(Set.of("hour", "twoHours", "resumed", "review"), current);
        // Offset 1 and limit 2 taken from the four current steps give two.
        assertEquals(2, _app.exec.getSteps(_waits, null, null, null, null, null, null, null, true, false, false, true, 1, 2, context).length);
    }

    @Test
    void aProceededWaitGoesOnAndIsNoLongerFound() throws Exception {
        HashMap<String, Object> context = new HashMap<>();
        // A fresh waits sequence is used so that proceeding it leaves the shared _waits at its
        // waits. Its resume wait is picked out by sequence id.
        Sequence other = _app.start("waits");
        Wait resume = null;
        for (Wait wait : _app.exec.getWaits("signal", "resume", null, null, null, null, context)) {
            if (wait.getSequence().getId().equals(other.getId())) {
                resume = wait;
            }
        }
        assertNotNull(resume);
        _app.exec.proceed(resume.getId(), new HashMap<>(), new HashMap<>());
        // other is read right after proceed returns, so the sequence has already gone on by then.
        assertEquals(true, other.getData().get("resumed"));
        for (Wait wait : _app.exec.getWaits("signal", "resume", null, null, null, null, context)) {
            assertTrue(!wait.getId().equals(resume.getId()));
        }
        // Proceeding the same wait id again returns an empty array instead of throwing.
        assertEquals(0, _app.exec.proceed(resume.getId(), new HashMap<>(), new HashMap<>()).length);
    }
}
