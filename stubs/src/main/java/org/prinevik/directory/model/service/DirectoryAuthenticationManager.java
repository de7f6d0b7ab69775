// Stand-in for the host platform: checks a username and password against the directory.
package org.prinevik.directory.model.service;

import java.util.ArrayList;
import java.util.List;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * A user who is not inactive (active 0) and whose stored password is the MD5 hex of the given one
 * is authenticated, with the ids of the user's roles as authorities.
 */
public class DirectoryAuthenticationManager implements AuthenticationManager {

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        String username = authentication.getName();
        Object password = authentication.getCredentials();
        UserDao userDao = (UserDao) AppUtil.getApplicationContext().getBean("userDao");
        User user = username != null ? userDao.getUser(username) : null;
        if (user == null || password == null || user.getPassword() == null
                || !user.getPassword().equals(StringUtil.md5Base16(password.toString()))
                || Integer.valueOf(0).equals(user.getActive())) {
            throw new BadCredentialsException("Bad credentials");
        }
        List<GrantedAuthority> authorities = new ArrayList<>();
        if (user.getRoles() != null) {
            for (Role role : user.getRoles()) {
                authorities.add(new SimpleGrantedAuthority(role.getId()));
            }
        }
        return new UsernamePasswordAuthenticationToken(username, null, authorities);
    }
}
