// Stand-in for the host platform: /plugin/{className}/service calls the plug-in's web service;
// /plugin/{className}/{path} serves the class path resource resources/{path} of the plug-in.
package org.prinevik.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.base.PluginWebSupport;

public class PluginServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String pathInfo = request.getPathInfo();
        int slash = pathInfo != null ? pathInfo.indexOf('/', 1) : -1;
        if (slash < 0) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String className = pathInfo.substring(1, slash);
        String path = pathInfo.substring(slash + 1);
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");

        if ("service".equals(path)) {
            Plugin plugin = pluginManager.getPlugin(className);
            if (plugin instanceof PluginWebSupport) {
                ((PluginWebSupport) plugin).webService(request, response);
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
            return;
        }

        if (!"GET".equals(request.getMethod()) && !"HEAD".equals(request.getMethod())) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        Class<?> cls = pluginManager.getPluginClass(className);
        URL url = cls != null && !path.isEmpty() && !path.contains("..") && !path.contains("\\")
                ? cls.getClassLoader().getResource("resources/" + path) : null;
        if (url == null || path.endsWith("/") || isDirectory(url)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String type = getServletContext().getMimeType(path);
        response.setContentType(type != null ? type : "application/octet-stream");
        if (type != null && (type.startsWith("text/") || type.contains("javascript") || type.contains("json"))) {
            response.setCharacterEncoding("UTF-8");
        }
        try (InputStream in = url.openStream()) {
            IOUtils.copy(in, response.getOutputStream());
        }
    }

    private static boolean isDirectory(URL url) {
        try {
            return "file".equals(url.getProtocol()) && new File(url.toURI()).isDirectory();
        } catch (Exception e) {
            return true;
        }
    }
}
