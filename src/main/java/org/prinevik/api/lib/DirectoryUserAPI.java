/*
 * Exposes the user directory as REST operations. Callers can create, update and delete users and
 * edit a user's first employment record. Read-only lookups cover users, subordinates, heads of
 * department, roles and employment. Every operation fetches its DAO or the directory manager from
 * the application context on each call, so no state is kept between requests. The three write
 * operations return 400 when a custom directory manager is in use, and getOperationOptions drops
 * those same routes. Passwords are hashed by encryptUserPassword before they are stored. User
 * responses carry the field list from getFieldsWithoutPassword, and getDefinitions publishes the
 * field lists behind the schema names used in the annotations.
 */
package org.prinevik.api.lib;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.prinevik.commons.util.StringUtil;
import org.prinevik.directory.dao.EmploymentDao;
import org.prinevik.directory.dao.RoleDao;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.Employment;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.DirectoryUtil;
import org.prinevik.directory.model.service.ExtDirectoryManager;
import org.prinevik.directory.model.service.UserSecurity;
import org.json.JSONObject;

public class DirectoryUserAPI extends ApiPluginAbstract {

    public String getName() {
        return "DirectoryUserAPI";
    }

    public String getVersion() {
        return Activator.getVersion();
    }

    public String getDescription() {
        // The message key is built from getName(), so this resolves "DirectoryUserAPI.desc" in the
        // bundle named by getResourceBundlePath. getLabel and getTagDesc resolve their keys the
        // same way.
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
        return "<i class=\"fas fa-user\"></i>";
    }
    
    @Override
    public String getTag() {
        return "user";
    }
    
    @Override
    public String getTagDesc() {
        return AppPluginUtil.getMessage(getName() + ".tagDesc", getClassName(), getResourceBundlePath());
    }

    @Operation(
            path = "/", 
            summary = "@@DirectoryUserAPI.addUser.summary@@",
            description = "@@DirectoryUserAPI.addUser.desc@@"
            )
    @Responses({
        @Response(responseCode = 200, description = "@@FormAPI.resp.200@@", definition = "User"),
        @Response(responseCode = 400, description = "@@api.error.400@@", definition = "ApiResponse"),
        @Response(responseCode = 405, description = "@@FormAPI.resp.405@@", definition = "ApiResponse")
    })    
    public ApiResponse addUser(
            @Param(value = "body", description = "@@DirectoryUserAPI.addUser.body.desc@@", definition = "User") User body
    ) {
        // This guard returns 400 before any DAO is touched. updateUser and deleteUser use the same
        // check, which keeps these routes in step with what getOperationOptions removes.
        if(DirectoryUtil.isCustomDirectoryManager()){
            return new ApiResponse(HttpServletResponse.SC_BAD_REQUEST, AppPluginUtil.getMessage("DirectoryUserAPI.error.400.isCustomDM", getClassName(), getResourceBundlePath()));
        }        

        // A null or empty password ends in 400 with nothing stored, so a user cannot be created
        // here without a password.
        if (body.getPassword() != null && !body.getPassword().isEmpty()) {
            UserDao userDao = (UserDao) AppUtil.getApplicationContext().getBean("userDao");
            RoleDao roleDao = (RoleDao) AppUtil.getApplicationContext().getBean("roleDao");        
            // Any roles sent in the body are replaced below. The new user always ends up with
            // exactly one role, the ROLE_USER role loaded from roleDao.
            Role userRole = roleDao.getRole("ROLE_USER");
            
            Set roleSet = new HashSet();
            roleSet.add(userRole);
            body.setRoles(roleSet);
            
            // The password is hashed before addUser, so the DAO receives the value from
            // encryptUserPassword rather than the submitted text.
            body = encryptUserPassword(body);
            
            // the username always follows the id
            String username = body.getUsername();
            // For example, a body with id "u100" and username "abc" is stored with username
            // "u100". A null username is filled from the id in the same way.
            if(username == null || !username.equals(body.getId())){
                body.setUsername(body.getId());
            }
            
            // A false result from addUser is reported as 405, not 400, so callers must tell
            // validation failures apart from insert failures by status code.
            boolean result = userDao.addUser(body);
            if (result) {
                // The post-processing hook runs only after a successful insert, and only when a
                // UserSecurity is configured. It receives the body in its final form: hashed
                // password, ROLE_USER, and username equal to id.
                UserSecurity us = DirectoryUtil.getUserSecurity();
                if (us != null) {
                    us.insertUserPostProcessing(body);
                }
                // The response field list comes from getFieldsWithoutPassword, so "password" is
                // not among the names handed to ApiResponse with the user.
                return new ApiResponse(HttpServletResponse.SC_OK, body, getFieldsWithoutPassword());
            } else {
                return new ApiResponse(HttpServletResponse.SC_METHOD_NOT_ALLOWED, AppPluginUtil.getMessage("FormAPI.resp.405", getClassName(), getResourceBundlePath()));
            }
        } else {
            return new ApiResponse(HttpServletResponse.SC_BAD_REQUEST, AppPluginUtil.getMessage("api.error.400.password", getClassName(), getResourceBundlePath()));
        }
    }
    
