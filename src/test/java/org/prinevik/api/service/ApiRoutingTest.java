/*
 * Integration tests for how API calls are routed, how their parameters and bodies are read, and
 * what gets logged. Most calls go over HTTP to the shared test host through call(), which always
 * sends api-id API-demo plus the given api-key, and get(), which folds status and body into one
 * string. Two tests skip HTTP and call ApiBuilder.runOperation directly, passing a dynamic-proxy
 * HttpServletRequest. The assertions expect host data such as users emp1 and emp2 under hod1, the
 * audit trail AT-002 and an admin user. Some tests write data into that host (group G-RT1, admin's
 * employment, the internal-key credential), and later calls in the same JVM see it.
 */
package org.prinevik.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.prinevik.api.annotations.Operation;
import org.prinevik.api.annotations.Param;
import org.prinevik.api.dao.ApiCredentialDao;
import org.prinevik.api.dao.ApiLogDao;
import org.prinevik.api.lib.DirectoryUserAPI;
import org.prinevik.api.model.ApiCredential;
import org.prinevik.api.model.ApiLog;
import org.prinevik.api.model.ApiResponse;
import org.prinevik.host.TestHost;

public class ApiRoutingTest {
    private static final String TRAILS = "auditTrails?sort=timestamp&pageSize=1&dateTo=2024-12-31%2023:59:59";

    /**
     * The fixed api-id/api-key pairs come first and the extra name/value pairs are appended after
     * them. The "/api/" prefix means path is given relative to it, e.g. "user/emp1" requests
     * /api/user/emp1.
     */
    private static HttpResponse<String> call(String key, String method, String path, String body, String... more) throws Exception {
        List<String> h = new ArrayList<>(Arrays.asList("api-id", "API-demo", "api-key", key));
        h.addAll(Arrays.asList(more));
        return TestHost.send(method, "/api/" + path, body, h.toArray(new String[0]));
    }

    /**
     * Always uses simple-key and no body. The "status body" form, e.g. "200 [...]", lets one
     * startsWith or matches check both the status and the start of the JSON.
     */
    private static String get(String path) throws Exception {
        HttpResponse<String> res = call("simple-key", "GET", path, null);
        return res.statusCode() + " " + res.body();
    }

