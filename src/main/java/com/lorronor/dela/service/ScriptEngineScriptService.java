/*
 * Evaluates MVEL expressions, renders MVEL templates and runs JSR-223 scripts against layered
 * variable maps. For a step, the context is built by stacking maps in order: the default context
 * (state service global context, then run context), then each enclosing sequence's data from the
 * outermost down, then a map with "step" and "sequence", then the step's transaction context.
 * Per-sequence layers are cached by sequence id, and compiled templates, expressions and scripts
 * are cached by their source text. activate must run before any step-based call, because every
 * context chain starts from _defaultContext. The map-based overloads skip the layering: they copy
 * the caller's map and overlay the run context on it.
 */
package com.lorronor.dela.service;

import com.lorronor.dela.RunService;
import com.lorronor.dela.ScriptService;
import com.lorronor.dela.run.Sequence;
import com.lorronor.dela.run.Step;
import com.zenlanex.utilities.MergedMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.mvel2.MVEL;
import org.mvel2.jsr223.MvelScriptEngineFactory;
import org.mvel2.templates.CompiledTemplate;
import org.mvel2.templates.SimpleTemplateRegistry;
import org.mvel2.templates.TemplateCompiler;
import org.mvel2.templates.TemplateRegistry;
import org.mvel2.templates.TemplateRuntime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptEngineScriptService implements ScriptService {

    private static final Logger LOG = LoggerFactory.getLogger(ScriptEngineScriptService.class);

    /**
     * Besides the platform's engines, it also resolves "mvel", registered in the constructor;
     * _exec looks engines up by name here.
     */
    private final ScriptEngineManager _scripting;
    /**
     * Keyed by template source text, not by name; every access synchronizes on the map itself,
     * both in _parse and in addNamedTemplate.
     */
    private final Map<String, CompiledTemplate> _compiledTemplates;
    private final TemplateRegistry _templateRegistry;
    private final Map<String, Object> _compiledExpressions;
    /**
     * Keys are "language:script", so the same text run under two languages gets two separate
     * entries.
     */
    private final Map<String, CompiledScript> _compiledScripts;

    private final RunService _run;
    /**
     * Built context per sequence id, reused by every step of that sequence and by its
     * sub-sequences; being a WeakHashMap, an entry can vanish once its id string is no longer
     * strongly held elsewhere.
     */
    private final transient Map<String, MergedMap<String, Object>> _cachedContexts;
    /**
     * Null before activate and after deactivate; step-less calls return it directly.
     */
    private transient MergedMap<String, Object> _defaultContext;

    public ScriptEngineScriptService(RunService engine) {
        _scripting = new ScriptEngineManager();
        _compiledTemplates = new HashMap<>();
        _templateRegistry = new SimpleTemplateRegistry();
        // steps of several threads fill these at once
        _compiledExpressions = Collections.synchronizedMap(new HashMap<>());
        _compiledScripts = Collections.synchronizedMap(new HashMap<>());
        _cachedContexts = Collections.synchronizedMap(new WeakHashMap<>());

        _run = engine;

        _scripting.registerEngineName("mvel", new MvelScriptEngineFactory());

    }

    @Override
    public synchronized void activate() {
        if (_defaultContext != null) {
            return;
        }
        MergedMap<String, Object> ctx = new MergedMap<>();
        // The state service is activated before its global context is read into the first layer.
        _run.getStateService().activate();
        ctx.add(_run.getStateService().getGlobalContext());
        ctx.add(_run.getRunContext());
        _defaultContext = ctx;

        LOG.info("Script Engine Service activated");
    }

    @Override
    public void deactivate() {
        if (_defaultContext == null) {
            return;
        }
        _defaultContext = null;

        LOG.info("Script Engine Service deactivated");
    }

    @Override
    public Map<String, Object> getScriptContext() {
        return _run.getRunContext();
    }

    @Override
    public <T> T exec(Step step, String script, String language) throws ScriptException {
        return _exec(_getContextFromStep(step), script, language);
    }

    @Override
    public <T> T eval(Step step, String expression, Class<T> type) {
        return _eval(_getContextFromStep(step), expression, type);
    }

    @Override
    public <T> T parse(Step step, String template) {
        return _parse(_getContextFromStep(step), template);

    }

    @Override
    public <T> T exec(Map<String, Object> context, String script, String language) throws ScriptException {
        // Copying leaves the caller's map untouched; because putAll runs after the copy,
        // run-context entries replace caller entries with the same key, e.g. caller {"x":1} and
        // run context {"x":2} give x = 2.
        context = new HashMap<>(context);
        context.putAll(_run.getRunContext());
        return _exec(context, script, language);
    }

    @Override
    public <T> T eval(Map<String, Object> context, String expression, Class<T> type) {
        context = new HashMap<>(context);
        context.putAll(_run.getRunContext());
        return _eval(context, expression, type);
    }

    @Override
    public <T> T parse(Map<String, Object> context, String template) {
        context = new HashMap<>(context);
        context.putAll(_run.getRunContext());
        return _parse(context, template);
    }

    @Override
    public void addNamedTemplate(String name, String template) {
        // Compiled once, then registered by name for template includes and also stored under its
        // source text, so a later parse of the same text skips compiling.
        CompiledTemplate compiledTemplate = TemplateCompiler.compileTemplate(template);
        _templateRegistry.addNamedTemplate(name, compiledTemplate);
        synchronized (_compiledTemplates) {
            _compiledTemplates.put(template, compiledTemplate);
        }
    }

    @Override
    public void removeNamedTemplate(String name) {
    }

    /**
     * Recursive: a null sequence gives a copy of the default context, and any other sequence gets
     * a copy of its parent's context plus its own data, cached by id. For nesting A > B > C, the
     * first call for C builds and caches A, B and C in turn, and later calls stop at the first
     * cached level. Requires activate to have run.
     */
    private MergedMap<String, Object> _getContext(Sequence seq) {
        MergedMap<String, Object> ret;
        if (seq == null) {
            ret = _defaultContext.shallowCopy();
        } else {
            ret = _cachedContexts.get(seq.getId());
            if (ret == null) {
                ret = _getContext(seq.getSequence()).shallowCopy();
                ret.add(seq.getData());
                _cachedContexts.put(seq.getId(), ret);
            }
        }
        return ret;
    }

    private MergedMap<String, Object> _getContextFromStep(Step step) {
        if (step == null) {
            // A null step gets the shared default context itself, not a copy as on the other path.
            return _defaultContext;
        }
        // A step that is itself a Sequence supplies its own data layer; other steps use their
        // parent sequence.
        Sequence seq = step instanceof Sequence ? (Sequence) step : step.getSequence();
        // The copy keeps the step-level layers added below out of the cached sequence context.
        MergedMap<String, Object> ret = _getContext(seq).shallowCopy();
        // Capacity 4 with load factor 1 holds the two entries without resizing.
        Map usefulContext = new HashMap(4, 1);
        usefulContext.put("step", step);
        usefulContext.put("sequence", seq);
        ret.add(usefulContext);
        ret.add(step.getTransactionContext());
        return ret;
    }

    private <T> T _parse(Map<String, Object> context, String template) {
        // A null template gives null without compiling anything.
        if (template == null) {
            return null;
        }
        CompiledTemplate tpl;
        // only reasonably short templates get cached
        if (template.length() <= 1000) {
            synchronized (_compiledTemplates) {
                tpl = _compiledTemplates.get(template);
                if (tpl == null) {
                    tpl = TemplateCompiler.compileTemplate(template);
                    _compiledTemplates.put(template, tpl);
                }
            }
        } else {
            // Templates over 1000 characters are recompiled on every call.
            tpl = TemplateCompiler.compileTemplate(template);
        }
        // Runs with no root object: variables resolve from the context, and named templates
        // resolve through the registry that addNamedTemplate fills.
        return (T) TemplateRuntime.execute(tpl, null, context, _templateRegistry);
    }

    private <T> T _eval(Map<String, Object> context, String expression, Class<T> type) {
        Object compiled = _compiledExpressions.get(expression);
        if (compiled == null) {
            compiled = MVEL.compileExpression(expression);
            _compiledExpressions.put(expression, compiled);
        }
        // A null type asks MVEL for a plain Object result.
        if (type == null) {
            type = (Class<T>) Object.class;
        }
        return MVEL.executeExpression(compiled, context, type);
    }

    private <T> T _exec(Map<String, Object> context, String script, String language) throws ScriptException {
        // With no language given, a "javascript" engine is requested; if the platform has none,
        // the ScriptException below is thrown.
        if (language == null) {
            language = "javascript";
        }
        ScriptEngine engine = _scripting.getEngineByName(language);
        if (engine == null) {
            throw new ScriptException("No script engine for " + language);
        }
        
        if (engine instanceof Compilable) {
            String compiledKey = language + ":" + script; // compiled by its language's engine
            CompiledScript compiled = _compiledScripts.get(compiledKey);
            if (compiled == null) {
                // will just cache the whole map lookup thing and will save on interpretation mostly then
                compiled = ((Compilable) engine).compile(script);
                _compiledScripts.put(compiledKey, compiled);
            }
            // Compiled scripts are reused across calls, and each run gets fresh bindings over the
            // current context.
            return (T) compiled.eval(_turnToBindings(context));
        } else {
            return (T) engine.eval(script, _turnToBindings(context));
        }
    }

    private Bindings _turnToBindings(Map<String, Object> context) {
        // A live Bindings view with no copying: every read and write goes straight to the given
        // map, so variables a script sets end up in the per-call context map.
        return new Bindings() {
            @Override
            public Object put(String name, Object value) {
                return context.put(name, value);
            }

            @Override
            public void putAll(Map<? extends String, ? extends Object> toMerge) {
                context.putAll(toMerge);
            }

            @Override
            public boolean containsKey(Object key) {
                return context.containsKey(key);
            }

            @Override
            public Object get(Object key) {
                return context.get(key);
            }

            @Override
            public Object remove(Object key) {
                return context.remove(key);
            }

            @Override
            public int size() {
                return context.size();
            }

            @Override
            public boolean isEmpty() {
                return context.isEmpty();
            }

            @Override
            public boolean containsValue(Object value) {
                return context.containsValue(value);
            }

            @Override
            public void clear() {
                context.clear();
            }

            @Override
            public Set<String> keySet() {
                return context.keySet();
            }

            @Override
            public Collection<Object> values() {
                return context.values();
            }

            @Override
            public Set<Map.Entry<String, Object>> entrySet() {
                return context.entrySet();
            }
        };
    }
}
