/*
 * Represents an intermediate throwing event, taking all of its behaviour from EventThrow.
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.base.EventThrow;
import com.lorronor.dela.model.xml.XmlItem;

public class IntermediateThrowEvent extends EventThrow {

	public IntermediateThrowEvent(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}
}
