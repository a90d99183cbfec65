/*
 * Static values shared across the app; the link and image fields stay null until the app-data
 * response fills them in.
 */
package com.zennotec.voicecalculator.Utils;

/**
 * App-wide values; the app-data JSON that SplashActivity3 shows replaces the links and images.
 */
public class Glob {
    /** This app's id on the app-data server. */
    public static String appID = "voicecalculator";
    /** The publisher's store page, which the creation button opens. */
    public static String acc_link = "market://search?q=pub:Zennotec";
    /**
     * Null until set, so readers must handle a missing value.
     */
    public static String privacy_link;
    public static String banner_image;
    public static String banner_link;
    public static String interstitial_image;
    public static String interstitial_link;
}
