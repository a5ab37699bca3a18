/*
 * Groups a type's frame sequences by name and chooses which one plays next. The primary sequence,
 * taken from primaryList or else the first one added, plays most of the time. The other sequences
 * sit in a pool of PoolEntry and are drawn at random without repeats until each has played, then
 * the pool is rebuilt.
 */
package com.bridetro.talkingsmeshariki.animation;

import com.bridetro.talkingsmeshariki.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AnimationType extends NamedNode {

	/**
	 * The chance of drawing from the pool, indexed by stepIndex: after a pick the next calls get
	 * 0, 0.2, 0.4, 0.6 and 0.8 while the primary keeps playing, and the sixth call draws for sure.
	 */
	private static final double[] THRESHOLDS = {0, 0.2, 0.4, 0.6, 0.8, 1};
	private final String name;
	private ArrayList<PoolEntry> pool;
	private int remaining;
	private int stepIndex;
	private Map<String, FrameSequence> sequences;
	private String primaryName;

	public AnimationType(String name, NamedNode parent, String primaryName) {
		super(parent);
		sequences = new HashMap<String, FrameSequence>();
		this.name = name;
		this.primaryName = primaryName;
	}

	@Override
	public String getName() {
		return name;
	}

	public void addSequence(String sequenceName, int framesCount, File soundFile) {
		if (StringUtils.isEmpty(primaryName)) { // if this is the first sequence - it is primary
			primaryName = sequenceName;
		}
		FrameSequence sequence = new FrameSequence(this.name, sequenceName, framesCount,
			this, soundFile);
		sequences.put(sequenceName, sequence);
	}

	public FrameSequence getPrimarySequence() {
		return sequences.get(primaryName);
	}

	// shuffle all other sequences, set primary first
	public FrameSequence nextSequence() {
		String selected = primaryName;

		// The call that builds the pool returns the primary; with a single sequence, the primary
		// always plays.
		if (sequences.size() > 1) {
			if (pool == null) {
				fillPool();
			} else if (remaining == 0) {
				resetPool();
			} else {
				// select named animation
				if (randomChance(THRESHOLDS[stepIndex])) {
					// randomIndex(remaining - 1) yields 0..remaining-1, and takeNameAt counts only
					// unplayed entries: with [played, A, B], index 1 returns B.
					int index = randomIndex(remaining - 1);
					try {
						selected = takeNameAt(index);
						remaining--;
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						remaining = 0;
					}
					stepIndex = 0;
					if (remaining == 0)
						resetPool();
					// select primary animation
				} else {
					stepIndex = stepIndex + 1 < THRESHOLDS.length ? stepIndex + 1 : THRESHOLDS.length - 1;
				}
			}
		}
		return sequences.get(selected);
	}

	private void fillPool() {
		pool = new ArrayList<PoolEntry>();
		Set<String> keys = sequences.keySet();
		for (String key : keys) {
			if (!key.equals(primaryName)) {
				pool.add(new PoolEntry(key));
			}
		}
		remaining = pool.size();
	}

	public void resetPool() {
		pool = null;
	}

	private String takeNameAt(int index) {
		int current = 0;
		for (PoolEntry entry : pool) {
			if (current == index && !entry.isPlayed()) {
				entry.setPlayed(true);
				return entry.getName();
			}
			current = !entry.isPlayed() ? current + 1 : current;
		}
		throw new IllegalArgumentException("Unable to get name by index");
	}

	private static boolean randomChance(double chance) {
		return Math.random() < chance;
	}

	private static int randomIndex(int max) {
		return (int) (Math.random() * 1000) % (max + 1);
	}

}
