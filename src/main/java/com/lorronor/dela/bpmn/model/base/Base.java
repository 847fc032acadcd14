/*
 * Root of these model activators: forwards the XML item and BPMN service to BpmnActivator, typed
 * as Activator.Singleton.
 */
package com.lorronor.dela.bpmn.model.base;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.bpmn.BpmnActivator;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.model.xml.XmlItem;

public class Base extends BpmnActivator implements Activator.Singleton
{
	public Base(final XmlItem item, final BpmnService bpmn)
	{
		super(item, bpmn);
	}
}
