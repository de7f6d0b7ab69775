// Stand-in for the host platform: departments of the directory.
package org.prinevik.directory.dao;

import java.util.Collection;

import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.directory.model.Department;
import org.prinevik.directory.model.Employment;

public class DepartmentDao extends AbstractSpringDao {

    public boolean addDepartment(Department department) {
        try {
            return inTransaction(ts -> {
                if (find("Department", department.getId()) != null) {
                    return false;
                }
                save("Department", department);
                return true;
            });
        } catch (Exception e) {
            LogUtil.error(DepartmentDao.class.getName(), e, "addDepartment " + department.getId());
            return false;
        }
    }

    public Department getDepartment(String id) {
        return (Department) find("Department", id);
    }

    public boolean updateDepartment(Department department) {
        try {
            return inTransaction(ts -> {
                if (find("Department", department.getId()) == null) {
                    return false;
                }
                merge("Department", department);
                return true;
            });
        } catch (Exception e) {
            LogUtil.error(DepartmentDao.class.getName(), e, "updateDepartment " + department.getId());
            return false;
        }
    }

    /** Deletes the department; the employments in it are left without a department. */
    public boolean deleteDepartment(String id) {
        try {
            return inTransaction(ts -> {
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
        } catch (Exception e) {
            LogUtil.error(DepartmentDao.class.getName(), e, "deleteDepartment " + id);
            return false;
        }
    }
}
