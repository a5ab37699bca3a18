/*
 * Holds an animation's sequence name, preview id, looping flag and a format pattern, checking the
 * first two when built; getSequenceLabel returns the same value as getSequenceName.
 */
package com.bridetro.talkingsmeshariki.animation;

import com.bridetro.talkingsmeshariki.utils.StringUtils;

public final class AnimationDescriptor {
	private String sequenceName;
	private int previewId;
    private final String formatPattern;
    private boolean looping;

	/**
	 * A sequence name that StringUtils.isEmpty rejects, or a negative preview id, throws
	 * IllegalArgumentException; the pattern is not checked until formatSequence uses it.
	 */
	public AnimationDescriptor(String animationSequence, int animationPreviewId, boolean isLooping, String pattern) {
		if (StringUtils.isEmpty(animationSequence)) {
			throw new IllegalArgumentException("animationSequence can't be null");
		}
		this.sequenceName = animationSequence;
		if (animationPreviewId < 0) {
			throw new IllegalArgumentException("animationPreviewId can't be less than zero");
		}
		this.previewId = animationPreviewId;
        looping = isLooping;
        formatPattern = pattern;
	}

	public String getSequenceName() {
		return sequenceName;
	}

	public int getPreviewId() {
		return previewId;
	}

	@Override
	public String toString() {
		return String.format("{Animation: sequence='%s}",
				sequenceName);
	}

	public String getSequenceLabel() {
		return getSequenceName();
	}

	public boolean isLooping() {
		return looping;
	}

    /**
     * The pattern gets the sequence as its only argument: pattern "%s_loop" with "wave" gives
     * "wave_loop".
     */
    public String formatSequence(String sequence) {
        return String.format(formatPattern, sequence);
    }
}
