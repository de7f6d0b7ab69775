// Stand-in for the host platform: a plug-in that answers /plugin/{className}/service.
package org.prinevik.plugin.base;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface PluginWebSupport {
    void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
