// Stand-in for the host platform: messages of the host's own bundle messages/host.
package org.prinevik.commons.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceBundleUtil {

    /**
     * The host message of key; the key itself when missing.
     */
    public static String getMessage(String key) {
        try {
            return ResourceBundle.getBundle("messages/host").getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
