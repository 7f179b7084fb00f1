package eu.garmevo.equalizer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.TaskStackBuilder;

/**
 * Opens the system app-details screen for each listed equalizer package that matches the requested
 * state.
 */
public class ControlPanelUtils {

    // Known system equalizer packages
    private static final String[] EQUALIZER_PACKAGES = {
            "com.android.musicfx",
            "com.android.audiofx",
            "org.cyanogenmod.audiofx",
    };

    /**
     * Launches a separate stack for every enabled package in the list, so more than one settings
     * screen may open. Each stack holds the parent activities, this activity's intent, then the
     * app-details screen.
     */
    public static void openControlPanel(final Activity activity) {
        for (final String equalizerPackage : EQUALIZER_PACKAGES) {
            // Create a stack builder to mimic the backstack so the user can navigate back to EQ
            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
            stackBuilder.addParentStack(activity);
            stackBuilder.addNextIntent(activity.getIntent());

            // Count taken before the optional app-details intent, so only a larger count means the
            // package qualified.
            final int startActivityCount = stackBuilder.getIntentCount();

            if (isPackageEnabled(activity, equalizerPackage)) {
                final Intent equalizerIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                equalizerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                equalizerIntent.setData(Uri.parse("package:" + equalizerPackage));
                equalizerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                stackBuilder.addNextIntent(equalizerIntent); // Add the intent to open the package's app details
            }

            // If at least one intent is added, try to launch the activity stack
            if (stackBuilder.getIntentCount() > startActivityCount) {
                stackBuilder.startActivities();
            }
        }
    }

    /**
     * True if any listed package is installed and enabled.
     */
    public static boolean hasEnabledControlPanel(final Context context) {
        for (final String equalizerPackage : EQUALIZER_PACKAGES) {
            if (isPackageEnabled(context, equalizerPackage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A package that isn't installed counts as not enabled.
     */
    public static boolean isPackageEnabled(final Context context, final String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (final PackageManager.NameNotFoundException nnfe) {
            return false;
        }
    }

    /**
     * Same stack building as openControlPanel, but for listed packages that are installed and
     * disabled.
     */
    public static void openDisabledControlPanel(final Activity activity) {
        for (final String equalizerPackage : EQUALIZER_PACKAGES) {
            // Create a stack builder to mimic the backstack so the user can navigate back to EQ
            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
            stackBuilder.addParentStack(activity);
            stackBuilder.addNextIntent(activity.getIntent());

            final int startActivityCount = stackBuilder.getIntentCount();

            if (isPackageDisabled(activity, equalizerPackage)) {
                final Intent equalizerIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                equalizerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                equalizerIntent.setData(Uri.parse("package:" + equalizerPackage));
                equalizerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                stackBuilder.addNextIntent(equalizerIntent); // Add the intent to open the package's app details
            }

            // If at least one intent is added, try to launch the activity stack
            if (stackBuilder.getIntentCount() > startActivityCount) {
                stackBuilder.startActivities();
            }
        }
    }

    public static boolean hasDisabledControlPanel(final Context context) {
        for (final String equalizerPackage : EQUALIZER_PACKAGES) {
            if (isPackageDisabled(context, equalizerPackage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Not installed also returns false, so a missing package is neither enabled nor disabled.
     */
    public static boolean isPackageDisabled(final Context context, final String packageName) {
        try {
            return !context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (final PackageManager.NameNotFoundException nnfe) {
            return false;
        }
    }

}
