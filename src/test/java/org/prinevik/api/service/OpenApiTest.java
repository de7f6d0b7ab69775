/*
 * Tests the OpenAPI documentation that the API builder generates. GET /api/{apiId} returns a
 * Swagger UI page with the spec embedded in its script; spec() cuts that JSON out, and
 * schemaProps() walks into one component schema. preview() posts an unsaved builder definition to
 * the console preview page as admin, and the tests check which paths, parameters and schemas its
 * spec keeps. One test flips the customDirectoryManager system property and restores it in
 * finally, because the property is global to the JVM. The last test checks that the preview key
 * works only with the exact preview-page Referer and is never logged.
 */
package org.prinevik.api.service;

import static org.junit.Assert.*;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.prinevik.api.annotations.Operation;
import org.prinevik.api.annotations.Param;
import org.prinevik.api.annotations.Response;
import org.prinevik.api.annotations.Responses;
import org.prinevik.api.dao.ApiLogDao;
import org.prinevik.api.model.ApiDefinition;
import org.prinevik.api.model.ApiPluginAbstract;
import org.prinevik.api.model.ApiResponse;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.host.TestHost;

public class OpenApiTest {
    /**
     * The preview page of API-demo in app hr version 1.
     */
    private static final String PREVIEW = "/web/console/app/hr/1/cbuilder/api/preview/API-demo";
    /**
     * The Swagger UI bundle and stylesheet are served by the plugin from here, and the
     * documentation page links to them.
     */
    private static final String UI = "/plugin/org.prinevik.api.service.ApiBuilder/swagger-ui/";

    /** An API plug-in with a header parameter, to see it documented. */
    public static class EchoAPI extends ApiPluginAbstract {
        public String getName() { return "EchoAPI"; }
        public String getVersion() { return "1"; }
        public String getDescription() { return ""; }
        public String getLabel() { return "Echo"; }
        public String getClassName() { return getClass().getName(); }
        public String getIcon() { return ""; }
        public String getPropertyOptions() { return ""; }
        public String getTag() { return "echo"; }
        public String getTagDesc() { return "Echoes"; }
        public String getResourceBundlePath() { return "messages/apiPlugin"; }
        public Map<String, ApiDefinition> getDefinitions() { return null; }

        @Operation(path = "/{id}", type = Operation.MethodType.GET, summary = "@@FormAPI.resp.200@@")
        @Responses(@Response(responseCode = 200, description = "@@FormAPI.resp.200@@", definition = "ApiResponse"))
        public ApiResponse echo(@Param(value = "X-Trace", header = true) String trace, @Param(value = "id", required = false) String id) {
            return new ApiResponse(200, trace + id);
        }
    }

    private static JSONObject spec(String html) {
        // DOTALL lets the spec span lines. The greedy .* backtracks to the last comma before
        // dom_id, so commas inside the spec do not end the match.
        Matcher m = Pattern.compile("spec: (.*),\\s*dom_id", Pattern.DOTALL).matcher(html);
        assertTrue(html, m.find());
        // The page writes </ as <\/ inside its script, and the replace turns it back before
        // parsing.
        return new JSONObject(m.group(1).replace("<\\/", "</"));
    }

    private static String preview(String elements) throws Exception {
        // elements is pasted in raw, so a caller passes one or more element objects separated by
        // commas.
        String json = "{\"className\":\"org.prinevik.api.service.ApiBuilder\",\"properties\":{\"id\":\"API-demo\",\"name\":\"Draft\","
                + "\"description\":\"d\"},\"elements\":[" + elements + "]}";
        // The definition goes as the url-encoded json form field, with admin Basic auth. Any
        // status other than 200 fails here, before the HTML is parsed.
        HttpResponse<String> page = TestHost.send("POST", PREVIEW, "json=" + URLEncoder.encode(json, StandardCharsets.UTF_8),
                "Content-Type", "application/x-www-form-urlencoded", "Authorization", TestHost.basic("admin", "admin"));
        assertEquals(200, page.statusCode());
        return page.body();
    }

    private static JSONObject schemaProps(JSONObject spec, String name) {
        return spec.getJSONObject("components").getJSONObject("schemas").getJSONObject(name).getJSONObject("properties");
    }

