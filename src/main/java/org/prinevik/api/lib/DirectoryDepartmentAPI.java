/*
 * Offers REST operations to create, update, find, read and delete departments, and to move a
 * user's employment into or out of a department. Writes to departments go through the
 * departmentDao bean and reads through the directoryManager bean; create, update and delete return
 * 400 before touching any data when DirectoryUtil reports a custom directory manager, and
 * getOperationOptions then drops the "post:/", "put:/" and "delete:/{id}" entries. Organization
 * references in request bodies and results are resolved by getOrganization, which accepts an id or
 * a name and prefers the id match. getFields and getEmploymentFields decide which properties are
 * written out and also back the two schema definitions.
 */
package org.prinevik.api.lib;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.servlet.http.HttpServletResponse;

import org.prinevik.api.annotations.Operation;
import org.prinevik.api.annotations.Param;
import org.prinevik.api.annotations.Response;
import org.prinevik.api.annotations.Responses;
import org.prinevik.api.model.ApiDefinition;
import org.prinevik.api.model.ApiPluginAbstract;
import org.prinevik.api.model.ApiResponse;
import org.prinevik.api.service.ApiService;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.directory.dao.DepartmentDao;
import org.prinevik.directory.dao.EmploymentDao;
import org.prinevik.directory.dao.OrganizationDao;
import org.prinevik.directory.model.Department;
import org.prinevik.directory.model.Employment;
import org.prinevik.directory.model.Organization;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.DirectoryUtil;
import org.prinevik.directory.model.service.ExtDirectoryManager;

/**
 * Every operation returns an ApiResponse holding either a status code with a localized message or
 * an entity limited to one of the field lists below.
 */
public class DirectoryDepartmentAPI extends ApiPluginAbstract {
    @Override
    public String getName() {
        return "DirectoryDepartmentAPI";
    }

    @Override
    public String getVersion() {
        return Activator.getVersion();
    }

    @Override
    public String getDescription() {
        // Message keys are built from getName(), so keys beginning "DirectoryDepartmentAPI." must
        // exist in the bundle named by getResourceBundlePath.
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
        return "<i class=\"fas fa-users\"></i>";
    }

    @Override
    public String getTag() {
        return "department";
    }

    @Override
    public String getTagDesc() {
        return AppPluginUtil.getMessage(getName() + ".tagDesc", getClassName(), getResourceBundlePath());
    }

    @Operation(path = "/", summary = "@@DirectoryDepartmentAPI.addDepartment.summary@@", description = "@@DirectoryDepartmentAPI.addDepartment.desc@@")
    @Responses(value = {
        @Response(
            responseCode = 200, 
            description = "@@FormAPI.resp.200@@", 
            definition = "Department"
        ),
        @Response(
            responseCode = 400, 
            description = "@@api.error.400@@", 
            definition = "ApiResponse"
        ),
        @Response(
            responseCode = 405, 
            description = "@@FormAPI.resp.405@@", 
            definition = "ApiResponse"
        )
    })
    public ApiResponse addDepartment(
        @Param(
            value = "body", 
            description = "@@DirectoryDepartmentAPI.addDepartment.body.desc@@", 
            definition = "Department"
            ) 
        Department body
    ) {
        // Ensure non-custom Directory Manager in use
        if (DirectoryUtil.isCustomDirectoryManager()) {
            // Returning here, before the DAO is fetched, means nothing is written while a custom
            // directory manager is configured.
            return new ApiResponse(HttpServletResponse.SC_BAD_REQUEST, AppPluginUtil.getMessage("DirectoryDepartmentAPI.error.400.isCustomDM", getClassName(), getResourceBundlePath()));
        }
        
        DepartmentDao dao = (DepartmentDao) AppUtil.getApplicationContext().getBean("departmentDao");
        
        // Check that object is valid
        if (body.getId() == null || body.getId().isEmpty()) {
            // The department must arrive with its own id; none is generated here, and a missing or
            // empty one is answered with 405 rather than 400.
            return new ApiResponse(HttpServletResponse.SC_METHOD_NOT_ALLOWED, AppPluginUtil.getMessage("FormAPI.resp.405", getClassName(), getResourceBundlePath()));
        }
        

        // Check that organization inputted exists
        if (body.getOrganization() != null) {
            String organizationId = body.getOrganization().getId();
            if (organizationId != null && !organizationId.isEmpty() && getOrganization(organizationId) != null) {
                // The body's organization is swapped for the stored record, so the DAO saves a
                // reference to an existing organization; because getOrganization also searches by
                // name, an id field holding an organization's name resolves too.
                body.setOrganization(getOrganization(organizationId));
                
                // A false result from addDepartment gives the generic 405 message and the body is
                // not echoed.
                if (!dao.addDepartment(body)) {
                    return new ApiResponse(HttpServletResponse.SC_METHOD_NOT_ALLOWED, AppPluginUtil.getMessage("FormAPI.resp.405", getClassName(), getResourceBundlePath()));
                }
            } else {
                // A missing organization object and an id that matches no organization by id or
                // name both end in the same noOrg 405, so each department created here points at a
                // stored organization.
                return new ApiResponse(HttpServletResponse.SC_METHOD_NOT_ALLOWED, AppPluginUtil.getMessage("DirectoryDepartmentAPI.error.405.noOrg", getClassName(), getResourceBundlePath()));
            }
        } else {
            return new ApiResponse(HttpServletResponse.SC_METHOD_NOT_ALLOWED, AppPluginUtil.getMessage("DirectoryDepartmentAPI.error.405.noOrg", getClassName(), getResourceBundlePath()));
        }

        // On success the body itself, now carrying the stored organization, is returned, limited
        // to getFields.
        return new ApiResponse(HttpServletResponse.SC_OK, body, getFields());
    }

