/*
 * Represents a run step that also heads a sequence. The sequence's state sits in a one-slot array
 * that every context copy of the step shares. Status ids stored in that state are resolved to live
 * steps through RunStateService.get under this object's transaction context, and getWaits and
 * getSubSequences filter that list by type. save stores the sequence state first, swapping an
 * in-memory RunSequenceState for the object createSequence returns, then saves the step itself.
 */
package com.lorronor.dela.service.run;

import com.lorronor.dela.StateService.ParallelState;
import com.lorronor.dela.StateService.SequenceState;
import com.lorronor.dela.StateService.StepState;
import com.lorronor.dela.run.Sequence;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RunSequence extends RunStep implements Sequence {

    /**
     * One-slot holder: the copying constructor shares this same array, so when save replaces the
     * state every copy sees the replacement. It is also the lock for every write to the state.
     */
    private final SequenceState[] _sequenceState;

    RunSequence(RunStateService service, String id, Domain activators, Map<String, Object> transactionContext, StepState[] stepStateReady, ParallelState[] parStateReady, SequenceState seqStateReady) {
        super(service, id, activators, transactionContext, stepStateReady, parStateReady);
        // Uses the state handed in by RunStateService when there is one; otherwise it loads the
        // sequence state by this step's own id, so a step and its sequence share one id.
        _sequenceState = new SequenceState[] {seqStateReady != null ? seqStateReady : _service._state.loadSequence(super.getId())};
    }

    /**
     * Builds a view of the same step for another transaction context, sharing the sequence state
     * holder by reference.
     */
    RunSequence(RunSequence copied, Map<String, Object> transactionContext) {
        super(copied, transactionContext);
        _sequenceState = copied._sequenceState;
    }

    @Override
    public RunStep[] getStatus() {
        // Each id is resolved through the service cache for this step's context. get returns null
        // when a step or its model cannot be found, so entries may be null; the instanceof filters
        // below drop them.
        String[] tmp = _sequenceState[0].getStatusIds();
        RunStep[] ret = new RunStep[tmp.length];
        for (int i=0; i<ret.length;i++) {
            ret[i] = _service.get(tmp[i], getTransactionContext());
        }
        return ret;
    }

    @Override
    public RunWait[] getWaits(String category, String handler) {
        RunStep[] all = getStatus();
        List<RunWait> ret = new ArrayList<>(all.length * 2);
        for (int i=0; i<all.length; i++) {
            if (all[i] instanceof RunWait) {
                RunWait w = (RunWait) all[i];
                if ((category == null || category.equals(w.getCategory())) && (handler == null || handler.equals(w.getHandler()))){
                    ret.add(w);
                }
            }
        }
        RunWait[] arr = new RunWait[ret.size()];
        arr = ret.toArray(arr);
        return arr;
    }

    @Override
    public RunSequence[] getSubSequences() {
        RunStep[] all = getStatus();
        List<RunSequence> ret = new ArrayList<>(all.length * 2);
        for (int i=0; i<all.length; i++) {
            if (all[i] instanceof RunSequence) {
                ret.add((RunSequence) all[i]);
            }
        }
        RunSequence[] arr = new RunSequence[ret.size()];
        arr = ret.toArray(arr);
        return arr;
    }

    @Override
    public Iterable<? extends RunStep> getHistory() {
        // Lazy: every iterator() call runs a new query. Going by the argument order
        // RunStateService.getSteps uses, it asks for this sequence's steps, excluding current
        // ones, sorted by leave time descending.
        return new Iterable<RunStep>() {
            @Override
            public Iterator<RunStep> iterator() {
                return new Iterator<RunStep>() {
                    Iterator<StepState> i = _service._runService.getStateService().getSteps(getId(), null, null,
                            null, null, null, null, null,false,
                            true, true, false)
                            .iterator();
                    @Override
                    public boolean hasNext() {
                        return i.hasNext();
                    }

                    @Override
                    public RunStep next() {
                        StepState ret = i.next();
                        // Passing the loaded StepState lets get build the step without loading it
                        // again.
                        return _service.get(ret.getId(), getTransactionContext(), ret,
                                null, null);
                    }
                };
            }
        };
    }

    @Override
    public Instant getFinishTime() {
        return _sequenceState[0].getFinishTime();
    }

    @Override
    public Map<String, Object> getData() {
        return _sequenceState[0].getData();
    }

    @Override
    void save() {
        synchronized (_sequenceState) {
            // An exact RunSequenceState is the unstored state built by RunStateService.create. The
            // stored object that createSequence returns goes into the shared slot, so later saves
            // call persist instead of creating it again.
            if (_sequenceState[0].getClass().equals(RunSequenceState.class)) {
                _sequenceState[0] = _service._state.createSequence(_sequenceState[0]);
            } else {
                _sequenceState[0].persist();
            }
        }
        super.save();
    }

    void setFinishTimeAndRemoveStatusIds(Instant time) {
        synchronized (_sequenceState) {
            _sequenceState[0].setFinishTimeAndRemoveStatusIds(time);
        }
    }

    /**
     * Appends the given steps' ids in argument order; RunSequenceState.addStatusIds keeps
     * duplicates.
     */
    void addStatus(RunStep ... status) {
        String[] stateIds = new String[status.length];
        for (int i=0; i<stateIds.length;i++) {
            stateIds[i] = status[i].getId();
        }
        synchronized (_sequenceState) {
            _sequenceState[0].addStatusIds(stateIds);
        }
    }

    /**
     * Drops every occurrence of each given step's id; ids that are not present are ignored.
     */
    void removeStatus(RunStep ... status) {
        String[] stateIds = new String[status.length];
        for (int i = 0; i < stateIds.length; i++) {
            stateIds[i] = status[i].getId();
        }
        synchronized (_sequenceState) {
            _sequenceState[0].removeStatusIds(stateIds);
        }
    }

}
