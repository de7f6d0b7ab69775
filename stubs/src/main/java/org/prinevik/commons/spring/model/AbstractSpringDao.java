// Stand-in for the host platform: base of the DAOs, over the host's one Hibernate session factory.
package org.prinevik.commons.spring.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.query.Query;
import org.hibernate.type.ComponentType;
import org.hibernate.type.Type;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Every helper runs in a transaction of the transactionTemplate bean: it joins the caller's
 * transaction or opens one. Entities are named by their hbm.xml entity-name (the simple class name).
 */
public abstract class AbstractSpringDao {
    private SessionFactory sessionFactory;

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    protected <T> T inTransaction(TransactionCallback<T> callback) {
        TransactionTemplate template = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
        return template.execute(callback);
    }

    /**
     * Runs the callback in a transaction; a failure is logged and answers false.
     */
    protected boolean attempt(String action, TransactionCallback<Boolean> callback) {
        try {
            return inTransaction(callback);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, action);
            return false;
        }
    }

    /** Saves a new entity: false when its id is taken or the save fails. */
    protected boolean saveNew(String entityName, String id, Object obj) {
        return attempt("add " + entityName + " " + id, ts -> {
            if (find(entityName, id) != null) {
                return false;
            }
            save(entityName, obj);
            return true;
        });
    }

    /** Merges a stored entity: false when it is unknown or the update fails. */
    protected boolean mergeExisting(String entityName, String id, Object obj) {
        return attempt("update " + entityName + " " + id, ts -> {
            if (find(entityName, id) == null) {
                return false;
            }
            merge(entityName, obj);
            return true;
        });
    }

    protected Session currentSession() {
        return getSessionFactory().getCurrentSession();
    }

    protected Object find(String entityName, String id) {
        if (id == null) {
            return null;
        }
        return inTransaction(ts -> currentSession().get(entityName, id));
    }

    /**
     * "from entityName e condition", the condition's ? bound to params in order; ordered by e.sort
     * when sort names a property (or key property) of the entity; start and rows page the result.
     */
    protected Collection find(String entityName, String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows) {
        return inTransaction(ts -> {
            String hql = "from " + entityName + " e " + (condition != null ? condition : "");
            if (isProperty(entityName, sort)) {
                hql += " order by e." + sort + (Boolean.TRUE.equals(desc) ? " desc" : "");
            }
            Query query = createQuery(hql, params);
            if (start != null && start > 0) {
                query.setFirstResult(start);
            }
            if (rows != null && rows > 0) {
                query.setMaxResults(rows);
            }
            return query.list();
        });
    }

    protected Long count(String entityName, String condition, Object[] params) {
        return inTransaction(ts -> (Long) createQuery("select count(*) from " + entityName + " e "
                + (condition != null ? condition : ""), params).uniqueResult());
    }

    protected void saveOrUpdate(String entityName, Object obj) {
        inTransaction(ts -> {
            currentSession().saveOrUpdate(entityName, obj);
            return null;
        });
    }

    protected Serializable save(String entityName, Object obj) {
        return inTransaction(ts -> currentSession().save(entityName, obj));
    }

    protected Object merge(String entityName, Object obj) {
        return inTransaction(ts -> currentSession().merge(entityName, obj));
    }

    protected void delete(String entityName, Object obj) {
        inTransaction(ts -> {
            currentSession().delete(entityName, obj);
            return null;
        });
    }

    /**
     * A query whose legacy ? placeholders (outside quoted literals) become ?1..?n, bound to params
     * in order.
     */
    protected Query createQuery(String hql, Object[] params) {
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        int n = 0;
        for (int i = 0; i < hql.length(); i++) {
            char c = hql.charAt(i);
            sb.append(c);
            if (c == '\'') {
                quoted = !quoted;
            } else if (c == '?' && !quoted && (i + 1 == hql.length() || !Character.isDigit(hql.charAt(i + 1)))) {
                sb.append(++n);
            }
        }
        Query query = currentSession().createQuery(sb.toString());
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                query.setParameter(i + 1, params[i]);
            }
        }
        return query;
    }

    protected boolean isProperty(String entityName, String name) {
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            return false;
        }
        EntityPersister persister = getSessionFactory().unwrap(SessionFactoryImplementor.class).getMetamodel().entityPersister(entityName);
        Type idType = persister.getIdentifierType();
        return name.equals(persister.getIdentifierPropertyName()) || Arrays.asList(persister.getPropertyNames()).contains(name)
                || (idType instanceof ComponentType && Arrays.asList(((ComponentType) idType).getPropertyNames()).contains(name));
    }
}
