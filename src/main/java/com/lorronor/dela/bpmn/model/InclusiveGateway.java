/*
 * Models an inclusive gateway that may continue along several outgoing paths at once. Every
 * outgoing flow whose condition is true is taken. When none is true, the flow named by the default
 * attribute is taken, or else every flow without a condition. With more than one outgoing flow it
 * adds a forker, and with more than one incoming flow a joiner. Both always agree to act and have
 * empty callbacks. The default targets are computed on first need and cached.
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.activator.Forker;
import com.lorronor.dela.activator.Joiner;
import com.lorronor.dela.activator.Walker;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.base.Block;
import com.lorronor.dela.bpmn.model.base.Connected;
import com.lorronor.dela.bpmn.model.base.Flow;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Step;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class InclusiveGateway extends Block implements Walker {

	/**
	 * Holds the cached default targets; it stays null until a call to getNext first finds no true
	 * condition.
	 */
	private Collection<Connected> _defaultOut = null;
	
	public InclusiveGateway(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}

	@Override
	public List<Activator> getAdditionalElementActivators() {
		// The parent's list is extended in place, so any forker or joiner follows the parent's
		// activators.
		final List<Activator> ret = super.getAdditionalElementActivators();

		// A forker is added only with two or more outgoing flows; a single outgoing flow gets
		// none.
		if (getFlowOutgoing().size() > 1) {
			ret.add(new Forker() {

				@Override
				public boolean doFork() {
					return true;
				}
				
				@Override
				public void beforeFork(Step step) {
				}
				
				@Override
				public void inFork(Step step) {
				}
				
				@Override
				public void afterFork(Step step) {
				}
				
				@Override
				public Item getItem() {
					return InclusiveGateway.this.item;
				}
				
				@Override
				public void onActivate() {
				}
				
				@Override
				public void onDeactivate() {
				}
				
				@Override
				public void beforeActivate() {
				}
				
			});
		}
		
		// A joiner is added only with two or more incoming flows. Its doJoin and doState both
		// always return true.
		if (getFlowIncoming().size() > 1) {
			ret.add(new Joiner() {

				@Override
				public boolean doJoin() {
					return true;
				}

				@Override
				public boolean doState() {
					return true;
				}
				
				@Override
				public void onState(Step step) {
				}
				
				@Override
				public void onUnstate(Step step) {
				}
				
				@Override
				public void onProceed(Step step) {
				}
				
				@Override
				public Item getItem() {
					return InclusiveGateway.this.item;
				}
				
				@Override
				public void onActivate() {
				}
				
				@Override
				public void onDeactivate() {
				}
				
				@Override
				public void beforeActivate() {
				}
				
			});
		}
		
		return ret;
	}

	/**
	 * The named default flow gives a single target; otherwise the fallback below is used.
	 */
	private void _loadDefaults() {
		if (_defaultOut == null) {
			final String defaultFlowId = item.getAttribute("default");
			if (defaultFlowId != null) {
				final XmlItem flowItem = item.getModel().getItemByXmlId(defaultFlowId);
				final SequenceFlow sf = flowItem.getActivator(SequenceFlow.class);
				_defaultOut = Collections.singletonList(sf.getOutgoing());
			} else {
				final List<Flow> noCondOuts = new ArrayList<>();
				for (Flow sf : getFlowOutgoing()) {
					String conditionExpression = sf.getConditionExpression();
					if (conditionExpression != null) {
						continue;
					}
					noCondOuts.add(sf);
				}
				if (!noCondOuts.isEmpty()) {
					// All flows without a condition are kept, in outgoing order. For example,
					// flows A with a condition, then B and C without, give the targets of B and C.
					final Connected[] outArr = new Connected[noCondOuts.size()];
					for (int i = 0; i < outArr.length; i++) {
						outArr[i] = noCondOuts.get(i).getOutgoing();
					}
					_defaultOut = Arrays.asList(outArr);
				} else {
					// When every flow has a condition, the default is empty, and a step whose
					// conditions all fail gets no target.
					_defaultOut = Collections.EMPTY_LIST;
				}
			}
		}
	}

	@Override
	public boolean doTerminate(Step step) {
		return false;
	}

	@Override
	public Collection<? extends Connected> getNext(Step step) {
		// Every true condition is collected rather than stopping at the first. For example,
		// conditions that evaluate true, false and true give the first and third targets.
		final List<Connected> wayToGo = new ArrayList<>(3);

		for (Flow sf : getFlowOutgoing()) {
			String conditionExpression = sf.getConditionExpression();
			if (conditionExpression == null) {
				continue;
			}
			if (bpmn.script.eval(step, conditionExpression, boolean.class).booleanValue()) {
				wayToGo.add(sf.getOutgoing());
			}
		}
		
		// Defaults apply only when no condition is true; flows without a condition never join a
		// result that is not empty.
		if (wayToGo.isEmpty()) {
			_loadDefaults();
			return _defaultOut;
		}
		
		return wayToGo;
	}

	@Override
	public Collection<? extends Connected> getImmediateNext(Step step) {
		// Returns null because no immediate successors are offered; movement goes through getNext.
		return null;
	}

	@Override
	public void onVisit(Step step) {
	}

	@Override
	public void onEnter(Step step, Step from) {
	}

	@Override
	public void onLeave(Step step, Step to) {
	}

	@Override
	public void onNext(Step step, Step[] destinations) {
	}
}
