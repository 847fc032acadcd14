package com.lorronor.dela.service.exchange;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorronor.dela.ActivatorService;
import com.lorronor.dela.ModelService;
import com.lorronor.dela.RunService;
import com.lorronor.dela.ScriptService;
import com.lorronor.dela.StateService;
import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.activator.Waiter;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.model.Model;
import com.lorronor.dela.run.Sequence;
import com.lorronor.dela.run.Step;
import com.lorronor.dela.run.Wait;
import com.zenlanex.utilities.Formatter;
import com.zenlanex.utilities.MergedMap;

import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.http.common.HttpMessage;
import org.apache.camel.spi.RestConfiguration;
import org.eclipse.jetty.server.session.SessionHandler;

/**
 * Serves workflow steps over HTTP and HTTPS through Camel jetty routes. Paths under /res/ are
 * classpath files, POST and PUT complete a wait or start a sequence, and any other method renders
 * a wait, a starter or a list of wait ids. Each HTTP session gets a session sequence whose data
 * supplies the caller's authorities.
 */
public class ExchangeWebService {

    private boolean _isActivated = false;
    private final ExchangeService _integration;
    private final Properties _properties;
    private final RunService _engine;
    final ScriptService _script;
    private final ModelService _model;
    private final LocalizedFormatService _formatter;
    private final ExchangeSecurityService _security;
    private final StateService _state;
    private final String _sessionPermissionsVariable;
    private final ObjectMapper _objectMapper = new ObjectMapper();
    /**
     * The three maps are read with the full request URI as key, so their keys must match
     * getRequestURI exactly, leading slash included.
     */
    final Map<String, AbstractExchangeWebCompleter> _completableSequenceDefinitions = new HashMap<>();
    final Map<String, AbstractExchangeWebCompleter> _completableStarters = new HashMap<>();
    final Map<String, AbstractExchangeWebCompleter> _resourceMap = new HashMap<>();

    /**
     * It will serve everything what it has:
     *
     * Starting sequences
     * Continuing what is already started
     * Getting list of what is waiting
     */
    public ExchangeWebService(ExchangeService camelService, ExchangeSecurityService security, ScriptService script, Properties properties) {
        _integration = camelService;
        _engine = _integration.getRunService();
        _script = script;
        _state = _engine.getStateService();
        _security = security;
        _properties = properties;

        // Name of the session sequence data entry that holds the caller's authorities, read on
        // every View and Complete request.
        _sessionPermissionsVariable = _properties.getProperty("sessionPermissionsReference", "permissions");

        _formatter = new LocalizedFormatService();

        _model = _engine.getModelService();

    }

