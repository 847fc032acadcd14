/*
 * Sequence flow element that adds nothing to Flow beyond passing on its item and service.
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.base.Flow;
import com.lorronor.dela.model.xml.XmlItem;

public class SequenceFlow extends Flow {

	public SequenceFlow(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}
}
