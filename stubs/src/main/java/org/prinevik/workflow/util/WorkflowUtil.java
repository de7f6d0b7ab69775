// Stand-in for the host platform: the current request and the current user's roles.
package org.prinevik.workflow.util;

import javax.servlet.http.HttpServletRequest;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;
import org.prinevik.workflow.model.service.WorkflowUserManager;

public class WorkflowUtil {
    private static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<>();

    public static HttpServletRequest getHttpServletRequest() {
        return currentRequest.get();
    }

    /**
     * Set by the host filter for each request (null clears it).
     */
    public static void setHttpServletRequest(HttpServletRequest request) {
        if (request == null) {
            currentRequest.remove();
        } else {
            currentRequest.set(request);
        }
    }

    /**
     * Whether the current user holds the role with that id.
     */
    public static boolean isCurrentUserInRole(String role) {
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        User user = wum.getCurrentUser();
        if (user == null || user.getRoles() == null) {
            return false;
        }
        for (Role r : user.getRoles()) {
            if (r.getId().equals(role)) {
                return true;
            }
        }
        return false;
    }
}