    @Operation(path = "/", type = Operation.MethodType.PUT, summary = "@@DirectoryDepartmentAPI.updateDepartment.summary@@", description = "@@DirectoryDepartmentAPI.updateDepartment.desc@@")
    @Responses(value = {
        @Response(
            responseCode = 200, 
            description = "@@FormAPI.resp.200@@", 
            definition = "Department"
        ),
        @Response(
            responseCode = 400, 
            description = "@@api.error.400@@", 
            definition = "ApiResponse"
        ),
        @Response(
            responseCode = 404, 
            description = "@@FormAPI.resp.404@@", 
            definition = "ApiResponse"
        ),
        @Response(
            responseCode = 405, 
            description = "@@FormAPI.resp.405@@", 
            definition = "ApiResponse"
        )
    })
    public ApiResponse updateDepartment(
        @Param(
            value = "body", 
            description = "@@DirectoryDepartmentAPI.updateDepartment.body.desc@@", 
            definition = "Department"
            ) 
        Department body
    ) {
        // Ensure non-custom Directory Manager in use
        if (DirectoryUtil.isCustomDirectoryManager()) {
            return new ApiResponse(HttpServletResponse.SC_BAD_REQUEST, AppPluginUtil.getMessage("DirectoryDepartmentAPI.error.400.isCustomDM", getClassName(), getResourceBundlePath()));
        }
        
        DepartmentDao dao = (DepartmentDao) AppUtil.getApplicationContext().getBean("departmentDao");
        // The existing record is looked up by the body's id; an unknown id ends in 404 with
        // nothing written.
        Department dept = dao.getDepartment(body.getId());

        if (dept != null) {
            // Replace the inputted organization with the stored one when it exists
            if (body.getOrganization() != null) {
                String organizationId = body.getOrganization().getId();
                // Unlike addDepartment, an organization that cannot be resolved is not rejected
                // here; body keeps the organization it was sent with and is merged as is.
                if (organizationId != null && !organizationId.isEmpty() && getOrganization(organizationId) != null) {
                    body.setOrganization(getOrganization(organizationId));
                }
            }
            
            // The stored dept, not body, is the object passed to updateDepartment and returned, so
            // values from body reach the database only through what mergeObject does to dept.
            ApiService.mergeObject(dept, body);
            
            if (dao.updateDepartment(dept)) {
                return new ApiResponse(HttpServletResponse.SC_OK, dept, getFields());
            } else {
                // A false result from updateDepartment is reported as 405 rather than 404, since
                // the department was found.
                return new ApiResponse(HttpServletResponse.SC_METHOD_NOT_ALLOWED, AppPluginUtil.getMessage("FormAPI.resp.405", getClassName(), getResourceBundlePath()));
            }

        } else {
            return new ApiResponse(HttpServletResponse.SC_NOT_FOUND, AppPluginUtil.getMessage("FormAPI.resp.404", getClassName(), getResourceBundlePath()));
        }
    }

