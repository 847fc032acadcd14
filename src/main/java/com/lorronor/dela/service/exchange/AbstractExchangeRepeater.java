/*
 * Repeats a step once for each element of a value computed by a chain of Camel expressions.
 * beforeRepetitions evaluates the chain on the step's exchange, stores an iterator on that source
 * exchange and puts a linked child exchange in the transaction context. doRepeatCheckBefore
 * advances the iterator once per repetition and places the next element in a fresh copy's body.
 * afterRepetitions puts the source exchange back. Without a repeat expression definition, every
 * hook allows one pass and changes nothing.
 */
package com.lorronor.dela.service.exchange;

import com.lorronor.dela.activator.Repeater;
import com.lorronor.dela.run.Step;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Expression;
import org.apache.camel.impl.DefaultExchange;

public abstract class AbstractExchangeRepeater implements Repeater {

    private final ExchangeService _service;
    /**
     * Built lazily and then reused; an empty list when the subclass gives no definition.
     */
    private List<Expression> _itemExpressions = null;

    public AbstractExchangeRepeater(ExchangeService camelService) {
        this._service = camelService;
    }

    @Override
    public void onActivate() {
        _service.activate();
    }

    private List<Expression> _getExpressions() {
        if (_itemExpressions == null) {
            String expressionDefinition = this.getRepeatExpressionDefinition();
            if (expressionDefinition != null) {
                List<Expression> expressions;
                try {
                    expressions = _service.createExpression(expressionDefinition);
                } catch (Exception e) {
                    // On failure the field stays null, so the next call tries to build the
                    // expressions again.
                    throw new RuntimeException(e);
                }
                _itemExpressions = Collections.unmodifiableList(expressions);
            } else {
                _itemExpressions = Collections.EMPTY_LIST;
            }
        }
        return _itemExpressions;
    }

    public abstract String getRepeatExpressionDefinition();

    @Override
    public void beforeRepetitions(Step wait) {
        List<Expression> expressions = _getExpressions();
        if (!expressions.isEmpty()) {
            // Reuses an exchange left by an earlier step; otherwise creates one that records the
            // step and its item.
            Exchange exch = (Exchange) wait.getTransactionContext().get("exchange");
            if (exch == null) {
                exch = new DefaultExchange(_service.getCamelContext());
                exch.setProperty("DelaOriginatingStep", wait);
                exch.setProperty("DelaOriginatingItem", wait.getItem());
                wait.getTransactionContext().put("exchange", exch);
            }
            // After the loop, body holds the last expression's result, since each expression read
            // the previous one's output.
            Object body = exch.getIn().getBody();
            Exchange chained = exch.copy(); // each expression goes on from the result of the one before
            for (Expression expression : expressions) {
                body = expression.evaluate(chained, Object.class);
                chained.getIn().setBody(body);
            }
            Iterator iterator;
            // A null result still gives one repetition, with a null body.
            if (body == null) {
                iterator = Collections.singletonList(null).iterator();
            } else if (body instanceof Iterable) {
                iterator = ((Iterable) body).iterator();
            } else if (body instanceof Iterator) {
                iterator = (Iterator) body;
            } else if (body instanceof Map) {
                // A Map is iterated as its entries.
                iterator = (((Map) body).entrySet()).iterator();
            } else if (body.getClass().isArray()) {
                Object[] arr = new Object[Array.getLength(body)];
                // element-wise copy boxes the elements of primitive arrays too
                for (int i = 0; i < arr.length; i++) {
                    arr[i] = Array.get(body, i);
                }
                iterator = Arrays.asList(arr).iterator();
            } else {
                // Any other single object gives exactly one repetition.
                iterator = Collections.singletonList(body).iterator();
            }
            // The iterator lives only on the source exchange; child copies reach it through the
            // link property set below.
            exch.setProperty("DelaMultipleIterator", iterator);

            exch.setProperty("DelaStep", wait);
            // The child copy drops the iterator, links back to the source and starts its count at
            // -1, so the first advance makes it 0.
            Exchange iterExchange = exch.copy();
            iterExchange.removeProperty("DelaMultipleIterator");
            iterExchange.setProperty("DelaMultipleIteratorSource", exch);
            iterExchange.setProperty("DelaMultipleCount", -1L);
            wait.getTransactionContext().put("exchange", iterExchange);
        }
    }

    @Override
    public boolean doRepeatCheckBefore(Step wait) {
        if (_getExpressions().isEmpty()) {
            return true;
        }
        Map<String, Object> trctx = wait.getTransactionContext();
        Exchange iterExchange = (Exchange) trctx.get("exchange");
        if (iterExchange != null) {
            // Each repetition works on a fresh copy, so the previous repetition's exchange is not
            // changed.
            iterExchange = iterExchange.copy(true);
            trctx.put("exchange", iterExchange);
            Exchange upperExchange = iterExchange.getProperty("DelaMultipleIteratorSource", Exchange.class);
            if (upperExchange != null) {
                Iterator iterator = upperExchange.getProperty("DelaMultipleIterator", Iterator.class);
                // With no iterator on the source, the step runs without advancing.
                if (iterator == null) {
                    return true;
                }
                // For a list [a, b], the first call sets count 0 and body a, the second sets count
                // 1 and body b, and the third returns false, ending the repetitions.
                if (iterator.hasNext()) {
                    long count = iterExchange.getProperty("DelaMultipleCount", Long.class);
                    count++;
                    iterExchange.setProperty("DelaMultipleCount", count);
                    Object next = iterator.next();
                    iterExchange.getIn().setBody(next);
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public void afterRepetitions(Step wait) {
        if (_getExpressions().isEmpty()) {
            return;
        }
        Map<String, Object> trctx = wait.getTransactionContext();
        Exchange curExchange = (Exchange) trctx.get("exchange");
        if (curExchange != null) {
            // Restores the source exchange with its iterator removed; the last child exchange is
            // dropped from the context.
            Exchange oldExchange = curExchange.getProperty("DelaMultipleIteratorSource", Exchange.class);
            if (oldExchange != null) {
                oldExchange.removeProperty("DelaMultipleIterator");
                trctx.put("exchange", oldExchange);
            }
        }
    }

}
