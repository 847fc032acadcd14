/*
 * Gives message events their behaviour by returning one sender activator for the throw side and
 * one receiver activator for the catch side, each built around this definition.
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.bpmn.BaseMessageReceiver;
import com.lorronor.dela.bpmn.BaseMessageSender;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.base.EventDefinition;
import com.lorronor.dela.model.xml.XmlItem;

import java.util.Collections;
import java.util.List;

public class MessageEventDefinition extends EventDefinition {

	public MessageEventDefinition(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}

	@Override
	public List<Activator> getThrowActivators() {
		// Each call builds a new sender wrapped in a singleton list; the catch side below does the
		// same with a receiver.
		return Collections.singletonList(new BaseMessageSender(this));
	}

	@Override
	public List<Activator> getCatchActivators() {
		return Collections.singletonList(new BaseMessageReceiver(this));
	}
}
