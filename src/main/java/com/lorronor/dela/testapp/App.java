/*
 * Loads default settings from an app.properties resource beside App on the classpath and lets
 * command-line D options override them. It then builds the workflow services, passing each one
 * only the services built before it, so their constructor dependencies are met. BpmnService is
 * registered as the model's activator, and the exchange services are placed in the run context.
 * Then the run service is started, fourteen BPMN models are deployed from test resources, and six
 * of them get a new run with empty maps.
 */
package com.lorronor.dela.testapp;

import com.lorronor.dela.LockService;
import com.lorronor.dela.RunService;
import com.lorronor.dela.ScriptService;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.SignalService;
import com.lorronor.dela.model.xml.XmlModelService;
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
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class App {

    /**
     * IOException can come only from reading app.properties. A bad command line prints the parse
     * error and help text, and main then returns without building or starting anything.
     */
    public static void main(String[] args) throws IOException {
        // init options
        Properties appProps = new Properties();
        // getResourceAsStream resolves the name against App's package, so the file must sit in the
        // same package folder on the classpath. If it is absent, the stream is null and load fails
        // before any option is read.
        try (InputStream defaults = App.class.getResourceAsStream("app.properties")) {
            appProps.load(defaults);
        }
        Options options = new Options();

        // Each occurrence takes two values split at the default '=' separator, so "name=value"
        // yields the pair name → value. Repeating the option adds more pairs.
        options.addOption(Option.builder().longOpt("D")
                .argName("property=value")
                .hasArgs()
                .valueSeparator()
                .numberOfArgs(2)
                .desc("use value for given properties to override the defaults")
                .build());

        // process options
        CommandLineParser parser = new DefaultParser();
        CommandLine cmd;
        // On a parse error the help is printed under the usage name "System".
        try {
            cmd = parser.parse(options, args);
        } catch (ParseException ex) {
            HelpFormatter formatter = new HelpFormatter();
            System.err.println(ex.toString());
            System.err.println();
            formatter.printHelp("System", options);
            return;
        }
        if (cmd.hasOption("D")) {
            // putAll replaces any default that has the same key, so command-line values win over
            // app.properties.
            appProps.putAll(cmd.getOptionProperties("D"));
        }

        // runServices and the rest
        LockService lock = new LocalLockService();
        // The properties are turned into nested maps, and only the entry under "state" is turned
        // back into Properties for the relational state service.
        RelationalStateService state = new RelationalStateService(PropertiesUtils.mapOfMapsToProperties((Map) PropertiesUtils.propertiesToMapOfMaps(appProps).get("state")));
        // Model, run, script and timer services are chained here: each gets the state, lock or
        // service objects made just before it.
        XmlModelService model = new XmlModelService(state);
        RunService exec = new DefaultRunService(state, model, lock);
        ScriptService script = new ScriptEngineScriptService(exec);
        TimerService time = new SimpleTimerService(exec, script, lock);

        ExchangeService exchange = new ExchangeService(exec, PropertiesUtils.mapOfMapsToProperties((Map) PropertiesUtils.propertiesToMapOfMaps(appProps).get("integration")));
        ExchangeMessageService message = new ExchangeMessageService(exchange, script, lock);
        // The security and web settings are looked up inside the "integration" entry. If that
        // entry is missing, the Map cast yields null and the get call fails with a
        // NullPointerException.
        ExchangeSecurityService security = new ExchangeSecurityService(exchange, PropertiesUtils.mapOfMapsToProperties((Map) ((Map) PropertiesUtils.propertiesToMapOfMaps(appProps).get("integration")).get("security")));
        ExchangeWebService web = new ExchangeWebService(exchange, security, script, PropertiesUtils.mapOfMapsToProperties((Map) ((Map) PropertiesUtils.propertiesToMapOfMaps(appProps).get("integration")).get("web")));

        SignalService signal = new SignalService();

        // BpmnService takes every service built above except the run service and lock, so it must
        // be constructed last.
        BpmnService bpmn = new BpmnService(model, state, script, exchange, message, web, time, signal);

        // This registration happens before any deploy call, so the model service already holds the
        // BPMN activator when models are loaded.
        model.addActivatorService(bpmn);

        // adding custom services into custom processor runServices
        exec.getRunContext().put("exchangeWebService", web);
        // These names are the keys under which the services are put into the run context, next to
        // exchangeWebService above.
        exec.getRunContext().put("exchangeService", exchange);

        // run!
        exec.start();

        // deploy the bpmns
        String modelName = "session";
        // The no-argument exec.start() above runs before the first deployment. This model is read
        // straight from test/, while the rest come from test/<folderName>/<modelName>.bpmn, and
        // each is deployed under its file's base name.
        model.deploy(modelName, App.class.getResourceAsStream("test/" + modelName + ".bpmn"));

        String folderName = "simple";
        modelName = "straight";
        model.deploy(modelName, App.class.getResourceAsStream("test/" + folderName + "/" + modelName + ".bpmn"));
        modelName = "straightLoop";
        model.deploy(modelName, App.class.getResourceAsStream("test/" + folderName + "/" + modelName + ".bpmn"));
        modelName = "straightParallel";
        model.deploy(modelName, App.class.getResourceAsStream("test/" + folderName + "/" + modelName + ".bpmn"));
        modelName = "straightSequential";
        model.deploy(modelName, App.class.getResourceAsStream("test/" + folderName + "/" + modelName + ".bpmn"));

        folderName = "signal";
        modelName = "signalStart";
        model.deploy(modelName, App.class.getResourceAsStream("test/" + folderName + "/" + modelName + ".bpmn"));
        modelName = "signalThrow";
        model.deploy(modelName, App.class.getResourceAsStream("test/" + folderName + "/" + modelName + ".bpmn"));

        folderName = "gateways";
        modelName = "exclusiveNoWait";
        model.deploy(modelName, App.class.getResourceAsStream("test/" + folderName + "/" + modelName + ".bpmn"));
        modelName = "inclusiveWait";
        model.deploy(modelName, App.class.getResourceAsStream("test/" + folderName + "/" + modelName + ".bpmn"));
        modelName = "parallelNoWait";
        model.deploy(modelName, App.class.getResourceAsStream("test/" + folderName + "/" + modelName + ".bpmn"));
        modelName = "parallelWait";
        model.deploy(modelName, App.class.getResourceAsStream("test/" + folderName + "/" + modelName + ".bpmn"));

        folderName = "crm";
        modelName = "register";
        model.deploy(modelName, App.class.getResourceAsStream("test/" + folderName + "/" + modelName + ".bpmn"));
        modelName = "customer";
        model.deploy(modelName, App.class.getResourceAsStream("test/" + folderName + "/" + modelName + ".bpmn"));
        modelName = "sipserver";
        model.deploy(modelName, App.class.getResourceAsStream("test/" + folderName + "/" + modelName + ".bpmn"));

        // start
        exec.start(model.getStarter("straightLoop"), new HashMap<>(), new HashMap<>());
        // Together with straightLoop above, six models are started, each with two new empty maps.
        // The other eight deployed models, such as session, straight, signalStart and the crm
        // ones, are deployed here but not started.
        exec.start(model.getStarter("straightSequential"), new HashMap<>(), new HashMap<>());
        exec.start(model.getStarter("straightParallel"), new HashMap<>(), new HashMap<>());
        exec.start(model.getStarter("signalThrow"), new HashMap<>(), new HashMap<>());
        exec.start(model.getStarter("parallelWait"), new HashMap<>(), new HashMap<>());
        exec.start(model.getStarter("parallelNoWait"), new HashMap<>(), new HashMap<>());
    }
}
