/*
 * Creates run steps and hands out per-transaction views of them, backed by weakly held caches over
 * the state store. create builds a new step's state, links it to its predecessor and registers it
 * in both caches. get looks a step up in the cache for the given context map, then in the shared
 * id cache, where a hit is copied into the caller's context, and finally in the state store. The
 * query methods pass their filters to StateService and resolve each returned state through get
 * with that state preloaded, lazily as an Iterable or eagerly as an array page.
 */
package com.lorronor.dela.service.run;

import com.lorronor.dela.RunService;
import com.lorronor.dela.StateService;
import com.lorronor.dela.StateService.ParallelState;
import com.lorronor.dela.StateService.SequenceState;
import com.lorronor.dela.StateService.StepState;
import com.lorronor.dela.StateService.WaitState;
import com.lorronor.dela.activator.Starter;
import com.lorronor.dela.activator.Waiter;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.model.Model;
import com.lorronor.dela.run.Sequence;
import com.lorronor.dela.run.Step;
import com.lorronor.dela.run.Wait;

import java.lang.ref.WeakReference;
import java.time.Instant;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.map.AbstractReferenceMap.ReferenceStrength;
import org.apache.commons.collections4.map.ReferenceIdentityMap;

public class RunStateService {


    // by the very context map of a transaction: another one with equal contents, or this one changed, is not the same
    private final Map<Map<String,Object>, WeakHashMap<String, WeakReference<RunStep>>> _complexCache = new ReferenceIdentityMap<>(ReferenceStrength.WEAK, ReferenceStrength.HARD);
    /**
     * Holds one instance per step id, whatever context it was first built in; get copies from it
     * into other contexts. Values are weak references, so a step nobody holds can be collected and
     * is then rebuilt from the store.
     */
    private final WeakHashMap<String, WeakReference<RunStep>> _simpleCache = new WeakHashMap<>();
    /**
     * Models by definition code, also weakly referenced and fetched again once cleared.
     */
    private final WeakHashMap<String, WeakReference<Model>> _modelCache = new WeakHashMap<>();

    final DefaultRunService _runService;
    final StateService _state;

    public RunStateService(DefaultRunService runService) {
        _runService = runService;
        _state = runService.getStateService();
    }

    /**
     * Runs under the lock of get, its only caller here. Returns null when the model service has no
     * model for defCode; otherwise it returns model.getItem(itemId).
     */
    private Item _getItem(String defCode, String itemId) {
        WeakReference<Model> ref = _modelCache.get(defCode);
        Model model;
        if (ref != null) {
            model = ref.get();
        } else {
            model = null;
        }
        if (model == null) {
            model = _runService.getModelService().get(defCode);
            if (model == null) {
                return null;
            }
            _modelCache.put(model.getCode(), new WeakReference<>(model));
        }

        return model.getItem(itemId);
    }

