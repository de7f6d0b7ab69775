/*
 * Contract between the API builder and each API plug-in: tag, icon and descriptions document the
 * plug-in, getDefinitions supplies its component schemas, and the two operation maps share the
 * same "type:path" keys that isAPIEnabled rebuilds from its two arguments.
 */
package org.prinevik.api.model;

import java.lang.reflect.Method;
import java.util.Map;

import org.prinevik.plugin.base.Plugin;

/**
 * A plug-in whose operations the API builder serves under its tag.
 */
public interface ApiPlugin extends Plugin {
    public String getIcon();
    public String getPropertyOptions();
    public String getTag();
    public String getTagDesc();
    public String getResourceBundlePath();
    /**
     * The map's keys are the names that a Response's definition refers to.
     */
    public Map<String, ApiDefinition> getDefinitions();

    /**
     * Operation methods by key "type:path", e.g. "get:/find".
     */
    public Map<String, Method> getOperationMethods();

    /**
     * Keys of the operations offered in the builder, with their labels.
     */
    public Map<String, String> getOperationOptions();
    public boolean isAPIEnabled(String type, String path);
    public boolean usingSimpleConfig();
    public String getExternalDocsURL();
    public String getExternalDocsDesc();
    public void setProperties(Map<String, Object> properties);
}
