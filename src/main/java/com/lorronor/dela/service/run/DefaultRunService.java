/*
 * Drives process sequences: it starts them, moves each step on to its next steps, runs forked
 * branches on a thread pool and joins them again, and proceeds waits when asked from outside. The
 * public start and proceed calls hand their work to the parallel executor and block until it is
 * done. The private methods take a per-sequence lock from the LockService, create steps through
 * RunStateService, and keep the sequence status, the list of steps that currently wait or hold
 * state, up to date while calling the hooks of each step's Domain. Each branch works on its own
 * copy of the transaction context, and the copies are merged back when branches return or join.
 * The private FinishException is thrown when a step terminates the run and is caught where a
 * sequence is started, proceeded or forked.
 */
package com.lorronor.dela.service.run;

import com.lorronor.dela.LockService;
import com.lorronor.dela.ModelService;
import com.lorronor.dela.RunService;
import com.lorronor.dela.StateService;
import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.activator.Starter;
import com.lorronor.dela.activator.Walker;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.run.Sequence;
import com.lorronor.dela.run.Step;
import com.lorronor.dela.run.Wait;

import java.lang.ref.WeakReference;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultRunService implements RunService {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultRunService.class);

    final StateService _state;
    /**
     * Built from this service; it creates, fetches and queries steps, and its own _state field is
     * what the worker threads commit through.
     */
    final RunStateService _runState;
    final ModelService _model;
    final LockService _lock;
    /**
     * One Domain per model Item, held weakly so an entry can be collected once nothing else holds
     * its Domain; getDomain synchronizes on this map because executor threads read it too.
     */
    private final transient Map<Item, WeakReference<Domain>> _activatorsCache = new HashMap<Item, WeakReference<Domain>>();

    /**
     * Set and cleared only inside the synchronized start() and stop(); the other entry points read
     * it to start the service lazily.
     */
    private boolean _isStarted = false;
    /**
     * Unbounded cached pool, null until start(); it runs public start/proceed work, forked
     * branches and sequences started by emits.
     */
    private transient ExecutorService _parallelExecutor = null;
    /**
     * Bounded pool, null until start(); _visitAndEmit uses it to proceed waits that belong to
     * sequences other than the emitting step's own.
     */
    private transient ExecutorService _cachedExecutor = null;
    /**
     * Shared context handed out by getRunContext; the constructor seeds it with the key "engine"
     * mapped to this service.
     */
    private final Map<String,Object> _runContext = new HashMap<>();

    public DefaultRunService(StateService state, ModelService model, LockService lock) {
        _state = state;
        _runState = new RunStateService(this);
        _lock = lock;
        _model = model;
        // getRunContext returns this same map, so callers see this entry and any change they make
        // to the map.
        _runContext.put("engine",this);
    }

    /**
     * Returns the live map, not a copy.
     */
    @Override
    public Map<String,Object> getRunContext() {
        return _runContext;
    }

    @Override
    public StateService getStateService() {
        return _state;
    }

    @Override
    public ModelService getModelService() {
        return _model;
    }

    @Override
    public synchronized void stop() {
        if(_isStarted) {
            try {
                _parallelExecutor.shutdown();
                _parallelExecutor.awaitTermination(3, TimeUnit.MINUTES);
            } catch (Exception e) { /*Ignore*/ };

            try {
                _cachedExecutor.shutdown();
                _cachedExecutor.awaitTermination(3, TimeUnit.MINUTES);
            } catch (Exception e) { /*Ignore*/ };

            // Nulling the executors and clearing the flag lets a later start() build new pools.
            _parallelExecutor = null;
            _cachedExecutor = null;
            _isStarted = false;
            LOG.info("Default Run Service stopped");
        }
    }

    @Override
    public synchronized void start() {
        if(!_isStarted) {
            _lock.activate();
            _state.activate();
            _model.activate();

            // Threads are named from a running counter; the cached pool creates threads without
            // bound and keeps idle ones for its default keep-alive.
            _parallelExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
                private long _num = 0;

                @Override public Thread newThread(Runnable r) {
                    _num++;
                    // After Long.MAX_VALUE threads the increment wraps to Long.MIN_VALUE;
                    // resetting to 0 keeps thread names non-negative.
                    if(_num == Long.MIN_VALUE) _num = 0;
                    return new Thread(r, "DelaParallelExecutor-" + _num);
                }
            });
            // 10 core threads and up to 1,000 in all, with threads above the core count ending
            // after 3 idle minutes; once 1,000 are busy, the CallerRunsPolicy runs the task on the
            // submitting thread.
            _cachedExecutor = new ThreadPoolExecutor(10, 1_000,
                    3L, TimeUnit.MINUTES,
                    new SynchronousQueue<Runnable>(), // handed on at once: more threads, then the caller runs it
                    new ThreadFactory() {
                        private long _num = 0;

                        @Override public Thread newThread(Runnable r) {
                            _num++;
                            if(_num == Long.MIN_VALUE) _num = 0;
                            return new Thread(r, "DelaCachedExecutor-" + _num);
                        }
                    },
                    new ThreadPoolExecutor.CallerRunsPolicy()); /* fallback solution */

            _isStarted = true;
            LOG.info("Default Run Service started");
        }
    }

    /**
     * Looks up the Domain of the starter's item and starts from that Domain's default begin
     * activators through the list overload.
     */
    @Override public Sequence start(final Starter sequenceDefinition,
                                    final Map<String,Object> transactionContext,
                                    final Map<String,Object> historyData) {
        if(!_isStarted) start();

        Domain activators = this.getDomain(sequenceDefinition.getItem());
        return start(activators.getDefaultBegin(), transactionContext,historyData);
    }

    /**
     * Returns the cached Domain only while it is still reachable and was built from this very Item
     * instance. If an equal but different Item instance is passed, ret._item != item holds, so a
     * new Domain is built from the new instance and replaces the value; HashMap keeps the earlier
     * equal key object.
     */
    Domain getDomain(Item item) {
        synchronized(_activatorsCache) { // asked from the executors' threads too
            WeakReference<Domain> ref = _activatorsCache.get(item);
            Domain ret;
            if (ref == null) {
                ret = null;
            } else {
                ret = ref.get();
            }
            if((ret == null) || (ret._item != item)) {
                ret = new Domain(item);
                _activatorsCache.put(item, new WeakReference<Domain>(ret));
            }
            return ret;
        } // synchronized(_activatorsCache)
    }

    /**
     * Starts one new sequence at the given activators. When there is one activator that is itself
     * a startable definition, it restarts from that definition's default begins. Otherwise every
     * activator must belong to the same sequence definition, and the run happens on the parallel
     * executor while the caller blocks.
     */
    @Override public Sequence start(final List<? extends Activator> startingDomainsIn,
                                    final Map<String,Object> transactionContext,
                                    final Map<String,Object> historyData) {
        if(!_isStarted) start();
        // Checked only with assertions enabled; without them an empty list skips both branches,
        // leaves newDomains empty and reaches the "No starting points provided" exception.
        assert (startingDomainsIn.size() > 0);

        if(startingDomainsIn.size() == 1) { // if(startingDomainsIn.size() == 1)
            Domain activators = this.getDomain(startingDomainsIn.get(0).getItem());
            // A startable Domain is a sequence definition; starting it means starting at its
            // default begin activators.
            if(activators.isStartable()) { // if(activators.isStartable())
                Starter seqDef = activators.getSequenceDefinition();
                // seqDef == null means the definition is not nested in another one; a nested
                // definition qualifies only when its sequence definition is its own item.
                if((seqDef == null) || seqDef.getItem().equals(startingDomainsIn.get(0).getItem())) {
                    return start(activators.getDefaultBegin(), transactionContext, historyData);
                } // if((seqDef == null) || seqDef.equals(startingDomainsIn.get(0)))
            } // if(activators.isStartable())
        } // if(startingDomainsIn.size() == 1)

        // The first activator's sequence definition becomes the reference; each later one is
        // compared with it by equals, and a mismatch throws IllegalArgumentException before any
        // step is created.
        Item sequenceDefinition = null;
        ArrayList<Activator> newDomains = new ArrayList<>();
        for(Activator activator : startingDomainsIn) {
            newDomains.add(activator);
            if(sequenceDefinition == null) {
                sequenceDefinition = this.getDomain(activator.getItem()).getSequenceDefinition().getItem();
            } else if( ! this.getDomain(activator.getItem()).getSequenceDefinition().getItem().equals(sequenceDefinition)) {
                throw new IllegalArgumentException("Wrong sequence definition provided which is not the parent of other starting domains");
            } // if(sequenceDefinition == null) ... else ...
        } // for(Activator activator : startingDomainsIn)

        if(newDomains.isEmpty()) throw new IllegalArgumentException("No starting points provided");

        // Effectively final copy so the anonymous Callable can capture it.
        Item sequenceDefinitionFinal = sequenceDefinition;
        Future<RunSequence> fut = _parallelExecutor.submit(new Callable<RunSequence>() {
            @Override public RunSequence call() throws Exception {
                // The sequence runs on its own copy of the caller's context; after the run its
                // context is copied back into the caller's map with putAll.
                HashMap<String,Object> tranCont = new HashMap<>(transactionContext);
                // A top-level sequence has no parent sequence and no previous step.
                RunSequence seq = (RunSequence) _runState.create(sequenceDefinitionFinal, null, null, tranCont, historyData);

                // Collects every context map created during this run, starting with the sequence's
                // own.
                List<Map<String,Object>> createdContexts = new ArrayList<>(5);
                createdContexts.add(tranCont);
                _startAndRunSequenceInternal(seq, newDomains, createdContexts);
                transactionContext.putAll(seq.getTransactionContext());
                // The sequence is saved and the state committed on the executor thread, after its
                // first steps have been run.
                seq.save();
                _state.commit();
                LOG.debug("Sequence {} of {} started", seq.getId(), sequenceDefinitionFinal.getModel().getCode());
                return seq;
            }
        });
        try {
            // Failures in the worker come back as the cause of an unchecked RuntimeException.
            return fut.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    } // public Sequence start(final List<? extends Activator> startingDomainsIn, ...)

    /**
     *
     * @param sequence
     * @param startingDomainsIn
     * @return the steps remaining in the sequence status, empty when the sequence has finished
     */
    private RunStep[] _startAndRunSequenceInternal(final RunSequence sequence,
                                                   final ArrayList<? extends Activator> startingDomainsIn,
                                                   List<Map<String,Object>> createdContexts) {
        // The sequence's lock is held for the whole run and released in the finally block on every
        // path, FinishException and runtime errors included. The method returns the status left
        // after running, or an empty array once the sequence has finished, and the onFinish hook
        // runs in both finishing paths.
        Object lock = _lock.lock("sequence", sequence.getId());
        try {
            // onStart runs before any step of the sequence exists.
            sequence._activators.onStart(sequence);

            // Waits that open with the sequence are created first, with the sequence itself as
            // current step, so they sit in the status before the starting domains are run.
            List<? extends Activator> waitsUponBegin = sequence._activators.getWaitsUponBegin(startingDomainsIn);
            Item[] waitItems = new Item[waitsUponBegin.size()];
            int i = 0;
            for(Activator waitActivator : waitsUponBegin) {
                waitItems[i] = waitActivator.getItem();
                i++;
            }
            List<RunStep> result = _createWaitsAndNextSteps(waitItems, sequence,
                                                             /*curStepIsTheNewStepsSequence*/true, null, createdContexts);
            // Only steps that did not go straight into the status come back from creation, and
            // each is moved along at once, joins included.
            for (RunStep step : result) {
                _moveAlongJoin(step, null, createdContexts);
            }

            // A starting domain that already has a wait in the status steps out of that wait
            // instead of getting a second step. For example, with starting item A and a waiting
            // step for A, A's wait is stepped out and moved along, and A is not added to the
            // remaining list.
            RunStep[] status = sequence.getStatus();
            ArrayList<Item> remainingStartingDomains = new ArrayList<>(3);
            if(status.length > 0) {
                OUT: for (Activator startingDomain : startingDomainsIn) {
                    Item startingItem = startingDomain.getItem();
                    for (RunStep wait : status) {
                        if (wait.getItem().equals(startingItem)) {
                            // found a wait with the same item as the starting domain
                            if (_stepOutOfWaitPossiblyRepeat(wait, createdContexts)) {
                                wait.save();
                                _moveAlongJoin(wait, null, createdContexts);
                            } // if (_stepOutOfWaitPossiblyRepeat(wait, createdContexts))
                            // The domain counts as handled even when stepping out returned false
                            // and its wait stays paused.
                            continue OUT;
                        }
                    }
                    remainingStartingDomains.add(startingItem); // not found initial activator in waits, so it is brand new
                }
            } else {
                for (Activator startingDomain : startingDomainsIn) {
                    Item startingItem = startingDomain.getItem();
                    remainingStartingDomains.add(startingItem); // none of initial activators found in waits, so they all are brand new
                }
            } // if (status.length > 0) ... else ...

            // Starting domains with no matching wait are created as fresh steps of the sequence
            // and moved along.
            if(!remainingStartingDomains.isEmpty()) {
                Item[] items = new Item[remainingStartingDomains.size()];
                items = remainingStartingDomains.toArray(items);
                result = _createWaitsAndNextSteps(items, sequence,
                                                   /*curStepIsTheNewStepsSequence*/true, null, createdContexts);
                for (RunStep step : result) {
                    _moveAlongJoin(step, null, createdContexts);
                }
            }

            // If only event sub-process starts and their dependants are left they are cleared; an
            // empty status then means the sequence has run to its end.
            status = _unStateEventSubprocessStartsWhenAlone(sequence);
            if(status.length == 0) {
                sequence.setFinishTimeAndRemoveStatusIds(Instant.now());
                sequence._activators.onFinish(sequence);
            }
            return status;
        } catch(FinishException fe) {
            sequence.setFinishTimeAndRemoveStatusIds(Instant.now());
            sequence._activators.onFinish(sequence);
            return new RunStep[0];
        } finally {
            _lock.unlock(lock);
        } // try ... catch(FinishException fe) ... finally
    }

    @Override public Wait getWait(final String stepId, final Map<String,Object> transactionContext) {
        // Fetches the step by id and commits the state service; proceed calls this from its worker
        // thread.
        Wait ret = (Wait) _runState.get(stepId, transactionContext);
        _state.commit();
        return ret;
    }

    /**
     * Proceeds a wait on the parallel executor and blocks for the result. It returns only the
     * waits that appeared in the status because of this proceed.
     */
    @Override public Wait[] proceed(final String waitId, final Map<String,Object> transactionContext, final Map<String,Object> historyData) {
        if(!_isStarted) start();
        Future<Wait[]> fut = _parallelExecutor.submit(new Callable<Wait[]>() {
            @Override public Wait[] call() throws Exception {
                // The proceed works on a copy of the caller's context; the copy is merged back
                // into the caller's map after the commit.
                HashMap<String,Object> tranCont = new HashMap<>(transactionContext);
                List<Map<String,Object>> createdContexts = new ArrayList<>(5);
                createdContexts.add(tranCont);
                Wait[] ret = _proceedInternal((RunStep)getWait(waitId, tranCont), historyData, createdContexts);
                _state.commit();
                transactionContext.putAll(tranCont);
                return ret;
            }
        });
        try {
            return fut.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    private Wait[] _proceedInternal(RunStep step, Map<String,Object> historyData, List<Map<String,Object>> createdContexts) {
        // oldStatus is read before the lock is taken; it is compared with the final status to pick
        // out the waits this proceed created.
        RunSequence upSeq = step.getSequence();
        RunStep[] oldStatus = upSeq.getStatus();
        Object lock = _lock.lock("sequence", upSeq.getId());
        // If the step has left the status, an earlier proceed got there first; the lock is
        // released and nothing else runs, no hooks included.
        if(!Arrays.asList(upSeq.getStatus()).contains(step)) { // proceeded already
            _lock.unlock(lock);
            return new Wait[0];
        } // if(!Arrays.asList(upSeq.getStatus()).contains(step))

        RunStep[] status;
        // Proceeds the step and then climbs the sequence nesting. While a proceed empties its
        // sequence's status, that sequence is finished and becomes the step to proceed in its
        // parent sequence.
        while(true) {
            try {
                if(_stepOutOfWaitPossiblyRepeat(step, createdContexts)) {
                    step.save();
                    _moveAlongJoin(step, historyData, createdContexts);
                    // History data goes only to the first move-along, not to any enclosing
                    // sequence proceeded later in the loop.
                    historyData = null;
                } // if (_stepOutOfWaitPossiblyRepeat(step, createdContexts))
                status = _unStateEventSubprocessStartsWhenAlone(upSeq);
            } catch(FinishException fe) {
                _unStateSequence(upSeq);
                status = new RunStep[0];
            } catch(RuntimeException e) { // a failed proceed leaves the sequence to the next one
                _lock.unlock(lock);
                throw e;
            } // try ... catch(FinishException fe) ... catch(RuntimeException e)
            // A non-empty status means the sequence still waits for something, so the climb stops
            // here.
            if(status.length != 0) break;

            // the sequence has finished, so the enclosing sequence proceeds with it
            upSeq.setFinishTimeAndRemoveStatusIds(Instant.now());
            upSeq._activators.onFinish(upSeq);
            upSeq.save();
            final RunSequence oldSeq = upSeq;
            // A null parent means a top-level sequence has finished; the lock is released and no
            // new waits are returned.
            upSeq = upSeq.getSequence();
            if(upSeq == null) {
                _lock.unlock(lock);
                return new RunWait[0];
            } // if(upSeq == null)
            // The finished sub-sequence is the step the parent proceeds. The child's lock is
            // released before the parent's is taken, so the two are never held together.
            step = oldSeq;
            _lock.unlock(lock);
            lock = _lock.lock("sequence", upSeq.getId());
            // Snapshot of the parent's status, taken under the parent's lock, for the comparison
            // at the end.
            oldStatus = upSeq.getStatus();
        } // while(true)
        // Only the sequence where the climb stopped is saved here; finished ones were saved inside
        // the loop.
        upSeq.save();
        // Keeps status entries whose id is not in oldStatus and that are Waits. Ids are compared,
        // not instances: with old ids {w1, w2} and current {w2, w3}, where w3 is a Wait, the
        // result is [w3].
        final ArrayList<Wait> list = new ArrayList<>(oldStatus.length);
        OUT:
        for (final RunStep curStat : status) {
            for (final RunStep oldStat : oldStatus) {
                if (oldStat.getId().equals(curStat.getId())) continue OUT;
            } // for (final RunStep oldStat : oldStatus)
            if (curStat instanceof Wait) {
                list.add((Wait) curStat);
            } // if(curStat instanceof Wait)
        } // OUT: for (final RunStep curStat : status)
        Wait[] ret = new Wait[list.size()];
        ret = list.toArray(ret);
        _lock.unlock(lock);
        return ret;
    } // private Wait[] _proceedInternal(RunStep step, ...)

    /**
     * Moves a step along and then completes any joins that became ready in its sequence, repeating
     * with the joined step. Status steps are grouped by their innermost fork id, and a group is
     * ready when its first member is a join and every member has that member's item. For example,
     * two branches of fork f1 both waiting at join J form the group f1 → [J(a), J(b)]; J(a) wins,
     * takes J(b)'s context and moves on.
     */
    private void _moveAlongJoin(final RunStep step, Map<String,Object> historyData, final List<Map<String,Object>> createdContexts)
            throws FinishException
    {
        RunStep stepInner = step;
        while(true) {
            // The sequence is read before _moveAlong so the join check runs against the same
            // sequence the step started in.
            RunSequence seq = stepInner.getSequence();
            _moveAlong(stepInner, historyData, createdContexts);
            historyData = null;

            boolean doJoin = false;
            RunStep[] status = seq.getStatus();
            // Quick exit: unless some status step belongs to a joining Domain, there is nothing to
            // group.
            for(RunStep curJoin : status) {
                if(curJoin._activators.doJoin()) {
                    doJoin = true;
                    break;
                }
            } // for(RunStep curJoin : status)
            if(!doJoin) return;

            Map<String,List<RunStep>> forkedLocationsMap = new HashMap<>(3);
            for(RunStep statusStep : status) {
                String[] forkIds = statusStep.getForkIds();
                if((forkIds != null) && (forkIds.length != 0)) {
                    // Only the last fork id, the innermost fork, decides the group; steps without
                    // fork ids never take part in a join here.
                    String currentForkId = forkIds[forkIds.length - 1];
                    List<RunStep> forkedLocationsList = forkedLocationsMap.get(currentForkId);
                    if(forkedLocationsList == null) {
                        forkedLocationsList = new ArrayList<>(3);
                        forkedLocationsMap.put(currentForkId, forkedLocationsList);
                    } // if(forkedLocationsList == null)
                    forkedLocationsList.add(statusStep);
                } // if((forkIds != null) && (forkIds.length != 0))
            } // for(RunStep statusStep : status)

            List<String> removeFromMap = new ArrayList<>(3);
            for(Map.Entry<String,List<RunStep>> kv : forkedLocationsMap.entrySet()) {
                List<RunStep> waitList = kv.getValue();
                // A lone step in its group is ready when it is a join, since no other member of
                // that fork is left in the status.
                if(waitList.size() == 1) {
                    RunStep one = waitList.get(0);
                    if(one._activators.doJoin()) removeFromMap.add(kv.getKey());
                } else {
                    RunStep one = waitList.get(0);
                    if(one._activators.doJoin()) {
                        boolean doRemove = true;
                        for (int i = 1; i < waitList.size(); i++) {
                            // Mixed items mean some branch is still at another step, so the group
                            // is not ready yet and stays in the status.
                            if (!waitList.get(i).getItem().equals(one.getItem())) {
                                doRemove = false;
                                break;
                            }
                        } // for (int i = 1; i < waitList.size(); i++)
                        if(doRemove) removeFromMap.add(kv.getKey());
                    } // if(one._activators.doJoin())
                } // if(waitList.size() == 1) ... else ...
            } // for(Map.Entry<String,List<RunStep>> kv : forkedLocationsMap.entrySet())

            List<RunStep> toProceed = new ArrayList<>(3);
            for(String toRemove : removeFromMap) {
                List<RunStep> joins = forkedLocationsMap.remove(toRemove);
                //TODO we use the first firm-winner in a join as a last joiner
                RunStep winner = joins.get(0);
                winner.removeForkId(toRemove);
                for (int i = 0; i < joins.size(); i++) {
                    RunStep loserOrWinner = joins.get(i);
                    // Every member, the winner included, leaves the status and gets onUnstate; the
                    // winner is then moved along from toProceed.
                    seq.removeStatus(loserOrWinner);
                    loserOrWinner._activators.onUnstate(loserOrWinner);
                    //TODO we use the first firm-winner in a join as a last joiner
                    if(i > 0) {
                        // Each loser's context is copied into the winner's, overwriting keys it
                        // shares, and the loser records the winner as its next step.
                        winner.getTransactionContext().putAll(loserOrWinner.getTransactionContext());
                        loserOrWinner.setLeaveTimeAndAddNextStepIds(Instant.now(), winner.getId());
                    }
                    loserOrWinner.save();
                } // for (int i = 0; i < joins.size(); i++)
                toProceed.add(winner);
            } // for(String toRemove : removeFromMap)
            // With one ready join the loop continues with its winner; with several, each is moved
            // along by recursion and this call returns.
            if(toProceed.isEmpty()) return;
            else if (toProceed.size() == 1) {
                stepInner = toProceed.get(0);
            } else {
                for(RunStep winner : toProceed) {
                    _moveAlongJoin(winner, null, createdContexts);
                } // for(RunStep winner : toProceed)
                return; // each winner has moved along by itself
            } // if(toProceed.isEmpty()) ... else if (toProceed.size() == 1) ... else ...
        } // while (true)
    } // private void _moveAlongJoin(final RunStep step, ...)

    /**
     * Executes the next steps of the given step in a cycle, forking when there are several of them
     *
     * @param curStep
     * @throws FinishException
     */
    private void _moveAlong(final RunStep curStep, Map<String,Object> historyData,
                             List<Map<String,Object>> currentContexts)
            throws FinishException {
        // Follows the next links of the current step. No next steps ends the call, one next step
        // is executed in this thread and followed, and several next steps are forked onto the
        // parallel executor and waited for. The call returns after the last branch and throws
        // FinishException if any branch finished the sequence.
        List<RunStep> nextSteps;
        RunStep stepInner = curStep;
        while(true) {
            Collection<? extends Activator> nextDomains = stepInner._activators.getNext(stepInner);
            Item[] itemArr = new Item[nextDomains.size()];
            int i = 0;
            for(Activator nextDomain : nextDomains) {
                itemArr[i] = nextDomain.getItem();
                i++;
            }
            nextSteps = _createWaitsAndNextSteps(itemArr, stepInner, /*curStepIsTheNewStepsSequence*/false,
                                                  historyData, currentContexts);
            // History data is attached only to the first batch of next steps.
            historyData = null;
            if(nextSteps.isEmpty()) return;
            if (nextSteps.size() == 1) {
                RunStep nextStep = nextSteps.get(0);
                // Execution returns false when something asynchronous took over, such as a
                // sub-sequence left waiting or a parallel instance that is not the last; then this
                // path stops.
                boolean goFurther = _executeIndividualNextPossiblyRepeat(nextStep, currentContexts);
                if (goFurther) {
                    stepInner = nextStep;
                } else {
                    return;
                } // if (goFurther)
            } else {
                ArrayList<Future<RunStep>> forkFutures = new ArrayList<>(4);
                for (RunStep nextStep : nextSteps) {
                    // beforeFork runs on this thread once per branch, so a step that forks into
                    // three branches sees it three times.
                    final RunStep previousStep =  nextStep.getPreviousStep();
                    previousStep._activators.beforeFork(previousStep);
                    forkFutures.add(_parallelExecutor.submit(new Callable<RunStep>() {
                        @Override
                        public RunStep call() {
                            Domain activators = previousStep._activators;
                            // inFork runs on the branch's worker thread, and each branch keeps its
                            // own list of created contexts.
                            activators.inFork(previousStep);
                            List<Map<String,Object>> createdContexts = new ArrayList<>(5);
                            try {
                                // A branch executes its first step and, if that goes further,
                                // keeps moving along by recursion. afterFork runs on both outcomes
                                // but not when the branch finishes the sequence.
                                if (_executeIndividualNextPossiblyRepeat(nextStep, createdContexts)) {
                                    _moveAlong(nextStep, null, createdContexts);
                                    activators.afterFork(previousStep);
                                } else {
                                    activators.afterFork(previousStep);
                                } // goFurther
                            } catch (FinishException fe) {
                                _runState._state.commit();
                                return null;
                            } // try ... catch (FinishException fe)
                            _runState._state.commit();
                            return nextStep;
                        } // call()
                    }));
                } // for(RunStep nextStep : nextSteps)
                boolean finish = false;
                final ArrayList<RunStep> whatWeRan = new ArrayList<>(forkFutures.size());
                // Branches are awaited in submission order with no timeout; a runtime failure in
                // any branch is rethrown here wrapped in a RuntimeException.
                for(Future<RunStep> anotherThreadContextFuture : forkFutures) {
                    try {
                        whatWeRan.add(anotherThreadContextFuture.get());
                    } catch (ExecutionException | InterruptedException e) {
                        throw new RuntimeException(e);
                    } // try ... catch (ExecutionException | InterruptedException e)
                } // for(Future<RunStep> anotherThreadContextFuture : forkFutures)
                for(RunStep ranStep : whatWeRan) {
                    if (ranStep == null) {
                        finish = true;
                    } else {
                        // A branch step with no next steps is saved here.
                        if(ranStep.getNextSteps().length == 0) ranStep.save();
                        // Each branch's context is merged into this step's context unless it is
                        // the same map; later branches overwrite keys set by earlier ones.
                        if(stepInner.getTransactionContext() != ranStep.getTransactionContext()) {
                            stepInner.getTransactionContext().putAll(ranStep.getTransactionContext());
                        } // if(stepInner.getTransactionContext() != ranStep.getTransactionContext())
                    } // if(ranStep == null) ... else ...
                } // for(RunStep ranStep : whatWeRan)
                if(!whatWeRan.isEmpty()) {
                    _state.commit();
                } // if(!whatWeRan.isEmpty())
                // The finish is raised only after every branch has been awaited and merged.
                if (finish) throw new FinishException();
                return;
            } // if(nextSteps.size() == 1) ... else ...
        } // while true
    } // private void _moveAlong(final RunStep curStep, Map<String,Object> historyData, ...)

    /**
     * Adds the step to all and, for Domains with Walker activators, depth-first creates a step for
     * each immediate next Domain. A new step takes a copy of the base step's context and the base
     * step as its previous step; it becomes the base for its own dependants only when it holds
     * state. For example, with W holding state, X not, and Y after X, both X and Y get W as
     * previous step.
     */
    private void _createDependants(final RunStep curStepIn,
                                   final List<RunStep> all,
                                   RunStep baseStep,
                                   final List<Map<String,Object>> createdContexts) {
        final RunStep curStep = curStepIn;
        all.add(curStep);
        if(curStep._activators.hasActivators(Walker.class)) { // if(curStep._activators.hasActivators(Walker.class))
            Collection<? extends Activator> domains =
                    curStep._activators.getImmediateNext(curStep);

            for(Activator dependentDomain : domains) {
                if(baseStep == null) baseStep = curStep;
                Map<String,Object> context = new HashMap<>(baseStep.getTransactionContext());
                createdContexts.add(context);
                final RunStep newStep = _runState.create(dependentDomain.getItem(), curStep.getSequence(), baseStep, context, null);
                _createDependants(newStep, all,
                                  newStep._activators.doState()?newStep:baseStep,
                                  createdContexts);
            } // for(Activator dependentDomain : domains)
        } // if(curStep._activators.hasActivators(Walker.class))
    } // private void _createDependants(final RunStep curStepIn, final List<RunStep> all, RunStep baseStep, final List<Map<String,Object>> createdContexts)

    private List<RunStep> _createWaitsAndNextSteps(Item[] continuationItems, final RunStep curStepIn, final boolean curStepIsTheNewStepsSequence, Map<String,Object> historyData,
                                                    List<Map<String,Object>> createdContexts)
    {
        // With the flag set, curStepIn is the sequence itself and the new steps go into its
        // status; otherwise they go into the current step's sequence.
        RunSequence curStepSequence = curStepIsTheNewStepsSequence ? (RunSequence)curStepIn : curStepIn.getSequence();
        final RunStep curStep = curStepIn;
        List<RunStep> all = new ArrayList<>(5);
        boolean dupeTheContext = false;
        for(final Item domain : continuationItems) { // for(final Item domain : continuationItems)
            Map<String,Object> context = curStep.getTransactionContext();
            // With dupeTheContext false, each continuation item gets its own copy of the current
            // step's context, recorded in createdContexts.
            if(!dupeTheContext) {
                context = new HashMap<>(context);
                createdContexts.add(context);
            } else {
                dupeTheContext = true;
            }
            // The current step is the previous step of each top-level new step; history data is
            // passed to these, and dependants get none.
            RunStep newStep = _runState.create(domain, curStepSequence, curStep, context, historyData);
            _createDependants(newStep, all, newStep, createdContexts);
        } // for(final Item domain : continuationItems)
        List<RunStep> addedForParallel = null;
        for(final RunStep step : all) {
            // A parallelized step is multiplied up to its Domain's maximum. Pass 0 keeps the
            // original, and each later pass clones it with a fresh copy of the current step's
            // context. The skip check is made against the original, and afterParallel runs for
            // each instance not skipped.
            if(step._activators.doParallelize()) {
                List<RunStep> multiplied = new ArrayList<>(4);
                RunStep multipliable = step;
                long max = multipliable._activators.getParallelMaximum(step);
                for(int i = 0; i < max; i++) {
                    if(multipliable._activators.doSkipFromParallel(step)) continue;
                    if(i > 0) {
                        Map<String,Object> context = new HashMap<>(curStep.getTransactionContext());
                        createdContexts.add(context);
                        multipliable = _runState.create(multipliable.getItem(), multipliable.getSequence(), curStep, context, null);
                        multiplied.add(multipliable);
                    } // if (i > 0)
                    multipliable._activators.afterParallel(multipliable);
                } // for(int i = 0; i < max; i++)
                if(addedForParallel == null) addedForParallel = new ArrayList<>(5);
                addedForParallel.addAll(multiplied);
                // afterParallellize receives the clones with the original last: with a maximum of
                // 3 and no skips that is [clone1, clone2, original].
                multiplied.add(step);
                step._activators.afterParallellize(multiplied);
            } // if(step._activators.doParallelize())
        } // for(final RunStep step : all)
        // Clones are appended only after the loop, because adding to all while iterating it would
        // throw ConcurrentModificationException.
        if(addedForParallel != null) all.addAll(addedForParallel);
        List<RunStep> nexts = new ArrayList<>(5);
        RunStep[] allArr = new RunStep[all.size()];
        allArr = all.toArray(allArr);
        // onNext sees every created step, dependants and parallel clones included.
        curStepIn._activators.onNext(curStepIn, allArr);
        for(RunStep toDecorate : allArr) {
            Domain domain = toDecorate._activators;
            // Steps that neither hold state nor are startable are returned to be executed now.
            // State-holding steps enter the status, get onEnter and are saved. Startable ones
            // enter the status and are also returned, since they must run through a sequence
            // start.
            if (!domain.doState() && !domain.isStartable()) {
                nexts.add(toDecorate);
            } else {
                curStepSequence.addStatus(toDecorate);
                if (domain.isStartable()) {
                    nexts.add(toDecorate); // has to go through sequence start
                } else {
                    domain.onEnter(toDecorate, curStepIn);
                    toDecorate.save();
                } // if(domain.isStartable()) ... else ...
                domain.onState(toDecorate);
            } // if(!domain.doState() && !domain.isStartable()) ... else ...
        } // for(RunStep toDecorate : allArr)
        // The current step is saved only after all its new steps have been created and handled.
        curStepIn.save();
        return nexts;
    } // private List<RunStep> _createWaitsAndNextSteps(Item[] continuationItems, final RunStep curStepIn, ...)

    /**
     * Runs the leave hooks for everything a sequence holds, recursing into nested sequences first.
     * It calls unWait on wait steps, onUnstate on each status step, and onCancel on the sequence
     * last; it does not remove the entries from the status.
     */
    private void _unStateSequence(RunSequence seq) {
        RunStep[] status = seq.getStatus();
        for(RunStep toRemove : status) {
            if(toRemove instanceof RunSequence) {
                _unStateSequence((RunSequence)toRemove);
            }
            if(toRemove instanceof RunWait) {
                ((RunWait)toRemove).unWait();
            }
            if(toRemove instanceof RunWaitSequence) {
                ((RunWaitSequence)toRemove).unWait();
            }
            toRemove._activators.onUnstate(toRemove);
        }
        seq._activators.onCancel(seq);
    }

    /**
     * Takes a step out of its wait. It returns true when the caller should save the step and move
     * along from it, and false when the step stays put. On the way it handles repeats, parallel
     * arrivals, sibling pauses and clearing the status around the step.
     */
    private boolean _stepOutOfWaitPossiblyRepeat(RunStep step, List<Map<String,Object>> createdContexts)
            throws FinishException
    {
        Domain domain = step._activators;
        domain.onProceed(step);

        if(domain.doRepeat()) {
            // The after-check runs first, then the counter is raised and compared with the
            // maximum, then the before-check. With maximum 3 and the counter at 1, passes run at 2
            // and 3; at 4 the comparison fails and the before-check is skipped.
            while (domain.doRepeatCheckAfter(step) && (step.increaseRepeatNumberBy(1) <= domain.getRepeatMaximum(step))
                    && domain.doRepeatCheckBefore(step)) {
                if (!_executeIndividualNext(step, createdContexts)) {
                    step.save();
                    return false;
                } // if(!_executeIndividualNext(step, createdContexts)) // something asynchronous wants to continue
            } // while (domain.doRepeatCheckAfter(step) ...)
        } // if(domain.doRepeat())

        if(domain.doParallelize()) {
            // Per the code's comment, a positive remainder means other parallel instances are
            // still due; this one is saved and waits.
            if (step.increaseParallelCountByGetRemaining(1) > 0) { // means this step is not the last parallel
                step.save();
                return false;
            } // if (step.increaseParallelCountByGetRemaining(1) > 0)
        } // if(domain.doParallelize())
        RunSequence upSeq = step.getSequence();
        // A step with no enclosing sequence skips all status handling and is moved along.
        if (upSeq != null) {
            RunStep[] status = upSeq.getStatus();
            RunStep previousStep = step.getPreviousStep();
            // A leaving sub-sequence is unstated first, then it and all status steps hanging off
            // it leave the status.
            if(step instanceof Sequence) {
                _unStateSequence((RunSequence) step);
                if(step instanceof RunWaitSequence) {
                    ((RunWaitSequence) step).unWait();
                }
            } else if(step instanceof RunWait) {
                ((RunWait)step).unWait();
            }
            upSeq.removeStatus(step);
            _unStateDependants(upSeq, step);
            status = upSeq.getStatus();
            boolean thereAreNoCoDependantsWeKnowIt = false;
            // While a status step that shares this step's previous step is still present, this
            // step only pauses: it is saved and false is returned.
            if(domain.waitCoDependantPausesInsteadOfProceed(step)) {
                for (RunStep wait : status) {
                    if (wait.getPreviousStep().equals(previousStep)) {
                        step.save();
                        return false;
                    }
                } // for (RunStep wait : status)
                thereAreNoCoDependantsWeKnowIt = true;
            } // if(domain.waitCoDependantPausesInsteadOfProceed(step))
            // The steps that share this step's previous step, and their dependants, leave the
            // status. The previous step is then removed and created again from its own previous
            // step, which restores the whole group.
            if(domain.replenishCoDependantPausesUponProceed(step)) {
                if(!thereAreNoCoDependantsWeKnowIt) {
                    List<RunStep> dependants = new ArrayList<>(5);
                    for(RunStep wait : status) {
                        if (wait.getPreviousStep().equals(previousStep)) {
                            dependants.add(wait);
                            _loadDependantsOnReceive(status, wait, dependants);
                        } // if (wait.getPreviousStep().equals(previousStep))
                    } // for (RunStep wait : status)
                    for(RunStep dep : dependants) {
                        if(dep instanceof Sequence) {
                            _unStateSequence((RunSequence) dep);
                            if(dep instanceof RunWaitSequence) {
                                ((RunWaitSequence) dep).unWait();
                            }
                        } else if(dep instanceof RunWait) {
                            ((RunWait)dep).unWait();
                        }
                        upSeq.removeStatus(dep);
                        dep._activators.onUnstate(dep);
                    } // for(RunStep dep : dependants)
                } // if(!thereAreNoCoDependantsWeKnowIt)
                upSeq.removeStatus(previousStep); // it is made anew
                previousStep._activators.onUnstate(previousStep);
                List<RunStep> replenished =
                        _createWaitsAndNextSteps(
                                new Item[]{previousStep.getItem()},
                                previousStep.getPreviousStep(),
                                /*curStepIsTheNewStepsSequence*/previousStep.getPreviousStep().getId().equals(upSeq.getId()), // a start event of an event sub-process comes from the sequence itself
                                null,
                                createdContexts);
                // replenishing is expected to create only steps that are entered into the status
                assert (replenished.isEmpty());
                return true; // this will omit going further from previous step. Actually these two steps will be combined into one.
            } // if(domain.replenishCoDependantPausesUponProceed(step))
            // A step whose previous step is the sequence itself clears every other step in the
            // status, unstating nested sequences and waits.
            if(previousStep.equals(upSeq)) {
                for(RunStep statusStep : status) {
                    if(statusStep instanceof Sequence) {
                        _unStateSequence((RunSequence) statusStep);
                        if(statusStep instanceof RunWaitSequence) {
                            ((RunWaitSequence) statusStep).unWait();
                        }
                    } else if(statusStep instanceof RunWait) {
                        ((RunWait)statusStep).unWait();
                    }
                    upSeq.removeStatus(statusStep);
                    statusStep._activators.onUnstate(statusStep);
                } // for(RunStep statusStep : status)
                return true; // this will omit going further from previous step. Actually these two steps will be combined into one.
            } //  if(previousStep.equals(upSeq))
            List<RunStep> statusList = Arrays.asList(status);
            // When the previous step is still in the status, the chain of previous steps is
            // followed while it stays in the status. That topmost step and every status step
            // depending on it then leave. For example, when boundary wait B on task T proceeds, T
            // and the other waits attached to T are removed.
            if(statusList.contains(previousStep)) {
                RunStep senior;
                RunStep seniorCandidate = previousStep;
                do {
                    senior = seniorCandidate;
                    seniorCandidate = seniorCandidate.getPreviousStep();
                } while(statusList.contains(seniorCandidate));

                List<RunStep> dependants = new ArrayList<>(5);
                _loadDependantsOnReceive(status, senior, dependants);
                for(RunStep dep : dependants) {
                    if(dep instanceof Sequence) {
                        _unStateSequence((RunSequence) dep);
                        if(dep instanceof RunWaitSequence) {
                            ((RunWaitSequence) dep).unWait();
                        }
                    } else if(dep instanceof RunWait) {
                        ((RunWait)dep).unWait();
                    }
                    upSeq.removeStatus(dep);
                    dep._activators.onUnstate(dep);
                } // for(RunStep dep : dependants)
            } // if(statusList.contains(previousStep))
        } // if(upSeq != null)
        return true;
    } // _stepOutOfWaitPossiblyRepeat(RunStep step, List<Map<String,Object>> createdContexts)

    /**
     * Executes a newly reached step, repeating it when its Domain repeats. The before-check gates
     * each pass, the counter is raised before it and the after-check can stop the loop. A maximum
     * of 0 runs nothing and returns true; a pass that returns false stops the loop and is the
     * result.
     */
    private boolean _executeIndividualNextPossiblyRepeat(final RunStep step,
                                                         final List<Map<String,Object>> createdContexts)
            throws FinishException
    {
        boolean proceededInsideNext = true;
        Domain domain = step._activators;
        if(domain.doRepeat()) {
            long max = domain.getRepeatMaximum(step);

            domain.beforeRepetitions(step);
            for(int ri = 0; ri < max; ri++) {
                if (!domain.doRepeatCheckBefore(step)) break;
                step.increaseRepeatNumberBy(1);
                if (!_executeIndividualNext(step, createdContexts)) {
                    proceededInsideNext = false;
                    break;
                }
                if (!domain.doRepeatCheckAfter(step)) break;
            } // for(int ri = 0; ri < max; ri++)
            domain.afterRepetitions(step);
        } else {
            proceededInsideNext =  _executeIndividualNext(step, createdContexts);
        }
        // A sub-sequence that completed inside is removed from its parent's status with its
        // dependants; onProceed runs for it whether or not it completed.
        if(step instanceof RunSequence) {
            if(proceededInsideNext) {
                RunSequence upSeq = step.getSequence();
                if(upSeq != null) {
                    upSeq.removeStatus(step);
                    _unStateDependants(upSeq, step);
                } // if(upSeq != null)
            } // if(proceededInsideNext)
            step._activators.onProceed(step);
        } // if(step instanceof RunSequence)
        return proceededInsideNext;
    } // _executeIndividualNextPossiblyRepeat(final RunStep step)

    /**
     *
     * @param step
     * @return false if "something asynchronious is wanting to continue", i.e. fork or sub-sequence has taken "out of scheduler line"
     * @throws FinishException
     */
    private boolean _executeIndividualNext(final RunStep step,
                                           final List<Map<String,Object>> createdContexts)
            throws FinishException
    {
        // Calls onLeave on the previous step and onEnter on this one before the terminate check,
        // so both hooks run even for a step that ends the run.
        RunStep previousStep = step.getPreviousStep();
        previousStep._activators.onLeave(previousStep, step);
        step._activators.onEnter(step, previousStep);
        if(step._activators.doTerminate(step)) throw new FinishException();

        // A sub-sequence step is started at its default begins in this thread and is followed only
        // once it has finished; its parent sequence must be non-null.
        if(step instanceof RunSequence) {
            RunSequence seq = (RunSequence) step;
            ArrayList<Activator> begins = new ArrayList<Activator>(step._activators.getDefaultBegin());
            RunStep[] waits = _startAndRunSequenceInternal(seq, begins, createdContexts);
            if(!(waits.length == 0)) /*... is waiting of some kind*/ return false;
            if(!Arrays.asList(seq.getSequence().getStatus()).contains(seq)) return false; // interrupted from inside by a boundary event
        }
        // Visiting and emitting run only for steps that get this far.
        _visitAndEmit(step, createdContexts);

        // Only the last arriving parallel instance continues; the others return false and end
        // their paths.
        if(step._activators.doParallelize()) {
            if (step.increaseParallelCountByGetRemaining(1) > 0) { // means this step is not the last parallel
                return false;
            } // if (step.increaseParallelCountByGetRemaining(1) > 0)
        } // if(step._activators.doParallelize())
        return true;
    } // _executeIndividualNext(final RunStep step)

    private void _visitAndEmit(final RunStep step,
                               final List<Map<String,Object>> createdContexts)
            throws FinishException
    {
        // Visits the step and then sends its emits. Waits in this step's sequence or one enclosing
        // it are proceeded inline. Waits elsewhere are proceeded on the cached executor. Emitted
        // starts become new sequences on the parallel executor. The outcome is stored under "emit"
        // in the step's context as {"started", "proceeded"} flags.
        Domain domain = step._activators;
        domain.onVisit(step);
        if(domain.doTerminate(step)) throw new FinishException();

        boolean emitProceeded = false;
        boolean emitStarted = false;
        final Iterable<Step> proceeds = domain.doEmit(step);
        final Collection<? extends Activator> starts = domain.doEmitToStart(step);
        if((proceeds != null) || (starts != null)) {
            domain.beforeEmit(step);
            if(proceeds != null) { // if(proceeds != null)
                ArrayList<Future<Boolean>> proceedableCachedRunners = null;
                for(Step waitToProceedWait : proceeds) {
                    final RunStep waitToProceed = (RunStep) waitToProceedWait;
                    if(waitToProceed == null) continue;
                    // Waits that have already been left are skipped.
                    if(waitToProceed.getLeaveTime() != null) continue;
                    Sequence proceedSequence = waitToProceed.getSequence();
                    boolean enclosing = false; // the wait is in this step's sequence or in one that it runs inside, which this thread holds
                    // Walks from this step's sequence outward, comparing ids. For a step in S2
                    // nested in S1 and a wait in S1, the match comes on the second pass.
                    for(Sequence upper = step.getSequence(); upper != null && !enclosing; upper = upper.getSequence()) {
                        enclosing = upper.getId().equals(proceedSequence.getId());
                    } // for(Sequence upper = step.getSequence(); ...)
                    // This thread already holds the lock of each enclosing sequence, so such a
                    // wait is proceeded directly; emitProceeded is set only if the wait actually
                    // stepped out.
                    if(enclosing) { // same sequence: proceed in this thread
                        domain.onEmit(step, waitToProceed);
                        if (_stepOutOfWaitPossiblyRepeat(waitToProceed, createdContexts)) {
                            waitToProceed.save();
                            _moveAlong(waitToProceed, null, createdContexts);
                            emitProceeded = true;
                        } // if (_stepOutOfWaitPossiblyRepeat(waitToProceed, createdContexts))
                    } else { // other sequence: proceed in the cached executor
                        if (proceedableCachedRunners == null) proceedableCachedRunners = new ArrayList<>(4);
                        Future<Boolean> fut = _cachedExecutor.submit(new Callable<Boolean>() {
                            @Override public Boolean call() {
                                List<Map<String,Object>> createdContexts = new ArrayList<>(5);
                                // The worker proceeds the wait only if it is still in its
                                // sequence's status by id; otherwise it commits and returns null,
                                // which counts as not proceeded.
                                for (Step stat : proceedSequence.getStatus()) {
                                    if (stat.getId().equals(waitToProceed.getId())) {
                                        domain.onEmit(step, waitToProceed);
                                        _proceedInternal(waitToProceed, null, createdContexts);
                                        _runState._state.commit();
                                        return true;
                                    } // if (stat.getId().equals(waitToProceed.getId()))
                                } // for(Step stat : proceedSequence.getStatus())
                                _runState._state.commit();
                                return null;
                            } // call()
                        });
                        proceedableCachedRunners.add(fut);
                    } // if(proceedSequence.getId().equals(step.getSequence().getId())) ... else
                } // for(Step waitToProceedWait : proceeds)
                if(proceedableCachedRunners != null) {
                    // This thread's state is committed before it blocks on the workers.
                    if(!proceedableCachedRunners.isEmpty()) _state.commit();
                    for (Future<Boolean> ranFuture : proceedableCachedRunners) {
                        try {
                            // Each worker gets up to a minute; a timeout is ignored and leaves
                            // emitProceeded unchanged.
                            Boolean ran = ranFuture.get(1, TimeUnit.MINUTES);
                            if(ran != null) {
                                if(ran) emitProceeded = true;
                            }
                        } catch (ExecutionException | InterruptedException e) {
                            throw new RuntimeException(e);
                        } catch (TimeoutException e1) {
                            //Ignore
                        }
                    } // for(Future<Boolean> ranFuture : proceedableCachedRunners)
                } // if(proceedableCachedRunners != null)
            } // if(proceeds != null)

            if((starts != null) && !starts.isEmpty()) {
                ArrayList<Future<RunSequence>> startableParallelRunners = new ArrayList<>(4);
                for (final Activator invokedStart : starts) {
                    Domain invokedActivator = this.getDomain(invokedStart.getItem());

                    // A startable Domain starts a new sequence of its own item at its default
                    // begins. Any other activator starts a new sequence of its definition at that
                    // one activator. Either way the sequence has no parent and the emitting step
                    // as previous step.
                    if (invokedActivator.isStartable()) {
                        startableParallelRunners.add(_parallelExecutor.submit(new Callable<RunSequence>() {
                            @Override public RunSequence call() {
                                Map<String,Object> context = new HashMap<>(step.getTransactionContext());
                                List<Map<String,Object>> createdContexts = new ArrayList<>(5);
                                createdContexts.add(context);
                                RunSequence seq = (RunSequence) _runState.create(invokedActivator.getItem(), null, step, context, null);

                                ArrayList<Activator> begins = new ArrayList<Activator>(invokedActivator.getDefaultBegin());
                                _startAndRunSequenceInternal(seq, begins, createdContexts);
                                seq.save();
                                _runState._state.commit();
                                return seq;
                            } // call
                        }));
                    } else { // if (invokedActivator.isStartable())
                        startableParallelRunners.add(_parallelExecutor.submit(new Callable<RunSequence>() {
                            @Override public RunSequence call() {
                                Map<String,Object> context = new HashMap<>(step.getTransactionContext());
                                List<Map<String,Object>> createdContexts = new ArrayList<>(5);
                                createdContexts.add(context);
                                RunSequence seq = (RunSequence)_runState.create(invokedActivator.getSequenceDefinition().getItem(), null, step, context, null);

                                _startAndRunSequenceInternal(seq, new ArrayList<Activator>(Collections.singletonList(invokedStart)), createdContexts);
                                seq.save();
                                _runState._state.commit();
                                return seq;
                            } // call
                        }));
                    } // if (invokedActivator.isStartable()) ... else
                } // for(Activator invokedStart : starts)
                if(!startableParallelRunners.isEmpty()) _state.commit();
                for(Future<RunSequence> startedSeqFuture : startableParallelRunners) {
                    try {
                        // A start that finishes within a minute sets emitStarted; one that times
                        // out is left running and not counted.
                        startedSeqFuture.get(1, TimeUnit.MINUTES);
                        emitStarted = true;
                    } catch (ExecutionException | InterruptedException e) {
                        throw new RuntimeException(e);
                    } catch (TimeoutException e1) {
                        //Ignore;
                    } // try ... catch (ExecutionException | InterruptedException e)
                } // for(Future<RunSequence> startedSeqFuture : startableParallelRunners)
            } // if((starts != null) && !(starts.isEmpty()))
            Map<String,Object> emitted = new HashMap<>(4);
            emitted.put("started", emitStarted);
            emitted.put("proceeded", emitProceeded);
            step.getTransactionContext().put("emit", emitted);
        } // if((proceeds != null) || (starts != null))
    } // private void _visitAndEmit(final RunStep step)

    /**
     * Appends whose and then, depth-first, every status step whose previous step equals it, so the
     * result starts with whose followed by everything hanging off it directly or indirectly.
     */
    private void _loadDependantsOnReceive(RunStep[] status, final RunStep whose, final List<RunStep> result) {
        result.add(whose);
        for(final RunStep wait : status) {
            RunStep previous = wait.getPreviousStep();
            if(previous != null) { // if(previous != null)
                if (previous.equals(whose)) {
                    _loadDependantsOnReceive(status, wait, result);
                } // if (previous.equals(whose))
            } // if(previous != null)
        } // for(final RunStep wait : status)
    } // private void _loadDependantsOnReceive(RunStep[] status, final RunStep whose, final List<RunStep> result)

    // the steps waiting on the given one that has left the status, such as its boundary events, leave with it
    private void _unStateDependants(RunSequence upSeq, RunStep whose) {
        // Skips the first entry, which is whose itself; only the dependants are unwaited, removed
        // from the status and unstated.
        List<RunStep> dependants = new ArrayList<>(5);
        _loadDependantsOnReceive(upSeq.getStatus(), whose, dependants);
        for(RunStep dep : dependants.subList(1, dependants.size())) {
            if(dep instanceof RunWait) {
                ((RunWait)dep).unWait();
            }
            upSeq.removeStatus(dep);
            dep._activators.onUnstate(dep);
        } // for(RunStep dep : dependants.subList(1, dependants.size()))
    } // private void _unStateDependants(RunSequence upSeq, RunStep whose)

    // the starts of the event sub-processes wait as long as their sequence runs: when only they are left, it has ended
    private RunStep[] _unStateEventSubprocessStartsWhenAlone(RunSequence seq) {
        // An empty list passed to getWaitsUponBegin yields the sequence's start waits. If those
        // and their dependants make up the whole status, all are removed and the now-current
        // status is returned. With status [start S, task T], T is not covered and the status is
        // returned unchanged; an empty status is returned as it is.
        RunStep[] status = seq.getStatus();
        List<? extends Activator> starts = seq._activators.getWaitsUponBegin(Collections.emptyList());
        List<RunStep> startsAndTheirWaits = new ArrayList<>(5);
        for(RunStep step : status) {
            for(Activator start : starts) {
                if(start.getItem().equals(step.getItem())) {
                    _loadDependantsOnReceive(status, step, startsAndTheirWaits);
                }
            } // for(Activator start : starts)
        } // for(RunStep step : status)
        if(!startsAndTheirWaits.containsAll(Arrays.asList(status))) return status; // something else is still going on
        for(RunStep step : status) {
            if(step instanceof RunWait) {
                ((RunWait)step).unWait();
            }
            seq.removeStatus(step);
            step._activators.onUnstate(step);
        } // for(RunStep step : status)
        return seq.getStatus();
    } // private RunStep[] _unStateEventSubprocessStartsWhenAlone(RunSequence seq)

    @Override
    public Iterable<Wait> getWaits(final String category,
                                   final String handler,
                                   final Object minSorter, final Object maxSorter,
                                   final String[] anyOfTags,
                                   final Boolean ascending, Map<String,Object> transactionContext) {
        // A null transaction context is replaced by a fresh map, so the run-state service always
        // gets one; this service is passed along too.
        return _runState.getWaits(this,category, handler, minSorter, maxSorter, anyOfTags, ascending, transactionContext == null ? new HashMap(3) : transactionContext);
    }


    @Override
    public Wait[] getWaits(final String category,
                           final String handler,
                           final Object minSorter, final Object maxSorter,
                           final String[] anyOfTags,
                           final Boolean ascending, final int offset, final int limit, Map<String,Object> transactionContext) {
        // Paged form of the query: offset and limit pass straight through.
        return _runState.getWaits(this,category, handler, minSorter, maxSorter, anyOfTags, ascending, offset, limit, transactionContext == null ? new HashMap(3) : transactionContext);
    }

    @Override
    public Iterable<Sequence> getSequences(final String definitionCode,
                                           final Instant minStartTime,
                                           final Instant maxStartTime,
                                           final Instant minFinishTime,
                                           final Instant maxFinishTime,
                                           final Object dataSearch,
                                           final boolean excludeFinished,
                                           final boolean excludeCurrent,
                                           final boolean sortByFinishTime,
                                           final Boolean ascending, Map<String,Object> transactionContext) {
        // Sequence query with the same null-context handling; the filters pass through unchanged.
        return _runState.getSequences(this, definitionCode, minStartTime, maxStartTime, minFinishTime, maxFinishTime, dataSearch, excludeFinished, excludeCurrent, sortByFinishTime, ascending, transactionContext == null ? new HashMap(3) : transactionContext);
    }


    @Override
    public Sequence[] getSequences(final String definitionCode,
                                   final Instant minStartTime,
                                   final Instant maxStartTime,
                                   final Instant minFinishTime,
                                   final Instant maxFinishTime,
                                   final Object dataSearch,
                                   final boolean excludeFinished,
                                   final boolean excludeCurrent,
                                   final boolean sortByFinishTime,
                                   final Boolean ascending, final int offset, final int limit, Map<String,Object> transactionContext) {
        // Paged form of the sequence query.
        return _runState.getSequences(this,definitionCode, minStartTime, maxStartTime, minFinishTime, maxFinishTime, dataSearch, excludeFinished, excludeCurrent, sortByFinishTime, ascending, offset, limit, transactionContext == null ? new HashMap(3) : transactionContext);
    }

    @Override
    public Iterable<Step> getSteps(final Sequence sequence,
                                   final String modelCode,
                                   final Item item,
                                   final Instant minStepTime, final Instant maxStepTime,
                                   final Instant minLeaveTime, final Instant maxLeaveTime,
                                   final Object dataSearch, final boolean excludeFinished,
                                   final boolean excludeCurrent, final boolean sortByLeaveTime,
                                   final boolean ascending, Map<String,Object> transactionContext) {
        // Step query with the same null-context handling; the filters pass through unchanged.
        return _runState.getSteps(this, sequence, modelCode, item, minStepTime, maxStepTime, minLeaveTime, maxLeaveTime, dataSearch, excludeFinished, excludeCurrent, sortByLeaveTime, ascending, transactionContext == null ? new HashMap(3) : transactionContext);
    }

    @Override
    public Step[] getSteps(final Sequence sequence,
                           final String modelCode,
                           final Item item,
                           final Instant minStepTime, final Instant maxStepTime,
                           final Instant minLeaveTime, final Instant maxLeaveTime,
                           final Object dataSearch, final boolean excludeFinished,
                           final boolean excludeCurrent, final boolean sortByLeaveTime,
                           final boolean ascending, final int offset, final int limit, Map<String,Object> transactionContext) {
        // Paged form of the step query.
        return _runState.getSteps(this, sequence, modelCode, item, minStepTime, maxStepTime, minLeaveTime, maxLeaveTime, dataSearch, excludeFinished, excludeCurrent, sortByLeaveTime, ascending, offset, limit, transactionContext == null ? new HashMap<>(3) : transactionContext);
    }


    /**
     * Checked marker thrown when a step terminates the run; it unwinds to the sequence start, the
     * proceed loop or the fork branch that catches it.
     */
    @SuppressWarnings("serial") private class FinishException extends Exception {}
} // class DefaultRunService
