/*
 * Logging calls at four levels whose bodies are empty, so every message passed in is dropped.
 */
package eu.garmevo.equalizer.util;

public class LogUtils {

    public static void logVerbose(final String message) {
    }

    public static void logDebug(final String message) {
    }

    public static void logInfo(final String message) {
    }

    public static void logWarning(final String message) {
    }

}
