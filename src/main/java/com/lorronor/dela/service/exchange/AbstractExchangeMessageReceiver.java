/*
 * Base for items that wait for, or are begun by, messages from an ExchangeMessageService.
 * onActivate fetches the consumer for the subclass's URI and adds the subclass's handler
 * expression to it. Begin subscription then adds or removes this object in that consumer's
 * starters, so onActivate must run first. Wait handlers are produced by the messaging service for
 * this receiver.
 */
package com.lorronor.dela.service.exchange;

import com.lorronor.dela.activator.Beginner;
import com.lorronor.dela.activator.Waiter;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.run.Wait;

public abstract class AbstractExchangeMessageReceiver implements Waiter<String>, Beginner {

    static final String MESSAGECATEGORY = "message";

    private final Item _item;
    private final ExchangeMessageService _messenger;
    /**
     * Stays null until onActivate; the subscribe methods rely on it being set.
     */
    private ExchangeMessageService.MessageProcessor _processor = null;

    public AbstractExchangeMessageReceiver(Item item, ExchangeMessageService messenger) {
        _item = item;
        _messenger = messenger;
    }

    public abstract String getUri();

    public abstract String getStepHandlerExpression();

    @Override
    public Item getItem() {
        return _item;
    }

    @Override
    public String getHandler(Wait step) {
        return _messenger.generateWaitingHandler(step, this);
    }

    @Override
    public void onActivate() {
        _messenger.activate();
        _processor = _messenger.getOrCreateConsumer(this.getUri());
        
        String incomingExpr = getStepHandlerExpression();
        // A null or empty expression is not registered with the consumer.
        if (incomingExpr != null && incomingExpr.length() > 0) {
            _processor._incomingHandlerExpressions.add(getStepHandlerExpression());
        }
    }

    @Override
    public void subscribeAsEventBegin() {
        _processor._starters.add(this);
    }

    @Override
    public void unsubscribeAsEventBegin() {
        _processor._starters.remove(this);
    }

    @Override
    public String getCategory() {
        return MESSAGECATEGORY;
    }

}
