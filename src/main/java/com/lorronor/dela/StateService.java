/*
 * Contract for the store behind runs: it creates and loads definitions, steps, sequences,
 * parallels and waits, and answers filtered queries over waits, sequences and steps. Each stored
 * kind is a nested interface. SequenceState, ParallelState and StepState carry persist, WaitState
 * carries delete, and DefinitionState is read-only. Commit and rollback sit on the service next to
 * a global context map, and each query comes as an Iterable and as an array page bounded by offset
 * and limit.
 */
package com.lorronor.dela;

import java.io.Serializable;
import java.time.Instant;
import java.util.Map;

public interface StateService extends Serializable {
    void activate();
    void deactivate();

    Map<String, Object> getGlobalContext();

    void commit();
    void rollback();

    /**
     * Unlike the other create methods, which each return a state, createDefinition returns
     * nothing.
     */
    void createDefinition(DefinitionState state);
    DefinitionState loadDefinition(String code);
    boolean deleteDefinition(String code);
    Iterable<String> getDefinitionCodes();
    int getDefinitionCount();

    StepState createStep(StepState state);
    StepState loadStep(String id);

    SequenceState createSequence(SequenceState state);
    SequenceState loadSequence(String id);

    ParallelState createParallel(ParallelState state);
    ParallelState loadParallel(String parallelId);

    WaitState createWait(WaitState state);
    /**
     * A wait is loaded by category together with id, whereas steps, sequences and parallels need
     * only an id.
     */
    WaitState loadWait(String category, String id);
    Iterable<WaitState> getWaits(String category, String stepHandler, Object sorterFrom, Object sorterTo, String[] tags, Boolean ascending);
    WaitState[] getWaits(String category, String stepHandler, Object sorterFrom, Object sorterTo, String[] tags, Boolean ascending, int offset, int limit);

    Iterable<SequenceState> getSequences(String definitionCode, Instant startFrom, Instant startTo, Instant finishFrom, Instant finishTo, Object status, boolean excludeFinished, boolean excludeCurrent, boolean sortByFinishTime, Boolean ascending);
    SequenceState[] getSequences(String definitionCode, Instant startFrom, Instant startTo, Instant finishFrom, Instant finishTo, Object status, boolean excludeFinished, boolean excludeCurrent, boolean sortByFinishTime, Boolean ascending, int offset, int limit);

    /**
     * Here the sequence, definition and item are named by id strings.
     */
    Iterable<StepState> getSteps(String sequenceId, String definitionCode, String itemId, Instant stepFrom, Instant stepTo, Instant leaveFrom, Instant leaveTo, Object repeat, boolean excludeFinished, boolean excludeCurrent, boolean sortByLeaveTime, boolean ascending);
    StepState[] getSteps(String sequenceId, String definitionCode, String itemId, Instant stepFrom, Instant stepTo, Instant leaveFrom, Instant leaveTo, Object repeat, boolean excludeFinished, boolean excludeCurrent, boolean sortByLeaveTime, boolean ascending, int offset, int limit);

    /**
     * A stored wait; its category, handler, tags and sorter are the fields that getWaits filters
     * on.
     */
    interface WaitState {
        String getId();

        String getCategory();
        String getHandler();

        String[] getTags();
        Object getSorter();

        void delete();
        boolean isDeleted();
    }

    /**
     * A stored sequence whose status ids are added and removed in varargs batches, each call
     * returning an array; setting the finish time also removes status ids, in one call.
     */
    interface SequenceState {
        String getId();

        String getDefinitionCode();

        String[] getStatusIds();
        Map<String, Object> getData();

        Instant getStartTime();
        Instant getFinishTime();
        void setFinishTimeAndRemoveStatusIds(Instant finishTime);

        String[] addStatusIds(String... statusIds);
        String[] removeStatusIds(String... statusIds);

        void persist();
    }

    /**
     * A parallel held as two long values, a total and a count, each raised by a given amount.
     */
    interface ParallelState {
        String getId();

        long getTotal();
        long getCount();
        long increaseCountByGetRemaining(long by);
        void increaseTotalBy(long total);

        void persist();
    }

    /**
     * A stored step that links to its sequence, previous step and next steps by id, with leap,
     * parallel and fork ids; its repeat and parallel numbers are boxed Longs, so they may be null.
     */
    interface StepState {
        String getId();
        String getSequenceId();
        String getPreviousStepId();

        String getLeapId();
        String getParallelId();

        Long getRepeatNumber();
        Long getParallelNumber();

        String[] getForkIds();

        String getDefinitionCode();
        String getItemId();
        Map<String, Object> getHistoryData();
        String[] getNextStepIds();

        Instant getStepTime();
        Instant getLeaveTime();
        /**
         * Leaving a step sets its leave time and appends next step ids in one call, with or
         * without history data.
         */
        void setLeaveTimeAndHistoryDataAddNextStepIds(Instant leaveTime, Map<String, Object> historyData, String... nextStepIds);
        void setLeaveTimeAndAddNextStepIds(Instant leaveTime, String... nextStepIds);

        long increaseRepeatNumberBy(long by);
        void removeForkId(String waitingForkId);

        void persist();
    }

    /**
     * A deployed definition, read-only: its code, raw bytes, deploy date and int version.
     */
    interface DefinitionState {
        String getCode();

        byte[] getDefinition();
        Instant getDeployDate();
        int getVersion();
    }
}
