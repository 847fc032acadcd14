/*
 * Walker and stater for catching events. With no definitions it passes straight to its outgoing
 * flows; otherwise it routes to its definitions and holds state there.
 */
package com.lorronor.dela.bpmn.model.base;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.activator.Stater;
import com.lorronor.dela.activator.Walker;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Step;

import java.util.Collection;

public class EventCatch extends Event implements Walker, Stater
{
	private final boolean _catchEvery;

	public EventCatch(final XmlItem item, final BpmnService bpmn)
	{
		super(item, bpmn);
		// Only the exact attribute value "true" enables it; an absent attribute or any other value
		// means false.
		_catchEvery = "true".equals( item.getAttribute("parallelMultiple") );
	}

	public boolean doCatchEvery()
	{
		return _catchEvery;
	}

	@Override
	public boolean doTerminate(final Step step) { return false; }

	@Override
	public Collection<? extends Activator> getNext(final Step step)
	{
		// An event with two definitions leads to both at once, while one with none behaves as a
		// plain pass-through.
		if( getEventDefinitions().isEmpty() )
		{
			return getFlowOutgoing();
		}
		return getEventDefinitions();
	}

	@Override
	public Collection<? extends Activator> getImmediateNext(final Step step) { return getEventDefinitions(); }

	@Override
	public void onVisit(final Step step) { }
	@Override
	public void onEnter(final Step step, final Step from) { }
	@Override
	public void onLeave(final Step step, final Step to) { }

	@Override
	public void onNext(final Step step, final Step[] destinations) { }

	/**
	 * Holds state only when there is something to wait for, meaning at least one definition.
	 */
	@Override
	public boolean doState() { return !getEventDefinitions().isEmpty(); }

	@Override
	public void onState(final Step step) { }
	@Override
	public void onUnstate(final Step step) { }
	@Override
	public void onProceed(final Step step) { }
}
