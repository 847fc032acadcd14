package com.lorronor.dela.run;

import com.lorronor.dela.RunService;
import com.lorronor.dela.model.Item;

import java.time.Instant;
import java.util.Map;

/**
 * A step represents the most basic unit of execution, a model item the step is
 * running. The step can be in two states: incomplete and complete. Incomplete
 * step is a one that hasn't yet answered a question "which steps to go to
 * next?".
 */
public interface Step {

    /**
     * The run service this step is executed by.
     */
    RunService getEngine();

    /**
     * @return this step id
     */
    String getId();

    /**
     * The model item this step is running; its activators decide how the step behaves.
     */
    Item getItem();

    /**
     * A transaction context is a map that holds the data for the exchange of
     * this step's transaction. It is essentially a temporary buffer for all aux
     * data that is required to make the step function yet doesn't need to be
     * stored in visible history data. When calling script services the context
     * data from here is available to the scripts run for this step.
     *
     * Some well-known keys are "exception" for any exception that took place
     * and "exchange" for the current message exchange.
     */
    Map<String, Object> getTransactionContext();

    /**
     * This is data that will be reflected to the external world and stored in
     * steps history.
     */
    Map<String, Object> getHistoryData();

    /**
     * This is a backreference to a parent sequence, not necessarily the one
     * that is directly responsible for this step via
     * {@link #getPreviousStep()}.
     */
    Sequence getSequence();

    /**
     * This is a backreference to a parent step. It is a particular next step
     * from the previous step that has brought this step up.
     */
    Step getPreviousStep();

    /**
     * @return the time in UTC when this step was entered
     */
    Instant getEnterTime();

    /**
     * @return the time in UTC when this step exited
     */
    Instant getLeaveTime();

    /**
     * The answer to "which steps to go to next?"; a step counts as complete once it has given this
     * answer.
     */
    Step[] getNextSteps();

    /**
     *
     * @return optional id that links all source steps that have created the
     * next step by either forking or waiting for the joins thru some leap
     */
    String getLeapId();

    /**
     * Boxed Long, so the type allows null; unbox only after a null check.
     */
    Long getParallelNumber();

    /**
     * Boxed Long like the parallel number, so null is allowed by the type.
     */
    Long getRepeatNumber();
}