    /**
     * Builds a step after prev, or a root step when prev is null, for item, with a random UUID as
     * id. Non-null historyData starts a new leap; null continues prev's leap.
     */
    public RunStep create(Item item, RunSequence seq, RunStep prev, Map<String, Object> tranContext, Map<String, Object> historyData) {
        // A root step always gets history data, so it always starts its own leap below.
        if (prev == null && historyData == null) {
            historyData = Collections.EMPTY_MAP;
        }
        Domain activators = _runService.getDomain(item);
        String id = UUID.randomUUID().toString();
        Instant now = Instant.now();
        String defCode = item.getModel().getCode();
        String itemId = item.getId();
        // With no enclosing sequence, the step's own id serves as its sequence id.
        String seqId = seq == null ? id : seq.getId();
        Long parNum = null;
        ParallelState[] parState = null;
        String prevId;
        String[] forkIds;
        if (prev == null) {
            prevId = null;
            forkIds = new String[0];
        } else {
            prevId = prev.getId();
            // Counts prev's existing next steps for the same item, starting at 1 for the new one,
            // and reuses the parallel state of the last such peer. Example: two peers give parNum
            // 3, and their shared state's total grows by one.
            if (activators.doParallelize()) {
                long countParallels = 1;
                for (RunStep peer : prev.getNextSteps()) {
                    if (item.equals(peer.getItem())) {
                        countParallels++;
                        parState = peer._parallelState;
                    }
                }
                parNum = countParallels;
            }
            if (parNum != null) {
                // The first parallel instance opens a new parallel group with a random id.
                if (parState == null) {
                    parState = new ParallelState[] {new RunParallelState(UUID.randomUUID().toString())};
                }
                parState[0].increaseTotalBy(1L);
            }
            forkIds = prev.getForkIds();
            // Fork ids are inherited from prev. When prev forks, its own id is appended, so [f1]
            // becomes [f1, prevId].
            if (prev._activators.doFork()) {
                String[] forkIdsNew = new String[forkIds.length + 1];
                System.arraycopy(forkIds, 0, forkIdsNew, 0, forkIds.length);
                forkIdsNew[forkIds.length] = prev.getId();
                forkIds = forkIdsNew;
            }
        }

        SequenceState seqState;
        // Only startable items get sequence state: an empty status list, a concurrent data map and
        // no finish time. RunSequence.save later swaps this in-memory object through
        // createSequence.
        if (activators.isStartable()) {
            seqState = new RunSequenceState(id, defCode, now, new String[0], new ConcurrentHashMap<>(), null);
        } else {
            seqState = null;
        }

        // An explicit context wins; otherwise the step inherits prev's context.
        Map<String, Object> context = prev != null && tranContext == null ? prev.getTransactionContext() : tranContext;
        String leapId;
        // Example: root R gets leap R. A child C of R created with history data gets leap R
        // through prev's id. Its own child created without history data keeps C's leap, R.
        if (historyData != null) {
            leapId = prev == null ? id : prev.getId();
        } else {
            leapId = prev.getLeapId();
        }

        // History data is stored on the new step only for a root; for other steps, non-null
        // history data goes onto prev below. The parallel id and number stay null unless the item
        // parallelizes.
        StepState[] stepState = new StepState[] {
                new RunStepState(id, seqId, prevId, leapId,
                        parState == null ? null : parState[0] == null ? null : parState[0].getId(),
                        parNum, forkIds, defCode, itemId,
                        now,  new String[0], null, prev == null ? historyData : null)
        };

        // Closes prev: records its leave time and links the new id as its next step.
        if (prev != null) {
            if (historyData != null) {
                prev.setLeaveTimeAndHistoryDataAddNextStepIds(now, historyData, id);
            } else {
                prev.setLeaveTimeAndAddNextStepIds(now, id);
            }
        }
        RunStep ret;
        // The domain picks the class. A stateful waiter gives RunWait, or RunWaitSequence when
        // also startable; otherwise a startable item gives RunSequence and anything else a plain
        // RunStep.
        if (activators.hasActivators(Waiter.class) && activators.doState()) {
            if (seqState != null) {
                ret =  new RunWaitSequence(this, id, activators, context, stepState, parState, seqState);
            } else {
                ret = new RunWait(this, id, activators, context, stepState, parState);
            }
        } else if (seqState != null) {
            ret = new RunSequence(this, id, activators, context, stepState, parState, seqState);
        } else {
            ret = new RunStep(this, id, activators, context, stepState, parState);
        }
        WeakReference<RunStep> ref = new WeakReference(ret);
        // With both caches registered, a later get with this same context map returns this very
        // instance, and other contexts receive copies of it.
        synchronized (this) {
            _simpleCache.put(id, ref);
            WeakHashMap<String, WeakReference<RunStep>> contextMap = _complexCache.get(context);
            if (contextMap == null) {
                contextMap = new WeakHashMap<>();
                _complexCache.put(context, contextMap);
            }
            contextMap.put(id, ref);
        }
        return ret;
    }

    /**
     * Re-resolves an existing step for another context.
     */
    RunStep get(RunStep step, Map<String, Object> context) {
        return get(step.getId(), context, (StepState)null, (SequenceState)null, (WaitState)null);
    }

    RunStep get(String id, Map<String, Object> context) {
        return get(id, context, (StepState)null, (SequenceState)null, (WaitState)null);
    }

