// Stand-in for the host platform: organizations of the directory.
package org.prinevik.directory.dao;

import java.util.Collection;

import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.directory.model.Organization;

public class OrganizationDao extends AbstractSpringDao {

    public Organization getOrganization(String id) {
        return (Organization) find("Organization", id);
    }

    public Organization getOrganizationByName(String name) {
        Collection<Organization> orgs = find("Organization", "where e.name = ?", new Object[]{name}, null, null, 0, 1);
        return orgs.isEmpty() ? null : orgs.iterator().next();
    }
}
