/*
 * Turns a stored API definition into an OpenAPI 3.0.1 document and also serves the live calls made
 * against it. The definition is JSON with a properties object and an elements list naming
 * ApiPlugin classes. getBuilderResult is the shared entry point: given JSON it builds the spec,
 * and given null JSON it hands the request, response and timestamp from its config map to
 * serveApi. serveApi finds the definition through getJson and getAPI, which use either the
 * published version cached in fluCache or a short-lived admin preview entry. It then checks the
 * caller with authenticate, dispatches through the two runOperation overloads, and writes an
 * ApiLog when the credential asks for one. Tags and schema names are filled from element
 * properties in both the spec path and the dispatch path, so both must resolve a plugin to the
 * same tag.
 */
package org.prinevik.api.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.prinevik.api.annotations.Operation;
import org.prinevik.api.annotations.Param;
import org.prinevik.api.annotations.Response;
import org.prinevik.api.annotations.Responses;
import org.prinevik.api.dao.ApiCredentialDao;
import org.prinevik.api.dao.ApiLogDao;
import org.prinevik.api.lib.Activator;
import org.prinevik.api.model.ApiAuthenticatorAbstract;
import org.prinevik.api.model.ApiCredential;
import org.prinevik.api.model.ApiDefinition;
import org.prinevik.api.model.ApiLog;
import org.prinevik.api.model.ApiPlugin;
import org.prinevik.api.model.ApiResponse;
import org.prinevik.api.model.JSONOrderedObject;
import org.prinevik.apps.app.dao.BuilderDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.BuilderDefinition;
import org.prinevik.apps.app.model.CustomBuilderAbstract;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.app.service.CustomBuilderUtil;
import org.prinevik.apps.userview.model.Permission;
import org.prinevik.commons.util.DynamicDataSourceManager;
import org.prinevik.commons.util.FileStore;
import org.prinevik.commons.util.HostManager;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.base.PluginWebSupport;
import org.prinevik.plugin.property.service.PropertyUtil;
import org.prinevik.workflow.model.dao.WorkflowHelper;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Builder plugin for API definitions and web endpoint for the builder UI; every entry point looks
 * its Spring beans up on each call instead of holding them in fields, so the class keeps no
 * instance state of its own.
 */
public class ApiBuilder extends CustomBuilderAbstract implements PluginWebSupport {

    public String getName() {
        return "apiBuilder";
    }
    
    public String getObjectName() {
        return "api";
    }

    public String getVersion() {
        return Activator.getVersion();
    }

    public String getIcon() {
        return "fas fa-key";
    }
    
    public String getColor() {
        return "#85ea2d";
    }
    
    public String getClassName() {
        return this.getClass().getName();
    }
    
    /**
     * The message key is built from getName, so with "apiBuilder" it reads "apiBuilder.desc" in
     * the messages/apiPlugin bundle; renaming the builder renames every key derived this way.
     */
    public String getDescription() {
        return AppPluginUtil.getMessage(getName()+".desc", getClassName(), "messages/apiPlugin");
    }

    public String getLabel() {
        return AppPluginUtil.getMessage(getName()+".label", getClassName(), "messages/apiPlugin");
    }
    
    public String getObjectLabel() {
        return AppPluginUtil.getMessage("apiBuilder.apiKey", getClassName(), "messages/apiPlugin");
    }
    
