// Stand-in for the host platform: the stand-in serves a single host.
package org.prinevik.commons.util;

public class HostManager {

    /**
     * Single-host stand-in: nothing to do.
     */
    public static void initHost() {
    }
}
