/*
 * Computes when timer activators fire and runs the matching work on scheduled executors.
 * _getDueTime evaluates a date, duration or cycle expression through ScriptService into an
 * Instant, which it can shift onto business days of a named calendar and into working hours or
 * free-time windows. Wait steps get an in-memory task only when due within 65 minutes, and a
 * loader thread periodically drops all such tasks and rebuilds them from RunService. Timed starts
 * are kept per item, and cyclic ones schedule their successor when they fire. Each fired task must
 * get a LockService lock before it proceeds or starts a run.
 */
package com.lorronor.dela.service.time;

import com.lorronor.dela.LockService;
import com.lorronor.dela.RunService;
import com.lorronor.dela.ScriptService;
import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.run.Wait;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import net.objectlab.kit.datecalc.common.DateCalculator;
import net.objectlab.kit.datecalc.jdk8.LocalDateKitCalculatorsFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleTimerService implements TimerService {
    /**
     * Category the loader uses when asking RunService for stored waits; AbstractScheduler reports
     * the same value.
     */
    static final String SCHEDULECATEGORY = "schedule";

    private static final Logger LOG = LoggerFactory.getLogger(SimpleTimerService.class);

    /**
     * Working hours used when business time is on: results before 9:00 move to 9:00, results after
     * 17:00 move to 9:00 the next day, and the bounds themselves count as inside.
     */
    private static final LocalTime WORKSTART = LocalTime.of(9, 0);
    private static final LocalTime WORKEND = LocalTime.of(17, 0);
    /**
     * Free-time windows; free time on its own moves 13:00 to 18:00 and 21:00 to 8:00 the next day,
     * while exact boundary times stay unchanged because the checks use isBefore and isAfter.
     */
    private static final LocalTime MORNINGFREESTART = LocalTime.of(8, 0);
    private static final LocalTime MORNINGFREEEND = LocalTime.of(9, 0);
    private static final LocalTime EVENINGFREESTART = LocalTime.of(18, 0);
    private static final LocalTime EVENINGFREEEND = LocalTime.of(20, 30);
    private final ScriptService _script;
    private final LockService _lock;
    private final RunService _run;

    /**
     * Read and changed only inside the synchronized activate and deactivate, so repeated calls of
     * either do nothing.
     */
    private boolean _activated = false;

    /**
     * Pending wait tasks keyed by wait id, holding only waits due within 65 minutes; every access
     * synchronizes on the map itself.
     */
    private final Map<String, ScheduledFuture> _scheduled = new HashMap();
    /**
     * Guarded by its own monitor; a firing cyclic start only schedules its successor while its
     * item is still present here.
     */
    private final Map<Item, ScheduledFuture> _scheduledStarts = new HashMap(); // by the timer's item: its activators are made anew at each deploy
    /**
     * Both executors exist only between activate and deactivate and are null otherwise, so
     * scheduling needs a prior activate.
     */
    private ScheduledExecutorService _schedule = null;
    private ScheduledExecutorService _loader = null;

    public SimpleTimerService(RunService run, ScriptService script, LockService lock) {
        _lock = lock;
        _run = run;
        _script = script;
    }

    @Override
    public synchronized void deactivate() {
        if (_activated) {
            // shutdown cancels the loader's periodic task, but delayed one-shot tasks still run
            // under the executors' default policy, so the waits below give them up to three
            // minutes per executor.
            _schedule.shutdown();
            _loader.shutdown();
            try {
                _schedule.awaitTermination(3, TimeUnit.MINUTES);
                _loader.awaitTermination(3, TimeUnit.MINUTES);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag; the second wait is skipped, yet the fields below
                // are still reset and the service counts as deactivated.
                Thread.currentThread().interrupt();
            }
            _schedule = null;
            _loader = null;
            _activated = false;
            LOG.info("Simple Timer Service deactivated");
        }
    }

    @Override
    public synchronized void activate() {
        if (!_activated) {
            // Lock and script services come first because every fired task and every due-time
            // calculation uses them.
            _lock.activate();
            _script.activate();
            // Five worker threads run all wait and start tasks, named DelaScheduler-1,
            // DelaScheduler-2 and so on.
            _schedule = Executors.newScheduledThreadPool(5, new ThreadFactory() {
                private long _num = 0;

                @Override
                public Thread newThread(Runnable r) {
                    _num++;
                    return new Thread(r, "DelaScheduler-" + _num);
                }
            });
            // A separate single thread does the periodic reload, so a slow reload never occupies a
            // worker.
            _loader = Executors.newSingleThreadScheduledExecutor((r) -> {
                return new Thread(r, "DelaScheduleLoader");
            });
            // Each run cancels all pending wait tasks without interrupting running ones, then
            // rebuilds them. The first run comes one minute after activation and each later one 45
            // minutes after the previous one ends. With the 65-minute cut in _scheduleForSoonExec,
            // a wait 100 minutes ahead is skipped now. If returned again, it is scheduled at the
            // next run, when it is about 55 minutes ahead.
            _loader.scheduleWithFixedDelay(() -> {
                synchronized (_scheduled) {
                    _scheduled.values().forEach((sf) -> {
                        sf.cancel(false);
                    });
                    _scheduled.clear();
                }
                try { // a failure must not end the reloading: an executor runs a failed task no more
                    // Stored waits are requested with a point one hour ahead; the 65-minute check
                    // in _scheduleForSoonExec then decides whether each one gets a task.
                    Iterable<Wait> waits = _run.getWaits(SCHEDULECATEGORY, null, null, Instant.now().plus(1, ChronoUnit.HOURS), null, true, new HashMap(3));
                    for (Wait wait : waits) {
                        Object sorter = wait.getSorter();
                        // Only waits whose sorter is an Instant are scheduled; a null or other
                        // sorter is skipped.
                        if (sorter instanceof Instant dueTime) {
                            _scheduleForSoonExec(wait, dueTime);
                        }
                    }
                    LOG.debug("Nearest schedules reloaded");
                } catch (RuntimeException ex) {
                    LOG.error("Nearest schedules not reloaded", ex);
                }
            }, 1, 45, TimeUnit.MINUTES);

            LOG.info("Simple Timer Service activated");
            _activated = true;
        }
    }

    /**
     * Uses the first activator of the step's item that is a Timer; an item without one yields
     * null, as does a timer with no usable expression.
     */
    @Override
    public Instant getDueTime(Wait<Instant> step, Instant calculateDurationsFrom) {
        for (Activator act : step.getItem().getActivators()) {
            if (act instanceof Timer) {
                return _getDueTime((Timer) act, step, calculateDurationsFrom);
            }
        }
        return null;
    }

    /**
     * Expression precedence is date, then duration, then cycle, with null when none is set. step
     * may be null, as when scheduleStart calls this, and is passed unchanged to ScriptService.
     */
    private Instant _getDueTime(Timer timer, Wait<Instant> step, Instant calculateDurationsFrom) {
        String timeDateExpression = timer.getTimeDateExpression();
        String timeDurationExpression = timer.getTimeDurationExpression();
        String timeCycleExpression = timer.getTimeCycleExpression();
        boolean useBusinessDays = timer.getUseBusinessDays();
        String businessDaysCalendarName = timer.getBusinessDaysCalendarName();
        boolean moveBackwardsIfDayOff = timer.getMoveBackwardsIfDayOff();
        boolean useFreeTime = timer.getUseFreeTime();
        boolean useWorkingTime = timer.getUseBusinessTime();
        String tzExpression = timer.getTimeZoneExpression();

        ZoneId timezone;
        // A missing zone expression means the JVM default zone; otherwise the script must yield a
        // zone id, and ZoneId.of throws DateTimeException for anything else.
        if (tzExpression == null) {
            timezone = ZoneId.systemDefault();
        } else {
            String zoneId = _script.parse(step, tzExpression);
            timezone = ZoneId.of(zoneId);
        }

        Instant dueTime;
        if (timeDateExpression != null) {
            Object res = _script.parse(step, timeDateExpression);

            Instant whenToFire = null;
            // The script result may be a Date, Instant, Calendar, any temporal carrying an instant
            // such as a ZonedDateTime, or text. A LocalDateTime makes Instant.from throw, and any
            // other type leaves the due time null.
            if (res instanceof Date) {
                whenToFire = ((Date) res).toInstant();
            } else if (res instanceof Instant) {
                whenToFire = (Instant) res;
            } else if (res instanceof Calendar) {
                whenToFire = ((Calendar) res).toInstant();
            } else if (res instanceof TemporalAccessor) {
                whenToFire = Instant.from((TemporalAccessor) res);
            } else if (res instanceof String) {
                String dstr = (String) res;
                ZonedDateTime zonedDateTime;
                try {
                    // Text is first read as an ISO date-time with offset or zone. If that fails it
                    // is read as an ISO local date-time in the chosen zone, and a second failure
                    // propagates out of the method.
                    zonedDateTime = ZonedDateTime.parse(dstr);
                } catch (DateTimeException dtex) {
                    LocalDateTime dt = LocalDateTime.parse(dstr);
                    zonedDateTime = dt.atZone(timezone);
                }
                whenToFire = zonedDateTime.toInstant();
            }

            // correct date
            if (whenToFire != null) {
                // All corrections work on the wall-clock date and time in the chosen zone.
                if (useBusinessDays || useFreeTime || useWorkingTime) {
                    LocalDateTime whenDT = LocalDateTime.ofInstant(whenToFire, timezone);
                    LocalDate whenDold = whenDT.toLocalDate();
                    // Business days take priority over the hour windows: the date is moved to a
                    // business day, forward or backward as configured. An unchanged date keeps its
                    // exact time, even outside working or free hours. A moved date gets 8:00 for
                    // free time, 9:00 for working time, or otherwise a random second near that
                    // day's midnight.
                    if (useBusinessDays) {
                        DateCalculator<LocalDate> calc;
                        if (moveBackwardsIfDayOff) {
                            calc = LocalDateKitCalculatorsFactory
                                    .backwardCalculator(businessDaysCalendarName);
                        } else {
                            calc = LocalDateKitCalculatorsFactory
                                    .forwardCalculator(businessDaysCalendarName);
                        }
                        calc.setStartDate(whenDold);
                        LocalDate whenD = calc.getCurrentBusinessDate();
                        if (!whenD.equals(whenDold)) {
                            if (useFreeTime) {
                                whenToFire = ZonedDateTime.of(whenD, MORNINGFREESTART, timezone).toInstant();
                            } else if (useWorkingTime) {
                                whenToFire = ZonedDateTime.of(whenD, WORKSTART, timezone).toInstant();
                            } else {
                                // Math.random() * 7200 - 3600 gives an offset in [-3600, 3600)
                                // seconds, so the result lies between 23:00 the previous day and
                                // just before 01:00.
                                whenToFire = whenD.atStartOfDay(timezone).toInstant().plusSeconds((long) (Math.random() * 2 * 60 * 60 - 3600));
                            }
                        }
                    } else {
                        LocalTime lt = whenDT.toLocalTime();
                        // When free time and working time are both on, only the night moves apply,
                        // so a daytime result such as 13:00 is kept.
                        if (useFreeTime) {
                            if (lt.isBefore(MORNINGFREESTART)) {
                                whenToFire = ZonedDateTime.of(whenDold, MORNINGFREESTART, timezone).toInstant();
                            } else if (lt.isAfter(EVENINGFREEEND)) {
                                whenToFire = ZonedDateTime.of(whenDold.plusDays(1), MORNINGFREESTART, timezone).toInstant();
                            } else if (!useWorkingTime) {
                                if (lt.isAfter(MORNINGFREEEND) && lt.isBefore(EVENINGFREESTART)) {
                                    whenToFire = ZonedDateTime.of(whenDold, EVENINGFREESTART, timezone).toInstant();
                                }
                            }
                        } else if (useWorkingTime) {
                            // Working time alone: 7:30 becomes 9:00 the same day, 17:30 becomes
                            // 9:00 the next calendar day, and 17:00 itself stays.
                            if (lt.isBefore(WORKSTART)) {
                                whenToFire = ZonedDateTime.of(whenDold, WORKSTART, timezone).toInstant();
                            } else if (lt.isAfter(WORKEND)) {
                                whenToFire = ZonedDateTime.of(whenDold.plusDays(1), WORKSTART, timezone).toInstant();
                            }
                        }
                    }
                }
                dueTime = whenToFire;
            } else {
                dueTime = null;
            }
        } else if (timeDurationExpression != null || timeCycleExpression != null) {
            // A duration expression wins over a cycle one. Text without a T, like P3D or P1M, is
            // read as a date-based Period; text with a T, like PT2H or P1DT2H, goes to Duration.
            String durationExpression = _script.parse(step, timeDurationExpression != null ? timeDurationExpression : timeCycleExpression);
            boolean dealingWithDays = !durationExpression.contains("T");
            if (dealingWithDays) {
                LocalDate when, now;
                // The base date is today in the zone, or the zone date of the supplied base
                // instant, which is how cycles and parallel waits chain.
                if (calculateDurationsFrom == null) {
                    now = LocalDate.now(timezone);
                } else {
                    now = ZonedDateTime.ofInstant(calculateDurationsFrom, timezone).toLocalDate();
                }
                Period period = Period.parse(durationExpression);
                // Period.parse turns weeks into days, so P2W also counts as days only.
                boolean givenDaysOnlyWithoutMonthsOrYears = period.getMonths() == 0 && period.getYears() == 0;
                if (givenDaysOnlyWithoutMonthsOrYears) {
                    // Days are counted as business days from the base date, and a backward result
                    // before the base is recomputed with the forward calculator. Without business
                    // days this is plain calendar addition, so P3D gives base plus three days.
                    if (useBusinessDays) { // research only business days
                        int days = period.getDays();
                        DateCalculator<LocalDate> calc;
                        if (moveBackwardsIfDayOff) {
                            calc = LocalDateKitCalculatorsFactory
                                    .backwardCalculator(businessDaysCalendarName);
                        } else {
                            calc = LocalDateKitCalculatorsFactory
                                    .forwardCalculator(businessDaysCalendarName);
                        }
                        calc.setStartDate(now);
                        LocalDate whenTmp = calc.moveByBusinessDays(days).getCurrentBusinessDate();
                        if (whenTmp.isBefore(now) && moveBackwardsIfDayOff) {
                            calc = LocalDateKitCalculatorsFactory
                                    .forwardCalculator(businessDaysCalendarName);
                            calc.setStartDate(now);
                            when = calc.moveByBusinessDays(days).getCurrentBusinessDate();
                        } else {
                            when = whenTmp;
                        }
                    } else {
                        when = now.plus(period);
                    }
                } else {
                    // Months or years are added on the calendar first, and LocalDate clamps an
                    // overflowing day of month to the month's last day. Business days then move
                    // that date, and a backward move before the base is replaced by a forward move
                    // of the raw sum.
                    LocalDate whenTmp = now.plus(period);
                    if (useBusinessDays) {
                        DateCalculator<LocalDate> calc;
                        if (moveBackwardsIfDayOff) {
                            calc = LocalDateKitCalculatorsFactory
                                    .backwardCalculator(businessDaysCalendarName);
                        } else {
                            calc = LocalDateKitCalculatorsFactory
                                    .forwardCalculator(businessDaysCalendarName);
                        }
                        calc.setStartDate(whenTmp);
                        whenTmp = calc.getCurrentBusinessDate();
                        if (moveBackwardsIfDayOff && whenTmp.isBefore(now)) {
                            calc = LocalDateKitCalculatorsFactory
                                    .forwardCalculator(businessDaysCalendarName);
                            calc.setStartDate(now.plus(period));
                            when = calc.getCurrentBusinessDate();
                        } else {
                            when = whenTmp;
                        }
                    } else {
                        when = whenTmp;
                    }
                }
                // Date-based results have no time of day, so one is chosen: free-time start,
                // working start, or a random second within an hour of midnight. Free time takes
                // precedence over working time.
                if (useFreeTime) {
                    dueTime = ZonedDateTime.of(when, MORNINGFREESTART, timezone).toInstant();
                } else if (useWorkingTime) {
                    dueTime = ZonedDateTime.of(when, WORKSTART, timezone).toInstant();
                } else {
                    dueTime = when.atStartOfDay(timezone).toInstant().plusSeconds((long) (Math.random() * 2 * 60 * 60 - 3600));
                }
            } else {
                // Time-based durations are added to the base instant, or to now when there is
                // none; PT90M from 16:00 gives 17:30.
                Duration dur = Duration.parse(durationExpression);
                Instant now = calculateDurationsFrom;
                if (now == null) {
                    now = Instant.now();
                }

                Instant whenToFire = now.plus(dur);
                if (!useBusinessDays) {
                    // Same hour windows as the date branch; with working time on, the 17:30 above
                    // is after 17:00 and moves to 9:00 the next day.
                    if (useFreeTime || useWorkingTime) {
                        LocalDateTime whenDT = LocalDateTime.ofInstant(whenToFire, timezone);
                        LocalDate ld = whenDT.toLocalDate();
                        LocalTime lt = whenDT.toLocalTime();
                        if (useFreeTime) {
                            if (lt.isBefore(MORNINGFREESTART)) {
                                whenToFire = ZonedDateTime.of(ld, MORNINGFREESTART, timezone).toInstant();
                            } else if (lt.isAfter(EVENINGFREEEND)) {
                                whenToFire = ZonedDateTime.of(ld.plusDays(1), MORNINGFREESTART, timezone).toInstant();
                            } else if (!useWorkingTime) {
                                if (lt.isAfter(MORNINGFREEEND) && lt.isBefore(EVENINGFREESTART)) {
                                    whenToFire = ZonedDateTime.of(ld, EVENINGFREESTART, timezone).toInstant();
                                }
                            }
                        } else if (useWorkingTime) {
                            if (lt.isBefore(WORKSTART)) {
                                whenToFire = ZonedDateTime.of(ld, WORKSTART, timezone).toInstant();
                            } else if (lt.isAfter(WORKEND)) {
                                whenToFire = ZonedDateTime.of(ld.plusDays(1), WORKSTART, timezone).toInstant();
                            }
                        }
                    }
                    dueTime = whenToFire;
                } else {
                    // With business days, the zone date of the sum is moved to a business day. A
                    // backward move before the base date falls back to a forward move from the
                    // unmoved date.
                    LocalDateTime whenDT = LocalDateTime.ofInstant(whenToFire, timezone);
                    LocalDate whenD = whenDT.toLocalDate();
                    DateCalculator<LocalDate> calc;
                    if (moveBackwardsIfDayOff) {
                        calc = LocalDateKitCalculatorsFactory
                                .backwardCalculator(businessDaysCalendarName);
                    } else {
                        calc = LocalDateKitCalculatorsFactory
                                .forwardCalculator(businessDaysCalendarName);
                    }
                    calc.setStartDate(whenD);
                    whenD = calc.getCurrentBusinessDate();
                    if (moveBackwardsIfDayOff && whenD.isBefore(ZonedDateTime.ofInstant(now, timezone).toLocalDate())) {
                        whenD = whenDT.toLocalDate();
                        calc = LocalDateKitCalculatorsFactory
                                .forwardCalculator(businessDaysCalendarName);
                        calc.setStartDate(whenD);
                        whenD = calc.getCurrentBusinessDate();
                    }
                    // A moved date gets a fresh time as in the day-based branch; an unmoved one
                    // keeps its time, subject to the hour windows below.
                    if (!whenD.equals(whenDT.toLocalDate())) {
                        if (useFreeTime) {
                            dueTime = ZonedDateTime.of(whenD, MORNINGFREESTART, timezone).toInstant();
                        } else if (useWorkingTime) {
                            dueTime = ZonedDateTime.of(whenD, WORKSTART, timezone).toInstant();
                        } else {
                            dueTime = whenD.atStartOfDay(timezone).toInstant().plusSeconds((long) (Math.random() * 2 * 60 * 60 - 3600));
                        }
                    } else {
                        if (useFreeTime || useWorkingTime) {
                            LocalTime lt = whenDT.toLocalTime();
                            if (useFreeTime) {
                                if (lt.isBefore(MORNINGFREESTART)) {
                                    whenToFire = ZonedDateTime.of(whenD, MORNINGFREESTART, timezone).toInstant();
                                } else if (lt.isAfter(EVENINGFREEEND)) {
                                    // A result after the evening window goes to the next business
                                    // day's 8:00, found with a forward calculator whatever the
                                    // backward setting is.
                                    calc = LocalDateKitCalculatorsFactory.forwardCalculator(businessDaysCalendarName);
                                    calc.setStartDate(whenD);
                                    whenD = calc.moveByBusinessDays(1).getCurrentBusinessDate();
                                    whenToFire = ZonedDateTime.of(whenD, MORNINGFREESTART, timezone).toInstant();
                                } else if (!useWorkingTime && lt.isAfter(MORNINGFREEEND) && lt.isBefore(EVENINGFREESTART)) {
                                    whenToFire = ZonedDateTime.of(whenD, EVENINGFREESTART, timezone).toInstant();
                                }
                            } else if (useWorkingTime) {
                                if (lt.isBefore(WORKSTART)) {
                                    whenToFire = ZonedDateTime.of(whenD, WORKSTART, timezone).toInstant();
                                } else if (lt.isAfter(WORKEND)) {
                                    // Likewise, a result after 17:00 goes to 9:00 on the next
                                    // business day found by moving one day forward.
                                    calc = LocalDateKitCalculatorsFactory.forwardCalculator(businessDaysCalendarName);
                                    calc.setStartDate(whenD);
                                    whenD = calc.moveByBusinessDays(1).getCurrentBusinessDate();
                                    whenToFire = ZonedDateTime.of(whenD, WORKSTART, timezone).toInstant();
                                }
                            }
                        }
                        dueTime = whenToFire;
                    }
                }
            }
        } else {
            dueTime = null;
        }

        return dueTime;
    }

    @Override
    public void schedule(Wait<Instant> step) {
        // The wait's stored sorter is its due time; a task is only made when that is within 65
        // minutes, and later waits are left to the periodic reload.
        _scheduleForSoonExec(step, step.getSorter());
    }

    @Override
    public void unschedule(Wait<Instant> step) {
        // Cancelling does not interrupt, so a task already running finishes; its own removal then
        // finds the entry already gone.
        synchronized (_scheduled) {
            ScheduledFuture sf = _scheduled.remove(step.getId());
            if (sf != null) {
                sf.cancel(false);
            }
        }
    }

    @Override
    public void unscheduleStart(Timer schedulable) {
        synchronized (_scheduledStarts) {
            // Keyed by item, so any Timer for the same item cancels the pending start and keeps a
            // cycle from renewing.
            ScheduledFuture sf = _scheduledStarts.remove(schedulable.getItem());
            if (sf != null) {
                sf.cancel(false);
            }
        }
    }

    @Override
    public void scheduleStart(Timer schedulable, Instant calculateDurationsFrom) {
        // Starts have no wait step, so null is passed as the step for script evaluation.
        Instant dueTime = _getDueTime(schedulable, null, calculateDurationsFrom);
        // A null or past due time schedules nothing, so a one-off date already past never fires
        // and a cycle stops once its next time is past. A due time equal to now still counts.
        if (dueTime != null && !dueTime.isBefore(Instant.now())) {
            // The delay is measured again at submission; if it has become zero or negative, the
            // executor runs the task at once.
            ScheduledFuture sf = _schedule.schedule(() -> {
                // Only the holder of the timer lock for this item runs the firing; a failed
                // attempt skips it entirely, including the cycle renewal.
                Object lock = _lock.lockAttempt("timer", schedulable.getItem().getId());
                if (lock != null) {
                    synchronized (_scheduledStarts) {
                        // The next cycle is scheduled before the run, with this due time as base,
                        // so PT10M due at 12:00 schedules 12:10 however long the run takes.
                        if (schedulable.getTimeCycleExpression() != null && _scheduledStarts.containsKey(schedulable.getItem())) { // not unscheduled meanwhile
                            scheduleStart(schedulable, dueTime);
                        }
                    }
                    try {
                        // The due time is passed as timerValue in both maps, the first one being a
                        // mutable copy.
                        _run.start(Collections.singletonList(schedulable), new HashMap(Collections.singletonMap("timerValue", dueTime)), Collections.singletonMap("timerValue", dueTime));
                    } finally {
                        // Released in finally so a failing run does not leave the item locked.
                        _lock.unlock(lock);
                    }
                }
            }, Duration.between(Instant.now(), dueTime).toMillis(), TimeUnit.MILLISECONDS);
            synchronized (_scheduledStarts) {
                // For a cycle, the renewal inside the task later puts its successor over this
                // entry under the same key.
                _scheduledStarts.put(schedulable.getItem(), sf);
            }
        }
    }

    /**
     * Overdue waits get a negative delay and run at once; anything 65 minutes (3,900,000 ms) or
     * more ahead gets no task.
     */
    private void _scheduleForSoonExec(Wait wait, Instant when) {
        Duration dur = Duration.between(Instant.now(), when);
        long delayMillis = dur.toMillis();
        if (delayMillis < 65 * 60 * 1000) { // 65 minutes delay only, otherwise don't reserve tasks
            // Scheduling and the put hold the monitor that the task's finally block uses, so an
            // immediately firing task cannot remove its entry before it is stored.
            synchronized (_scheduled) {
                ScheduledFuture sf = _schedule.schedule(() -> {
                    // If the lock is held elsewhere, the task does nothing and its map entry stays
                    // until unschedule or the next reload clears it.
                    Object lock = _lock.lockAttempt("timer", wait.getId());
                    if (lock != null) {
                        // One map serves as both context arguments, carrying the due time as
                        // timerValue.
                        Map<String, Object> ctx = new HashMap(3);
                        ctx.put("timerValue", when);
                        try {
                            _run.proceed(wait.getId(), ctx, ctx);
                        } finally {
                            synchronized (_scheduled) {
                                _scheduled.remove(wait.getId());
                                _lock.unlock(lock);
                            }
                        }
                    }
                }, delayMillis, TimeUnit.MILLISECONDS);
                _scheduled.put(wait.getId(), sf);
            }
        }
    }
}
