/*
 * Catching start event that passes subscribe and unsubscribe calls on to the Beginner activators
 * of each of its event definitions' items, and records whether it interrupts.
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.activator.Beginner;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.base.EventCatch;
import com.lorronor.dela.bpmn.model.base.EventDefinition;
import com.lorronor.dela.model.xml.XmlItem;

public class StartEvent extends EventCatch implements Beginner {

	private final boolean _isInterrupting;

	public StartEvent(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
		// Only the exact string "false" gives false; a missing attribute (null) or a value such as
		// "False" or "no" gives true.
		_isInterrupting = !"false".equals(item.getAttribute("isInterrupting")); // interrupting unless said otherwise
	}

	public boolean isInterrupting() {
		return _isInterrupting;
	}

	@Override
	public void subscribeAsEventBegin() {
		for (EventDefinition evDef : getEventDefinitions())
			for (Beginner act : evDef.getItem().getActivators(Beginner.class))
				act.subscribeAsEventBegin();
	}

	@Override
	public void unsubscribeAsEventBegin() {
		for (EventDefinition evDef : getEventDefinitions())
			for (Beginner act : evDef.getItem().getActivators(Beginner.class))
				act.unsubscribeAsEventBegin();
	}
}
