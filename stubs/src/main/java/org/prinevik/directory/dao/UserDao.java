// Stand-in for the host platform: users of the directory and their group memberships.
package org.prinevik.directory.dao;

import java.util.Collection;
import java.util.HashSet;

import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.directory.model.Department;
import org.prinevik.directory.model.Employment;
import org.prinevik.directory.model.Group;
import org.prinevik.directory.model.User;

public class UserDao extends AbstractSpringDao {

    public User getUser(String username) {
        Collection<User> users = find("User", "where e.username = ?", new Object[]{username}, null, null, 0, 1);
        return users.isEmpty() ? null : users.iterator().next();
    }

    public boolean addUser(User user) {
        return saveNew("User", user.getId(), user);
    }

    public boolean updateUser(User user) {
        return mergeExisting("User", user.getId(), user);
    }

    /** Deletes the user with its employments; a department it heads is left without a head. */
    public boolean deleteUser(String username) {
        return attempt("deleteUser " + username, ts -> {
            User user = getUser(username);
            if (user == null) {
                return false;
            }
            if (user.getEmployments() != null) {
                for (Employment employment : user.getEmployments()) {
                    Collection<Department> headed = find("Department", "where e.hod.id = ?", new Object[]{employment.getId()}, null, null, null, null);
                    for (Department dept : headed) {
                        dept.setHod(null);
                    }
                    delete("Employment", employment);
                }
            }
            delete("User", user);
            return true;
        });
    }

    public boolean assignUserToGroup(String username, String groupId) {
        return attempt("assignUserToGroup " + username + " " + groupId, ts -> {
            User user = getUser(username);
            Group group = (Group) find("Group", groupId);
            if (user == null || group == null) {
                return false;
            }
            if (user.getGroups() == null) {
                user.setGroups(new HashSet<>());
            }
            user.getGroups().add(group);
            return true;
        });
    }

    public boolean unassignUserFromGroup(String username, String groupId) {
        return attempt("unassignUserFromGroup " + username + " " + groupId, ts -> {
            User user = getUser(username);
            if (user == null || user.getGroups() == null) {
                return false;
            }
            return user.getGroups().removeIf(g -> g.getId().equals(groupId));
        });
    }
}
