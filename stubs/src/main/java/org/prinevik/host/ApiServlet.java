// Stand-in for the host platform: hands every /api/* call to the API builder plug-in.
package org.prinevik.host;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.apps.app.model.CustomBuilderAbstract;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

public class ApiServlet extends HttpServlet {
    static final String API_BUILDER = "org.prinevik.api.service.ApiBuilder";

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Date timestamp = new Date();
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        CustomBuilderAbstract builder = (CustomBuilderAbstract) pluginManager.getPlugin(API_BUILDER);
        if (builder == null || request.getPathInfo() == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // multipart calls reach the plug-in as a Spring MultipartHttpServletRequest
        CommonsMultipartResolver resolver = new CommonsMultipartResolver(getServletContext());
        MultipartHttpServletRequest multipart = null;
        try {
            if (resolver.isMultipart(request)) {
                multipart = resolver.resolveMultipart(request);
                request = multipart;
                WorkflowUtil.setHttpServletRequest(request);
            }
        } catch (MultipartException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        try {
            Map<String, Object> config = new HashMap<>();
            config.put("request", request);
            config.put("response", response);
            config.put("timestamp", timestamp);
            builder.getBuilderResult(null, config);
        } finally {
            if (multipart != null) {
                resolver.cleanupMultipart(multipart);
            }
        }
    }
}
