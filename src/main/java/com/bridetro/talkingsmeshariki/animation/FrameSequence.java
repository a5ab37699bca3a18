/*
 * One numbered run of jpg frames with an optional sound. The folder holds the owning type's name,
 * and frames are decoded on demand from paths built with buildPath.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class FrameSequence extends NamedNode {

	private final int frameCount;
	private final String name;
	private final String soundFileName;
    private final String soundFilePath;
    private final String folder;
	private static final String TAG = FrameSequence.class.getSimpleName();

	public FrameSequence(String folder, String name, int frameCount, NamedNode parent, File soundFile) {
		super(parent);
		this.name = name;
		this.frameCount = frameCount;
		if (soundFile != null) {
            this.soundFileName = soundFile.getName();
            this.soundFilePath = soundFile.getPath();
        } else {
            this.soundFileName = null;
            this.soundFilePath = null;
        }
        this.folder = folder;
	}

    public String getFolder() {
        return folder;
    }

    @Override
	public String getName() {
		return name;
	}

	public int getFrameCount() {
		return frameCount;
	}

	/**
	 * The doubled %% survives formatting, so the result is itself a pattern, "<path>/%03d.jpg",
	 * ready for a frame number.
	 */
	public String getFramePattern() {
		return String.format("%s/%%03d.jpg", buildPath());
	}

    public String getSoundFileName() {
        return soundFileName;
    }

    public String getSoundFilePath() {
        return soundFilePath;
    }

    /**
     * Valid frames are 1..frameCount; frame 7 maps to "<path>/007.jpg". Any other value gives
     * null. The path is built on each call, so it follows a skin change of the root.
     */
    private String getFramePath(int frame) {
		String framePath = null;
		if (frame > 0 && frame <= frameCount) {
			framePath = String.format("%s/%03d.jpg", buildPath(), frame);
		}
		return framePath;
	}

	/**
	 * The result follows BitmapFactory.decodeFile, which returns null when the file cannot be
	 * decoded.
	 */
	public Bitmap decodeFrame(Context context, int frame, BitmapFactory.Options options) {
		return BitmapFactory.decodeFile(getFramePath(frame), options);
	}
}
