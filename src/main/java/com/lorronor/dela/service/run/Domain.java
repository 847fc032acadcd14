/*
 * Merges all activators of one item, or of one model when no item is given, into a single object
 * that implements every activator role. Each role method calls the public method of the same name,
 * by reflection, on the item's or model's activators of that role. It then folds the per-activator
 * results by a fixed rule: the first non-null value, true if any activator says true, false if any
 * says false, the largest number, or all values concatenated. Some results of methods without
 * arguments are kept in _noStepResultsCache for the life of the Domain, so later changes to the
 * activators do not reach them.
 */
package com.lorronor.dela.service.run;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.activator.Deployer;
import com.lorronor.dela.activator.Emitter;
import com.lorronor.dela.activator.Forker;
import com.lorronor.dela.activator.Joiner;
import com.lorronor.dela.activator.Parallelizer;
import com.lorronor.dela.activator.Pauser;
import com.lorronor.dela.activator.Repeater;
import com.lorronor.dela.activator.Starter;
import com.lorronor.dela.activator.Stater;
import com.lorronor.dela.activator.Waiter;
import com.lorronor.dela.activator.Walker;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.model.Model;
import com.lorronor.dela.run.Step;
import com.lorronor.dela.run.Wait;
import com.zenlanex.utilities.MultiIterable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;

public class Domain implements Deployer, Emitter, Waiter, Walker, Parallelizer, Repeater, Starter, Stater, Pauser, Forker, Joiner {

    final Item _item;
    final Model _model;
    /**
     * A copy of the activator list taken at construction, which _loadActivators indexes.
     */
    private final List<Activator> _activators = new ArrayList<>();
    /**
     * Maps each superclass and interface of an activator's class to the activators that have it,
     * in list order and without duplicates.
     */
    private final Map<Class<? extends Activator>, List<Activator>> _actCache = new HashMap<>();
    /**
     * Keyed by method name; each cached method decides for itself which results it stores.
     */
    private final transient Map<String, Object> _noStepResultsCache = new HashMap<>();

    /**
     * Takes an Item, or else casts to Model, so any other type fails with ClassCastException; for
     * an item, _model is the item's own model.
     */
    Domain(Object itemOrModel) {
        if (itemOrModel instanceof Item) {
            _item = (Item) itemOrModel;
            _model = _item.getModel();
            _activators.addAll(_item.getActivators());
        } else {
            _item = null;
            _model = (Model) itemOrModel;
            _activators.addAll(_model.getActivators());
        }
        _loadActivators();
    }

    @Override
    public Item getItem() {
        return _item;
    }

    private void _loadActivators() {

        for (var activator : _activators) {
            // The commons-lang3 calls walk the whole hierarchy, so an activator that gets a role
            // interface through a base class is still indexed under that interface.
            var classes = new ArrayList<Class<?>>(ClassUtils.getAllSuperclasses(activator.getClass()));
            classes.addAll(ClassUtils.getAllInterfaces(activator.getClass()));

            for (Class cl : classes) {
                List<Activator> acts = _actCache.get(cl);
                if (acts == null) {
                    acts = new ArrayList<>();
                    _actCache.put(cl, acts);
                }

                // The contains check lists an activator only once per type even if it appears
                // twice in _activators.
                if (!acts.contains(activator)) {
                    acts.add(activator);
                }
            }

        }

    }

    /**
     * True when the item, or the model when there is no item, reports at least one activator of
     * the given type.
     */
    public boolean hasActivators(Class<? extends Activator> forClass) {
        return !_getActivatorsByType(forClass).isEmpty();
    }

    public boolean isStartable() {
        return hasActivators(Starter.class);
    }

    <T extends Activator> List<T> _getActivatorsByType(Class<T> forClass) {
        // Asks the item when there is one and the model otherwise.
        if (_item != null) {
            return _item.getActivators(forClass);
        } else {
            return _model.getActivators(forClass);
        }
    }