    @Operation(
            path = "/", 
            type = Operation.MethodType.PUT,
            summary = "@@DirectoryUserAPI.updateUser.summary@@",
            description = "@@DirectoryUserAPI.updateUser.desc@@"
            )
    @Responses({
        @Response(responseCode = 200, description = "@@FormAPI.resp.200@@", definition = "User"),
        @Response(responseCode = 400, description = "@@api.error.400@@", definition = "ApiResponse"),
        @Response(responseCode = 404, description = "@@FormAPI.resp.404@@", definition = "ApiResponse"),
        @Response(responseCode = 405, description = "@@FormAPI.resp.405@@", definition = "ApiResponse")
    })        
    public ApiResponse updateUser(
            @Param(value = "body", description = "@@DirectoryUserAPI.updateUser.body.desc@@", definition = "User") User body
    ) {
        if(DirectoryUtil.isCustomDirectoryManager()){
            return new ApiResponse(HttpServletResponse.SC_BAD_REQUEST, AppPluginUtil.getMessage("DirectoryUserAPI.error.400.isCustomDM", getClassName(), getResourceBundlePath()));
        }        
        
        UserDao dao = (UserDao) AppUtil.getApplicationContext().getBean("userDao");

        // The stored user is found by the body's username. If none is found, the request falls
        // through to the 404 branch and nothing is merged or saved.
        User user = dao.getUser(body.getUsername());
        if (user != null) {
            // The password is hashed again only when a new non-empty one is supplied. Otherwise
            // the body's password is left untouched before the merge.
            if (body.getPassword() != null && !body.getPassword().isEmpty()) {
                // The username is filled from the stored user before hashing because
                // encryptUserPassword passes it to UserSecurity.encryptPassword along with the
                // password.
                if (body.getUsername() == null || body.getUsername().isEmpty()) {
                    body.setUsername(user.getUsername());
                }
                
                body = encryptUserPassword(body);
            }
            
            // After this merge the loaded user, not the body, is the object that is normalized,
            // saved, post-processed and returned.
            ApiService.mergeObject(user, body);
            
            // the username always follows the id
            String username = user.getUsername();
            // This applies the same username-equals-id rule as addUser, this time to the merged
            // user, so whatever id the merge leaves also becomes the username.
            if(!username.equals(user.getId())){
                user.setUsername(user.getId());
            }
            
            // As in addUser, a false result from the DAO maps to 405. Only a missing user maps to
            // 404.
            boolean result = dao.updateUser(user);
            if (result) {
                UserSecurity us = DirectoryUtil.getUserSecurity();
                if (us != null) {
                    us.updateUserPostProcessing(user);
                }
                return new ApiResponse(HttpServletResponse.SC_OK, user, getFieldsWithoutPassword());
            } else {
                return new ApiResponse(HttpServletResponse.SC_METHOD_NOT_ALLOWED, AppPluginUtil.getMessage("FormAPI.resp.405", getClassName(), getResourceBundlePath()));
            }
        } else {
            return new ApiResponse(HttpServletResponse.SC_NOT_FOUND, AppPluginUtil.getMessage("FormAPI.resp.404", getClassName(), getResourceBundlePath()));
        }
    }   
    
