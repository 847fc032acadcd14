/*
 * Receives messages for one BPMN element, built on the exchange receiver base with the element's
 * item and the BPMN message service. It finds its URI by following the item's messageRef attribute
 * to the referenced item and parsing that item's name as a template in the service's global script
 * context. It returns null for sorter and tags and false for both co-dependant pause choices.
 * doState answers true, and the state hooks do nothing.
 */
package com.lorronor.dela.bpmn;

import com.lorronor.dela.run.Step;
import com.lorronor.dela.run.Wait;
import com.lorronor.dela.service.exchange.AbstractExchangeMessageReceiver;

public class BaseMessageReceiver extends AbstractExchangeMessageReceiver {
    private final BpmnActivator _messageElement;

    public BaseMessageReceiver(BpmnActivator messageElement) {
        super(messageElement.item, messageElement.bpmn.message);
        _messageElement = messageElement;
    }

    @Override
    public String getUri() {
        // The referenced item's name is a template; getUri has no step, so it is parsed against
        // the script service's own context.
        String urlExpr = _messageElement.item
                .getModel().getItemByXmlId(_messageElement.item.getAttribute("messageRef"))
                .getAttribute("name");
        return _messageElement.bpmn.script.parse(_messageElement.bpmn.script.getScriptContext(), urlExpr);
    }

    @Override
    public String getStepHandlerExpression() {
        // The existingId attribute is returned as is, unparsed, as the step handler expression.
        return _messageElement.item.getAttribute("existingId");
    }

    @Override
    public String getSorter(Wait wait) {
        return null;
    }

    @Override
    public String[] getTags(Wait wait) {
        return null;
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
    public void onState(Step step) {
    }

    @Override
    public void onUnstate(Step step) {
    }

    @Override
    public void onProceed(Step step) {
    }

    @Override
    public void onDeactivate() {
    }

    /**
     * The BPMN message service is activated before this receiver is.
     */
    @Override
    public void beforeActivate() {
        _messageElement.bpmn.message.activate();
    }
}
