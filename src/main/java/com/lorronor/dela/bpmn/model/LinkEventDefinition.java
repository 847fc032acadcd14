/*
 * Connects link events by name. Walking from a link definition continues along the outgoing flows
 * of every intermediate catch event that holds a link definition with an equal name attribute. The
 * matching flows are found once, by scanning all model items, and are then cached. It supplies no
 * throw or catch activators, so it acts only as a walker.
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.activator.Walker;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.base.EventDefinition;
import com.lorronor.dela.bpmn.model.base.Flow;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Step;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LinkEventDefinition extends EventDefinition implements Walker {

	/**
	 * Holds the cached outgoing flows of all matching catch events; it stays null until getNext
	 * first runs.
	 */
	private Collection<Flow> _linkOuts = null;
	
	public LinkEventDefinition(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}
	
	private Collection<Flow> _getLinked() {
		if (_linkOuts == null) {
			// A set keeps a flow only once, even when one catcher holds two matching link
			// definitions.
			final Set<Flow> linkOuts = new HashSet<>();
			for (XmlItem possibleCatch : item.getModel().getItems()) {
				
				// Items without an intermediate catch event activator are skipped, so only
				// catching events can be link targets.
				final IntermediateCatchEvent catcher = possibleCatch.getActivator(IntermediateCatchEvent.class);
				if (catcher == null) {
					continue;
				}
				
				for (EventDefinition ed : catcher.getEventDefinitions()) {
					if (!(ed instanceof LinkEventDefinition)) {
						continue;
					}
					// Every catcher whose link name is equal contributes its flows, so one throw
					// link can continue along several paths.
					if (this.getName().equals(((LinkEventDefinition)ed).getName())) {
						linkOuts.addAll(catcher.getFlowOutgoing());
					}
				}
				
			}
			// The set is copied into an unmodifiable list; since the set is a HashSet, the order
			// of the flows is not predictable.
			_linkOuts = Collections.unmodifiableList(new ArrayList<Flow>(linkOuts));
		}

		return _linkOuts;
	}

	public String getName() {
		return item.getAttribute("name");
	}

	@Override
	public List<Activator> getThrowActivators() {
		// Both activator lists are empty, so link events get no emitter or stater from this
		// definition.
		return Collections.EMPTY_LIST;
	}

	@Override
	public List<Activator> getCatchActivators() {
		return Collections.EMPTY_LIST;
	}

	@Override
	public boolean doTerminate(Step step) {
		return false;
	}

	@Override
	public Collection<? extends Activator> getNext(Step step) {
		// Returns the cached flows from matching catch events as the next activators.
		return _getLinked();
	}

	@Override
	public Collection<? extends Activator> getImmediateNext(Step step) {
		return null;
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
}
