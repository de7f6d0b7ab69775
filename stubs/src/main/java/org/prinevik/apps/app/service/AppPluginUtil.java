// Stand-in for the host platform: messages from a plug-in's own resource bundles.
package org.prinevik.apps.app.service;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.prinevik.plugin.base.PluginManager;
import org.springframework.context.ApplicationContext;

public class AppPluginUtil {
    private static final Pattern KEY = Pattern.compile("@@([A-Za-z0-9_.\\-]+)@@");

    /**
     * The message of key in the bundle translationPath of the plug-in's class loader; the key itself
     * when the bundle or the key is missing.
     */
    public static String getMessage(String key, String pluginName, String translationPath) {
        if (translationPath == null) {
            return key;
        }
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(translationPath, Locale.getDefault(), getPluginClassLoader(pluginName));
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * Host helper: content with each @@key@@ replaced by its message (JSON-escaped when escapeJson).
     */
    public static String translate(String content, String pluginName, String translationPath, boolean escapeJson) {
        if (content == null) {
            return null;
        }
        Matcher matcher = KEY.matcher(content);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String message = getMessage(matcher.group(1), pluginName, translationPath);
            matcher.appendReplacement(result, Matcher.quoteReplacement(escapeJson ? escapeJson(message) : message));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Host helper: the class loader of the plug-in pluginName, else the host's.
     */
    public static ClassLoader getPluginClassLoader(String pluginName) {
        ApplicationContext context = AppUtil.getApplicationContext();
        if (context != null && context.containsBean("pluginManager")) {
            Class<?> cls = ((PluginManager) context.getBean("pluginManager")).getPluginClass(pluginName);
            if (cls != null) {
                return cls.getClassLoader();
            }
        }
        return AppPluginUtil.class.getClassLoader();
    }

    /**
     * Host helper: text escaped for use inside a JSON string.
     */
    static String escapeJson(String text) {
        String quoted = JSONObject.quote(text);
        return quoted.substring(1, quoted.length() - 1);
    }
}
