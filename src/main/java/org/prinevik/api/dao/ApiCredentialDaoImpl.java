/*
 * Stores and queries API credentials by running each operation inside a Spring TransactionTemplate
 * and handing the work to the inherited generic find, count, saveOrUpdate and delete helpers with
 * the entity name "ApiCredential". The ApiId variants extend the caller's condition and parameter
 * array before querying. Every method catches any exception and logs it under this class's name.
 * The query methods then return null, and the void methods return normally, so a caller sees a
 * failure only as a null result or a change that did not happen.
 */
package org.prinevik.api.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.prinevik.api.model.ApiCredential;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.commons.util.LogUtil;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class ApiCredentialDaoImpl extends AbstractSpringDao implements ApiCredentialDao {

    public Collection<ApiCredential> find(final String condition, final Object[] params,
            final String sort, final Boolean desc, final Integer start, final Integer rows) {
        try {
            // The template is looked up by bean name on every call instead of being kept in a
            // field, so a context with no bean named transactionTemplate makes this method log the
            // error and return null.
            final TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");

            // Whatever the callback returns becomes the return value of execute; the cast to a
            // collection of credentials is unchecked.
            return (Collection<ApiCredential>) transactionTemplate.execute(new TransactionCallback() {
                public Object doInTransaction(TransactionStatus ts) {
                    return find("ApiCredential", condition, params, sort, desc, start, rows);
                }
            });
        } catch (Exception e) {
            LogUtil.error(ApiCredentialDaoImpl.class.getName(), e, "");
        }
        return null;
    }
    
    public Collection<ApiCredential> findByApiId(final String apiId, final String condition, 
            final Object[] params, final String sort, final Boolean desc, 
            final Integer start, final Integer rows) {
        try {
            final TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");

            return (Collection<ApiCredential>) transactionTemplate.execute(new TransactionCallback() {
                public Object doInTransaction(TransactionStatus ts) {
                    // The condition is extended by plain string concatenation, so a non-empty
                    // condition must already begin with where and refer to the entity as e; for
                    // example "where e.name = ?" becomes "where e.name = ? and e.apiId = ?".
                    String conds = condition;
                    if (conds == null || conds.isEmpty()) {
                        conds = "where e.apiId = ?";
                    } else {
                        conds += " and e.apiId = ?";
                    }
                    // The apiId is added last so that it binds to the placeholder appended last:
                    // params ["x"] with apiId "a1" are sent as ["x", "a1"], and null params are
                    // sent as ["a1"].
                    List list = new ArrayList();
                    if (params != null) {
                        list.addAll(Arrays.asList(params));
                    }
                    list.add(apiId);
                    return find("ApiCredential", conds, list.toArray(), sort, desc, start, rows);
                }
            });
        } catch (Exception e) {
            LogUtil.error(ApiCredentialDaoImpl.class.getName(), e, "");
        }
        return null;
    }

    public Long count(final String condition, final Object[] params) {
        try {
            final TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");

            return (Long) transactionTemplate.execute(new TransactionCallback() {
                public Object doInTransaction(TransactionStatus ts) {
                    return count("ApiCredential", condition, params);
                }
            });
        } catch (Exception e) {
            LogUtil.error(ApiCredentialDaoImpl.class.getName(), e, "");
        }
        return null;
    }
    
    public Long countByApiId(final String apiId, final String condition, 
            final Object[] params) {
        try {
            final TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");

            return (Long) transactionTemplate.execute(new TransactionCallback() {
                public Object doInTransaction(TransactionStatus ts) {
                    // Builds the same condition and parameter list as findByApiId, so a count and
                    // a page for one API use the same filter.
                    String conds = condition;
                    if (conds == null || conds.isEmpty()) {
                        conds = "where e.apiId = ?";
                    } else {
                        conds += " and e.apiId = ?";
                    }
                    
                    List list = new ArrayList();
                    if (params != null) {
                        list.addAll(Arrays.asList(params));
                    }
                    list.add(apiId);
                    return count("ApiCredential", conds, list.toArray());
                }
            });
        } catch (Exception e) {
            LogUtil.error(ApiCredentialDaoImpl.class.getName(), e, "");
        }
        return null;
    }

    public ApiCredential get(final String id) {
        try {
            final TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");

            // Lookup by primary key through the inherited find(entityName, id); any exception is
            // logged and null is returned.
            return (ApiCredential) transactionTemplate.execute(new TransactionCallback() {
                public Object doInTransaction(TransactionStatus ts) {
                    return find("ApiCredential", id);
                }
            });
        } catch (Exception e) {
            LogUtil.error(ApiCredentialDaoImpl.class.getName(), e, "");
        }
        return null;
    }

    public void save(final ApiCredential apiCredential) {
        try {
            final TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");

            transactionTemplate.execute(new TransactionCallback() {
                public Object doInTransaction(TransactionStatus ts) {
                    saveOrUpdate("ApiCredential", apiCredential);
                    // The callback returns Boolean.TRUE only because it must return an Object;
                    // save ignores the result of execute.
                    return Boolean.TRUE;
                }
            });
        } catch (Exception e) {
            LogUtil.error(ApiCredentialDaoImpl.class.getName(), e, "");
        }
    }

    public void delete(final String id) {
        try {
            // The credential is loaded in its own transaction through get and removed in a second
            // one; for an unknown id or a failed lookup get returns null and nothing is deleted.
            final ApiCredential apiCredential = get(id);
            if (apiCredential != null) {
                final TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");

                transactionTemplate.execute(new TransactionCallback() {
                    public Object doInTransaction(TransactionStatus ts) {
                        // The loaded object is passed, not the id, which is why the lookup above
                        // has to succeed first.
                        delete("ApiCredential", apiCredential);
                        return Boolean.TRUE;
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.error(ApiCredentialDaoImpl.class.getName(), e, "");
        }
    }
}
