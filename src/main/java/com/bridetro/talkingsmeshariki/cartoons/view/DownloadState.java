package com.bridetro.talkingsmeshariki.cartoons.view;

public enum DownloadState {
    /**
     * show download button
     */
    DOWNLOAD,
    /**
     * show progress bar
     */
    DOWNLOADING,
    PUCHASE,
    DOWNLOADED
}
