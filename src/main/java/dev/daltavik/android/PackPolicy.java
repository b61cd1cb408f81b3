/*
 * Turns battery and thermal readings into run decisions. reason refuses a run only when the
 * battery is below BATTERY_MIN and not charging, and workers drops to one worker at SEVERE or
 * worse. readings and thermalName format the values for messages.
 */
package dev.daltavik.android;

import java.util.Locale;

/**
 * Decides from battery and thermal readings whether and how the packer may run.
 */
final class PackPolicy {

    /**
     * Thermal levels from NONE to SHUTDOWN rise in order, so workers can compare them with >=.
     */
    static final int NONE = 0;
    static final int LIGHT = 1;
    static final int MODERATE = 2;
    static final int SEVERE = 3;
    static final int CRITICAL = 4;
    static final int EMERGENCY = 5;
    static final int SHUTDOWN = 6;

    static final int BATTERY_MIN = 20;

    private PackPolicy() {
    }

    /**
     * Returns false for every id and status, so no override is granted.
     */
    public static boolean canOverride(final String id, final int thermalStatus) {
        return false;
    }

    public static String readings(
            final int batteryPct,
            final boolean charging,
            final int thermalStatus,
            final float thermalHeadroom) {
        // A NaN headroom prints as not known; other values use two decimals with Locale.ROOT, so
        // the decimal mark is always a point.
        return "thermal status " + thermalStatus + " (" + thermalName(thermalStatus) + ")"
                + ", headroom " + (Float.isNaN(thermalHeadroom) ? "not known" : String.format(Locale.ROOT, "%.2f", thermalHeadroom))
                + ", battery " + batteryPct + " %" + (charging ? ", charging" : "");
    }

    /**
     * Why a run is refused, or null if it may go: only a low battery that is not charging.
     */
    public static String reason(
            final int batteryPct,
            final boolean charging,
            final int thermalStatus,
            final String id,
            final boolean overridden) {
        // With BATTERY_MIN at 20, a reading of 19 % off the charger gives battery, while 19 %
        // charging or 20 % unplugged gives null. thermalStatus, id and overridden do not change
        // the result.
        if (batteryPct < BATTERY_MIN && !charging) {
            return "battery";
        }
        return null;
    }

    public static String thermalName(final int status) {
        switch (status) {
            case NONE:
                return "none";
            case LIGHT:
                return "light";
            case MODERATE:
                return "moderate";
            case SEVERE:
                return "severe";
            case CRITICAL:
                return "critical";
            case EMERGENCY:
                return "emergency";
            case SHUTDOWN:
                return "shutdown";
            default:
                return "unknown";
        }
    }

    public static int workers(final int cores, final int status) {
        // For example, 8 cores give 8 workers at MODERATE and 1 at SEVERE; a core count of 0 or
        // below still gives 1.
        return status >= SEVERE ? 1 : Math.max(1, cores);
    }
}
