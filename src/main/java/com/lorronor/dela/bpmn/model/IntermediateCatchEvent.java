/*
 * Represents an intermediate catching event, taking all of its behaviour from EventCatch.
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.base.EventCatch;
import com.lorronor.dela.model.xml.XmlItem;

public class IntermediateCatchEvent extends EventCatch {

	public IntermediateCatchEvent(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}
}
