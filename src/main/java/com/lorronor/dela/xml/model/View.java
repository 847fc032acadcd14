/*
 * Wraps an XML model item as a BPMN activator. The view definition comes from the null-named
 * attribute, and the permit, code and MIME type come from named attributes.
 */
package com.lorronor.dela.xml.model;

import com.lorronor.dela.bpmn.BpmnActivator;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.model.xml.XmlItem;

public class View extends BpmnActivator {

    public View(XmlItem item, BpmnService bpmn) {
        super(item, bpmn);
    }

    public String getDefinition() {
        return item.getAttribute(null);
    }
    
    public String getPermit() {
        return item.getAttribute("permit");
    }    

    public String getCode() {
        return item.getAttribute("code");
    }

    public String getMimeType() {
        return item.getAttribute("type");
    }
}
