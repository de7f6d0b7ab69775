/*
 * Checks how the API host authenticates requests for each credential type: simple key, time-based
 * token, basic login, custom authenticator and the builder's internal key, plus the domain and IP
 * whitelists, the CORS headers and the api-id check. Every call reads user emp1 with the demo
 * api-id and a given api-key, with extra headers appended as name-value pairs; status keeps only
 * the code. Credentials built by credential are saved straight through the DAO of the API
 * application context, so a test can add one and use it on the next request. startHost makes sure
 * the host runs before any test.
 */
package org.prinevik.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.prinevik.api.dao.ApiCredentialDao;
import org.prinevik.api.model.ApiCredential;
import org.prinevik.host.TestHost;

public class ApiAuthenticationTest {
    private static final String ADMIN = TestHost.basic("admin", "admin");
    private static final String EMP1 = TestHost.basic("emp1", "pass");

    @BeforeClass
    public static void startHost() {
        TestHost.host();
    }

    private static HttpResponse<String> call(String apiKey, String... headers) throws Exception {
        // Headers are a flat list of name, value, name, value, as TestHost.send takes them.
        List<String> all = new ArrayList<>(Arrays.asList("api-id", "API-demo", "api-key", apiKey));
        all.addAll(Arrays.asList(headers));
        return TestHost.send("GET", "/api/user/emp1", null, all.toArray(new String[0]));
    }

    private static int status(String apiKey, String... headers) throws Exception {
        return call(apiKey, headers).statusCode();
    }

    private static ApiCredential credential(String id, String type, String whitelist) {
        ApiCredential c = new ApiCredential();
        c.setId(id);
        c.setApiId("API-demo");
        c.setType(type);
        // The one whitelist argument fills both the domain and the IP list.
        c.setDomainWhitelist(whitelist);
        c.setIpWhitelist(whitelist);
        return c;
    }

    private static void save(ApiCredential c) {
        ((ApiCredentialDao) ApiAppContext.getInstance().getAppContext().getBean("apiCredentialDao")).save(c);
    }

