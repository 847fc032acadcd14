/*
 * Task that, when visited, runs the text of its BPMN script child in the language named by
 * scriptFormat and records the outcome in the step's transaction context.
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.base.TaskGo;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Step;

public class ScriptTask extends TaskGo {

	public ScriptTask(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}

	@Override
	public void onVisit(Step step) {
		String script;
		// Any failure is caught and stored under "exception" instead of propagating, including a
		// missing script child, where next() throws NoSuchElementException. On success the value
		// goes under "result".
		try {
			script = item.getContainedItems("http://www.omg.org/spec/BPMN/20100524/MODEL", "script")
					.iterator().next().getAttribute(null);
			Object result = bpmn.script.exec(step, script, item.getAttribute("scriptFormat"));
			step.getTransactionContext().put("result", result);
		} catch (Exception e) {
			step.getTransactionContext().put("exception", e);
		}
	}

	@Override
	public String getErrorCode() {
		return "SCRIPT";
	}
}
