/*
 * Serves one read-only, paged and filterable listing of form data audit trail records.
 * listFormDataAuditTrail turns optional search text and date bounds into a condition string with
 * positional placeholders, plus an argument list in the same order. It passes both, together with
 * the sort and paging values, to the audit trail DAO taken from the application context.
 * getDefinitions registers the FormDataAuditTrail schema named by the endpoint's response
 * annotation. The other methods supply plugin metadata from the shared message bundle.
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
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.dao.FormDataAuditTrailDao;
import org.prinevik.apps.form.model.FormDataAuditTrail;

public class FormAuditTrailAPI extends ApiPluginAbstract {

    public String getName() {
        return "FormAuditTrailAPI";
    }

    public String getVersion() {
        return Activator.getVersion();
    }

    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), getResourceBundlePath());
    }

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

    public String getIcon() {
        return "<i class=\"fas fa-shoe-prints\"></i>";
    }
    
    @Override
    public String getTag() {
        return "formAuditTrails";
    }
    
    @Override
    public String getTagDesc() {
        return AppPluginUtil.getMessage(getName() + ".tagDesc", getClassName(), getResourceBundlePath());
    }
    
    @Operation(
        path = "/", 
        type = Operation.MethodType.GET,
        summary = "@@FormAuditTrailAPI.listFormDataAuditTrail.summary@@",
        description = "@@FormAuditTrailAPI.listFormDataAuditTrail.desc@@"
    )           
    @Responses(
        @Response(responseCode = 200, array = true, description = "@@FormAPI.resp.200@@", definition = "FormDataAuditTrail")
    )
    public ApiResponse listFormDataAuditTrail(
            @Param(value = "search", required = false, description = "@@FormAuditTrailAPI.listFormDataAuditTrail.search.desc@@") String search, 
            @Param(value = "dateFrom", required = false, description = "@@FormAuditTrailAPI.listFormDataAuditTrail.dateForm.desc@@") Date from, 
            @Param(value = "dateTo", required = false, description = "@@FormAuditTrailAPI.listFormDataAuditTrail.dateTo.desc@@") Date to, 
            @Param(value = "sort", required = false, description = "@@FormAuditTrailAPI.listFormDataAuditTrail.sort.desc@@") String sort, 
            @Param(value = "sortDescending", required = false, description = "@@FormAuditTrailAPI.listFormDataAuditTrail.sortDescending.desc@@") Boolean desc, 
            @Param(value = "startOffset", required = false, description = "@@FormAuditTrailAPI.listFormDataAuditTrail.startOffset.desc@@") Integer startOffset, 
            @Param(value = "pageSize", required = false, description = "@@FormAuditTrailAPI.listFormDataAuditTrail.pageSize.desc@@") Integer pageSize)
    {
        // The condition starts empty. Each filter appends its clause and pushes its values onto
        // args in the same order as its placeholders, since binding is by position.
        String condition = "";
        Collection<Object> args = new ArrayList<Object>();
        
        if (search != null && !search.isEmpty()) {
            // One search term is matched against five columns, so the same wrapped pattern is
            // added five times, once per placeholder. For example, "abc" becomes "%abc%" for each
            // of them.
            condition = "(e.formId like ? or e.tableName like ? or e.username like ? or e.action like ? or e.data like ?)";
            args.add("%" + search + "%");
            args.add("%" + search + "%");
            args.add("%" + search + "%");
            args.add("%" + search + "%");
            args.add("%" + search + "%");
        }
        if (from != null) {
            // " and " is inserted only when an earlier clause exists, so a lone date filter has no
            // leading connector.
            if (!condition.isEmpty()) {
                condition += " and ";
            }
            condition += "e.datetime >= ?";
            args.add(from);
        }
        if (to != null) {
            if (!condition.isEmpty()) {
                condition += " and ";
            }
            condition += "e.datetime <= ?";
            args.add(to);
        }
        
        // "where" is prefixed only when some filter was applied. With no filters the DAO receives
        // an empty string. For example, search "abc" plus dateTo gives "where (e.formId like ? ...
        // or e.data like ?) and e.datetime <= ?", with five "%abc%" values followed by the date.
        if (!condition.isEmpty()) {
            condition = "where " + condition;
        }
        
        FormDataAuditTrailDao auditTrailDao = (FormDataAuditTrailDao) AppUtil.getApplicationContext().getBean("formDataAuditTrailDao");
        // The sort, direction, offset and page size pass through unchanged and may all be null.
        List<FormDataAuditTrail> auditTrailList = auditTrailDao.getAuditTrails(condition, args.toArray(), sort, desc, startOffset, pageSize);
        
        // Unlike the user API, no field list is given, so the records are returned with whatever
        // fields ApiResponse outputs by default.
        return new ApiResponse(HttpServletResponse.SC_OK, auditTrailList);
    }    
 
    @Override
    public Map<String, ApiDefinition> getDefinitions() {
        Map<String, ApiDefinition> defs = new HashMap<String, ApiDefinition>();
        // The definition is built from the model object alone, with no explicit field list.
        defs.put("FormDataAuditTrail", new ApiDefinition(new FormDataAuditTrail()));
        return defs;
    }    

    @Override
    public String getResourceBundlePath() {
        return "messages/apiPlugin";
    }
 
}
