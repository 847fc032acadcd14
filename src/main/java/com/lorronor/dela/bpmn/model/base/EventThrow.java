/*
 * Walker for throwing events. A throw with no definitions goes straight to its outgoing flows;
 * otherwise control enters the first definition, whose own walker hands on to the next.
 */
package com.lorronor.dela.bpmn.model.base;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.activator.Walker;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Step;

import java.util.Collection;
import java.util.Collections;

public class EventThrow extends Event implements Walker
{
	public EventThrow(final XmlItem item, final BpmnService bpmn)
	{
		super(item, bpmn);
	}

	@Override
	public boolean doTerminate(final Step step) { return false; }

	@Override
	public Collection<? extends Activator> getNext(final Step step)
	{
		// Only the first definition is returned. With two definitions, the second is reached from
		// the first one's ThrowWalker, not from here.
		if( getEventDefinitions().isEmpty() )
		{
			return getFlowOutgoing();
		}
		return Collections.singletonList( getEventDefinitions().get(0) );
	}

	@Override
	public Collection<? extends Activator> getImmediateNext(final Step step) { return null; }

	@Override
	public void onVisit(final Step step) { }
	@Override
	public void onEnter(final Step step, final Step from) { }
	@Override
	public void onLeave(final Step step, final Step to) { }

	@Override
	public void onNext(final Step step, final Step[] destinations) { }
}