    /**
     * Locks the service, which also guards the cache writes in create. Lookup order: the cache for
     * this exact context map, then the shared id cache, then the state store. Returns null when no
     * step state exists for id or its model or item cannot be found. R is cast unchecked, so the
     * caller must expect the kind of step stored for id.
     */
    synchronized <R extends RunStep> R get(String id, Map<String, Object> context, StepState stepStateReady, SequenceState seqStateReady, WaitState waitStateReady) {
        RunStep ret;
        WeakHashMap<String, WeakReference<RunStep>> complexWeakMap = _complexCache.get(context);
        // On the first lookup for this context map, an empty per-context map is registered so the
        // branches below can fill it.
        if (complexWeakMap == null) {
            complexWeakMap = new WeakHashMap(5);
            _complexCache.put(context, complexWeakMap);
            ret = null;
        } else {
            WeakReference<RunStep> ref = complexWeakMap.get(id);
            if (ref != null) {
                ret = ref.get();
            } else {
                ret = null;
            }
        }
        if (ret == null) {
            WeakReference<RunStep> ref = _simpleCache.get(id);
            if (ref != null) {
                ret = ref.get();
            } else {
                ret = null;
            }
            if (ret != null) {
                // RunWaitSequence is tested first because it is both a Wait and a Sequence. The
                // copying constructors keep the state objects and change only the context. The
                // copy goes into this context's cache alone, so the shared cache keeps the
                // original.
                if (ret instanceof Wait) {
                    if (ret instanceof Sequence) {
                        ret = new RunWaitSequence(((RunWaitSequence)ret), context);
                    } else {
                        ret = new RunWait(((RunWait)ret), context);
                    }
                } else if (ret instanceof Sequence) {
                    ret = new RunSequence(((RunSequence)ret), context);
                } else {
                    ret = new RunStep(ret, context);
                }
                ref = new WeakReference(ret);
                complexWeakMap.put(ret.getId(), ref);
            } else {

                // A state handed in by a query method saves a reload; otherwise the step state is
                // loaded by id.
                if (stepStateReady == null) {
                    stepStateReady = _runService.getStateService().loadStep(id);
                }
                if (stepStateReady == null) {
                    return null;
                }
                Item item = _getItem(stepStateReady.getDefinitionCode(), stepStateReady.getItemId());
                if (item == null) {
                    return null;
                }
                Domain activators = _runService.getDomain(item);
                Waiter w = item.getActivator(Waiter.class);
                Starter s = item.getActivator(Starter.class);
                // Here the item's activators decide: a Waiter with doState makes a wait, and a
                // Starter makes it a sequence. Parallel state is passed as null.
                if ( w != null && w.doState()) {
                    if (s != null) {
                        ret = new RunWaitSequence(this, id, activators, context, new StepState[] {stepStateReady}, null, seqStateReady, waitStateReady);
                    } else {
                        ret = new RunWait(this, id, activators, context, new StepState[] {stepStateReady}, null, waitStateReady);
                    }
                } else {
                    if (s != null) {
                        ret = new RunSequence(this, id, activators, context, new StepState[] {stepStateReady}, null, seqStateReady);
                    } else {
                        ret = new RunStep(this, id, activators, context, new StepState[] {stepStateReady}, null);
                    }
                }
                ref = new WeakReference(ret);
                complexWeakMap.put(ret.getId(), ref);
                // A freshly loaded step becomes the shared original for later copies into other
                // contexts.
                _simpleCache.put(ret.getId(), ref);
            }
        }
        return (R)ret;
    }

    /**
     * Lazy: each iterator() call runs a new store query, and each element is resolved through get
     * with its WaitState preloaded. An element is null when get cannot build the step.
     */
    public Iterable<Wait> getWaits(RunService engine, String category, String handler,
                                                     Object minSorter, Object maxSorter, String[] anyOfTags, Boolean ascending, Map<String, Object> context) {
        return new Iterable<Wait>() {

            @Override
            public Iterator<Wait> iterator() {
                return new Iterator<Wait>() {
                    Iterator<WaitState> i = engine.getStateService().getWaits(
                            category, handler, minSorter, maxSorter, anyOfTags, ascending).iterator();

                    @Override
                    public boolean hasNext() {
                        return i.hasNext();
                    }

                    @Override
                    public Wait next() {
                        WaitState ws = i.next();
                        return get(ws.getId(), context, null, null, ws);
                    }
                };
            }
        };
    }

    /**
     * Eager page: offset and limit go to the store, and results are resolved in store order.
     */
    public Wait[] getWaits(RunService engine, String category, String handler,
                           Object minSorter, Object maxSorter, String[] anyOfTags, Boolean ascending, int offset, int limit, Map<String, Object> context) {
        WaitState[] tmp = engine.getStateService().getWaits(
                category, handler, minSorter, maxSorter, anyOfTags, ascending, offset, limit);
        Wait[] ret = new Wait[tmp.length];
        for (int i=0; i<tmp.length; i++) {
            ret[i] = get(tmp[i].getId(), context, null, null, tmp[i]);
        }
        return ret;
    }

