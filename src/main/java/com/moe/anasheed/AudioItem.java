/*
 * A plain holder for one playlist track's title, location, description and type, all public and
 * mutable.
 */
package com.moe.anasheed;

/**
 * One track of a playlist. The location is a file name in the app's files folder, or an absolute
 * path.
 */
public class AudioItem {
    public String title;
    public String location;
    public String description;
    public String type;

    public AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
