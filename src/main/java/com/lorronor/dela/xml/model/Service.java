/*
 * Wraps an XML model item as a BPMN activator whose service definition is the item's attribute
 * read with a null name.
 */
package com.lorronor.dela.xml.model;

import com.lorronor.dela.bpmn.BpmnActivator;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.model.xml.XmlItem;

public class Service extends BpmnActivator {

    public Service(XmlItem item, BpmnService bpmn) {
        super(item, bpmn);
    }

    public String getDefinition() {
        return item.getAttribute(null);
    }

}
