/*
 * Builds activators for model items in the BPMN namespace and in the dela schema namespace, and
 * holds the shared services those activators use. The constructor registers the BPMN XSD with the
 * XML model service. For each matching item it creates a domain class found by reflection from the
 * tag name, or falls back to a plain BpmnActivator. It then adds that activator's additional
 * activators recursively. Items in other namespaces, and whole models, get an empty list.
 */
package com.lorronor.dela.bpmn;

import com.lorronor.dela.ActivatorService;
import com.lorronor.dela.ScriptService;
import com.lorronor.dela.StateService;
import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.model.Model;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.model.xml.XmlModelService;
import com.lorronor.dela.service.exchange.ExchangeMessageService;
import com.lorronor.dela.service.exchange.ExchangeService;
import com.lorronor.dela.service.exchange.ExchangeWebService;
import com.lorronor.dela.service.time.TimerService;
import com.lorronor.dela.xml.model.View;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BpmnService implements ActivatorService{
////////////////////////////////////////////////////////////////////////

	public static final Class PROCESSCLASS = com.lorronor.dela.bpmn.model.Process.class;
	
	/**
	 * Package prefixes for reflective lookup: BPMN tags resolve in the Process class's package,
	 * dela schema tags in the View class's package. PROCESSCLASS is declared above these, so it is
	 * already set when they are initialised.
	 */
	private static final String BPMNPACKAGESTART = PROCESSCLASS.getPackage().getName()+".";
	private static final String DELAPACKAGESTART = View.class.getPackage().getName()+".";
	
	public static final String PROCESSCLASSNAME = PROCESSCLASS.getName();
	public static final String BPMNNAMESPACE = "http://www.omg.org/spec/BPMN/20100524/MODEL";
	public static final String PROCESSTAGNAME;
	static{
		// Derives the tag from the class name by lowercasing its first letter; for example,
		// Process gives process.
		char[] tagChars = PROCESSCLASS.getSimpleName().toCharArray();
		tagChars[0] = Character.toLowerCase(tagChars[0]);
		PROCESSTAGNAME =new String(tagChars);
	}
	
	
	public final StateService state;
	public final XmlModelService model;
	public final ExchangeWebService web;
	public final ExchangeService exchange;
	public final TimerService time;
	public final ScriptService script;
	public final ExchangeMessageService message;
	public final SignalService signal;
	
	public BpmnService(
			  XmlModelService model
			, StateService state, ScriptService script
			, ExchangeService exchange, ExchangeMessageService message, ExchangeWebService web, TimerService time
			, SignalService signal
	){
		this.state = state;
		this.model = model;
		this.web = web;
		this.time = time;
		
		this.exchange = exchange;
		this.script = script;
		this.message = message;

		this.signal = signal;
		
		
		// The schema file is resolved relative to the Process class's package.
		model.addModelSchema(BPMNNAMESPACE, PROCESSCLASS.getResource("xsd/BPMN20.xsd").toExternalForm());
	}
	
	@Override
	public List<Activator> createActivators(Model model){
		//model for BPMN ignored
		return Collections.EMPTY_LIST;
	}
	
	@Override
	public List<Activator> createActivators(Item item){
		if(item instanceof XmlItem){
			XmlItem xi = (XmlItem)item;
			String namespace = xi.getNamespace();
			if(BPMNNAMESPACE.equals(namespace) || "http://lorronor.com/dela/schema".equals(namespace)){
				BpmnActivator main = _createMainActivator(xi,namespace);
				List<Activator> allActs = new ArrayList<Activator>();
				allActs.add(main);
				// The main activator comes first, then the additional ones depth first: each one
				// is followed by its own additional activators before its next sibling.
				_loadAdditionals(main,allActs);
				return Collections.unmodifiableList(allActs);
			}
		}
		return Collections.EMPTY_LIST;
	}
	
	private void _loadAdditionals(Activator from, List<Activator> allActs){
		if(from instanceof BpmnActivator){
			for(Activator additional : ((BpmnActivator)from).getAdditionalElementActivators()){
				allActs.add(additional);
				_loadAdditionals(additional, allActs);
			}
		}
	}
	
	private BpmnActivator _createMainActivator(XmlItem item, String namespace){
		String tag = item.getTagName();

		// domain class name is the tag name with its first letter capitalized
		char[] tagChars = tag.toCharArray();
		// Example: the tag userTask becomes UserTask and is looked up as the package prefix plus
		// UserTask. The tag must not be empty.
		tagChars[0] = Character.toUpperCase(tagChars[0]);
		tag = new String(tagChars);

		BpmnActivator domain;
		try{
			try{
				Class domainClass = Class.forName(
							(namespace.equals(BPMNNAMESPACE) ? BPMNPACKAGESTART : DELAPACKAGESTART)
							+tag
				);
				Constructor<BpmnActivator> constructor 
					= domainClass.getConstructor(new Class[]{
							XmlItem.class
							, BpmnService.class
					});
				domain = constructor.newInstance(item, this);
			}catch(ClassNotFoundException ee){
				// A tag with no matching class still gets a generic activator, so every item in
				// these namespaces yields at least one activator.
				domain = new BpmnActivator(item, this);
			}catch(NoSuchMethodException e){
				throw new RuntimeException(e);
			}
		}catch(Exception e){
			// Other reflection failures, such as an exception thrown inside the constructor, are
			// wrapped as unchecked exceptions.
			throw new RuntimeException(e);
		}
		return domain;
	}
	
////////////////////////////////////////////////////////////////////////
}
