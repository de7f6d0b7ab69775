// Stand-in for the host platform: the stand-in has one data source profile.
package org.prinevik.commons.util;

public class DynamicDataSourceManager {

    public static String getCurrentProfile() {
        return "default";
    }
}
