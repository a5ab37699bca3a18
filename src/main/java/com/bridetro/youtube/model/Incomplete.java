/*
 * Empty class used as the type of MediaGroup's yt:incomplete field.
 */
package com.bridetro.youtube.model;

public class Incomplete {
}
