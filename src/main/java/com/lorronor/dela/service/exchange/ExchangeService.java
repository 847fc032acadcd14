/*
 * Owns the lifecycle of the Camel context and turns XML fragments written in Camel's DSL into live
 * processors and expressions. The constructor builds a JAXB unmarshaller over Camel's model
 * packages and a registry from the run context. activate creates and starts a context with a
 * default thread pool profile and a properties component. createProcessors and createExpression
 * wrap a fragment in a Camel-namespace root, unmarshal each child element and build objects
 * against the current context, then register them as services. Both use _context, so activate must
 * come first. deactivate stops the context and drops the route contexts bound to it.
 */
package com.lorronor.dela.service.exchange;

import com.lorronor.dela.RunService;
import com.lorronor.dela.model.Model;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.camel.CamelContext;
import org.apache.camel.Expression;
import org.apache.camel.Processor;
import org.apache.camel.ThreadPoolRejectedPolicy;
import org.apache.camel.builder.ThreadPoolProfileBuilder;
import org.apache.camel.component.properties.PropertiesComponent;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultRouteContext;
import org.apache.camel.model.ProcessorDefinition;
import org.apache.camel.model.language.ExpressionDefinition;
import org.apache.camel.spi.RouteContext;
import org.apache.camel.spi.ThreadPoolProfile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ExchangeService {

    /**
     * The namespace placed on the wrapping root, so the unmarshaller recognizes the fragment's
     * elements as Camel model types.
     */
    public static final String CAMELNAMESPACE = "http://camel.apache.org/schema/spring";

    private CamelContext _context = null;
    private final RunService _run;
    private final Unmarshaller _unmarshal;
    /**
     * One route context per model, cached so that every processor built for the same model shares
     * its route id.
     */
    private final HashMap<Model, RouteContext> _sequenceDefinitionContexts = new HashMap();

    private final Properties _properties;

    private final ExchangeMapRegistry _registry;

    public ExchangeService(RunService exec, Properties properties) {
        _run = exec;
        _properties = properties;
        try {
            // A JAXB context path: Camel model package names joined with colons.
            JAXBContext jc = JAXBContext.newInstance(
                    "org.apache.camel.model:"
                    + "org.apache.camel.model.language:"
                    + "org.apache.camel.model.dataformat:"
                    + "org.apache.camel.model.rest:"
                    + "org.apache.camel.model.transformer:"
                    + "org.apache.camel.model.validator:"
                    + "org.apache.camel.model.config:"
                    + "org.apache.camel.model.loadbalancer:"
                    + "org.apache.camel.model.cloud");
            _unmarshal = jc.createUnmarshaller();
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
        // Built once and passed to each new context, so it outlives a deactivate followed by an
        // activate.
        _registry = new ExchangeMapRegistry(exec.getRunContext());
    }

    public RunService getRunService() {
        return _run;
    }

    /**
     * Creates the context only when none exists, so a repeat call does nothing and a call after
     * deactivate builds a fresh context.
     */
    public synchronized void activate() {
        if (_context == null) {
            _context = new DefaultCamelContext(_registry);

            // 100 core threads, up to 200 threads, and a queue of 2000; with CallerRuns, a task
            // that is rejected runs on the thread that submitted it.
            ThreadPoolProfile profile = new ThreadPoolProfileBuilder("defaultThreadPoolProfile")
                    .defaultProfile(true)
                    .poolSize(100)
                    .maxPoolSize(200)
                    .maxQueueSize(2000)
                    .keepAliveTime(3L, TimeUnit.MINUTES)
                    .allowCoreThreadTimeOut(false)
                    .rejectedPolicy(ThreadPoolRejectedPolicy.CallerRuns)
                    .build();

            _context.getExecutorServiceManager().registerThreadPoolProfile(profile);

            PropertiesComponent camelProperties = new PropertiesComponent();
            // Makes the given properties available for Camel's property placeholders.
            camelProperties.setInitialProperties(_properties);
            _context.addComponent("properties", camelProperties);

            _context.setStreamCaching(Boolean.FALSE);

            try {
                _context.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public synchronized void deactivate() {

        if (_context != null) {
            try {
                // Exceptions from stop are ignored, so the context reference and the cache are
                // cleared either way.
                _context.stop();
            } catch (Exception e) {

            }

            _context = null;
            _sequenceDefinitionContexts.clear(); // bound to the stopped context
        }
    }

    /**
     * Returns an unmodifiable list in document order. Text nodes, and elements that do not
     * unmarshal to a ProcessorDefinition, are skipped. Each processor is added to the context as a
     * service that the context stops when it shuts down.
     */
    synchronized List<Processor> createProcessors(Model processDefinition, String processorsDefinition) throws Exception {

        RouteContext rc = _sequenceDefinitionContexts.get(processDefinition);
        if (rc == null) {
            rc = new DefaultRouteContext(_context);
            // The route id is the model's code.
            rc.getRoute().setId(processDefinition.getCode());
            _sequenceDefinitionContexts.put(processDefinition, rc);
        }
        NodeList nl = _convertStringToNodeList(processorsDefinition);

        ArrayList<Processor> ret = new ArrayList();

        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i) instanceof Element) {
                Object def = _unmarshal.unmarshal(nl.item(i));

                if (def instanceof ProcessorDefinition) {
                    ProcessorDefinition pd = (ProcessorDefinition) def;
                    Processor processor = pd.createProcessor(rc);
                    _context.addService(processor, true);
                    ret.add(processor);
                }
            }
        }

        return Collections.unmodifiableList(ret);
    }

    /**
     * Works like createProcessors, but builds expressions directly from the context, with no route
     * context.
     */
    synchronized List<Expression> createExpression(String expressionsDefinition) throws Exception {

        NodeList nl = _convertStringToNodeList(expressionsDefinition);

        ArrayList<Expression> ret = new ArrayList();

        for (int i = 0; i < nl.getLength(); i++) {

            if (nl.item(i) instanceof Element) {
                Object def = _unmarshal.unmarshal(nl.item(i));
                if (def instanceof ExpressionDefinition) {
                    ExpressionDefinition pd = (ExpressionDefinition) def;
                    Expression expression = pd.createExpression(_context);
                    _context.addService(expression, true);
                    ret.add(expression);
                }
            }
        }

        return Collections.unmodifiableList(ret);
    }

    // wraps the fragment in a root element of the Camel namespace and returns its children
    private static NodeList _convertStringToNodeList(String xmlStr) {
        // Example: the fragment "<log/><to/>" becomes one root that holds both elements, so
        // fragments with several top-level elements parse; whitespace between them becomes text
        // nodes, which callers skip.
        String xml = "<root xmlns=\"" + CAMELNAMESPACE + "\">" + xmlStr + "</root>";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(xml)));
            // Looks up the wrapper by its tag name "root" and returns its children, not the root
            // element itself.
            return doc.getElementsByTagName("root").item(0).getChildNodes();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Null before activate and after deactivate.
     */
    public CamelContext getCamelContext() {
        return _context;
    }

    public ExchangeMapRegistry getRegistry() {
        return _registry;
    }

}
