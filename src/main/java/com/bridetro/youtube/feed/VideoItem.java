/*
 * Holds one video's feed data: text fields, thumbnail URL, local image path and numeric stats.
 * Identity is by id, since equals and hashCode use id when it is set and object identity
 * otherwise. That lets FavoritesStore's contains and remove match items that were parsed
 * separately.
 */
package com.bridetro.youtube.feed;

import java.sql.Date;

public class VideoItem {

    private String id;

    private String author;

    private String title;

    private String description;

    /**
     * -1 marks a value that was never set; duration, likes, dislikes and viewCount follow the same
     * rule.
     */
    private long published = -1;

    private String imageUrl;

    private String videoUrl;

    private String localImagePath;

    /**
     * MediaHandler fills this from the seconds attribute of yt:duration.
     */
    private int duration = -1;

    private int likes = -1;
    private int dislikes = -1;

    private long viewCount = -1;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public long getPublished() {
        return published;
    }

    public void setPublished(final long published) {
        this.published = published;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getLocalImagePath() {
        return localImagePath;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public long getViewCount() {
        return viewCount;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setLocalImagePath(String localImagePath) {
        this.localImagePath = localImagePath;
    }

    public int getLikes() {
        return likes;
    }

    public int getDislikes() {
        return dislikes;
    }

    public void setViewCount(long viewCount) {
        this.viewCount = viewCount;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setDislikes(int dislikes) {
        this.dislikes = dislikes;
    }


    @Override
    public String toString() {
        // java.sql.Date.toString prints only the year, month and day of published.
        return "VideoItem " + " author =" + author + " title = " + title + " description = " + description + " published = " + new Date(published).toString() + " duration = " + duration + " urls = " + videoUrl + ", " + imageUrl + " id = " + id + "(" + likes + "/" + dislikes + "} viewCount=" + viewCount;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (this == other) {
            result = true;
        } else  if (other instanceof VideoItem) {
            VideoItem vi = (VideoItem)other;
            // Items with null ids are equal only when they are the same object; an item with an id
            // equals any item sharing that id.
            if (id != null && id.equals(vi.id)) {
                result = true;
            }
        } else {
            // Reached only for objects that are not VideoItems, where Object.equals gives false
            // because this != other.
            result = super.equals(other);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal ids give equal hashes. Changing id while the item sits in a
        // hash-based collection makes it unfindable there.
        if (id != null) {
            return id.hashCode();
        } else {
            return super.hashCode();
        }
    }
}
