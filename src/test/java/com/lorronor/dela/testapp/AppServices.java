/*
 * Builds the engine's services for tests, from App's app.properties plus overrides, each service
 * constructed after the ones it takes. Every instance uses an H2 in-memory database named by the
 * caller; DB_CLOSE_DELAY=-1 keeps it until the JVM ends, so a later instance with the same name
 * reopens the earlier one's data. Tests deploy models with deploy, start them with start, read
 * them back with sequences or finished, and poll with await; stop deactivates the exchange, stops
 * the run service and deactivates the state service.
 */
package com.lorronor.dela.testapp;

import com.lorronor.dela.LockService;
import com.lorronor.dela.RunService;
import com.lorronor.dela.ScriptService;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.SignalService;
import com.lorronor.dela.model.Model;
import com.lorronor.dela.model.xml.XmlModelService;
import com.lorronor.dela.run.Sequence;
import com.lorronor.dela.service.RelationalStateService;
import com.lorronor.dela.service.ScriptEngineScriptService;
import com.lorronor.dela.service.exchange.ExchangeMessageService;
import com.lorronor.dela.service.exchange.ExchangeSecurityService;
import com.lorronor.dela.service.exchange.ExchangeService;
import com.lorronor.dela.service.exchange.ExchangeWebService;
import com.lorronor.dela.service.lock.LocalLockService;
import com.lorronor.dela.service.run.DefaultRunService;
import com.lorronor.dela.service.time.SimpleTimerService;
import com.lorronor.dela.service.time.TimerService;
import com.zenlanex.utilities.PropertiesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * The services wired the way App wires them, on App's settings with an in-memory
 * database and free ports.
 */
public class AppServices {

    public final Properties settings = new Properties();
    public final LockService lock;
    public final RelationalStateService state;
    public final XmlModelService model;
    public final RunService exec;
    public final ScriptService script;
    public final TimerService time;
    public final ExchangeService exchange;
    public final ExchangeMessageService message;
    public final ExchangeSecurityService security;
    public final ExchangeWebService web;
    public final SignalService signal;
    public final BpmnService bpmn;

    /** @param extraSettings key=value pairs added to App's settings */
    public AppServices(String database, String... extraSettings) {
        try {
            // The properties file sits beside App's class; an IOException is rethrown unchecked so
            // callers need not declare it.
            settings.load(App.class.getResourceAsStream("app.properties"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Overrides are set after loading, so they replace App's values; a name of "elements"
        // gives jdbc:h2:mem:elements;DB_CLOSE_DELAY=-1.
        settings.setProperty("state.ds.url", "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1");
        // Each port is found separately, and freePort closes its socket before returning, so the
        // port is only free at that moment, not reserved.
        settings.setProperty("integration.web.port", String.valueOf(freePort()));
        settings.setProperty("integration.web.port.ssl", String.valueOf(freePort()));
        settings.setProperty("integration.sip.port", String.valueOf(freePort()));
        settings.setProperty("integration.security.keystoreFile", "target/test-exchange.jks");
        // Extra settings come last and so override everything above; each is split at its first
        // '=', so "a=b=c" sets a to "b=c", and one without '=' makes substring throw
        // StringIndexOutOfBoundsException.
        for (String setting : extraSettings) {
            settings.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }

        // The tree is split by key prefix: the state part, the integration part, and integration's
        // security and web parts are each turned back into properties for their own service.
        Map<String, Object> tree = PropertiesUtils.propertiesToMapOfMaps(settings);
        Map<String, Object> integration = (Map<String, Object>) tree.get("integration");
        // One LocalLockService is shared by the run, timer and message services, so their locks
        // meet in one place.
        lock = new LocalLockService();
        state = new RelationalStateService(PropertiesUtils.mapOfMapsToProperties((Map) tree.get("state")));
        model = new XmlModelService(state);
        exec = new DefaultRunService(state, model, lock);
        script = new ScriptEngineScriptService(exec);
        time = new SimpleTimerService(exec, script, lock);
        exchange = new ExchangeService(exec, PropertiesUtils.mapOfMapsToProperties(integration));
        message = new ExchangeMessageService(exchange, script, lock);
        security = new ExchangeSecurityService(exchange, PropertiesUtils.mapOfMapsToProperties((Map) integration.get("security")));
        web = new ExchangeWebService(exchange, security, script, PropertiesUtils.mapOfMapsToProperties((Map) integration.get("web")));
        signal = new SignalService();
        bpmn = new BpmnService(model, state, script, exchange, message, web, time, signal);
        // The BPMN service needs the model service, so it is registered with it only after both
        // exist.
        model.addActivatorService(bpmn);
        // Both entries go into the run context before exec.start, which comes last once every
        // service is wired.
        exec.getRunContext().put("exchangeWebService", web);
        exec.getRunContext().put("exchangeService", exchange);
        exec.start();
    }

    /** Deploys a model of App's (test/...) or of the tests (models/...) under the last part of its path. */
    public Model deploy(String path) {
        // App's test/ resources are tried first, then /models/ on the test classpath; a path found
        // in neither passes a null stream to deploy.
        InputStream definition = App.class.getResourceAsStream("test/" + path + ".bpmn");
        if (definition == null) {
            definition = AppServices.class.getResourceAsStream("/models/" + path + ".bpmn");
        }
        // The model is named by the last path part, so "elements/errors" deploys as "errors" and
        // "simple/straight" as "straight".
        return model.deploy(path.substring(path.lastIndexOf('/') + 1), definition);
    }

    public Sequence start(String starter) {
        // Each start gets two fresh empty maps.
        return exec.start(model.getStarter(starter), new HashMap<>(), new HashMap<>());
    }

    /** The sequences of a process, oldest first. */
    public Sequence[] sequences(String code) {
        return exec.getSequences(code, null, null, null, null, null, false, false, false, true, 0, 1000, new HashMap<>());
    }

    /** Waits until the process has a finished sequence, and gives the first one. */
    public Sequence finished(String code) throws InterruptedException {
        // The condition queries the sequences anew at each poll, and the result is read once more
        // after it holds.
        await(() -> sequences(code).length > 0 && sequences(code)[0].getFinishTime() != null, Duration.ofSeconds(20));
        return sequences(code)[0];
    }

    public int webPort() {
        return Integer.parseInt(settings.getProperty("integration.web.port"));
    }

    public void stop() {
        exchange.deactivate();
        exec.stop();
        state.deactivate();
    }

    /**
     * The condition is checked before the deadline and before any sleep, so one true at once
     * returns without waiting; polls are 50 ms apart, and running out of time fails the test with
     * an AssertionError.
     */
    public static void await(BooleanSupplier condition, Duration timeout) throws InterruptedException {
        Instant until = Instant.now().plus(timeout);
        while (!condition.getAsBoolean()) {
            if (Instant.now().isAfter(until)) {
                throw new AssertionError("not reached in " + timeout);
            }
            Thread.sleep(50);
        }
    }

    private static int freePort() {
        // Port 0 lets the operating system pick any free port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
