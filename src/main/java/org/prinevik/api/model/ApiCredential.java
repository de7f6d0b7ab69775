/*
 * Plain bean holding one API credential as the credential DAO stores it; every property is a
 * string with a getter and setter and no validation, so nulls and any text pass through unchanged.
 */
package org.prinevik.api.model;

/**
 * A credential of API calls; its id is the api key. type is simple, token or basic.
 */
public class ApiCredential {
    /**
     * The key by which the DAO's get and delete find a credential; saving again with an existing
     * id updates that row, as ApiDaoTest shows by re-saving dk3 with type basic.
     */
    private String id;
    /**
     * Groups credentials: the DAO's findByApiId and countByApiId filter on it, so several
     * credentials, like dk1 and dk2 in ApiDaoTest, can share one value.
     */
    private String apiId;
    private String apiSecret;
    /**
     * Free text; nothing in this bean checks it against the three types, so any string is stored.
     */
    private String type;
    private String setting;
    private String customAuthMethod;
    private String settingCustom;
    private String apiCustom;
    private String domainWhitelist;
    private String ipWhitelist;
    private String log;
    private String logDetails;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public void setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }

    public String getCustomAuthMethod() {
        return customAuthMethod;
    }

    public void setCustomAuthMethod(String customAuthMethod) {
        this.customAuthMethod = customAuthMethod;
    }

    public String getSettingCustom() {
        return settingCustom;
    }

    public void setSettingCustom(String settingCustom) {
        this.settingCustom = settingCustom;
    }

    public String getApiCustom() {
        return apiCustom;
    }

    public void setApiCustom(String apiCustom) {
        this.apiCustom = apiCustom;
    }

    public String getDomainWhitelist() {
        return domainWhitelist;
    }

    public void setDomainWhitelist(String domainWhitelist) {
        this.domainWhitelist = domainWhitelist;
    }

    public String getIpWhitelist() {
        return ipWhitelist;
    }

    public void setIpWhitelist(String ipWhitelist) {
        this.ipWhitelist = ipWhitelist;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getLogDetails() {
        return logDetails;
    }

    public void setLogDetails(String logDetails) {
        this.logDetails = logDetails;
    }
}
