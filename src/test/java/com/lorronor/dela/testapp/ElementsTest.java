/*
 * Runs element models on one AppServices with its own "elements" database, shared by all tests and
 * deployed once before them. Several models finish during start, so their sequence is asserted
 * right away; those that wait on messages, signals or timers are moved on by sending to a seda
 * endpoint or by proceeding their waits, and polled with await. _proceed finds the single wait of
 * a category and handler on a sequence and proceeds it through the run service.
 */
package com.lorronor.dela.testapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorronor.dela.run.Sequence;
import com.lorronor.dela.run.Wait;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Error and escalation events, terminate, links, the event-based gateway, sub-processes, call activities and boundary timers. */
public class ElementsTest {

    private static AppServices _app;

    @BeforeAll
    static void deploy() {
        // Models deploy under their last path part, so the tests start them as "errors",
        // "escalation" and so on.
        _app = new AppServices("elements");
        _app.deploy("simple/straight");
        for (String model : new String[]{"errors", "escalation", "terminate", "link", "eventGateway", "subProcesses", "callActivity", "boundaryTimers"}) {
            _app.deploy("elements/" + model);
        }
    }

    @AfterAll
    static void stop() {
        _app.stop();
    }

    private static List<String> _history(Sequence sequence) {
        // Reuses ProcessesTest's reading of a sequence's step history.
        return ProcessesTest.history(sequence);
    }

    /** Proceeds the sequence's wait of the category and handler. */
    private static void _proceed(Sequence sequence, String category, String handler) {
        Wait[] waits = sequence.getWaits(category, handler);
        // Exactly one matching wait is expected; the message names the category and handler that
        // failed.
        assertEquals(1, waits.length, category + " " + handler);
        _app.exec.proceed(waits[0].getId(), new HashMap<>(), new HashMap<>());
    }

    @Test
    void errorsAreCaughtByTheBoundaryOfTheirCodeInsteadOfGoingOn() {
        Sequence errors = _app.start("errors");
        assertNotNull(errors.getFinishTime());
        // The boundary stored the error text under caught; the absent keys show that the paths
        // after the failing steps never ran.
        assertTrue(((String) errors.getData().get("caught")).contains("ReferenceError"));
        assertEquals(true, errors.getData().get("subHandled"));
        assertFalse(errors.getData().containsKey("unreached"));
        assertFalse(errors.getData().containsKey("afterSub"));
    }

