// Stand-in for the host platform: a version of an app (table app_app, key appId + appVersion).
package org.prinevik.apps.app.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class AppDefinition implements Serializable {
    private String appId;
    private Long appVersion;
    private String name;
    private Boolean published;
    private Date dateModified;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(Long appVersion) {
        this.appVersion = appVersion;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getPublished() {
        return published;
    }

    public void setPublished(Boolean published) {
        this.published = published;
    }

    public Date getDateModified() {
        return dateModified;
    }

    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppDefinition)) {
            return false;
        }
        AppDefinition other = (AppDefinition) o;
        return Objects.equals(appId, other.appId) && Objects.equals(appVersion, other.appVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, appVersion);
    }
}
