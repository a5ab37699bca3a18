/*
 * Accepts file names that end in ".wav", matching case exactly, and ignores the directory
 * argument.
 */
package com.bridetro.wav;

import java.io.File;
import java.io.FilenameFilter;

final class WavFilenameFilter implements FilenameFilter {
    @Override
    public boolean accept(final File dir, final String filename) {
        return filename.endsWith(".wav");
    }
}
