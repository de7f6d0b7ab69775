// Stand-in for the host platform: renders a custom builder's FreeMarker templates.
package org.prinevik.apps.app.service;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.prinevik.apps.app.model.CustomBuilderAbstract;
import org.prinevik.plugin.base.PluginManager;

public class CustomBuilderUtil {

    public static String generateHtml(CustomBuilderAbstract builder, String templatePath, Map<String, Object> model, HttpServletRequest request) {
        model.put("contextPath", request != null ? request.getContextPath() : "");
        model.put("request", request);
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return pluginManager.getPluginFreeMarkerTemplate(model, builder.getClassName(), templatePath, null);
    }
}
