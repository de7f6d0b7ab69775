// Stand-in for the host platform: the app console pages of the API builder, under
// /web/console/app/{appId}/{version}/cbuilder/api/ : new, design/{id}, preview/{id}. Admins only.
package org.prinevik.host;

import java.io.IOException;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.prinevik.apps.app.dao.BuilderDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.BuilderDefinition;
import org.prinevik.apps.app.model.CustomBuilderAbstract;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.workflow.util.WorkflowUtil;

public class ConsoleServlet extends HttpServlet {
    private static final Pattern ROUTE = Pattern.compile("^/app/([^/]+)/([0-9]+)/cbuilder/api/(new|design/([^/]+)|preview/([^/]+))/?$");
    private static final Pattern ID = Pattern.compile("^[A-Za-z0-9_\\-]+$");
    private static final Pattern ID_INPUT = Pattern.compile("name\\s*=\\s*[\"']id[\"']");

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Matcher route = ROUTE.matcher(request.getPathInfo() != null ? request.getPathInfo() : "");
        if (!route.matches()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (!WorkflowUtil.isCurrentUserInRole("ROLE_ADMIN")) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
        AppDefinition appDef = appService.getAppDefinition(route.group(1), route.group(2));
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        CustomBuilderAbstract builder = (CustomBuilderAbstract) pluginManager.getPlugin(ApiServlet.API_BUILDER);
        if (appDef == null || builder == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        BuilderDefinitionDao dao = (BuilderDefinitionDao) AppUtil.getApplicationContext().getBean("builderDefinitionDao");
        String base = request.getContextPath() + "/web/console/app/" + appDef.getAppId() + "/" + appDef.getAppVersion() + "/cbuilder/api/";
        boolean post = "POST".equals(request.getMethod());
        boolean get = "GET".equals(request.getMethod());

        if ("new".equals(route.group(3))) {
            if (get) {
                newPage(request, response, builder, dao, appDef, base, null);
            } else if (post) {
                create(request, response, builder, dao, appDef, base);
            } else {
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            }
            return;
        }
        String id = route.group(4) != null ? route.group(4) : route.group(5);
        BuilderDefinition def = dao.loadById(id, appDef);
        if (def == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else if (route.group(4) != null && get) {
            designPage(request, response, builder, def, base);
        } else if (route.group(4) != null && post) {
            save(request, response, dao, def);
        } else if (route.group(5) != null && post && request.getParameter("json") != null) {
            builder.builderPreview(request.getParameter("json"), request, response);
        } else if (route.group(5) != null && post) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        } else {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
    }

    /**
     * The form of a new API: id, name, description, a definition to copy, and the builder's own part.
     */
    private void newPage(HttpServletRequest request, HttpServletResponse response, CustomBuilderAbstract builder,
            BuilderDefinitionDao dao, AppDefinition appDef, String base, String error) throws IOException {
        String builderHtml = builder.getCreateNewPageHtml();
        builderHtml = builderHtml != null ? builderHtml : "";
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>New API</title></head><body>\n");
        html.append("<h1>New API in ").append(esc(appDef.getAppId())).append(" v").append(appDef.getAppVersion()).append("</h1>\n");
        if (error != null) {
            html.append("<p class=\"error\" style=\"color:#c00\">").append(esc(error)).append("</p>\n");
        }
        html.append("<form method=\"post\" action=\"").append(esc(base)).append("new\">\n");
        if (!ID_INPUT.matcher(builderHtml).find()) {
            html.append("<p><label>ID ").append(esc(builder.getIdPrefix())).append("<input name=\"id\" value=\"")
                    .append(esc(param(request, "id"))).append("\" required></label></p>\n");
        }
        html.append("<p><label>Name <input name=\"name\" value=\"").append(esc(param(request, "name"))).append("\" required></label></p>\n");
        html.append("<p><label>Description <textarea name=\"description\">").append(esc(param(request, "description"))).append("</textarea></label></p>\n");
        html.append("<p><label>Copy from <select name=\"copy\"><option value=\"\"></option>");
        Collection<BuilderDefinition> defs = dao.find("and e.id like ?", new Object[]{builder.getIdPrefix() + "%"}, appDef, "name", false, null, null);
        for (BuilderDefinition def : defs) {
            html.append("<option value=\"").append(esc(def.getId())).append("\"")
                    .append(def.getId().equals(param(request, "copy")) ? " selected" : "").append(">")
                    .append(esc(def.getName())).append(" (").append(esc(def.getId())).append(")</option>");
        }
        html.append("</select></label></p>\n");
        html.append(builderHtml).append("\n<p><button type=\"submit\">Create</button></p>\n</form></body></html>");
        response.setContentType("text/html; charset=utf-8");
        if (error != null) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        response.getWriter().write(html.toString());
    }

    private void create(HttpServletRequest request, HttpServletResponse response, CustomBuilderAbstract builder,
            BuilderDefinitionDao dao, AppDefinition appDef, String base) throws IOException {
        String id = param(request, "id").trim();
        String name = param(request, "name").trim();
        String description = param(request, "description");
        String copy = param(request, "copy");
        if (id.isEmpty() || name.isEmpty()) {
            newPage(request, response, builder, dao, appDef, base, "ID and name are required.");
            return;
        }
        if (!id.startsWith(builder.getIdPrefix())) {
            id = builder.getIdPrefix() + id;
        }
        if (!ID.matcher(id).matches()) {
            newPage(request, response, builder, dao, appDef, base, "The ID may hold letters, digits, - and _ only.");
            return;
        }
        // the id names one API: taken when this app version or another app holds it
        for (BuilderDefinition other : dao.find("and e.id = ?", new Object[]{id}, null, null, null, null, null)) {
            if (!other.getAppId().equals(appDef.getAppId()) || other.getAppVersion().equals(appDef.getAppVersion())) {
                newPage(request, response, builder, dao, appDef, base, "The ID " + id + " is taken.");
                return;
            }
        }
        BuilderDefinition copyDef = copy.isEmpty() ? null : dao.loadById(copy, appDef);
        BuilderDefinition def = new BuilderDefinition();
        def.setId(id);
        def.setAppId(appDef.getAppId());
        def.setAppVersion(appDef.getAppVersion());
        def.setAppDefinition(appDef);
        def.setName(name);
        def.setDescription(description);
        def.setJson(builder.createNewJSON(id, name, description, copyDef));
        dao.add(def);
        response.sendRedirect(base + "design/" + id);
    }

    /**
     * The builder page; its script reads the CustomBuilder object.
     */
    private void designPage(HttpServletRequest request, HttpServletResponse response, CustomBuilderAbstract builder,
            BuilderDefinition def, String base) throws IOException {
        String contextPath = request.getContextPath();
        String build = ResourceBundleUtil.getMessage("build.version");
        String html = "<html><head><title>API Builder</title>" + builder.getBuilderCSS(contextPath, build) + "</head>\n"
                + "<body><div id=\"cbuilder\"></div>\n"
                + "<script>var CustomBuilder = {\n"
                + "  contextPath: " + JSONObject.quote(contextPath)
                + ", appId: " + JSONObject.quote(def.getAppId())
                + ", appVersion: " + JSONObject.quote(String.valueOf(def.getAppVersion()))
                + ", id: " + JSONObject.quote(def.getId()) + ",\n"
                + "  json: " + jsonObject(def.getJson())
                + ", config: " + jsonObject(builder.getBuilderConfig())
                + ", propertyOptions: " + jsonArray(builder.getPropertyOptions()) + ",\n"
                + "  paletteUrl: " + JSONObject.quote(contextPath + "/plugin/" + ApiServlet.API_BUILDER + "/service") + ",\n"
                + "  saveUrl: " + JSONObject.quote(base + "design/" + def.getId()) + ",\n"
                + "  previewUrl: " + JSONObject.quote(base + "preview/" + def.getId()) + " };</script>\n"
                + "<div style=\"display:none\">" + builder.getBuilderHTML(def, def.getJson(), request, response) + "</div>\n"
                + builder.getBuilderJS(contextPath, build) + "\n</body></html>";
        response.setContentType("text/html; charset=utf-8");
        response.getWriter().write(html);
    }

    /**
     * Saves the posted definition JSON; name and description follow its properties.
     */
    private void save(HttpServletRequest request, HttpServletResponse response, BuilderDefinitionDao dao, BuilderDefinition def) throws IOException {
        String json = request.getParameter("json");
        JSONObject obj;
        try {
            obj = new JSONObject(json);
        } catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.setContentType("application/json");
            response.getWriter().write(new JSONObject().put("success", false).put("message", "Invalid JSON").toString());
            return;
        }
        JSONObject properties = obj.optJSONObject("properties");
        if (properties != null) {
            def.setName(properties.optString("name", def.getName()));
            def.setDescription(properties.optString("description", def.getDescription()));
        }
        def.setJson(json);
        dao.update(def);
        response.setContentType("application/json");
        response.getWriter().write(new JSONObject().put("success", true).toString());
    }

    private static String param(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        return value != null ? value : "";
    }

    private static String esc(String text) {
        return text != null ? StringEscapeUtils.escapeHtml4(text) : "";
    }

    /** The JSON re-written by org.json, which also escapes "</" for use inside a script; {} when invalid. */
    private static String jsonObject(String json) {
        try {
            return new JSONObject(json).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    private static String jsonArray(String json) {
        try {
            return new JSONArray(json).toString();
        } catch (Exception e) {
            return "[]";
        }
    }
}