    @Operation(
            path = "/updateEmployment", 
            type = Operation.MethodType.PUT,
            summary = "@@DirectoryUserAPI.updateEmployment.summary@@",
            description = "@@DirectoryUserAPI.updateEmployment.desc@@"
            )
    @Responses({
        @Response(responseCode = 200, description = "@@FormAPI.resp.200@@", definition = "EmploymentUpdate"),
        @Response(responseCode = 404, description = "@@FormAPI.resp.404@@", definition = "ApiResponse")
    })        
    public ApiResponse updateEmployment(
            @Param(value = "body", description = "@@DirectoryUserAPI.updateEmployment.body.desc@@", definition = "EmploymentUpdate") JSONObject body
    ) 
        throws ParseException 
    {
        UserDao dao = (UserDao) AppUtil.getApplicationContext().getBean("userDao");
        // org.json's getString throws if "id" is absent, so a body without it never reaches the
        // lookup. The id value is used as the username for getUser.
        User user = dao.getUser(body.getString("id"));
        if (user != null) {
            EmploymentDao employmentDao = (EmploymentDao) AppUtil.getApplicationContext().getBean("employmentDao");
            
            Employment employment = null;
            // Only the first employment returned by the collection's iterator is edited. A user
            // with no employments still gets 200, and nothing is written.
            if (user.getEmployments()!= null && user.getEmployments().size() > 0) {
                employment = user.getEmployments().iterator().next();
                
                // optString returns an empty string for an absent key. Leaving out employeeCode or
                // role therefore overwrites the stored value with an empty string rather than
                // keeping it.
                employment.setEmployeeCode(body.optString("employeeCode"));
                employment.setRole(body.optString("role"));
                
                // A new SimpleDateFormat is made per call, because instances of that class are not
                // safe to share across threads.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                // A missing or blank date, after trimming, clears the stored date to null. Any
                // other text must parse as yyyy-MM-dd, or a ParseException leaves the method
                // before updateEmployment runs, and the user gets no partial save.
                String startDate = body.optString("startDate").trim();
                String endDate = body.optString("endDate").trim();
                employment.setStartDate(startDate.isEmpty() ? null : df.parse(startDate));
                employment.setEndDate(endDate.isEmpty() ? null : df.parse(endDate));
                
                employmentDao.updateEmployment(employment);
            }
            
            // The reply echoes the request JSON, not the saved employment. Even when no employment
            // existed, the same body comes back with 200.
            return new ApiResponse(HttpServletResponse.SC_OK, body);
        } else {
            return new ApiResponse(HttpServletResponse.SC_NOT_FOUND, AppPluginUtil.getMessage("FormAPI.resp.404", getClassName(), getResourceBundlePath()));
        }
    }    

