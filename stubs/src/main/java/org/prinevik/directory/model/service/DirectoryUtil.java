// Stand-in for the host platform: which directory manager and security add-on are in use.
package org.prinevik.directory.model.service;

public class DirectoryUtil {

    /** Host setting (system property customDirectoryManager), false unless set to true. */
    public static boolean isCustomDirectoryManager() {
        return Boolean.getBoolean("customDirectoryManager");
    }

    /** No security add-on is installed in the stand-in. */
    public static UserSecurity getUserSecurity() {
        return null;
    }
}
