/*
 * Drives the directory user, department and group REST endpoints of the demo API through the test
 * host: filters, sort and paging on the seeded directory, then full create, update and delete
 * cycles on throw-away records whose ids start with t6. call adds the demo credentials and a JSON
 * content type and turns single quotes into double quotes so bodies can be written inline; get
 * insists on a 200, expect checks a status and optionally the JSON message, and ids and vals
 * flatten responses into strings that compare in one assertion. Each write test deletes what it
 * created at its end, so the seeded data the find tests rely on stays as it was. The last test
 * sets a system property to show that write operations leave routing and the plug-in methods
 * refuse writes while a custom directory manager is in use.
 */
package org.prinevik.api.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.prinevik.api.model.ApiResponse;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.Department;
import org.prinevik.directory.model.Group;
import org.prinevik.directory.model.User;
import org.prinevik.host.TestHost;

public class DirectoryApiTest {

    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        // Every single quote in the body becomes a double quote, so a value that needs an
        // apostrophe can't be written through call.
        return TestHost.send(method, "/api" + path, body == null ? null : body.replace('\'', '"'),
                "api-id", "API-demo", "api-key", "simple-key", "Content-Type", "application/json");
    }

    private static String get(String path) throws Exception {
        HttpResponse<String> r = call("GET", path, null);
        assertEquals(r.body(), 200, r.statusCode());
        return r.body();
    }

    /**
     * A null message skips the body check, for replies whose body is not asserted or is not a JSON
     * object.
     */
    private static void expect(int status, String message, HttpResponse<String> r) {
        assertEquals(r.body(), status, r.statusCode());
        if (message != null) {
            assertEquals(message, new JSONObject(r.body()).getString("message"));
        }
    }

    /** The values of key in each element of the JSON array, joined by ",". */
    private static String ids(String json, String key) {
        // Joins with a leading comma check on the index, e.g. three users give "hod1,emp1,emp2";
        // an empty array gives "".
        JSONArray a = new JSONArray(json);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length(); i++) {
            sb.append(i > 0 ? "," : "").append(a.getJSONObject(i).getString(key));
        }
        return sb.toString();
    }

    /** The values of the keys (of an object its id), joined by " ". */
    private static String vals(String json, String... keys) {
        JSONObject o = new JSONObject(json);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            // org.json's get throws on a missing key, so every key asked for must be present in
            // the reply.
            Object v = o.get(key);
            // An embedded object such as an organization contributes only its id, e.g. "ORG-001";
            // other values are appended as their string form.
            sb.append(sb.length() > 0 ? " " : "").append(v instanceof JSONObject ? ((JSONObject) v).get("id") : v);
        }
        return sb.toString();
    }

    @Test
    public void findUsersWithFiltersSortAndPaging() throws Exception {
        // The descending firstName order of the three D-001 users shows sort and sortDescending
        // reach the user query.
        assertEquals("hod1,emp1,emp2", ids(get("/user/find?departmentId=D-001&sort=firstName&sortDescending=true"), "id"));
        // Among ORG-001 users sorted by username, offset 1 skips the first and pageSize 2 keeps
        // the next two.
        assertEquals("emp2,hod1", ids(get("/user/find?organizationId=ORG-001&sort=username&startOffset=1&pageSize=2"), "id"));
        assertEquals("emp1", ids(get("/user/find?groupId=G-001"), "id"));
        // The role filter combines with active=1; only admin holds ROLE_ADMIN here.
        assertEquals("admin", ids(get("/user/find?roleId=ROLE_ADMIN&active=1"), "id"));
        assertEquals("emp2", ids(get("/user/find?nameFilter=Emma"), "id"));
    }

    @Test
    public void readUsersHodSubordinatesRolesAndEmployment() throws Exception {
        JSONObject emp1 = new JSONObject(get("/user/emp1"));
        assertEquals("Eric", emp1.getString("firstName"));
        // The stored password is never part of the user JSON.
        assertFalse(emp1.has("password"));
        expect(404, "Record not found", call("GET", "/user/nobody", null));
        assertEquals("emp2,emp1", ids(get("/user/findSubordinate/hod1"), "id"));
        // A user with no subordinates gives an empty array, not a 404.
        assertEquals("", ids(get("/user/findSubordinate/emp1"), "id"));
        assertEquals("hod1", ids(get("/user/findHod/emp1"), "id"));
        assertEquals("hod1", new JSONObject(get("/user/findHodByDepartment/D-001")).getString("id"));
        assertEquals("ROLE_ADMIN", ids(get("/user/roles/admin"), "id"));
        // Roles of an unknown user are a 404, unlike the empty list findSubordinate returns.
        expect(404, null, call("GET", "/user/roles/nobody", null));
        // The employment start date comes back as a date-time string with a zero time part.
        assertEquals("E002 D-001 ORG-001 2021-03-01 00:00:00",
                vals(get("/user/employment/emp1"), "employeeCode", "departmentId", "organizationId", "startDate"));
    }

    @Test
    public void addUpdateAndDeleteUsers() throws Exception {
        HttpResponse<String> r = call("POST", "/user/", "{'id':'t6u1','username':'other','firstName':'Tia','lastName':'Six','password':'pw1'}");
        // The DAO is read directly because the API never returns the stored password hash.
        UserDao userDao = (UserDao) AppUtil.getApplicationContext().getBean("userDao");
        expect(200, null, r);
        // The request asked for username "other", yet the reply carries the id as username.
        assertEquals("t6u1", new JSONObject(r.body()).getString("username"));
        assertFalse(r.body().contains("password"));
        // The stored password is the md5Base16 hash of the plain text, so add hashes before
        // saving.
        assertEquals(StringUtil.md5Base16("pw1"), userDao.getUser("t6u1").getPassword());
        // A new user gets ROLE_USER without asking for any role.
        assertEquals("ROLE_USER", ids(get("/user/roles/t6u1"), "id"));
        // Re-posting an existing id is a 405 "Invalid input", not an update.
        expect(405, "Invalid input", call("POST", "/user/", "{'id':'t6u1','username':'t6u1','password':'x'}"));
        // A missing password has its own 400 message, distinct from the 405 for a duplicate.
        expect(400, "A password is required", call("POST", "/user/", "{'id':'t6u2','username':'t6u2'}"));
        // the username follows the id
        expect(200, null, call("POST", "/user/", "{'id':'t6u2','username':'other','password':'pw2'}"));
        assertEquals("t6u2", new JSONObject(get("/user/t6u2")).getString("username"));
        // no username: the id is taken
        expect(200, null, call("POST", "/user/", "{'id':'t6u4','password':'pw4'}"));
        assertEquals("t6u4", new JSONObject(get("/user/t6u4")).getString("username"));

        // PUT finds the user by username; firstName was not sent yet stays "Tia", so fields left
        // out are kept on update.
        r = call("PUT", "/user/", "{'username':'t6u1','lastName':'Changed','password':'pw3'}");
        expect(200, null, r);
        assertEquals("Tia Changed", vals(r.body(), "firstName", "lastName"));
        assertFalse(r.body().contains("password"));
        // A new password on update is hashed the same way as on add.
        assertEquals(StringUtil.md5Base16("pw3"), userDao.getUser("t6u1").getPassword());
        // Updating a user leaves its roles as they were.
        assertEquals("ROLE_USER", ids(get("/user/roles/t6u1"), "id"));
        expect(404, "Record not found", call("PUT", "/user/", "{'username':'t6none','lastName':'x'}"));

        // no employment yet: updateEmployment leaves it so, and there is none to read
        expect(404, null, call("GET", "/user/employment/t6u1", null));
        // endDate is sent empty; the same body is reused below before and after a department
        // assignment.
        String emp = "{'id':'t6u1','employeeCode':'T1','role':'R','startDate':'2023-01-02','endDate':''}";
        expect(200, null, call("PUT", "/user/updateEmployment", emp));
        // An unknown user id in the body is a 404.
        expect(404, null, call("PUT", "/user/updateEmployment", emp.replace("t6u1", "t6none")));
        expect(200, null, call("POST", "/department/", "{'id':'t6d0','name':'T','organization':{'id':'ORG-001'}}"));
        // Assigning to a department gives the user an employment record, which the next
        // updateEmployment then changes.
        expect(200, null, call("POST", "/department/assignUser/t6d0/t6u1", null));
        expect(200, null, call("PUT", "/user/updateEmployment", emp));
        // The departmentId set by the assignment survives the update, and the date-only startDate
        // is stored with a midnight time.
        assertEquals("T1 t6d0 2023-01-02 00:00:00", vals(get("/user/employment/t6u1"), "employeeCode", "departmentId", "startDate"));
        // fields left out are taken as empty
        expect(200, null, call("PUT", "/user/updateEmployment", "{'id':'t6u1','employeeCode':'T2'}"));
        // After the partial update the employment still exists and carries the new code.
        JSONObject employment = new JSONObject(get("/user/employment/t6u1"));
        assertEquals("T2", employment.getString("employeeCode"));
        assertFalse(employment.has("startDate"));

        // The second delete of the same id below is a 404, so deleting is not silently repeated.
        expect(200, "Successful operation", call("DELETE", "/user/t6u1", null));
        expect(404, null, call("GET", "/user/t6u1", null));
        expect(404, null, call("DELETE", "/user/t6u1", null));
        expect(200, null, call("DELETE", "/user/t6u2", null));
        expect(200, null, call("DELETE", "/user/t6u4", null));
        // Cleanup only; the status is not checked.
        call("DELETE", "/department/t6d0", null);
    }

    @Test
    public void departmentsAndTheirUsers() throws Exception {
        String noOrg = "The organization is missing or unknown";
        HttpResponse<String> r = call("POST", "/department/", "{'id':'t6d1','name':'T6 Beta','organization':{'id':'ORG-001'}}");
        expect(200, null, r);
        // The reply embeds the organization as an object; vals reduces it to its id.
        assertEquals("ORG-001", vals(r.body(), "organization"));
        // The organization is given by name here, and the read below shows it resolved to ORG-001.
        call("POST", "/department/", "{'id':'t6d2','name':'T6 Alpha','organization':{'id':'Org One'}}");
        assertEquals("T6 Alpha ORG-001", vals(get("/department/t6d2"), "name", "organization"));
        // A missing organization and an unknown one both give the same 405 message.
        expect(405, noOrg, call("POST", "/department/", "{'id':'t6d3','name':'x'}"));
        expect(405, noOrg, call("POST", "/department/", "{'id':'t6d3','organization':{'id':'nope'}}"));
        // Without an id the department is a plain 405 "Invalid input", checked after the
        // organization.
        expect(405, "Invalid input", call("POST", "/department/", "{'name':'x','organization':{'id':'ORG-001'}}"));

        // Descending by name puts "T6 Beta" before "T6 Alpha".
        assertEquals("t6d1,t6d2", ids(get("/department/find?nameFilter=T6&organizationId=ORG-001&sort=name&sortDescending=true"), "id"));
        // Ascending by id gives t6d1, t6d2; offset 1 with pageSize 1 keeps only t6d2.
        assertEquals("t6d2", ids(get("/department/find?nameFilter=T6&sort=id&startOffset=1&pageSize=1"), "id"));

        r = call("PUT", "/department/", "{'id':'t6d1','description':'desc'}");
        // A PUT with only a description keeps the stored name and organization.
        assertEquals("T6 Beta desc ORG-001", vals(r.body(), "name", "description", "organization"));
        expect(404, null, call("PUT", "/department/", "{'id':'t6none','name':'x'}"));

        expect(200, null, call("POST", "/user/", "{'id':'t6u3','username':'t6u3','password':'p'}"));
        r = call("POST", "/department/assignUser/t6d1/t6u3", null);
        // The assignment reply is the employment, with organizationId filled from the department.
        assertEquals("t6u3 t6d1 ORG-001", vals(r.body(), "userId", "departmentId", "organizationId"));
        expect(200, null, call("POST", "/department/assignUser/t6d2/t6u3", null));
        assertEquals("t6u3", ids(get("/user/find?departmentId=t6d2"), "id"));
        // Assigning to t6d2 moved the user out of t6d1, so a user belongs to one department at a
        // time.
        assertEquals("", ids(get("/user/find?departmentId=t6d1"), "id"));
        // Unknown department and unknown user give different 404 messages.
        expect(404, "Department not found", call("POST", "/department/assignUser/t6none/t6u3", null));
        expect(404, "Record not found", call("POST", "/department/assignUser/t6d1/t6none", null));
        // Unassigning from a department the user is not in is a 404.
        expect(404, null, call("DELETE", "/department/unassignUser/t6d1/t6u3", null));
        // Upper-case T6D2 still matches t6d2, so this id lookup ignores case.
        expect(200, null, call("DELETE", "/department/unassignUser/T6D2/t6u3", null));
        // After unassigning, the employment has no departmentId at all.
        assertFalse(new JSONObject(get("/user/employment/t6u3")).has("departmentId"));

        expect(200, null, call("POST", "/department/assignUser/t6d1/t6u3", null));
        // Deleting a department that still has a user succeeds and clears that user's
        // departmentId, as checked below.
        expect(200, "Successful operation", call("DELETE", "/department/t6d1", null));
        expect(404, null, call("GET", "/department/t6d1", null));
        expect(404, null, call("DELETE", "/department/t6d1", null));
        assertFalse(new JSONObject(get("/user/employment/t6u3")).has("departmentId"));
        call("DELETE", "/user/t6u3", null);
        call("DELETE", "/department/t6d2", null);
    }

    @Test
    public void groupsAndTheirMembers() throws Exception {
        // Groups resolve an organization given by name, like departments.
        expect(200, null, call("POST", "/group/", "{'id':'t6g1','name':'T6 Two','organization':{'id':'Org One'}}"));
        // A group without an organization is accepted, unlike a department.
        expect(200, null, call("POST", "/group/", "{'id':'t6g2','name':'T6 One'}"));
        // Both a duplicate id and a missing id are refused with 405.
        expect(405, null, call("POST", "/group/", "{'id':'t6g1','name':'dup'}"));
        expect(405, null, call("POST", "/group/", "{'name':'no id'}"));
        assertEquals("T6 Two ORG-001", vals(get("/group/t6g1"), "name", "organization"));
        expect(404, null, call("GET", "/group/t6none", null));
        // Ascending by name: "T6 One" (t6g2) sorts before "T6 Two" (t6g1).
        assertEquals("t6g2,t6g1", ids(get("/group/find?nameFilter=T6&sort=name"), "id"));
        assertEquals("t6g2", ids(get("/group/find?nameFilter=T6&sort=name&sortDescending=true&startOffset=1&pageSize=1"), "id"));
        // t6g2 has no organization yet, so only t6g1 passes the organization filter.
        assertEquals("t6g1", ids(get("/group/find?nameFilter=T6&organizationId=ORG-001"), "id"));

        HttpResponse<String> r = call("PUT", "/group/", "{'id':'t6g2','description':'d','organization':{'id':'ORG-001'}}");
        // PUT can add an organization later while keeping the name.
        assertEquals("T6 One d ORG-001", vals(r.body(), "name", "description", "organization"));
        expect(404, null, call("PUT", "/group/", "{'id':'t6none','name':'x'}"));

        r = call("POST", "/group/assignUser/t6g1/emp2", null);
        expect(200, null, r);
        JSONObject user = new JSONObject(r.body());
        assertEquals("emp2", user.getString("username"));
        // The reply is the user with its groups, each group carrying a flat organizationId.
        assertEquals("t6g1", ids(user.getJSONArray("groups").toString(), "id"));
        assertEquals("ORG-001", ids(user.getJSONArray("groups").toString(), "organizationId"));
        // As with user reads, the password stays out of the reply.
        assertFalse(r.body().contains("password"));
        // An unknown group shares one message with the not-a-member case.
        expect(404, "Group not found, or the user is not in it", call("POST", "/group/assignUser/t6none/emp2", null));
        expect(404, "Record not found", call("POST", "/group/assignUser/t6g1/t6none", null));
        assertEquals("t6g1", ids(get("/group/findByUser/emp2?nameFilter=T6"), "id"));
        // inGroup=false lists the T6 groups the user is not in.
        assertEquals("t6g2", ids(get("/group/findByUser/emp2?nameFilter=T6&inGroup=false"), "id"));

        expect(200, null, call("DELETE", "/group/unassignUser/t6g1/emp2", null));
        // Unassigning twice: the second call is a 404.
        expect(404, null, call("DELETE", "/group/unassignUser/t6g1/emp2", null));
        assertEquals("", ids(get("/group/findByUser/emp2?nameFilter=T6"), "id"));

        expect(200, null, call("POST", "/group/assignUser/t6g2/emp2", null));
        // Deleting a group that still has a member succeeds and removes the membership, as the
        // empty list below shows.
        expect(200, "Successful operation", call("DELETE", "/group/t6g2", null));
        expect(404, null, call("DELETE", "/group/t6g2", null));
        assertEquals("", ids(get("/group/findByUser/emp2?nameFilter=T6"), "id"));
        call("DELETE", "/group/t6g1", null);
    }

    @Test
    public void writesRefusedWithCustomDirectoryManager() throws Exception {
        // The previous value is restored in the finally block so later tests see the original
        // setting.
        String old = System.getProperty("customDirectoryManager");
        System.setProperty("customDirectoryManager", "true");
        try {
            // left out of the operations: not routed
            expect(400, null, call("POST", "/user/", "{'id':'t6u9','username':'t6u9','password':'p'}"));
            // Reads stay routed while the property is set.
            assertEquals("G-001", new JSONObject(get("/group/G-001")).getString("id"));

            String t = " cannot be changed while a custom directory manager is in use";
            String u = "Users" + t, d = "Departments" + t, g = "Groups" + t;
            // The plug-ins are called directly rather than over HTTP, and with empty objects, so
            // the refusal is shown to come before any input handling.
            DirectoryUserAPI users = new DirectoryUserAPI();
            refused(u, users.addUser(new User()));
            refused(u, users.updateUser(new User()));
            refused(u, users.deleteUser("emp1"));
            DirectoryDepartmentAPI depts = new DirectoryDepartmentAPI();
            refused(d, depts.addDepartment(new Department()));
            refused(d, depts.updateDepartment(new Department()));
            refused(d, depts.deleteDepartment("D-001"));
            DirectoryGroupAPI groups = new DirectoryGroupAPI();
            refused(g, groups.addGroup(new Group()));
            refused(g, groups.updateGroup(new Group()));
            refused(g, groups.deleteGroup("G-001"));
        } finally {
            if (old == null) {
                System.clearProperty("customDirectoryManager");
            } else {
                System.setProperty("customDirectoryManager", old);
            }
        }
        // After the property is restored, t6u9 is still absent, so the refused POST created
        // nothing.
        expect(404, null, call("GET", "/user/t6u9", null));
    }

    /**
     * Checks the returned ApiResponse itself: status 400 and the exact message.
     */
    private static void refused(String message, ApiResponse r) {
        assertEquals(400, r.getStatus());
        assertEquals(message, r.getMessage());
    }
}