    @Test
    public void documentationPageEmbedsTheSpec() throws Exception {
        // No api-id or api-key header is needed to fetch the documentation page.
        HttpResponse<String> page = TestHost.send("GET", "/api/API-demo", null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains(UI + "swagger-ui-bundle.js"));
        assertTrue(TestHost.send("GET", UI + "swagger-ui-bundle.js", null).body().contains("SwaggerUIBundle"));
        assertEquals(200, TestHost.send("GET", UI + "swagger-ui.css", null).statusCode());
        // An API id with no definition gives 404.
        assertEquals(404, TestHost.send("GET", "/api/API-nope", null).statusCode());

        JSONObject spec = spec(page.body());
        // Any unresolved @@key@@ placeholder left in the spec fails this check.
        assertFalse(spec.toString().contains("@@"));
        assertEquals("3.0.1", spec.getString("openapi"));
        // info.version comes from the build.version message, not from the plug-ins' getVersion.
        assertEquals(ResourceBundleUtil.getMessage("build.version"), spec.getJSONObject("info").getString("version"));
        assertEquals("HR API", spec.getJSONObject("info").getString("title"));
        // The server URL is the host's own base URL plus /api, so it changes with the port the
        // test host picked.
        assertEquals(TestHost.baseUrl() + "/api", spec.getJSONArray("servers").getJSONObject(0).getString("url"));
        JSONArray tags = spec.getJSONArray("tags");
        assertEquals(5, tags.length());
        // Tags keep a fixed order: the fourth (index 3) is the departments tag.
        assertEquals("Directory departments", tags.getJSONObject(3).getString("description"));
        assertEquals(4, spec.getJSONObject("components").getJSONObject("securitySchemes").length());

        JSONObject find = spec.getJSONObject("paths").getJSONObject("/user/find").getJSONObject("get");
        assertEquals("query", find.getJSONArray("parameters").getJSONObject(0).getString("in"));
        // The api-key entry is a JSON array (a scope list), not an object.
        assertTrue(find.getJSONArray("security").getJSONObject(0).get("api-key") instanceof JSONArray);
        // A list result is documented as an array whose items reference the User schema.
        assertEquals("#/components/schemas/User", find.getJSONObject("responses").getJSONObject("200")
                .getJSONObject("content").getJSONObject("application/json").getJSONObject("schema").getJSONObject("items").getString("$ref"));
        JSONObject get = spec.getJSONObject("paths").getJSONObject("/user/{username}").getJSONObject("get");
        assertEquals("path", get.getJSONArray("parameters").getJSONObject(0).getString("in"));
        // The {username} path parameter is marked required.
        assertTrue(get.getJSONArray("parameters").getJSONObject(0).getBoolean("required"));
        assertEquals("#/components/schemas/User", spec.getJSONObject("paths").getJSONObject("/user").getJSONObject("post")
                .getJSONObject("requestBody").getJSONObject("content").getJSONObject("application/json").getJSONObject("schema").getString("$ref"));

        // each plug-in's schema follows its own fields; nested objects only their listed fields
        assertTrue(schemaProps(spec, "User").has("firstName"));
        // Each plug-in contributes schemas shaped by its own fields, such as the groups field of
        // UserGroups.
        assertTrue(schemaProps(spec, "UserGroups").has("groups"));
        // The same userId field is left out of Employment but included in DepartmentEmployment.
        assertFalse(schemaProps(spec, "Employment").has("userId"));
        assertTrue(schemaProps(spec, "DepartmentEmployment").has("userId"));
        // The nested organization lists only id, and names() of that properties object must be
        // exactly ["id"].
        assertEquals("[\"id\"]", schemaProps(spec, "Department").getJSONObject("organization").getJSONObject("properties").names().toString());
        // An integer field is documented with format int32.
        assertEquals("int32", schemaProps(spec, "ApiResponse").getJSONObject("code").getString("format"));
    }