    @Test
    void escalationsAreCaughtGoingOnOrInterrupting() throws Exception {
        Sequence escalation = _app.start("escalation");
        assertNotNull(escalation.getFinishTime());
        // Map.of equality means the data holds exactly these three keys.
        assertEquals(Map.of("late", true, "wentOn", true, "stuck", true), escalation.getData());

        // a boundary without an escalation catches every one
        String xml = new String(getClass().getResourceAsStream("/models/elements/escalation.bpmn").readAllBytes(), StandardCharsets.UTF_8)
                .replace("<outgoing>toLate</outgoing>\n            <escalationEventDefinition escalationRef=\"late\"/>", "<outgoing>toLate</outgoing>\n            <escalationEventDefinition/>");
        // The edited copy gets its own name, so the original "escalation" stays deployed as it
        // was, and the same data is expected from both.
        _app.model.deploy("escalationAny", new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(Map.of("late", true, "wentOn", true, "stuck", true), _app.start("escalationAny").getData());
    }

    @Test
    void aTerminateEndEventEndsTheSequenceWithItsBranchesWaiting() {
        Sequence terminate = _app.start("terminate");
        assertNotNull(terminate.getFinishTime());
        // No status is left, although history shows the fork ran, and the sequence's lock is
        // released.
        assertEquals(0, terminate.getStatus().length);
        assertTrue(_history(terminate).contains("fork"));
        assertFalse(_app.lock.isLocked("sequence", terminate.getId()));
    }

    @Test
    void aLinkThrowEventGoesOnAtItsCatch() {
        Sequence link = _app.start("link");
        assertNotNull(link.getFinishTime());
        assertEquals(Map.of("landed", true), link.getData());
    }

    @Test
    void theFirstEventAfterAnEventBasedGatewayWins() throws Exception {
        Sequence answered = _app.start("eventGateway");
        // Only the first sequence gets an answer; the second has to be ended by its timer.
        _app.exchange.getCamelContext().createProducerTemplate().sendBody("seda:answers", "yes");
        AppServices.await(() -> answered.getFinishTime() != null, Duration.ofSeconds(20));

        Sequence timedOut = _app.start("eventGateway");
        AppServices.await(() -> timedOut.getFinishTime() != null, Duration.ofSeconds(20));
        // The sleep gives the losing event of each gateway time to fire; won staying as it was
        // shows the loser was dropped.
        Thread.sleep(1500);
        assertEquals("answer", answered.getData().get("won"));
        assertEquals("timer", timedOut.getData().get("won"));
    }

    @Test
    void embeddedAndEventSubProcessesRunInTheirProcess() throws Exception {
        Sequence goesOn = _app.start("subProcesses");
        // The sequence is waiting for signals rather than finished; each note is proceeded on its
        // own wait.
        assertNull(goesOn.getFinishTime());
        _proceed(goesOn, "signal", "note");
        _proceed(goesOn, "signal", "note");
        // The count comes back as a Double, so 2.0 is compared rather than 2.
        assertEquals(2.0, goesOn.getData().get("notes"));
        // The inner wait belongs to the sub-sequence, so it is proceeded there, not on the parent.
        _proceed(goesOn.getSubSequences()[0], "signal", "proceed");
        assertEquals(Map.of("notes", 2.0, "inner", true, "after", true), goesOn.getData());
        assertNotNull(goesOn.getFinishTime()); // its event sub-process starts no longer wait
        assertEquals(0, goesOn.getStatus().length);
        assertEquals(0, goesOn.getWaits("signal", null).length);

        Sequence cancelled = _app.start("subProcesses");
        // A second run is cancelled before any note, and ends holding only cancelled.
        _proceed(cancelled, "signal", "cancel");
        assertNotNull(cancelled.getFinishTime());
        assertEquals(Map.of("cancelled", true), cancelled.getData());
        assertEquals(0, cancelled.getStatus().length);
    }

    @Test
    void callActivitiesRunTheCalledProcessByModelAndByProcess() {
        Sequence caller = _app.start("callActivity");
        assertNotNull(caller.getFinishTime());
        assertEquals(Map.of("after", true), caller.getData());
        List<String> history = _history(caller);
        assertTrue(history.contains("byModel") && history.contains("byProcess"), history.toString());
        Sequence[] sequences = _app.sequences("callActivity");
        // Only this test starts callActivity, so the three sequences are the caller and its two
        // called runs, each of which must end with the same data.
        assertEquals(3, sequences.length);
        for (Sequence called : sequences) {
            if (!called.getId().equals(caller.getId())) {
                assertEquals(Map.of("js", 21, "mvel", 42), called.getData());
            }
        }
    }

    @Test
    void boundaryTimersOfUserTasksRemindOrCancel() throws Exception {
        Sequence timers = _app.start("boundaryTimers");
        // Waits until the offer has expired and at least one reminder has counted, after which no
        // offer wait may remain.
        AppServices.await(() -> timers.getData().containsKey("expired") && timers.getData().containsKey("reminders"), Duration.ofSeconds(20));
        assertEquals(0, timers.getWaits("user", "offer").length);
        _proceed(timers, "user", "work");
        AppServices.await(() -> timers.getFinishTime() != null, Duration.ofSeconds(20));
        // After the work task ends, the reminder count is read and must still be the same 1.5 s
        // later, so its timer went with the task.
        double reminders = (Double) timers.getData().get("reminders");
        Thread.sleep(1500);
        assertEquals(reminders, timers.getData().get("reminders"));
        assertEquals(true, timers.getData().get("worked"));
        assertFalse(timers.getData().containsKey("accepted"));
    }
}
