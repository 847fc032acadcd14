/*
 * Contract for running sequences: it starts them from begin activators or from a starter, proceeds
 * from a wait by id, and queries waits, sequences and steps. It also exposes the state and model
 * services it works over. Every call that touches runs takes a transaction context map. Each query
 * comes twice: as an Iterable, and as an array page bounded by offset and limit.
 */
package com.lorronor.dela;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.activator.Starter;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.run.Sequence;
import com.lorronor.dela.run.Step;
import com.lorronor.dela.run.Wait;

import java.time.Instant;
import java.util.List;
import java.util.Map;

public interface RunService {
    Map<String, Object> getRunContext();

    StateService getStateService();
    ModelService getModelService();

    void start();
    void stop();

    /**
     * A sequence begins either from an explicit list of begin activators or from a starter; both
     * forms take the transaction context and a history data map.
     */
    Sequence start(List<? extends Activator> begins, Map<String, Object> transactionContext, Map<String, Object> historyData);
    Sequence start(Starter starter, Map<String, Object> transactionContext, Map<String, Object> historyData);
    /**
     * Proceeding is keyed only by the wait id and yields an array of waits.
     */
    Wait[] proceed(String waitId, Map<String, Object> transactionContext, Map<String, Object> historyData);

    Wait getWait(String waitId, Map<String, Object> transactionContext);
    /**
     * The filters match the fields of a stored wait: category, handler, a sorter range and tags;
     * ascending is a Boolean, so null may be passed.
     */
    Iterable<Wait> getWaits(String category, String stepHandler, Object sorterFrom, Object sorterTo, String[] tags, Boolean ascending, Map<String, Object> transactionContext);
    Wait[] getWaits(String category, String stepHandler, Object sorterFrom, Object sorterTo, String[] tags, Boolean ascending, int offset, int limit, Map<String, Object> transactionContext);

    /**
     * Status is typed Object and ascending is a Boolean, so either may be null, while the exclude
     * flags are plain booleans.
     */
    Iterable<Sequence> getSequences(String definitionCode, Instant startFrom, Instant startTo, Instant finishFrom, Instant finishTo, Object status, boolean excludeFinished, boolean excludeCurrent, boolean sortByFinishTime, Boolean ascending, Map<String, Object> transactionContext);
    Sequence[] getSequences(String definitionCode, Instant startFrom, Instant startTo, Instant finishFrom, Instant finishTo, Object status, boolean excludeFinished, boolean excludeCurrent, boolean sortByFinishTime, Boolean ascending, int offset, int limit, Map<String, Object> transactionContext);

    /**
     * Steps are filtered here by sequence and item objects, whereas StateService.getSteps takes
     * ids; ascending is a plain boolean here, unlike in the wait and sequence queries.
     */
    Iterable<Step> getSteps(Sequence sequence, String definitionCode, Item item, Instant stepFrom, Instant stepTo, Instant leaveFrom, Instant leaveTo, Object repeat, boolean excludeFinished, boolean excludeCurrent, boolean sortByLeaveTime, boolean ascending, Map<String, Object> transactionContext);
    Step[] getSteps(Sequence sequence, String definitionCode, Item item, Instant stepFrom, Instant stepTo, Instant leaveFrom, Instant leaveTo, Object repeat, boolean excludeFinished, boolean excludeCurrent, boolean sortByLeaveTime, boolean ascending, int offset, int limit, Map<String, Object> transactionContext);
}
