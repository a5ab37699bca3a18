/*
 * Holds one shared set of in-progress download tags: package code adds and removes tags, and other
 * callers only query them. The copy-on-write set lets any thread read it without locking.
 */
package com.bridetro.talkingsmeshariki.download;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ActiveDownloads {
	private Set<String> tags = new CopyOnWriteArraySet<String>();
	private static ActiveDownloads instance = new ActiveDownloads();

	public boolean isActive(String tag) {
		return tags.contains(tag);
	}

	public static ActiveDownloads getInstance() {
		return instance;
	}

	void addTag(String tag) {
		tags.add(tag);
	}

	void removeTag(String tag) {
		tags.remove(tag);
	}

	public boolean isEmpty() {
		return tags.isEmpty();
	}
}
