/*
 * Lazily builds one Spring context for this plug-in on first use and shares it through
 * getInstance, whose synchronization lets only one be built. The context is created unrefreshed so
 * that this class's loader can be set before refresh, with the host's application context as
 * parent so the host's beans stay visible to it.
 */
package org.prinevik.api.service;

import org.prinevik.apps.app.service.AppUtil;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Holds the plug-in's own Spring context (apiApplicationContext.xml), a child of the host's, with
 * the beans apiCredentialDao and apiLogDao.
 */
public class ApiAppContext {
    private static ApiAppContext instance;
    private final ApplicationContext appContext;

    public static synchronized ApiAppContext getInstance() {
        if (instance == null) {
            instance = new ApiAppContext();
        }
        return instance;
    }

    private ApiAppContext() {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
                new String[]{"apiApplicationContext.xml"}, false, AppUtil.getApplicationContext());
        context.setClassLoader(ApiAppContext.class.getClassLoader());
        // Refresh only after setClassLoader, so the beans are loaded with the loader that was set.
        context.refresh();
        appContext = context;
    }

    public ApplicationContext getAppContext() {
        return appContext;
    }
}
