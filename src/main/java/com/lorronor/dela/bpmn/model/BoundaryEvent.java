/*
 * Models an event attached to an activity: the activity is resolved from the attachedToRef
 * attribute on first request and then cached, and the event reports whether it interrupts that
 * activity.
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.base.Connection;
import com.lorronor.dela.bpmn.model.base.EventCatch;
import com.lorronor.dela.model.xml.XmlItem;

import java.util.Collection;
import java.util.Collections;

public class BoundaryEvent extends EventCatch {
	
	private XmlItem _task = null;
	private final boolean _isInterrupting;
	
	public BoundaryEvent(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
		_isInterrupting = !"false".equals(item.getAttribute("cancelActivity")); // cancels its activity unless said otherwise
	}

	public XmlItem getTask() {
		if (_task == null) {
			// The result is cached only when the lookup finds an element, so an id that matches
			// nothing is looked up again on every call.
			_task = item.getModel().getItemByXmlId(item.getAttribute("attachedToRef"));
		}
		return _task;
	}
	
	public boolean isInterrupting() {
		return _isInterrupting;
	}

	/**
	 * This always reports no incoming connections, whatever the parent class would have collected
	 * from the flows.
	 */
	@Override
	public Collection<Connection> getIncoming() {
		return Collections.EMPTY_LIST;
	}
}
