// Stand-in for the host platform: access to the host context, the current app and plug-in resources.
package org.prinevik.apps.app.service;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.commons.util.LogUtil;
import org.springframework.context.ApplicationContext;

public class AppUtil {
    private static ApplicationContext applicationContext;
    private static final ThreadLocal<AppDefinition> currentAppDefinition = new ThreadLocal<>();

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    public static AppDefinition getCurrentAppDefinition() {
        return currentAppDefinition.get();
    }

    public static void setCurrentAppDefinition(AppDefinition appDef) {
        if (appDef == null) {
            currentAppDefinition.remove();
        } else {
            currentAppDefinition.set(appDef);
        }
    }

    /**
     * A resource of the plug-in's class loader with each {i} replaced by arguments[i] (JSON-escaped
     * when escapeJson) and, when translationPath is given, each @@key@@ by its message; null when the
     * resource is missing.
     */
    public static String readPluginResource(String pluginName, String resourceUrl, Object[] arguments, boolean escapeJson, String translationPath) {
        String path = resourceUrl.startsWith("/") ? resourceUrl.substring(1) : resourceUrl;
        String content;
        try (InputStream in = AppPluginUtil.getPluginClassLoader(pluginName).getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            content = IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.error(AppUtil.class.getName(), e, resourceUrl);
            return null;
        }
        if (arguments != null) {
            for (int i = 0; i < arguments.length; i++) {
                String value = arguments[i] != null ? arguments[i].toString() : "";
                content = content.replace("{" + i + "}", escapeJson ? AppPluginUtil.escapeJson(value) : value);
            }
        }
        if (translationPath != null) {
            content = AppPluginUtil.translate(content, pluginName, translationPath, escapeJson);
        }
        return content;
    }

    /**
     * The first X-Forwarded-For entry, else the remote address.
     */
    public static String getClientIp(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null && !forwarded.trim().isEmpty()) {
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }

    /**
     * The stand-in has no hash variables: the content is returned as it is.
     */
    public static String processHashVariable(String content, Object assignment, String escapeFormat, Map<String, String> replaceMap) {
        return content;
    }
}