    private static String sha256(String text) throws Exception {
        // BigInteger with signum 1 reads the digest as unsigned, and %064x pads to 64 hex digits
        // so leading zero bytes are kept.
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new BigInteger(1, bytes));
    }

    private static String tokenAt(int minutesBack) throws Exception {
        // minutesBack is widened to long before multiplying, e.g. 3 gives 180000 ms back.
        Date time = new Date(System.currentTimeMillis() - minutesBack * 60000L);
        // SHA-256 of a fixed string plus that minute's yyyyMMddHHmm stamp, so the token changes
        // once a minute.
        return sha256("token-keys3cret" + new SimpleDateFormat("yyyyMMddHHmm").format(time));
    }

    @Test
    public void simpleCredential() throws Exception {
        HttpResponse<String> ok = call("simple-key");
        assertEquals(200, ok.statusCode());
        assertTrue(ok.body().contains("\"username\":\"emp1\""));
        assertEquals(401, status("no-such-key"));
    }

    @Test
    public void tokenCredential() throws Exception {
        // Tokens of this minute and the last are accepted, one from three minutes back is not, so
        // the window reaches back at least a minute but not three.
        assertEquals(200, status("token-key", "token", tokenAt(0)));
        assertEquals(200, status("token-key", "token", tokenAt(1)));
        assertEquals(401, status("token-key", "token", tokenAt(3)));
        assertEquals(401, status("token-key", "token", "0123abcd"));
        // A token credential with no token header is refused.
        assertEquals(401, status("token-key"));

        // no algorithm around the setting: the token is compared as it is
        ApiCredential plain = credential("i3a-plain-token", "token", "*");
        plain.setApiSecret("pw");
        // The setting is a template filled with the credential's key and secret; with no algorithm
        // around it the filled text itself is the token.
        plain.setSetting("{api_key}-{api_secret}");
        save(plain);
        assertEquals(200, status("i3a-plain-token", "token", "i3a-plain-token-pw"));
        // Hashing the filled text breaks the match, since nothing in the setting asks for a hash.
        assertEquals(401, status("i3a-plain-token", "token", sha256("i3a-plain-token-pw")));
        assertEquals(401, status("i3a-plain-token", "token", "i3a-plain-token-xx"));
    }

    @Test
    public void basicCredential() throws Exception {
        // Each request gets its own forwarded address so the audit searches below can tell the
        // success entry from the failure entry.
        assertEquals(200, status("basic-key", "Authorization", EMP1, "X-Forwarded-For", "10.3.1.1"));
        assertEquals(401, status("basic-key", "Authorization", TestHost.basic("emp1", "bad"), "X-Forwarded-For", "10.3.1.2"));
        assertEquals(401, status("basic-key"));
        // The search text holds the address and the result; it is URL-encoded because of its
        // spaces, brackets and colon.
        String search = URLEncoder.encode("user emp1 (10.3.1.1) : true", StandardCharsets.UTF_8);
        HttpResponse<String> trail = TestHost.send("GET", "/api/auditTrails?search=" + search, null,
                "api-id", "API-demo", "api-key", "simple-key");
        assertTrue(trail.body(), trail.body().contains("\"method\":\"authenticate\""));
        assertTrue(trail.body().contains("\"username\":\"emp1\""));
        search = URLEncoder.encode("user emp1 (10.3.1.2) : false", StandardCharsets.UTF_8);
        trail = TestHost.send("GET", "/api/auditTrails?search=" + search, null, "api-id", "API-demo", "api-key", "simple-key");
        assertTrue(trail.body(), trail.body().contains("\"method\":\"authenticate\""));

        // the permission plug-in named by the secret decides after the password
        ApiCredential admins = credential("i3a-admin-basic", "basic", "*");
        // The secret names a permission class and the setting is its JSON configuration, checked
        // after the password.
        admins.setApiSecret("org.prinevik.apps.userview.lib.RolePermission");
        admins.setSetting("{\"role\":\"ROLE_ADMIN\"}");
        save(admins);
        assertEquals(200, status("i3a-admin-basic", "Authorization", ADMIN));
        // emp1's password is right, but the role check refuses a non-admin.
        assertEquals(401, status("i3a-admin-basic", "Authorization", EMP1));
    }

    @Test
    public void customAuthenticator() throws Exception {
        // custom-key is a seeded credential checked by the X-Api-Pass header.
        assertEquals(200, status("custom-key", "X-Api-Pass", "open-sesame"));
        assertEquals(401, status("custom-key", "X-Api-Pass", "wrong"));

        // Settings given to HeaderAuthenticator: which header to read and the value it must hold.
        String settings = "{\"header\":\"X-Api-Pass\",\"value\":\"open-sesame\"}";
        // add: the built-in basic check, then the authenticator
        ApiCredential add = credential("i3a-add-basic", "basic", "*");
        add.setCustomAuthMethod("add");
        add.setApiCustom("org.prinevik.host.HeaderAuthenticator");
        add.setSettingCustom(settings);
        save(add);
        assertEquals(200, status("i3a-add-basic", "Authorization", EMP1, "X-Api-Pass", "open-sesame"));
        // With "add" the header is required on top of a valid basic login, and a bad password
        // fails even with the header.
        assertEquals(401, status("i3a-add-basic", "Authorization", EMP1));
        assertEquals(401, status("i3a-add-basic", "Authorization", TestHost.basic("emp1", "bad"), "X-Api-Pass", "open-sesame"));

        // replace: the authenticator alone, no basic check
        ApiCredential replace = credential("i3a-replace-basic", "basic", "*");
        replace.setCustomAuthMethod("replace");
        replace.setApiCustom("org.prinevik.host.HeaderAuthenticator");
        replace.setSettingCustom(settings);
        save(replace);
        assertEquals(200, status("i3a-replace-basic", "X-Api-Pass", "open-sesame"));
        // With "replace" a valid basic login alone no longer passes.
        assertEquals(401, status("i3a-replace-basic", "Authorization", EMP1));
    }

    /**
     * Logs in to the builder service with basic auth and returns the name=value part of the first
     * Set-Cookie, ready to send as a Cookie header; get() throws if no cookie comes back.
     */
    private static String login(String authorization) throws Exception {
        HttpResponse<String> r = TestHost.send("GET", "/plugin/org.prinevik.api.service.ApiBuilder/service", null,
                "Authorization", authorization);
        return r.headers().firstValue("Set-Cookie").get().split(";")[0];
    }

    @Test
    public void internalKey() throws Exception {
        String admin = login(ADMIN);
        // The internal key needs a Referer on this host's builder design page together with an
        // admin session.
        String here = TestHost.baseUrl() + "/web/console/app/hr/1/cbuilder/api/design/API-demo";
        assertEquals(200, status("internal-key", "Cookie", admin, "Referer", here));
        // Each missing or wrong part refuses: another Referer, no Referer, no session, or a
        // non-admin session.
        assertEquals(401, status("internal-key", "Cookie", admin, "Referer", "http://elsewhere.example.com/"));
        assertEquals(401, status("internal-key", "Cookie", admin));
        assertEquals(401, status("internal-key", "Referer", here));
        assertEquals(401, status("internal-key", "Cookie", login(EMP1), "Referer", here));
    }

    @Test
    public void whitelistsCorsAndApiChecks() throws Exception {
        // Starts with no whitelist, then sets the domain and IP lists separately.
        ApiCredential off = credential("i3a-off-list", "simple", null);
        off.setDomainWhitelist("partner.example.com");
        off.setIpWhitelist("10.0.0.9");
        save(off);
        // Neither a wrong Referer nor none at all passes, and the listed address is not the test
        // client's.
        assertEquals(401, status("i3a-off-list", "Referer", "http://elsewhere.example.com/"));
        assertEquals(401, status("i3a-off-list"));
        HttpResponse<String> partner = call("i3a-off-list", "Referer", "http://partner.example.com/",
                "Origin", "http://partner.example.com");
        assertEquals(200, partner.statusCode());
        // A matching Referer passes, and the request's Origin is echoed in the CORS header.
        assertEquals("http://partner.example.com", partner.headers().firstValue("Access-Control-Allow-Origin").get());

        ApiCredential ip = credential("i3a-ip-list", "simple", null);
        ip.setDomainWhitelist("partner.example.com");
        // The IP list is newline-separated; the loopback entry matches the test client, so the
        // request passes despite a Referer outside the domain list.
        ip.setIpWhitelist("10.0.0.9\n127.0.0.1");
        save(ip);
        HttpResponse<String> listed = call("i3a-ip-list", "Referer", "http://elsewhere.example.com/");
        assertEquals(200, listed.statusCode());
        // No Origin was sent, so no CORS header comes back.
        assertTrue(listed.headers().firstValue("Access-Control-Allow-Origin").isEmpty());

        // Without an Origin the header is "*"; with one it is echoed back.
        assertEquals("*", call("simple-key").headers().firstValue("Access-Control-Allow-Origin").get());
        assertEquals("http://app.example.com", call("simple-key", "Origin", "http://app.example.com")
                .headers().firstValue("Access-Control-Allow-Origin").get());

        // The preflight is answered with 200 and no credentials at all.
        HttpResponse<String> options = TestHost.send("OPTIONS", "/api/user/emp1", null);
        assertEquals(200, options.statusCode());
        assertTrue(options.headers().firstValue("Allow").get().contains("OPTIONS"));
        assertTrue(options.headers().firstValue("Access-Control-Allow-Methods").get().contains("DELETE"));
        assertEquals("*", options.headers().firstValue("Access-Control-Allow-Headers").get());

        ApiCredential other = credential("i3a-other-api", "simple", "*");
        other.setApiId("API-other");
        save(other);
        // A key saved for another API is a 401 on the demo API.
        assertEquals(401, status("i3a-other-api"));
        // A missing or unknown api-id is a 400, distinct from the 401 of a bad key.
        assertEquals(400, TestHost.send("GET", "/api/user/emp1", null, "api-key", "simple-key").statusCode());
        assertEquals(400, TestHost.send("GET", "/api/user/emp1", null, "api-id", "API-none", "api-key", "simple-key").statusCode());
    }
}
