/*
 * Exposes directory groups as an API plugin that can create, update, delete, fetch and search
 * groups, and add or remove a user's group membership. Each operation fetches a Spring bean from
 * the application context on every call (groupDao, userDao, organizationDao or directoryManager),
 * does its work, and wraps either a result or a bundle message in an ApiResponse with a status
 * code. Reads go through ExtDirectoryManager. Group writes go through GroupDao and return 400 when
 * DirectoryUtil reports a custom directory manager, and getOperationOptions then hides those same
 * writes. Returned groups have their organization swapped for the record getOrganization finds,
 * and getFields or getUserFields pick the properties shown.
 */
package org.prinevik.api.lib;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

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
import org.prinevik.directory.dao.GroupDao;
import org.prinevik.directory.dao.OrganizationDao;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.Group;
import org.prinevik.directory.model.Organization;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.DirectoryUtil;
import org.prinevik.directory.model.service.ExtDirectoryManager;

public class DirectoryGroupAPI extends ApiPluginAbstract {

    @Override
    public String getName() {
        // Besides naming the plugin, this string prefixes the description, label and
        // tag-description message keys below, for example 'DirectoryGroupAPI.desc', so renaming it
        // changes which bundle entries are found.
        return "DirectoryGroupAPI";
    }

    @Override
    public String getVersion() {
        return Activator.getVersion();
    }

