// Stand-in for the host platform: the builder definitions of the apps.
package org.prinevik.apps.app.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.BuilderDefinition;
import org.prinevik.commons.spring.model.AbstractSpringDao;

/** Saving a definition marks its app version as modified now. */
public class BuilderDefinitionDao extends AbstractSpringDao {

    /**
     * The definitions matching condition (empty or starting with "and", e.g. "and id=?"; its ? bound
     * to params), in the given app version or, with appDef null, in every app.
     */
    public Collection<BuilderDefinition> find(String condition, Object[] params, AppDefinition appDef, String sort,
            Boolean desc, Integer start, Integer rows) {
        String cond = "where 1=1 " + (condition != null ? condition : "");
        List<Object> args = new ArrayList<>();
        if (params != null) {
            args.addAll(Arrays.asList(params));
        }
        if (appDef != null) {
            cond += " and e.appId = ? and e.appVersion = ?";
            args.add(appDef.getAppId());
            args.add(appDef.getAppVersion());
        }
        return find("BuilderDefinition", cond, args.toArray(), sort, desc, start, rows);
    }

    public BuilderDefinition loadById(String id, AppDefinition appDef) {
        Collection<BuilderDefinition> defs = find("and e.id = ?", new Object[]{id}, appDef, null, null, 0, 1);
        return defs.isEmpty() ? null : defs.iterator().next();
    }

    public void add(BuilderDefinition def) {
        inTransaction(ts -> {
            fillAppKey(def);
            save("BuilderDefinition", def);
            touchApp(def);
            return null;
        });
    }

    public void update(BuilderDefinition def) {
        inTransaction(ts -> {
            fillAppKey(def);
            merge("BuilderDefinition", def);
            touchApp(def);
            return null;
        });
    }

    /** appId and appVersion follow the definition's app when they are not set. */
    protected void fillAppKey(BuilderDefinition def) {
        if (def.getAppDefinition() != null && def.getAppId() == null) {
            def.setAppId(def.getAppDefinition().getAppId());
        }
        if (def.getAppDefinition() != null && def.getAppVersion() == null) {
            def.setAppVersion(def.getAppDefinition().getAppVersion());
        }
    }

    protected void touchApp(BuilderDefinition def) {
        Collection<AppDefinition> apps = find("AppDefinition", "where e.appId = ? and e.appVersion = ?",
                new Object[]{def.getAppId(), def.getAppVersion()}, null, null, null, null);
        for (AppDefinition app : apps) {
            app.setDateModified(new Date());
        }
    }
}
