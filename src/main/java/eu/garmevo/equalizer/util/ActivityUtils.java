/*
 * Answers whether a given service class or package has something running, by scanning the lists
 * that ActivityManager returns. When the system returns a null list, it is treated as nothing
 * running, so both methods return false.
 */
package eu.garmevo.equalizer.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ActivityUtils {

    public static boolean isServiceRunning(final Context context, final Class<?> serviceClass) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);

        if (serviceList != null) {
            for (final ActivityManager.RunningServiceInfo service : serviceList) {
                // Matches on the fully qualified class name, so a class with the same simple name
                // in another package does not count.
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isPackageRunning(final Context context, final String packageName) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> processList = manager.getRunningAppProcesses();

        if (processList != null) {
            for (final ActivityManager.RunningAppProcessInfo process : processList) {
                if (process.pkgList != null) {
                    for (String processPackage : process.pkgList) {
                        // This is a prefix match: asking for "com.example" also returns true for a
                        // running "com.example.player" or "com.examplex".
                        if (processPackage.startsWith(packageName)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

}
