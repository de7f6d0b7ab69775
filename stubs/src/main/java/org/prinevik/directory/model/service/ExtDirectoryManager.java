// Stand-in for the host platform: the directory queries (users, departments, groups) the host offers.
package org.prinevik.directory.model.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.directory.model.Department;
import org.prinevik.directory.model.Group;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;

/**
 * A name filter is matched with like '%filter%'. Filters left null or empty are not applied; sort
 * names a property of the listed entity.
 */
public class ExtDirectoryManager extends AbstractSpringDao {

    public Collection<User> getUsers(String nameFilter, String organizationId, String departmentId, String gradeId,
            String groupId, String roleId, String active, String sort, Boolean desc, Integer start, Integer rows) {
        StringBuilder cond = new StringBuilder("where 1=1");
        List<Object> args = new ArrayList<>();
        if (notEmpty(nameFilter)) {
            cond.append(" and (e.id like ? or e.username like ? or e.firstName like ? or e.lastName like ?"
                    + " or e.id in (select m.userId from Employment m join m.department d where d.name like ?)"
                    + " or e.id in (select u.id from User u join u.groups g where g.name like ?))");
            for (int i = 0; i < 6; i++) {
                args.add("%" + nameFilter + "%");
            }
        }
        if (notEmpty(organizationId)) {
            cond.append(" and e.id in (select m.userId from Employment m where m.organizationId = ?)");
            args.add(organizationId);
        }
        if (notEmpty(departmentId)) {
            cond.append(" and e.id in (select m.userId from Employment m where m.departmentId = ?)");
            args.add(departmentId);
        }
        if (notEmpty(gradeId)) {
            cond.append(" and e.id in (select m.userId from Employment m where m.gradeId = ?)");
            args.add(gradeId);
        }
        if (notEmpty(groupId)) {
            cond.append(" and e.id in (select u.id from User u join u.groups g where g.id = ?)");
            args.add(groupId);
        }
        if (notEmpty(roleId)) {
            cond.append(" and e.id in (select u.id from User u join u.roles r where r.id = ?)");
            args.add(roleId);
        }
        if (notEmpty(active)) {
            cond.append(" and e.active = ?");
            args.add(Integer.valueOf(active));
        }
        return find("User", cond.toString(), args.toArray(), sort, desc, start, rows);
    }

    public User getUserByUsername(String username) {
        return (User) first(find("User", "where e.username = ?", new Object[]{username}, null, null, 0, 1));
    }

    /** Users employed in the departments whose head is one of the user's employments, not the user. */
    public Collection<User> getUserSubordinate(String username) {
        return find("User", "where e.id in (select m.userId from Employment m join m.department d join d.hod h join h.user hu"
                + " where hu.username = ?) and e.username <> ?", new Object[]{username, username}, "firstName", false, null, null);
    }

    public Collection<Role> getUserRoles(String username) {
        return find("Role", "where e.id in (select r.id from User u join u.roles r where u.username = ?)",
                new Object[]{username}, "id", false, null, null);
    }

    /** The heads of the departments the user is employed in, not the user. */
    public Collection<User> getUserHod(String username) {
        return find("User", "where e.id in (select h.userId from Employment m join m.user mu join m.department d join d.hod h"
                + " where mu.username = ?) and e.username <> ?", new Object[]{username, username}, "firstName", false, null, null);
    }

    public User getDepartmentHod(String departmentId) {
        return (User) first(find("User", "where e.id in (select h.userId from Department d join d.hod h where d.id = ?)",
                new Object[]{departmentId}, null, null, 0, 1));
    }

    public Collection<Department> getDepartmentsByOrganizationId(String nameFilter, String organizationId, String sort,
            Boolean desc, Integer start, Integer rows) {
        List<Object> args = new ArrayList<>();
        String cond = nameAndOrganization(nameFilter, organizationId, args);
        return find("Department", cond, args.toArray(), sort, desc, start, rows);
    }

    public Department getDepartmentById(String id) {
        return (Department) find("Department", id);
    }

    public Collection<Group> getGroupsByOrganizationId(String nameFilter, String organizationId, String sort,
            Boolean desc, Integer start, Integer rows) {
        List<Object> args = new ArrayList<>();
        String cond = nameAndOrganization(nameFilter, organizationId, args);
        return find("Group", cond, args.toArray(), sort, desc, start, rows);
    }

    /**
     * The groups the user (by username) belongs to, or with inGroup false the groups the user does
     * not belong to.
     */
    public Collection<Group> getGroupsByUserId(String nameFilter, String userId, String organizationId, Boolean inGroup,
            String sort, Boolean desc, Integer start, Integer rows) {
        List<Object> args = new ArrayList<>();
        String cond = nameAndOrganization(nameFilter, organizationId, args)
                + (Boolean.FALSE.equals(inGroup) ? " and e.id not in" : " and e.id in")
                + " (select g.id from User u join u.groups g where u.username = ?)";
        args.add(userId);
        return find("Group", cond, args.toArray(), sort, desc, start, rows);
    }

    public Group getGroupById(String id) {
        return (Group) find("Group", id);
    }

    /** Condition on id or name like the filter and on the organization, for departments and groups. */
    protected String nameAndOrganization(String nameFilter, String organizationId, List<Object> args) {
        String cond = "where 1=1";
        if (notEmpty(nameFilter)) {
            cond += " and (e.id like ? or e.name like ?)";
            args.add("%" + nameFilter + "%");
            args.add("%" + nameFilter + "%");
        }
        if (notEmpty(organizationId)) {
            cond += " and e.organization.id = ?";
            args.add(organizationId);
        }
        return cond;
    }

    protected static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    protected static Object first(Collection list) {
        return list.isEmpty() ? null : list.iterator().next();
    }
}
