/*
 * Connects an item's wait steps and timed starts to a TimerService. Entering a step schedules it,
 * leaving it unschedules it, and subscribing as an event beginner registers a timed start.
 * onActivate also activates the service. If any of the item's activators is a Parallelizer that
 * parallelizes, onActivate creates a per-thread base instant. Successive getSorter calls on one
 * thread then chain each due time from the previous one until afterParallellize resets that base.
 */
package com.lorronor.dela.service.time;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.activator.Beginner;
import com.lorronor.dela.activator.Parallelizer;
import com.lorronor.dela.activator.Waiter;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.run.Step;
import com.lorronor.dela.run.Wait;

import java.time.Instant;
import java.util.Collection;

public abstract class AbstractScheduler implements Waiter<Instant>, Beginner, Parallelizer, Timer {
    static final String SCHEDULECATEGORY = "schedule";

    private ThreadLocal<Instant> _calculateFrom = null;
    private final Item _item;
    private final TimerService _timer;

    public AbstractScheduler(Item item, TimerService timer) {
        _item = item;
        _timer = timer;
    }

    @Override
    public String getCategory() {
        return SCHEDULECATEGORY;
    }

    @Override
    public void onActivate() {
        _timer.activate();

        // init calculate from thread local
        for (Activator act : _item.getActivators()) {
            if (act instanceof Parallelizer && ((Parallelizer) act).doParallelize()) {
                _calculateFrom = new ThreadLocal<Instant>();
                break;
            }
        }
    }

    @Override
    public Instant getSorter(Wait step) {
        if (_calculateFrom == null) {
            return _timer.getDueTime(step, null);
        } else {
            // Example with a PT1H duration: two waits sorted in a row on one thread get now plus
            // one hour, then that time plus one hour.
            Instant time = _timer.getDueTime(step, _calculateFrom.get());
            _calculateFrom.set(time);
            return time;
        }
    }

    @Override
    public void afterParallellize(Collection<Step> step) {
        assert _calculateFrom != null;
        // Drops only this thread's base, so the next batch on the thread computes from a null base
        // again, which SimpleTimerService treats as now.
        _calculateFrom.remove();
    }

    // activation here - just to schedule the item
    @Override
    public void onState(Step step) {
        // The service reads the due time from the step's sorter, so the value getSorter produced
        // decides when the step fires.
        _timer.schedule((Wait<Instant>) step);
    }

    // deactivation here - just to unschedule the item
    @Override
    public void onUnstate(Step step) {
        _timer.unschedule((Wait<Instant>) step);
    }

    @Override
    public void subscribeAsEventBegin() {
        _timer.scheduleStart(this, null);
    }

    @Override
    public void unsubscribeAsEventBegin() {
        _timer.unscheduleStart(this);
    }
}
