// Stand-in for Capacitor's local notifications plugin, which needs the real runtime (see README.md).
package com.capacitorjs.plugins.localnotifications;

/** Stand-in for Capacitor's local notifications: keeps the default small icon it is given. */
public class LocalNotificationManager {
    private static int defaultSmallIcon;

    public static void setDefaultSmallIcon(int resourceId) {
        defaultSmallIcon = resourceId;
    }

    public static int getDefaultSmallIcon() {
        return defaultSmallIcon;
    }
}
