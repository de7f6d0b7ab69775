// Stand-in for the host platform: roles of the directory.
package org.prinevik.directory.dao;

import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.directory.model.Role;

public class RoleDao extends AbstractSpringDao {

    public Role getRole(String id) {
        return (Role) find("Role", id);
    }
}
