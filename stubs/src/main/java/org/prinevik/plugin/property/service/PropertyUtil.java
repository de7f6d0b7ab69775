// Stand-in for the host platform: conversions between plug-in property JSON and maps.
package org.prinevik.plugin.property.service;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PropertyUtil {

    /**
     * From property options (a JSON array of pages, each with "properties"), a JSON object of
     * name -> value for the properties that declare a value.
     */
    public static String getDefaultPropertyValues(String propertyOptionsJson) {
        JSONObject values = new JSONObject();
        JSONArray pages = new JSONArray(propertyOptionsJson);
        for (int i = 0; i < pages.length(); i++) {
            JSONArray properties = pages.getJSONObject(i).optJSONArray("properties");
            if (properties == null) {
                continue;
            }
            for (int j = 0; j < properties.length(); j++) {
                JSONObject property = properties.getJSONObject(j);
                if (property.has("name") && property.has("value") && !property.isNull("value")) {
                    values.put(property.getString("name"), property.get("value"));
                }
            }
        }
        return values.toString();
    }

    public static Map<String, Object> getProperties(JSONObject obj) {
        Map<String, Object> map = new HashMap<>();
        if (obj != null) {
            for (String key : obj.keySet()) {
                map.put(key, convert(obj.get(key)));
            }
        }
        return map;
    }

    public static Map<String, Object> getPropertiesValueFromJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new HashMap<>();
        }
        return getProperties(new JSONObject(json));
    }

    private static Object convert(Object value) {
        if (value instanceof JSONObject) {
            return getProperties((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            Object[] values = new Object[array.length()];
            for (int i = 0; i < array.length(); i++) {
                values[i] = convert(array.get(i));
            }
            return values;
        } else if (JSONObject.NULL.equals(value)) {
            return null;
        }
        return value;
    }
}
