/*
 * Treats a call activity as a waiting task that adds activators when it is set up. It adds a
 * processer for the starter of the process named by its calledElement attribute. It also adds a
 * web view activator when the item contains a view element in the dela schema namespace.
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.activator.Starter;
import com.lorronor.dela.bpmn.BaseProcesser;
import com.lorronor.dela.bpmn.BaseWebber;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.base.TaskWait;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Step;

import java.util.List;

public class CallActivity extends TaskWait {

	public CallActivity(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}

	@Override
	public List<Activator> getAdditionalElementActivators() {
		// The parent's list is extended in place, so the parent's activators come first and the
		// additions follow.
		List<Activator> ret = super.getAdditionalElementActivators();
		
		Starter starter = bpmn.model.getStarter(item.getAttribute("calledElement"));
		// The cast requires the starter's item to be an XmlItem and throws ClassCastException
		// otherwise.
		ret.add(new BaseProcesser((XmlItem)starter.getItem(), bpmn));
		
		// The web activator is added only when at least one view child exists; with none, only the
		// processer is added.
		if (!item.getContainedItems("http://lorronor.com/dela/schema", "view").isEmpty()) {
			ret.add(new BaseWebber(this));
		}
		
		return ret;
	}

	@Override
	public String getErrorCode() {
		return "CALL";
	}

	/**
	 * A visit takes no action here; the behaviour comes from the activators added above.
	 */
	@Override
	public void onVisit(Step step) {

	}
}