    /**
     * serveApi and authenticate both rely on this "API-" prefix to tell a published API id from a
     * preview cache key, so changing it changes how incoming ids are routed.
     */
    public String getIdPrefix() {
        return "API-";
    }
    
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/properties/api/setting.json", null, true, "messages/apiPlugin");
    }
    
    public String getBuilderConfig() {
        return AppUtil.readPluginResource(getClassName(), "/properties/api/api_builder.json", null, false, "messages/apiPlugin");
    }
    
    @Override
    public String getResourceBundlePath() {
        return "messages/apiBuilder";
    }
    
    /**
     * The build query value is the plugin version followed by the caller's build number, so the
     * script URL changes whenever either one changes.
     */
    public String getBuilderJS(String contextPath, String buildNumber) {
        return "<script type=\"text/javascript\" src=\"" + contextPath + "/plugin/org.prinevik.api.service.ApiBuilder/api/apibuilder.js?build=" + getVersion() + buildNumber + "\"></script>";
    }
    
    public String getBuilderCSS(String contextPath, String buildNumber) {
        return "<link href=\"" + contextPath + "/plugin/org.prinevik.api.service.ApiBuilder/api/apibuilder.css?build=" + getVersion() + buildNumber + "\" rel=\"stylesheet\" type=\"text/css\" />";
    }
    
    /**
     * Removes the cached definition under the same key getJson builds (profile + "_API_BUILDER_" +
     * id), so the next live call reloads it from the DAO; the builder itself needs no extra HTML
     * and gets an empty string.
     */
    public String getBuilderHTML(BuilderDefinition def, String json, HttpServletRequest request, HttpServletResponse response) {
        String cacheKey = DynamicDataSourceManager.getCurrentProfile() + "_API_BUILDER_" + def.getId();
        Cache cache = (Cache)AppUtil.getApplicationContext().getBean("fluCache");
        cache.remove(cacheKey);
        
        return ""; 
    }
    
    /**
     * Renders the Swagger UI page for JSON that has not been saved or published yet; the spec
     * comes from getBuilderResult, and the real key and secret are never put in the model, only a
     * masked placeholder. Exceptions are only logged, so a failure leaves the response body empty.
     */
    public void builderPreview(String json, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("text/html; charset=utf-8");
            Map<String, Object> model = new HashMap<String, Object>();
            model.put("spec", getBuilderResult(json, new HashMap<String, Object>()));
            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            // The preview id is a fluCache key that getAPI later accepts in place of a published
            // id. For a non-admin, addToPreviewCache returns "", and every call made from the page
            // then gets a 400 in serveApi because the api-id header is empty.
            model.put("api_id", addToPreviewCache(appDef.getAppId(), json));
            model.put("api_key", "******************");
            model.put("api_secret", "******************");
            String html = CustomBuilderUtil.generateHtml(this, "templates/swagger-ui.ftl", model, request);
            response.getWriter().write(html);
        } catch(Exception ex) {
            LogUtil.error(ApiBuilder.class.getName(), ex, "");
        }
    }
    
    /**
     * Supplies the builder palette: one JSON entry per installed ApiPlugin with its property
     * options, operations and default property values. It answers only ROLE_ADMIN users and sends
     * 401 to everyone else before doing any work.
     */
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        boolean isAdmin = WorkflowUtil.isCurrentUserInRole("ROLE_ADMIN");
        if (!isAdmin) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        
        try {
            JSONArray jsonArray = new JSONArray();
            for (ApiPlugin plugin : getAvailableElements()) {
                Map<String, Object> option = new HashMap<>();
                option.put("className", plugin.getClassName());
                option.put("icon", plugin.getIcon());
                option.put("label", plugin.getLabel());
                option.put("propertyOptions", plugin.getPropertyOptions());
                option.put("tag", plugin.getTag());
                Collection<Map<String, String>> operations = new ArrayList<>();
                // Operation options are turned from a key-to-label map into a list of {value,
                // label} objects, so the order of the list follows whatever iteration order the
                // plugin's map has.
                for (Map.Entry<String, String> operationEntry : plugin.getOperationOptions().entrySet()) {
                    Map<String, String> operation = new HashMap<>();
                    operation.put("value", operationEntry.getKey());
                    operation.put("label", operationEntry.getValue());
                    operations.add(operation);
                }
                option.put("operations", operations);
                option.put("isSimple", plugin.usingSimpleConfig());
                
                // Default values are derived only when the plugin declares property options;
                // otherwise the literal string "{}" is sent so the client always receives
                // something it can parse.
                if (plugin.getPropertyOptions() != null && !plugin.getPropertyOptions().isEmpty()) {
                    option.put("defaultProperties", PropertyUtil.getDefaultPropertyValues(option.get("propertyOptions").toString()));
                } else {
                    option.put("defaultProperties", "{}");
                }
                jsonArray.put(option);
            }
            // The array is written only after every plugin has been processed; if one plugin
            // throws, the exception is logged and nothing is written.
            jsonArray.write(response.getWriter());
        } catch(Exception ex) {
            LogUtil.error(this.getClass().getName(), ex, "Get available report element plugin error!");
        }
    }

    /**
     * With non-null json it returns the OpenAPI spec as a JSON string, or null when parsing fails
     * or YAML is requested. With null json it treats the call as a live API request and returns
     * null after serveApi has written the response itself.
     */
    @Override
    public Object getBuilderResult(String json, Map<String, Object> config) {      
        if(json != null) {
            try {
                JSONObject api = new JSONObject(json);
                final JSONObject apiProps = api.getJSONObject("properties");
                Set<String> usedDef = new HashSet<>();
                HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
                // Exposes the definition id to code that runs later in the same request; with no
                // current request this step is skipped.
                if(request != null) {
                    request.setAttribute("api_id", apiProps.getString("id"));
                }
                JSONObject swagger = new JSONOrderedObject();

                swagger.put("openapi", "3.0.1");

                JSONObject info = new JSONOrderedObject();
                info.put("description", apiProps.getString("description"));
                // The spec version is the platform build version from the resource bundle, not
                // anything stored in the API definition.
                info.put("version", ResourceBundleUtil.getMessage("build.version"));
                info.put("title", apiProps.getString("name"));
                // Each optional info field is added only when present and non-empty. A contact
                // block appears only when contactEmail is set, so a contactName given on its own
                // is dropped; licenseName is likewise ignored without licenseUrl.
                if (apiProps.has("termsOfService") && !apiProps.getString("termsOfService").isEmpty()) {
                    info.put("termsOfService", apiProps.getString("termsOfService"));
                }
                if (apiProps.has("contactEmail") && !apiProps.getString("contactEmail").isEmpty()) {
                    JSONObject contact = new JSONOrderedObject();
                    contact.put("email", apiProps.getString("contactEmail"));
                    if (apiProps.has("contactName") && !apiProps.getString("contactName").isEmpty()) {
                        contact.put("name", apiProps.getString("contactName"));
                    }
                    info.put("contact", contact);
                }
                if (apiProps.has("licenseUrl") && !apiProps.getString("licenseUrl").isEmpty()) {
                    JSONObject license = new JSONOrderedObject();
                    license.put("url", apiProps.getString("licenseUrl"));
                    if (apiProps.has("licenseName") && !apiProps.getString("licenseName").isEmpty()) {
                        license.put("name", apiProps.getString("licenseName"));
                    }
                    info.put("license", license);
                }
                swagger.put("info", info);

                // server url
                String scheme = request.getScheme();
                String serverName = request.getServerName();
                int serverPort = request.getServerPort();
                StringBuilder url = new StringBuilder();
                url.append(scheme).append("://");
                url.append(serverName);
                if (serverPort != 80 && serverPort != 443) {
                    url.append(":").append(serverPort);
                }
                url.append(request.getContextPath()).append("/api");
                swagger.put("servers", new Object[]{new JSONOrderedObject().put("url", url)});

                // securityDefinitions
                JSONObject securityDefinitions = new JSONOrderedObject();
                // Four header-based apiKey schemes whose names match the headers serveApi and
                // authenticate read: api-id, api-key, token and Authorization.
                securityDefinitions.put("api-id", new JSONOrderedObject().put("type", "apiKey").put("in", "header").put("name", "api-id"));
                securityDefinitions.put("api-key", new JSONOrderedObject().put("type", "apiKey").put("in", "header").put("name", "api-key"));
                securityDefinitions.put("token", new JSONOrderedObject().put("type", "apiKey").put("in", "header").put("name", "token"));
                securityDefinitions.put("Authorization", new JSONOrderedObject().put("type", "apiKey").put("in", "header").put("name", "Authorization"));

                // securityRequirement 
                JSONArray security = new JSONArray();
                JSONObject security1 = new JSONObject();
                security1.put("api-id", new JSONArray());
                security1.put("api-key", new JSONArray());
                security.put(security1);
                JSONObject security2 = new JSONObject();
                security2.put("api-id", new JSONArray());
                security2.put("api-key", new JSONArray());
                security2.put("token", new JSONArray());
                security.put(security2);
                JSONObject security3 = new JSONObject();
                security3.put("api-id", new JSONArray());
                security3.put("api-key", new JSONArray());
                security3.put("Authorization", new JSONArray());
                security.put(security3);

                // definitions collects exported schemas for components; paths is keyed by URL path
                // and then by HTTP method, with the outer LinkedHashMap keeping paths in element
                // order.
                JSONObject definitions = new JSONOrderedObject();
                Map<String, Map<String, JSONObject>> paths = new LinkedHashMap<>();
                JSONArray tags = new JSONArray();

                if(api.has("elements")) {
                    JSONArray elements = api.getJSONArray("elements");
                    if (elements.length() > 0) {
                        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
                        JSONObject element = null;
                        JSONObject properties = null;
                        ApiPlugin apiPlugin = null;
                        String className = null;
                        String tag = null;
                        JSONObject tagObj = null;

                        // usedDef is shared by all elements. A schema name referenced by an
                        // earlier element is therefore also exported from a later plugin that
                        // defines the same name, and the later plugin's schema then replaces the
                        // earlier one in definitions.
                        for (int i = 0; i < elements.length(); i++) {
                            element = elements.getJSONObject(i);
                            if (element.has("className")) {
                                className = element.getString("className");
                                if (className != null && !className.isEmpty()) {
                                    apiPlugin = (ApiPlugin) pluginManager.getPlugin(className);
                                    if (apiPlugin != null) {
                                        tag = apiPlugin.getTag();

                                        // Tags may hold {name} placeholders filled from the
                                        // element's properties. For example, a tag
                                        // "form/{formDefId}" with formDefId "leave" becomes
                                        // "form/leave". An element with no properties, or with a
                                        // placeholder still unresolved after filling, is left out
                                        // of the spec entirely.
                                        if (tag.contains("{") && tag.contains("}")) {
                                            if (!element.has("properties")) {
                                                continue;
                                            }
                                            properties = element.getJSONObject("properties");
                                            tag = populateVariable(tag, properties);

                                            if (tag.contains("{") && tag.contains("}")) {
                                                //tag variable has no value in properties
                                                continue;
                                            }
                                        }

                                        // The element's properties are set on the plugin before
                                        // the tag description, isAPIEnabled and getDefinitions are
                                        // read, so those calls see this element's configuration
                                        // rather than an earlier element's.
                                        apiPlugin.setProperties(PropertyUtil.getProperties(element.getJSONObject("properties")));
                                        tagObj = new JSONOrderedObject();
                                        tagObj.put("name", tag);
                                        tagObj.put("description", apiPlugin.getTagDesc());
                                        if (apiPlugin.getExternalDocsURL() != null && !apiPlugin.getExternalDocsURL().isEmpty()) {
                                            JSONObject ext = new JSONOrderedObject();
                                            ext.put("url", apiPlugin.getExternalDocsURL());
                                            if (apiPlugin.getExternalDocsDesc() != null && !apiPlugin.getExternalDocsDesc().isEmpty()) {
                                                ext.put("description", apiPlugin.getExternalDocsDesc());
                                            }
                                            tagObj.put("externalDocs", ext);
                                        }

                                        // Only methods carrying @Operation become operations, and
                                        // isAPIEnabled can hide individual type/path pairs. The
                                        // same check runs in runOperation, so a hidden operation
                                        // is neither documented nor callable.
                                        for (Method operationMethod : apiPlugin.getOperationMethods().values()) {
                                            if (operationMethod.isAnnotationPresent(Operation.class)) {
                                                Operation op = operationMethod.getAnnotation(Operation.class);
                                                if (!apiPlugin.isAPIEnabled(op.type().toString(), op.path())) {
                                                    //apiplugin disable operation
                                                    continue;
                                                }
                                                // The OpenAPI path is "/" + tag + op.path(), except
                                                // that an operation path of "/" maps to the bare
                                                // tag. With tag "form/leave", "/{id}" gives
                                                // "/form/leave/{id}" and "/" gives "/form/leave".
                                                String oPath = "/" + tag;
                                                if (!op.path().equals("/")) {
                                                    oPath += op.path();
                                                }

                                                // Operations sharing a path are grouped under one
                                                // path item keyed by HTTP method; a second operation
                                                // with the same path and type replaces the first.
                                                Map<String, JSONObject> opObject = paths.get(oPath);
                                                if (opObject == null) {
                                                    opObject = new HashMap<>();
                                                    paths.put(oPath, opObject);
                                                }

                                                JSONObject obj = new JSONOrderedObject();
                                                obj.put("tags", new String[]{tag});
                                                obj.put("summary", ApiService.getMessage(apiPlugin, op.summary()));
                                                obj.put("description", ApiService.getMessage(apiPlugin, op.description()));
                                                obj.put("operationId", operationMethod.getName());

                                                JSONArray params = new JSONArray();
                                                Parameter[] parameters = operationMethod.getParameters();
                                                // Annotated parameters are classified in order.
                                                // "body" becomes the requestBody; header parameters
                                                // go in the header; a name found as {name} in the
                                                // operation path goes in the path; byte[] or
                                                // InputStream becomes a binary body; anything else
                                                // is a query parameter. Unannotated parameters such
                                                // as the request or response never appear in the
                                                // spec.
                                                for (Parameter parameter : parameters) {
                                                    Param pAnno = parameter.getAnnotation(Param.class);
                                                    if (pAnno != null) {
                                                        JSONObject pObj = new JSONOrderedObject();
                                                        String name = pAnno.value();
                                                        pObj.put("name", name);
                                                        if ("body".equalsIgnoreCase(name)) {
                                                            JSONObject requestBody = new JSONOrderedObject();
                                                            if (!pAnno.description().isEmpty()) {
                                                                requestBody.put("description", ApiService.getMessage(apiPlugin, pAnno.description()));
                                                            }

                                                            JSONObject rContent = new JSONOrderedObject();
                                                            if (!pAnno.definition().isEmpty()) {
                                                                JSONObject rs = new JSONOrderedObject();
                                                                String pdef = pAnno.definition();
                                                                //populate variables
                                                                if (pdef.contains("{")) {
                                                                    pdef = populateVariable(pdef, element.getJSONObject("properties"));
                                                                }
                                                                usedDef.add(pdef);
                                                                rs.put("$ref", "#/components/schemas/" + pdef);
                                                                rContent.put("schema", rs);
                                                            }
                                                            // The body content is keyed by the operation's
                                                            // bodyContentType; when the annotation names no
                                                            // definition the content object stays empty,
                                                            // documenting a body of unspecified shape.
                                                            requestBody.put("content", new JSONOrderedObject().put(op.bodyContentType(), rContent));

                                                            obj.put("requestBody", requestBody);
                                                        } else {

                                                            if (pAnno.header()) {
                                                                pObj.put("in", "header");
                                                            } else if (op.path().contains("{" + name + "}")) {
                                                                pObj.put("in", "path");
                                                            } else {
                                                                // A binary parameter is documented as an
                                                                // application/octet-stream request body, using the
                                                                // named schema when there is one and a binary string
                                                                // schema otherwise. The continue keeps it out of the
                                                                // parameters list, and the body replaces any
                                                                // requestBody set by an earlier parameter.
                                                                if (byte[].class.isAssignableFrom(parameter.getType()) || InputStream.class.isAssignableFrom(parameter.getType())) {

                                                                    JSONObject requestBody = new JSONOrderedObject();
                                                                    if (!pAnno.description().isEmpty()) {
                                                                        requestBody.put("description", ApiService.getMessage(apiPlugin, pAnno.description()));
                                                                    }

                                                                    JSONObject rContent = new JSONOrderedObject();
                                                                    if (!pAnno.definition().isEmpty()) {
                                                                        JSONObject rs = new JSONOrderedObject();
                                                                        String pdef = pAnno.definition();
                                                                        //populate variables
                                                                        if (pdef.contains("{")) {
                                                                            pdef = populateVariable(pdef, element.getJSONObject("properties"));
                                                                        }
                                                                        usedDef.add(pdef);
                                                                        rs.put("$ref", "#/components/schemas/" + pdef);
                                                                        rContent.put("schema", rs);
                                                                    } else {
                                                                        JSONObject file = new JSONOrderedObject();
                                                                        file.put("type", "string");
                                                                        file.put("format", "binary");
                                                                        rContent.put("schema", file);
                                                                    }

                                                                    requestBody.put("content", new JSONOrderedObject().put("application/octet-stream", rContent));

                                                                    obj.put("requestBody", requestBody);

                                                                    continue;
                                                                } else {
                                                                    pObj.put("in", "query");
                                                                }

                                                            }

                                                            if (!pAnno.description().isEmpty()) {
                                                                pObj.put("description", ApiService.getMessage(apiPlugin, pAnno.description()));
                                                            }
                                                            // A parameter whose name appears as {name} in the
                                                            // operation path is always marked required, whatever
                                                            // the annotation says.
                                                            pObj.put("required", pAnno.required() || op.path().contains("{" + name + "}"));

                                                            String def = null;
                                                            if (!pAnno.definition().isEmpty()) {
                                                                def = pAnno.definition();
                                                                if (def.contains("{")) {
                                                                    def = populateVariable(def, element.getJSONObject("properties"));
                                                                }
                                                                usedDef.add(def);
                                                                def = "#/components/schemas/" + def;
                                                            }
                                                            pObj.put("schema", ApiService.getSchema(parameter.getType(), def));

                                                            params.put(pObj);
                                                        }

                                                    }
                                                }
                                                // The parameters key is added only when at least one
                                                // parameter was documented, so operations with only
                                                // a body or no inputs omit it.
                                                if (params.length() > 0) {
                                                    obj.put("parameters", params);
                                                }

                                                JSONObject responses = new JSONOrderedObject();
                                                Responses resps = operationMethod.getAnnotation(Responses.class);
                                                // Each @Response entry is keyed by its status code
                                                // as a string, such as "200"; two entries with the
                                                // same code leave only the later one.
                                                for (Response responseAnno : resps.value()) {
                                                    JSONObject rObj = new JSONOrderedObject();
                                                    rObj.put("description", ApiService.getMessage(apiPlugin, responseAnno.description()));

                                                    JSONObject rContent = new JSONOrderedObject();
                                                    if (!responseAnno.definition().isEmpty()) {
                                                        JSONObject rs = new JSONOrderedObject();
                                                        String rdef = responseAnno.definition();
                                                        //populate variables
                                                        if (rdef.contains("{")) {
                                                            rdef = populateVariable(rdef, element.getJSONObject("properties"));
                                                        }

                                                        // After placeholders are filled, a definition
                                                        // wrapped in braces is parsed as an inline schema.
                                                        // Any other value is a schema name that is recorded
                                                        // in usedDef and referenced, and it is wrapped in an
                                                        // array schema with items when array() is set.
                                                        if (rdef.startsWith("{") && rdef.endsWith("}")) {
                                                            //schema
                                                            rs = new JSONObject(rdef);
                                                        } else {
                                                            usedDef.add(rdef);
                                                            if (responseAnno.array()) {
                                                                rs.put("type", "array");
                                                                rs.put("items", new JSONObject().put("$ref", "#/components/schemas/" + rdef));
                                                            } else {
                                                                rs.put("$ref", "#/components/schemas/" + rdef);
                                                            }
                                                        }

                                                        rContent.put("schema", rs);

                                                    }
                                                    rObj.put("content", new JSONOrderedObject().put(responseAnno.contentType(), rContent));
                                                    responses.put(Integer.toString(responseAnno.responseCode()), rObj);
                                                }
                                                obj.put("responses", responses);
                                                // Every operation gets the same three-way security
                                                // array built above.
                                                obj.put("security", security);
                                                if (op.deprecated()) {
                                                    obj.put("deprecated", true);
                                                }
                                                opObject.put(op.type().toString(), obj);
                                            }
                                        }

                                        // Of the plugin's definitions, only names that some
                                        // documented operation referenced so far are copied into
                                        // components.schemas.
                                        Map<String, ApiDefinition> defs = apiPlugin.getDefinitions();
                                        if (defs != null && !defs.isEmpty()) {
                                            for (String defKey : defs.keySet()) {
                                                if (usedDef.contains(defKey)) {
                                                    ApiDefinition apiDef = defs.get(defKey);
                                                    definitions.put(defKey, apiDef.getDefinition());
                                                }
                                            }
                                        }

                                        // The tag is listed even when all of its operations were
                                        // disabled.
                                        tags.put(tagObj);
                                    }
                                }
                            }
                        }
                    }
                }

                swagger.put("tags", tags);

                // paths
                swagger.put("paths", paths);

                JSONObject components = new JSONOrderedObject();
                components.put("securitySchemes", securityDefinitions);

                // The ApiResponse schema (code, message, date) is always added last, so it
                // replaces any plugin definition of the same name.
                Map<String, Class> apiResponseDef = new LinkedHashMap<>();
                apiResponseDef.put("code", Integer.class);
                apiResponseDef.put("message", String.class);
                apiResponseDef.put("date", Date.class);
                definitions.put("ApiResponse", new ApiDefinition(apiResponseDef).getDefinition());

                components.put("schemas", definitions);

                swagger.put("components", components);

                if (apiProps.has("externalDocUrl") && !apiProps.getString("externalDocUrl").isEmpty()) {
                    JSONObject extdoc = new JSONOrderedObject();
                    extdoc.put("url", apiProps.getString("externalDocUrl"));
                    if (apiProps.has("externalDocDesc") && !apiProps.getString("externalDocDesc").isEmpty()) {
                        extdoc.put("description", apiProps.getString("externalDocDesc"));
                    }
                    swagger.put("externalDocs", extdoc);
                }

                // Only an "output" value of "yaml", in any case, changes the result, and then null
                // is returned; a missing key or any other value gives the JSON string.
                if (config.containsKey("output") && "yaml".equalsIgnoreCase(config.get("output").toString())) {
                    //not supported yet
                    return null;
                } else {
                    return swagger.toString();
                }

            } catch (Exception e) {
                LogUtil.error(ApiBuilder.class.getName(), e, "");
                return null;
            }
        }else {
            // Null json marks a live API call: config must carry the request, response and
            // timestamp, and serveApi writes the reply directly.
            serveApi((HttpServletRequest)config.get("request"), (HttpServletResponse)config.get("response"), (Date)config.get("timestamp"));
            return null;
        }
    }
    
    /**
     * Builds a new list on every call from the plugin manager's listing, keeping only instances
     * that really are ApiPlugin.
     */
    public static Collection<ApiPlugin> getAvailableElements() {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        Collection<ApiPlugin> list = new ArrayList<>();
        Collection<Plugin> pluginList = pluginManager.list(ApiPlugin.class);
        for (Plugin plugin: pluginList) {
            if(plugin instanceof ApiPlugin) {
                list.add((ApiPlugin) plugin);
            }
        }
        
        return list;
    }
    
    @Override
    public String getCreateNewPageHtml() {
        // The new-definition page gets a fresh random UUID as its suggested API key each time it
        // is rendered.
        Map model = new HashMap();
        UUID uuid = UUID.randomUUID();
        model.put("apiKey", uuid);
        
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return pluginManager.getPluginFreeMarkerTemplate(model, getClass().getName(), "/templates/apiBuilderNew.ftl", null);
    }
    
    @Override
    public String createNewJSON(String id, String name, String description, BuilderDefinition copyDef) {
        // The new secret is a random UUID with its dashes removed, giving 32 hex characters, and
        // it is used only when no definition is being copied.
        String secret = UUID.randomUUID().toString().replaceAll("-", "");
        String json = "";
        // When copying, the source JSON keeps everything except id, name and description in
        // properties, which are replaced. If the copy cannot be parsed the method returns ""
        // instead of throwing.
        if(copyDef != null) {
            String copyJson = copyDef.getJson();
            try {
                JSONObject obj = new JSONObject(copyJson);
                if(!obj.isNull("properties")) {
                    JSONObject objProperty = obj.getJSONObject("properties");
                    objProperty.put("id", id);
                    objProperty.put("name", name);
                    objProperty.put("description", description);
                }
                json = obj.toString();
            } catch (Exception e) {
                //return empty json when copy failed
            }
        }else {
            json = AppUtil.readPluginResource(getClassName(), "/properties/api/defaultDefinition.json", 
                new String[]{id, name, description, secret}, true, null);
        }
        return json;
    }

    /**
     * Answers a preflight request with headers only; no body or status is set, so the container
     * default status applies.
     */
    protected void doOptions(HttpServletRequest request, HttpServletResponse response) {
        response.setHeader("Allow", "GET, POST, PUT, DELETE, HEAD, TRACE, OPTIONS");
        response.setHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, HEAD, TRACE, OPTIONS");
        response.setHeader("Access-Control-Allow-Origin",  "*");
        response.setHeader("Access-Control-Allow-Credentials", "true");
        response.setHeader("Access-Control-Allow-Headers", "*");
    }
    
    /**
     * Handles three kinds of request: OPTIONS preflight, a documentation page for a single "API-"
     * segment, and actual API calls for every other path.
     */
    @Transactional
    protected void serveApi(HttpServletRequest request, HttpServletResponse response, Date timestamp) {
        String pathInfo = request.getPathInfo();
        // The leading slash is removed, so "/form/leave/12" becomes "form/leave/12"; this relative
        // path is what runOperation matches against tags.
        String path = pathInfo.substring(1);
        
        final String method = request.getMethod();
        if (method.equals("OPTIONS")) {
            doOptions(request, response);
        } else if(path.startsWith("API-") && !path.contains("/")){
            final BuilderDefinition def = getJson(path);
            try {
                if (def != null) {
                    request.setAttribute("api_id", path);
                    response.setContentType("text/html; charset=utf-8");
                    Map<String, Object> model = new HashMap<>();
                    model.put("spec", getBuilderResult(def.getJson(), new HashMap<String, Object>()));
                    // Unlike builderPreview, this model carries no api_key or api_secret entries.
                    model.put("api_id", path);
                    final String html = CustomBuilderUtil.generateHtml(this, "templates/swagger-ui.ftl", model, request);
                    response.getWriter().write(html);
                } else {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            } catch(Exception ex) {
                LogUtil.error(ApiBuilder.class.getName(), ex, "");
            }
            
        }else {
            ApiResponse res = null;

            try {
                long startTime = System.currentTimeMillis();
                
                //get host id
                HostManager.initHost();
                
                //check credential
                final String apiId = Optional.ofNullable(request.getHeader("api-id")).orElse(request.getHeader("api_id"));
                // Dashed header names are preferred, and the underscore forms are used only when
                // the dashed header is absent.
                final String apiKey = Optional.ofNullable(request.getHeader("api-key")).orElse(request.getHeader("api_key"));
                
                JSONObject api = null;
                // A missing or empty api id returns a 400 straight away, before any lookup and
                // without logging.
                if (apiId != null && !"".equals(apiId)) {
                    //get published api definition
                    api = getAPI(apiId, request);
                    if (api == null) {
                        //api not found
                        res = writeBadRequest(response);
                    } else {
                        try {
                            // A definition without properties or an id only logs here; the call
                            // still goes on to authentication.
                            JSONObject apiProps = api.getJSONObject("properties");
                            request.setAttribute("api_id", apiProps.getString("id"));
                        } catch(Exception e) {
                            LogUtil.error(getClassName(), e, path);
                        }

                        //authenticate
                        boolean auth = false;
                        try {
                           // Any exception during authentication counts as a failed check and
                           // leads to a 401.
                           auth = authenticate(request, response, timestamp, api);
                        }catch(Exception e) {
                            LogUtil.error(ApiBuilder.class.getName(), e, path);
                        }

                        if (!auth) {
                            res = writeUnauthorized(response);
                        } else {
                            // runOperation gets the whole relative path, tag included, and
                            // resolves the plugin itself; exceptions escaping it become a 500.
                            try {
                                //run method
                                res = runOperation(path, request.getMethod(), api, request, response);
                            }catch(Exception e) {
                                LogUtil.error(ApiBuilder.class.getName(), e, path);
                                res = writeSystemError(response);
                            }
                            
                        }
                    }
                
                }else {
                    res = writeBadRequest(response);
                    res.write(response);
                    return;
                }
                
                // The response is written before any logging, so nothing in the logging steps
                // below can change what the client receives.
                if (res != null) {
                    res.write(response);
                    
                    // Calls made with a preview cache key are never logged.
                    if(!apiId.startsWith("API-") && apiId.contains("_API_BUILDER_PREVIEW_")) {
                        return;
                    }

                    // When no definition was found the 400 has already been written and there is
                    // nothing to attach the log to.
                    if (api == null) {
                        //api not found, do not log
                        return;
                    }
                    
                    try {
                        JSONObject apiProps = api.getJSONObject("properties");
                        boolean enableInternal = false;
                        if (apiProps.has("enableInternal") && !apiProps.isNull("enableInternal")) {
                            enableInternal = "true".equalsIgnoreCase(apiProps.getString("enableInternal"));
                        }
                        String internalKey = "";
                        if (apiProps.has("internalKey") && !apiProps.isNull("internalKey")) {
                            internalKey = apiProps.getString("internalKey");
                        }

                        // Calls using the enabled internal key are not logged, mirroring the
                        // internal-key branch in authenticate.
                        if (apiKey != null && enableInternal && apiKey.equals(internalKey)) {
                            //skip log for internal api key
                            return;
                        }
                    }catch(Exception e) {
                        LogUtil.error(ApiBuilder.class.getName(), e, "");
                    }

                    // Logging happens only when the credential for this key exists and its log
                    // flag is "true" in any case.
                    ApiCredentialDao credentialDao = (ApiCredentialDao)ApiAppContext.getInstance().getAppContext().getBean("apiCredentialDao");
                    ApiCredential credential = credentialDao.get(apiKey);        
                    if(credential != null && credential.getLog() != null && credential.getLog().equalsIgnoreCase("true")) {
                        ApiLogDao dao = (ApiLogDao) ApiAppContext.getInstance().getAppContext().getBean("apiLogDao");
                        ApiLog log = new ApiLog();

                        log.setId(UUID.randomUUID().toString());
                        log.setApiId(apiId);
                        log.setApiKey(apiKey);
                        // The log's method field holds the request path, not the HTTP verb.
                        log.setMethod(path);
                        log.setSourceIp(AppUtil.getClientIp(request));
                        log.setStatus(res.getStatus());
                        log.setMessage(res.getMessage());
                        log.setTimestamp(timestamp);
                        log.setUserAgent(request.getHeader("User-Agent"));
                        // Execution time runs from the start of this branch, so it includes the
                        // definition lookup, authentication, the operation and writing the
                        // response.
                        log.setExecTimeMs(System.currentTimeMillis()-startTime);
                        
                        // Details are recorded only when the credential also has logDetails set to
                        // "true".
                        if(credential.getLogDetails() != null && credential.getLogDetails().equalsIgnoreCase("true")) {
                            JSONObject logDetails = new JSONObject();
                            try {
                                //Query String
                                if(request.getQueryString() != null && !request.getQueryString().isEmpty()) {
                                    logDetails.put("queryString", request.getQueryString());
                                }
                                
                                //Headers
                                if(request.getHeaderNames() != null) {
                                    Map<String, String> headerMaps = new HashMap<>();  
                                    for(Enumeration headerNames = request.getHeaderNames(); headerNames.hasMoreElements();) {
                                        String key = (String) headerNames.nextElement();
                                        String value = request.getHeader(key);
                                        //do not store credentials in the log
                                        if ("Authorization".equalsIgnoreCase(key)) {
                                            value = "****";
                                        }
                                        headerMaps.put(key, value);
                                    }
                                    logDetails.put("headers", headerMaps);
                                }
                                
                                // Parameters and their values come from runOperation in matching
                                // order, so index i pairs them; values that are null and
                                // parameters without @Param are left out of the payload.
                                if(res.getParameter() != null) {
                                    Map<String, Object> payloadMaps = new HashMap<>();
                                    final Parameter[] parameters = res.getParameter();
                                    final List<Object> parameterValues = res.getParameterValues();
                                    for (int i = 0; i < parameters.length; i++) {
                                        Param pAnno = parameters[i].getAnnotation(Param.class);
                                        if (pAnno != null) {
                                            String name = pAnno.value();
                                            if (parameterValues.get(i) != null) {
                                                payloadMaps.put(name, parameterValues.get(i));
                                            } 
                                        }
                                    }
                                    logDetails.put("payload", payloadMaps);
                                }
                                
                                // Content is stored only when it looks like a JSON array or object
                                // and parses as one; plain text bodies are not recorded.
                                if(res.getContent() != null && !res.getContent().isEmpty()) {
                                    if(res.getContent().startsWith("[") && res.getContent().endsWith("]")) {
                                        JSONArray array = new JSONArray(res.getContent());
                                        logDetails.put("content", array);
                                    } else if (res.getContent().startsWith("{") && res.getContent().endsWith("}")) {
                                        JSONObject object = new JSONObject(res.getContent());
                                        logDetails.put("content", object);
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.error(ApiBuilder.class.getName(), e, apiKey);
                            }
                            
                            try {
                                // The details are stored as JSON pretty-printed with a four-space
                                // indent.
                                log.setLogDetails(logDetails.toString(4));
                            } catch (JSONException e) {
                                LogUtil.error(ApiBuilder.class.getName(), e, apiKey);
                            }
                        }

                        dao.save(log);
                    }
                }
            }catch(Exception ex) {
                LogUtil.error(getClassName(), ex, "");
                // A 500 is written only when no response had been prepared; if res already
                // existed, nothing more is sent.
                if (res == null) {
                    res = writeSystemError(response);
                    res.write(response);
                }
            }
            
        }
        
    }
    
    /**
     * These helpers only build the ApiResponse with a status and a localized message; callers must
     * call write on it themselves.
     */
    public static ApiResponse writeBadRequest(HttpServletResponse response) {
        return new ApiResponse(HttpServletResponse.SC_BAD_REQUEST, AppPluginUtil.getMessage("api.error.400", ApiBuilder.class.getName(), "messages/apiPlugin"));
    }
    
    public static ApiResponse writeUnauthorized(HttpServletResponse response) {
        return new ApiResponse(HttpServletResponse.SC_UNAUTHORIZED, AppPluginUtil.getMessage("api.error.401", ApiBuilder.class.getName(), "messages/apiPlugin"));
    }
    
    public static ApiResponse writeSystemError(HttpServletResponse response) {
        return new ApiResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, AppPluginUtil.getMessage("api.error.500", ApiBuilder.class.getName(), "messages/apiPlugin"));
    }
    
    /**
     * Returns true when the caller may use this API, and may set CORS headers and the security
     * context as side effects. Three branches exist: an external key checked against stored
     * credentials, the definition's own internal key, or no key at all, which is rejected.
     */
    public static boolean authenticate(HttpServletRequest request, HttpServletResponse response, Date timestamp, JSONObject api) throws JSONException {
        final String apiId = Optional.ofNullable(request.getHeader("api-id")).orElse(request.getHeader("api_id"));
        // Preview keys built by addToPreviewCache skip every check here; getAPI has already
        // required a referer from the builder preview page for such ids. apiId is non-null because
        // serveApi rejects an empty id first.
        if(!apiId.startsWith("API-") && apiId.contains("_API_BUILDER_PREVIEW_")) {
            //return allow for preview
            return true;
        }
        final String apiKey = Optional.ofNullable(request.getHeader("api-key")).orElse(request.getHeader("api_key"));

        //check if is allow for internal
        JSONObject apiProps = api.getJSONObject("properties");
        boolean enableInternal = false;
        if (apiProps.has("enableInternal") && !apiProps.isNull("enableInternal")) {
            enableInternal = "true".equalsIgnoreCase(apiProps.getString("enableInternal"));
        }
        String internalKey = "";
        if (apiProps.has("internalKey") && !apiProps.isNull("internalKey")) {
            internalKey = apiProps.getString("internalKey");
        }

        // A key that is present and is not the enabled internal key is treated as an external
        // credential.
        if (apiKey != null && (!enableInternal || !apiKey.equals(internalKey))) {
            ApiCredentialDao dao = (ApiCredentialDao)ApiAppContext.getInstance().getAppContext().getBean("apiCredentialDao");
            ApiCredential credential = dao.get(apiKey);
            if (credential == null) {
                // A credential bound to one API id is refused for any other; a credential with no
                // API id works for every API.
                return false;
            } else if (credential.getApiId() != null && !credential.getApiId().equals(apiId)) {
                //api key not allow for that api
                return false;
            } else {
                boolean auth = false;
                try {
                    // A custom method that is empty, null or "add" runs the built-in check for the
                    // credential type; "replace" skips it, so auth stays false until the custom
                    // plugin below decides.
                    if(credential.getCustomAuthMethod() == null || "".equalsIgnoreCase(credential.getCustomAuthMethod())
                            || "add".equalsIgnoreCase(credential.getCustomAuthMethod())) {

                        // For token credentials, the setting is a pattern that may name a digest
                        // algorithm and holds {api_key}, {api_secret} and date-format
                        // placeholders; the caller must send the resulting value in the token
                        // header.
                        if ("token".equalsIgnoreCase(credential.getType())) {
                            String tokenPattern = credential.getSetting();
                            String token = request.getHeader("token");

                            //check if provide with algorithm
                            String method = "";
                            // A pattern such as "SHA-256(abc)" splits into method "SHA-256" and
                            // pattern "abc"; the last character is dropped as the closing
                            // parenthesis without checking it.
                            if (tokenPattern.contains("(")) {
                                method = tokenPattern.substring(0, tokenPattern.indexOf("("));
                                tokenPattern = tokenPattern.substring(tokenPattern.indexOf("(") + 1, tokenPattern.length() - 1);
                            }
                            tokenPattern = tokenPattern.replaceAll(StringUtil.escapeRegex("{api_key}"), StringUtil.escapeRegex(apiKey));
                            // The secret is decrypted only when the pattern actually uses
                            // {api_secret}.
                            if (tokenPattern.indexOf("{api_secret}") != -1) {
                                String secret = SecurityUtil.decrypt(credential.getApiSecret());
                                tokenPattern = tokenPattern.replaceAll(StringUtil.escapeRegex("{api_secret}"), StringUtil.escapeRegex(secret));
                            }

                            // Any braces left after key and secret substitution are date formats
                            // filled from the request timestamp. If that fails, the previous
                            // minute is tried, so a request stamped a few seconds into a minute
                            // still accepts a token computed in the minute before.
                            if (tokenPattern.contains("{")) {
                                //contain timestamp
                                String plainToken = populateTime(tokenPattern, timestamp);
                                if (validate(method, plainToken, token)) {
                                    auth = true;
                                } else {
                                    //check with previous minute
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(timestamp);
                                    cal.add(Calendar.MINUTE, -1);
                                    plainToken = populateTime(tokenPattern, cal.getTime());
                                    auth = validate(method, plainToken, token);
                                }
                            } else {
                                auth = validate(method, tokenPattern, token);
                            }

                        } else if ("basic".equalsIgnoreCase(credential.getType())) {

                            // get authorization from header
                            String header = request.getHeader("Authorization");
                            // Basic credentials require an Authorization header starting with
                            // "Basic "; anything else fails at once.
                            if (header == null || !header.startsWith("Basic ")) {
                                return false;
                            }

                            // decode
                            String[] tokens = extractAndDecodeHeader(header);
                            // extractAndDecodeHeader throws on a malformed header instead of
                            // returning fewer parts; that exception reaches the outer catch and
                            // leaves auth false.
                            if (tokens.length != 2) {
                                return false;
                            }

                            WorkflowUserManager wum = (WorkflowUserManager)AppUtil.getApplicationContext().getBean("workflowUserManager");
                            // authenticate
                            try {
                                // The decoded username and password go to the Spring
                                // AuthenticationManager, and the result is placed in the security
                                // context so the operation runs as that user.
                                Authentication authRequest = new UsernamePasswordAuthenticationToken(tokens[0], tokens[1]);
                                AuthenticationManager authenticationManager = (AuthenticationManager)AppUtil.getApplicationContext().getBean("authenticationManager");
                                Authentication result = authenticationManager.authenticate(authRequest);

                                SecurityContextHolder.getContext().setAuthentication(result);

                                // invalidate current session before start a new session
                                HttpSession session = request.getSession(false);
                                // An existing session is invalidated and a new one started so the
                                // authenticated identity begins on a fresh session; a saved
                                // request found in the old session is stored again in the new one.
                                if (session != null) {
                                    SavedRequest savedRequest = new HttpSessionRequestCache().getRequest(request, response);
                                    session.invalidate();
                                    session = request.getSession(true);
                                    if (savedRequest != null) {
                                        new HttpSessionRequestCache().saveRequest(request, response);
                                    }
                                }

                                auth = result.isAuthenticated();
                                if(auth) wum.clearCurrentThreadUser();

                                String ip = AppUtil.getClientIp(request);
                                // Both the log line and the audit trail record the username,
                                // client IP and outcome; the catch below records the same for
                                // failed attempts and then rejects the call.
                                LogUtil.info(ApiBuilder.class.getName(), "Authentication for user " + tokens[0] + " (" + ip + ") : " + auth);
                                WorkflowHelper workflowHelper = (WorkflowHelper) AppUtil.getApplicationContext().getBean("workflowHelper");
                                workflowHelper.addAuditTrail(ApiBuilder.class.getName(), "authenticate", "Authentication for user " + tokens[0] + " (" + ip + ") : " + auth);
                            }
                            catch (Exception ex) {
                                String ip = AppUtil.getClientIp(request);
                                LogUtil.info(ApiBuilder.class.getName(), "Authentication for user " + tokens[0] + " (" + ip + ") : " + auth);
                                WorkflowHelper workflowHelper = (WorkflowHelper) AppUtil.getApplicationContext().getBean("workflowHelper");
                                workflowHelper.addAuditTrail(ApiBuilder.class.getName(), "authenticate", "Authentication for user " + tokens[0] + " (" + ip + ") : " + auth);
                                return false;
                            }

                            if (!auth) {
                                //not auth for basic, no go for permission check
                                return false;
                            }

                            //check permission class
                            String props = credential.getSetting();
                            PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
                            String permissionClassName = SecurityUtil.decrypt(credential.getApiSecret());
                            Permission permission = null;
                            if (permissionClassName != null && !permissionClassName.isEmpty()) {
                                permission = (Permission) pluginManager.getPlugin(permissionClassName);
                            }

                            if (permission != null) {
                                if (props != null) {
                                    permission.setProperties(PropertyUtil.getPropertiesValueFromJson(props));
                                }
                                permission.setRequestParameters(request.getParameterMap());
                                permission.setCurrentUser(wum.getCurrentUser());
                                auth = permission.isAuthorize();
                            }
                        } else if ("simple".equalsIgnoreCase(credential.getType())) {
                            //allow for simple only if not custom authentication
                            auth = true;

                        }
                    }

                    // The custom authenticator runs after a successful built-in check when the
                    // method is "add", and always when it is "replace". If the named plugin cannot
                    // be found, auth keeps its current value.
                    if(auth && "add".equalsIgnoreCase(credential.getCustomAuthMethod()) 
                            || "replace".equalsIgnoreCase(credential.getCustomAuthMethod())) {
                        //run custom authentication

                        String propsCustom = credential.getSettingCustom();
                        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
                        String customClassName = credential.getApiCustom();
                        ApiAuthenticatorAbstract customPlugin = null;
                        if (customClassName != null && !customClassName.isEmpty()) {
                            customPlugin = (ApiAuthenticatorAbstract) pluginManager.getPlugin(customClassName);
                        }

                        if (customPlugin != null) {
                            if (propsCustom != null) {
                                customPlugin.setProperties(PropertyUtil.getPropertiesValueFromJson(propsCustom));
                            }
                            auth = customPlugin.authenticate(request, response);
                        }

                    }

                    // The whitelist check is skipped when either list is "*". Otherwise the
                    // referer's domain is compared with the server name plus each line of the
                    // domain list, and the client IP with each line of the IP list; passing either
                    // one is enough. A null list contributes no entries.
                    if(auth) {
                        //check domain and ip whitelist
                        String domainWhitelist = credential.getDomainWhitelist();
                        String ipWhitelist = credential.getIpWhitelist();
                        if (!"*".equals(domainWhitelist) && !"*".equals(ipWhitelist)) {
                            String domain = SecurityUtil.getDomainName(request.getHeader("referer"));
                            String ip = AppUtil.getClientIp(request);

                            List<String> dWhitelist = new ArrayList<>();
                            dWhitelist.add(request.getServerName());
                            if(domainWhitelist != null) {
                                dWhitelist.addAll(Arrays.asList(domainWhitelist.split("\\r?\\n")));
                            }

                            List<String> iWhitelist = new ArrayList<>();
                            if(ipWhitelist != null) {
                                iWhitelist.addAll(Arrays.asList(ipWhitelist.split("\\r?\\n")));
                            }

                            //not allow CORS
                            if(!SecurityUtil.isAllowedDomain(domain, dWhitelist) && !SecurityUtil.isAllowedDomain(ip, iWhitelist)) {
                                LogUtil.info(ApiBuilder.class.getName(), "Possible CSRF attack from url("+request.getRequestURI()+") referer("+request.getHeader("referer")+") IP("+ip+")");
                                auth = false;
                            }
                        }

                        //CORS support
                        if ("*".equals(domainWhitelist) || (auth && request.getHeader("Origin") != null)) {
                            String origin = request.getHeader("Origin");
                            if (origin != null) {
                                origin = origin.replace("\n", "").replace("\r", "");
                            } else if ("*".equals(domainWhitelist)) {
                                origin = "*";
                            }
                            response.setHeader("Access-Control-Allow-Origin", origin);
                            response.setHeader("Access-Control-Allow-Credentials", "true");
                            response.setHeader("Access-Control-Allow-Headers", "*");
                        }
                    }
                } catch (Exception e) {
                    // An exception here is logged, and the method returns whatever value auth held
                    // when it was thrown.
                    LogUtil.error(ApiBuilder.class.getName(), e, apiKey);
                }

                return auth;
            }
        } else if (apiKey != null && enableInternal && apiKey.equals(internalKey)) {
            //Internal Key, get permission
            WorkflowUserManager wum = (WorkflowUserManager)AppUtil.getApplicationContext().getBean("workflowUserManager");
            String domain = SecurityUtil.getDomainName(request.getHeader("referer"));
            List<String> dWhitelist = new ArrayList<>();
            dWhitelist.add(request.getServerName());

            //not allow CORS
            if (!SecurityUtil.isAllowedDomain(domain, dWhitelist)) {
                LogUtil.info(ApiBuilder.class.getName(), "Possible CSRF attack from url("+request.getRequestURI()+") referer("+request.getHeader("referer")+")");
                return false;
            }

            JSONObject permissionProps = apiProps.getJSONObject("internalPermission");
            if(permissionProps != null) {
                String permissionClassName = permissionProps.getString("className");
                PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
                Permission permission = null;
                if (permissionClassName != null && !permissionClassName.isEmpty()) {
                    permission = (Permission) pluginManager.getPlugin(permissionClassName);
                }

                if (permission != null) {
                    if (permissionProps.has("properties")) {
                        permission.setProperties(PropertyUtil.getProperties(permissionProps.getJSONObject("properties")));
                    }
                    permission.setRequestParameters(request.getParameterMap());
                    permission.setCurrentUser(wum.getCurrentUser());
                    return permission.isAuthorize();

                }
            }
            
            // An internal key with no resolvable permission plugin is always refused.
            return false;

        } else {
            return false;
        }
    }
    
    /**
     * Returns the builder definition for the published app version, using fluCache under profile +
     * "_API_BUILDER_" + id, or null when no published version exists. A cached entry is reloaded
     * when the published app was modified after the entry was created.
     */
    public static BuilderDefinition getJson(String apiId) {
        BuilderDefinitionDao builderDefinitionDao = (BuilderDefinitionDao) AppUtil.getApplicationContext().getBean("builderDefinitionDao");
        AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
        String cacheKey = DynamicDataSourceManager.getCurrentProfile() + "_API_BUILDER_" + apiId;
        Cache cache = (Cache) AppUtil.getApplicationContext().getBean("fluCache");
        Element element = cache.get(cacheKey);
        if (element == null) {
            if(builderDefinitionDao != null) {
                Collection<BuilderDefinition> defs = builderDefinitionDao.find("and id=?", new Object[]{apiId}, null, null, null, null, null);
                if (!defs.isEmpty()) {
                    BuilderDefinition def = null;
                    // All rows for this id are taken to share one app, so the published version is
                    // looked up from the first row's app id and the matching row is chosen.
                    Long publishedAppVersion = appService.getPublishedVersion(defs.iterator().next().getAppId());
                    Iterator<BuilderDefinition> defsIterator = defs.iterator();
                    while (defsIterator.hasNext()) {
                        BuilderDefinition candidate = defsIterator.next();
                        if (candidate.getAppVersion().equals(publishedAppVersion)) {
                            def = candidate;
                            break;
                        }
                    }
                    if (def != null) {
                        element = new Element(cacheKey, def);
                        cache.put(element);
                        return def;
                    }
                }
            }       
            return null;
        } else {
            BuilderDefinition builderDefinition = (BuilderDefinition) element.getValue();
            AppDefinition appDef = appService.getPublishedAppDefinition(builderDefinition.getAppDefinition().getAppId());
            // The cache entry's creation time is compared with the published app's modification
            // time in milliseconds; an older entry is replaced with a fresh load for that app
            // definition.
            if (element.getCreationTime() < appDef.getDateModified().getTime()) {
                builderDefinition = builderDefinitionDao.loadById(builderDefinition.getId(), appDef);
                element = new Element(cacheKey, builderDefinition);
                cache.put(element);
            }
            return builderDefinition;
        }
    }
    
    /**
     * Loads the definition JSON for a call, with hash variables processed, and sets the current
     * app definition as a side effect. Published definitions come first; if none exists, the id is
     * tried as a preview cache key. Errors are logged and give null.
     */
    public static JSONObject getAPI(String apiId, HttpServletRequest request) {
        JSONObject api = null;
        try {
            BuilderDefinition apiDef = getJson(apiId);

            if (apiDef != null) {
                AppUtil.setCurrentAppDefinition(apiDef.getAppDefinition());
                String json = apiDef.getJson();
                json = AppUtil.processHashVariable(json, null, "json", null);
                api = new JSONObject(json);

            }else {
                //api not found in published app, try see it belongs to preview api 
                String json = getPreviewCache(apiId);
                if(json == null || json.isEmpty()) {
                    //not belong to preview api
                    return null;
                }
                
                //check if cache match with refer id
                String refer = request.getHeader("referer");
                // A preview definition is used only when the referer is the builder preview page,
                // shaped like ".../app/<appId>/<version>/cbuilder/api/preview/<id>", where the
                // version is all digits.
                if(refer == null || !refer.matches("^.+/app/[^/]+/[0-9]+/cbuilder/api/preview/.+$")) {
                    //refer is not a builder preview page
                    return null;
                }

                // For a referer ending in "/app/hr/3/cbuilder/api/preview/API-1", the text between
                // "/app/" and "/cbuilder/api/preview/" is "hr/3", which splits into app id "hr"
                // and version "3"; the returned definition is not kept.
                String[] appIdAndVersion = refer.substring(refer.indexOf("/app/")+5, refer.indexOf("/cbuilder/api/preview/")).split("/");
                AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");

                appService.getAppDefinition(appIdAndVersion[0], appIdAndVersion[1]);
                json = AppUtil.processHashVariable(json, null, "json", null);
                api = new JSONObject(json);

                // The cached JSON must carry properties whose id ends the referer, so a preview
                // key cannot be reused from a page previewing a different API.
                if(!api.has("properties") 
                    || !refer.endsWith( api.getJSONObject("properties").getString("id"))) {

                    //id in refer not match with json id in cache
                    return null;
                }
            }
        }catch(Exception e) {
            LogUtil.error(ApiBuilder.class.getName(), e, apiId);
        }
        return api;
    }
    
    /**
     * Picks the first element whose resolved tag prefixes the path, removes the tag, then scores
     * that plugin's operations against the remaining path and HTTP method. The best match is
     * invoked; no match gives 400 and any exception gives 500.
     */
    public static ApiResponse runOperation(String path, String method, JSONObject api, HttpServletRequest request, HttpServletResponse response) {
        try {
            ApiPlugin plugin = null;
            Method operation = null;
            Map<String, String> pathParams = null;

            if (api.has("elements")) {
                JSONArray elements = api.getJSONArray("elements");
                if (elements.length() > 0) {
                    PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
                    JSONObject element = null;
                    JSONObject properties = null;
                    ApiPlugin apiPlugin = null;
                    String className = null;
                    String tag = null;
                    String key = null;
                    String value = null;
                    boolean propertyNotFound = false;

                    for (int i = 0; i < elements.length(); i++) {
                        element = elements.getJSONObject(i);
                        if (element.has("className")) {
                            className = element.getString("className");
                            if (className != null && !className.isEmpty()) {
                                apiPlugin = (ApiPlugin) pluginManager.getPlugin(className);

                                if (apiPlugin != null) {
                                    tag = apiPlugin.getTag();

                                    if (tag.contains("{") && tag.contains("}")) {
                                        if (!element.has("properties")) {
                                            continue;
                                        }
                                        propertyNotFound = false;
                                        properties = element.getJSONObject("properties");
                                        // Tag placeholders are resolved here with the same pattern
                                        // as populateVariable, but an element is skipped as soon
                                        // as one placeholder has no property, matching the spec
                                        // builder, which leaves such elements out.
                                        Pattern pattern = Pattern.compile("\\{([a-zA-Z0-9_]+)\\}");
                                        Matcher matcher = pattern.matcher(tag);

                                        while (matcher.find()) {
                                            key = matcher.group(1);
                                            if (!properties.has(key)) {
                                                propertyNotFound = true;
                                                break;
                                            }
                                            value = properties.get(key).toString();
                                            tag = tag.replaceAll(StringUtil.escapeRegex(matcher.group(0)), value);
                                        }
                                        if(propertyNotFound) {
                                            continue;
                                        }
                                    }

                                    // The path must equal the tag or continue with "/", so
                                    // "form/leave2/1" does not match tag "form/leave".
                                    if (!path.startsWith(tag + "/") && !path.equals(tag)) {
                                        continue;
                                    }

                                    apiPlugin.setProperties(PropertyUtil.getProperties(element.getJSONObject("properties")));
                                    plugin = apiPlugin;
                                    //remove plugin key from the path
                                    path = path.replaceFirst(StringUtil.escapeRegex(tag), StringUtil.escapeRegex(""));
                                    break;
                                }
                            }
                        }

                    }
                }
            }

            if (plugin != null) {
                String oPath = null;
                // Lower scores win. An exact method match scores 1000, and a POST to a GET
                // operation scores 1001 so such operations can also be called with POST. Any other
                // method keeps Integer.MAX_VALUE and can never replace the starting score.
                int score = Integer.MAX_VALUE;

                for (Method operationMethod : plugin.getOperationMethods().values()) {
                    if (operationMethod.isAnnotationPresent(Operation.class)) {
                        Operation op = operationMethod.getAnnotation(Operation.class);

                        if (!plugin.isAPIEnabled(op.type().toString(), op.path())) {
                            //operation disabled in apiplugin
                            continue;
                        }

                        int operationScore = Integer.MAX_VALUE;

                        if (method.equalsIgnoreCase(op.type().toString())) {
                            //exactly match
                            operationScore = 1000;
                        }else if (!method.equalsIgnoreCase(op.type().toString()) 
                                && op.type().toString().equalsIgnoreCase("get") 
                                && method.equalsIgnoreCase("post")) {
                            //allow both
                            operationScore = 1001;
                        }

                        //get best match
                        
                        if (operationScore < score) {
                            oPath = op.path();

                            // Each {name} in the operation path becomes the group ([^/]+), so
                            // "/{id}/files" turns into a pattern matching "/12/files".
                            if (oPath.contains("{") && oPath.contains("}")) {
                                //paths with variables
                                oPath = oPath.replaceAll("\\{([a-zA-Z0-9_]+)\\}", StringUtil.escapeRegex("([^/]+)"));
                            }

                            // A literal path match, or an empty remainder against an operation
                            // path of "/" or "", is taken at once; with an exact method the search
                            // stops, while a POST-to-GET match keeps looking for an exact one.
                            if ((path.isEmpty() && "/".equals(oPath))
                                    || (path.isEmpty() && oPath.isEmpty())
                                    || path.equals(oPath)) {
                                //exact path match, stop when the method matches too
                                pathParams = getPathParams(path, op.path(), oPath);
                                operation = operationMethod;
                                if (operationScore == 1000) {
                                    break;
                                } else {
                                    score = operationScore;
                                }
                                //continue check other method to see got exactly match or not
                            } else {
                                //use regex to match
                                if (path.matches("(?i:^" + oPath + "$)")) {
                                    // Regex matches are case-insensitive and cost one point per
                                    // path variable, so fewer variables win. For "/12/files",
                                    // "/{id}/files" as GET called by POST scores 1002, while
                                    // "/{id}/{sub}" as POST also scores 1002 and, arriving later,
                                    // does not replace it.
                                    int regexScore = StringUtils.countMatches(oPath, "([^/]+)") + operationScore;
                                    if (regexScore < score) {
                                        pathParams = getPathParams(path, op.path(), oPath);
                                        operation = operationMethod;
                                        score = regexScore;
                                    }
                                }
                            }
                        }
                    }
                }

            }

            if (operation != null) {
                return runOperation(plugin, operation, pathParams, request, response);
            } else {
                //operation not found or parameter error where path not found in method path
                return writeBadRequest(response);
            }
        }catch(Exception e) {
            LogUtil.error(ApiBuilder.class.getName(), e, path);
            return writeSystemError(response);
        }
    }
    
    /**
     * Builds the argument list in declared parameter order from the request, then invokes the
     * method on the plugin. Argument errors give 400 and invocation errors give 500; an
     * ApiResponse result carries the parameters and values back for logging.
     */
    protected static ApiResponse runOperation(ApiPlugin plugin, Method operation, Map<String, String> pathParam, HttpServletRequest request, HttpServletResponse response) {
        Operation op = operation.getAnnotation(Operation.class);
        Parameter[] parameters = operation.getParameters();
        List<Object> parameterValues = new ArrayList<>();
        
        try {
            for (Parameter parameter : parameters) {
                Param pAnno = parameter.getAnnotation(Param.class);
                Class clazz = parameter.getType();

                if (pAnno != null) {
                    String name = pAnno.value();
                    if ("body".equalsIgnoreCase(name)) {
                        // A multipart body is accepted only when the operation declares
                        // multipart/form-data. Each form field contributes only its first value,
                        // and uploaded files are passed on through FileStore.setFileMap; a request
                        // that is not a MultipartHttpServletRequest fails the cast and gets a 400.
                        if (ServletFileUpload.isMultipartContent(request) && "multipart/form-data".equals(op.bodyContentType())) {
                            Map<String, String[]> requestParameters = new HashMap<>();
                            Map<String, MultipartFile[]> fileMap = new HashMap<>();
                            
                            Map<String, String[]> parameterMap = request.getParameterMap();
                            for (String key : parameterMap.keySet()) {
                                String fieldName = key;
                                String[] fieldValue = parameterMap.get(key);
                                String[] values = requestParameters.get(key);
                                if (values == null) {
                                    requestParameters.put(fieldName, new String[] {fieldValue[0]});
                                } else {
                                    int length = values.length;
                                    String[] newValues = new String[length + 1];
                                    System.arraycopy(values, 0, newValues, 0, length);
                                    newValues[length] = fieldValue[0];
                                    requestParameters.put(fieldName, newValues);
                                }
                            }
                            
                            MultipartHttpServletRequest req = (MultipartHttpServletRequest) request;
                            MultiValueMap<String, MultipartFile> multiValueFileMap = req.getMultiFileMap();
                            for (String fieldName : multiValueFileMap.keySet()) {
                                fileMap.put(fieldName, multiValueFileMap.get(fieldName).toArray(new MultipartFile[0]));
                            }
                            FileStore.setFileMap(fileMap);  
                            
                            parameterValues.add(requestParameters);
                        } else if (BufferedReader.class.isAssignableFrom(clazz)) {
                            parameterValues.add(request.getReader());
                            
                        } else {
                            // The body is read as text once. An empty body gives an empty
                            // JSONObject or JSONArray, and text that does not parse as the
                            // declared type becomes a 400.
                            String body = IOUtils.toString(request.getReader());
                            if (JSONObject.class.isAssignableFrom(clazz)) {
                                JSONObject jobj = null;
                                if(!body.isEmpty()) {
                                    try {
                                        jobj = new JSONObject(body);
                                    } catch (Exception e) {
                                        throw new RuntimeException("Not supported format for body");
                                    }
                                }
                                if (jobj == null) {
                                    jobj = new JSONObject();
                                }
                                parameterValues.add(jobj);

                            } else if (JSONArray.class.isAssignableFrom(clazz)) {
                                JSONArray arr = null;
                                if(!body.isEmpty()) {
                                    try {
                                        arr = new JSONArray(body);
                                    } catch (Exception e) {
                                        throw new RuntimeException("Not supported format for body");
                                    }
                                }
                                if (arr == null) {
                                    arr = new JSONArray();
                                }
                                parameterValues.add(arr);

                            } else if (String.class.isAssignableFrom(clazz)) {
                                parameterValues.add(body);
                            } else if (clazz.isAssignableFrom(byte[].class)) {
                                parameterValues.add(IOUtils.toByteArray(request.getReader()));
                            } else if (InputStream.class.isAssignableFrom(clazz)) {
                                parameterValues.add(request.getInputStream());
                            } else if (Map.class.isAssignableFrom(clazz)) {
                                // A Map body is parsed by Gson as JSON into Map<String, String>;
                                // any other class is filled by Gson from the JSON, and a failure
                                // becomes a 400.
                                Gson gson = new Gson();
                                parameterValues.add(gson.fromJson(body, new TypeToken<Map<String, String>>(){}.getType()));
                            } else {
                                try {
                                    Gson gson = new Gson();
                                    parameterValues.add(gson.fromJson(body, clazz));
                                }catch(Exception e) {
                                    throw new RuntimeException("Not supported class (" + clazz.getName() + ") for body");
                                }
                            }
                        }

                    } else if (clazz.isAssignableFrom(byte[].class)) {
                        // Non-body byte[] and InputStream parameters both read the raw request
                        // stream, so only one stream-consuming parameter per operation gets the
                        // data.
                        parameterValues.add(IOUtils.toByteArray(request.getInputStream()));
                    } else if (InputStream.class.isAssignableFrom(clazz)) {
                        parameterValues.add(request.getInputStream());
                    } else if (Map.class.isAssignableFrom(clazz)) {
                        Map<String, String> paramMap = new HashMap<>();
                        // When a HashMap fits the declared type, parameters are flattened into
                        // single strings, joining repeats with ";", so "?a=1&a=2" gives a = "1;2".
                        // The HTML-escaped name is used both for the lookup and as the key. Other
                        // Map types receive the raw parameter map.
                        if (clazz.isAssignableFrom(paramMap.getClass())) {
                            Enumeration<String> paramNames = request.getParameterNames();
                            while (paramNames.hasMoreElements()){
                                String paramName = paramNames.nextElement();
                                paramName = StringEscapeUtils.escapeHtml4(paramName);
                                String[] values = request.getParameterValues(paramName);
                                if (values.length > 1) {
                                    //concat string  
                                    paramMap.put(paramName, StringUtils.join(values, ";"));
                                } else if (values.length == 1) {
                                    paramMap.put(paramName, values[0]);
                                }

                            }
                            parameterValues.add(paramMap);
                        } else {
                            parameterValues.add(request.getParameterMap());
                        }
                    } else {
                        // A scalar value comes from the header when header() is set, otherwise
                        // from a path variable, otherwise from the query or form values. A missing
                        // required value gives a 400, and a missing optional one becomes null.
                        String[] values = null;
                        if (pAnno.header()) {
                            values = new String[]{request.getHeader(name)};
                        } else {
                            if (pathParam.containsKey(name)) {
                                values = new String[]{pathParam.get(name)};
                            } else {
                                values = request.getParameterValues(name);
                            }
                        }
                        if (values == null) {
                            if (pAnno.required()) {
                                throw new RuntimeException("Parameter (" + name + ") is required");
                            } else {
                                parameterValues.add(castValue(clazz, values));
                            }
                        } else {
                            parameterValues.add(castValue(clazz, values));
                        }
                    }
                } else {
                    // Unannotated parameters may only be the request, the response or the response
                    // writer; any other type rejects the call with a 400.
                    if (HttpServletRequest.class.isAssignableFrom(clazz)) {
                        parameterValues.add(request);
                    } else if (HttpServletResponse.class.isAssignableFrom(clazz)) {
                        parameterValues.add(response);
                    } else if (PrintWriter.class.isAssignableFrom(clazz)) {
                        parameterValues.add(response.getWriter());
                    } else {
                        throw new RuntimeException("Not supported parameter : " + parameter.getName());
                    }
                }
            }
        }catch(Exception e) {
            LogUtil.error(ApiBuilder.class.getName(), e, operation.getName());
            return writeBadRequest(response);
        }
        
        try {
            // The method is looked up again by name and parameter types among those declared
            // directly on the plugin's runtime class, and that method is the one invoked.
            Method aopOperation = plugin.getClass().getDeclaredMethod(operation.getName(), operation.getParameterTypes());
            Object returnObj = aopOperation.invoke(plugin, parameterValues.toArray(new Object[0]));

            // Only an ApiResponse result gets the parameters and values that serveApi needs for
            // payload logging; any other return, including null, becomes an empty 200.
            if (returnObj != null && returnObj instanceof ApiResponse) {
                ApiResponse obj = (ApiResponse) returnObj;
                if(parameters != null) {
                    obj.setParameter(parameters);
                }
                obj.setParameterValues(parameterValues);
                return obj;
                
            } else {
                return new ApiResponse(HttpServletResponse.SC_OK, "");
            }
        }catch(Exception e) {
            LogUtil.error(ApiBuilder.class.getName(), e, operation.getName());
            return writeSystemError(response);
        }
    }
    
    /**
     * Converts request strings to the declared type and returns null for null or empty input. For
     * example, Integer[] with ["1", "2"] becomes an Integer[] of 1 and 2. Dates must match
     * "yyyy-MM-dd HH:mm:ss"; parse errors and unsupported types throw, and runOperation turns that
     * into a 400.
     */
    protected static Object castValue(Class clazz, String[] values) throws Exception {    
        if (values != null) {
            if (clazz.isArray()) {
                Class arrayType = clazz.getComponentType();
                List<Object> objects = new ArrayList<>();
                for (String s : values) {
                    objects.add(castValue(arrayType, new String[]{s}));
                }
                return objects.toArray((Object[]) Array.newInstance(arrayType, 0));
            } else {
                String value = "";
                if (values.length > 0) {
                    value = values[0];
                } else {
                    return null;
                }

                if (String.class.isAssignableFrom(clazz)) {
                    return value;
                } else if (Integer.class.isAssignableFrom(clazz)) {
                    return Integer.parseInt(value);
                } else if (Float.class.isAssignableFrom(clazz)) {
                    return Float.parseFloat(value);
                } else if (Long.class.isAssignableFrom(clazz)) {
                    return Long.parseLong(value);
                } else if (Double.class.isAssignableFrom(clazz)) {
                    return Double.parseDouble(value);
                } else if (Boolean.class.isAssignableFrom(clazz)) {
                    return Boolean.parseBoolean(value);
                } else if (Date.class.isAssignableFrom(clazz)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    return sdf.parse(value);
                } else if (JSONObject.class.isAssignableFrom(clazz)) {
                    return new JSONObject(value);
                } else if (JSONArray.class.isAssignableFrom(clazz)) {
                    return new JSONArray(value);
                } else {
                    throw new RuntimeException("Unsupported cast class (" + clazz.getName() + ")");
                }
            }
        }

        return null;
    }
    
    /**
     * Pairs the placeholder names in the method path, in order, with the capture groups of the
     * case-insensitive path pattern. For example, "/{id}/files/{name}" against "/12/files/a.txt"
     * gives id=12 and name=a.txt, and a method path without placeholders gives an empty map.
     */
    protected static Map<String, String> getPathParams(String urlPath, String methodPath, String pathRegex) {
        Map<String, String> params = new HashMap<>();
        if (methodPath.contains("{") && methodPath.contains("}")) {
            Pattern pattern = Pattern.compile("\\{([a-zA-Z0-9_]+)\\}");
            Matcher matcher = pattern.matcher(methodPath);
            List<String> paramNames = new ArrayList<>();

            while (matcher.find()) {
                paramNames.add(matcher.group(1));
            }

            pattern = Pattern.compile("^" + pathRegex + "$", Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(urlPath);
            while (matcher.find()) {
                for (int i = 0; i < matcher.groupCount(); i++) {
                    params.put(paramNames.get(i), matcher.group(i + 1));
                }
            }
        }
        return params;
    }
    
    /**
     * The key is the full preview key returned by addToPreviewCache, and the value is the raw
     * definition JSON stored there.
     */
    protected static String getPreviewCache(String key) {
        Cache cache = (Cache) AppUtil.getApplicationContext().getBean("fluCache");
        Element element = cache.get(key);
        if (element != null) {
            return (String) element.getObjectValue();
        } else {
            return null;
        }
    }
    
    /**
     * Only admins can create preview entries. The key is profile + "_" + appId +
     * "_API_BUILDER_PREVIEW_" + a random UUID, the entry expires after 1800 seconds (30 minutes),
     * and any other user gets "".
     */
    protected static String addToPreviewCache(String appId, String json) {
        if(WorkflowUtil.isCurrentUserInRole("ROLE_ADMIN")) {
            Cache cache = (Cache) AppUtil.getApplicationContext().getBean("fluCache");
            String cacheKey = DynamicDataSourceManager.getCurrentProfile() + "_" + appId + "_API_BUILDER_PREVIEW_" + UUID.randomUUID().toString();
            Element element = new Element(cacheKey, json);
            element.setTimeToLive(1800);
            cache.put(element);
            return cacheKey;
        }else {
            return "";
        }
    }
    
    /**
     * With an empty method the token must equal the plain text exactly; otherwise the text is
     * hashed as UTF-8 and compared as lowercase hex. A null token or an unknown algorithm throws
     * inside, which is logged and returns false.
     */
    protected static boolean validate(String method, String password, String token) {
        try {
            MessageDigest md = method.isEmpty() ? null : MessageDigest.getInstance(method);
            if (md != null) {
                byte[] bytes = md.digest(password.getBytes("UTF-8"));
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < bytes.length; ++i) {
                    // Adding 0x100 forces three hex digits before the first is dropped, so byte
                    // 0x0A becomes "10a" and then "0a", keeping leading zeros.
                    sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
                }

                password = sb.toString();
            }

            return token.equals(password);
        } catch (Exception e) {
            LogUtil.error(ApiBuilder.class.getName(), e, "");
            return false;
        }
    }
    
    /**
     * Replaces each {name} that has a value in properties and leaves unknown ones in place, so
     * "{formId}Row" with formId "leave" becomes "leaveRow". Errors are logged, and the text as
     * replaced so far is returned.
     */
    protected static String populateVariable(String str, JSONObject properties) {
        try {
            Pattern pattern = Pattern.compile("\\{([a-zA-Z0-9_]+)\\}");
            Matcher matcher = pattern.matcher(str);

            while (matcher.find()) {
                String key = matcher.group(1);
                if (!properties.has(key)) {
                    //skip variables without a value in properties
                    continue;
                }
                String value = properties.get(key).toString();
                str = str.replaceAll(StringUtil.escapeRegex(matcher.group(0)), value);
            }
        } catch(Exception e) {
            LogUtil.error(ApiBuilder.class.getName(), e, str);
        }

        return str;
    }
    
    /**
     * The greedy match runs from the first "{" to the last "}", and its contents are used as a
     * SimpleDateFormat pattern. "{HHmm}" at 09:05 becomes "0905", and an invalid pattern is logged
     * and leaves the text unchanged.
     */
    protected static String populateTime(String str, Date time) {
        try {
            Pattern pattern = Pattern.compile("\\{(.+)\\}");
            Matcher matcher = pattern.matcher(str);

            while (matcher.find()) {
                String key = matcher.group(1);
                SimpleDateFormat sdf = new SimpleDateFormat(key);
                str = str.replaceAll(StringUtil.escapeRegex(matcher.group(0)), StringUtil.escapeRegex(sdf.format(time)));
            }
        } catch(Exception e) {
            LogUtil.error(ApiBuilder.class.getName(), e, str);
        }

        return str;
    }
    
    /**
     * Decodes the header into a username and password.
     * 
     * @throws BadCredentialsException if the Basic header is not valid Base64 or has no ':' separator
     */
    protected static String[] extractAndDecodeHeader(String header) throws IOException {

        // Six characters are skipped for the "Basic " prefix the caller has already checked.
        byte[] base64Token = header.substring(6).getBytes("UTF-8");
        byte[] decoded;
        try {
            decoded = Base64.getDecoder().decode(base64Token);
        }
        catch (IllegalArgumentException e) {
            throw new BadCredentialsException("Failed to decode basic authentication token");
        }

        String token = new String(decoded, "UTF-8");

        // Only the first colon splits, so "user:pa:ss" gives username "user" and password "pa:ss".
        int delim = token.indexOf(":");

        if (delim == -1) {
            throw new BadCredentialsException("Invalid basic authentication token");
       
        }
        return new String[] {token.substring(0, delim), token.substring(delim + 1)};
    }
}
