// Stand-in for the host platform: departments of the directory.
package org.prinevik.directory.dao;

import java.util.Collection;

import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.directory.model.Department;
import org.prinevik.directory.model.Employment;

public class DepartmentDao extends AbstractSpringDao {

    public boolean addDepartment(Department department) {
        return saveNew("Department", department.getId(), department);
    }

    public Department getDepartment(String id) {
        return (Department) find("Department", id);
    }

    public boolean updateDepartment(Department department) {
        return mergeExisting("Department", department.getId(), department);
    }

    /** Deletes the department; the employments in it are left without a department. */
    public boolean deleteDepartment(String id) {
        return attempt("deleteDepartment " + id, ts -> {
            Department department = getDepartment(id);
            if (department == null) {
                return false;
            }
            Collection<Employment> employments = find("Employment", "where e.departmentId = ?", new Object[]{id}, null, null, null, null);
            for (Employment employment : employments) {
                employment.setDepartmentId(null);
            }
            delete("Department", department);
            return true;
        });
    }
}
