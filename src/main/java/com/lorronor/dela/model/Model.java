/*
 * Read-only view of a deployed model: its code, its items by id or all together, its activators,
 * the model service owning it and a source object.
 */
package com.lorronor.dela.model;

import com.lorronor.dela.ModelService;
import com.lorronor.dela.activator.Activator;

import java.util.Collection;
import java.util.List;

public interface Model {
	ModelService getModelService();
	
	String getCode();

	Item getItem(String id);
	Collection<? extends Item> getItems();
	
	List<Activator> getActivators();
	<T extends Activator> List<T> getActivators(Class<T> type);
	<T extends Activator & Activator.Singleton> T getActivator(Class<T> type);

	public Object getSource();

}
