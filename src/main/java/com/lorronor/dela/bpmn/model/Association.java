/*
 * Wraps an association element of the model as a connection, with no behaviour beyond its parent
 * class.
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.base.Connection;
import com.lorronor.dela.model.xml.XmlItem;

public class Association extends Connection {
	public Association(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}
}
