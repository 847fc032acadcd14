package com.lorronor.dela.model;

import com.lorronor.dela.activator.Activator;

import java.util.Collection;
import java.util.List;

public interface Item {
	String getId();
	
	/**
	 * The type of the item, typically built from an XML namespace and a local name.
	 * 
	 * @return string which should be understandable by corresponding Activator service to find and create correct instance
	 */
	String getType();

	/** 
	 * Returns the model which this item belongs to.
	 * 
	 * @return the model.
	 */
	Model getModel();

	Collection<? extends Item> getContainedItems();
	Collection<? extends Item> getContainedItems(String type);
	
	Item getContainedItem(String id);
	/**
	 * getStarter walks up through containers until this returns null.
	 */
	Item getContainer();

	Collection<String> getAttributeNames();
	String getAttribute(String name);
	
	/**
	 * Activators attached to this item; activate iterates them during its phases.
	 */
	List<Activator> getActivators();
	<T extends Activator> List<T> getActivators(Class<T> type);
	<T extends Activator & Activator.Singleton> T getActivator(Class<T> type);
}
