/*
 * Receives each status of a VideoUploader run, on the thread executing run.
 */
package com.bridetro.youtube;

import android.os.Bundle;

public interface UploadListener {

    void onStatus(UploadStatus status, Bundle data);

}
