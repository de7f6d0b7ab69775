/*
 * Tests the builder's console: the palette of API plug-ins served to admins, creating an API from
 * the new-API form either blank or as a copy of the demo, saving a design, and the resource-bundle
 * labels. Requests go through TestHost with the admin basic login; create posts the form and reads
 * the stored definition back through BuilderDefinitionDao for the published hr app, while
 * credential saves a fresh simple key for an API. Saving a design republishes the app, after which
 * the served API and its spec follow the new element list. Ids carry System.nanoTime so repeated
 * runs don't collide.
 */
package org.prinevik.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.prinevik.api.dao.ApiCredentialDao;
import org.prinevik.api.model.ApiCredential;
import org.prinevik.api.model.ApiPlugin;
import org.prinevik.apps.app.dao.BuilderDefinitionDao;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.host.TestHost;

public class ApiBuilderConsoleTest {
    private static final String BUILDER = "org.prinevik.api.service.ApiBuilder";
    private static final String CONSOLE = "/web/console/app/hr/1/cbuilder/api/";
    private static final String SERVICE = "/plugin/" + BUILDER + "/service";
    private static final String ADMIN = TestHost.basic("admin", "admin");

    @BeforeClass
    public static void startHost() {
        TestHost.host();
    }

    @Test
    public void paletteListsThePluginsForAdminsOnly() throws Exception {
        // A non-admin login gets 401 from the palette service.
        assertEquals(401, TestHost.send("GET", SERVICE, null, "Authorization", TestHost.basic("emp1", "pass")).statusCode());
        JSONArray palette = palette();
        assertEquals(5, palette.length());
        JSONObject user = entry(palette, "org.prinevik.api.lib.DirectoryUserAPI");
        assertEquals("Directory User API", user.getString("label"));
        assertEquals("user", user.getString("tag"));
        assertFalse(user.getBoolean("isSimple"));
        assertEquals("{}", user.getString("defaultProperties"));
        // Operation values read "method:path", e.g. "post:/" for adding a user.
        assertTrue(operations(user).contains("post:/"));

        // setProperty returns the previous value, restored in the finally block.
        String before = System.setProperty("customDirectoryManager", "true");
        try {
            palette = palette();
        } finally {
            if (before == null) {
                System.clearProperty("customDirectoryManager");
            } else {
                System.setProperty("customDirectoryManager", before);
            }
        }
        for (String plugin : new String[]{"DirectoryUserAPI", "DirectoryDepartmentAPI", "DirectoryGroupAPI"}) {
            Set<String> ops = operations(entry(palette, "org.prinevik.api.lib." + plugin));
            assertTrue(plugin, ops.contains("get:/find"));
            // Both delete forms are checked because users are deleted by {username} and the others
            // by {id}.
            for (String write : new String[]{"post:/", "put:/", "delete:/{username}", "delete:/{id}"}) {
                assertFalse(plugin + " " + write, ops.contains(write));
            }
        }
    }

    @Test
    public void newApiFromTheDefaultOrACopyIsServed() throws Exception {
        String form = TestHost.send("GET", CONSOLE + "new", null, "Authorization", ADMIN).body();
        // The form pre-fills a generated id of 36 hex and dash characters.
        assertTrue(form.matches("(?s).*name=\"id\" value=\"[0-9a-f-]{36}\".*"));

        // Quotes, a backslash and a newline must survive being stored as JSON and read back.
        String name = "Q \"quoted\" \\ name";
        JSONObject props = create("n", name, "line\n\"d\" \\x", "").getJSONObject("properties");
        assertEquals(name, props.getString("name"));
        assertEquals("line\n\"d\" \\x", props.getString("description"));
        // A 32-hex-digit internal key is generated for the new API.
        assertTrue(props.getString("internalKey").matches("[0-9a-f]{32}"));
        String id = props.getString("id");
        // The spec is served without any credentials and holds the name JSON-quoted.
        HttpResponse<String> doc = TestHost.send("GET", "/api/" + id, null);
        assertEquals(200, doc.statusCode());
        assertTrue(doc.body().contains(JSONObject.quote(name)));

        JSONObject copy = create("c", "Copy", "of demo", "API-demo");
        assertEquals("Copy", copy.getJSONObject("properties").getString("name"));
        assertEquals("of demo", copy.getJSONObject("properties").getString("description"));
        // The copy keeps the demo's five elements, replacing only name and description.
        assertEquals(5, copy.getJSONArray("elements").length());
        String copyId = copy.getJSONObject("properties").getString("id");
        // A key with no api-id, made by credential(null), reaches the copied API's group endpoint.
        assertEquals(200, TestHost.send("GET", "/api/group/G-001", null, "api-id", copyId, "api-key", credential(null)).statusCode());
    }