    @Operation(path = "/find", type = Operation.MethodType.GET, summary = "@@DirectoryDepartmentAPI.findDepartment.summary@@", description = "@@DirectoryDepartmentAPI.findDepartment.desc@@")
    @Responses(value = {
        @Response(
            responseCode = 200, 
            description = "@@FormAPI.resp.200@@",
            definition = "Department",
            array = true
        )
    })
    public ApiResponse findDepartment(
        @Param(value = "nameFilter", required = false, description = "@@DirectoryDepartmentAPI.findDepartment.nameFilter.desc@@") String nameFilter,
        @Param(value = "organizationId", required = false, description = "@@DirectoryDepartmentAPI.findDepartment.organizationId.desc@@") String orgId,
        @Param(value = "sort", required = false, description = "@@DirectoryDepartmentAPI.findDepartment.sort.desc@@") String sort,
        @Param(value = "sortDescending", required = false, description = "@@DirectoryDepartmentAPI.findDepartment.sortDescending.desc@@") Boolean desc,
        @Param(value = "startOffset", required = false, description = "@@DirectoryDepartmentAPI.findDepartment.startOffset.desc@@") Integer startOffset,
        @Param(value = "pageSize", required = false, description = "@@DirectoryDepartmentAPI.findDepartment.pageSize.desc@@") Integer pageSize
    ) {
        // Reads use the directoryManager bean and have no custom directory manager check, so find
        // and get stay available when the write operations are refused.
        ExtDirectoryManager dm = (ExtDirectoryManager)AppUtil.getApplicationContext().getBean("directoryManager");
        // All filters and paging values are passed through as given, including nulls.
        Collection<Department> depts = dm.getDepartmentsByOrganizationId(nameFilter, orgId, sort, desc, startOffset, pageSize);

        // Each result's organization is replaced with the record getOrganization finds, so the
        // written Organization fields come from organizationDao; a department whose organization
        // id resolves to nothing keeps its original object.
        for (Department dept : depts) {
            if (dept.getOrganization() != null) {
                String organizationId = dept.getOrganization().getId();
                if (organizationId != null && !organizationId.isEmpty() && getOrganization(organizationId) != null) {
                    dept.setOrganization(getOrganization(organizationId));
                }
            }
        }

        return new ApiResponse(HttpServletResponse.SC_OK, depts, getFields());
    }

    @Operation(path = "/{id}", type = Operation.MethodType.GET, summary = "@@DirectoryDepartmentAPI.getDepartment.summary@@", description = "@@DirectoryDepartmentAPI.getDepartment.desc@@")
    @Responses(value = {
        @Response(
            responseCode = 200, 
            description = "@@FormAPI.resp.200@@", 
            definition = "Department"
        ),
        @Response(
            responseCode = 404, 
            description = "@@FormAPI.resp.404@@", 
            definition = "ApiResponse"
        )
    })
    public ApiResponse getDepartment(
        @Param(
            value = "id", 
            description = "@@DirectoryDepartmentAPI.getDepartment.id.desc@@"
            ) 
        String id
    ) {
        ExtDirectoryManager dm = (ExtDirectoryManager)AppUtil.getApplicationContext().getBean("directoryManager");
        // The id is passed as given; a null result is the only path to 404.
        Department dept = dm.getDepartmentById(id);

        // Check if not null
        if (dept != null) {
            // Same organization replacement as in findDepartment, applied to the single result.
            if (dept.getOrganization() != null) {
                String organizationId = dept.getOrganization().getId();
                if (organizationId != null && !organizationId.isEmpty() && getOrganization(organizationId) != null) {
                    dept.setOrganization(getOrganization(organizationId));
                }
            }
            return new ApiResponse(HttpServletResponse.SC_OK, dept, getFields());
        } else {
            return new ApiResponse(HttpServletResponse.SC_NOT_FOUND, AppPluginUtil.getMessage("FormAPI.resp.404", getClassName(), getResourceBundlePath()));
        }
    }

    @Operation(path = "/{id}", type = Operation.MethodType.DELETE, summary = "@@DirectoryDepartmentAPI.deleteDepartment.summary@@", description = "@@DirectoryDepartmentAPI.deleteDepartment.desc@@")
    @Responses(value = {
        @Response(
            responseCode = 200, 
            description = "@@FormAPI.resp.200@@", 
            definition = "ApiResponse"
        ),
        @Response(
            responseCode = 400, 
            description = "@@api.error.400@@", 
            definition = "ApiResponse"
        ),
        @Response(
            responseCode = 404, 
            description = "@@FormAPI.resp.404@@", 
            definition = "ApiResponse"
        )
    })
    public ApiResponse deleteDepartment(
        @Param(
            value = "id", 
            description = "@@DirectoryDepartmentAPI.deleteDepartment.id.desc@@"
            ) 
        String id
    ) {
        // Ensure non-custom Directory Manager in use
        if (DirectoryUtil.isCustomDirectoryManager()) {
            return new ApiResponse(HttpServletResponse.SC_BAD_REQUEST, AppPluginUtil.getMessage("DirectoryDepartmentAPI.error.400.isCustomDM", getClassName(), getResourceBundlePath()));
        }
        
        DepartmentDao dao = (DepartmentDao) AppUtil.getApplicationContext().getBean("departmentDao");

        // A false result from deleteDepartment is always reported as 404.
        if (dao.deleteDepartment(id)) {
            return new ApiResponse(HttpServletResponse.SC_OK, AppPluginUtil.getMessage("FormAPI.resp.200", getClassName(), getResourceBundlePath()));
        } else {
            return new ApiResponse(HttpServletResponse.SC_NOT_FOUND, AppPluginUtil.getMessage("FormAPI.resp.404", getClassName(), getResourceBundlePath()));
        }
    }

