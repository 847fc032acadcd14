/*
 * Timer event definition usable only on the catching side, where a single BaseScheduler built
 * around this definition supplies all timing behaviour.
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.bpmn.BaseScheduler;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.base.EventDefinition;
import com.lorronor.dela.model.xml.XmlItem;

import java.util.Collections;
import java.util.List;

public class TimerEventDefinition extends EventDefinition {

	public TimerEventDefinition(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}

	@Override
	public List<Activator> getThrowActivators() {
		// The throw side is not supported: every call ends in UnsupportedOperationException.
		throw new UnsupportedOperationException("Not supposed to be called");
	}

	@Override
	public List<Activator> getCatchActivators() {
		return Collections.singletonList(new BaseScheduler(this));
	}

}
