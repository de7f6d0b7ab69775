// Stand-in for the host platform: the files uploaded with the current request.
package org.prinevik.commons.util;

import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public class FileStore {
    private static final ThreadLocal<Map<String, MultipartFile[]>> fileMap = new ThreadLocal<>();

    public static void setFileMap(Map<String, MultipartFile[]> files) {
        if (files == null) {
            fileMap.remove();
        } else {
            fileMap.set(files);
        }
    }
}
