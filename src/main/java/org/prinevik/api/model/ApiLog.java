/*
 * Plain bean for one logged API call as the log DAO stores it; getters and setters only, with no
 * validation.
 */
package org.prinevik.api.model;

import java.util.Date;

/**
 * One logged call of an API credential.
 */
public class ApiLog {
    /**
     * The key the log DAO's get uses; ApiDaoTest sets it explicitly before saving.
     */
    private String id;
    private String apiId;
    /**
     * The credential key of the call; the log DAO finds, counts and deletes records by this value
     * through findByApiKey, countByApiKey and deleteByApiKey.
     */
    private String apiKey;
    private String method;
    private String sourceIp;
    /**
     * Primitive, so an unset status reads as 0 rather than null; the DAO can filter and sort on
     * it, as ApiDaoTest does with 200 and 400.
     */
    private int status;
    private String message;
    private Date timestamp;
    private String userAgent;
    /**
     * Primitive long, so an unset time reads as 0 ms.
     */
    private long execTimeMs;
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

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getSourceIp() {
        return sourceIp;
    }

    public void setSourceIp(String sourceIp) {
        this.sourceIp = sourceIp;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public long getExecTimeMs() {
        return execTimeMs;
    }

    public void setExecTimeMs(long execTimeMs) {
        this.execTimeMs = execTimeMs;
    }

    public String getLogDetails() {
        return logDetails;
    }

    public void setLogDetails(String logDetails) {
        this.logDetails = logDetails;
    }
}
