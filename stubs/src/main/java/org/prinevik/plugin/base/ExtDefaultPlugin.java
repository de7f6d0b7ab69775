// Stand-in for the host platform: base of the plug-ins that carry configured properties.
package org.prinevik.plugin.base;

import java.util.HashMap;
import java.util.Map;

public abstract class ExtDefaultPlugin implements Plugin {
    protected Map<String, Object> properties;

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Object getProperty(String name) {
        return properties != null ? properties.get(name) : null;
    }

    /**
     * The property as a string, "" when missing.
     */
    public String getPropertyString(String name) {
        Object value = getProperty(name);
        return value != null ? value.toString() : "";
    }

    public void setProperty(String name, Object value) {
        if (properties == null) {
            properties = new HashMap<>();
        }
        properties.put(name, value);
    }
}
