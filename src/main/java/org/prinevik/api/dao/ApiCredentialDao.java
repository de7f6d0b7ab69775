/*
 * Declares the data access operations for API credential records: paged queries and counts,
 * optionally narrowed to one API id, plus lookup, save and delete by id.
 */
package org.prinevik.api.dao;

import java.util.Collection;

import org.prinevik.api.model.ApiCredential;

public interface ApiCredentialDao {
    public Collection<ApiCredential> find(final String condition, final Object[] params,
            final String sort, final Boolean desc, final Integer start, final Integer rows);
    /**
     * The ApiId variants add a match on the given API id to whatever condition and params the
     * caller supplies.
     */
    public Collection<ApiCredential> findByApiId(final String apiId, final String condition, 
            final Object[] params, final String sort, final Boolean desc, 
            final Integer start, final Integer rows);
    public Long count(final String condition, final Object[] params);
    public Long countByApiId(final String apiId, final String condition, 
            final Object[] params);
    
    public ApiCredential get(String id);    
    public void save(ApiCredential apiCredential);
    public void delete(String id);
}
