// Stand-in for the host platform: employments of directory users.
package org.prinevik.directory.dao;

import java.util.UUID;

import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.directory.model.Employment;

public class EmploymentDao extends AbstractSpringDao {

    /** Saves a new employment, giving it an id when it has none. */
    public boolean addEmployment(Employment employment) {
        try {
            if (employment.getId() == null) {
                employment.setId(UUID.randomUUID().toString());
            }
            return inTransaction(ts -> {
                if (find("Employment", employment.getId()) != null) {
                    return false;
                }
                save("Employment", employment);
                return true;
            });
        } catch (Exception e) {
            LogUtil.error(EmploymentDao.class.getName(), e, "addEmployment " + employment.getId());
            return false;
        }
    }

    public boolean updateEmployment(Employment employment) {
        try {
            return inTransaction(ts -> {
                if (find("Employment", employment.getId()) == null) {
                    return false;
                }
                merge("Employment", employment);
                return true;
            });
        } catch (Exception e) {
            LogUtil.error(EmploymentDao.class.getName(), e, "updateEmployment " + employment.getId());
            return false;
        }
    }
}
