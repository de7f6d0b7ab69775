/*
 * Serves audit trail records through a read-only REST listing. listAuditTrails turns an optional
 * free-text search and an optional date range into a where clause with positional placeholders,
 * gathers the matching arguments in the same order, and passes both with the sort and paging
 * options to the auditTrailDao bean. getFields names the properties written for each record;
 * getDefinitions uses the same list to publish the "AuditTrail" shape that the listing's response
 * annotation refers to. The other overrides supply the plugin's name, tag, icon and localized text
 * from the messages/apiPlugin bundle.
 */
package org.prinevik.api.lib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.prinevik.api.annotations.Operation;
import org.prinevik.api.annotations.Param;
import org.prinevik.api.annotations.Response;
import org.prinevik.api.annotations.Responses;
import org.prinevik.api.model.ApiDefinition;
import org.prinevik.api.model.ApiPluginAbstract;
import org.prinevik.api.model.ApiResponse;
import org.prinevik.apps.app.dao.AuditTrailDao;
import org.prinevik.apps.app.model.AuditTrail;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;

public class AuditTrailAPI extends ApiPluginAbstract {

    @Override
    public String getName() {
        return "AuditTrailAPI";
    }

    @Override
    public String getVersion() {
        return Activator.getVersion();
    }

    @Override
    public String getDescription() {
        // Message keys are built from getName(), so "AuditTrailAPI.desc", ".label" and ".tagDesc"
        // must exist in the bundle named by getResourceBundlePath.
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), getResourceBundlePath());
    }
    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), getResourceBundlePath());
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return "";
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-shoe-prints\"></i>";
    }

    @Override
    public String getTag() {
        return "auditTrails";
    }

    @Override
    public String getTagDesc() {
        return AppPluginUtil.getMessage(getName() + ".tagDesc", getClassName(), getResourceBundlePath());
    }

    @Operation(path = "/", type = Operation.MethodType.GET, summary = "@@AuditTrailAPI.listAuditTrails.summary@@", description = "@@AuditTrailAPI.listAuditTrails.desc@@")
    @Responses(value = {
        @Response(
            responseCode = 200, 
            description = "@@FormAPI.resp.200@@", 
            definition = "AuditTrail",
            array = true
        )
    })
    public ApiResponse listAuditTrails(
        @Param(value = "search", required = false, description = "@@AuditTrailAPI.listAuditTrails.search.desc@@") String search,
        @Param(value = "dateFrom", required = false, description = "@@AuditTrailAPI.listAuditTrails.dateFrom.desc@@") Date from,
        @Param(value = "dateTo", required = false, description = "@@AuditTrailAPI.listAuditTrails.dateTo.desc@@") Date to,
        @Param(value = "sort", required = false, description = "@@AuditTrailAPI.listAuditTrails.sort.desc@@") String sort,
        @Param(value = "sortDescending", required = false, description = "@@AuditTrailAPI.listAuditTrails.sortDescending.desc@@") Boolean desc,
        @Param(value = "startOffset", required = false, description = "@@AuditTrailAPI.listAuditTrails.startOffset.desc@@") Integer startOffset,
        @Param(value = "pageSize", required = false, description = "@@AuditTrailAPI.listAuditTrails.pageSize.desc@@") Integer pageSize
    ) {
        
        // The condition starts empty and gets its "where" prefix only at the end, so with no
        // filters the DAO receives an empty string and no arguments.
        String condition = "";
        Collection<Object> args = new ArrayList<Object>();

        // The term is wrapped as %term% and added four times, once for each ? in the or-group,
        // because placeholders are filled by position; e.g. search "adm" puts four "%adm%" values
        // ahead of any date argument.
        if (search != null && !search.isEmpty()) {
            condition = "(e.username like ? or e.clazz like ? or e.method like ? or e.message like ?)";
            args.add("%" + search + "%");
            args.add("%" + search + "%");
            args.add("%" + search + "%");
            args.add("%" + search + "%");
        }
        
        // Each date clause adds " and " only when something is already in condition, so any mix of
        // filters joins correctly; with only dateTo set the result is "where e.timestamp <= ?".
        if (from != null) {
            if (!condition.isEmpty()) {
                condition += " and ";
            }
            condition += "e.timestamp >= ?";
            args.add(from);
        }
        
        if (to != null) {
            if (!condition.isEmpty()) {
                condition += " and ";
            }
            condition += "e.timestamp <= ?";
            args.add(to);
        }

        if (!condition.isEmpty()) {
            condition = "where " + condition;
        }

        AuditTrailDao auditTrailDao = (AuditTrailDao) AppUtil.getApplicationContext().getBean("auditTrailDao");
        // The order of args must match the order of ? in condition: search terms, then from, then
        // to. Null sort, desc, startOffset and pageSize values are passed on unchanged.
        List<AuditTrail> auditTrailList = auditTrailDao.getAuditTrails(condition, args.toArray(), sort, desc, startOffset, pageSize);
        return new ApiResponse(HttpServletResponse.SC_OK, auditTrailList, getFields());
    }

    /**
     * Shared by the response and by getDefinitions, so the documented AuditTrail shape and the
     * returned records list the same properties.
     */
    protected String[] getFields() {
        return new String[] {
            "id", "username", "appId", "appVersion", "timestamp", "clazz", "method", "message"
        };
    } 

    @Override
    public Map<String, ApiDefinition> getDefinitions() {
        Map<String, ApiDefinition> defs = new HashMap<String, ApiDefinition>();
        // The key must match definition = "AuditTrail" in the listing's @Response annotation.
        defs.put("AuditTrail", new ApiDefinition(new AuditTrail(), getFields()));
        return defs;
    }

    @Override
    public String getResourceBundlePath() {
        return "messages/apiPlugin";
    }
}
