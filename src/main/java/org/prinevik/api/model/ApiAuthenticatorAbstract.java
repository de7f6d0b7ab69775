/*
 * Abstract base for pluggable authenticators of API calls; an implementation inspects the request,
 * may use the response, and returns whether the call passes.
 */
package org.prinevik.api.model;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.plugin.base.ExtDefaultPlugin;

/**
 * A custom authenticator of API calls, named by a credential's apiCustom; its properties come from
 * the credential's settingCustom. Implementations come from other plug-ins.
 */
public abstract class ApiAuthenticatorAbstract extends ExtDefaultPlugin {
    public abstract boolean authenticate(HttpServletRequest request, HttpServletResponse response);
}
