/*
 * Declares the data access operations for API log records: paged queries and counts, optionally
 * narrowed to one API key, lookup by id, save, and removal of all logs for one key.
 */
package org.prinevik.api.dao;

import java.util.Collection;

import org.prinevik.api.model.ApiLog;

public interface ApiLogDao {
    public Collection<ApiLog> find(final String condition, final Object[] params, String sort, Boolean desc, Integer start, Integer rows);
    public Collection<ApiLog> findByApiKey(final String apiKey, final String condition, final Object[] params, String sort, Boolean desc, Integer start, Integer rows);
    public Long count(String condition, Object[] params);
    public ApiLog get(String id);
    public Long countByApiKey(final String apiKey, final String condition, final Object[] params);
    public void save(ApiLog log);
    public void deleteByApiKey(String apiKey);
}
