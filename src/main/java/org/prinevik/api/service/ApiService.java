/*
 * Stateless static helpers: getMessage localizes @@key@@ placeholders through the host's plug-in
 * message lookup, getSchema maps a Java class to an OpenAPI schema fragment, and mergeObject
 * copies the set fields of one object onto another.
 */
package org.prinevik.api.service;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.prinevik.api.model.ApiPlugin;
import org.prinevik.api.model.JSONOrderedObject;
import org.prinevik.apps.app.service.AppPluginUtil;

/**
 * Helpers shared by the builder and the API plug-ins.
 */
public class ApiService {

    /**
     * Replaces each @@key@@ of the text with the message of the plug-in's resource bundle.
     */
    public static String getMessage(ApiPlugin plugin, String text) {
        if (text == null || !text.contains("@@")) {
            return text;
        }
        // [^@]+ means a key cannot contain @ and cannot be empty, so "@@@@" is left as it is.
        Matcher matcher = Pattern.compile("@@([^@]+)@@").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String message = AppPluginUtil.getMessage(matcher.group(1), plugin.getClassName(), plugin.getResourceBundlePath());
            // quoteReplacement keeps a $ or \ in a message from being read as a group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(message));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * The OpenAPI schema of a type, or a reference to a component schema when ref is given.
     */
    public static JSONObject getSchema(Class clazz, String ref) {
        JSONObject schema = new JSONOrderedObject();
        if (ref != null) {
            // A ref wins over the class, which is not inspected in that case.
            schema.put("$ref", ref);
        } else if (String.class.equals(clazz) || Character.class.equals(clazz) || char.class.equals(clazz)) {
            schema.put("type", "string");
        } else if (Integer.class.equals(clazz) || int.class.equals(clazz) || Short.class.equals(clazz) || short.class.equals(clazz)) {
            // Short is grouped with int32.
            schema.put("type", "integer").put("format", "int32");
        } else if (Long.class.equals(clazz) || long.class.equals(clazz)) {
            schema.put("type", "integer").put("format", "int64");
        } else if (Float.class.equals(clazz) || float.class.equals(clazz)) {
            schema.put("type", "number").put("format", "float");
        } else if (Double.class.equals(clazz) || double.class.equals(clazz) || Number.class.isAssignableFrom(clazz)) {
            schema.put("type", "number").put("format", "double");
        } else if (Boolean.class.equals(clazz) || boolean.class.equals(clazz)) {
            schema.put("type", "boolean");
        } else if (Date.class.isAssignableFrom(clazz)) {
            schema.put("type", "string").put("format", "date-time");
        } else if (byte[].class.equals(clazz)) {
            schema.put("type", "string").put("format", "binary");
        } else if (clazz.isArray()) {
            // The element type recurses, e.g. int[] gives an array of integer int32 items.
            schema.put("type", "array").put("items", getSchema(clazz.getComponentType(), null));
        } else if (Collection.class.isAssignableFrom(clazz) || JSONArray.class.equals(clazz)) {
            // A Class carries no element type, so collections always get object items.
            schema.put("type", "array").put("items", new JSONObject().put("type", "object"));
        } else {
            // Everything else, maps and beans included, becomes a bare object with no properties.
            schema.put("type", "object");
        }
        return schema;
    }

    /**
     * Copies each non-null field of the source onto the target.
     */
    public static void mergeObject(Object target, Object source) {
        // Walks the source's class chain but copies only the fields of classes the target is also
        // an instance of; e.g. a subclass source merged into a super class target copies just the
        // shared super class fields. source must be non-null.
        for (Class c = source.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (!c.isInstance(target)) {
                continue;
            }
            for (Field field : c.getDeclaredFields()) {
                // Static and final fields are skipped; private and transient ones are copied.
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(source);
                    // Null values are never copied, so a merge cannot clear a field; primitives
                    // come back boxed and never null, so they always overwrite, e.g. an int 0 in
                    // the source replaces the target's value.
                    if (value != null) {
                        field.set(target, value);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
