/*
 * Script model element whose definition text is the item's attribute read with a null name.
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.base.Base;
import com.lorronor.dela.model.xml.XmlItem;

public class Script extends Base {

	public Script(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}

	public String getDefinition() {
		return item.getAttribute(null);
	}
}
