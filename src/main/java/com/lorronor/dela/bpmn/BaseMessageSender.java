/*
 * A walker that sends a message each time a step visits the BPMN element it shares with its parent
 * activator. The URL is the name of the item referenced by messageRef, parsed as a template
 * against the visiting step, and it is sent with that step through the BPMN message service. It
 * names no sequence definition, never terminates, and returns null for both next and immediate
 * next.
 */
package com.lorronor.dela.bpmn;

import com.lorronor.dela.activator.Starter;
import com.lorronor.dela.activator.Walker;
import com.lorronor.dela.bpmn.model.base.Connected;
import com.lorronor.dela.run.Step;

import java.util.Collection;

public class BaseMessageSender extends BpmnActivator implements Walker {
    /**
     * Takes the parent's item and BPMN service, so both activators act on the same element.
     */
    public BaseMessageSender(BpmnActivator parent) {
        super(parent.item, parent.bpmn);
    }

    @Override
    public void onVisit(Step step) {
        String urlExpr = this.item
                .getModel().getItemByXmlId(this.item.getAttribute("messageRef"))
                .getAttribute("name");
        String url = this.bpmn.script.parse(step, urlExpr);
        this.bpmn.message.sendMessage(url, step);
    }

    @Override
    public Starter getSequenceDefinition() {
        return null;
    }

    @Override
    public boolean doTerminate(Step step) {
        return false;
    }

    @Override
    public Collection<? extends Connected> getNext(Step step) {
        return null;
    }

    @Override
    public Collection<? extends Connected> getImmediateNext(Step step) {
        return null;
    }

    @Override
    public void onEnter(Step step, Step comeFrom) {
    }

    @Override
    public void onLeave(Step step, Step goingTo) {
    }

    @Override
    public void onNext(Step step, Step[] nextSteps) {
    }

    /**
     * The message service is activated before this sender is, so it is ready by the time onVisit
     * sends.
     */
    @Override
    public void beforeActivate() {
        this.bpmn.message.activate();
    }
}
