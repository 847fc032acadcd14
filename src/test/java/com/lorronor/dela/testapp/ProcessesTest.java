/*
 * Deploys a fixed set of process models into one shared AppServices instance before any test runs.
 * Each test starts one of them and checks the sequence it gets back: its data, its finish time and
 * the xml ids in its step history. Some tests build a variant of a model at run time with
 * _deployChanged and deploy it under a new code, so the unchanged model stays deployed beside it.
 * The instance is stopped once, after all tests.
 */
package com.lorronor.dela.testapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorronor.dela.bpmn.model.StartEvent;
import com.lorronor.dela.model.Model;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Sequence;
import com.lorronor.dela.run.Step;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** App's simple, gateway and signal models run from their start to their end. */
public class ProcessesTest {

    /**
     * Shared by every test of the class, so sequences started by one test stay visible to the
     * others through _app.sequences.
     */
    private static AppServices _app;

    @BeforeAll
    static void deploy() {
        _app = new AppServices("processes");
        // The tests later start these models by the last part of the path, for example straight
        // for simple/straight.
        for (String model : new String[]{"simple/straight", "simple/straightLoop", "simple/straightParallel", "simple/straightSequential",
                "signal/signalStart", "signal/signalThrow", "gateways/exclusiveNoWait", "gateways/inclusiveWait",
                "gateways/parallelNoWait", "gateways/parallelWait", "twoStarts", "forks"}) {
            _app.deploy(model);
        }
    }

    @AfterAll
    static void stop() {
        _app.stop();
    }

