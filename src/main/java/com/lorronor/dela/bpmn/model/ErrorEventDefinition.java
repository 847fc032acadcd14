/*
 * Gives error events their throw and catch behaviour. The throw side walks outward through the
 * chain of nested sequences from the throwing step and collects the status steps whose items carry
 * an error definition with a matching code. Each code comes from the error element named by
 * errorRef and is passed through the script service before it is compared. The catch side is a
 * stater that always agrees to hold state and does nothing in its callbacks, so a catching step
 * only waits until an emitter picks it.
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.activator.Emitter;
import com.lorronor.dela.activator.Stater;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.base.Base;
import com.lorronor.dela.bpmn.model.base.EventDefinition;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Sequence;
import com.lorronor.dela.run.Step;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ErrorEventDefinition extends EventDefinition {
	
	public ErrorEventDefinition(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}

	/**
	 * Follows errorRef to the referenced element and returns its errorCode. A missing or empty
	 * reference, or an id that matches nothing, gives null.
	 */
	public String getErrorCode() {
		String errorDefId = item.getAttribute("errorRef");
		if (errorDefId != null && errorDefId.length() > 0) {
			XmlItem errorDef = item.getModel().getItemByXmlId(errorDefId);
			if (errorDef != null) {
				return errorDef.getAttribute("errorCode");
			}
		}
		return null;
	}

	@Override
	public List<Activator> getThrowActivators() {
		return Collections.singletonList(new Emitter() {

			@Override
			public Collection<? extends Base> doEmitToStart(Step step) {
				return null;
			}

			@Override
			public Iterable<Step> doEmit(Step step) {
				// The thrown code and each candidate's code are both parsed against the throwing
				// step, so expressions in codes resolve in the thrower's context.
				final String errorCode = bpmn.script.parse(step, getErrorCode());
				
				final Set<Step> invoke = new HashSet<>(4); 
				// The search runs from the innermost sequence outward. For example, if catchers
				// match in both the direct sequence and its parent, only those in the direct
				// sequence are returned.
				for (Sequence seq = step.getSequence(); seq != null; seq = seq.getSequence()) {
					for (Step statusStep : seq.getStatus()) {
						final ErrorEventDefinition error = statusStep.getItem().getActivator(ErrorEventDefinition.class);
						if (error != null) {
							String invokedErrorCode = bpmn.script.parse(step, error.getErrorCode());
							if (invokedErrorCode == null || invokedErrorCode.equals(errorCode)) { // one without a code catches every error
								invoke.add(statusStep);
							}
						}
					}
					// The loop stops at the first sequence level with any match, so outer catchers
					// do not fire when an inner one takes the error.
					if (!invoke.isEmpty()) {
						break;
					}
				}
				
				// When no level matches, the result is an empty set and no step is invoked.
				return invoke;
			}

			@Override
			public void beforeEmit(Step step) {
			}

			@Override
			public void onEmit(Step step, Step targetWait) {
			}

			@Override
			public Item getItem() {
				return ErrorEventDefinition.this.item;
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

	@Override
	public List<Activator> getCatchActivators() {
		// On the catch side, doState always returns true and every callback is empty.
		return Collections.singletonList(new Stater() {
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
				return ErrorEventDefinition.this.item;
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
}
