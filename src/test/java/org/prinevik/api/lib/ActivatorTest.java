/*
 * Checks that the activator's services reach the host's plugin manager: the builder and the five
 * API plug-ins are listed, each resolves by class name to an instance of exactly that class, and
 * exactly the five implement ApiPlugin. It then calls the builder's service URL with admin basic
 * auth and reads the className of every option in the JSON array it returns.
 */
package org.prinevik.api.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.prinevik.api.model.ApiPlugin;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.host.TestHost;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;

public class ActivatorTest {
    /**
     * The five API plug-ins; the builder is kept apart because it is registered but is not an
     * ApiPlugin.
     */
    private static final List<String> API_PLUGINS = Arrays.asList(
            AuditTrailAPI.class.getName(), FormAuditTrailAPI.class.getName(), DirectoryUserAPI.class.getName(),
            DirectoryDepartmentAPI.class.getName(), DirectoryGroupAPI.class.getName());
    private static final String BUILDER = "org.prinevik.api.service.ApiBuilder";

    @BeforeClass
    public static void startHost() {
        // Runs host() once before all tests, ahead of the first AppUtil.getApplicationContext
        // lookup.
        TestHost.host();
    }

    @Test
    public void registersTheSixPlugins() throws Exception {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");

        Set<String> registered = classNames(pluginManager.list(Plugin.class));
        assertTrue(registered.contains(BUILDER));
        // containsAll leaves room for other plug-ins that the host registers.
        assertTrue(registered.containsAll(API_PLUGINS));
        for (String className : registered) {
            Plugin plugin = pluginManager.getPlugin(className);
            assertNotNull(className, plugin);
            // getPlugin must return an object of exactly the registered class, not a subclass.
            assertEquals(className, plugin.getClass().getName());
        }
        // Exact equality: no other registered plug-in may implement ApiPlugin, and the builder
        // must not.
        assertEquals(new HashSet<>(API_PLUGINS), classNames(pluginManager.list(ApiPlugin.class)));

        // the builder's palette, served through the host, offers the same five
        HttpResponse<String> palette = TestHost.send("GET", "/plugin/" + BUILDER + "/service", null,
                "Authorization", TestHost.basic("admin", "admin"));
        // Any status other than 200 fails here, before the body is parsed.
        assertEquals(200, palette.statusCode());
        JSONArray options = new JSONArray(palette.body());
        Set<String> offered = new HashSet<>();
        for (int i = 0; i < options.length(); i++) {
            // Each option must be a JSON object carrying className; getJSONObject and getString
            // throw if either is missing.
            offered.add(options.getJSONObject(i).getString("className"));
        }
        assertEquals(new HashSet<>(API_PLUGINS), offered);
    }

    private static Set<String> classNames(java.util.Collection<Plugin> plugins) {
        // Collected into a set, so two registrations of one class count once.
        return plugins.stream().map(p -> p.getClass().getName()).collect(Collectors.toSet());
    }
}
