// Stand-in for the host platform: stands in for an authenticator plug-in another plug-in would
// provide; authenticates a call whose request header named by property "header" equals property "value".
package org.prinevik.host;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.api.model.ApiAuthenticatorAbstract;

public class HeaderAuthenticator extends ApiAuthenticatorAbstract {

    public String getName() {
        return "headerAuthenticator";
    }

    public String getVersion() {
        return "1.0";
    }

    public String getDescription() {
        return "Authenticates calls carrying a set header value";
    }

    public String getLabel() {
        return "Header";
    }

    public String getClassName() {
        return getClass().getName();
    }

    public boolean authenticate(HttpServletRequest request, HttpServletResponse response) {
        String header = getPropertyString("header");
        return !header.isEmpty() && getPropertyString("value").equals(request.getHeader(header));
    }
}
