/*
 * Holds one upload's file path, title and description for VideoUploader.run. getFile builds a new
 * File from the path on each call and does not check that it exists.
 */
package com.bridetro.youtube;

import java.io.File;

final class UploadParams {
    private String path;
    private String title;

    public String getTitle() {
        return title;
    }

    private String description;

    public UploadParams(String path, String title, String description) {
        this.path = path;
        this.title = title;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public File getFile() {
        return new File(path);
    }
}
