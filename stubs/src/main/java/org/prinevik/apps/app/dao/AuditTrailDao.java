// Stand-in for the host platform: the audit trail.
package org.prinevik.apps.app.dao;

import java.util.List;

import org.prinevik.apps.app.model.AuditTrail;
import org.prinevik.commons.spring.model.AbstractSpringDao;

public class AuditTrailDao extends AbstractSpringDao {

    /** condition is empty or "where ..." on alias e, its ? bound to params in order. */
    public List<AuditTrail> getAuditTrails(String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows) {
        return (List<AuditTrail>) find("AuditTrail", condition, params, sort, desc, start, rows);
    }

    public void addAuditTrail(AuditTrail auditTrail) {
        save("AuditTrail", auditTrail);
    }
}
