/*
 * Terminate event definition that is its own Walker. It has no throw or catch activators, does
 * nothing on visit, enter, leave or next, offers no following elements, and asks to terminate for
 * every step it is given.
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.activator.Walker;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.base.Connected;
import com.lorronor.dela.bpmn.model.base.EventDefinition;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Step;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class TerminateEventDefinition extends EventDefinition implements Walker {

	public TerminateEventDefinition(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}

	@Override
	public List<Activator> getThrowActivators() {
		return Collections.emptyList();
	}

	@Override
	public List<Activator> getCatchActivators() {
		return Collections.emptyList();
	}

	@Override
	public void onVisit(Step step) {
	}

	@Override
	public boolean doTerminate(Step step) {
		// Returns true whatever the step, so reaching this definition always requests termination.
		return true;
	}

	@Override
	public void onEnter(Step step, Step entered) {
	}

	@Override
	public Collection<? extends Activator> getImmediateNext(Step step) {
		// Returns null rather than the empty collection getNext returns, so callers of this method
		// receive null here.
		return null;
	}

	@Override
	public Collection<? extends Connected> getNext(Step step) {
		return Collections.emptyList();
	}

	@Override
	public void onLeave(Step step, Step leaver) {
	}

	@Override
	public void onNext(Step step, Step[] nexts) {
	}
}
