/*
 * Keeps the tier flags "versionPro" and "versionElite" in the preferences AppUtils returns,
 * together with purchase dates and other Elite records. The many checks are aliases: the
 * Elite-named ones all return isElite, and the Pro, purchase and ad ones return isPro or its
 * negation.
 */
package com.elritec.wheresmyandroid.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.elritec.wheresmyandroid.AppUtils;

/**
 * The paid tiers as this device knows them. Pro is set by the Pro unlock; Elite is set and cleared
 * by the server's answers. A device starts unpaid.
 */
public class BillingUtil {

    public static boolean isElite(Context context) {
        return AppUtils.getPrefs(context).getBoolean("versionElite", false);
    }

    public static boolean isEliteEnabled(Context context) {
        return isElite(context);
    }

    public static boolean isEliteUser(Context context) {
        return isElite(context);
    }

    public static boolean isEliteFeatureEnabled(Context context) {
        return isElite(context);
    }

    public static boolean isPremium(Context context) {
        return isElite(context);
    }

    /**
     * Elite includes everything Pro has.
     */
    public static boolean isPro(Context context) {
        return AppUtils.getPrefs(context).getBoolean("versionPro", false) || isElite(context);
    }

    public static boolean isUpgraded(Context context) {
        return isPro(context);
    }

    public static boolean isPurchased(Context context) {
        return isPro(context);
    }

    public static boolean isAdFree(Context context) {
        return isPro(context);
    }

    public static boolean hasAds(Context context) {
        return !isPro(context);
    }

    public static void enableElite(Context context) {
        SharedPreferences prefs = AppUtils.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit().putBoolean("versionElite", true);
        // The first Elite date is kept: enabling again after disableElite leaves the original
        // elitePurchaseDate, and only onEliteUninstall removes it, so the next enable stamps a new
        // one.
        if (prefs.getLong("elitePurchaseDate", 0) == 0) {
            editor.putLong("elitePurchaseDate", System.currentTimeMillis());
        }
        editor.apply();
    }

    public static void disableElite(Context context) {
        AppUtils.getPrefs(context).edit().putBoolean("versionElite", false).apply();
    }

    /**
     * Unlike enableElite, every call overwrites proPurchaseDate with the current time.
     */
    public static void unlockPro(Context context) {
        AppUtils.getPrefs(context).edit().putBoolean("versionPro", true)
                .putLong("proPurchaseDate", System.currentTimeMillis()).apply();
    }

    /**
     * Back to the free version.
     */
    public static void lockVersion(Context context) {
        // Only the two flags change; the purchase dates and Elite records stay stored.
        AppUtils.getPrefs(context).edit().putBoolean("versionPro", false).putBoolean("versionElite", false).apply();
    }

    /**
     * The device is leaving: its Elite purchase record is dropped.
     */
    public static void onEliteUninstall(Context context) {
        // Removes the expiry time and the purchase records as well; versionPro is left as it is.
        AppUtils.getPrefs(context).edit().putBoolean("versionElite", false).remove("elitePurchaseDate")
                .remove("eliteExpireTime").remove("eliteVerifiedPurchase").remove("elitePurcahseSku").apply();
    }
}
