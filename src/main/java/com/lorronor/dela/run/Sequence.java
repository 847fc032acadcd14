package com.lorronor.dela.run;

import java.time.Instant;
import java.util.Map;

/**
 * A sequence step represents a flow unit. Sequence steps are join flow, fork
 * flow and or plainly delegate step finishing to the sub-sequences.
 */
public interface Sequence extends Step {

    /**
     * @return a readonly copy of this sequence and all its sub-sequences
     * statuses of uncompleted steps.
     */
    Step[] getStatus();

    /**
     * @param categoryCode optional category code
     * @param handler
     * @return a read-only copy of this sequence and all its sub-sequences wait
     * statuses of uncompleted steps that match category and handler.
     */
    Wait[] getWaits(String categoryCode, String handler);

    /**
     * @return sequences of items composing this one
     */
    Sequence[] getSubSequences();

    /**
     * @return the history of the execution of this sequence, including all its
     * sub-sequences, in descending order of leaving time.
     */
    Iterable<? extends Step> getHistory();

    /**
     * An Instant, so like the step enter and leave times it is a point on the UTC timeline.
     */
    Instant getFinishTime();

    /**
     * A readwrite map of misc sequence-specific key-values, including and not
     * limited with (depending on the model features) start data, waiter data,
     * predecessor data and other data imported from other sequences, error info
     * and so on.
     */
    Map<String, Object> getData();

}
