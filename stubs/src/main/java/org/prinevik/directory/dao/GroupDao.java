// Stand-in for the host platform: groups of the directory.
package org.prinevik.directory.dao;

import java.util.Collection;

import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.directory.model.Group;
import org.prinevik.directory.model.User;

public class GroupDao extends AbstractSpringDao {

    public boolean addGroup(Group group) {
        return saveNew("Group", group.getId(), group);
    }

    public Group getGroup(String id) {
        return (Group) find("Group", id);
    }

    public boolean updateGroup(Group group) {
        return mergeExisting("Group", group.getId(), group);
    }

    /** Deletes the group after taking its members out of it. */
    public boolean deleteGroup(String id) {
        return attempt("deleteGroup " + id, ts -> {
            Group group = getGroup(id);
            if (group == null) {
                return false;
            }
            Collection<User> members = find("User", "where e.id in (select u.id from User u join u.groups g where g.id = ?)", new Object[]{id}, null, null, null, null);
            for (User user : members) {
                user.getGroups().remove(group);
            }
            delete("Group", group);
            return true;
        });
    }
}