    @Test
    public void designPageShowsTheBuilderAndSavingChangesTheServedApi() throws Exception {
        JSONObject json = create("d", "Design", "", "");
        String id = json.getJSONObject("properties").getString("id");
        String html = TestHost.send("GET", CONSOLE + "design/" + id, null, "Authorization", ADMIN).body();
        assertTrue(html.contains("/plugin/" + BUILDER + "/api/apibuilder.css"));
        assertTrue(html.contains("/plugin/" + BUILDER + "/api/apibuilder.js"));
        assertTrue(html.contains("\"paletteTitle\":\"API plug-ins\""));
        assertTrue(html.contains("\"label\":\"Internal Permission\""));
        // No unresolved placeholders and no raw message keys may reach the page.
        assertFalse(html.contains("@@"));
        assertFalse(html.matches("(?s).*\"apiBuilder\\.[A-Za-z.]+\".*"));
        assertEquals(200, TestHost.send("GET", "/plugin/" + BUILDER + "/api/apibuilder.js", null).statusCode());

        String key = credential(id);
        String[] headers = {"api-id", id, "api-key", key};
        // A blank API has no elements yet, so the user path is a 400.
        assertEquals(400, TestHost.send("GET", "/api/user/emp1", null, headers).statusCode());
        // The app's modification date is taken before saving to show below that the save
        // republished it.
        Date modified = apps().getPublishedAppDefinition("hr").getDateModified();
        json.getJSONArray("elements").put(new JSONObject().put("className", "org.prinevik.api.lib.DirectoryUserAPI")
                .put("properties", new JSONObject().put("operations", "get:/{username};get:/roles/{username}")));
        // The design JSON travels URL-encoded in a form field named json.
        assertEquals("{\"success\":true}", post("design/" + id, "json=" + enc(json.toString())).body());
        assertNotEquals(modified, apps().getPublishedAppDefinition("hr").getDateModified());

        assertEquals(200, TestHost.send("GET", "/api/user/emp1", null, headers).statusCode());
        assertEquals(200, TestHost.send("GET", "/api/user/roles/emp1", null, headers).statusCode());
        // Only the two listed operations are routed; findHod stays a 400 and is missing from the
        // spec.
        assertEquals(400, TestHost.send("GET", "/api/user/findHod/hod1", null, headers).statusCode());
        String doc = TestHost.send("GET", "/api/" + id, null).body();
        assertTrue(doc.contains("/user/roles/{username}"));
        assertFalse(doc.contains("/user/findHod"));
        // Malformed design JSON is refused with 400.
        assertEquals(400, post("design/" + id, "json=%7Bbad").statusCode());
    }

    @Test
    public void labelsComeFromTheBundle() throws Exception {
        ApiBuilder builder = new ApiBuilder();
        assertEquals("API Builder", builder.getLabel());
        assertTrue(builder.getDescription().startsWith("Builds REST APIs"));
        assertEquals("API", builder.getObjectLabel());
        for (ApiPlugin plugin : ApiBuilder.getAvailableElements()) {
            for (String text : new String[]{plugin.getLabel(), plugin.getDescription(), plugin.getTagDesc()}) {
                // A label, description or tag text starting with the plug-in name and a dot would
                // be an unresolved bundle key.
                assertFalse(text, text.startsWith(plugin.getName() + "."));
            }
        }
        // the spec of the five plug-ins names no missing message
        String doc = TestHost.send("GET", "/api/API-demo", null).body();
        assertTrue(doc.contains("Directory departments"));
        assertFalse(doc.contains("@@"));
        // No quoted value may still look like an unresolved key such as "api.x" or "SomeAPI.x".
        assertFalse(doc.matches("(?s).*\"(api|FormAPI|[A-Za-z]+API)\\.[A-Za-z0-9.]+\".*"));
    }

    private static HttpResponse<String> post(String page, String form) throws Exception {
        return TestHost.send("POST", CONSOLE + page, form, "Authorization", ADMIN, "Content-Type", "application/x-www-form-urlencoded");
    }

    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static AppService apps() {
        return (AppService) AppUtil.getApplicationContext().getBean("appService");
    }

    private static JSONArray palette() throws Exception {
        return new JSONArray(TestHost.send("GET", SERVICE, null, "Authorization", ADMIN).body());
    }

    private static JSONObject entry(JSONArray palette, String className) {
        for (int i = 0; i < palette.length(); i++) {
            if (palette.getJSONObject(i).getString("className").equals(className)) {
                return palette.getJSONObject(i);
            }
        }
        // Fails with the class name when the palette lacks that plug-in.
        throw new AssertionError(className);
    }

    private static Set<String> operations(JSONObject entry) {
        Set<String> values = new HashSet<>();
        JSONArray ops = entry.getJSONArray("operations");
        for (int i = 0; i < ops.length(); i++) {
            // Every operation label must be resolved from the bundle.
            assertFalse(ops.getJSONObject(i).getString("label").contains("@@"));
            values.add(ops.getJSONObject(i).getString("value"));
        }
        return values;
    }

    /** An API made by the console's form: its stored definition. */
    private static JSONObject create(String prefix, String name, String description, String copy) throws Exception {
        // The form id gets the "API-" prefix in storage, so the definition is loaded under "API-"
        // plus this id.
        String id = "i5" + prefix + System.nanoTime();
        HttpResponse<String> created = post("new", "id=" + id + "&name=" + enc(name) + "&description=" + enc(description) + "&copy=" + copy);
        // A successful create answers with a 302 redirect.
        assertEquals(302, created.statusCode());
        BuilderDefinitionDao dao = (BuilderDefinitionDao) AppUtil.getApplicationContext().getBean("builderDefinitionDao");
        JSONObject json = new JSONObject(dao.loadById("API-" + id, apps().getPublishedAppDefinition("hr")).getJson());
        assertEquals("API-" + id, json.getJSONObject("properties").getString("id"));
        return json;
    }

    /** The key of a new simple credential of apiId (null: any API). */
    private static String credential(String apiId) {
        ApiCredential credential = new ApiCredential();
        // Every credential gets a fresh id, which is also the key returned to the caller.
        credential.setId("i5-key-" + System.nanoTime());
        credential.setApiId(apiId);
        credential.setType("simple");
        credential.setDomainWhitelist("*");
        credential.setIpWhitelist("*");
        ((ApiCredentialDao) ApiAppContext.getInstance().getAppContext().getBean("apiCredentialDao")).save(credential);
        return credential.getId();
    }
}
