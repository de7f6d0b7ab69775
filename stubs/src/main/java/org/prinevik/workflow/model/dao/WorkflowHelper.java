// Stand-in for the host platform: writes the host's audit trail.
package org.prinevik.workflow.model.dao;

import java.util.Date;
import java.util.UUID;

import org.prinevik.apps.app.dao.AuditTrailDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.AuditTrail;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.workflow.model.service.WorkflowUserManager;

public class WorkflowHelper {

    public void addAuditTrail(String clazz, String method, String message) {
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        AuditTrail trail = new AuditTrail();
        trail.setId(UUID.randomUUID().toString());
        trail.setUsername(wum.getCurrentUsername());
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        if (appDef != null) {
            trail.setAppId(appDef.getAppId());
            trail.setAppVersion(appDef.getAppVersion() != null ? appDef.getAppVersion().toString() : null);
        }
        // stamped to the second, as the audit trail answers show it and the date filters take it
        trail.setTimestamp(new Date(System.currentTimeMillis() / 1000 * 1000));
        trail.setClazz(clazz);
        trail.setMethod(method);
        trail.setMessage(message);
        ((AuditTrailDao) AppUtil.getApplicationContext().getBean("auditTrailDao")).addAuditTrail(trail);
    }
}