    @Test
    public void previewSpecHasOnlyTheEnabledOperations() throws Exception {
        // operations "get:/find" enables only that user operation. EchoAPI has no operations
        // property and keeps its single operation.
        JSONObject spec = spec(preview("{\"className\":\"org.prinevik.api.lib.DirectoryUserAPI\",\"properties\":{\"operations\":\"get:/find\"}},"
                + "{\"className\":\"" + EchoAPI.class.getName() + "\",\"properties\":{}}"));
        // TreeSets make the comparison ignore key order, and a disabled operation leaves no path
        // at all.
        assertEquals(new TreeSet<>(Arrays.asList("/echo/{id}", "/user/find")), new TreeSet<>(spec.getJSONObject("paths").keySet()));
        JSONObject echo = spec.getJSONObject("paths").getJSONObject("/echo/{id}").getJSONObject("get");
        // The summary placeholder is resolved through EchoAPI's bundle.
        assertEquals("Successful operation", echo.getString("summary"));
        JSONArray params = echo.getJSONArray("parameters");
        assertEquals("header", params.getJSONObject(0).getString("in"));
        assertEquals("path", params.getJSONObject(1).getString("in"));
        assertTrue(params.getJSONObject(1).getBoolean("required"));
        // Only the schemas the two kept operations reference remain: ApiResponse for echo and User
        // for find.
        assertEquals(new TreeSet<>(Arrays.asList("ApiResponse", "User")), new TreeSet<>(spec.getJSONObject("components").getJSONObject("schemas").keySet()));

        String department = "{\"className\":\"org.prinevik.api.lib.DirectoryDepartmentAPI\",\"properties\":{}}";
        // Without the property, the department plug-in offers POST /department.
        assertTrue(spec(preview(department)).getJSONObject("paths").getJSONObject("/department").has("post"));
        // setProperty returns the previous value, which finally restores, so later tests in the
        // JVM see the property unchanged.
        String old = System.setProperty("customDirectoryManager", "true");
        try {
            // The property is read each time a preview is built, so the same posted definition now
            // yields a different spec.
            JSONObject paths = spec(preview(department)).getJSONObject("paths");
            // With the property true, POST /department is gone, and the whole /department path
            // with it.
            assertFalse(paths.has("/department"));
            // DELETE on /department/{id} is dropped while GET stays.
            assertFalse(paths.getJSONObject("/department/{id}").has("delete"));
            assertTrue(paths.getJSONObject("/department/{id}").has("get"));
        } finally {
            // The property was unset before, so it is cleared; System.setProperty with a null
            // value throws NullPointerException.
            if (old == null) {
                System.clearProperty("customDirectoryManager");
            } else {
                System.setProperty("customDirectoryManager", old);
            }
        }
    }

    @Test
    public void previewKeyServesTheUnsavedDefinitionFromThePreviewPageOnly() throws Exception {
        String html = preview("{\"className\":\"org.prinevik.api.lib.DirectoryUserAPI\",\"properties\":{\"operations\":\"get:/find\"}}");
        // The page pre-fills the api-id header with the generated preview key, and the regex
        // captures it.
        Matcher m = Pattern.compile("\"api-id\", \"([^\"]*)\"").matcher(html);
        assertTrue(m.find());
        String key = m.group(1);
        assertTrue(key.contains("_API_BUILDER_PREVIEW_"));
        // The page shows the api-key as a fixed run of asterisks, not the key's value.
        assertTrue(html.contains("\"api-key\", \"******************\""));

        // Only this exact URL counts as coming from the preview page.
        String referer = TestHost.baseUrl() + PREVIEW;
        // With the preview key, the right Referer and a known api-key, the enabled find operation
        // answers 200.
        HttpResponse<String> users = TestHost.send("GET", "/api/user/find", null, "api-id", key, "api-key", "simple-key", "Referer", referer);
        assertEquals(200, users.statusCode());
        assertTrue(users.body().contains("\"username\":\"emp1\""));
        // the unsaved definition: its disabled operation is not served
        assertEquals(400, TestHost.send("GET", "/api/user/emp1", null, "api-id", key, "api-key", "x", "Referer", referer).statusCode());
        // The next two calls lack the exact Referer: one has none, the other only starts with the
        // preview URL. Each gets 400.
        assertEquals(400, TestHost.send("GET", "/api/user/find", null, "api-id", key, "api-key", "x").statusCode());
        assertEquals(400, TestHost.send("GET", "/api/user/find", null, "api-id", key, "api-key", "x", "Referer", referer + "x").statusCode());

        ApiLogDao logs = (ApiLogDao) ApiAppContext.getInstance().getAppContext().getBean("apiLogDao");
        // The preview key never appears as the apiId of a log row.
        assertEquals(Long.valueOf(0), logs.count("where e.apiId = ?", new Object[]{key}));
    }
}
