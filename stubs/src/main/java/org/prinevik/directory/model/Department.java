// Stand-in for the host platform: a department of an organization, with its head (table dir_department).
package org.prinevik.directory.model;

public class Department {
    private String id;
    private String name;
    private String description;
    private Organization organization;
    private Employment hod;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public Employment getHod() {
        return hod;
    }

    public void setHod(Employment hod) {
        this.hod = hod;
    }
}
