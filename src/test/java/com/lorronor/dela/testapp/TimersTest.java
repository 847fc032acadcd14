/*
 * Checks the due times that a timers model's schedule waits get, and the runs that timer start
 * events cause. Each due time is read as the schedule wait's sorter and keyed by the xml id of the
 * wait item's container. The start-event tests observe runs through the stored sequences, the
 * state service's stored copy, a global context value and the timer locks kept per item or wait
 * id. Each test deploys the models it uses on the shared instance.
 */
package com.lorronor.dela.testapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorronor.dela.StateService;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.model.Model;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Sequence;
import com.lorronor.dela.run.Wait;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Due times that SimpleTimerService gives timers, and timers that start processes. */
public class TimersTest {

    private static AppServices _app;

    @BeforeAll
    static void start() {
        // No model is deployed here. Each test deploys its own, so a model is only present once
        // its test has run.
        _app = new AppServices("timers");
    }

    @AfterAll
    static void stop() {
        _app.stop();
    }

    @Test
    void timersAreDueByTheirDateDurationCycleZoneAndBusinessOptions() {
        _app.deploy("timers");
        Instant before = Instant.now();
        Sequence sequence = _app.start("timers");
        // before and after bracket the start, bounding any due time counted from now.
        Instant after = Instant.now();

        Map<String, Instant> due = new HashMap<>();
        for (Wait<Instant> wait : sequence.getWaits("schedule", null)) {
            due.put(((XmlItem) wait.getItem()).getContainer().getXmlId(), wait.getSorter());
        }
        // Seven keys mean seven distinct containers. Waits sharing a container would collapse into
        // one entry.
        assertEquals(7, due.size());
        // a Saturday goes to the next working day, or back to the previous one, at 9 in Riga (UTC+2)
        assertEquals(Instant.parse("2030-01-07T07:00:00Z"), due.get("saturdayToMonday"));
        assertEquals(Instant.parse("2030-01-04T07:00:00Z"), due.get("saturdayToFriday"));
        // business time starts at 9; free time is from 18 on a working day
        assertEquals(Instant.parse("2030-01-07T07:00:00Z"), due.get("earlyToWork"));
        assertEquals(Instant.parse("2030-01-07T16:00:00Z"), due.get("noonToEvening"));
        // durations and cycles count from now
        _assertBetween(before.plus(Duration.ofHours(2)), due.get("inTwoHours"), after.plus(Duration.ofHours(2)));
        _assertBetween(before.plus(Duration.ofHours(3)), due.get("cycle"), after.plus(Duration.ofHours(3)));
        // two working days on: a weekday at the start of business time
        ZonedDateTime workDays = due.get("twoWorkDays").atZone(ZoneOffset.UTC);
        assertEquals(LocalTime.of(9, 0), workDays.toLocalTime());
        assertTrue(workDays.getDayOfWeek() != DayOfWeek.SATURDAY && workDays.getDayOfWeek() != DayOfWeek.SUNDAY);
        // isAfter tomorrow means the due date is at least two days after today's UTC date.
        assertTrue(workDays.toLocalDate().isAfter(before.atZone(ZoneOffset.UTC).toLocalDate().plusDays(1)));
    }

    @Test
    void aTimerStartEventStartsItsProcessOnceAndStoresItsRun() throws Exception {
        _app.deploy("timerStart");
        // Deploying timerStart alone is enough to start it. finished gives the run its timer
        // started.
        Sequence started = _app.finished("timerStart");
        // After a 1.5 second pause there must still be one sequence, so the timer has not started
        // the process a second time.
        Thread.sleep(1500);
        assertEquals(1, _app.sequences("timerStart").length);
        assertEquals(1.0, started.getData().get("ticks"));

        StateService.SequenceState stored = _app.state.loadSequence(started.getId());
        _app.state.commit();
        assertNotNull(stored.getFinishTime());
        assertEquals(1.0, stored.getData().get("ticks"));
        // Every item of the model is checked, so a timer lock left on any of them fails the test,
        // with the item id as the message.
        for (Item item : _app.model.get("timerStart").getItems()) {
            assertFalse(_app.lock.isLocked("timer", item.getId()), item.getId());
        }
    }

    @Test
    void aCyclingTimerStartFiresUntilItsModelIsUndeployed() throws Exception {
        String cycling = new String(getClass().getResourceAsStream("/models/timerStart.bpmn").readAllBytes(), StandardCharsets.UTF_8)
                .replace("timeDuration", "timeCycle");
        _app.model.deploy("timerCycle", new ByteArrayInputStream(cycling.getBytes(StandardCharsets.UTF_8)));
        // At least two runs within 20 seconds show that the timer repeats.
        AppServices.await(() -> _app.sequences("timerCycle").length >= 2, Duration.ofSeconds(20));

        _app.model.undeploy("timerCycle");
        Thread.sleep(1000); // a run that had begun ends
        // The count is taken after the settle pause and must not change during the next 2.5
        // seconds, while the model is undeployed.
        int runs = _app.sequences("timerCycle").length;
        Thread.sleep(2500);
        assertEquals(runs, _app.sequences("timerCycle").length);
    }

    @Test
    void timersWhoseRunFailsAreReleased() throws Exception {
        String failing = new String(getClass().getResourceAsStream("/models/timerStart.bpmn").readAllBytes(), StandardCharsets.UTF_8)
                .replace("<sequenceFlow id=\"toEnd\" sourceRef=\"tick\" targetRef=\"end\"/>",
                        "<sequenceFlow id=\"toEnd\" sourceRef=\"tick\" targetRef=\"end\"><conditionExpression>sequence.data.text.length() &gt; 0</conditionExpression></sequenceFlow>");
        // The value is read before deploying, so a later different value shows the failing model's
        // timer has fired.
        Object ticks = _app.state.getGlobalContext().get("timerStartTicks");
        Model failingStart = _app.model.deploy("timerStartFailing", new ByteArrayInputStream(failing.getBytes(StandardCharsets.UTF_8)));
        // Both parts must hold within 20 seconds: the tick value changed, and no item of the
        // failing model is still locked.
        AppServices.await(() -> !Objects.equals(ticks, _app.state.getGlobalContext().get("timerStartTicks"))
                && failingStart.getItems().stream().noneMatch(item -> _app.lock.isLocked("timer", item.getId())), Duration.ofSeconds(20));

        _app.deploy("reminders");
        Sequence reminder = _app.start("reminders");
        // The first schedule wait's id is the key its timer lock is held under.
        Wait<Instant> due = reminder.getWaits("schedule", null)[0];
        // Passes once the reminder has no schedule waits left and that wait's lock is free.
        AppServices.await(() -> reminder.getWaits("schedule", null).length == 0 && !_app.lock.isLocked("timer", due.getId()), Duration.ofSeconds(20));
    }

    private static void _assertBetween(Instant from, Instant value, Instant to) {
        assertTrue(!value.isBefore(from) && !value.isAfter(to), value + " is not between " + from + " and " + to);
    }
}