    /**
     * Lazy like getWaits; passing each SequenceState to get spares RunSequence a reload.
     */
    public Iterable<Sequence> getSequences(RunService engine, String definitionCode,
                                                             Instant minStartTime, Instant maxStartTime, Instant minFinishTime, Instant maxFinishTime,
                                                             Object dataSearch, boolean excludeFinished, boolean excludeCurrent,
                                                             boolean sortByFinishTime, Boolean ascending, Map<String, Object> transactionContext) {
        return new Iterable<Sequence> () {
            @Override
            public Iterator<Sequence> iterator() {
                return new Iterator<Sequence>() {
                    Iterator<SequenceState> i = engine.getStateService().getSequences(definitionCode, minStartTime, maxStartTime,
                            minFinishTime, maxFinishTime, dataSearch, excludeFinished, excludeCurrent, sortByFinishTime, ascending)
                            .iterator();
                    @Override
                    public boolean hasNext() {
                        return i.hasNext();
                    }

                    @Override
                    public RunSequence next() {
                        SequenceState s = i.next();
                        return get(s.getId(), transactionContext, null, s, null);
                    }
                };
            }
        };
    }

    /**
     * Eager page of sequences; the generic result of get is taken as RunSequence.
     */
    public Sequence[] getSequences(RunService engine, String definitionCode,
                                   Instant minStartTime, Instant maxStartTime, Instant minFinishTime, Instant maxFinishTime,
                                   Object dataSearch, boolean excludeFinished, boolean excludeCurrent,
                                   boolean sortByFinishTime, Boolean ascending, int offset, int limit, Map<String, Object> transactionContext) {
        SequenceState[] tmp = engine.getStateService().getSequences(definitionCode, minStartTime, maxStartTime,
                minFinishTime, maxFinishTime, dataSearch, excludeFinished, excludeCurrent, sortByFinishTime, ascending, offset, limit);
        RunSequence[] ret = new RunSequence[tmp.length];
        for (int i=0; i<tmp.length; i++) {
            ret[i] = get(tmp[i].getId(), transactionContext, null, tmp[i], null);
        }
        return ret;
    }

    /**
     * Lazy step query; a null sequence or item goes to the store as a null id, and each StepState
     * is preloaded into get.
     */
    public Iterable<Step> getSteps(RunService engine, Sequence sequence, String modelCode,
                                                         Item item, Instant minStepTime, Instant maxStepTime, Instant minLeaveTime, Instant maxLeaveTime,
                                                         Object dataSearch, boolean excludeFinished, boolean excludeCurrent,
                                                         boolean sortByLeaveTime, boolean ascending, Map<String, Object> transactionContext) {
        return new Iterable<Step> () {
            @Override
            public Iterator<Step> iterator() {
                return new Iterator<Step>() {
                    Iterator<StepState> i = engine.getStateService().getSteps(sequence == null ? null : sequence.getId(),
                            modelCode, item == null ? null : item.getId(), minStepTime, maxStepTime, minLeaveTime, maxLeaveTime,
                            dataSearch, excludeFinished, excludeCurrent, sortByLeaveTime, ascending)
                            .iterator();
                    @Override
                    public boolean hasNext() {
                        return i.hasNext();
                    }

                    @Override
                    public RunStep next() {
                        StepState s = i.next();
                        return get(s.getId(), transactionContext, s, null, null);
                    }
                };
            }
        };
    }

    /**
     * Eager page of steps with the same filters, resolved in store order.
     */
    public Step[] getSteps(RunService engine, Sequence sequence, String modelCode,
                           Item item, Instant minStepTime, Instant maxStepTime, Instant minLeaveTime, Instant maxLeaveTime,
                           Object dataSearch, boolean excludeFinished, boolean excludeCurrent,
                           boolean sortByLeaveTime, boolean ascending, int offset, int limit, Map<String, Object> transactionContext) {
        StepState[] tmp = engine.getStateService().getSteps(sequence == null ? null : sequence.getId(),
                modelCode, item == null ? null : item.getId(), minStepTime, maxStepTime, minLeaveTime, maxLeaveTime,
                dataSearch, excludeFinished, excludeCurrent, sortByLeaveTime, ascending, offset, limit);
        RunStep[] ret = new RunStep[tmp.length];
        for (int i=0; i<tmp.length; i++) {
            ret[i] = get(tmp[i].getId(), transactionContext, tmp[i], null, null);
        }
        return ret;
    }

}
