// Stand-in for the host platform: logging through java.util.logging.
package org.prinevik.commons.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogUtil {

    public static void info(String className, String message) {
        Logger.getLogger(className).logp(Level.INFO, className, null, message);
    }

    public static void error(String className, Throwable e, String message) {
        Logger.getLogger(className).logp(Level.SEVERE, className, null, message, e);
    }
}
