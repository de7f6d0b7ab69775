// Stand-in for the host platform: the plug-in runtime, an embedded Apache Felix framework whose
// services are the installed plug-ins.
package org.prinevik.plugin.base;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;
import org.apache.commons.io.FileUtils;
import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.commons.util.LogUtil;

public class PluginManager {
    private List<String> activators = new ArrayList<>();
    private final List<BundleActivator> started = new ArrayList<>();
    private final Map<ClassLoader, Configuration> templateConfigs = new ConcurrentHashMap<>();
    private Felix felix;
    private File storageDir;

    public void setActivators(List<String> activators) {
        this.activators = activators;
    }

    /**
     * Starts Felix with a fresh storage folder, then the activators with its bundle context.
     */
    public void init() throws Exception {
        storageDir = Files.createTempDirectory("host-felix").toFile();
        Map<String, Object> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, storageDir.getAbsolutePath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        felix = new Felix(config);
        felix.start();
        for (String className : activators) {
            BundleActivator activator = (BundleActivator) Class.forName(className).getDeclaredConstructor().newInstance();
            activator.start(felix.getBundleContext());
            started.add(activator);
            LogUtil.info(PluginManager.class.getName(), "Started " + className);
        }
    }

    public void shutdown() throws Exception {
        for (BundleActivator activator : started) {
            try {
                activator.stop(felix.getBundleContext());
            } catch (Exception e) {
                LogUtil.error(PluginManager.class.getName(), e, activator.getClass().getName());
            }
        }
        started.clear();
        if (felix != null) {
            felix.stop();
            felix.waitForStop(10000);
            felix = null;
        }
        FileUtils.deleteQuietly(storageDir);
    }

    /**
     * A new instance of the plug-in registered under className, or of that plug-in class on the host
     * class path; null when there is none.
     */
    public Plugin getPlugin(String className) {
        return newInstance(getPluginClass(className));
    }

    /**
     * New instances of the registered plug-ins whose class is assignable to type, in registration order.
     */
    public Collection<Plugin> list(Class type) {
        Collection<Plugin> plugins = new ArrayList<>();
        try {
            ServiceReference<?>[] refs = felix.getBundleContext().getAllServiceReferences(null, null);
            if (refs == null) {
                return plugins;
            }
            Arrays.sort(refs, Comparator.comparingLong(ref -> (Long) ref.getProperty(Constants.SERVICE_ID)));
            for (ServiceReference<?> ref : refs) {
                Object service = getService(ref);
                if (service instanceof Plugin && type.isAssignableFrom(service.getClass())) {
                    Plugin plugin = newInstance(service.getClass());
                    if (plugin != null) {
                        plugins.add(plugin);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error(PluginManager.class.getName(), e, "list " + type);
        }
        return plugins;
    }

    /**
     * The class of the plug-in named className (registered, else a plug-in class on the host class
     * path), or null. Host code uses its class loader for the plug-in's resources.
     */
    public Class<?> getPluginClass(String className) {
        if (className == null || className.isEmpty() || felix == null) {
            return null;
        }
        BundleContext context = felix.getBundleContext();
        ServiceReference<?> ref = context.getServiceReference(className);
        if (ref != null) {
            Object service = getService(ref);
            if (service != null) {
                return service.getClass();
            }
        }
        try {
            Class<?> cls = Class.forName(className, false, PluginManager.class.getClassLoader());
            if (Plugin.class.isAssignableFrom(cls) && !Modifier.isAbstract(cls.getModifiers()) && !cls.isInterface()) {
                return cls;
            }
        } catch (ClassNotFoundException | LinkageError e) {
            // not on the host class path
        }
        return null;
    }

    /**
     * Renders the FreeMarker template at templatePath of the plug-in's class loader with model; when
     * translationPath is given, each @@key@@ of the output is replaced by its message.
     */
    public String getPluginFreeMarkerTemplate(Map model, String pluginName, String templatePath, String translationPath) {
        Class<?> cls = getPluginClass(pluginName);
        ClassLoader loader = cls != null ? cls.getClassLoader() : PluginManager.class.getClassLoader();
        Configuration config = templateConfigs.computeIfAbsent(loader, l -> {
            Configuration c = new Configuration(Configuration.VERSION_2_3_34);
            c.setClassLoaderForTemplateLoading(l, "");
            c.setDefaultEncoding("UTF-8");
            c.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
            c.setLogTemplateExceptions(false);
            return c;
        });
        try {
            Template template = config.getTemplate(templatePath.startsWith("/") ? templatePath.substring(1) : templatePath);
            StringWriter out = new StringWriter();
            template.process(model, out);
            String result = out.toString();
            if (translationPath != null) {
                result = AppPluginUtil.translate(result, pluginName, translationPath, false);
            }
            return result;
        } catch (Exception e) {
            LogUtil.error(PluginManager.class.getName(), e, pluginName + " " + templatePath);
            return "";
        }
    }

    private Object getService(ServiceReference<?> ref) {
        BundleContext context = felix.getBundleContext();
        try {
            return context.getService(ref);
        } finally {
            context.ungetService(ref);
        }
    }

    private Plugin newInstance(Class<?> cls) {
        if (cls == null) {
            return null;
        }
        try {
            Object instance = cls.getDeclaredConstructor().newInstance();
            return instance instanceof Plugin ? (Plugin) instance : null;
        } catch (Exception e) {
            LogUtil.error(PluginManager.class.getName(), e, cls.getName());
            return null;
        }
    }
}
