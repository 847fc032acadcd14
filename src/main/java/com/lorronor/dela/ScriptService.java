/*
 * Contract for evaluating and executing scripts and parsing templates, each against either a step
 * or an explicit script context map, and for adding and removing templates by name. Only the exec
 * methods declare the checked ScriptException from javax.script.
 */
package com.lorronor.dela;

import com.lorronor.dela.run.Step;

import java.util.Map;

import javax.script.ScriptException;

public interface ScriptService {
    void activate();
    void deactivate();

    Map<String, Object> getScriptContext();

    <T> T eval(Step step, String script, Class<T> clazz);
    <T> T eval(Map<String, Object> scriptContext, String script, Class<T> clazz);
    <T> T exec(Step step, String script, String language) throws ScriptException;
    <T> T exec(Map<String, Object> scriptContext, String script, String language) throws ScriptException;
    <T> T parse(Step step, String template);
    <T> T parse(Map<String, Object> scriptContext, String template);

    void addNamedTemplate(String name, String template);
    void removeNamedTemplate(String name);
}