    @Operation(path = "/assignUser/{department}/{username}", type = Operation.MethodType.POST, summary = "@@DirectoryDepartmentAPI.assignUser.summary@@", description = "@@DirectoryDepartmentAPI.assignUser.desc@@")
    @Responses(value = {
        @Response(
            responseCode = 200, 
            description = "@@FormAPI.resp.200@@", 
            definition = "DepartmentEmployment"
        ),
        @Response(
            responseCode = 404, 
            description = "@@FormAPI.resp.404@@", 
            definition = "ApiResponse"
        )
    })
    public ApiResponse assignUser(
        @Param(
            value = "department", 
            description = "@@DirectoryDepartmentAPI.assignUser.department.desc@@"
            ) 
        String department,
        @Param(
            value = "username", 
            description = "@@DirectoryDepartmentAPI.assignUser.username.desc@@"
            ) 
        String username    
    ) {
        ExtDirectoryManager dm = (ExtDirectoryManager)AppUtil.getApplicationContext().getBean("directoryManager");
        EmploymentDao employmentDao = (EmploymentDao)AppUtil.getApplicationContext().getBean("employmentDao");
        // The user is looked up first, so an unknown username returns 404 before the department is
        // checked.
        User user = dm.getUserByUsername(username);
        Employment employment = null;

        if (user != null) {
            // Only the first employment from the collection's iterator is changed; a user with no
            // employments gets a new Employment linked by both user id and user object.
            if (user.getEmployments() != null && !user.getEmployments().isEmpty()) {
                employment = user.getEmployments().iterator().next();
            } else {
                employment = new Employment();
                employment.setUserId(user.getId());
                employment.setUser(user);
            }
        } else {
            return new ApiResponse(HttpServletResponse.SC_NOT_FOUND, AppPluginUtil.getMessage("FormAPI.resp.404", getClassName(), getResourceBundlePath()));
        }

        // An unknown department returns the noDept 404 and nothing is saved, even though an
        // employment object has already been prepared.
        Department dept = dm.getDepartmentById(department);

        if (dept != null) {
            employment.setDepartmentId(department);
            // The employment's organization follows the department's organization; a department
            // without one sets organizationId to null.
            employment.setOrganizationId(dept.getOrganization() != null ? dept.getOrganization().getId() : null);
        } else {
            return new ApiResponse(HttpServletResponse.SC_NOT_FOUND, AppPluginUtil.getMessage("DirectoryDepartmentAPI.error.404.noDept", getClassName(), getResourceBundlePath()));
        }

        // The id decides insert or update: e.g. a user with no prior employment reaches
        // addEmployment with the new object, while a user with an existing employment reaches
        // updateEmployment.
        if (employment.getId() == null) {
            employmentDao.addEmployment(employment);
        } else {
            employmentDao.updateEmployment(employment);
        }

        // The employment is returned limited to getEmploymentFields, matching the
        // "DepartmentEmployment" definition.
        return new ApiResponse(HttpServletResponse.SC_OK, employment, getEmploymentFields());
    }

