/*
 * Replaces the private map inside org.json's JSONObject with a LinkedHashMap through reflection,
 * so keys are written in put order; it depends on that library having a field named map and throws
 * IllegalStateException if it does not.
 */
package org.prinevik.api.model;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * A JSONObject that keeps its keys in insertion order.
 */
public class JSONOrderedObject extends JSONObject {

    public JSONOrderedObject() {
        super();
        try {
            Field map = JSONObject.class.getDeclaredField("map");
            map.setAccessible(true);
            map.set(this, new LinkedHashMap<String, Object>());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
