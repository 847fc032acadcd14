package com.lorronor.dela.bpmn;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.model.xml.XmlItem;

import java.util.ArrayList;
import java.util.List;

//CONTRACT to all sub-classes

//Sub-class should be named after the element tag name, first letter capitalized

//Sub-class must have constructor: (XmlItem, BpmnService)

public class BpmnActivator implements Activator, Activator.Singleton{ 
////////////////////////////////////////////////////////////////////////
	
	public final BpmnService bpmn;
	public final XmlItem item;
	
	/**
	 * BpmnService calls this signature by reflection, so subclasses must keep exactly (XmlItem,
	 * BpmnService).
	 */
	public BpmnActivator(XmlItem item, BpmnService bpmn){
		this.bpmn = bpmn;
		this.item = item;
	}
	
	@Override
	public Item getItem(){
		return item;
	}
	
	@Override
	public void onActivate(){}
	
	@Override
	public void onDeactivate(){}
	
	@Override
	public void beforeActivate(){}
	
	/**
	 * Returns a new list on each call. BpmnService collects these after the main activator,
	 * recursively.
	 */
	public List<Activator>  getAdditionalElementActivators(){
		return new ArrayList<Activator>();
	}
	
}
