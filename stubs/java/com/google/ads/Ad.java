/*
 * Stand-in for the legacy AdMob SDK (com.google.ads.Ad): the ad source handed to AdListener.
 */
package com.google.ads;

public interface Ad {
}
