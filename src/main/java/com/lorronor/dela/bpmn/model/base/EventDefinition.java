/*
 * Base for a definition nested in an event, giving it walker behaviour that depends on the role of
 * its containing event. Under an endEvent or intermediateThrowEvent it adds the subclass's throw
 * activators plus a walker that chains through the event's definitions and then leaves by the
 * event's outgoing flows. Under any other event it adds the catch activators plus a pauser-walker
 * that decides whether to wait for sibling definitions and whether to re-arm them after
 * proceeding. The sequence comes from the containing event.
 */
package com.lorronor.dela.bpmn.model.base;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.activator.Pauser;
import com.lorronor.dela.activator.Starter;
import com.lorronor.dela.activator.Walker;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.BoundaryEvent;
import com.lorronor.dela.bpmn.model.IntermediateCatchEvent;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Step;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class EventDefinition extends Base
{
	private Event _event = null;

	public EventDefinition(final XmlItem item, final BpmnService bpmn)
	{
		super(item, bpmn);
	}

	public Event getEvent()
	{
		if(_event == null)
		{
			// The direct XML container is expected to carry an Event activator. A null result is
			// not cached, so the lookup repeats.
			_event = item.getContainer().getActivator(Event.class);
		}
		return _event;
	}

	public Starter getSequenceDefinition()
	{
		return getEvent().getSequenceDefinition();
	}

	/**
	 * Subclasses supply the role-specific activators, which are added in
	 * getAdditionalElementActivators before the matching walker.
	 */
	public abstract List<Activator> getThrowActivators();
	public abstract List<Activator> getCatchActivators();

	private class ThrowWalker implements Walker
	{
		@Override
		public Starter getSequenceDefinition() { return EventDefinition.this.getEvent().getSequenceDefinition(); }

		@Override
		public boolean doTerminate(final Step step) { return false; }

		@Override
		public Collection<? extends Activator> getNext(final Step step)
		{
			final List<EventDefinition> eventDefinitions = EventDefinition.this.getEvent().getEventDefinitions();
			// The next index is this definition's position in the event's list plus one. With
			// three definitions, the one at index 1 leads to index 2, and the one at index 2 leads
			// to the outgoing flows.
			final int nextIndex = eventDefinitions.indexOf(EventDefinition.this)+1;
			if(nextIndex >= eventDefinitions.size())
			{
				return EventDefinition.this.getEvent().getFlowOutgoing();
			}
			return Collections.singletonList( eventDefinitions.get(nextIndex) );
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
		@Override
		public void beforeActivate() { }
		@Override
		public void onActivate() { }
		@Override
		public void onDeactivate() { }
		@Override
		public Item getItem() { return EventDefinition.this.item; }
	}

	private class CatchPauserWalker implements Pauser, Walker
	{
		@Override
		public boolean waitCoDependantPausesInsteadOfProceed(final Step step)
		{
			// Waits for every sibling definition before proceeding only when parallelMultiple is
			// "true" and there are two or more definitions, so a single definition never waits.
			// The cast expects the container to be an EventCatch.
			final EventCatch eventCatch = (EventCatch) EventDefinition.this.getEvent();
			return eventCatch.doCatchEvery() && eventCatch.getEventDefinitions().size() > 1;
		}

		@Override
		public boolean replenishCoDependantPausesUponProceed(final Step step)
		{
			final EventCatch eventCatch = (EventCatch) EventDefinition.this.getEvent();
			// Intermediate catches never re-arm. Boundary events read cancelActivity and other
			// catches read isInterrupting, re-arming only when that attribute is present and not
			// exactly "true". So "false" re-arms, and a missing attribute does not.
			if(eventCatch instanceof IntermediateCatchEvent)
			{
				return false;
			}
			else if(eventCatch instanceof BoundaryEvent)
			{
				final String cancelMaster = eventCatch.item.getAttribute("cancelActivity");
				if(cancelMaster == null)
				{
					return false;
				}
				return !"true".equals(cancelMaster);
			}
			else
			{
				final String cancelMaster = eventCatch.item.getAttribute("isInterrupting");
				if(cancelMaster == null)
				{
					return false;
				}
				return !"true".equals(cancelMaster);
			}
		}

		@Override
		public boolean doState() { return false; }

		@Override
		public void onState(final Step step) { }
		@Override
		public void onUnstate(final Step step) { }
		@Override
		public void onProceed(final Step step) { }
		@Override
		public Item getItem() { return EventDefinition.this.item; }
		@Override
		public void beforeActivate() { }
		@Override
		public void onActivate() { }
		@Override
		public void onDeactivate() { }
		@Override
		public Starter getSequenceDefinition() { return EventDefinition.this.getEvent().getSequenceDefinition(); }
		@Override
		public boolean doTerminate(final Step step) { return false; }
		@Override
		public Collection<? extends Activator> getNext(final Step step)
		{
			return EventDefinition.this.getEvent().getFlowOutgoing();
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

	@Override
	public final List<Activator> getAdditionalElementActivators()
	{
		final XmlItem eventItem = item.getContainer();
		final List<Activator> ret = super.getAdditionalElementActivators();
		// The role is chosen by the container's tag name alone. Any other event tag, including
		// start and boundary events, gets catch behaviour.
		if( eventItem.getTagName().equals("endEvent") || eventItem.getTagName().equals("intermediateThrowEvent") )
		{
			ret.addAll( getThrowActivators() );
			ret.add( new ThrowWalker() );
		}
		else
		{
			ret.addAll( getCatchActivators() );
			ret.add( new CatchPauserWalker() );
		}
		return ret;
	}
}
