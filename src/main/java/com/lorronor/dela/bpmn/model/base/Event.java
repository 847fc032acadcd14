/*
 * Gathers an event's definitions from its direct children once and exposes them as an unmodifiable
 * list.
 */
package com.lorronor.dela.bpmn.model.base;

import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.model.xml.XmlItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Event extends Block
{
	private List<EventDefinition> _eventDefinitions = null;

	public Event(final XmlItem item, final BpmnService bpmn)
	{
		super(item, bpmn);
	}

	public List<EventDefinition> getEventDefinitions()
	{
		if(_eventDefinitions == null)
		{
			final List<EventDefinition> eventDefinitions = new ArrayList<>();
			// Any direct child with an EventDefinition activator counts, in document order, and
			// this order drives the throw chain in EventDefinition.
			for(final XmlItem contained : item.getContainedItems())
			{
				final EventDefinition ed = contained.getActivator(EventDefinition.class);
				if(ed != null)
				{
					eventDefinitions.add(ed);
				}
			}
			_eventDefinitions = Collections.unmodifiableList(eventDefinitions);
		}
		return _eventDefinitions;
	}
}
