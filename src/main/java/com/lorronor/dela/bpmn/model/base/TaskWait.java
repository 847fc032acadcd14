/*
 * A task that waits: getImmediateNext offers its attached boundary events, found and cached by
 * getBoundaryEvents, as the immediate targets.
 */
package com.lorronor.dela.bpmn.model.base;

import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Step;

import java.util.Collection;

public abstract class TaskWait extends Task {

	public TaskWait(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}
	
	@Override
	public Collection<? extends Connected> getImmediateNext(Step step) {
		return getBoundaryEvents();  //  boundary events
	}
}