    /**
     * Looks up the method on each activator's runtime class by name and exact parameter types,
     * then invokes it with the arguments. The results come back in activator order, one per
     * activator, nulls included, and void methods yield null entries. Reflection failures and
     * exceptions thrown inside an activator surface as RuntimeException, so one failing activator
     * stops the ones after it.
     */
    private <T, A extends Activator> List<T> _runMethod(Class<A> forClass, String methodName, Class[] parameterTypes, Object... arguments) {
        try {
            List<A> thisTypeActs = _getActivatorsByType(forClass);
            if (thisTypeActs.isEmpty()) {
                // The shared immutable empty list is returned when no activator has this role, so
                // callers may only read the result.
                return Collections.EMPTY_LIST;
            }
            List<T> ret = new ArrayList<>(thisTypeActs.size());
            for (var activator : thisTypeActs) {
                var actClass = (Class<A>) activator.getClass();
                Method method = actClass.getMethod(methodName, parameterTypes);
                // setAccessible allows a public method declared in a non-public activator class to
                // be invoked.
                method.setAccessible(true);
                T obj = (T) method.invoke(activator, arguments);
                ret.add(obj);
            }
            return ret;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Collection<? extends Activator> doEmitToStart(Step step) {
        // Returns null only when every Emitter returned null or there are none. Otherwise the
        // non-null collections are concatenated: for example, [a], null, [b, c] gives [a, b, c].
        List<Collection> tmp = _runMethod(Emitter.class, "doEmitToStart", new Class[]{Step.class}, step);
        Collection ret = new ArrayList();
        var allNulls = true;
        for (var collection : tmp) {
            if (collection != null) {
                allNulls = false;
                ret.addAll(collection);
            }
        }
        if (allNulls) {
            return null;
        }
        return ret;
    }

    @Override
    public Iterable<Step> doEmit(Step step) {
        // Uses the same null rule as doEmitToStart, but the non-null iterables are added to one
        // MultiIterable instead of being copied.
        List<Iterable> tmp = _runMethod(Emitter.class, "doEmit", new Class[]{Step.class}, step);
        MultiIterable ret = new MultiIterable();
        var allNulls = true;
        for (var iterable : tmp) {
            if (iterable != null) {
                allNulls = false;
                ret.add(iterable);
            }
        }
        if (allNulls) {
            return null;
        }
        return ret;
    }

    @Override
    public void beforeEmit(Step step) {
        _runMethod(Emitter.class, "beforeEmit", new Class[]{Step.class}, step);
    }

    @Override
    public void onEmit(Step source, Step targetWait) {
        _runMethod(Emitter.class, "onEmit", new Class[]{Step.class, Step.class}, source, targetWait);
    }

    @Override
    public String getCategory() {

        // Only a non-null category is cached, so while every Waiter returns null, each call asks
        // them all again.
        var ret = (String) _noStepResultsCache.get("getCategory");
        if (ret != null) {
            return ret;
        }

        // Every Waiter is invoked, but only the first non-null answer is used.
        List<String> strings = _runMethod(Waiter.class, "getCategory", new Class[]{});
        for (var value : strings) {
            if (value != null) {
                _noStepResultsCache.put("getCategory", value);
                return value;
            }
        }
        return null;
    }

    @Override
    public String getHandler(Wait step) {
        // Not cached, since the answer takes a step; the first non-null handler wins.
        List<String> strings = _runMethod(Waiter.class, "getHandler", new Class[]{Wait.class}, step);
        for (var ret : strings) {
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }

    @Override
    public Object getSorter(Wait step) {
        List<Object> returns = _runMethod(Waiter.class, "getSorter", new Class[]{Wait.class}, step);
        for (var ret : returns) {
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }

    @Override
    public String[] getTags(Wait step) {
        // Concatenates all non-null tag arrays in activator order: the first pass sizes the result
        // and the second copies into it. For example, {"a","b"}, null, {"c"} gives ["a","b","c"].
        // If all arrays are null, or there are no Waiters, the result is null rather than an empty
        // array.
        List<String[]> listOfArrs = _runMethod(Waiter.class, "getTags", new Class[]{Wait.class}, step);

        var pos = 0;
        boolean onlyNulls = true;
        for (var arr : listOfArrs) {
            if (arr != null) {
                onlyNulls = false;
                pos += arr.length;
            }
        }

        if (onlyNulls) {
            return null;
        }

        String[] ret = new String[pos];
        pos = 0;
        for (var arr : listOfArrs) {
            if (arr != null) {
                System.arraycopy(arr, 0, ret, pos, arr.length);
                pos += arr.length;
            }
        }

        return ret;
    }

    @Override
    public boolean replenishCoDependantPausesUponProceed(Step step) {
        // True as soon as any Pauser answers true; null answers count as false.
        List<Boolean> decisions = _runMethod(Pauser.class, "replenishCoDependantPausesUponProceed", new Class[]{Step.class}, step);
        for (var have : decisions) {
            if (have != null && have) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean doState() {
        // Unlike getCategory, a false result is cached too, so the Staters are asked once per
        // Domain either way.
        var ret = (Boolean) _noStepResultsCache.get("doState");
        if (ret != null) {
            return ret;
        }

        List<Boolean> rets = _runMethod(Stater.class, "doState", new Class[]{});
        for (var value : rets) {
            if (value != null && value) {
                _noStepResultsCache.put("doState", value);
                return value;
            }
        }
        _noStepResultsCache.put("doState", false);
        return false;
    }

    @Override
    public boolean doJoin() {
        // Uses the same any-true rule and caching as doState, applied to the Joiners.
        var ret = (Boolean) _noStepResultsCache.get("doJoin");
        if (ret != null) {
            return ret;
        }

        List<Boolean> rets = _runMethod(Joiner.class, "doJoin", new Class[]{});
        for (var value : rets) {
            if (value != null && value) {
                _noStepResultsCache.put("doJoin", value);
                return value;
            }
        }
        _noStepResultsCache.put("doJoin", false);
        return false;
    }

    @Override
    public boolean doFork() {
        // Uses the same any-true rule and caching as doState, applied to the Forkers.
        var ret = (Boolean) _noStepResultsCache.get("doFork");
        if (ret != null) {
            return ret;
        }

        List<Boolean> rets = _runMethod(Forker.class, "doFork", new Class[]{});
        for (var value : rets) {
            if (value != null && value) {
                _noStepResultsCache.put("doFork", value);
                return value;
            }
        }
        _noStepResultsCache.put("doFork", false);
        return false;
    }

    @Override
    public boolean waitCoDependantPausesInsteadOfProceed(Step step) {
        List<Boolean> decisions = _runMethod(Pauser.class, "waitCoDependantPausesInsteadOfProceed", new Class[]{Step.class}, step);
        for (var have : decisions) {
            if (have != null && have) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onState(Step activatorStep) {
        // Notification only: each Stater is called in order and its return value is dropped.
        _runMethod(Stater.class, "onState", new Class[]{Step.class}, activatorStep);

    }

    @Override
    public void onUnstate(Step activatorStep) {
        _runMethod(Stater.class, "onUnstate", new Class[]{Step.class}, activatorStep);
    }

    @Override
    public void onProceed(Step activatorStep) {
        _runMethod(Stater.class, "onProceed", new Class[]{Step.class}, activatorStep);
    }

    @Override
    public boolean doRepeat() {
        var ret = (Boolean) _noStepResultsCache.get("doRepeat");
        if (ret != null) {
            return ret;
        }

        List<Boolean> rets = _runMethod(Repeater.class, "doRepeat", new Class[]{});
        for (var value : rets) {
            if (value != null && value) {
                _noStepResultsCache.put("doRepeat", value);
                return value;
            }
        }
        _noStepResultsCache.put("doRepeat", false);
        return false;
    }

    @Override
    public void beforeRepetitions(Step activatorStep) {
        _runMethod(Repeater.class, "beforeRepetitions", new Class[]{Step.class}, activatorStep);
    }

    @Override
    public void afterRepetitions(Step activatorStep) {
        _runMethod(Repeater.class, "afterRepetitions", new Class[]{Step.class}, activatorStep);
    }

    @Override
    public boolean doTerminate(Step step) {
        // Any Walker answering true ends the walk; with no Walkers the answer is false.
        List<Boolean> decisions = _runMethod(Walker.class, "doTerminate", new Class[]{Step.class}, step);
        for (var have : decisions) {
            if (have != null && have) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Collection<? extends Activator> getNext(Step step) {
        // Never returns null: null collections from Walkers are skipped and the rest are flattened
        // in order, giving an empty list when nothing is next.
        List<Collection<? extends Activator>> listOfLists = _runMethod(Walker.class, "getNext", new Class[]{Step.class}, step);
        var listOfNexts = new ArrayList<Activator>(4);
        for (var list : listOfLists) {
            if (list != null) {
                for (var act : list) {
                    listOfNexts.add(act);
                }
            }
        }
        return listOfNexts;
    }

    @Override
    public Collection<? extends Activator> getImmediateNext(Step step) {
        List<Collection<? extends Activator>> listOfLists = _runMethod(Walker.class, "getImmediateNext", new Class[]{Step.class}, step);
        var listOfNexts = new ArrayList<Activator>(4);
        for (var list : listOfLists) {
            if (list != null) {
                for (var act : list) {
                    listOfNexts.add(act);
                }
            }
        }
        return listOfNexts;
    }

    @Override
    public void onVisit(Step activatorStep) {
        _runMethod(Walker.class, "onVisit", new Class[]{Step.class}, activatorStep);
    }

    @Override
    public void onEnter(Step targetStep, Step currentStep) {
        _runMethod(Walker.class, "onEnter", new Class[]{Step.class, Step.class}, targetStep, currentStep);
    }

    @Override
    public void onLeave(Step currentStep, Step targetStep) {
        _runMethod(Walker.class, "onLeave", new Class[]{Step.class, Step.class}, currentStep, targetStep);
    }

    @Override
    public void onNext(Step currentStep, Step[] targetSteps) {
        // Step[].class has to match the declared array parameter exactly, because getMethod
        // matches parameter types exactly, not by assignability.
        _runMethod(Walker.class, "onNext", new Class[]{Step.class, Step[].class}, currentStep, targetSteps);
    }

    @Override
    public boolean doParallelize() {
        var ret = (Boolean) _noStepResultsCache.get("doParallelize");
        if (ret != null) {
            return ret;
        }

        List<Boolean> rets = _runMethod(Parallelizer.class, "doParallelize", new Class[]{});
        for (var value : rets) {
            if (value != null && value) {
                _noStepResultsCache.put("doParallelize", value);
                return value;
            }
        }
        _noStepResultsCache.put("doParallelize", false);
        return false;
    }

    @Override
    public long getParallelMaximum(Step activatorStep) {
        // Takes the largest non-null maximum, and returns 1 when there is none or only negative
        // ones. For example, null, 3, 7 gives 7; -5 alone gives 1; a 0 stays 0.
        List<Long> variants = _runMethod(Parallelizer.class, "getParallelMaximum", new Class[]{Step.class}, activatorStep);
        var max = -1L;
        for (var candidate : variants) {
            if (candidate != null && candidate > max) {
                max = candidate;
            }
        }
        return max < 0 ? 1 : max;
    }

    @Override
    public void afterParallellize(Collection clonedSteps) {
        // The reflective lookup uses this exact spelling, so activators must declare
        // afterParallellize with the doubled l and a Collection parameter.
        _runMethod(Parallelizer.class, "afterParallellize", new Class[]{Collection.class}, clonedSteps);
    }

    @Override
    public void afterParallel(Step activatorStep) {
        _runMethod(Parallelizer.class, "afterParallel", new Class[]{Step.class}, activatorStep);
    }

    @Override
    public boolean doSkipFromParallel(Step step) {
        List<Boolean> decisions = _runMethod(Parallelizer.class, "doSkipFromParallel", new Class[]{Step.class}, step);
        for (var have : decisions) {
            if (have != null && have) {
                return true;
            }
        }
        return false;
    }

    @Override
    public long getRepeatMaximum(Step activatorStep) {
        // Uses the same rule as getParallelMaximum, over the Repeaters.
        List<Long> variants = _runMethod(Repeater.class, "getRepeatMaximum", new Class[]{Step.class}, activatorStep);
        var max = -1L;
        for (var candidate : variants) {
            if (candidate != null && candidate > max) {
                max = candidate;
            }
        }
        return max < 0 ? 1 : max;
    }

    @Override
    public boolean doRepeatCheckBefore(Step activatorStep) {
        // A veto rule: any explicit false gives false, while null answers, or having no Repeaters
        // at all, let the check pass. For example, true, null, false gives false.
        List<Boolean> decisions = _runMethod(Repeater.class, "doRepeatCheckBefore", new Class[]{Step.class}, activatorStep);
        for (var have : decisions) {
            if (have != null && !have) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean doRepeatCheckAfter(Step activatorStep) {
        // Uses the same veto rule as doRepeatCheckBefore.
        List<Boolean> decisions = _runMethod(Repeater.class, "doRepeatCheckAfter", new Class[]{Step.class}, activatorStep);
        for (var have : decisions) {
            if (have != null && !have) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onStart(Step activatorStep) {
        _runMethod(Starter.class, "onStart", new Class[]{Step.class}, activatorStep);
    }

    @Override
    public void onFinish(Step activatorStep) {
        _runMethod(Starter.class, "onFinish", new Class[]{Step.class}, activatorStep);
    }

    @Override
    public void onCancel(Step activatorStep) {
        _runMethod(Starter.class, "onCancel", new Class[]{Step.class}, activatorStep);
    }

    @Override
    public void beforeFork(Step activatorStep) {
        _runMethod(Forker.class, "beforeFork", new Class[]{Step.class}, activatorStep);
    }

    @Override
    public void inFork(Step activatorStep) {
        _runMethod(Forker.class, "inFork", new Class[]{Step.class}, activatorStep);
    }

    @Override
    public void afterFork(Step activatorStep) {
        _runMethod(Forker.class, "afterFork", new Class[]{Step.class}, activatorStep);
    }

    @Override
    public Starter getSequenceDefinition() {

        // Asked of the Walkers even though it returns a Starter; only a non-null definition is
        // cached.
        var ret = (Starter) _noStepResultsCache.get("getSequenceDefinition");
        if (ret != null) {
            return ret;
        }

        List<Starter> items = _runMethod(Walker.class, "getSequenceDefinition", new Class[]{});
        for (var value : items) {
            if (value != null) {
                _noStepResultsCache.put("getSequenceDefinition", value);
                return value;
            }
        }
        return null;
    }

    @Override
    public String getCode() {

        var ret = (String) _noStepResultsCache.get("getCode");
        if (ret != null) {
            return ret;
        }

        // The code comes from the Starters and is cached once it is non-null, as in getCategory.
        List<String> strings = _runMethod(Starter.class, "getCode", new Class[]{});
        for (var value : strings) {
            if (value != null) {
                _noStepResultsCache.put("getCode", value);
                return value;
            }
        }
        return null;
    }

    @Override
    public List<? extends Activator> getDefaultBegin() {
        // The merged list is cached even when empty, and that same list instance is handed to
        // every later caller.
        var ret = (List<? extends Activator>) _noStepResultsCache.get("getDefaultBegin");
        if (ret != null) {
            return ret;
        }

        List<List<? extends Activator>> items = _runMethod(Starter.class, "getDefaultBegin", new Class[]{});
        List<Activator> result = new ArrayList<>(3);
        for (var rets : items) {
            if (rets != null) {
                result.addAll(rets);
            }
        }
        _noStepResultsCache.put("getDefaultBegin", result);
        return result;
    }

    @Override
    public List<? extends Activator> getEventBegin() {
        // Built and cached in the same way as getDefaultBegin.
        var ret = (List<? extends Activator>) _noStepResultsCache.get("getEventBegin");
        if (ret != null) {
            return ret;
        }

        List<List<? extends Activator>> items = _runMethod(Starter.class, "getEventBegin", new Class[]{});
        List<Activator> result = new ArrayList<>(3);
        for (var rets : items) {
            if (rets != null) {
                result.addAll(rets);
            }
        }
        _noStepResultsCache.put("getEventBegin", result);
        return result;
    }

    @Override
    public List<? extends Activator> getWaitsUponBegin(List<? extends Activator> beginActivators) {
        // Each Starter receives the same beginActivators list, and their non-null results are
        // flattened into one new list.
        List<Collection<? extends Activator>> listOfLists = _runMethod(Starter.class, "getWaitsUponBegin", new Class[]{List.class}, beginActivators);
        var listOfNexts = new ArrayList<Activator>(4);
        for (var list : listOfLists) {
            if (list != null) {
                for (var act : list) {
                    listOfNexts.add(act);
                }
            }
        }
        return listOfNexts;
    }

    @Override
    public void onDeploy() {
        _runMethod(Deployer.class, "onDeploy", new Class[]{});
    }

    @Override
    public void onUndeploy() {
        _runMethod(Deployer.class, "onUndeploy", new Class[]{});
    }

    @Override
    public void onActivate() {
        // Uses the base Activator type, so every activator the item or model reports under that
        // type is notified.
        _runMethod(Activator.class, "onActivate", new Class[]{});
    }

    @Override
    public void beforeActivate() {
        _runMethod(Activator.class, "beforeActivate", new Class[]{});
    }

    @Override
    public void onDeactivate() {
        _runMethod(Activator.class, "onDeactivate", new Class[]{});
    }

    @Override
    public String toString() {
        // a model-level domain has no item
        return _item != null ? _item.toString() : String.valueOf(_model);
    }

}
