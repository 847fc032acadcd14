/*
 * Process element that starts the Camel exchange and script services before its own activation,
 * then turns each schema "bean" child into a live object. Each bean expression is run as a script
 * and the result is stored under its "code" name in the script context; a result that is a Camel
 * Component is also registered with the Camel context. Deactivation removes those names again. A
 * web activator is added when the process has view or resource children.
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.bpmn.BaseProcesser;
import com.lorronor.dela.bpmn.BaseWebber;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Step;

import java.util.List;

import javax.script.ScriptException;

import org.apache.camel.Component;

public class Process extends BaseProcesser {

	public Process(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}

	public String getName() {
		return item.getAttribute("name");
	}

	@Override
	public List<Activator> getAdditionalElementActivators() {
		List<Activator> ret = super.getAdditionalElementActivators();
		// A BaseWebber is appended only when at least one view or resource child exists; otherwise
		// the superclass list is returned as it came.
		if (!item.getContainedItems("http://lorronor.com/dela/schema", "view").isEmpty()
				|| !item.getContainedItems("http://lorronor.com/dela/schema", "resource").isEmpty()) {
			ret.add(new BaseWebber(this));
		}
		return ret;
	}

	@Override
	public void beforeActivate() {
		// Camel and Script must be activated, as beans are defined in their
		// contexts.
		bpmn.exchange.activate();
		bpmn.script.activate();
		for (XmlItem beanItem : item.getContainedItems("http://lorronor.com/dela/schema", "bean")) {
			String expression = beanItem.getAttribute(null);
			String language = beanItem.getAttribute("language");
			// Beans without a language attribute are evaluated as javascript.
			if (language == null)
				language = "javascript";
			String name = beanItem.getAttribute("code");
			// A bean without a code attribute has no key to be stored under, so its expression is
			// never evaluated.
			if (name == null)
				continue;
			Object bean;
			try {
				// Evaluated with no step. A ScriptException is rethrown unchecked, which stops the
				// loop, so later beans are not created and super.beforeActivate is never reached.
				bean = bpmn.script.exec((Step) null, expression, language);
			} catch (ScriptException e) {
				throw new RuntimeException(e);
			}
			// A null result stores nothing and registers no component.
			if (bean == null)
				continue;
			bpmn.script.getScriptContext().put(name, bean);
			if (bean instanceof Component)
				bpmn.exchange.getCamelContext().addComponent(name, (Component) bean);
		}
		// Runs only after every bean has been stored.
		super.beforeActivate();
	}

	@Override
	public void onDeactivate() {
		for (XmlItem beanItem : item.getContainedItems("http://lorronor.com/dela/schema", "bean")) {
			String name = beanItem.getAttribute("code");
			if (name == null)
				continue;
			// The removed value decides the Camel cleanup: a component is removed only when the
			// stored bean was a Component, mirroring beforeActivate.
			Object bean = bpmn.script.getScriptContext().remove(name);
			if (bean instanceof Component)
				bpmn.exchange.getCamelContext().removeComponent(name);
		}
		super.onDeactivate();
	}
}
