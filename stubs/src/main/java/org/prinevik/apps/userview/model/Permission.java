// Stand-in for the host platform: base of the permission plug-ins that decide whether the current
// user is authorized.
package org.prinevik.apps.userview.model;

import java.util.Map;

import org.prinevik.directory.model.User;
import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class Permission extends ExtDefaultPlugin {
    private Map requestParameters;
    private User currentUser;

    public Map getRequestParameters() {
        return requestParameters;
    }

    public void setRequestParameters(Map requestParameters) {
        this.requestParameters = requestParameters;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    public abstract boolean isAuthorize();
}
