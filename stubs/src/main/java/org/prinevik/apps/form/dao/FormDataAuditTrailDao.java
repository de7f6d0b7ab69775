// Stand-in for the host platform: the audit trail of form data changes.
package org.prinevik.apps.form.dao;

import java.util.List;

import org.prinevik.apps.form.model.FormDataAuditTrail;
import org.prinevik.commons.spring.model.AbstractSpringDao;

public class FormDataAuditTrailDao extends AbstractSpringDao {

    /** condition is empty or "where ..." on alias e, its ? bound to params in order. */
    public List<FormDataAuditTrail> getAuditTrails(String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows) {
        return (List<FormDataAuditTrail>) find("FormDataAuditTrail", condition, params, sort, desc, start, rows);
    }
}
