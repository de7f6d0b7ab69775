/*
 * Bundle activator: on start it creates one instance each of the builder and the five API plug-ins
 * and registers each under its own class name, keeping every registration; on stop it unregisters
 * them all. start must run before stop, since stop walks the list that start creates.
 */
package org.prinevik.api.lib;

import java.util.ArrayList;
import java.util.Collection;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.prinevik.api.service.ApiBuilder;

/**
 * Registers the builder and the API plug-ins with the host's plug-in registry.
 */
public class Activator implements BundleActivator {
    public static final String VERSION = "1.0.0";

    /**
     * Created by start; stop reads it without a null check, so it throws a NullPointerException if
     * it runs before start.
     */
    protected Collection<ServiceRegistration> registrationList;

    public void start(BundleContext context) {
        registrationList = new ArrayList<>();
        // Registered with no service properties; the service name is the class name, the same name
        // that ActivatorTest passes to the plugin manager to look each one up.
        registrationList.add(context.registerService(ApiBuilder.class.getName(), new ApiBuilder(), null));
        registrationList.add(context.registerService(AuditTrailAPI.class.getName(), new AuditTrailAPI(), null));
        registrationList.add(context.registerService(FormAuditTrailAPI.class.getName(), new FormAuditTrailAPI(), null));
        registrationList.add(context.registerService(DirectoryUserAPI.class.getName(), new DirectoryUserAPI(), null));
        registrationList.add(context.registerService(DirectoryDepartmentAPI.class.getName(), new DirectoryDepartmentAPI(), null));
        registrationList.add(context.registerService(DirectoryGroupAPI.class.getName(), new DirectoryGroupAPI(), null));
    }

    public void stop(BundleContext context) {
        for (ServiceRegistration registration : registrationList) {
            registration.unregister();
        }
    }

    public static String getVersion() {
        return VERSION;
    }
}
