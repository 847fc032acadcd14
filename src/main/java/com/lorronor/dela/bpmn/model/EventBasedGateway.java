/*
 * Models an event-based gateway that is both a walker and a stater. It always holds state and
 * never terminates a step. It offers no regular successors; it offers as immediate successors the
 * events reached directly by its outgoing flows. That event list is built on first use and cached
 * as an unmodifiable list.
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.activator.Stater;
import com.lorronor.dela.activator.Walker;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.base.Block;
import com.lorronor.dela.bpmn.model.base.Connected;
import com.lorronor.dela.bpmn.model.base.Connection;
import com.lorronor.dela.bpmn.model.base.Event;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Step;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class EventBasedGateway extends Block implements Walker, Stater {
	
	/**
	 * Null until the first call to getImmediateNext; after that it is fixed for the life of the
	 * object.
	 */
	private List<Event> _events = null;
	
	public EventBasedGateway(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}
	
	private void _loadEvents() {
		if (_events == null) {
			final List<Event> events = new ArrayList<Event>();
			for (Connection connection : getFlowOutgoing()) {
				Connected connected = connection.getOutgoing();
				// Targets that are not events are skipped, so a flow leading to a task or gateway
				// adds nothing.
				if (connected instanceof Event) {
					events.add((Event)connected);
				}
			}
			_events = Collections.unmodifiableList(events);
		}
	}

	@Override
	public boolean doTerminate(Step step) {
		return false;
	}

	@Override
	public boolean doState() {
		return true;
	}

	@Override
	public Collection<? extends Activator> getNext(Step step) {
		// Returns no regular successors; every successor of this gateway comes from
		// getImmediateNext.
		return Collections.EMPTY_LIST;
	}

	@Override
	public Collection<? extends Activator> getImmediateNext(Step step) {
		// The list is loaded here, just before first use, rather than in the constructor.
		_loadEvents();
		return _events;
	}

	@Override
	public void onVisit(Step step) {
	}

	@Override
	public void onEnter(Step step, Step from) {
	}

	@Override
	public void onLeave(Step step, Step to) {
	}

	@Override
	public void onNext(Step step, Step[] destinations) {
	}

	@Override
	public void onState(Step step) {
	}

	@Override
	public void onUnstate(Step step) {
	}

	@Override
	public void onProceed(Step step) {
	}
}
