/*
 * Signal event definition keyed by a signal name, found by following signalRef and evaluated
 * through the script service. The throwing side emits to definitions registered as signal start
 * targets and to run-service waits in the "signal" category with that name. The catching side
 * registers this definition as a start target when it sits in a startEvent, and always adds a
 * waiter whose handler is that name. Throw and catch sides meet only through this resolved string.
 */
package com.lorronor.dela.bpmn.model;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.activator.Beginner;
import com.lorronor.dela.activator.Emitter;
import com.lorronor.dela.activator.Waiter;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.base.Base;
import com.lorronor.dela.bpmn.model.base.EventDefinition;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Step;
import com.lorronor.dela.run.Wait;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SignalEventDefinition extends EventDefinition {

	public SignalEventDefinition(XmlItem item, BpmnService bpmn) {
		super(item, bpmn);
	}

	@Override
	public List<Activator> getThrowActivators() {
		return Collections.singletonList(
		// @formatter:off
			new Emitter() {
				@Override
				public void onActivate() {
				}

				@Override
				public void onDeactivate() {
				}

				@Override
				public void beforeActivate() {
				}

				@Override
				public void beforeEmit(Step step) {
				}

				@Override
				public void onEmit(Step step, Step elementWait) {
				}

				@Override
				public Collection<Base> doEmitToStart(Step step) {
					// Start targets are looked up under the name parsed against the emitting step;
					// subscribeAsEventBegin registers with a null step, so both must yield the
					// same string to match.
					return bpmn.signal.getStartingSignalTarget(
							bpmn.script.parse(step, getName())
					);
				}

				@Override
				public Iterable<Wait> doEmit(Step step) {
					// Only the "signal" category and the parsed name are given; the four remaining
					// criteria are passed as null, together with the step's transaction context.
					return bpmn.exchange.getRunService().getWaits(
							"signal",
							bpmn.script.parse(step, getName()),
							null, null, null, null,
							step.getTransactionContext()
					);
				}

				@Override
				public Item getItem() {
					return item;
				}
			});
		// @formatter:on
	}

	@Override
	public List<Activator> getCatchActivators() {
		List<Activator> ret = new ArrayList<>(4);

		// The container is the event element, so only a definition inside a startEvent gets a
		// Beginner; any other catching event gets just the Waiter.
		XmlItem eventItem = item.getContainer();
		// @formatter:off
		if (eventItem.getTagName().equals("startEvent")) {
			ret.add(new Beginner() {

				@Override
				public void subscribeAsEventBegin() {
					// Parsed with a null step, since subscription happens outside any run step.
					bpmn.signal.registerStartingSignalTarget(
							bpmn.script.parse((Step) null, getName()),
							SignalEventDefinition.this
					);
				}

				@Override
				public void unsubscribeAsEventBegin() {
					// The name is parsed again the same way and must yield the same string as at
					// subscription for this target to be removed.
					bpmn.signal.unRegisterStartingSignalTarget(
							bpmn.script.parse((Step) null, getName()),
							SignalEventDefinition.this
					);
				}

				@Override
				public void onActivate() {
				}

				@Override
				public void onDeactivate() {
				}

				@Override
				public void beforeActivate() {
				}

				@Override
				public Item getItem() {
					return item;
				}

			});
		}

		ret.add(new Waiter() {
			@Override
			public void onActivate() {
			}

			@Override
			public void onDeactivate() {
			}

			@Override
			public void beforeActivate() {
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

			@Override
			public boolean waitCoDependantPausesInsteadOfProceed(Step step) {
				return false;
			}

			@Override
			public boolean replenishCoDependantPausesUponProceed(Step step) {
				return false;
			}

			@Override
			public boolean doState() {
				return true;
			}

			@Override
			public String getHandler(Wait wait) {
				// The handler is the name parsed against the wait's sequence, the same value
				// doEmit passes when it queries signal waits.
				return bpmn.script.parse(wait.getSequence(), getName());
			}

			@Override
			public Object getSorter(Wait wait) {
				return null;
			}

			@Override
			public String[] getTags(Wait wait) {
				return null;
			}

			@Override
			public String getCategory() {
				return "signal";
			}

			@Override
			public Item getItem() {
				return item;
			}
			// @formatter:on
		});
		return ret;
	}

	public String getName() {
		// Resolves signalRef to the referenced item by XML id and returns its raw name attribute;
		// every caller here passes it through bpmn.script.parse first.
		return item.getModel().getItemByXmlId(item.getAttribute("signalRef")).getAttribute("name");
	}
}
