/*
 * Default ApiPlugin behaviour built on reflection: getOperationMethods scans the public methods
 * for Operation, getOperationOptions labels each one with its localized summary, and isAPIEnabled
 * checks a key against both the options and the element's operations property. Nothing is cached,
 * so every call scans the class again.
 */
package org.prinevik.api.model;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.prinevik.api.annotations.Operation;
import org.prinevik.api.service.ApiService;
import org.prinevik.plugin.base.ExtDefaultPlugin;

/**
 * Base of the API plug-ins: finds the operations from their annotations and tells which of them the
 * element's properties enable.
 */
public abstract class ApiPluginAbstract extends ExtDefaultPlugin implements ApiPlugin {

    public Map<String, Method> getOperationMethods() {
        Map<String, Method> methods = new LinkedHashMap<>();
        // getMethods returns public methods, inherited ones included, so operations declared on a
        // super class count too; if two methods share a type and path, the later one in reflection
        // order replaces the earlier.
        for (Method method : getClass().getMethods()) {
            Operation op = method.getAnnotation(Operation.class);
            if (op != null) {
                methods.put(op.type().toString() + ":" + op.path(), method);
            }
        }
        return methods;
    }

    public Map<String, String> getOperationOptions() {
        Map<String, String> options = new LinkedHashMap<>();
        for (Map.Entry<String, Method> entry : getOperationMethods().entrySet()) {
            Operation op = entry.getValue().getAnnotation(Operation.class);
            // A summary with @@key@@ placeholders is resolved through the plug-in's resource
            // bundle; an empty summary gives an empty label.
            options.put(entry.getKey(), ApiService.getMessage(this, op.summary()));
        }
        return options;
    }

    /**
     * An operation is enabled when it is offered and, if the element lists its operations (keys
     * joined by ";"), listed there.
     */
    public boolean isAPIEnabled(String type, String path) {
        String key = type + ":" + path;
        if (!getOperationOptions().containsKey(key)) {
            return false;
        }
        Object operations = getProperty("operations");
        // An exact match after splitting, e.g. "get:/find;post:/save" enables "get:/find" but not
        // "get:/fin"; a missing property enables every offered operation, while an empty string
        // enables none.
        return operations == null || Arrays.asList(operations.toString().split(";")).contains(key);
    }

    public boolean usingSimpleConfig() {
        return false;
    }

    public String getExternalDocsURL() {
        return null;
    }

    public String getExternalDocsDesc() {
        return null;
    }
}
