// Stand-in for the host platform: its permission plug-in that authorizes users holding the role
// whose id is the property "role".
package org.prinevik.apps.userview.lib;

import org.prinevik.apps.userview.model.Permission;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;

public class RolePermission extends Permission {

    public String getName() {
        return "rolePermission";
    }

    public String getVersion() {
        return ResourceBundleUtil.getMessage("build.version");
    }

    public String getDescription() {
        return "Authorizes users holding a role";
    }

    public String getLabel() {
        return "Role";
    }

    public String getClassName() {
        return getClass().getName();
    }

    public boolean isAuthorize() {
        User user = getCurrentUser();
        String role = getPropertyString("role");
        if (user == null || role.isEmpty() || user.getRoles() == null) {
            return false;
        }
        for (Role r : user.getRoles()) {
            if (role.equals(r.getId())) {
                return true;
            }
        }
        return false;
    }
}
