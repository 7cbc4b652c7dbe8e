package com.mitalia.k9;

/**
 * App-wide settings held in memory, and the app's service configuration values.
 */
public class K9 {
    public static final boolean DEBUG = false;

    private static int indexColorTheme = mitalia.App.DEF_COLOR_THEME_INDEX;
    private static int customColorTheme = mitalia.App.DEF_COLOR_THEME_CUSTOM;

    public static int getIndexColorTheme() {
        return indexColorTheme;
    }

    public static void setIndexColorTheme(int index) {
        indexColorTheme = index;
    }

    public static int getCustomColorTheme() {
        return customColorTheme;
    }

    public static void setCustomColorTheme(int color) {
        customColorTheme = color;
    }

    // Placeholders: the published app's own store, licence and ad unit ids go here.
    public static String getSubscriptionID() {
        return "YOUR_SUBSCRIPTION_ID";
    }

    public static String getLicenceKey() {
        return "YOUR_LICENCE_KEY";
    }

    public static String getAdmobInterstitial() {
        return "YOUR_ADMOB_INTERSTITIAL_ID";
    }

    public static String getFacebookInterstitial() {
        return "YOUR_FACEBOOK_INTERSTITIAL_ID";
    }
}
