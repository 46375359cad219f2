/*
 * Stand-in for Fabric (io.fabric.sdk.android), the crash-reporting host SDK, which no registry serves.
 * It keeps the kits it is given and reports nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static final Logger logger = new Logger();
    private static List<Kit> kits;

    public static void with(Context context, Kit... kitList) {
        kits = Arrays.asList(kitList);
    }

    public static Logger getLogger() {
        return logger;
    }
}
