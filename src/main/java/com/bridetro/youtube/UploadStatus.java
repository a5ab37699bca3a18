/*
 * States VideoUploader reports: started, login failed, upload failed, or uploaded with a watch
 * URL.
 */
package com.bridetro.youtube;

public enum UploadStatus {
    NOT_AUTHORIZED("NOT_AUTHORIZED"),
    AUTHORIZED("NOT_AUTHORIZED"),
    UPLOADED("UPLOADED"),
    ERROR("ERROR"),
    IN_PROGRESS("IN_PROGRESS");

    private String code;

    private UploadStatus(String code) {
        this.code = code;
    }
}
