// Stand-in for the host platform: the interface every plug-in implements.
package org.prinevik.plugin.base;

public interface Plugin {
    String getName();
    String getVersion();
    String getDescription();
    String getLabel();
    String getClassName();
}
