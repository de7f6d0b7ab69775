/*
 * Turns an operation's result into the JSON body of an HTTP answer. The message constructor builds
 * an envelope stamped with the current time, the data constructor serializes with Gson, optionally
 * through FieldLimit so that only the listed fields appear, and write sends the status and the
 * body. The content is computed once, in the constructor; the parameter fields are separate
 * holders that never change the body.
 */
package org.prinevik.api.model;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.reflect.Parameter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.prinevik.commons.util.LogUtil;

/**
 * The answer of an operation: either a message, written as {"code":..,"message":..,"date":..}, or
 * data, written as JSON limited to the given fields.
 */
public class ApiResponse {
    /**
     * Used both for the envelope's date and for every Date that Gson writes.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private int status;
    private String message;
    private String content;
    private Parameter[] parameter;
    private List<Object> parameterValues;

    public ApiResponse(int status, String message) {
        this.status = status;
        this.message = message;
        JSONObject obj = new JSONOrderedObject();
        obj.put("code", status);
        obj.put("message", message);
        // Formats in the JVM's default time zone.
        obj.put("date", new SimpleDateFormat(DATE_FORMAT).format(new Date()));
        this.content = obj.toString();
    }

    public ApiResponse(int status, Object data) {
        this(status, data, null);
    }

    /**
     * Plain names in fields are the properties written of the data object (of each element of a
     * collection); a class name with "Class:field" entries limits the nested objects of that class.
     */
    public ApiResponse(int status, Object data, String[] fields) {
        this.status = status;
        // JSON values are written as they are and fields is ignored for them; null becomes the
        // text "null".
        if (data == null || data instanceof JSONObject || data instanceof JSONArray) {
            this.content = String.valueOf(data);
        } else {
            // HTML escaping is off, so characters such as < and & stay literal in the strings.
            GsonBuilder builder = new GsonBuilder().setDateFormat(DATE_FORMAT).disableHtmlEscaping();
            if (fields != null) {
                // Without fields, every field that Gson sees is written; message stays null on
                // this path.
                builder.setExclusionStrategies(new FieldLimit(data, fields));
            }
            this.content = builder.create().toJson(data);
        }
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getContent() {
        return content;
    }

    public Parameter[] getParameter() {
        return parameter;
    }

    public void setParameter(Parameter[] parameter) {
        this.parameter = parameter;
    }

    public List<Object> getParameterValues() {
        return parameterValues;
    }

    public void setParameterValues(List<Object> parameterValues) {
        this.parameterValues = parameterValues;
    }

    public void write(HttpServletResponse response) {
        try {
            response.setStatus(status);
            response.setContentType("application/json; charset=utf-8");
            response.getWriter().write(content);
        } catch (IOException e) {
            // An IOException is only logged and not rethrown, so write never fails toward its
            // caller.
            LogUtil.error(ApiResponse.class.getName(), e, "");
        }
    }

    /**
     * Skips the fields that the field list leaves out.
     */
    protected static class FieldLimit implements ExclusionStrategy {
        /**
         * Plain names, applied to the fields of the top-level classes.
         */
        private final Set<String> plain = new HashSet<>();
        /**
         * Class name to the allowed field names; a class listed with an empty set has none of its
         * fields written.
         */
        private final Map<String, Set<String>> nested = new HashMap<>();
        private final Collection<Class> topClasses = new ArrayList<>();

        FieldLimit(Object data, String[] fields) {
            for (String field : fields) {
                // Checked before the dot, because "a.B:name" contains both characters.
                if (field.contains(":")) {
                    String className = field.substring(0, field.indexOf(':'));
                    nested.computeIfAbsent(className, k -> new HashSet<>()).add(field.substring(field.indexOf(':') + 1));
                } else if (field.contains(".")) {
                    // A bare class name registers the class with no allowed fields, to be filled
                    // by its "Class:field" entries; e.g. {"id", "a.B", "a.B:name"} gives plain
                    // {id} and nested {a.B: {name}}.
                    nested.computeIfAbsent(field, k -> new HashSet<>());
                } else {
                    plain.add(field);
                }
            }
            // For a collection, each non-null element's class counts; an empty collection leaves
            // no top class, so plain names then limit nothing.
            if (data instanceof Collection) {
                for (Object o : (Collection) data) {
                    if (o != null) {
                        topClasses.add(o.getClass());
                    }
                }
            } else {
                topClasses.add(data.getClass());
            }
        }

        public boolean shouldSkipField(FieldAttributes f) {
            // The nested limit is matched on the exact declaring class and wins over plain names.
            Set<String> limit = nested.get(f.getDeclaringClass().getName());
            if (limit != null) {
                return !limit.contains(f.getName());
            }
            for (Class c : topClasses) {
                // A field declared in a super class of a top class also counts, so inherited
                // fields obey the plain list.
                if (f.getDeclaringClass().isAssignableFrom(c)) {
                    return !plain.contains(f.getName());
                }
            }
            // Fields of every other class, such as nested objects not named in fields, are written
            // in full.
            return false;
        }

        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }
}
