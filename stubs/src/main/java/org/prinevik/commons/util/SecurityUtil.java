// Stand-in for the host platform: security helpers.
package org.prinevik.commons.util;

import java.net.URI;
import java.util.List;

public class SecurityUtil {

    /**
     * The stand-in keeps secrets as stored.
     */
    public static String decrypt(String content) {
        return content;
    }

    /**
     * The host of url, or null when there is none.
     */
    public static String getDomainName(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        try {
            return new URI(url.trim()).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Whether domain matches an entry of the whitelist (case-insensitive, trimmed; "*" matches any).
     */
    public static boolean isAllowedDomain(String domain, List<String> whitelist) {
        if (domain == null || domain.isEmpty() || whitelist == null) {
            return false;
        }
        for (String entry : whitelist) {
            if (entry == null) {
                continue;
            }
            String allowed = entry.trim();
            if ("*".equals(allowed) || allowed.equalsIgnoreCase(domain)) {
                return true;
            }
        }
        return false;
    }
}
