/*
 * Reuses the inclusive gateway's forking, joining and condition-based routing unchanged for
 * parallel gateways.
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.model.xml.XmlItem;

public class ParallelGateway extends InclusiveGateway {

	public ParallelGateway(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}
}