    @Test
    public void routesByTagPathMethodAndPathVariables() throws Exception {
        // A single segment after the user tag reaches the /{username} operation, which answers
        // with a JSON object whose id is the username.
        assertEquals("emp1", new JSONObject(call("simple-key", "GET", "user/emp1", null).body()).get("id"));
        // The subordinates of hod1 come back as a JSON array, and emp1 and emp2 must both be in
        // it.
        String subordinates = get("user/findSubordinate/hod1");
        assertTrue(subordinates.startsWith("200 [") && subordinates.contains("\"emp1\"") && subordinates.contains("\"emp2\""));
        // paths match ignoring case, path variables included
        assertEquals(subordinates, get("user/FINDSUBORDINATE/hod1"));
        // GET operations reached by POST: a path variable, and the exact path /find before /{username}
        assertEquals("emp2", new JSONObject(call("simple-key", "POST", "user/emp2", null).body()).get("id"));
        // If /{username} were tried first, "find" would be taken as a username. Instead the exact
        // path wins, and pageSize=2 limits the array to two users.
        assertEquals(2, new JSONArray(call("simple-key", "POST", "user/find?pageSize=2", null).body()).length());
        // no operation for the tag, the path or the method
        for (String[] c : new String[][] {{"GET", "user/a/b"}, {"GET", "nothing/x"}, {"PUT", "user/find"}}) {
            // The path is the assertion message, so a failure names its case: a path with too many
            // segments, an unknown tag, and a method that has no operation.
            assertEquals(c[1], 400, call("simple-key", c[0], c[1], null).statusCode());
        }
        // a required parameter left out
        HttpServletRequest none = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {HttpServletRequest.class}, (p, m, a) -> null);
        // The proxy answers every request method with null, so there are no parameters, and the
        // empty map gives no path variables. The required username is therefore absent and
        // runOperation returns 400 without any HTTP routing. Operations are keyed as lower-case
        // method, a colon, then the path.
        DirectoryUserAPI plugin = new DirectoryUserAPI();
        assertEquals(400, ApiBuilder.runOperation(plugin, plugin.getOperationMethods().get("get:/findSubordinate/{username}"),
                new HashMap<>(), none, null).getStatus());
    }

    @Test
    public void castsQueryParameters() throws Exception {
        // Descending order over the whole year must put AT-002 first.
        assertTrue(get(TRAILS + "&dateFrom=2024-01-01%2000:00:00&sortDescending=true").matches("200 \\[\\{\"id\":\"AT-002\".*"));
        // Ascending order starting from February must also begin with AT-002.
        assertTrue(get(TRAILS + "&dateFrom=2024-02-01%2000:00:00").matches("200 \\[\\{\"id\":\"AT-002\".*"));
        // A date alone does not cast to the date-time type the parameter expects, so the call gets
        // 400 instead of a result.
        assertTrue(get(TRAILS + "&dateFrom=2024-01-01").startsWith("400"));
        // A non-numeric value for the integer pageSize is likewise a 400.
        assertTrue(get("auditTrails?pageSize=abc").startsWith("400"));
    }

    /**
     * Inherits every DirectoryUserAPI operation and adds one that takes a byte array and a string
     * array. The test calls it through its Method object, so no route is involved.
     */
    public static class UploadAPI extends DirectoryUserAPI {
        @Operation(path = "/upload")
        public ApiResponse upload(@Param("file") byte[] file, @Param("tags") String[] tags) {
            // Arrays.toString prints Java's signed bytes, which makes the exact bytes received
            // visible in the message.
            return new ApiResponse(200, Arrays.toString(file) + Arrays.toString(tags));
        }
    }

    @Test
    public void readsBinaryBodiesAndArrayParameters() throws Exception {
        // 0xff is never valid UTF-8, and a lone 0x80 is a continuation byte. Reading the body as
        // text would therefore alter these bytes, while reading the raw stream keeps them.
        byte[] bytes = {(byte) 0xff, 0, (byte) 0x80};
        // Only read() is overridden; InputStream's bulk reads fall back to it. setReadListener
        // does nothing because reads never block on the in-memory data.
        ServletInputStream in = new ServletInputStream() {
            private final ByteArrayInputStream data = new ByteArrayInputStream(bytes);
            public int read() { return data.read(); }
            public boolean isFinished() { return data.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
        };
        // getInputStream and getReader share one underlying stream. getParameterValues returns
        // {"a", "b"} whatever name is asked for, and every other request method returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {HttpServletRequest.class}, (p, m, a) -> m.getName().equals("getInputStream") ? in
                        : m.getName().equals("getReader") ? new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        : m.getName().equals("getParameterValues") ? new String[] {"a", "b"} : null);
        UploadAPI plugin = new UploadAPI();
        // The Method is looked up by its exact parameter types, because the inherited class has
        // other operations.
        ApiResponse res = ApiBuilder.runOperation(plugin, UploadAPI.class.getMethod("upload", byte[].class, String[].class),
                new HashMap<>(), request, null);
        // 0xff reads as -1 and 0x80 as -128, so the body arrived byte for byte. tags is the two
        // values from getParameterValues.
        assertEquals("[-1, 0, -128][a, b]", res.getMessage());
    }

    @Test
    public void readsBodies() throws Exception {
        // The organization is referenced by id only, inside the group's JSON body.
        String group = "{\"id\":\"G-RT1\",\"name\":\"Routed\",\"organization\":{\"id\":\"ORG-001\"}}";
        // POST to the tag with a trailing slash reaches the create operation.
        assertEquals(200, call("simple-key", "POST", "group/", group).statusCode());
        // Reading G-RT1 back shows the body was stored and not just accepted.
        assertEquals("Routed", new JSONObject(call("simple-key", "GET", "group/G-RT1", null).body()).get("name"));
        // Malformed JSON is a 400, not a server error.
        assertEquals(400, call("simple-key", "POST", "group/", "{bad").statusCode());
        // Empty start and end dates are part of the accepted body.
        String employment = "{\"id\":\"admin\",\"employeeCode\":\"X9\",\"role\":\"r\",\"startDate\":\"\",\"endDate\":\"\"}";
        // The answer echoes the updated employment, so employeeCode shows the new value X9.
        assertEquals("X9", new JSONObject(call("simple-key", "PUT", "user/updateEmployment", employment).body()).get("employeeCode"));
        // Only the id contains "admin", so the replace targets a user that does not exist, which
        // gives 404.
        assertEquals(404, call("simple-key", "PUT", "user/updateEmployment", employment.replace("admin", "nobody")).statusCode());
        // A body that is not JSON at all is a 400.
        assertEquals(400, call("simple-key", "PUT", "user/updateEmployment", "not json").statusCode());
    }

    @Test
    public void logsCallsOfLoggedCredentialsOnly() throws Exception {
        // A random User-Agent lets logs() find only the rows from this test's calls, whatever else
        // has been logged earlier.
        String agent = UUID.randomUUID().toString();
        // The Basic Authorization header is sent only so that its masking in the log can be
        // checked.
        HttpResponse<String> res = call("simple-key", "GET", "user/find?nameFilter=emp1&pageSize=1", null,
                "User-Agent", agent, "Authorization", TestHost.basic("x", "y"));
        List<ApiLog> logs = logs(agent);
        assertEquals(1, logs.size());
        ApiLog log = logs.get(0);
        // The log's method field holds the tag and path ("user/find"), not the HTTP verb.
        assertEquals(Arrays.asList("API-demo", "user/find", 200), Arrays.asList(log.getApiId(), log.getMethod(), log.getStatus()));
        assertTrue(log.getSourceIp().length() > 0 && log.getExecTimeMs() >= 0 && log.getTimestamp() != null);
        JSONObject details = new JSONObject(log.getLogDetails());
        assertEquals("nameFilter=emp1&pageSize=1", details.get("queryString"));
        // The Authorization value is replaced by four asterisks before the headers are stored.
        assertEquals("****", details.getJSONObject("headers").get("Authorization"));
        // pageSize is stored as the number 1, not the string "1", so the parameter is logged after
        // casting. similar ignores key order.
        assertTrue(details.getJSONObject("payload").similar(new JSONObject("{\"nameFilter\":\"emp1\",\"pageSize\":1}")));
        // The logged content is the same JSON array that the caller received.
        assertTrue(details.getJSONArray("content").similar(new JSONArray(res.body())));

        // an error answer keeps its message
        call("simple-key", "GET", "user/a/b", null, "User-Agent", agent + "e");
        // The suffix "e" keeps this call's row apart from the first call's. The 400 answer's text
        // is logged as its message.
        assertEquals("Bad request", logs(agent + "e").get(0).getMessage());

        // the internal key of a logged-in admin (even with a logged credential of that name), and a preview, are not logged
        ApiCredential internal = new ApiCredential();
        internal.setId("internal-key");
        // The log flag is set so that this credential would be logged if it were treated as an
        // ordinary one.
        internal.setLog("true");
        ((ApiCredentialDao) ApiAppContext.getInstance().getAppContext().getBean("apiCredentialDao")).save(internal);
        // The console path of app hr version 1. The Referer values built from it point at the
        // design and preview pages.
        String base = TestHost.baseUrl() + "/web/console/app/hr/1/cbuilder/api/";
        // Basic login to the plugin service yields a session cookie. split(";")[0] keeps only
        // name=value and drops attributes such as Path.
        String cookie = TestHost.send("GET", "/plugin/org.prinevik.api.service.ApiBuilder/service", null,
                "Authorization", TestHost.basic("admin", "admin")).headers().firstValue("Set-Cookie").get().split(";")[0];
        assertEquals(200, call("internal-key", "GET", "user/emp1", null, "User-Agent", agent + "i", "Cookie", cookie,
                "Referer", base + "design/API-demo").statusCode());
        // An unsaved definition with one DirectoryUserAPI element, posted as the json form field
        // to obtain a preview key.
        String json = "{\"properties\":{\"id\":\"API-demo\"},\"elements\":[{\"className\":\"" + DirectoryUserAPI.class.getName() + "\",\"properties\":{}}]}";
        // The preview key is word characters, then _API_BUILDER_PREVIEW_, then word characters or
        // hyphens.
        Matcher m = Pattern.compile("\\w+_API_BUILDER_PREVIEW_[\\w-]+").matcher(TestHost.send("POST", "/web/console/app/hr/1/cbuilder/api/preview/API-demo",
                "json=" + URLEncoder.encode(json, "UTF-8"), "Cookie", cookie, "Content-Type", "application/x-www-form-urlencoded").body());
        assertTrue(m.find());
        // Sent with TestHost.send directly, because call() would fix api-id to API-demo.
        assertEquals(200, TestHost.send("GET", "/api/user/emp1", null, "api-id", m.group(), "api-key", "simple-key",
                "User-Agent", agent + "i", "Referer", base + "preview/API-demo").statusCode());
        // Both calls used the suffix "i", so an empty result covers both the internal-key call and
        // the preview call.
        assertTrue(logs(agent + "i").isEmpty());
    }

    /**
     * The DAO is taken from the Spring context that ApiAppContext holds. The result is copied into
     * a list so tests can index it with get(0).
     */
    private static List<ApiLog> logs(String agent) {
        ApiLogDao dao = (ApiLogDao) ApiAppContext.getInstance().getAppContext().getBean("apiLogDao");
        return new ArrayList<>(dao.find("where e.userAgent = ?", new Object[] {agent}, null, null, null, null));
    }
}
