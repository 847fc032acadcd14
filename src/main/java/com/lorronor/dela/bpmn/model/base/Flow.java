/*
 * Sequence flow that walks to its target element. It can be guarded by a condition expression that
 * is read once from the XML and evaluated on each step by the service's script engine.
 */
package com.lorronor.dela.bpmn.model.base;

import com.lorronor.dela.activator.Walker;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Step;

import java.util.Collection;
import java.util.Collections;

public class Flow extends Connection implements Walker
{
	// Empty string means not looked up yet; null means there is no condition
	private String _conditionExpression = "";

	public Flow(final XmlItem item, final BpmnService bpmn)
	{
		super(item, bpmn);
	}

	public String getConditionExpression()
	{
		// The search runs only while the sentinel is unset. The first non-null value among the
		// conditionExpression children is kept; if there is none, null is cached so later calls
		// skip the search.
		if(_conditionExpression != null && _conditionExpression.length() == 0)
		{
			String condExpr = null;
			final Collection<XmlItem> conditionExpressionItems = item.getContainedItems(
					item.getNamespace(), "conditionExpression");
			for(final XmlItem conditionExpressionItem : conditionExpressionItems)
			{
				final String expression = conditionExpressionItem.getAttribute(null);
				if(expression != null)
				{
					condExpr = expression;
					break;
				}
			}
			_conditionExpression = condExpr;
		}
		return _conditionExpression;
	}

	@Override
	public boolean doTerminate(final Step step) { return false; }

	@Override
	public Collection<? extends Connected> getNext(final Step step)
	{
		final String condExpr = getConditionExpression();
		// A false condition yields no next element, so this branch is not taken, while a missing
		// condition always passes. The eval result is unboxed, so it must be a non-null Boolean.
		if(condExpr != null && !bpmn.script.eval(step, condExpr, Boolean.class).booleanValue())
		{
			return Collections.emptyList();
		}
		final Connected out = getOutgoing();
		if(out != null)
		{
			return Collections.singletonList(out);
		}
		return Collections.emptyList();
	}

	@Override
	public Collection<? extends Connected> getImmediateNext(final Step step) { return null; }

	@Override
	public void onVisit(final Step step) { }
	@Override
	public void onEnter(final Step step, final Step from) { }
	@Override
	public void onLeave(final Step step, final Step to) { }

	@Override
	public void onNext(final Step step, final Step[] destinations) { }
}