    @Operation(path = "/unassignUser/{department}/{username}", type = Operation.MethodType.DELETE, summary = "@@DirectoryDepartmentAPI.unassignUser.summary@@", description = "@@DirectoryDepartmentAPI.unassignUser.desc@@")
    @Responses(value = {
        @Response(
            responseCode = 200, 
            description = "@@FormAPI.resp.200@@", 
            definition = "ApiResponse"
        ),
        @Response(
            responseCode = 404, 
            description = "@@FormAPI.resp.404@@", 
            definition = "ApiResponse"
        )
    })
    public ApiResponse unassignUser(
        @Param(
            value = "department", 
            description = "@@DirectoryDepartmentAPI.unassignUser.department.desc@@"
            ) 
        String department,
        @Param(
            value = "username", 
            description = "@@DirectoryDepartmentAPI.unassignUser.username.desc@@"
            ) 
        String username
    ) {
        ExtDirectoryManager dm = (ExtDirectoryManager)AppUtil.getApplicationContext().getBean("directoryManager");
        EmploymentDao employmentDao = (EmploymentDao)AppUtil.getApplicationContext().getBean("employmentDao");
        User user = dm.getUserByUsername(username);
        
        // A null employments collection falls through to the final 404; an empty one makes
        // iterator().next() throw NoSuchElementException, which is answered with 404 below.
        if (user != null && user.getEmployments() != null) {
            try {
                Employment employment = user.getEmployments().iterator().next();

                if (employment.getDepartment() != null) {
                    // Only the first employment is examined, and the department argument is
                    // compared with its departmentId ignoring case; only a match clears
                    // departmentId and saves, leaving organizationId unchanged.
                    if (department.equalsIgnoreCase(employment.getDepartmentId())) {
                        employment.setDepartmentId(null);
                        employmentDao.updateEmployment(employment);
                        return new ApiResponse(HttpServletResponse.SC_OK, AppPluginUtil.getMessage("FormAPI.resp.200", getClassName(), getResourceBundlePath()));
                    }
                }
            } catch (NoSuchElementException e) {
                return new ApiResponse(HttpServletResponse.SC_NOT_FOUND, AppPluginUtil.getMessage("FormAPI.resp.404", getClassName(), getResourceBundlePath()));
                // If evaluates to NoSuchElementException,  Employee is not assigned to department.
            }
        }
        // Reached when the user is unknown, has no department on the first employment, or that
        // department does not match the argument.
        return new ApiResponse(HttpServletResponse.SC_NOT_FOUND, AppPluginUtil.getMessage("FormAPI.resp.404", getClassName(), getResourceBundlePath()));
    }

    @Override
    public Map<String, String> getOperationOptions() {
        // Entries are removed by key from the superclass map, so a key that matches no entry there
        // removes nothing.
        Map<String, String> options = super.getOperationOptions();

        if (DirectoryUtil.isCustomDirectoryManager()) {
            options.remove("post:/");
            options.remove("put:/");
            options.remove("delete:/{id}");
        }

        return options;
    }

    /**
     * The last two entries name the Organization class and "Organization:id" rather than a
     * department property; the same array shapes responses and the "Department" definition.
     */
    protected String[] getFields() {
        // Add/Remove fields as per needed
        return new String[] {
            "id",
            "name",
            "description",
            "organization",
            "org.prinevik.directory.model.Organization",
            "org.prinevik.directory.model.Organization:id"
        };
    }

    /**
     * Returned by assignUser and used for the "DepartmentEmployment" definition. The employment's own id is
     * not among these fields.
     */
    protected String[] getEmploymentFields() {
        // Add/Remove fields as per needed
        return new String[] {
            "userId",
            "startDate",
            "endDate",
            "employeeCode",
            "gradeId",
            "departmentId",
            "organizationId"
        };
    }

    // Get Organization by name or ID
    protected Organization getOrganization(String organization) {
        OrganizationDao orgDao = (OrganizationDao)AppUtil.getApplicationContext().getBean("organizationDao");
        // Both lookups always run; the id match wins, so a string that is one organization's id
        // and another's name resolves to the first; e.g. "HR" found as an id is returned even if a
        // different organization is named "HR".
        Organization orgById = orgDao.getOrganization(organization);
        Organization orgByName = orgDao.getOrganizationByName(organization);

        if (orgById != null) {
            return orgById; // Return org by ID
        } else {
            if (orgByName != null) {
                return orgByName; // Return org by name
            }
        }
        return null; // If neither is valid
    }

    @Override
    public Map<String, ApiDefinition> getDefinitions() {
        Map<String, ApiDefinition> defs = new HashMap<String, ApiDefinition>();
        // The keys below must match the definition names used in the @Response and @Param
        // annotations, "Department" and "DepartmentEmployment".
        defs.put("Department", new ApiDefinition(new Department(), getFields()));
        defs.put("DepartmentEmployment", new ApiDefinition(new Employment(), getEmploymentFields()));
        return defs;
    }


    @Override
    public String getResourceBundlePath() {
        // Shared with AuditTrailAPI; the "FormAPI." and "DirectoryDepartmentAPI." keys used above
        // are read from this bundle.
        return "messages/apiPlugin";
    }
}