    @Override
    public String getDescription() {
        // The key is looked up for this class in the bundle at getResourceBundlePath; getLabel and
        // getTagDesc use the same scheme with the '.label' and '.tagDesc' suffixes.
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), getResourceBundlePath());
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), getResourceBundlePath());
    }

    @Override
    public String getClassName() {
        return getClass().getName();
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
        return "group";
    }

    @Override
    public String getTagDesc() {
        return AppPluginUtil.getMessage(getName() + ".tagDesc", getClassName(), getResourceBundlePath());
    }

    @Operation(
            path = "/",
            summary = "@@DirectoryGroupAPI.addGroup.summary@@",
            description = "@@DirectoryGroupAPI.addGroup.desc@@"
    )
    @Responses({
            @Response(
                    responseCode = 200,
                    description = "@@FormAPI.resp.200@@",
                    definition = "Group"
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
    public ApiResponse addGroup(
            @Param(value = "body", description = "@@DirectoryGroupAPI.addGroup.body.desc@@", definition = "Group") Group body
    ) {
        // This guard runs before anything else, so with a custom directory manager the body is
        // never inspected and nothing is written; updateGroup and deleteGroup open with the same
        // guard.
        if (DirectoryUtil.isCustomDirectoryManager()) {
            return new ApiResponse(HttpServletResponse.SC_BAD_REQUEST, AppPluginUtil.getMessage("DirectoryGroupAPI.error.400.isCustomDM", getClassName(), getResourceBundlePath()));
        }
        // An ID must be supplied by the caller: a null or empty ID gives 405 rather than 400, and
        // the DAO is never called.
        if (body.getId() != null && !body.getId().isEmpty()) {
            // Only the organization's ID is read from the body. If it resolves to a stored
            // organization by ID or by name, that stored record replaces the one sent; for
            // example, an organization sent as just {id: 'hr'} becomes the full stored 'hr'
            // record. If it resolves to nothing, the organization stays exactly as sent.
            if (body.getOrganization() != null) {
                String organizationId = body.getOrganization().getId();
                if (organizationId != null && !organizationId.isEmpty() && getOrganization(organizationId) != null) {
                    body.setOrganization(getOrganization(organizationId));
                }
            }
            // The DAO is fetched on each call instead of being held in a field, and the class has
            // no fields at all, so no request state is kept between calls.
            GroupDao dao = (GroupDao) AppUtil.getApplicationContext().getBean("groupDao");
            // Any false result from addGroup is reported as 405. On success the same body object
            // that was passed in is returned, reduced to the properties in getFields.
            if (dao.addGroup(body)) {
                return new ApiResponse(HttpServletResponse.SC_OK, body, getFields());
            } else {
                return new ApiResponse(HttpServletResponse.SC_METHOD_NOT_ALLOWED, AppPluginUtil.getMessage("FormAPI.resp.405", getClassName(), getResourceBundlePath()));
            }
        } else {
            return new ApiResponse(HttpServletResponse.SC_METHOD_NOT_ALLOWED, AppPluginUtil.getMessage("FormAPI.resp.405", getClassName(), getResourceBundlePath()));
        }
    }

    @Operation(
            path = "/",
            type = Operation.MethodType.PUT,
            summary = "@@DirectoryGroupAPI.updateGroup.summary@@",
            description = "@@DirectoryGroupAPI.updateGroup.desc@@"
    )
    @Responses({
            @Response(
                    responseCode = 200,
                    description = "@@FormAPI.resp.200@@",
                    definition = "Group"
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
    public ApiResponse updateGroup(
            @Param(value = "body", description = "@@DirectoryGroupAPI.updateGroup.body.desc@@", definition = "Group") Group body
    ) {
        if (DirectoryUtil.isCustomDirectoryManager()) {
            return new ApiResponse(HttpServletResponse.SC_BAD_REQUEST, AppPluginUtil.getMessage("DirectoryGroupAPI.error.400.isCustomDM", getClassName(), getResourceBundlePath()));
        }
        // The stored group is loaded by body.getId() first, so an ID that matches nothing gives
        // 404 before any organization lookup or merge happens.
        GroupDao dao = (GroupDao) AppUtil.getApplicationContext().getBean("groupDao");
        Group group = dao.getGroup(body.getId());
        if (group != null) {
            // The organization is resolved on body before the merge, so the stored organization
            // record is what mergeObject sees, not the bare ID that was sent.
            if (body.getOrganization() != null) {
                String organizationId = body.getOrganization().getId();
                if (organizationId != null && !organizationId.isEmpty() && getOrganization(organizationId) != null) {
                    body.setOrganization(getOrganization(organizationId));
                }
            }
            // The stored group, not body, is the object that is saved and returned, so only what
            // mergeObject carries over from body reaches updateGroup.
            ApiService.mergeObject(group, body);
            // As in addGroup, a false result from the DAO is reported as 405 rather than as a
            // server error.
            if (dao.updateGroup(group)) {
                return new ApiResponse(HttpServletResponse.SC_OK, group, getFields());
            } else {
                return new ApiResponse(HttpServletResponse.SC_METHOD_NOT_ALLOWED, AppPluginUtil.getMessage("FormAPI.resp.405", getClassName(), getResourceBundlePath()));
            }
        } else {
            return new ApiResponse(HttpServletResponse.SC_NOT_FOUND, AppPluginUtil.getMessage("FormAPI.resp.404", getClassName(), getResourceBundlePath()));
        }
    }

    @Operation(
            path = "/find",
            type = Operation.MethodType.GET,
            summary = "@@DirectoryGroupAPI.findGroup.summary@@",
            description = "@@DirectoryGroupAPI.findGroup.desc@@"
    )
    @Responses({
            @Response(
                    responseCode = 200,
                    description = "@@FormAPI.resp.200@@",
                    definition = "Group",
                    array = true
            )
    })
    public ApiResponse findGroup(
            @Param(value = "nameFilter", required = false, description = "@@DirectoryGroupAPI.findGroup.nameFilter.desc@@") String nameFilter,
            @Param(value = "organizationId", required = false, description = "@@DirectoryGroupAPI.findGroup.organizationId.desc@@") String orgId,
            @Param(value = "sort", required = false, description = "@@DirectoryGroupAPI.findGroup.sort.desc@@") String sort,
            @Param(value = "sortDescending", required = false, description = "@@DirectoryGroupAPI.findGroup.sortDescending.desc@@") Boolean desc,
            @Param(value = "startOffset", required = false, description = "@@DirectoryGroupAPI.findGroup.startOffset.desc@@") Integer startOffset,
            @Param(value = "pageSize", required = false, description = "@@DirectoryGroupAPI.findGroup.pageSize.desc@@") Integer pageSize
    ) {
        // Every filter is optional and is passed through unchanged, null included, so sorting and
        // paging defaults are left to getGroupsByOrganizationId.
        ExtDirectoryManager dm = (ExtDirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager");
        Collection<Group> groups = dm.getGroupsByOrganizationId(nameFilter, orgId, sort, desc, startOffset, pageSize);
        // Each group with a non-empty organization ID gets its organization replaced by the record
        // getOrganization finds. Groups without an organization, or whose ID matches nothing, keep
        // what the directory manager returned, and every resolved group costs its own organization
        // lookups.
        for (Group group : groups) {
            if (group.getOrganization() != null) {
                String organizationId = group.getOrganization().getId();
                if (organizationId != null && !organizationId.isEmpty() && getOrganization(organizationId) != null) {
                    group.setOrganization(getOrganization(organizationId));
                }
            }
        }
        return new ApiResponse(HttpServletResponse.SC_OK, groups, getFields());
    }

    @Operation(
            path = "/findByUser/{username}",
            type = Operation.MethodType.GET,
            summary = "@@DirectoryGroupAPI.findGroupByUser.summary@@",
            description = "@@DirectoryGroupAPI.findGroupByUser.desc@@"
    )
    @Responses({
            @Response(
                    responseCode = 200,
                    description = "@@FormAPI.resp.200@@",
                    definition = "Group",
                    array = true
            )
    })
    public ApiResponse findGroupByUser(
            @Param(value = "username", description = "@@DirectoryGroupAPI.findGroupByUser.username.desc@@") String username,
            @Param(value = "nameFilter", required = false, description = "@@DirectoryGroupAPI.findGroupByUser.nameFilter.desc@@") String nameFilter,
            @Param(value = "organizationId", required = false, description = "@@DirectoryGroupAPI.findGroupByUser.organizationId.desc@@") String orgId,
            @Param(value = "inGroup", required = false, description = "@@DirectoryGroupAPI.findGroupByUser.inGroup.desc@@") Boolean inGroup,
            @Param(value = "sort", required = false, description = "@@DirectoryGroupAPI.findGroupByUser.sort.desc@@") String sort,
            @Param(value = "sortDescending", required = false, description = "@@DirectoryGroupAPI.findGroupByUser.sortDescending.desc@@") Boolean desc,
            @Param(value = "startOffset", required = false, description = "@@DirectoryGroupAPI.findGroupByUser.startOffset.desc@@") Integer startOffset,
            @Param(value = "pageSize", required = false, description = "@@DirectoryGroupAPI.findGroupByUser.pageSize.desc@@") Integer pageSize
    ) {
        ExtDirectoryManager dm = (ExtDirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager");
        // This works like findGroup, but it filters by user. The argument order differs from the
        // parameter order: nameFilter goes before username, and inGroup goes after orgId.
        Collection<Group> groups = dm.getGroupsByUserId(nameFilter, username, orgId, inGroup, sort, desc, startOffset, pageSize);
        for (Group group : groups) {
            if (group.getOrganization() != null) {
                String organizationId = group.getOrganization().getId();
                if (organizationId != null && !organizationId.isEmpty() && getOrganization(organizationId) != null) {
                    group.setOrganization(getOrganization(organizationId));
                }
            }
        }
        return new ApiResponse(HttpServletResponse.SC_OK, groups, getFields());
    }

    @Operation(
            path = "/{id}",
            type = Operation.MethodType.GET,
            summary = "@@DirectoryGroupAPI.getGroup.summary@@",
            description = "@@DirectoryGroupAPI.getGroup.desc@@"
    )
    @Responses({
            @Response(
                    responseCode = 200,
                    description = "@@FormAPI.resp.200@@",
                    definition = "Group"
            ),
            @Response(
                    responseCode = 404,
                    description = "@@FormAPI.resp.404@@",
                    definition = "ApiResponse"
            )
    })
    public ApiResponse getGroup(
            @Param(value = "id", description = "@@DirectoryGroupAPI.getGroup.id.desc@@") String id
    ) {
        ExtDirectoryManager dm = (ExtDirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager");
        // Unlike the group writes, this read has no custom-directory-manager guard and fetches
        // through the directory manager rather than GroupDao.
        Group group = dm.getGroupById(id);
        if (group != null) {
            // The organization is resolved the same way as in findGroup, so a single group comes
            // back in the same shape as a search result.
            if (group.getOrganization() != null) {
                String organizationId = group.getOrganization().getId();
                if (organizationId != null && !organizationId.isEmpty() && getOrganization(organizationId) != null) {
                    group.setOrganization(getOrganization(organizationId));
                }
            }
            return new ApiResponse(HttpServletResponse.SC_OK, group, getFields());
        } else {
            return new ApiResponse(HttpServletResponse.SC_NOT_FOUND, AppPluginUtil.getMessage("FormAPI.resp.404", getClassName(), getResourceBundlePath()));
        }
    }

    @Operation(
            path = "/{id}",
            type = Operation.MethodType.DELETE,
            summary = "@@DirectoryGroupAPI.deleteGroup.summary@@",
            description = "@@DirectoryGroupAPI.deleteGroup.desc@@"
    )
    @Responses({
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
    public ApiResponse deleteGroup(
            @Param(value = "id", description = "@@DirectoryGroupAPI.deleteGroup.id.desc@@") String id
    ) {
        if (DirectoryUtil.isCustomDirectoryManager()) {
            return new ApiResponse(HttpServletResponse.SC_BAD_REQUEST, AppPluginUtil.getMessage("DirectoryGroupAPI.error.400.isCustomDM", getClassName(), getResourceBundlePath()));
        }
        // Any false result from deleteGroup is reported as 404. On success the response carries
        // only the localized success message, not the deleted group.
        GroupDao dao = (GroupDao) AppUtil.getApplicationContext().getBean("groupDao");
        if (dao.deleteGroup(id)) {
            return new ApiResponse(HttpServletResponse.SC_OK, AppPluginUtil.getMessage("FormAPI.resp.200", getClassName(), getResourceBundlePath()));
        } else {
            return new ApiResponse(HttpServletResponse.SC_NOT_FOUND, AppPluginUtil.getMessage("FormAPI.resp.404", getClassName(), getResourceBundlePath()));
        }
    }

    @Operation(
            path = "/assignUser/{group}/{username}",
            type = Operation.MethodType.POST,
            summary = "@@DirectoryGroupAPI.assignUser.summary@@",
            description = "@@DirectoryGroupAPI.assignUser.desc@@"
    )
    @Responses({
            @Response(
                    responseCode = 200,
                    description = "@@FormAPI.resp.200@@",
                    definition = "UserGroups"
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
    public ApiResponse assignUser(
            @Param(value = "group", description = "@@DirectoryGroupAPI.assignUser.group.desc@@") String group,
            @Param(value = "username", description = "@@DirectoryGroupAPI.assignUser.username.desc@@") String username
    ) {
        // Unlike the group writes, assignUser and unassignUser do not check for a custom directory
        // manager, and getOperationOptions leaves both of them listed.
        ExtDirectoryManager dm = (ExtDirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager");
        UserDao userDao = (UserDao) AppUtil.getApplicationContext().getBean("userDao");
        // The user must exist in the directory manager before the DAO is asked. An unknown
        // username gives the generic 404 message, while a false result from the assignment gives
        // the separate 'noGroup' 404 message.
        User user = dm.getUserByUsername(username);
        if (user != null) {
            if (userDao.assignUserToGroup(username, group)) {
                // Each group's organization ID is copied into organizationId because getUserFields
                // lists 'Group:organizationId' and not the organization itself, so this is how the
                // ID appears among the listed properties.
                if (user.getGroups() != null && !user.getGroups().isEmpty()) {
                    for (Group g : user.getGroups()) {
                        if (g.getOrganization() != null) {
                            g.setOrganizationId(g.getOrganization().getId());
                        }
                    }
                }
                // The response carries the user, not the group, reduced by getUserFields to match
                // the 'UserGroups' definition.
                return new ApiResponse(HttpServletResponse.SC_OK, user, getUserFields());
            } else {
                return new ApiResponse(HttpServletResponse.SC_NOT_FOUND, AppPluginUtil.getMessage("DirectoryGroupAPI.error.404.noGroup", getClassName(), getResourceBundlePath()));
            }
        } else {
            return new ApiResponse(HttpServletResponse.SC_NOT_FOUND, AppPluginUtil.getMessage("FormAPI.resp.404", getClassName(), getResourceBundlePath()));
        }
    }

    @Operation(
            path = "/unassignUser/{group}/{username}",
            type = Operation.MethodType.DELETE,
            summary = "@@DirectoryGroupAPI.unassignUser.summary@@",
            description = "@@DirectoryGroupAPI.unassignUser.desc@@"
    )
    @Responses({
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
            @Param(value = "group", description = "@@DirectoryGroupAPI.unassignUser.group.desc@@") String group,
            @Param(value = "username", description = "@@DirectoryGroupAPI.unassignUser.username.desc@@") String username
    ) {
        ExtDirectoryManager dm = (ExtDirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager");
        UserDao userDao = (UserDao) AppUtil.getApplicationContext().getBean("userDao");
        // The checks match assignUser: an unknown user gives the generic 404 and a false DAO
        // result gives 'noGroup'. On success only a message comes back, not the user.
        User user = dm.getUserByUsername(username);
        if (user != null) {
            if (userDao.unassignUserFromGroup(username, group)) {
                return new ApiResponse(HttpServletResponse.SC_OK, AppPluginUtil.getMessage("FormAPI.resp.200", getClassName(), getResourceBundlePath()));
            } else {
                return new ApiResponse(HttpServletResponse.SC_NOT_FOUND, AppPluginUtil.getMessage("DirectoryGroupAPI.error.404.noGroup", getClassName(), getResourceBundlePath()));
            }
        } else {
            return new ApiResponse(HttpServletResponse.SC_NOT_FOUND, AppPluginUtil.getMessage("FormAPI.resp.404", getClassName(), getResourceBundlePath()));
        }
    }

    @Override
    public Map<String, String> getOperationOptions() {
        // The map returned by super is modified and then returned. Its keys join the HTTP method
        // and the path. 'put:/' and 'delete:/{id}' match updateGroup and deleteGroup, and 'post:/'
        // matches addGroup on '/', the three operations that return 400 under a custom directory
        // manager.
        Map<String, String> options = super.getOperationOptions();
        if (DirectoryUtil.isCustomDirectoryManager()) {
            options.remove("post:/");
            options.remove("put:/");
            options.remove("delete:/{id}");
        }
        return options;
    }

    /**
     * Accepts a value that may be either an organization ID or a name. Both lookups always run,
     * and a match by ID wins over a match by name. For example, 'sales' with no organization whose
     * ID is 'sales' but one named 'sales' returns the named one. With neither it returns null,
     * which callers treat as keeping the organization as given.
     */
    protected Organization getOrganization(String organization) {
        OrganizationDao orgDao = (OrganizationDao) AppUtil.getApplicationContext().getBean("organizationDao");
        Organization orgById = orgDao.getOrganization(organization);
        Organization orgByName = orgDao.getOrganizationByName(organization);
        if (orgById != null) {
            return orgById;
        } else if (orgByName != null) {
            return orgByName;
        }
        return null;
    }

    /**
     * This property list is passed to every group response and to the 'Group' definition, so
     * responses and schema name the same properties. Besides plain group fields, it names the
     * Organization class and an 'Organization:id' entry in the class:field form that getUserFields
     * also uses.
     */
    protected String[] getFields() {
        return new String[]{"id", "name", "description", "organization", "org.prinevik.directory.model.Organization", "org.prinevik.directory.model.Organization:id"};
    }

    /**
     * Used by assignUser's response and the 'UserGroups' definition. Group entries are given in
     * class:field form, and organizationId stands in for the organization, which assignUser fills
     * before responding.
     */
    protected String[] getUserFields() {
        return new String[]{"username", "groups", "org.prinevik.directory.model.Group", "org.prinevik.directory.model.Group:id", "org.prinevik.directory.model.Group:name", "org.prinevik.directory.model.Group:description", "org.prinevik.directory.model.Group:organizationId"};
    }

    @Override
    public Map<String, ApiDefinition> getDefinitions() {
        // A new map is built on every call. Each definition pairs a fresh, empty model instance
        // with the same field list its responses use.
        Map<String, ApiDefinition> defs = new HashMap<>();
        // The keys "Group" and "UserGroups" must match the definition names used in the @Param and
        // @Response annotations above. A renamed key would leave those references without a
        // schema.
        defs.put("Group", new ApiDefinition(new Group(), getFields()));
        defs.put("UserGroups", new ApiDefinition(new User(), getUserFields()));
        return defs;
    }

    @Override
    public String getResourceBundlePath() {
        // Every AppPluginUtil.getMessage call in this class reads from this bundle, for
        // descriptions, labels, success messages and error messages alike.
        return "messages/apiPlugin";
    }
}
