// Stand-in for the host platform: base of a plug-in that adds a builder of its own definitions to
// the app console.
package org.prinevik.apps.app.model;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class CustomBuilderAbstract extends ExtDefaultPlugin {
    public abstract String getObjectName();
    public abstract String getObjectLabel();
    public abstract String getIdPrefix();
    public abstract String getIcon();
    public abstract String getColor();
    public abstract String getPropertyOptions();
    public abstract String getBuilderConfig();
    public abstract String getBuilderJS(String contextPath, String buildNumber);
    public abstract String getBuilderCSS(String contextPath, String buildNumber);
    public abstract String getBuilderHTML(BuilderDefinition def, String json, HttpServletRequest request, HttpServletResponse response);
    public abstract void builderPreview(String json, HttpServletRequest request, HttpServletResponse response);
    public abstract Object getBuilderResult(String json, Map<String, Object> config);
    public abstract String getCreateNewPageHtml();
    public abstract String createNewJSON(String id, String name, String description, BuilderDefinition copyDef);
    public abstract String getResourceBundlePath();
}
