/*
 * Starter for a BPMN process or subprocess item, whose code is the item's id attribute. Once,
 * lazily and under the object's lock, it sorts the contained items into default begins, event
 * begins, and the begins of event subprocesses, and the three getters share that cached result.
 * getWaitsUponBegin turns each given begin that carries an event definition into that definition's
 * event and appends the event-subprocess begins. The start, finish and cancel hooks do nothing.
 */
package com.lorronor.dela.bpmn;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.activator.Starter;
import com.lorronor.dela.activator.Stater;
import com.lorronor.dela.bpmn.model.BoundaryEvent;
import com.lorronor.dela.bpmn.model.IntermediateCatchEvent;
import com.lorronor.dela.bpmn.model.LinkEventDefinition;
import com.lorronor.dela.bpmn.model.StartEvent;
import com.lorronor.dela.bpmn.model.base.Base;
import com.lorronor.dela.bpmn.model.base.Block;
import com.lorronor.dela.bpmn.model.base.EventDefinition;
import com.lorronor.dela.bpmn.model.base.Task;
import com.lorronor.dela.model.xml.XmlItem;
import com.lorronor.dela.run.Step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BaseProcesser extends BpmnActivator implements Starter {
    /**
     * Because the field is volatile, a thread that reads it as non-null also sees the two plain
     * lists written before it.
     */
    private volatile List<Base> _starters = null; // set last: the getters read the others once it is there
    /**
     * Begins that wait for something: start events with event definitions, and other begin items
     * that have no starter but do have a stater answering doState with true.
     */
    private List<Base> _eventStarters = null;
    /**
     * Event-subprocess begins without duplicates: for an interrupting start event, its event
     * definitions; otherwise the begin itself.
     */
    private List<Base> _eventSubprocessStarters = null;

    public BaseProcesser(XmlItem item, BpmnService bpmn) {
        super(item, bpmn);
    }

    @Override
    public String getCode() {
        return item.getAttribute("id");
    }

    /**
     * The lists are built at most once. The lock stops two first callers from building them
     * together, and the second null check lets a caller that waited for the lock skip the work.
     */
    private synchronized void _loadStarters() {
        if (_starters == null) {
            ArrayList<Base> starters = new ArrayList<>();
            ArrayList<Base> eventStarters = new ArrayList<>();
            ArrayList<BaseProcesser> eventSubprocesses = new ArrayList<>();

            // The label lets the link check below skip to the next contained item.
            items: for (XmlItem contained : item.getContainedItems()) {
                Block block = contained.getActivator(Block.class);
                // Only a block with a non-null, empty incoming flow list can be a begin; a null
                // list, or any incoming flow, rules the item out.
                if (block != null && block.getFlowIncoming() != null && block.getFlowIncoming().isEmpty()) {
                    StartEvent startEvent = contained.getActivator(StartEvent.class);
                    BaseProcesser processer = contained.getActivator(BaseProcesser.class);
                    if (startEvent != null) {
                        // A start event with no event definitions begins by default, while one
                        // with definitions waits for its event.
                        if (startEvent.getEventDefinitions().isEmpty()) {
                            starters.add(startEvent);
                        }
                        else {
                            eventStarters.add(startEvent);
                        }
                    }
                    else if (processer != null) {
                        // A nested process counts only when it has event begins of its own, and
                        // asking for them runs that process's own lazy loading; other nested
                        // processes are ignored.
                        if (!processer.getEventBegin().isEmpty()) {
                            eventSubprocesses.add(processer);
                        }
                    }
                    else {
                        Task task = contained.getActivator(Task.class);
                        // Compensation tasks are never begins.
                        if (task != null && task.isForCompensation()) {
                            // no-op
                        }
                        else {
                            BoundaryEvent boundary = contained.getActivator(BoundaryEvent.class);

                            // Boundary events are never begins either.
                            if (boundary != null) {
                                // no-op
                            }
                            else {
                                // A catch event that has any link event definition is skipped
                                // entirely.
                                IntermediateCatchEvent possibleLink = contained.getActivator(IntermediateCatchEvent.class);
                                if (possibleLink != null) {
                                    for (EventDefinition mayBeLink : possibleLink.getEventDefinitions()) {
                                        if (mayBeLink instanceof LinkEventDefinition) {
                                            continue items;
                                        }
                                    }
                                }

                                // Keeps an item already filed as an event begin from also becoming
                                // a default begin.
                                boolean wereWaitStarters = false;

                                // Only items without any starter activator are checked. The first
                                // stater answering doState with true makes the item's Base an
                                // event begin, and the break stops at that one.
                                if (contained.getActivators(Starter.class).isEmpty()) {
                                    if (!contained.getActivators(Stater.class).isEmpty()) {
                                        for (Stater stater : contained.getActivators(Stater.class))
                                            if (stater.doState()) {
                                                eventStarters.add(contained.getActivator(Base.class));
                                                wereWaitStarters = true;
                                                break;
                                            }
                                    }
                                }

                                // For example, a task with no incoming flow and no stater
                                // answering true becomes a default begin.
                                if (!wereWaitStarters) {
                                    starters.add(contained.getActivator(Base.class));
                                }
                            }
                        }
                    }
                }
            }

            _eventStarters = Collections.unmodifiableList(eventStarters);

            // A set, so a begin reached through two subprocesses is kept once; its iteration order
            // does not follow the subprocesses.
            Set<Base> eventSubprocessStarters = new HashSet<>(3);

            // An interrupting start event contributes its event definitions, and any other event
            // begin contributes itself.
            for (BaseProcesser subprocess : eventSubprocesses)
                for (Base eventBegin : subprocess.getEventBegin())
                    if (eventBegin instanceof StartEvent && ((StartEvent) eventBegin).isInterrupting())
                        eventSubprocessStarters.addAll(((StartEvent) eventBegin).getEventDefinitions()); // they wait right in the sequence, so the one caught interrupts it
                    else
                        eventSubprocessStarters.add(eventBegin);

            _eventSubprocessStarters = Collections.unmodifiableList(new ArrayList<>(eventSubprocessStarters));
            _starters = Collections.unmodifiableList(starters);
        }
    }

    @Override
    public List<Base> getDefaultBegin() {
        // Fast path without the lock: once _starters is non-null the lists are never rebuilt.
        if (_starters == null) {
            _loadStarters();
        }

        return _starters;
    }

    @Override
    public List<Base> getEventBegin() {
        if (_starters == null) {
            _loadStarters();
        }

        return _eventStarters;
    }

    @Override
    public List<Base> getWaitsUponBegin(List<? extends Activator> begins) {
        if (_starters == null) {
            _loadStarters();
        }

        // Created only when some begin has an event definition, so the common case returns the
        // shared list without copying.
        ArrayList<Base> newBegins = null;

        for (Activator begin : begins) {
            // Each begin's item is asked for an EventDefinition activator; when one is found, the
            // definition's event is used in place of the begin.
            EventDefinition evDef = begin.getItem().getActivator(EventDefinition.class);
            if (evDef != null) {
                if (newBegins == null) {
                    newBegins = new ArrayList<>(3);
                }

                newBegins.add(evDef.getEvent());
            }
        }

        // No begin had an event definition, so the cached unmodifiable list is returned as is.
        if (newBegins == null) {
            return _eventSubprocessStarters;
        }

        // Example: begins holding one item with an event definition and one without give that
        // definition's event followed by every event-subprocess begin; the begin without a
        // definition is dropped.
        newBegins.addAll(_eventSubprocessStarters);

        return newBegins;
    }

    @Override
    public void onStart(Step step) {
        //no-op
    }

    @Override
    public void onFinish(Step step) {
        //no-op
    }

    @Override
    public void onCancel(Step step) {
        //no-op
    }
}
