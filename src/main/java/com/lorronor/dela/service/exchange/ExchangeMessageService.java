/*
 * Connects workflow steps to Camel messaging in both directions. For outgoing messages,
 * sendMessage keeps one Exchange in a step's transaction context under "exchange" and sends it to
 * a URI resolved by the script service, using the producer template that activate creates. It
 * records any failure under "exception" and moves a reply into the input. For incoming messages,
 * getOrCreateConsumer adds one route per URI whose MessageProcessor builds "uri@handler" keys,
 * which must match the keys generateWaitingHandler builds for waits. It proceeds each matching
 * wait under a lock and then starts every registered starter receiver. sendMessage needs activate
 * to have run first, because _sender stays null until then.
 */
package com.lorronor.dela.service.exchange;

import com.lorronor.dela.LockService;
import com.lorronor.dela.RunService;
import com.lorronor.dela.ScriptService;
import com.lorronor.dela.StateService;
import com.lorronor.dela.run.Step;
import com.lorronor.dela.run.Wait;
import com.zenlanex.utilities.MergedMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultExchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExchangeMessageService {

    private static final Logger LOG = LoggerFactory.getLogger(ExchangeMessageService.class);

    /**
     * Makes repeated activate or deactivate calls do nothing; both methods are synchronized, so
     * the check and the update happen together.
     */
    private boolean _activated = false;

    private final ExchangeService _camel;

    /**
     * Holds one MessageProcessor per consumer URI and is guarded by its own monitor. Nothing here
     * removes entries, so each URI gets at most one route.
     */
    private final Map<String, MessageProcessor> _uriProcessor = new HashMap();

    private final ScriptService _script;
    private final StateService _state;
    private final RunService _run;
    private final LockService _lock;

    /**
     * Created in activate and stopped and set to null in deactivate; sendMessage uses it without
     * checking for null.
     */
    private ProducerTemplate _sender = null;

    public ExchangeMessageService(final ExchangeService camel, final ScriptService script, final LockService lock) {
        _camel = camel;
        _script = script;

        _run = camel.getRunService();
        _state = _run.getStateService();
        _lock = lock;
    }

    /**
     * Activates the script, lock and Camel services first, because the Camel context that the
     * producer template comes from is null until ExchangeService.activate has run.
     */
    public synchronized void activate() {

        if (_activated) {
            return;
        }

        _script.activate();
        _lock.activate();

        _camel.activate();

        _sender = _camel.getCamelContext().createProducerTemplate();

        _activated = true;

        LOG.info("Exchange Message Service activated");
    }

    /**
     * Stops only the producer template; the script, lock and Camel services and any consumer
     * routes already added are left running.
     */
    public synchronized void deactivate() {

        if (!_activated) {
            return;
        }

        try {
            _sender.stop();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        _sender = null;

        _activated = false;

        LOG.info("Exchange Message Service deactivated");
    }

    public void sendMessage(final String uri, final Step step) {

        // Reusing the exchange from the transaction context lets later sends in the same
        // transaction see the replies of earlier ones.
        Exchange exch = (Exchange) step.getTransactionContext().get("exchange");

        if (exch == null) {
            exch = new DefaultExchange(_camel.getCamelContext());
            exch.setProperty("DelaOriginatingStepId", step.getId());
            // The first input body is the step's transaction context map itself.
            exch.getIn().setBody(step.getTransactionContext());
            step.getTransactionContext().put("exchange", exch);
        }

        // Clears the error left by an earlier send, so that isFailed reports only on this send.
        exch.setException(null);

        try {
            // The URI is first parsed as a script against the step, so it can hold expressions;
            // send returns the exchange after processing.
            exch = _sender.send((String) _script.parse(step, uri), exch);
        } catch (Exception e) {
            step.getTransactionContext().put("exception", e);
        }

        // Moves the failure into the transaction context and resets the exception and fault flags,
        // so the reused exchange starts clean on the next send.
        if (exch.isFailed()) {
            step.getTransactionContext().put("exception", exch.getException());
            exch.setException(null);
            exch.getIn().setFault(false);
        }

        // keep the previous input and make the reply the new input
        if (exch.hasOut()) {
            // Example: after two sends that both reply, this list holds the original input and
            // then the first reply, and the input is the second reply.
            ArrayList<Message> piped = exch.getProperty("DelaPipedInputs", ArrayList.class);
            if (piped == null) {
                piped = new ArrayList(3);
                exch.setProperty("DelaPipedInputs", piped);
            }
            piped.add(exch.getIn());

            exch.setIn(exch.getOut());
            exch.setOut(null);
        }


    }

    /**
     * Adds the route to the Camel context before it registers the processor. If addRoutes fails,
     * nothing is stored and a RuntimeException is thrown, so a later call tries again.
     */
    MessageProcessor getOrCreateConsumer(String uri) {
        synchronized (_uriProcessor) {
            MessageProcessor ret = _uriProcessor.get(uri);
            if (ret == null) {
                CamelContext context = _camel.getCamelContext();
                ret = new MessageProcessor(uri);
                MessageProcessor processor = ret;
                try {
                    RouteBuilder builder = new RouteBuilder() {
                        @Override
                        public void configure() throws Exception {
                            from(uri)
                            .process(processor);
                        }
                    };
                    context.addRoutes(builder);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                _uriProcessor.put(uri, processor);
            }
            return ret;
        }
    }

    /**
     * Builds the key that process matches against: the URI, then "@", then the parsed expression,
     * or just "uri@" when there is no expression. Example: URI "jms:q" with an expression that
     * evaluates to "42" gives "jms:q@42".
     */
    String generateWaitingHandler(Step step, AbstractExchangeMessageReceiver receiver) {
        final String handlerExpression = receiver.getStepHandlerExpression();
        final String uri = receiver.getUri();

        String ret = uri + "@";

        if (handlerExpression != null) {
            ret += _script.parse(step.getSequence(), handlerExpression);
        }
        return ret;
    }

    class MessageProcessor implements Processor {

        private final String _url;

        /**
         * Read under its own monitor in process; each expression is evaluated once per incoming
         * message.
         */
        final Set<String> _incomingHandlerExpressions = new HashSet<String>();

        /**
         * Receivers that start a new run for every message arriving on this URI.
         */
        final Set<AbstractExchangeMessageReceiver> _starters = new HashSet<AbstractExchangeMessageReceiver>();

        private MessageProcessor(String url) {
            this._url = url;
        }

        @Override
        public void process(Exchange exchange) throws Exception {

            // Handler expressions are evaluated against the global context together with the
            // incoming exchange, which is under "exchange".
            MergedMap incomingContext = new MergedMap();

            incomingContext.add(_state.getGlobalContext());
            incomingContext.add(Collections.singletonMap("exchange", exchange));

            // All wait dispatch for a message runs while this monitor is held, so on one processor
            // the messages pass through this block one at a time.
            synchronized (_incomingHandlerExpressions) {

                // A set, so that two expressions with the same result lead to a single wait
                // lookup.
                final Set<String> incomingHandlers = new HashSet();

                for (String incomingHandlerExpression : _incomingHandlerExpressions) {
                    incomingHandlers.add((String) _script.parse(incomingContext, incomingHandlerExpression));
                }

                // One map shared by every wait that this message proceeds.
                final Map transactionContext = new HashMap(5);
                transactionContext.put("exchange", exchange);

                for (String incomingHandler : incomingHandlers) {

                    incomingHandler = _url + "@" + incomingHandler;

                    final Iterable<Wait> trWaits = _run.getWaits("message", incomingHandler,
                            null, null, null, null, transactionContext);

                    for (Wait wait : trWaits) {

                        // A null lock means the wait could not be locked, and it is skipped. The
                        // lock is released in finally even if proceed throws.
                        final Object lock = _lock.lockAttempt("message", wait.getId());
                        if (lock != null) {

                            // Overwrites the originating step id with the id of the wait that is
                            // being resumed.
                            exchange.setProperty("DelaOriginatingStepId", wait.getId());
                            try {
                                _run.proceed(wait.getId(), transactionContext, exchange.getIn().getHeaders());
                            } finally {
                                _lock.unlock(lock);
                            }
                        }
                    }
                }

                // waits registered without a handler expression
                String incomingHandler = _url + "@";

                // Matches waits whose key was built without a handler expression, that is the bare
                // "uri@" form.
                final Iterable<Wait> trWaits = _run.getWaits("message", incomingHandler,
                        null, null, null, null, transactionContext);

                for (Wait wait : trWaits) {

                    final Object lock = _lock.lockAttempt("message", wait.getId());
                    if (lock != null) {

                        exchange.setProperty("DelaOriginatingStepId", wait.getId());
                        try {
                            _run.proceed(wait.getId(), transactionContext, exchange.getIn().getHeaders());
                        } finally {
                            _lock.unlock(lock);
                        }
                    }
                }
            }

            final List<AbstractExchangeMessageReceiver> starters;
            synchronized (_starters) {
                // Takes a snapshot under the monitor, so runs start without holding it.
                starters = new ArrayList<AbstractExchangeMessageReceiver>(_starters);
            }
            for (AbstractExchangeMessageReceiver starter : starters) {

                // Each starter gets its own data map, but they all share one exchange, whose
                // starter-id property is overwritten for each starter in turn.
                final Map data = new HashMap(5);
                data.put("exchange", exchange);
                exchange.setProperty("DelaOriginatingStarterId", starter.getItem().getId());

                _run.start(Collections.singletonList(starter), data, exchange.getIn().getHeaders());
            }
        }
    }

}
