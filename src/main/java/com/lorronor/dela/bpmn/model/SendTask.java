/*
 * Sending task with no visit behaviour of its own; sending is supplied by a BaseMessageSender
 * appended to the superclass activators, and its errors carry the code "MESSAGE".
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.bpmn.BaseMessageSender;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.base.TaskGo;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Step;

import java.util.List;

public class SendTask extends TaskGo {

	public SendTask(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}

	@Override
	public void onVisit(Step step) {
	}

	@Override
	public List<Activator> getAdditionalElementActivators() {
		List<Activator> ret = super.getAdditionalElementActivators();
		ret.add(new BaseMessageSender(this));
		return ret;
	}

	@Override
	public String getErrorCode() {
		return "MESSAGE";
	}
}