    /** Deploys a copy of one of App's models, changed. */
    private static void _deployChanged(String path, String code, String... replacements) throws IOException {
        // The name is relative, so it resolves against App's package. If the resource is absent,
        // getResourceAsStream returns null and readAllBytes throws NullPointerException.
        String xml = new String(App.class.getResourceAsStream("test/" + path + ".bpmn").readAllBytes(), StandardCharsets.UTF_8);
        // Replacements are read in pairs, target then replacement. String.replace changes every
        // occurrence of the target and leaves the text as it is when the target isn't found.
        for (int i = 0; i < replacements.length; i += 2) {
            xml = xml.replace(replacements[i], replacements[i + 1]);
        }
        // The changed text is deployed under its own code, so the original model is still started
        // by its old code.
        _app.model.deploy(code, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** The xml ids of the items of the steps of the sequence's history, latest first. */
    static List<String> history(Sequence sequence) {
        List<String> items = new ArrayList<>();
        for (Step step : sequence.getHistory()) {
            // The cast requires every step's item to be an XmlItem. Steps keep the order
            // getHistory gives, which the straight test checks against.
            items.add(((XmlItem) step.getItem()).getXmlId());
        }
        return items;
    }

    @Test
    void straightRunsJavaScriptThenMvelAndKeepsItsHistory() {
        // A non-null finish time right after start shows that the run reached its end without
        // stopping at any wait.
        Sequence sequence = _app.start("straight");
        assertNotNull(sequence.getFinishTime());
        assertEquals(Map.of("js", 21, "mvel", 42), sequence.getData());

        // Index 0 is this test's run, because no other test in the class starts straight.
        Sequence stored = _app.sequences("straight")[0];
        assertEquals(sequence.getId(), stored.getId());
        assertEquals(Map.of("js", 21, "mvel", 42), stored.getData());
        List<String> history = history(stored);
        // retainAll drops the ids of all other items and keeps the order of the rest, so only the
        // relative order of these three is checked: mvel, js, start.
        history.retainAll(List.of("start", "js", "mvel"));
        assertEquals(List.of("mvel", "js", "start"), history);
    }

    @Test
    void straightLoopStopsAtItsConditionAndGoesOverTheExpressionItems() throws Exception {
        Map<String, Object> data = _app.start("straightLoop").getData();
        // The count is compared with a Long. Long.equals returns false for an Integer 3, so the
        // boxed type matters.
        assertEquals(3L, data.get("count"));
        assertEquals("abc", data.get("collected"));

        // each expression goes on from the result of the one before
        _deployChanged("simple/straightLoop", "straightLoopChained",
                "<language language=\"javascript\">java.util.Arrays.asList('a', 'b', 'c')</language>", "<constant>a,b,c</constant><tokenize token=\",\"/>");
        // The model now builds its list from a constant split on commas, and the loop must still
        // see a, b and c in that order to collect abc.
        assertEquals("abc", _app.start("straightLoopChained").getData().get("collected"));
    }

    @Test
    void multiInstanceTasksRunInParallelAndInSequence() {
        Map<String, Object> parallel = _app.start("straightParallel").getData();
        // The three instance results are compared as a set, so the order in which the parallel
        // instances ran doesn't matter. The sum is read through Number because only its value is
        // checked.
        assertEquals(Set.of(1L, 2L, 3L), Set.of(parallel.get("instance1"), parallel.get("instance2"), parallel.get("instance3")));
        assertEquals(6L, ((Number) parallel.get("sum")).longValue());

        // Sequential instances append one after another, so the string must be 123 and not some
        // other order.
        assertEquals("123", _app.start("straightSequential").getData().get("rounds"));
    }

    @Test
    void exclusiveGatewayTakesTheFirstTrueConditionElseTheDefault() {
        assertEquals("middle", _app.start("exclusiveNoWait").getData().get("branch"));
        for (Object[] choice : new Object[][]{{11, "high"}, {1, "low"}}) {
            // x is copied into a HashMap because Map.of is immutable. A value of 11 must give the
            // high branch and 1 the low one, unlike the middle branch of the plain start above.
            Sequence sequence = _app.exec.start(_app.model.getStarter("exclusiveNoWait"), new HashMap<>(Map.of("x", choice[0])), new HashMap<>());
            assertEquals(choice[1], sequence.getData().get("branch"));
        }
    }

    @Test
    void parallelGatewaysForkAndJoinOnce() throws Exception {
        Map<String, Object> noWait = _app.start("parallelNoWait").getData();
        // joined is the Double 1.0, so the join ran exactly once. An Integer 1 would not equal it.
        assertEquals(Map.of("left", true, "right", true, "joined", 1.0), noWait);

        Sequence waiting = _app.start("parallelWait");
        // parallelWait comes back from start unfinished, so its data is read from the sequence
        // that _app.finished returns.
        assertEquals(null, waiting.getFinishTime());
        assertEquals(Map.of("left", true, "right", true, "joined", 1.0), _app.finished("parallelWait").getData());
    }

    @Test
    void inclusiveGatewayJoinsTheBranchesWhoseConditionHeld() throws Exception {
        _app.start("inclusiveWait");
        Map<String, Object> data = _app.finished("inclusiveWait").getData();
        assertEquals(Map.of("now", true, "later", true, "joined", 1.0), data);
        // The branch whose condition is false must leave no key behind.
        assertFalse(data.containsKey("never"));

        // no condition holds: the flows without one go on to their elements
        _deployChanged("gateways/inclusiveWait", "inclusiveDefault",
                "<conditionExpression xsi:type=\"tFormalExpression\">true</conditionExpression>", "", "1 &lt; 2", "1 &gt; 2");
        // The first pair deletes every condition that is just true, leaving those flows without a
        // condition. The second turns the escaped 1 < 2 into 1 > 2, so no remaining condition
        // holds.
        Sequence sequence = _app.start("inclusiveDefault");
        assertEquals(Map.of("now", true, "joined", 1.0), sequence.getData());
        assertFalse(history(sequence).contains("toNow"));
    }

    @Test
    void forksJoinedAtOnceGoOnEachOnce() {
        // assertTimeoutPreemptively runs the start on another thread and abandons it after 20
        // seconds, so a join that never completes fails the test instead of hanging the build.
        Sequence forks = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> _app.start("forks"));
        assertNotNull(forks.getFinishTime());
        assertEquals(Map.of("left", 1.0, "right", 1.0), forks.getData());
    }

    @Test
    void aSequenceStartsFromSeveralStartEventsOfItsProcess() {
        Model model = _app.model.get("twoStarts");
        // Both start events' activators go into one list, so a single sequence gets the data that
        // each start event writes.
        Sequence both = _app.exec.start(List.of(model.getItem("first").getActivator(StartEvent.class), model.getItem("second").getActivator(StartEvent.class)),
                new HashMap<>(), new HashMap<>());
        assertEquals(Map.of("first", true, "second", true), both.getData());
    }

    @Test
    void thrownSignalsStartAndProceedOtherProcesses() throws Exception {
        _app.start("signalThrow");
        // Exactly one signalStart sequence may exist, and it must carry both keys. This shows the
        // thrown signals started that process once and then moved the same sequence on.
        Sequence started = _app.finished("signalStart");
        assertEquals(Map.of("started", true, "stopped", true), started.getData());
        assertEquals(1, _app.sequences("signalStart").length);
    }
}
