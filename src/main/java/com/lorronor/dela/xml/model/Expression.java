/*
 * Wraps an XML model item as a BPMN activator whose expression text is the item's attribute read
 * with a null name.
 */
package com.lorronor.dela.xml.model;

import com.lorronor.dela.bpmn.BpmnActivator;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.model.xml.XmlItem;

public class Expression extends BpmnActivator {

    public Expression(XmlItem item, BpmnService bpmn) {
        super(item, bpmn);
    }

    public String getExpression() {
        return item.getAttribute(null);
    }

}
