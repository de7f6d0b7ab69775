// Stand-in for the host platform: starts the host's Spring context and its web server (Jetty) with
// the routes the plug-in needs.
package org.prinevik.host;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class HostServer {
    private final ClassPathXmlApplicationContext context;
    private final Server server;

    private HostServer(ClassPathXmlApplicationContext context, Server server) {
        this.context = context;
        this.server = server;
    }

    /**
     * Starts the host on port (0 = any free port).
     */
    public static HostServer start(int port) throws Exception {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(new String[]{"hostApplicationContext.xml"}, false);
        AppUtil.setApplicationContext(context);
        context.refresh();

        Server server = new Server(port);
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        handler.addFilter(HostFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        handler.addServlet(ApiServlet.class, "/api/*");
        handler.addServlet(PluginServlet.class, "/plugin/*");
        handler.addServlet(ConsoleServlet.class, "/web/console/*");
        server.setHandler(handler);
        try {
            server.start();
        } catch (Exception e) {
            context.close();
            throw e;
        }
        return new HostServer(context, server);
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
        context.close();
        AppUtil.setApplicationContext(null);
    }

    public static void main(String[] args) throws Exception {
        HostServer host = start(Integer.getInteger("port", 8080));
        String url = "http://localhost:" + host.getPort();
        LogUtil.info(HostServer.class.getName(), "Host running at " + url + "/ ; API builder console (admin/admin): "
                + url + "/web/console/app/hr/1/cbuilder/api/design/API-demo");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.stop();
            } catch (Exception e) {
                LogUtil.error(HostServer.class.getName(), e, "stop");
            }
        }));
        host.server.join();
    }
}
