// Stand-in for the host platform: looks up app versions.
package org.prinevik.apps.app.service;

import java.util.Collection;

import org.hibernate.SessionFactory;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.commons.spring.model.AbstractSpringDao;

public class AppService extends AbstractSpringDao {

    /** The host context wires no session factory into this bean: it uses the shared one. */
    @Override
    public SessionFactory getSessionFactory() {
        return (SessionFactory) AppUtil.getApplicationContext().getBean("sessionFactory");
    }

    /** The published version of the app, or null. */
    public Long getPublishedVersion(String appId) {
        AppDefinition appDef = getPublishedAppDefinition(appId);
        return appDef != null ? appDef.getAppVersion() : null;
    }

    public AppDefinition getPublishedAppDefinition(String appId) {
        return first(find("AppDefinition", "where e.appId = ? and e.published = ?", new Object[]{appId, Boolean.TRUE}, null, null, 0, 1));
    }

    /**
     * The given version of the app (the published one when version is empty), also made the
     * current app definition.
     */
    public AppDefinition getAppDefinition(String appId, String version) {
        AppDefinition appDef;
        if (version == null || version.isEmpty()) {
            appDef = getPublishedAppDefinition(appId);
        } else {
            appDef = first(find("AppDefinition", "where e.appId = ? and e.appVersion = ?", new Object[]{appId, Long.valueOf(version)}, null, null, 0, 1));
        }
        AppUtil.setCurrentAppDefinition(appDef);
        return appDef;
    }

    private static AppDefinition first(Collection<AppDefinition> apps) {
        return apps.isEmpty() ? null : apps.iterator().next();
    }
}
