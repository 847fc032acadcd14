/*
 * Adapts a Task to the exchange servicer API. The service definition is read from the task's
 * contained service element, and the sequence definition and item come from the task. Termination
 * is never requested, and the enter, leave and next callbacks are ignored.
 */
package com.lorronor.dela.bpmn;

import com.lorronor.dela.activator.Starter;
import com.lorronor.dela.bpmn.model.base.Connected;
import com.lorronor.dela.bpmn.model.base.Task;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.run.Step;
import com.lorronor.dela.service.exchange.AbstractExchangeServicer;

import java.util.Collection;

public class TaskServicer extends AbstractExchangeServicer{
	
	private final Task _task;
	
	public TaskServicer(Task task){
		super(task.bpmn.exchange);
		_task = task;
	}

	//ServicerAPI
	@Override
	public String getServiceDefinition(){
		// Takes the first service element in the dela schema namespace and reads its attribute
		// with a null name. If there is no such element, next() throws NoSuchElementException.
		return _task.item.getContainedItems("http://lorronor.com/dela/schema","service").iterator().next().getAttribute(null);
	}
	
	@Override
	public Starter getSequenceDefinition(){
		// The starter that begins the serviced sequence is defined by the task itself.
		return _task.getSequenceDefinition();
	}

	@Override
	public boolean doTerminate(final Step step){
		return false;
	}

	@Override
	public Collection<? extends Connected> getNext(final Step step){
		return null;//ask it back, that's not absolute continuous trajectory
	}

	@Override
	public Collection<? extends Connected> getImmediateNext(final Step step){
		return null;//ask it back, that's not absolute continuous trajectory
	}
	
	@Override
	public void onEnter(Step step, Step fromStep){
		//ignore
	}

	@Override
	public void onLeave(Step step, Step toStep){
		//ignore
	}

	@Override
	public void onNext(Step step, Step[] nextSteps){
		//ignore
	}

	@Override
	public Item getItem(){
		return _task.item;
	}

	@Override
	public void onDeactivate(){}

	@Override
	public void beforeActivate(){}
}