    @Operation(
            path = "/find", 
            type = Operation.MethodType.GET,
            summary = "@@DirectoryUserAPI.findUser.summary@@",
            description = "@@DirectoryUserAPI.findUser.desc@@"
            )
    @Responses(
        @Response(responseCode = 200, array = true, description = "@@FormAPI.resp.200@@", definition = "User")
    )        
    public ApiResponse findUser(
            @Param(value="nameFilter", required = false, description = "@@DirectoryUserAPI.findUser.nameFilter.desc@@") String nameFilter, 
            @Param(value="organizationId", required = false, description = "@@DirectoryUserAPI.findUser.organizationId.desc@@") String orgId, 
            @Param(value="departmentId", required = false, description = "@@DirectoryUserAPI.findUser.departmentId.desc@@") String departmentId, 
            @Param(value="gradeId", required = false, description = "@@DirectoryUserAPI.findUser.gradeId.desc@@") String gradeId, 
            @Param(value="groupId", required = false, description = "@@DirectoryUserAPI.findUser.groupId.desc@@") String groupId, 
            @Param(value="roleId", required = false, description = "@@DirectoryUserAPI.findUser.roleId.desc@@") String roleId, 
            @Param(value="active", required = false, description = "@@DirectoryUserAPI.findUser.active.desc@@") Integer active, 
            @Param(value="sort", required = false, description = "@@DirectoryUserAPI.findUser.sort.desc@@") String sort, 
            @Param(value="sortDescending", required = false, description = "@@DirectoryUserAPI.findUser.sortDescending.desc@@") Boolean desc, 
            @Param(value="startOffset", required = false, description = "@@DirectoryUserAPI.findUser.startOffset.desc@@") Integer startOffset, 
            @Param(value="pageSize", required = false, description = "@@DirectoryUserAPI.findUser.pageSize.desc@@") Integer pageSize)
    {
        ExtDirectoryManager dm = (ExtDirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager");
        String activeStatus = null;
        // The numeric active flag is forwarded as text, so 1 becomes "1". A null flag stays null
        // for getUsers.
        if (active != null) {
            activeStatus = active.toString();
        }
        // Every filter, the sort and the paging values pass through unchanged, including nulls.
        // Any default for a missing page size or offset comes from the directory manager.
        Collection<User> users = dm.getUsers(nameFilter, orgId, departmentId, gradeId, groupId, roleId, activeStatus, sort, desc, startOffset, pageSize);
        return new ApiResponse(HttpServletResponse.SC_OK, users, getFieldsWithoutPassword());
    }    
    
    @Operation(
        path="/{username}", 
        type = Operation.MethodType.GET,
        summary = "@@DirectoryUserAPI.getUser.summary@@",
        description = "@@DirectoryUserAPI.getUser.desc@@"
        )
    @Responses({
        @Response(responseCode = 200, description = "@@FormAPI.resp.200@@", definition = "User"),
        @Response(responseCode = 404, description = "@@FormAPI.resp.404@@", definition = "ApiResponse")
    })
    public ApiResponse getUser(
            @Param(value = "username", description = "@@DirectoryUserAPI.getUser.username.desc@@") String username)
    {
        ExtDirectoryManager dm = (ExtDirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager");
        // A null from the directory manager is the only 404 case. There is no
        // custom-directory-manager guard on this read.
        User user = dm.getUserByUsername(username);
        if (user != null) {
            return new ApiResponse(HttpServletResponse.SC_OK, user, getFieldsWithoutPassword());
        } else {
            return new ApiResponse(HttpServletResponse.SC_NOT_FOUND, AppPluginUtil.getMessage("FormAPI.resp.404", getClassName(), getResourceBundlePath()));
        }
    }    
    
    @Operation(
            path = "/{username}", 
            type = Operation.MethodType.DELETE,
            summary = "@@DirectoryUserAPI.deleteUser.summary@@",
            description = "@@DirectoryUserAPI.deleteUser.desc@@"
            )
    @Responses({
        @Response(responseCode = 200, description = "@@FormAPI.resp.200@@", definition = "ApiResponse"),
        @Response(responseCode = 400, description = "@@api.error.400@@", definition = "ApiResponse"),
        @Response(responseCode = 404, description = "@@FormAPI.resp.404@@", definition = "ApiResponse")
    }) 
    public ApiResponse deleteUser(
            @Param(value = "username", description = "@@DirectoryUserAPI.deleteUser.username.desc@@") String username
    ) {
        if(DirectoryUtil.isCustomDirectoryManager()){
            return new ApiResponse(HttpServletResponse.SC_BAD_REQUEST, AppPluginUtil.getMessage("DirectoryUserAPI.error.400.isCustomDM", getClassName(), getResourceBundlePath()));
        }          
        
        UserDao dao = (UserDao) AppUtil.getApplicationContext().getBean("userDao");
        
        // A false result from deleteUser is reported as 404, so any failed delete looks to the
        // caller like a missing user.
        boolean result = dao.deleteUser(username);
        if (result) {
            return new ApiResponse(HttpServletResponse.SC_OK, AppPluginUtil.getMessage("FormAPI.resp.200", getClassName(), getResourceBundlePath()));
        } else {
            return new ApiResponse(HttpServletResponse.SC_NOT_FOUND, AppPluginUtil.getMessage("FormAPI.resp.404", getClassName(), getResourceBundlePath()));
        }
    }
    
    @Operation(
            path = "/findSubordinate/{username}", 
            type = Operation.MethodType.GET,
            summary = "@@DirectoryUserAPI.findSubordinate.summary@@",
            description = "@@DirectoryUserAPI.findSubordinate.desc@@"
    )
    @Responses(
        @Response(responseCode = 200, array = true, description = "@@FormAPI.resp.200@@", definition = "User")
    )
    public ApiResponse findSubordinate(
            @Param(value="username", description = "@@DirectoryUserAPI.findSubordinate.username.desc@@") String username
    ) {    
        ExtDirectoryManager dm = (ExtDirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager");
        // The subordinates collection is returned with 200 as the directory manager gives it,
        // using the same password-free field list as single users.
        Collection<User> users = dm.getUserSubordinate(username);
        return new ApiResponse(HttpServletResponse.SC_OK, users, getFieldsWithoutPassword());
    }         
    
    @Operation(
            path = "/roles/{username}", 
            type = Operation.MethodType.GET,
            summary = "@@DirectoryUserAPI.getRoles.summary@@",
            description = "@@DirectoryUserAPI.getRoles.desc@@"
            )
    @Responses({
        @Response(responseCode = 200, array = true, description = "@@FormAPI.resp.200@@", definition = "Role"),
        @Response(responseCode = 404, description = "@@FormAPI.resp.404@@", definition = "ApiResponse")
    })        
    public ApiResponse getRoles(
            @Param(value = "username", description = "@@DirectoryUserAPI.getRoles.username.desc@@") String username
    ) {
        ExtDirectoryManager dm = (ExtDirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager");
        // The user's existence is checked first so that an unknown username gives 404 rather than
        // 200 with whatever getUserRoles returns for it.
        User user = dm.getUserByUsername(username);
        if (user != null) {
            Collection<Role> roles = dm.getUserRoles(username);
            // Roles are output with getRoleFields, which lists id, name and description.
            return new ApiResponse(HttpServletResponse.SC_OK, roles, getRoleFields());
        } else {
            return new ApiResponse(HttpServletResponse.SC_NOT_FOUND, AppPluginUtil.getMessage("FormAPI.resp.404", getClassName(), getResourceBundlePath()));
        }
    }
    
    @Operation(
            path = "/findHod/{username}", 
            type = Operation.MethodType.GET,
            summary = "@@DirectoryUserAPI.findHod.summary@@",
            description = "@@DirectoryUserAPI.findHod.desc@@"
    )
    @Responses(
        @Response(responseCode = 200, array = true, description = "@@FormAPI.resp.200@@", definition = "User")
    )    
    public ApiResponse findHod(
            @Param(value="username", description = "@@DirectoryUserAPI.findHod.username.desc@@") String username
    ) {
        ExtDirectoryManager dm = (ExtDirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager");                
        // The collection from getUserHod is passed straight through with 200. This method has no
        // 404 branch.
        Collection<User> users = dm.getUserHod(username);
        return new ApiResponse(HttpServletResponse.SC_OK, users, getFieldsWithoutPassword());
    } 
    
    @Operation(
            path = "/findHodByDepartment/{departmentId}", 
            type = Operation.MethodType.GET,
            summary = "@@DirectoryUserAPI.findHodByDepartment.summary@@",
            description = "@@DirectoryUserAPI.findHodByDepartment.desc@@"
    )
    @Responses(
        @Response(responseCode = 200, description = "@@FormAPI.resp.200@@", definition = "User")
    )
    public ApiResponse findHodByDepartment(
            @Param(value="departmentId", description = "@@DirectoryUserAPI.findHodByDepartment.departmentId.desc@@") String departmentId
    ) {
        ExtDirectoryManager dm = (ExtDirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager");
        // There is no null check. A department for which getDepartmentHod returns null still gives
        // 200 with a null user.
        User user = dm.getDepartmentHod(departmentId);
        return new ApiResponse(HttpServletResponse.SC_OK, user, getFieldsWithoutPassword());
    }     
    
    @Operation(
            path = "/employment/{username}", 
            type = Operation.MethodType.GET,
            summary = "@@DirectoryUserAPI.getEmployment.summary@@",
            description = "@@DirectoryUserAPI.getEmployment.desc@@"
            )
    @Responses({
        @Response(responseCode = 200, description = "@@FormAPI.resp.200@@", definition = "Employment"),
        @Response(responseCode = 404, description = "@@FormAPI.resp.404@@", definition = "ApiResponse")
    })       
    public ApiResponse getEmployment(
            @Param(value = "username", description = "@@DirectoryUserAPI.getEmployment.username.desc@@") String username) {
        ExtDirectoryManager dm = (ExtDirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager");
        User user = dm.getUserByUsername(username);
        // 404 covers both an unknown username and a user with a null or empty employment
        // collection. Otherwise the first employment is returned, the same one that
        // updateEmployment edits.
        if (user != null && user.getEmployments() != null && !user.getEmployments().isEmpty()) {
            Employment employment = user.getEmployments().iterator().next();
            return new ApiResponse(HttpServletResponse.SC_OK, employment, getEmploymentFields());
        } else {
            return new ApiResponse(HttpServletResponse.SC_NOT_FOUND, AppPluginUtil.getMessage("FormAPI.resp.404", getClassName(), getResourceBundlePath()));
        }
    }
    
    @Override
    public Map<String, String> getOperationOptions() {
        // Keys have the form method, colon, path, matching the @Operation of addUser, updateUser
        // and deleteUser. Removing them leaves only the read routes in the returned map when the
        // write methods would answer 400 anyway.
        Map<String, String> options = super.getOperationOptions();
        
        // user changes are not possible with a custom directory manager
        if(DirectoryUtil.isCustomDirectoryManager()){
            options.remove("post:/");
            options.remove("put:/");
            options.remove("delete:/{username}");
        }
        return options;
    }
          
    /**
     * This is the full user field list. It backs the "User" definition as is, and backs response
     * output once "password" is removed.
     */
    protected String[] getFields() {
        return new String[]{"id", "username", "firstName", "lastName", "password", "email", "active", "timeZone", "locale"};
    }

    protected String[] getFieldsWithoutPassword(){

        // The names are copied into an ArrayList because the list from Arrays.asList is
        // fixed-size, and remove on it would throw UnsupportedOperationException. Nine names go in
        // and eight come out.
        List<String> userFieldList = new ArrayList<String>(Arrays.asList(getFields()));
        userFieldList.remove("password");
        return userFieldList.toArray(new String[0]);
    }

    /**
     * This changes and returns the same User instance. A null or empty password is left as is.
     * With a UserSecurity present, the hash comes from its encryptPassword, given the username.
     * Otherwise StringUtil.md5Base16 of the password alone is used.
     */
    protected User encryptUserPassword(User body){
        UserSecurity us = DirectoryUtil.getUserSecurity();
        String username = body.getUsername();
        String password = body.getPassword();

        if (password != null && !password.isEmpty()) {
            if (us != null) {
                body.setPassword(us.encryptPassword(username, password));
            } else {
                body.setPassword(StringUtil.md5Base16(password));
            }
        }
        return body;        
    }

    /**
     * These are the Employment fields used both for the getEmployment response and for the
     * "Employment" definition.
     */
    protected String[] getEmploymentFields() {
        return new String[]{"startDate", "endDate", "employeeCode", "gradeId", "departmentId", "organizationId"};
    }
    
    protected String[] getRoleFields() {
        return new String[]{"id", "name", "description"};
    }
    
    @Override
    public Map<String, ApiDefinition> getDefinitions() {
        Map<String, ApiDefinition> defs = new HashMap<String, ApiDefinition>();
        // Map keys are the names that @Response and @Param refer to in their definition attribute,
        // so renaming one here breaks those references.
        defs.put("User", new ApiDefinition(new User(), getFields()));
        defs.put("Employment", new ApiDefinition(new Employment(), getEmploymentFields()));
        defs.put("Role", new ApiDefinition(new Role(), getRoleFields()));
        // EmploymentUpdate lists exactly the JSON keys that updateEmployment reads: id,
        // employeeCode, role, startDate and endDate.
        defs.put("EmploymentUpdate", new ApiDefinition(new Employment(), new String[] {"id", "employeeCode", "role", "startDate", "endDate"}));
        return defs;
    }

    @Override
    public String getResourceBundlePath() {
        // Both API plugins in this package read their labels and error messages from this one
        // bundle.
        return "messages/apiPlugin";
    }
    
}
