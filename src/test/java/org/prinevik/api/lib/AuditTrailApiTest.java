/*
 * Exercises the audit-trail listing endpoints over HTTP against the test host, checking the seeded
 * rows AT-001/AT-002 and FAT-001/FAT-002 by search term, date range, sort order and paging. Every
 * request goes through get, which asserts a 200 and returns the body; list parses that body as a
 * JSON array and ids joins the rows' id fields so a whole result set compares as one string. The
 * last test makes the host write its own entry by authenticating a user, then finds that entry by
 * its timestamp. All tests share the host's audit data, so searches and the year range keep the
 * assertions on the seeded rows.
 */
package org.prinevik.api.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.prinevik.host.TestHost;

public class AuditTrailApiTest {
    /**
     * Bounds queries to 2024 so entries the host writes while the tests run stay out of the lists;
     * the spaces are percent-encoded because the value is pasted straight into a query string.
     */
    private static final String YEAR_2024 = "dateFrom=2024-01-01%2000:00:00&dateTo=2024-12-31%2023:59:59";

    /**
     * Passed headers replace the demo api-id and simple key entirely, so a caller giving its own
     * headers must include api-id and api-key itself. The body is the assertion message, so a
     * wrong status shows the server's reply.
     */
    private static String get(String path, String... headers) throws Exception {
        HttpResponse<String> res = TestHost.send("GET", "/api/" + path, null, headers.length > 0 ? headers
                : new String[] {"api-id", "API-demo", "api-key", "simple-key"});
        assertEquals(res.body(), 200, res.statusCode());
        return res.body();
    }

    private static JSONArray list(String path) throws Exception {
        return new JSONArray(get(path));
    }

    /**
     * Joins the ids in response order with commas, e.g. rows AT-002 then AT-001 give
     * "AT-002,AT-001"; an empty array gives "".
     */
    private static String ids(String path) throws Exception {
        JSONArray rows = list(path);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            sb.append(sb.length() > 0 ? "," : "").append(rows.getJSONObject(i).getString("id"));
        }
        return sb.toString();
    }

    @Test
    public void listsAuditTrails() throws Exception {
        // An exact string comparison, so it also pins the field order and that only these eight
        // fields come back.
        assertEquals("[{\"id\":\"AT-001\",\"username\":\"admin\",\"appId\":\"hr\",\"appVersion\":\"1\","
                + "\"timestamp\":\"2024-01-15 09:30:00\",\"clazz\":\"org.prinevik.apps.app.service.AppService\","
                + "\"method\":\"publishApp\",\"message\":\"Published app hr version 1\"}]", get("auditTrails?search=publishApp&" + YEAR_2024));
        // Without a date range the list also holds entries written by the host, so only that the
        // seeded pair appears side by side in this order is asserted.
        assertTrue(ids("auditTrails").contains("AT-001,AT-002"));
        // username, clazz, method, message
        for (String s : new String[] {"admin", "app.service.AppService", "publishApp", "app%20hr%20version"}) {
            // Each term hits a different column of AT-001, one a partial class name and one an
            // encoded message fragment, so search is a substring match over those fields.
            assertEquals(s, "AT-001", ids("auditTrails?" + YEAR_2024 + "&search=" + s));
        }
        assertEquals("AT-002", ids("auditTrails?search=updateUser&" + YEAR_2024));
        // With dateTo at 14:04:59 AT-002 drops out, while the 14:05:00 bound below keeps it, so
        // dateTo is inclusive to the second.
        assertEquals("", ids("auditTrails?search=updateUser&dateTo=2024-02-20%2014:04:59"));
        // Both bounds equal to AT-001's exact timestamp still return it: dateFrom and dateTo are
        // both inclusive.
        assertEquals("AT-001", ids("auditTrails?dateFrom=2024-01-15%2009:30:00&dateTo=2024-01-15%2009:30:00"));
        // Starting one second after AT-001 leaves it out, so rows before dateFrom are excluded.
        assertEquals("AT-002", ids("auditTrails?dateFrom=2024-01-15%2009:30:01&dateTo=2024-02-20%2014:05:00"));
        assertEquals("AT-002,AT-001", ids("auditTrails?" + YEAR_2024 + "&sort=timestamp&sortDescending=true"));
        // startOffset is zero-based: skipping one row of the ascending order leaves AT-002, and
        // pageSize=1 caps the page.
        assertEquals("AT-002", ids("auditTrails?" + YEAR_2024 + "&sort=timestamp&startOffset=1&pageSize=1"));
    }

    @Test
    public void listsFormAuditTrails() throws Exception {
        // Takes the first row only, so this search must match FAT-001 before any other row.
        JSONObject fat = list("formAuditTrails?search=Holiday").getJSONObject(0);
        assertEquals("FAT-001", fat.getString("id"));
        assertEquals("leaveForm", fat.getString("formId"));
        assertEquals("leave", fat.getString("tableName"));
        assertEquals("emp1", fat.getString("username"));
        assertEquals("saveFormData", fat.getString("action"));
        assertEquals("2024-03-01 10:00:00", fat.getString("datetime"));
        assertTrue(fat.getString("data").contains("L-001"));
        // "leave" matches both rows; sort=id gives ascending order.
        assertEquals("FAT-001,FAT-002", ids("formAuditTrails?" + YEAR_2024 + "&search=leave&sort=id"));
        // hod1 and approveForm appear only in FAT-002, showing search also covers the username and
        // action fields.
        assertEquals("FAT-002", ids("formAuditTrails?search=hod1"));
        assertEquals("FAT-002", ids("formAuditTrails?search=approveForm"));
        // One second after FAT-001's datetime drops it, while the upper bound keeps FAT-002.
        assertEquals("FAT-002", ids("formAuditTrails?dateFrom=2024-03-01%2010:00:01&dateTo=2024-03-02%2011:30:00"));
        // Ending one second before FAT-002's datetime drops it, so these bounds are inclusive too.
        assertEquals("FAT-001", ids("formAuditTrails?dateFrom=2024-03-01%2010:00:00&dateTo=2024-03-02%2011:29:59"));
        assertEquals("FAT-002,FAT-001", ids("formAuditTrails?" + YEAR_2024 + "&sort=datetime&sortDescending=true"));
        // Offset 1 on the descending order leaves only FAT-001; a pageSize larger than what
        // remains just returns the rest.
        assertEquals("FAT-001", ids("formAuditTrails?" + YEAR_2024 + "&sort=datetime&sortDescending=true&startOffset=1&pageSize=5"));
    }

    @Test
    public void hostWrittenEntryShowsUp() throws Exception {
        get("user/emp1", "api-id", "API-demo", "api-key", "basic-key", "Authorization", TestHost.basic("emp1", "pass"));
        // The encoded trailing space keeps the match to emp1 and not a longer username beginning
        // with emp1; newest-first with pageSize 1 picks the entry the call above just wrote.
        JSONArray rows = list("auditTrails?search=Authentication%20for%20user%20emp1%20&sort=timestamp&sortDescending=true&pageSize=1");
        JSONObject e = rows.getJSONObject(0);
        assertEquals("emp1", e.getString("username"));
        assertEquals("authenticate", e.getString("method"));
        assertEquals("org.prinevik.api.service.ApiBuilder", e.getString("clazz"));
        // The stored timestamp has a space, encoded here so it can serve as both bounds of a
        // one-second range.
        String at = e.getString("timestamp").replace(" ", "%20");
        // contains rather than equals, because other entries may share the same second.
        assertTrue(ids("auditTrails?dateFrom=" + at + "&dateTo=" + at).contains(e.getString("id")));
    }
}
