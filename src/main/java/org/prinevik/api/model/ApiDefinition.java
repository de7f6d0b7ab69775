/*
 * Builds an OpenAPI object schema either from an explicit property map or from the fields of a
 * sample object read by reflection. getDefinition chooses the source, getSchema turns each field
 * into a schema and wraps collections as arrays, and getNestedSchema expands the classes that the
 * field list names; single types come from ApiService.getSchema. The field list uses the same
 * syntax as ApiResponse, so a documented schema lists the fields that class writes.
 */
package org.prinevik.api.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.prinevik.api.service.ApiService;

/**
 * A schema of the OpenAPI components: the properties of an object, optionally limited to fields as
 * ApiResponse limits them, or a map of property names to types.
 */
public class ApiDefinition {
    private Object object;
    private String[] fields;
    /**
     * When set, getDefinition ignores object and fields completely.
     */
    private Map<String, Class> properties;

    public ApiDefinition(Object object) {
        this(object, null);
    }

    public ApiDefinition(Object object, String[] fields) {
        this.object = object;
        this.fields = fields;
    }

    public ApiDefinition(Map<String, Class> properties) {
        this.properties = properties;
    }

    public JSONObject getDefinition() {
        JSONObject props = new JSONOrderedObject();
        if (properties != null) {
            for (Map.Entry<String, Class> entry : properties.entrySet()) {
                // Each class maps through ApiService.getSchema, e.g. a value of Long.class gives
                // type integer with format int64.
                props.put(entry.getKey(), ApiService.getSchema(entry.getValue(), null));
            }
        } else {
            // With a field list, only plain names (no ':' and no '.') pick top-level fields, in
            // list order; object must be non-null on this path or getClass throws.
            for (Field field : getFields(object.getClass(), fields == null ? null : plainFields())) {
                props.put(field.getName(), getSchema(field));
            }
        }
        JSONObject def = new JSONOrderedObject();
        def.put("type", "object");
        def.put("properties", props);
        return def;
    }

    protected JSONObject getSchema(Field field) {
        Class type = field.getType();
        if (Collection.class.isAssignableFrom(type)) {
            Class itemType = Object.class;
            if (field.getGenericType() instanceof ParameterizedType) {
                // Takes the first type argument, e.g. String for a List<String> field; a raw
                // collection keeps Object.class and so gets an object item schema.
                itemType = (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            }
            JSONObject array = new JSONOrderedObject();
            array.put("type", "array");
            array.put("items", getNestedSchema(itemType));
            return array;
        }
        return getNestedSchema(type);
    }

    /**
     * A class that the fields name is written with its "Class:field" properties; others by type.
     */
    protected JSONObject getNestedSchema(Class type) {
        // A class is expanded only when its full name is itself an entry of fields; e.g. fields
        // {"id", "a.B", "a.B:name"} makes a B field's schema an object with just name, while
        // "a.B:name" without the bare "a.B" has no effect.
        if (fields == null || !Arrays.asList(fields).contains(type.getName())) {
            return ApiService.getSchema(type, null);
        }
        List<String> names = new ArrayList<>();
        for (String f : fields) {
            if (f.startsWith(type.getName() + ":")) {
                names.add(f.substring(type.getName().length() + 1));
            }
        }
        JSONObject props = new JSONOrderedObject();
        for (Field field : getFields(type, names)) {
            // Nested fields are not expanded further; each maps straight through
            // ApiService.getSchema, so a collection field at this level becomes an array of plain
            // objects.
            props.put(field.getName(), ApiService.getSchema(field.getType(), null));
        }
        JSONObject def = new JSONOrderedObject();
        def.put("type", "object");
        def.put("properties", props);
        return def;
    }

    /**
     * Precondition: fields is non-null; getDefinition calls it only in that case.
     */
    protected List<String> plainFields() {
        List<String> names = new ArrayList<>();
        for (String f : fields) {
            // Drops class names, which contain dots, and "Class:field" entries, e.g. {"id", "a.B",
            // "a.B:name"} yields ["id"].
            if (!f.contains(".") && !f.contains(":")) {
                names.add(f);
            }
        }
        return names;
    }

    /**
     * The instance fields of a class and its super classes, in the order of names when given.
     */
    protected static List<Field> getFields(Class type, List<String> names) {
        Map<String, Field> all = new LinkedHashMap<>();
        // Walks from the class upward and stops before Object, so Object's own fields are never
        // included.
        for (Class c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    // The subclass is visited first, so putIfAbsent keeps its field when a super
                    // class declares one of the same name.
                    all.putIfAbsent(field.getName(), field);
                }
            }
        }
        // With no names, every field is returned, subclass fields first, each class in the order
        // reflection returns them.
        if (names == null) {
            return new ArrayList<>(all.values());
        }
        List<Field> list = new ArrayList<>();
        for (String name : names) {
            // Names with no matching field are skipped silently, so a misspelt name just drops out
            // of the schema.
            if (all.containsKey(name)) {
                list.add(all.get(name));
            }
        }
        return list;
    }
}
