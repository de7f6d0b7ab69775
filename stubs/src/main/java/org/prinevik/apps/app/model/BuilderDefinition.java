// Stand-in for the host platform: a builder definition of an app version (table app_builder, key id +
// appId + appVersion); json is the definition made in the builder.
package org.prinevik.apps.app.model;

import java.io.Serializable;
import java.util.Objects;

public class BuilderDefinition implements Serializable {
    private String id;
    private String appId;
    private Long appVersion;
    private String name;
    private String description;
    private String json;
    private AppDefinition appDefinition;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public AppDefinition getAppDefinition() {
        return appDefinition;
    }

    public void setAppDefinition(AppDefinition appDefinition) {
        this.appDefinition = appDefinition;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BuilderDefinition)) {
            return false;
        }
        BuilderDefinition other = (BuilderDefinition) o;
        return Objects.equals(id, other.id) && Objects.equals(appId, other.appId) && Objects.equals(appVersion, other.appVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, appId, appVersion);
    }
}
