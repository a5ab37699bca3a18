/*
 * Callbacks by which SearchTask reports a parsed list or a failure, each tagged with the requested
 * order.
 */
package com.bridetro.youtube.feed;

import java.util.List;

public interface SearchListener {

    void onSearchResults(List<VideoItem> videoItems, final FeedType order);

    void onSearchFailed(final FeedType order);
}
