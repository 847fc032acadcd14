/*
 * Receiving task with no visit behaviour of its own; its message handling comes from a
 * BaseMessageReceiver appended to the superclass activators, and its errors carry the code
 * "MESSAGE".
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.bpmn.BaseMessageReceiver;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.base.TaskWait;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Step;

import java.util.List;

public class ReceiveTask extends TaskWait {

	public ReceiveTask(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}

	@Override
	public void onVisit(Step step) {
	}

	@Override
	public List<Activator> getAdditionalElementActivators() {
		List<Activator> ret = super.getAdditionalElementActivators();
		ret.add(new BaseMessageReceiver(this));
		return ret;
	}

	@Override
	public String getErrorCode() {
		return "MESSAGE";
	}
}
