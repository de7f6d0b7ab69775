// Stand-in for the host platform: keeps the current request and the logged-in user for the thread,
// and logs users in with HTTP Basic (required on the console, optional on plug-in routes).
package org.prinevik.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.FileStore;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.User;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.orm.hibernate5.SessionHolder;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class HostFilter implements Filter {
    /** Session attribute holding the logged-in username. */
    public static final String SESSION_USER = "hostUsername";

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        String path = request.getRequestURI().substring(request.getContextPath().length());
        boolean console = path.equals("/web/console") || path.startsWith("/web/console/");
        boolean plugin = path.startsWith("/plugin/");
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        // one Hibernate session for the whole request; each DAO call still runs its own transaction
        SessionFactory sessionFactory = (SessionFactory) AppUtil.getApplicationContext().getBean("sessionFactory");
        Session hibernateSession = sessionFactory.openSession();
        hibernateSession.setHibernateFlushMode(FlushMode.MANUAL);
        TransactionSynchronizationManager.bindResource(sessionFactory, new SessionHolder(hibernateSession));
        try {
            WorkflowUtil.setHttpServletRequest(request);
            // the Authorization header of /api/* belongs to the plug-in's basic credential type
            String header = request.getHeader("Authorization");
            if ((console || plugin) && header != null && header.startsWith("Basic ")) {
                if (!login(request, header) && console) {
                    challenge(response);
                    return;
                }
            }
            HttpSession session = request.getSession(false);
            String username = session != null ? (String) session.getAttribute(SESSION_USER) : null;
            User user = null;
            if (username != null) {
                user = ((UserDao) AppUtil.getApplicationContext().getBean("userDao")).getUser(username);
                if (user != null && Integer.valueOf(0).equals(user.getActive())) {
                    user = null;
                }
            }
            if (user != null) {
                wum.setCurrentThreadUser(user);
            } else if (console) {
                challenge(response);
                return;
            }
            chain.doFilter(request, response);
        } finally {
            WorkflowUtil.setHttpServletRequest(null);
            wum.clearCurrentThreadUser();
            AppUtil.setCurrentAppDefinition(null);
            FileStore.setFileMap(null);
            SecurityContextHolder.clearContext();
            TransactionSynchronizationManager.unbindResource(sessionFactory);
            hibernateSession.close();
        }
    }

    /**
     * Checks the Basic credentials against the authenticationManager bean; on success the username
     * is kept in the HTTP session.
     */
    private boolean login(HttpServletRequest request, String header) {
        try {
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            if (colon < 0) {
                return false;
            }
            AuthenticationManager manager = (AuthenticationManager) AppUtil.getApplicationContext().getBean("authenticationManager");
            Authentication result = manager.authenticate(new UsernamePasswordAuthenticationToken(decoded.substring(0, colon), decoded.substring(colon + 1)));
            HttpSession session = request.getSession(false);
            if (session != null && !result.getName().equals(session.getAttribute(SESSION_USER))) {
                request.changeSessionId();
            }
            request.getSession(true).setAttribute(SESSION_USER, result.getName());
            return true;
        } catch (IllegalArgumentException | AuthenticationException e) {
            return false;
        }
    }

    private static void challenge(HttpServletResponse response) throws IOException {
        response.setHeader("WWW-Authenticate", "Basic realm=\"Host console\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }
}
