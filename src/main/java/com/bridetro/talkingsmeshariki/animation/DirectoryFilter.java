/*
 * Filters directory listings so that only entries that are directories are accepted.
 */
package com.bridetro.talkingsmeshariki.animation;

import java.io.File;
import java.io.FileFilter;

final class DirectoryFilter implements FileFilter {

    @Override
    public boolean accept(final File f) {
        return f.isDirectory();
    }
}
