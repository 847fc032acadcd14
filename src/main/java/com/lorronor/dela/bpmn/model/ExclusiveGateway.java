/*
 * Routes a step along at most one outgoing path. The first outgoing flow whose condition evaluates
 * true wins. When no condition is true, a default target is used, worked out once and cached.
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.activator.Walker;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.base.Block;
import com.lorronor.dela.bpmn.model.base.Connected;
import com.lorronor.dela.bpmn.model.base.Flow;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Step;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ExclusiveGateway extends Block implements Walker {
	
	/**
	 * Holds the cached default target; it stays null until no condition first matches, then holds
	 * one target or none.
	 */
	private Collection<Connected> _defaultOut = null;
	
	public ExclusiveGateway(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}
	
	private synchronized void _loadDefaults() {
		if (_defaultOut == null) {
			// A default attribute names the default flow directly; its target is used even if
			// other flows have no condition.
			final String defaultFlowId = item.getAttribute("default");
			if (defaultFlowId != null) {
				final XmlItem flowItem = item.getModel().getItemByXmlId(defaultFlowId);
				final SequenceFlow sf = flowItem.getActivator(SequenceFlow.class);
				_defaultOut = Collections.singletonList(sf.getOutgoing());
			} else {
				// Without a default attribute, the first outgoing flow that has no condition
				// becomes the default. For example, flows A with a condition, then B and C
				// without, give B's target.
				final List<Flow> noCondOuts = new ArrayList<>();
				for (Flow sf : getFlowOutgoing()) {
					String conditionExpression = sf.getConditionExpression();
					if (conditionExpression != null) {
						continue;
					}
					noCondOuts.add(sf);
				}
				if (!noCondOuts.isEmpty()) {
					_defaultOut = Collections.singleton(noCondOuts.get(0).getOutgoing());
				} else {
					// When every flow has a condition, the default is empty, so a step whose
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
		for (Flow sf : getFlowOutgoing()) {
			String conditionExpression = sf.getConditionExpression();
			if (conditionExpression == null) {
				continue;
			}
			// Flows are tried in getFlowOutgoing order and the first true condition returns at
			// once; conditions after it are not evaluated.
			if (bpmn.script.eval(step, conditionExpression, boolean.class).booleanValue()) {
				return Collections.singletonList(sf.getOutgoing());
			}
		}
		
		// The null check skips the synchronized loader once the default is set.
		if (_defaultOut == null) {
			_loadDefaults();
		}
		return _defaultOut;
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
