// Stand-in for the host platform: the hooks of a user security add-on.
package org.prinevik.directory.model.service;

import org.prinevik.directory.model.User;

public interface UserSecurity {

    void insertUserPostProcessing(User user);

    void updateUserPostProcessing(User user);

    String encryptPassword(String username, String password);
}
