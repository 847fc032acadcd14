/*
 * Adapts a BPMN task element into runtime behaviour for walking, repeating, running in parallel
 * and emitting errors. It reads the task's standardLoopCharacteristics, its
 * multiInstanceLoopCharacteristics and its own "expression" child, and caches each on first
 * lookup. Loop and parallel queries are answered from those children, with scripts evaluated
 * through bpmn.script. When the step's transaction context holds an "exception", getNext sends it
 * to matching boundary events and doEmit sends it to matching steps in enclosing sequences. Either
 * path moves the exception to "caughtException". Subclasses supply getErrorCode and
 * getImmediateNext.
 */
package com.lorronor.dela.bpmn.model.base;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.activator.Emitter;
import com.lorronor.dela.activator.Parallelizer;
import com.lorronor.dela.activator.Repeater;
import com.lorronor.dela.activator.Walker;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.TaskExpressionRepeater;
import com.lorronor.dela.bpmn.model.BoundaryEvent;
import com.lorronor.dela.bpmn.model.ErrorEventDefinition;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Sequence;
import com.lorronor.dela.run.Step;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Task extends Block implements Walker, Repeater, Parallelizer, Emitter {

	private static final Logger LOG = LoggerFactory.getLogger(Task.class);
	
	/**
	 * Null means the boundary events have not been searched yet; after the first getBoundaryEvents
	 * call this holds an unmodifiable list.
	 */
	private Collection<BoundaryEvent> _boundaries = null;
	/**
	 * These three caches fill on first access; an empty collection afterwards means the element is
	 * absent.
	 */
	private Collection<XmlItem> _multiInstances = null;
	private Collection<XmlItem> _loops = null;
	private Collection<XmlItem> _expressions = null;

	public Task(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}

	public boolean isForCompensation() {
		return "true".equals(item.getAttribute("isForCompensation"));
	}
	
	@Override
	public List<Activator> getAdditionalElementActivators() {
		// The two checks are mutually exclusive on loop being null, so this method adds at most
		// one TaskExpressionRepeater. It adds one for a standard loop with an expression, or for a
		// sequential multi-instance with an expression and no standard loop.
		List<Activator> ret = super.getAdditionalElementActivators();
		XmlItem loop = getStandardLoopCharacteristic();
		
		if (loop != null) {
			XmlItem expr = getExpression();
			if (expr != null) {
				//  additional repeater
				ret.add(new TaskExpressionRepeater(this));
			}
		}
		
		XmlItem multi = getMultiInstanceLoopCharacteristic();
		if (multi != null) {
			if ("true".equals(multi.getAttribute("isSequential")) && loop == null) {
				XmlItem expr = getExpression();
				if (expr != null) {
					//  additional repeater
					ret.add(new TaskExpressionRepeater(this));
				}
			}
		}
		
		return ret;
	}

	public abstract String getErrorCode();
	
	public Collection<BoundaryEvent> getBoundaryEvents() {
		if (_boundaries == null) {
			List<BoundaryEvent> bounds = new ArrayList<>();
			// Scans every item of the model once and keeps those whose attachedToRef equals this
			// task's XML id and that carry a BoundaryEvent activator.
			for (XmlItem candidate : item.getModel().getItems()) {
				String attachedToRef = candidate.getAttribute("attachedToRef");
				if (attachedToRef != null && item.getXmlId().equals(attachedToRef)) {
					BoundaryEvent be = candidate.getActivator(BoundaryEvent.class); 
					if (be != null)
						bounds.add(be);
				}
			}
			_boundaries = Collections.unmodifiableList(bounds);
		}
		return _boundaries;
	}
	
	public XmlItem getMultiInstanceLoopCharacteristic() {
		if (_multiInstances == null) {
			_multiInstances = Collections.unmodifiableCollection(
					item.getContainedItems("http://www.omg.org/spec/BPMN/20100524/MODEL", "multiInstanceLoopCharacteristics"));
		}
		// Only the first contained element is used; any further ones are ignored.
		return _multiInstances.isEmpty() ? null : _multiInstances.iterator().next(); 
	}

	public XmlItem getStandardLoopCharacteristic() {
		if (_loops == null) {
			_loops = Collections.unmodifiableCollection(
					item.getContainedItems("http://www.omg.org/spec/BPMN/20100524/MODEL", "standardLoopCharacteristics"));
		}
		return _loops.isEmpty() ? null : _loops.iterator().next(); 
	}

	public XmlItem getExpression() {
		if (_expressions == null) {
			_expressions = Collections.unmodifiableCollection(
					item.getContainedItems("http://lorronor.com/dela/schema", "expression"));
		}
		return _expressions.isEmpty() ? null : _expressions.iterator().next(); 
	}

	@Override
	public boolean doParallelize() {
		XmlItem multi = getMultiInstanceLoopCharacteristic();
		if (multi != null) {
			// An absent isSequential attribute, or any value other than "true", counts as
			// parallel.
			return !"true".equals(multi.getAttribute("isSequential"));
		}
		return false;
	}
	
	@Override
	public boolean doRepeat() {
		// Repetition happens for a standard loop, or for a multi-instance with
		// isSequential="true"; a parallel multi-instance is not repeated.
		XmlItem loop = getStandardLoopCharacteristic();
		if (loop == null) {
			//  check multiInstance
			XmlItem multi = getMultiInstanceLoopCharacteristic();
			if (multi != null) {
				return "true".equals(multi.getAttribute("isSequential"));
			}
			return false;
		}
		return true;
	}
		
	@Override
	public Collection<? extends Connected> getNext(Step step) {
		Map<String, Object> trctx = step.getTransactionContext();
		
		Exception e = (Exception)trctx.get("exception");
		if (e != null) {
			//  find boundary, so seek to waits
			List<Connected> errorCatchersOuts = new ArrayList<>();
			for (BoundaryEvent boundary: getBoundaryEvents()) {
				for (EventDefinition ed : boundary.getEventDefinitions()) {
					if (ed instanceof ErrorEventDefinition) {
						ErrorEventDefinition eed = (ErrorEventDefinition)ed;
						// A boundary catches the error only when one of its ErrorEventDefinitions
						// has exactly this task's error code; the outgoing flows of every matching
						// boundary are collected.
						if (getErrorCode().equals(eed.getErrorCode())) {
							//  catcher
							errorCatchersOuts.addAll(boundary.getFlowOutgoing());
						}
					}
				}
			}
			// Without a catcher the exception stays in the context and normal outgoing flow is
			// taken.
			if (! errorCatchersOuts.isEmpty()) {
				trctx.put("caughtException", e);
				trctx.remove("exception");
				return errorCatchersOuts;
			}
		}
		
		//  no catcher, continue to outgoing
		return getFlowOutgoing();
	}

	@Override
	public boolean doTerminate(Step step) {
		// A task never asks to terminate the walk.
		return false;
	}

	@Override
	public long getRepeatMaximum(Step step) {
		// A sequential multi-instance uses its first loopCardinality as the maximum, for example
		// "4" gives 4. Otherwise the loopMaximum attribute of the standard loop is used. Any
		// exception during lookup or evaluation yields 1.
		try {
			XmlItem multi = getMultiInstanceLoopCharacteristic();
			if (multi != null && "true".equals(multi.getAttribute("isSequential"))) {
				for (XmlItem loopCardinality : multi.getContainedItems("http://www.omg.org/spec/BPMN/20100524/MODEL", "loopCardinality")) {
					return bpmn.script.eval(step, loopCardinality.getAttribute(null), Long.class);
				}
				return 1;
			}
			
			String maxExpr = getStandardLoopCharacteristic().getAttribute("loopMaximum");
			if (maxExpr == null) {
				//  default is a single run
				return 1;
			}
			return bpmn.script.eval(step, maxExpr, Long.class);
		} catch (Exception e) {
			return 1;
		}
	}

	@Override
	public void beforeRepetitions(Step step) {
	}

	@Override
	public boolean doRepeatCheckBefore(Step step) {
		// The loopCondition is evaluated before each run only when testBefore is "true"; in all
		// other cases the repetition may proceed.
		XmlItem std = getStandardLoopCharacteristic();
		if (std != null) {
			if ("true".equals(std.getAttribute("testBefore"))) {
				for (XmlItem loopCondition : std.getContainedItems("http://www.omg.org/spec/BPMN/20100524/MODEL", "loopCondition")) {
					return bpmn.script.eval(step, loopCondition.getAttribute(null), Boolean.class);
				}
			}
			return true;
		}
		return true;
	}

	@Override
	public boolean doRepeatCheckAfter(Step step) {
		// A multi-instance takes precedence: its first completionCondition result is returned as
		// is. For a standard loop, the loopCondition is checked here only when testBefore is not
		// "true". Evaluation errors propagate here, unlike in the maximum methods.
		XmlItem multi = getMultiInstanceLoopCharacteristic();
		if (multi != null) {
			for (XmlItem condExpr : multi.getContainedItems("http://www.omg.org/spec/BPMN/20100524/MODEL", "completionCondition")) {
				return bpmn.script.eval(step, condExpr.getAttribute(null), Boolean.class);
			}
			return true;
		}
		
		XmlItem std = getStandardLoopCharacteristic();
		if (std != null) {
			if (! "true".equals(std.getAttribute("testBefore"))) {
				for (XmlItem loopCondition : std.getContainedItems("http://www.omg.org/spec/BPMN/20100524/MODEL", "loopCondition")) {
					return bpmn.script.eval(step, loopCondition.getAttribute(null), Boolean.class);
				}
			}
			return true;
		}

		return true;        //  just do eg single mode
	}

	@Override
	public long getParallelMaximum(Step step) {
		//  single by default
		XmlItem multi = getMultiInstanceLoopCharacteristic();
		// The first loopCardinality gives the number of parallel branches, for example "3" gives
		// 3. A failed evaluation, or no cardinality, gives 1.
		if (multi != null) {
			try {
				for (XmlItem loopCardinality : multi.getContainedItems("http://www.omg.org/spec/BPMN/20100524/MODEL", "loopCardinality")) {
					return bpmn.script.eval(step, loopCardinality.getAttribute(null), Long.class);
				}
			} catch (Exception e) {
				return 1;
			}
		}
		return 1;
	}

	@Override
	public boolean doSkipFromParallel(Step step) {
		XmlItem multi = getMultiInstanceLoopCharacteristic();
		if (multi != null) {
			for (XmlItem condExpr : multi.getContainedItems("http://www.omg.org/spec/BPMN/20100524/MODEL", "completionCondition")) {
				// The result is the negation of the first completionCondition, so a condition
				// evaluating to false returns true.
				boolean ok =  bpmn.script.eval(step, condExpr.getAttribute(null), Boolean.class);
				return !ok; //  we don't start if complete already
			}
		}
		return false;
	}
	
	@Override
	public void afterRepetitions(Step step) {
	}
	
	@Override
	public void afterParallel(Step step) {
	}
	
	@Override
	public void afterParallellize(Collection<Step> step) {
	}

	@Override
	public Iterable<Step> doEmit(Step step) {
		// Returns null when there is no exception. With an exception, the chain of enclosing
		// sequences is walked outward until getSequence returns null. Every status step whose item
		// has an ErrorEventDefinition with this task's error code is collected. If nothing
		// matches, an empty list is returned and the exception stays in the context.
		Map<String, Object> trctx = step.getTransactionContext();
		Exception e = (Exception)trctx.get("exception");
		if (e != null) {
			LOG.warn("Exception in task " + step.getItem().getId() + " encountered, trying to emit", e);
			//  find error catchers in the enclosing sequences
			Sequence seq = step.getSequence();
			ArrayList<Step> ret = new ArrayList<>(3);
			while (seq != null) {
				for (Step stat : seq.getStatus()) {
					Item it = stat.getItem();
					for (ErrorEventDefinition ed : it.getActivators(ErrorEventDefinition.class)) {
						if (getErrorCode().equals(ed.getErrorCode())) {
							//  found
							trctx.put("caughtException", e);
							trctx.remove("exception");
							ret.add(stat);
						}
					}
				}
				seq = seq.getSequence();
			}
			return ret;
		}
		return null;
	}
	
	@Override
	public Collection<Base> doEmitToStart(Step step) {
		// Emitting to a start element is not used by tasks.
		return null;
	}

	@Override
	public void beforeEmit(Step step) {
	}
	
	@Override
	public void onEnter(Step step, Step from) {}

	@Override
	public void onNext(Step step, Step[] destinations) {}

	@Override
	public void onLeave(Step step, Step to) {
	}

	@Override
	public void onEmit(Step step, Step targetWait) {
	}
}
