/*
 * Runs a chain of Camel processors, built from the subclass's service definition, over the step's
 * exchange each time the step is visited. The processors are built once and then reused. Errors go
 * into the transaction context under "exception" and are not thrown. When a processor sets an out
 * message, that message becomes the next processor's in, and the replaced in messages pile up in
 * the "DelaPipedInputs" property.
 */
package com.lorronor.dela.service.exchange;

import com.lorronor.dela.activator.Walker;
import com.lorronor.dela.run.Step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.impl.DefaultExchange;

public abstract class AbstractExchangeServicer implements Walker {

    private final ExchangeService _camel;
    /**
     * Stays null if building fails, so the next visit tries again.
     */
    private transient List<Processor> _itemProcessor = null;

    public AbstractExchangeServicer(ExchangeService camel) {
        _camel = camel;
    }

    @Override
    public void onActivate() {
        _camel.activate();
    }

    public abstract String getServiceDefinition();

    private List<Processor> _getProcessors() throws Exception {

        if (_itemProcessor == null) {
            String serviceDef = getServiceDefinition();
            List<Processor> processors = _camel.createProcessors(getItem().getModel(), serviceDef);
            _itemProcessor = Collections.unmodifiableList(processors);
        }
        return _itemProcessor;
    }

    @Override
    public void onVisit(Step step) {
        List<Processor> processors;
        try {
            processors = _getProcessors();
        } catch (Exception e) {
            step.getTransactionContext().put("exception", e);
            return;
        }
        Map<String, Object> trctx = step.getTransactionContext();
        Exchange exch = (Exchange) trctx.get("exchange");
        if (exch == null) {
            exch = new DefaultExchange(_camel.getCamelContext());
            exch.setProperty("DelaOriginatingStepId", step.getId());
            trctx.put("exchange", exch);
            // A new exchange's body is the step's transaction context map itself.
            exch.getIn().setBody(step.getTransactionContext());
        }

        try {
            for (Processor processor : processors) {
                processor.process(exch);
                // The failure is recorded and cleared so the following processors still run; a
                // later failure replaces the earlier "exception" entry.
                if (exch.isFailed()) {
                    trctx.put("exception", exch.getException());
                    exch.setException(null);
                    exch.getIn().setFault(false);
                }
                // With two processors that each set an out, the list ends up holding the original
                // in and the first out, and the in is the second out.
                if (exch.hasOut()) {
                    ArrayList<Message> piped = exch.getProperty("DelaPipedInputs", ArrayList.class);
                    if (piped == null) {
                        piped = new ArrayList<>(3);
                        exch.setProperty("DelaPipedInputs", piped);
                    }
                    piped.add(exch.getIn());
                    exch.setIn(exch.getOut());
                    exch.setOut(null);
                }
            }
        } catch (Exception e) {
            // A thrown exception stops the remaining processors and, unlike the failures cleared
            // above, stays set on the exchange.
            exch.setException(e);
            trctx.put("exception", e);
        }
    }
}
