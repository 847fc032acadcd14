/*
 * Repeats a Task driven by its expression. The definition comes from the expression item's
 * attribute read with a null name, the task decides whether to repeat, and the count has no
 * practical limit.
 */
package com.lorronor.dela.bpmn;

import com.lorronor.dela.bpmn.model.base.Task;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.run.Step;
import com.lorronor.dela.service.exchange.AbstractExchangeRepeater;

public class TaskExpressionRepeater extends AbstractExchangeRepeater{
	
	private final Task _task;
	
	public TaskExpressionRepeater(Task task){
		super(task.bpmn.exchange);
		_task = task;
	}

	@Override
	public String getRepeatExpressionDefinition(){
		return _task.getExpression().getAttribute(null);
	}

	@Override
	public boolean doRepeat(){
		return _task.doRepeat();
	}

	@Override
	public long getRepeatMaximum(Step step){
		return Long.MAX_VALUE;
	}

	@Override
	public boolean doRepeatCheckAfter(Step step){
		// The repeat check runs after a step only when its transaction context holds no
		// "exception" entry.
		return !step.getTransactionContext().containsKey("exception");
	}

	@Override
	public Item getItem(){
		return _task.item;
	}

	@Override
	public void onActivate(){}

	@Override
	public void onDeactivate(){}

	@Override
	public void beforeActivate(){}
}
