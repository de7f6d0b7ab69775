// Stand-in for the host platform: who the current user is.
package org.prinevik.workflow.model.service;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.User;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class WorkflowUserManager {
    public static final String ROLE_ANONYMOUS = "roleAnonymous";

    private final ThreadLocal<User> currentThreadUser = new ThreadLocal<>();

    /**
     * The user set for this thread, else the user named by the security context's authentication,
     * else null.
     */
    public User getCurrentUser() {
        User user = currentThreadUser.get();
        if (user != null) {
            return user;
        }
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null && auth.isAuthenticated() && auth.getName() != null) {
            UserDao userDao = (UserDao) AppUtil.getApplicationContext().getBean("userDao");
            return userDao.getUser(auth.getName());
        }
        return null;
    }

    /**
     * The current user's username, "roleAnonymous" when there is none.
     */
    public String getCurrentUsername() {
        User user = getCurrentUser();
        return user != null ? user.getUsername() : ROLE_ANONYMOUS;
    }

    public void setCurrentThreadUser(User user) {
        currentThreadUser.set(user);
    }

    public void clearCurrentThreadUser() {
        currentThreadUser.remove();
    }
}
