/*
 * Waiting subprocess task that also drives its contained elements through a BaseProcesser built
 * from the same item and service. It gains a BaseWebber when it has view children, and its errors
 * carry the code "SUBPROCESS".
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.bpmn.BaseProcesser;
import com.lorronor.dela.bpmn.BaseWebber;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.base.TaskWait;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Step;

import java.util.List;

public class SubProcess extends TaskWait {

	public SubProcess(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}

	@Override
	public void onVisit(Step step) {
	}

	@Override
	public List<Activator> getAdditionalElementActivators() {
		List<Activator> ret = super.getAdditionalElementActivators();
		ret.add(new BaseProcesser(item, bpmn));
		// Unlike Process, only view children are checked, so resource children alone add no web
		// activator.
		if (!item.getContainedItems("http://lorronor.com/dela/schema", "view").isEmpty())
			ret.add(new BaseWebber(this));
		return ret;
	}

	@Override
	public String getErrorCode() {
		return "SUBPROCESS";
	}
}
