/*
 * Stores and queries API call logs by wrapping each operation in a Spring TransactionTemplate
 * taken from the application context and delegating to the inherited generic helpers with the
 * entity name "ApiLog". The ApiKey variants append a match on the key to the caller's condition
 * and parameters. deleteByApiKey builds on findByApiKey: it first loads all matching logs, then
 * deletes them together in one later transaction. Every method logs any exception under this
 * class's name and then returns null or returns normally.
 */
package org.prinevik.api.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.prinevik.api.model.ApiLog;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.commons.util.LogUtil;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class ApiLogDaoImpl extends AbstractSpringDao implements ApiLogDao {

    public Collection<ApiLog> find(final String condition, final Object[] params, final String sort, final Boolean desc, final Integer start, final Integer rows) {
        try {
            // The template bean is fetched by name on each call; if that lookup throws, the catch
            // below logs it and the method returns null.
            final TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            // The collection produced inside the callback is passed through execute unchanged and
            // cast without a check.
            return (Collection<ApiLog>) transactionTemplate.execute(new TransactionCallback() {
                public Object doInTransaction(TransactionStatus ts) {
                    return find("ApiLog", condition, params, sort, desc, start, rows);
                }
            });
        } catch (Exception e) {
            LogUtil.error(ApiLogDaoImpl.class.getName(), e, "");
        }
        return null;
    }
        
    public Collection<ApiLog> findByApiKey(final String apiKey, final String condition, final Object[] params, final String sort, final Boolean desc, final Integer start, final Integer rows) {
        try {
            final TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            return (Collection<ApiLog>) transactionTemplate.execute(new TransactionCallback() {
                public Object doInTransaction(TransactionStatus ts) {
                    // A non-empty condition has " and e.apiKey = ?" appended directly, so it must
                    // already start with where and use the alias e, as in "where e.status = ?"
                    // becoming "where e.status = ? and e.apiKey = ?".
                    String conds = condition;
                    if (conds == null || conds.isEmpty()) {
                        conds = "where e.apiKey = ?";
                    } else {
                        conds += " and e.apiKey = ?";
                    }
                    // The key is placed after the caller's params so it binds to the last
                    // placeholder; params ["ok"] with key "k1" become ["ok", "k1"], and null
                    // params become ["k1"].
                    List list = new ArrayList();
                    if (params != null) {
                        list.addAll(Arrays.asList(params));
                    }
                    list.add(apiKey);
                    return find("ApiLog", conds, list.toArray(), sort, desc, start, rows);
                }
            });
        } catch (Exception e) {
            LogUtil.error(ApiLogDaoImpl.class.getName(), e, "");
        }
        return null;
    }
        
    public Long count(final String condition, final Object[] params) {
        try {
            final TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            return (Long) transactionTemplate.execute(new TransactionCallback() {
                public Object doInTransaction(TransactionStatus ts) {
                    return count("ApiLog", condition, params);
                }
            });
        } catch (Exception e) {
            LogUtil.error(ApiLogDaoImpl.class.getName(), e, "");
        }
        return null;
    }
    
    public Long countByApiKey(final String apiKey, final String condition, final Object[] params) {
        try {
            final TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            return (Long) transactionTemplate.execute(new TransactionCallback() {
                public Object doInTransaction(TransactionStatus ts) {
                    // Uses the same condition and parameter building as findByApiKey, so a count
                    // matches the rows that query would return for the same arguments.
                    String conds = condition;
                    if (conds == null || conds.isEmpty()) {
                        conds = "where e.apiKey = ?";
                    } else {
                        conds += " and e.apiKey = ?";
                    }
                    List list = new ArrayList();
                    if (params != null) {
                        list.addAll(Arrays.asList(params));
                    }
                    list.add(apiKey);
                    return count("ApiLog", conds, list.toArray());
                }
            });
        } catch (Exception e) {
            LogUtil.error(ApiLogDaoImpl.class.getName(), e, "");
        }
        return null;
    }
    
    public void save(final ApiLog log) {
        try {
            final TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            transactionTemplate.execute(new TransactionCallback() {
                public Object doInTransaction(TransactionStatus ts) {
                    saveOrUpdate("ApiLog", log);
                    // Boolean.TRUE only satisfies the callback's return type; save does not read
                    // the result of execute.
                    return Boolean.TRUE;
                }
            });
        } catch (Exception e) {
            LogUtil.error(ApiLogDaoImpl.class.getName(), e, "");
        }
    }
    
    public void deleteByApiKey(final String apiKey) {
        try {
            // Null is passed for condition, params, sort and paging, so the only filter is the key
            // itself; because findByApiKey returns null on failure, a failed lookup leads to no
            // deletion.
            final Collection<ApiLog> logs = findByApiKey(apiKey, null, null, null, null, null, null);
            if (logs != null && !logs.isEmpty()) {
                final TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
                // All matching logs are deleted inside one transaction, separate from the one that
                // loaded them.
                transactionTemplate.execute(new TransactionCallback() {
                    public Object doInTransaction(TransactionStatus ts) {
                        // Each log object is deleted one by one, so the work grows with the number
                        // of logs stored for the key.
                        for (ApiLog l : logs) {
                            delete("ApiLog", l);
                        }
                        return Boolean.TRUE;
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.error(ApiLogDaoImpl.class.getName(), e, "");
        }
    }
    
    public ApiLog get(final String id) {
         try {
            final TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");

            // Lookup by primary key through the inherited find(entityName, id); any exception is
            // logged and null is returned.
            return (ApiLog) transactionTemplate.execute(new TransactionCallback() {
                public Object doInTransaction(TransactionStatus ts) {
                    return find("ApiLog", id);
                }
            });
        } catch (Exception e) {
            LogUtil.error(ApiLogDaoImpl.class.getName(), e, "");
        }
        return null;
    }
}
