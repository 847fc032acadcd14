/*
 * Timer backend contract: activate and deactivate it, compute due times, and schedule or cancel
 * wait steps and timer-driven starts.
 */
package com.lorronor.dela.service.time;

import com.lorronor.dela.run.Wait;

import java.time.Instant;

public interface TimerService {

    void activate();

    void deactivate();

    Instant getDueTime(Wait<Instant> step, Instant calculateDurationsFrom);

    void schedule(Wait<Instant> step);

    void unschedule(Wait<Instant> step);

    void scheduleStart(Timer schedulable, Instant calculateDurationsFrom);

    void unscheduleStart(Timer schedulable);

}
