/*
 * When a step moves to several next steps, gives each qualifying destination its own InputStream
 * body by wrapping it in a ParallelStream. A destination qualifies if any of its activators is a
 * Starter, or if none is a Stater whose doState returns true. When consecutive destinations hold
 * the same source stream, each new wrapper is built on the previous one.
 */
package com.lorronor.dela.service.exchange;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.activator.Starter;
import com.lorronor.dela.activator.Stater;
import com.lorronor.dela.activator.Walker;
import com.lorronor.dela.run.Step;
import com.zenlanex.utilities.ParallelStream;

import java.io.InputStream;

import org.apache.camel.Exchange;

public abstract class AbstractExchangeStreamForker implements Walker {

    @Override
    public void onNext(Step step, Step[] destinations) {

        // Holds the wrapper made for the previous destination; it becomes null whenever that
        // destination had no stream body.
        ParallelStream alreadyParallelized = null;

        // stream bodies are forked for startable destinations and for those that don't keep state
        for (Step dest : destinations) {
            boolean isStartable = false;
            boolean isStatable = false;
            for (Activator act : dest.getItem().getActivators()) {
                if (act instanceof Starter) {
                    isStartable = true;
                }
                if (act instanceof Stater) {
                    if (((Stater) act).doState()) {
                        isStatable = true;
                    }
                }
                // Once both flags are set, neither can change, so the scan stops.
                if (isStatable && isStartable) {
                    break;
                }
            }
            if (isStartable) {
                alreadyParallelized = _doFork(dest, alreadyParallelized);
            } else if (!isStatable){ // then its a servicer or a waiter
                alreadyParallelized = _doFork(dest, alreadyParallelized);
            }
        }
    }

    private ParallelStream _doFork(Step step, ParallelStream alreadyParallelized) {
        Exchange exchange = (Exchange) step.getTransactionContext().get("exchange");
        if (exchange != null) {
            Object body = exchange.getIn().getBody();
            if (body instanceof InputStream) {
                InputStream stream = (InputStream) body;
                // If this destination holds the stream the previous wrapper was built on, the new
                // wrapper reads from that wrapper instead of the raw stream.
                if (alreadyParallelized != null && alreadyParallelized.getSource() == stream) {
                    stream = alreadyParallelized;
                }
                ParallelStream parallelStream = new ParallelStream(stream);
                exchange = exchange.copy(); // the branches shared one exchange, and so one stream
                step.getTransactionContext().put("exchange", exchange);
                // Only this destination's own copy gets the wrapper as its body.
                exchange.getIn().setBody(parallelStream);
                return parallelStream;
            }
        }
        // A missing exchange or a body that is not a stream gives null, which stops chaining to
        // the next destination.
        return null;
    }
}
