package com.bridetro.talkingsmeshariki.utils;

/**
 * The build's host label, put into the content URLs.
 */
public final class Flavor {

    private static final String FLAVOR = "main";

    private Flavor() {
    }

    public static String flavor() {
        return FLAVOR;
    }
}
