/*
 * Integration tests of the two DAOs taken from the plug-in's Spring context. Each test saves three
 * rows built from compact colon-separated strings, then checks get, filtered find and count,
 * paging, update and delete. The where clauses call the entity e, and find takes the clause, its
 * arguments, the sort field, a descending flag, the start row and the row count, as the expected
 * orders show.
 */
package org.prinevik.api.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.prinevik.api.model.ApiCredential;
import org.prinevik.api.model.ApiLog;
import org.prinevik.api.service.ApiAppContext;
import org.prinevik.host.TestHost;

public class ApiDaoTest {
    /**
     * host() is called before every lookup, ahead of ApiAppContext.getInstance, whose constructor
     * takes AppUtil's application context as the parent.
     */
    private static Object bean(String name) {
        TestHost.host();
        return ApiAppContext.getInstance().getAppContext().getBean(name);
    }

    /**
     * Serves both entity types: any row that is not an ApiLog is cast to ApiCredential.
     */
    private static List<String> ids(Collection<?> rows) {
        List<String> ids = new ArrayList<>();
        for (Object r : rows) {
            ids.add(r instanceof ApiLog ? ((ApiLog) r).getId() : ((ApiCredential) r).getId());
        }
        return ids;
    }

    @Test
    public void credentialDao() {
        ApiCredentialDao dao = (ApiCredentialDao) bean("apiCredentialDao");
        for (String k : new String[] {"dk1:API-q1:simple", "dk2:API-q1:token", "dk3:API-q2:simple"}) {
            // Splits into id, apiId and type, e.g. "dk2:API-q1:token" saves id dk2 with apiId
            // API-q1 and type token.
            String[] f = k.split(":");
            ApiCredential c = new ApiCredential();
            c.setId(f[0]);
            c.setApiId(f[1]);
            c.setType(f[2]);
            dao.save(c);
        }
        assertEquals("token", dao.get("dk2").getType());
        // Descending by id, so within API-q1 dk2 comes before dk1; dk3 is excluded by its apiId.
        assertEquals(List.of("dk2", "dk1"), ids(dao.findByApiId("API-q1", null, null, "id", true, null, null)));
        // The extra where clause narrows the apiId filter further.
        assertEquals(List.of("dk2"), ids(dao.findByApiId("API-q1", "where e.type = ?", new Object[] {"token"}, null, null, null, null)));
        assertEquals(1L, (long) dao.countByApiId("API-q1", "where e.type = ?", new Object[] {"simple"}));
        assertEquals(2L, (long) dao.countByApiId("API-q1", null, null));
        // Ascending by id over dk1, dk2, dk3, starting at row 1 and taking one row, gives dk2.
        assertEquals(List.of("dk2"), ids(dao.find("where e.apiId like ?", new Object[] {"API-q%"}, "id", false, 1, 1)));
        assertEquals(3L, (long) dao.count("where e.apiId like ?", new Object[] {"API-q%"}));

        ApiCredential c = dao.get("dk3");
        c.setType("basic");
        // Saving a fetched credential under its existing id updates it rather than adding a row.
        dao.save(c);
        assertEquals("basic", dao.get("dk3").getType());
        dao.delete("dk3");
        // Deleting an unknown id must not throw.
        dao.delete("no-such-key");
        assertNull(dao.get("dk3"));
        // Two of the three rows remain once dk3 is removed.
        assertEquals(2L, (long) dao.count("where e.apiId like ?", new Object[] {"API-q%"}));
    }

    @Test
    public void logDao() {
        ApiLogDao dao = (ApiLogDao) bean("apiLogDao");
        for (String k : new String[] {"dl1:lk1:200", "dl2:lk1:400", "dl3:lk2:200"}) {
            // Splits into id, apiKey and status, e.g. "dl2:lk1:400" saves id dl2 with key lk1 and
            // status 400.
            String[] f = k.split(":");
            ApiLog l = new ApiLog();
            l.setId(f[0]);
            l.setApiKey(f[1]);
            l.setStatus(Integer.parseInt(f[2]));
            dao.save(l);
        }
        assertEquals("lk2", dao.get("dl3").getApiKey());
        assertEquals(List.of("dl2"), ids(dao.findByApiKey("lk1", "where e.status = ?", new Object[] {400}, null, null, null, null)));
        // Descending by status: 400 (dl2) comes before 200 (dl1).
        assertEquals(List.of("dl2", "dl1"), ids(dao.findByApiKey("lk1", null, null, "status", true, null, null)));
        assertEquals(1L, (long) dao.countByApiKey("lk1", "where e.status = ?", new Object[] {200}));
        // Descending by id, first row only, gives dl3.
        assertEquals(List.of("dl3"), ids(dao.find("where e.apiKey like ?", new Object[] {"lk%"}, "id", true, 0, 1)));
        assertEquals(3L, (long) dao.count("where e.apiKey like ?", new Object[] {"lk%"}));

        // Removes every log of lk1 at once, leaving only dl3 under the lk prefix.
        dao.deleteByApiKey("lk1");
        assertEquals(0L, (long) dao.countByApiKey("lk1", null, null));
        assertEquals(List.of("dl3"), ids(dao.find("where e.apiKey like ?", new Object[] {"lk%"}, null, null, null, null)));
    }
}
