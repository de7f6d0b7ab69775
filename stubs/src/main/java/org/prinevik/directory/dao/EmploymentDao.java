// Stand-in for the host platform: employments of directory users.
package org.prinevik.directory.dao;

import java.util.UUID;

import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.directory.model.Employment;

public class EmploymentDao extends AbstractSpringDao {

    /** Saves a new employment, giving it an id when it has none. */
    public boolean addEmployment(Employment employment) {
        if (employment.getId() == null) {
            employment.setId(UUID.randomUUID().toString());
        }
        return saveNew("Employment", employment.getId(), employment);
    }

    public boolean updateEmployment(Employment employment) {
        return mergeExisting("Employment", employment.getId(), employment);
    }
}