    /**
     * Runs once under the lock. The flag is set only after the routes are added, so if any step
     * throws, a later call runs every step again, including adding another activator service.
     */
    public synchronized void activate() {

        if (_isActivated) {
            return;
        }

        // The script, integration and security services must be active before the registry, the
        // Camel context and the SSL parameters are read below.
        _script.activate();
        _integration.activate();
        _security.activate(); // the component and security are initialized by this moment
        final CamelContext camelContext = _integration.getCamelContext();

        // Both handler names are referenced by the endpoint URIs in the route builder through the
        // handlers option, so the names here and there must stay equal.
        final SessionHandler sess = new SessionHandler();
        final SessionHandler sessSsl = new SessionHandler(); // a handler serves one server: HTTPS has its own
        final String sessionHandlerString = "jettySessionHandler";

        _integration.getRegistry().put(sessionHandlerString, sess);
        _integration.getRegistry().put(sessionHandlerString + "Ssl", sessSsl);

        // assining sequence handling to sessions

        // now prepare session listener
        // add a starter for session
        final String sessionCode = _properties.getProperty("sessionStartSequence", "session");

        _model.addActivatorService(new ActivatorService() {

            @Override
            public List<Activator> createActivators(Model model) {

                // Only the session model gets the listener activator; every other model gets none
                // from this service.
                if (!sessionCode.equals(model.getCode())) {
                    return Collections.emptyList();
                }

                return Collections.singletonList(new Activator() {
                    private final HttpSessionListener _sessionListener = new HttpSessionListener() {

                        // Starts the session sequence with the session event in its start data,
                        // then stores its holder under DelaSession and the map of started
                        // sequences under DelaSessionSequences; View and Complete read both.
                        // Sessions that existed before onActivate attached this listener carry
                        // neither.
                        @Override
                        public void sessionCreated(HttpSessionEvent se) {

                            // we started a new session
                            HashMap<String, Object> startMap = new HashMap(3);
                            startMap.put("httpSessionEvent", se);
                            Sequence sessionSequence = _engine.start(_model.getStarter(sessionCode), startMap, null);

                            // TODO clean up these sequences
                            // TODO also add the session variables to with all the contents of the http session event
                            CompletableStepHolder<Sequence> completableHolder = new CompletableStepHolder<>(sessionSequence);
                            se.getSession().setAttribute("DelaSession", completableHolder);

                            Map<String, CompletableStepHolder<Sequence>> startedSequences = new HashMap<>();
                            // The empty key stands for the session sequence itself; sequences
                            // started later through Complete are added under their model code,
                            // which is what path lookups match against.
                            startedSequences.put("", completableHolder);
                            se.getSession().setAttribute("DelaSessionSequences", startedSequences);


                        }

                        // Signals every sequence started in the session: a Wait whose item has a
                        // Waiter with doState() true, category sessionEndEventCategory and handler
                        // sessionEndEventHandler is proceeded with the session event. The defaults
                        // are "signal" and "endSession". The map must have been stored by
                        // sessionCreated; the loop uses it without a null check.
                        @Override
                        public void sessionDestroyed(HttpSessionEvent se) {
                            final String sessionEndEventHandler = _properties.getProperty("sessionEndEventHandler", "endSession");
                            final String sessionEndEventCategory = _properties.getProperty("sessionEndEventCategory", "signal");


                            @SuppressWarnings("unchecked")
                            Map<String, CompletableStepHolder<Sequence>> startedSequences = (Map<String, CompletableStepHolder<Sequence>>) se.getSession().getAttribute("DelaSessionSequences");
                            for (CompletableStepHolder<Sequence> started : startedSequences.values()) {
                                Step[] status = started._wait.getStatus();
                                for (Step step : status) {
                                    if (step instanceof Wait) {
                                        Wait wait = (Wait) step;
                                        Collection<Activator> acts = step.getItem().getActivators();
                                        for (Activator act : acts) {
                                            if (act instanceof Waiter) {
                                                Waiter waiter = (Waiter) act;
                                                if (waiter.doState()) {
                                                    String category = waiter.getCategory();
                                                    // The category is null-checked but the handler is
                                                    // not, so every Wait reaching this test needs a
                                                    // handler.
                                                    if (category != null && sessionEndEventCategory.equals(category) && wait.getHandler().equals(sessionEndEventHandler)) {
                                                        // send the session event in here
                                                        Map<String, Object> ctx = new HashMap<>(3);
                                                        ctx.put("httpSessionEvent", se);
                                                        _engine.proceed(step.getId(), ctx, null);
                                                        // Leaves only the activator loop: each matching wait
                                                        // is proceeded once, and later steps and sequences
                                                        // are still scanned.
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    };

                    @Override
                    public Item getItem() {
                        // This activator belongs to the session model, not to an item.
                        return null;
                    }

                    @Override
                    public void beforeActivate() {
                    }

                    @Override
                    public void onActivate() {
                        // One listener serves both handlers, so sessions on the HTTP and the HTTPS
                        // port alike start a session sequence, and only while this activator is
                        // active.
                        sess.addEventListener(_sessionListener);
                        sessSsl.addEventListener(_sessionListener);
                    }

                    @Override
                    public void onDeactivate() {
                        sess.removeEventListener(_sessionListener);
                        sessSsl.removeEventListener(_sessionListener);
                    }
                });

            }

            @Override
            public List<Activator> createActivators(Item item) {
                // sessions are not applicable to items
                return Collections.emptyList();
            }
        });



        // port is parsed below, so a non-numeric value throws NumberFormatException and leaves the
        // service inactive; port.ssl goes into the endpoint URI as text.
        final String port = _properties.getProperty("port", "8080");
        final String portSsl = _properties.getProperty("port.ssl", "8443");

        RestConfiguration restConfiguration = new RestConfiguration();
        restConfiguration.setComponent("jetty");
        HashMap<String, Object> options = new HashMap<>();
        options.put("handlers", sessionHandlerString);
        restConfiguration.setEndpointProperties(options);
        restConfiguration.setHost("0.0.0.0");
        restConfiguration.setPort(Integer.parseInt(port));
        restConfiguration.setBindingMode(RestConfiguration.RestBindingMode.auto);

        _integration.getCamelContext().setRestConfiguration(restConfiguration);



        // the HTTPS endpoint's own: on the jetty component they would make every endpoint HTTPS
        _integration.getRegistry().put("jettySslContextParameters", _security.getSslContextParameters());



        RouteBuilder rb = new RouteBuilder(camelContext) {
            @Override
            public void configure() throws Exception {
                Processor dispatcher = new Processor() {
                    private final StaticView _res = new StaticView();
                    private final View _view = new View();
                    private final Complete _complete = new Complete();

                    @Override
                    public void process(Exchange exchange) throws Exception {
                        HttpMessage http = exchange.getIn(HttpMessage.class);
                        HttpServletRequest request = (HttpServletRequest) http.getRequest();
                        String uripath = request.getRequestURI();
                        String method = request.getMethod();
                        // The /res/ prefix is tested before the method, so a POST to a /res/ path
                        // is served as a static file.
                        if (uripath.startsWith("/res/")) {
                            _res.process(exchange);
                        } else if ("POST".equals(method) || "PUT".equals(method)) {
                            _complete.process(exchange);
                        } else {
                            // Every method other than POST and PUT, DELETE and HEAD included,
                            // renders through View.
                            _view.process(exchange);
                        }
                    }
                };
                // matchOnUriPrefix lets one route take every path on the port, and form fields
                // arrive as message headers, which Complete passes on as parameters. handlers must
                // name the registry entry put above.
                from("jetty:http://0.0.0.0:" + port + "?matchOnUriPrefix=true&enableMultipartFilter=true&handlers=" + sessionHandlerString).process(dispatcher);
                // #jettySslContextParameters resolves to the registry entry put above, and the Ssl
                // handler name to the second session handler.
                from("jetty:https://0.0.0.0:" + portSsl + "?matchOnUriPrefix=true&enableMultipartFilter=true&handlers=" + sessionHandlerString + "Ssl&sslContextParameters=#jettySslContextParameters").process(dispatcher);
            }
        };

        try {
            // Checked exceptions from addRoutes are rethrown unchecked; the activation flag then
            // stays false.
            camelContext.addRoutes(rb);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }


        _isActivated = true;

    }

    public Formatter getFormatter() {
        return _formatter;
    }

    /**
     * Returns the cumulative prefixes of a slash-separated path, shortest first. Example: "a/b/c"
     * gives ["a", "a/b", "a/b/c"]. Split drops trailing empty segments, so "a/b/" gives ["a",
     * "a/b"]. The assertion runs only with assertions enabled.
     */
    private String[] _pathVariants(String path) {
        assert (path.length() > 0);

        String[] pathParts = path.split("/");
        String[] ret = new String[pathParts.length];

        ret[0] = pathParts[0];
        String curPath = pathParts[0];

        for (int i = 1; i < pathParts.length; i++) {
            curPath = curPath + "/" + pathParts[i];
            ret[i] = curPath;
        }


        return ret;
    }

    /**
     * Resolves a path to a step, trying in order: the session sequence and the sequences started
     * in this session, a single user wait the engine finds for the path, a "sequenceId/waitCode"
     * pair, and for a slash-free path a wait id. Returns null when nothing matches, which callers
     * take as a possible starter request. NotFoundException and NoRightsException end the search
     * at once.
     */
    private CompletableStepHolder _findCompletableStep(String path, Map<String, CompletableStepHolder<Sequence>> startedSequences, String variant, boolean completeOrView, CompletableStepHolder<Sequence> sessionSequence, Collection<String> myAuthorities, Map<String, Object> transactionContext) {

        // Strips one leading and one trailing slash. Examples: "/a/b/" and "a/b/" give "a/b", "/"
        // gives "".
        if (path.startsWith("/")) {
            // removing leading and trailing slashes from the code if any
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(1, path.length() - 1);
            } else {
                path = path.substring(1);
            }
        } else if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        // first try session sequence
        CompletableStepHolder step = _findSessionCompletable(startedSequences, sessionSequence, variant, myAuthorities, path, completeOrView);

        if (step == null) {

            // A window of two results is enough to tell one match from several; with two or more
            // the path is ambiguous and the lookup falls through to the sequenceId/waitCode form.
            Wait[] waits = _engine.getWaits("user", path, null, Instant.now(), myAuthorities == null ? null : myAuthorities.toArray(new String[0]), true, 0, 2, transactionContext);
            if (waits.length == 1) {
                step = new CompletableStepHolder(waits[0]);
            }
            if (step == null) {
                // still not found
                // we will try another approach
                // sometimes a task can be intaken by more than one person. In this case we might have more than one wait with the same handler
                // for this we change how the link is built. We  construct it of the sequence id plus the wait handler separated by a slash
                int slashpos = path.indexOf("/");
                // A path still starting with a slash, such as one sent as "//x", goes to the
                // wait-id branch. Example: "s42/approve" gives sequence id "s42" and wait code
                // "approve"; a wait code with further slashes is matched against subsequences.
                if (slashpos > 0) {

                    String sequenceId = path.substring(0, slashpos);
                    String waitCode = path.substring(slashpos + 1);

                    Step step1 = _engine.getWait(sequenceId, transactionContext);
                    if (step1 instanceof Sequence) { // TODO what about the situation path.length()==0 here?
                        Sequence seq = (Sequence) step1;
                        step1 = null;

                        // This is what continues recursive search
                        // A sort of depth-first
                        // I can't just process wait on Sequence because this is not a wait itself. So let's find the real wait and later compare it with curStep
                        Map<String, CompletableStepHolder<Sequence>> subSequences = new HashMap<>(3);

                        Step[] status = seq.getStatus();
                        for (Step candidate : status) {
                            // The holder is rebuilt for every candidate, so after the loop step
                            // refers to the last candidate looked at; it is reset below when no
                            // match was taken.
                            step = new CompletableStepHolder<>(candidate);
                            if (candidate instanceof Sequence) {
                                Sequence subseq = (Sequence) candidate;
                                // Subsequences are keyed by their item id, which is what the
                                // leading part of the remaining wait code is matched against in
                                // the recursive search.
                                subSequences.put(subseq.getItem().getId(), step);
                            }

                            if (step._completer != null) {
                                if (candidate instanceof Wait) {
                                    Wait wait = (Wait) candidate;

                                    if (waitCode.equals(wait.getHandler())) {
                                        // found, but skip it while its start time is still in the future
                                        Instant w = (Instant) (wait.getSorter());
                                        if (w != null && w.isAfter(Instant.now())) {
                                            continue;
                                        }


                                        // Throws on the first handler match that fails the rights
                                        // check instead of trying further candidates.
                                        _checkRights(step, variant, myAuthorities, completeOrView);
                                        // permissions are fine - it is this sequence!
                                        step1 = candidate;
                                        break;
                                    }
                                }
                            }

                        }

                        if (step1 == null) {
                            step = null; // not the last one looked at, whose rights were not checked
                            // if we didn't find in this sequence, we better go to subsequences
                            if (!subSequences.isEmpty()) {
                                step = _recursiveFindStepFromPath(waitCode, variant, subSequences, myAuthorities, completeOrView);
                            }
                        }
                        return step;
                    } else {
                        // The first segment is not a sequence id, so nothing is found and the
                        // caller may treat the URI as a starter.
                        step = null;
                    }
                } else {
                    // A slash-free path is taken as a wait id; the result is then cast to Wait to
                    // read its sorter.
                    Step step1 = _engine.getWait(path, transactionContext);
                    if (step1 != null) {
                        // so there is something, not null

                        step = new CompletableStepHolder(step1);
                        // but we also open the id, maybe it has the future start date set
                        Instant w = (Instant) ((Wait) step._wait).getSorter();
                        // Unlike the loops, a direct hit whose start lies in the future is refused
                        // with 401 rather than skipped, as there is no other candidate to try.
                        if (w != null && w.isAfter(Instant.now())) {
                            throw new NoRightsException();
                        }

                        _checkRights(step, variant, myAuthorities, completeOrView);
                    }
                }
            }
        }


        return step;
    }

    /**
     * An empty path means the session sequence itself, which needs a completer or the request is
     * 404. Otherwise the user waits of the session sequence matching the path are tried first,
     * then the sequences started in this session by path prefix. Returns null when neither
     * matches.
     */
    private CompletableStepHolder _findSessionCompletable(Map<String, CompletableStepHolder<Sequence>> startedSequences, CompletableStepHolder<Sequence> sessionSequence, String variant, Collection<String> myAuthorities, String path, boolean completeOrView) {

        if (path.length() == 0) {
            if (sessionSequence == null) {
                throw new NotFoundException();
            } else if (sessionSequence._completer != null) {
                return sessionSequence;
            } else {
                // TODO but maybe we started in here another sequence?
                throw new NotFoundException(); // TODO no rights work the same as 404, right?
            }
        } else {
            // the process below seeks for the sequence we are looking for if the id looks like this: blablabla/associated.teg/formid
            // we can do the same recursively like this: associated.teg/formid
            if (sessionSequence != null) {
                // The first wait with a completer and a start time not in the future is
                // rights-checked and returned; a failed check throws rather than trying the next
                // wait.
                for (Wait<Instant> wait : ((Sequence) sessionSequence._wait).getWaits("user", path)) {
                    CompletableStepHolder<Wait<Instant>> stepHolder = new CompletableStepHolder<>(wait);
                    if (stepHolder._completer != null) {
                        Instant w = wait.getSorter();


                        if (w != null && w.isAfter(Instant.now())) {
                            continue;
                        }

                        _checkRights(stepHolder, variant, myAuthorities, completeOrView);
                        return stepHolder;
                    }
                }
            }

            CompletableStepHolder step = _recursiveFindStepFromPath(path, variant, startedSequences, myAuthorities, completeOrView);

            if (step != null) {
                return step;
            }
        }

        return null;

    }

    /**
     * Finds the shortest path prefix that names a started sequence. If that prefix is the whole
     * path, that sequence is the answer. Otherwise the rest of the path is matched against the
     * handlers of its status waits, and failing that the search recurses into its subsequences
     * with the same rest. Example: path "orders/review/form" with started key "orders" gives rest
     * "review/form"; in the recursion a subsequence with item id "review" is searched for handler
     * "form". Returns null only when no prefix is a key; once one matches, the result is a step or
     * an exception, and longer prefixes are not tried.
     */
    private CompletableStepHolder _recursiveFindStepFromPath(String path, String variant, Map<String, CompletableStepHolder<Sequence>> startedSequences, Collection<String> myAuthorities, boolean completeOrView) {

        String[] pathVariants = _pathVariants(path);
        for (int i = 0; i < pathVariants.length; i++) {
            CompletableStepHolder<Sequence> startedSeq = startedSequences.get(pathVariants[i]);
            if (startedSeq == null) {
                continue;
            } else if ((i + 1) == pathVariants.length) {
                // this is it!
                if (startedSeq._completer != null) {
                    return startedSeq;
                } else {
                    throw new NotFoundException(); // TODO not found or no rights?
                }
            } else {
                // this seems to be it as well, but there is more to it
                // so we grab the id variant out of pathVariants and try to find that in sequences
                String taskRef = pathVariants[pathVariants.length - 1].substring(pathVariants[i].length() + 1);

                Map<String, CompletableStepHolder<Sequence>> subSequences = new HashMap<>(3);

                Step[] status = startedSeq._wait.getStatus();
                for (Step step : status) {
                    CompletableStepHolder stepHolder = new CompletableStepHolder(step);
                    if (step instanceof Sequence) {
                        Sequence subseq = (Sequence) step;
                        subSequences.put(subseq.getItem().getId(), stepHolder);
                    }
                    if (stepHolder._completer != null) {
                        // Any status step with a completer is treated as a Wait here.
                        Wait wait = (Wait) step;
                        if (taskRef.equals(wait.getHandler())) {
                            // found, but skip it while its start time is still in the future
                            Instant w = (Instant) (wait.getSorter());
                            if (w != null && w.isAfter(Instant.now())) {
                                continue;
                            }


                            _checkRights(stepHolder, variant, myAuthorities, completeOrView);
                            // permissions are fine - it is this sequence!
                            return stepHolder;
                        }
                    }
                }

                if (!subSequences.isEmpty()) {
                    return _recursiveFindStepFromPath(taskRef, variant, subSequences, myAuthorities, completeOrView);
                } else {
                    // A prefix matched but neither the sequence nor its subsequences hold the
                    // rest, so this is a 404 rather than null.
                    throw new NotFoundException();
                }

            }
        }

        return null;
    }

    /**
     * Accepts a String array, a Collection or a comma-separated String; null stays null, which
     * _checkPermissions treats differently from an empty collection. Other types throw
     * ClassCastException. The split does not trim: "a, b" yields "a" and " b".
     */
    private Collection<String> _parseAuthorities(Object authoritiesObject) {
        if (authoritiesObject == null) {
            return null;
        }

        Collection<String> authorities;

        if (authoritiesObject instanceof String[]) {
            String[] permissionArray = (String[]) authoritiesObject;
            authorities = Arrays.asList(permissionArray);
        } else if (authoritiesObject instanceof Collection) {
            authorities = (Collection<String>) authoritiesObject;
        } else {
            // splitting the string
            String permComma = (String) authoritiesObject;

            authorities = Arrays.asList(permComma.split(","));
        }

        return authorities;
    }

    /**
     * Picks the complete or the view permission expression of the step's completer and evaluates
     * it against the step; a missing completer counts as no rights.
     */
    private void _checkRights(CompletableStepHolder step, String variant, Collection<String> authorities, boolean complete) {
        if (step._completer == null) {
            throw new NoRightsException();
        }

        Object permissions = _script.parse(step._wait, (complete ? step._completer.getCompletePermissionExpression() : step._completer.getViewPermissionExpression(variant)));

        if (!_checkPermissions(authorities, permissions)) {
            throw new NoRightsException(); // TODO not found or no rights?
        }
    }

    /**
     * Rules: no authorities passes only when nothing is required; nothing required always passes;
     * an empty required list always fails; otherwise one shared permission is enough. Example:
     * authorities ["clerk"] against "admin,clerk" pass.
     */
    private boolean _checkPermissions(Collection<String> authorities, Object permissionsObject) {
        // looking if we have any common permissions
        // if required permissions are null then it is ok to proceed always (even if we are not authorized)

        if (authorities == null) {
            // if permissions are also not specified then it is a go. If permissions are specified then we can't
            return permissionsObject == null;
        }

        if (permissionsObject == null) {
            return true;
        }

        String[] permissionsForSequence;
        if (permissionsObject instanceof String[]) {
            permissionsForSequence = (String[]) permissionsObject;
        } else if (permissionsObject instanceof Collection) {
            permissionsForSequence = new String[0];
            permissionsForSequence = ((Collection<String>) permissionsObject).toArray(permissionsForSequence);
        } else {
            String permComma = (String) permissionsObject;
            permissionsForSequence = permComma.split(",");
        }

        if (permissionsForSequence.length == 0) {
            return false; // if you don't have any, then you can't start these sequences
        }

        // any permission of this sequence that I have is enough
        for (String permission : permissionsForSequence) {
            if (authorities.contains(permission)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Priority: the locale parameter, then the locale cookie, then the locale stored in the
     * session, then the request locale, then the JVM default. Every source but the session itself
     * is written back to the session; localeTemp changes only the returned value. Values are
     * language tags such as "de-CH".
     */
    private Locale _getLocale(HttpServletRequest request, HttpSession session) {
        String requestLang = request.getParameter("locale");
        Locale sessionLocale;
        if (requestLang != null) {
            // session lang has been asked to be set
            sessionLocale = Locale.forLanguageTag(requestLang);
            session.setAttribute("locale", sessionLocale);
        } else {
            // session lang has not been asked to be set from outside. Trying get it from cookie
            // ...may be set by js
            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    if (cookie.getName().equals("locale")) {
                        requestLang = cookie.getValue();
                        break;
                    }
                }
            }

            if (requestLang != null) {
                // it was set in cookies, so we use it
                sessionLocale = Locale.forLanguageTag(requestLang);
                session.setAttribute("locale", sessionLocale);
            } else {
                // session lang has not been set at all!
                // using whatever previous session had
                sessionLocale = (Locale) session.getAttribute("locale");
                if (sessionLocale == null) {
                    // this session had not been set yet
                    // gotta set it
                    sessionLocale = request.getLocale();
                    if (sessionLocale == null) {
                        sessionLocale = Locale.getDefault();
                    }
                    session.setAttribute("locale", sessionLocale);
                }
            }
        }


        // now, if we have a temporary lang specified then we use it.
        // the upside of using the method like this is that some pages can express themselves without extra headaches in these other langs
        // while the majority of them use regular session lang.
        // but we don't set this in the session, so.
        String tmpLang = request.getParameter("localeTemp");
        if (tmpLang != null) {
            return Locale.forLanguageTag(tmpLang);
        }
        return sessionLocale;
    }

    /**
     * Computed once per session and then cached, so timeNow is read only on the first request
     * without a cached zone; later values are ignored. Without timeNow, or when the offset lookup
     * returns null, the JVM default is cached.
     */
    private TimeZone _getTimezone(HttpServletRequest request, Locale locale, HttpSession session) {
        TimeZone timeZone = (TimeZone) session.getAttribute("timeZone");
        if (timeZone == null) {
            // so, we need a request parameter to see what's with the timezone
            String timeNow = request.getParameter("timeNow");
            if (timeNow != null) {
                timeZone = _getTimeZoneFromCurrentClientTimeString(timeNow, _getCountry(request, locale, session));
                if (timeZone == null) {
                    timeZone = TimeZone.getDefault();
                }
            } else {
                timeZone = TimeZone.getDefault();
            }
            session.setAttribute("timeZone", timeZone);
        }

        return timeZone;
    }

    /**
     * The browser sends its local wall-clock time, and parsing it as GMT makes its difference to
     * the server's current instant equal to the browser's offset from UTC. Example: at 12:00 UTC a
     * browser in UTC+2 sends 14:00, which parses as 14:00 GMT, so the offset is 7,200,000 ms.
     * Transit time adds a small skew to that figure.
     */
    private TimeZone _getTimeZoneFromCurrentClientTimeString(String timeNow, Locale country) {
        Date browserDate = _formatter.toTime(timeNow, "MM-dd-yyyy'T'HH:mm.ss", "GMT", Locale.US);
        Date serverDate = new Date();

        // so here we know how our time lagges behind the remote one.
        // ok can handle it now
        long offset = browserDate.getTime() - serverDate.getTime();

        // The millisecond offset fits an int for any offset within a day; 86,400,000 is far below
        // Integer.MAX_VALUE.
        return _formatter.getTimezoneByOffset((int) offset, country);
    }

    /**
     * The country comes from the country parameter, then the session, then the region of the
     * resolved locale, and is kept in the session as a region-only Locale. An invalid region code
     * makes Locale.Builder throw IllformedLocaleException.
     */
    private Locale _getCountry(HttpServletRequest request, Locale locale, HttpSession session) {
        String countryCode = request.getParameter("country");
        Locale country;
        if (countryCode != null) {
            // session country has been asked to be set
            country = new Locale.Builder().setRegion(countryCode).build();
            session.setAttribute("country", country);
            String wasCountry = locale.getCountry();
            if (wasCountry != null && wasCountry.length() == 0) {

            }
        } else {
            // session country had not been asked to be set, so we use what we have
            country = (Locale) session.getAttribute("country");
            if (country == null) {
                // this session did not have country set
                country = new Locale.Builder().setRegion(locale.getCountry()).build();
                session.setAttribute("country", country);
            }
        }
        return country;
    }

    /**
     * Formatter whose short overloads fill in the locale, time zone and step of the current
     * request from thread-locals, so templates can format without passing them. View and Complete
     * set locale and zone before rendering and the step only around template or engine calls; this
     * class never clears locale and zone, and each request overwrites them.
     */
    public class LocalizedFormatService extends Formatter {


        private final ThreadLocal<Locale> _curLoc = new ThreadLocal<>();
        private final ThreadLocal<String> _curTz = new ThreadLocal<>();
        private final ThreadLocal<Step> _curStep = new ThreadLocal<>();


        /**
         * Evaluates against the step of the current request; with no step set, null is passed as
         * the step.
         */
        public Object parse(String source) {
            return _script.parse(_curStep.get(), source);
        }

        public String uDate(String source, String srcPattern, String destPattern) {
            return uDate(toUDate(source, srcPattern), destPattern, _curLoc.get());
        }

        public String uDate(String source, String srcPattern) {
            return uDate(toUDate(source, srcPattern), "mn", _curLoc.get());
        }

        public String time(Date source) {
            return time(source, null, _curTz.get(), _curLoc.get());
        }

        public Date toTime(String source) {
            return toTime(source, null, _curTz.get(), _curLoc.get());
        }


        @Override
        public String integer(Number source) {
            return integer(source, _curLoc.get());
        }

        @Override
        public String label(String label) {
            return label(label, _curLoc.get(), label);
        }

        @Override
        public String label(String label, String def) {
            return label(label, _curLoc.get(), def);
        }

        @Override
        public String number(Number source) {
            return number(source, _curLoc.get());
        }

        @Override
        public String time(Date source, String timeZone) {
            return time(source, null, timeZone, _curLoc.get());
        }

        @Override
        public String time(Date source, String pattern, String timeZone) {
            return time(source, pattern, timeZone, _curLoc.get());
        }

        @Override
        public Long toInteger(String source) {
            return toInteger(source, _curLoc.get());
        }

        @Override
        public Number toNumber(String source) {
            return toNumber(source, _curLoc.get());
        }

        @Override
        public Date toTime(String source, String timeZone) {
            return toTime(source, null, timeZone, _curLoc.get());
        }

        @Override
        public Date toTime(String source, String pattern, String timeZone) {
            return toTime(source, pattern, timeZone, _curLoc.get());
        }

        @Override
        public Date toUDate(String source) {
            return toUDate(source, null, _curLoc.get());
        }

        @Override
        public Date toUDate(String source, String pattern) {
            return toUDate(source, pattern, _curLoc.get());
        }

        @Override
        public String uDate(Date source) {
            return uDate(source, null, _curLoc.get());
        }

        @Override
        public String uDate(Date source, String pattern) {
            return uDate(source, pattern, _curLoc.get());
        }

    }

    /**
     * Pairs a step with the AbstractExchangeWebCompleter activator of its item. A null completer
     * means the step can be neither viewed nor completed over the web; callers check it before
     * using the template methods. The step and its item must be non-null.
     */
    private class CompletableStepHolder<S extends Step> {

        private final AbstractExchangeWebCompleter _completer;
        private final S _wait;

        public CompletableStepHolder(S wait) {
            _wait = wait;
            _completer = wait.getItem().getActivator(AbstractExchangeWebCompleter.class);
        }

        public String getTemplate(String variant) {
            return _completer.getTemplate(variant);
        }

        public String getTemplateMimeType(String variant) {
            return _completer.getTemplateMimeType(variant);
        }


    }

    private class StaticView implements Processor {

        @Override
        public void process(Exchange exchange) throws Exception {

            HttpMessage http = exchange.getIn(HttpMessage.class);
            HttpServletRequest request = (HttpServletRequest) http.getRequest();

            // decoded and with its dot segments resolved, the path has to stay inside /res/
            String uripath = new URI(null, null, URI.create(request.getRequestURI()).getPath(), null).normalize().getPath();

            // The resource path is absolute, so it resolves from the classpath root whatever the
            // package of this class.
            InputStream pathStream = uripath.startsWith("/res/") ? getClass().getResourceAsStream(uripath) : null;
            if (pathStream == null) {
                http.setHeader("CamelHttpResponseCode", 404);
                return;
            }

            // The name-based guess below can still return null, which leaves the Content-Type
            // header null.
            String mimeType = URLConnection.guessContentTypeFromStream(pathStream);
            if (mimeType == null) { // a style sheet or script, or a stream that can't be marked
                mimeType = URLConnection.guessContentTypeFromName(uripath);
            }

            http.setHeader("Content-Type", mimeType);

            http.setHeader("CamelHttpResponseCode", 200);

            http.setBody(pathStream);

        }
    }

    /**
     * Renders a GET-style request: a completer resource, a JSON list of wait ids for a path ending
     * in a slash, a wait's template, or a starter's template.
     */
    private class View implements Processor {

        @Override
        public void process(Exchange exchange) throws Exception {

            HttpMessage msg = exchange.getIn(HttpMessage.class);
            HttpServletRequest request = (HttpServletRequest) msg.getRequest();
            String path = request.getRequestURI();

            // check if it is resoure that we're asked
            AbstractExchangeWebCompleter resourcer = _resourceMap.get(path);
            // A resource whose body comes back null falls through to page rendering.
            if (resourcer != null) {
                if (path.startsWith(resourcer._resourceCodeStart)) {
                    // YES! it is one of the resources
                    String code = path.substring(resourcer._resourceCodeStart.length()); // TODO do not to forget about security here!

                    byte[] body = resourcer.getResource(code);

                    if (body != null) {
                        String mime = resourcer.getResourceMimeType(code);

                        if (mime != null) {
                            msg.setHeader("Content-Type", mime);
                        }

                        msg.setBody(body);

                        return;
                    }


                }
            }

            // OK, it not a resource then it is a regular page rendering
            // Honestly sppeaking, it needs to be authorized as well, so teh authorization step is the same.



            HttpSession session = request.getSession();

            @SuppressWarnings("unchecked")
            CompletableStepHolder<Sequence> sessionSequence = (CompletableStepHolder<Sequence>) session.getAttribute("DelaSession");
            Collection<String> myAuthorities;
            if (sessionSequence == null) {
                // TODO the session is closed, but we still have a request

                myAuthorities = null;
            } else {
                myAuthorities = _parseAuthorities(((Sequence) sessionSequence._wait).getData().get(_sessionPermissionsVariable));
            }


            // first we check if it is an Ajax request or just regular one
            // Ajax requests are identified by trailing slases in them
            if (path.length() > 1 && path.endsWith("/")) {

                // so it must be something like --- '/some/path/uu/ii/'
                // and we want it as 'some/path/uu/ii'

                if (path.startsWith("/")) {
                    path = path.substring(1, path.length() - 1);
                } else {
                    path = path.substring(0, path.length() - 1);
                }

                // fromDate and toDate are ISO-8601 instants read by Instant.parse, which throws on
                // any other form; toDate defaults to now. from and to default to 0 and 50.
                // desc=true asks for descending order, any other value ascending, and its absence
                // passes null.
                String str = request.getParameter("fromDate");
                final Instant fromDate;
                if (str != null) {
                    fromDate = Instant.parse(str);
                } else {
                    fromDate = null;
                }
                str = request.getParameter("toDate");
                final Instant toDate;
                if (str != null) {
                    toDate = Instant.parse(str);
                } else {
                    toDate = Instant.now();
                }

                str = request.getParameter("from");
                final int from;
                if (str != null) {
                    from = Integer.parseInt(str);
                } else {
                    from = 0;
                }

                str = request.getParameter("to");
                final int to;
                if (str != null) {
                    to = Integer.parseInt(str);
                } else {
                    to = 50;
                }

                str = request.getParameter("desc");
                final Boolean asc;
                if (str != null) {
                    asc = !str.equals("true");
                } else {
                    asc = null;
                }

                StateService.WaitState[] list = _state.getWaits("user", path, fromDate, toDate, myAuthorities == null ? null : myAuthorities.toArray(new String[0]), asc, from, to);

                if (list.length > 0) {
                    String[] onlyIds = new String[list.length];
                    for (int i = 0; i < list.length; i++) {
                        onlyIds[i] = list[i].getId();
                    }

                    msg.setHeader("Content-Type", "application/json");

                    msg.setBody(_objectMapper.writeValueAsString(onlyIds));

                    return;
                } else if (!path.contains("/")) {
                    // no stored waits found, so list the user waits of the sequence with this id

                    Wait seq = _engine.getWait(path, new HashMap(3));

                    ArrayList<String> userIds = new ArrayList(5);
                    // Only a Sequence has a status to list; any other result gives an empty array.
                    if (seq instanceof Sequence) {

                        for (Step stat : ((Sequence) seq).getStatus()) {
                            if (stat instanceof Wait) {
                                // Every Wait in the status needs a non-null category.
                                if (((Wait) stat).getCategory().equals("user")) {
                                    userIds.add(stat.getId());
                                }
                            }

                        }

                    }

                    msg.setHeader("Content-Type", "application/json");

                    msg.setBody(_objectMapper.writeValueAsString(userIds));

                    return;

                } else {
                    // A path with a slash and no stored waits gets an empty JSON array.
                    msg.setHeader("Content-Type", "application/json");

                    msg.setBody(_objectMapper.writeValueAsString(Collections.emptyList()));

                    return;
                }


            }


            @SuppressWarnings("unchecked")
            // ad there the Sequences for end session but Waits for start session
            Map<String, CompletableStepHolder<Sequence>> startedSequences = (Map<String, CompletableStepHolder<Sequence>>) request.getSession().getAttribute("DelaSessionSequences");

            String[] vars = request.getParameterValues("variant");
            String variant;
            if (vars == null || vars.length == 0) {
                variant = null;
            } else {
                // TODO process many variants? What do we even do with them here??????????
                // engine and web are two different things. therefore we don't create many templates at once.

                variant = vars[0];
            }


            CompletableStepHolder step;
            try {

                // The transaction context is the body when that is already a Map, else a copy of
                // the headers with every value converted to String.
                final Object oldBody = msg.getBody();
                final Map<String, Object> transactionContext;

                if (oldBody instanceof Map) {
                    transactionContext = (Map<String, Object>) oldBody;
                } else {
                    // we know all headers at this point are strings
                    transactionContext = new HashMap<>(msg.getHeaders());
                    // Replacing values through entrySet changes no keys, so the iteration stays
                    // valid.
                    for (Map.Entry<String, Object> entry : transactionContext.entrySet()) {
                        entry.setValue(msg.getHeader(entry.getKey(), String.class));
                    }
                }

                // false selects each completer's view permission expression.
                step = _findCompletableStep(path, startedSequences, variant, false, sessionSequence, myAuthorities, transactionContext);

            } catch (NotFoundException e) {
                // Both lookup exceptions end the request here: NotFoundException as 404,
                // NoRightsException as 401.
                msg.setHeader("CamelHttpResponseCode", 404);
                return;
            } catch (NoRightsException e) {
                msg.setHeader("CamelHttpResponseCode", 401);
                return;
            }


            // saving us some time by remembering who are we and what we want
            // TODO these values must be set above!!!!!!!!!
            Locale locale = _getLocale(request, session);
            // Thread-locals of the shared formatter; they must be set before any template
            // evaluation below, which reads them through fmt.
            _formatter._curLoc.set(locale);
            _formatter._curTz.set(_getTimezone(request, locale, session).getID());


            Object body;
            String contentType;
            if (step != null) {

                // The helpers put into the step's transaction context are the names templates see:
                // auth, req, fmt, exchange and completer. auth is present only when the session
                // has authorities.
                Map<String, Object> ctx = step._wait.getTransactionContext();

                // prepare formatters


                _formatter._curStep.set(step._wait);

                if (myAuthorities != null) {
                    ctx.put("auth", myAuthorities.toArray(new String[0]));
                }
                ctx.put("req", request);
                ctx.put("fmt", _formatter);
                ctx.put("exchange", exchange);
                ctx.put("completer", step._completer);


                // TODO template may also come from wait logic. Meaning, you might be able to create a wait that you'd beable to render
                body = _script.parse(step._wait, step._completer.getTemplate(variant));
                contentType = step._completer.getTemplateMimeType(variant);

                // Cleared so a pooled thread does not carry this step into the next request.
                _formatter._curStep.remove();


            } else {

                // it seems nothing was found! Meanwhile it might be a request for another sequence to start

                AbstractExchangeWebCompleter starter = _completableStarters.get(request.getRequestURI());
                if (starter == null) {
                    starter = _completableSequenceDefinitions.get(request.getRequestURI());
                }
                if (starter == null) {
                    msg.setHeader("CamelHttpResponseCode", 404);
                    return;
                }


                Map<String, Object> useful = new HashMap<>(7);


                _formatter._curStep.remove();

                if (myAuthorities != null) {
                    useful.put("auth", myAuthorities.toArray(new String[0]));
                }
                useful.put("req", request);
                useful.put("fmt", _formatter);
                useful.put("exchange", exchange);
                useful.put("completer", starter);


                MergedMap<String, Object> context = new MergedMap<>();
                // Needs a session sequence; the starter's permission and template are evaluated
                // against its data plus the request helpers instead of a step.
                context.add(((Sequence) sessionSequence._wait).getData());
                context.add(useful);


                Object permissions = _script.parse(context, starter.getViewPermissionExpression(variant));

                if (!_checkPermissions(myAuthorities, permissions)) {
                    msg.setHeader("CamelHttpResponseCode", 401);
                    return;
                }

                body = _script.parse(context, starter.getTemplate(variant));
                contentType = starter.getTemplateMimeType(variant);
            }

            // so it seems we got a contents
            // setting the body
            if (body instanceof Collection || body instanceof Map) {
                msg.setHeader("Content-Type", contentType == null ? "application/json" : contentType);
                msg.setBody(_objectMapper.writeValueAsString(body));
            } else {
                msg.setHeader("Content-Type", contentType == null ? "text/html" : contentType);
                msg.setBody(body); // TODO can it just be a POJO? it will be serialed as json?
            }

        }
    }

    /**
     * Completes a wait with the submitted parameters, or starts a sequence when the path names a
     * starter or a sequence definition.
     */
    private class Complete implements Processor {


        @Override
        public void process(Exchange exchange) throws Exception {

            HttpMessage msg = exchange.getIn(HttpMessage.class);
            HttpServletRequest request = (HttpServletRequest) msg.getRequest();
            HttpSession session = request.getSession();

            @SuppressWarnings("unchecked")
            CompletableStepHolder<Sequence> sessionSequence = (CompletableStepHolder<Sequence>) session.getAttribute("DelaSession");
            Collection<String> myAuthorities;
            if (sessionSequence == null) {
                // TODO the session is closed, but we still have a request

                myAuthorities = null;
            } else {
                myAuthorities = _parseAuthorities(((Sequence) sessionSequence._wait).getData().get(_sessionPermissionsVariable));
            }


            String path = request.getRequestURI();

            @SuppressWarnings("unchecked")
            Map<String, CompletableStepHolder<Sequence>> startedSequences = (Map<String, CompletableStepHolder<Sequence>>) request.getSession().getAttribute("DelaSessionSequences");

            String[] vars = request.getParameterValues("variant");
            String variant;
            if (vars == null || vars.length == 0) {
                variant = null;
            } else {
                // TODO process many variants? What do we even do with them here??????????

                variant = vars[0];
            }


            CompletableStepHolder step;
            try {

                final Object oldBody = msg.getBody();
                final Map<String, Object> transactionContext;

                if (oldBody instanceof Map) {
                    transactionContext = (Map<String, Object>) oldBody;
                } else {
                    // we know all headers at this point are strings
                    transactionContext = new HashMap<>(msg.getHeaders());
                    for (Map.Entry<String, Object> entry : transactionContext.entrySet()) {
                        entry.setValue(msg.getHeader(entry.getKey(), String.class));
                    }
                }

                // true selects the complete permission expression.
                step = _findCompletableStep(path, startedSequences, variant, true, sessionSequence, myAuthorities, transactionContext);
                // Such a step then goes through the starter branch below, where a definition
                // already started in this session answers 409.
                if (step != null && step._wait.getSequence() == null) {
                    step = null; // a started process is not completed, it is started again
                }

            } catch (NotFoundException e) {
                msg.setHeader("CamelHttpResponseCode", 404);
                return;
            } catch (NoRightsException e) {
                msg.setHeader("CamelHttpResponseCode", 401);
                return;
            }

            // so that we don't have to look them up at each formatting call
            Locale locale = _getLocale(request, session);
            _formatter._curLoc.set(locale);
            _formatter._curTz.set(_getTimezone(request, locale, session).getID());


            if (step != null) {
                // there was  something for me to do here!


                final Object oldBody = msg.getBody();

                Map<String, Object> ctx = step._wait.getTransactionContext();

                // prepare formatters
                _formatter._curStep.set(step._wait);

                if (myAuthorities != null) {
                    ctx.put("auth", myAuthorities.toArray(new String[0]));
                }
                ctx.put("req", request);
                ctx.put("fmt", _formatter);
                ctx.put("exchange", exchange);
                ctx.put("completer", step._completer);

                Map<String, Object> params;

                // Parameters come from a Map body or, failing that, from the headers as Strings,
                // where the form fields arrive.
                if (oldBody instanceof Map) {
                    params = (Map<String, Object>) oldBody;
                } else {
                    // we know all headers at this point are strings
                    params = new HashMap(msg.getHeaders());
                    for (Map.Entry<String, Object> entry : params.entrySet()) {
                        entry.setValue(msg.getHeader(entry.getKey(), String.class));
                    }
                }


                // proceed gets the step's transaction context with the request helpers and the
                // parameters, and returns the steps that follow.
                Step[] resultingSteps = _engine.proceed(step._wait.getId(), ctx, params);

                // Read again from the exchange because code run by proceed can replace the body
                // through the exchange helper it was given.
                final Object newBody = exchange.getIn().getBody();

                _formatter._curStep.remove();


                // If the body was left alone, cleared, or is still the request stream, the
                // response is the JSON list of the ids of the resulting user waits. Otherwise the
                // body set during proceed is the response as it stands, and no content type is set
                // here.
                if (newBody == null || newBody.equals(oldBody) || (newBody instanceof InputStream)) {
                    // so it seems we only status

                    List<String> resultingStepIds = new ArrayList<>(4);
                    for (Step candidate : resultingSteps) {
                        if (candidate instanceof Wait && "user".equals(((Wait) candidate).getCategory())) {
                            resultingStepIds.add(candidate.getId());
                        }
                    }

                    msg.setHeader("Content-Type", "application/json");

                    msg.setBody(_objectMapper.writeValueAsString(resultingStepIds));

                    return;

                }


            } else {
                // it seems nothing was found! Meanwhile it might be a request for another sequence to start

                AbstractExchangeWebCompleter starter = _completableStarters.get(request.getRequestURI());
                Object body;
                String contentType;
                if (starter != null) {


                    // standalone api sequences (not attached to model). We start them as webstarters
                    Object permissions = _script.parse(sessionSequence._wait, starter.getCompletePermissionExpression());

                    if (!_checkPermissions(myAuthorities, permissions)) {
                        msg.setHeader("CamelHttpResponseCode", 401);
                        return;
                    }
                    Map<String, Object> useful = new HashMap<>(7);

                    _formatter._curStep.remove();

                    if (myAuthorities != null) {
                        useful.put("auth", myAuthorities.toArray(new String[0]));
                    }
                    useful.put("req", request);
                    useful.put("fmt", _formatter);
                    useful.put("exchange", exchange);
                    useful.put("completer", starter);


                    Sequence startedSeq = _engine.start(Collections.singletonList(starter), useful,
                            new HashMap(msg.getHeaders())); // the form fields are read into the headers

                    CompletableStepHolder<Sequence> started = new CompletableStepHolder(startedSeq);

                    // Keyed by model code so later paths beginning with that code reach the
                    // started sequence through _recursiveFindStepFromPath.
                    startedSequences.put(starter.getItem().getModel().getCode(), started);

                    body = _script.parse(startedSeq, started._completer.getTemplate(variant));
                    contentType = started._completer.getTemplateMimeType(variant);

                } else {
                    starter = _completableSequenceDefinitions.get(request.getRequestURI());
                    if (starter == null) {
                        msg.setHeader("CamelHttpResponseCode", 404);
                        return;
                    }

                    // a sequence that was already started in this session can't be restarted
                    String defAboutToStart = starter.getItem().getModel().getCode();
                    // A sequence definition starts at most once per session; a second request gets
                    // 409.
                    if (startedSequences.containsKey(defAboutToStart)) {
                        msg.setHeader("CamelHttpResponseCode", 409);
                        return;
                    }

                    Object permissions = _script.parse(sessionSequence._wait, starter.getCompletePermissionExpression());

                    if (!_checkPermissions(myAuthorities, permissions)) {
                        msg.setHeader("CamelHttpResponseCode", 401);
                        return;
                    }

                    // we got the permissions
                    Map<String, Object> useful = new HashMap<>(7);

                    if (myAuthorities != null) {
                        useful.put("auth", myAuthorities.toArray(new String[0]));
                    }
                    useful.put("req", request);
                    useful.put("fmt", _formatter);
                    useful.put("exchange", exchange);
                    useful.put("completer", starter);

                    _formatter._curStep.remove();

                    Sequence startedSeq = _engine.start(Collections.singletonList(starter), useful,
                            new HashMap(msg.getHeaders())); // the form fields are read into the headers
                    CompletableStepHolder<Sequence> started = new CompletableStepHolder(startedSeq);

                    startedSequences.put(startedSeq.getItem().getModel().getCode(), started);

                    body = _script.parse(startedSeq, started._completer.getTemplate(variant));
                    contentType = started._completer.getTemplateMimeType(variant);
                }

                // so it seems we got a contents
                // setting the body

                if (body instanceof Collection || body instanceof Map) {
                    msg.setHeader("Content-Type", contentType == null ? "application/json" : contentType);
                    msg.setBody(_objectMapper.writeValueAsString(body));
                } else {
                    msg.setHeader("Content-Type", contentType == null ? "text/html" : contentType);
                    msg.setBody(body); // TODO can it just be a POJO? it will be serialed as json?
                }

            }

        }
    }

    /**
     * Control-flow signal of the lookup methods; View and Complete turn it into 401.
     */
    private class NoRightsException extends RuntimeException {

    }

    /**
     * Control-flow signal of the lookup methods; View and Complete turn it into 404.
     */
    private class NotFoundException extends RuntimeException {

    }

}
