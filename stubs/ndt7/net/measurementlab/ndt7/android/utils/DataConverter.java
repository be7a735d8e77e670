/*
 * Stand-in for ndt7's DataConverter (see NDTTest in this directory): turns a measurement into megabits per second.
 */
package net.measurementlab.ndt7.android.utils;

import java.util.Locale;

import net.measurementlab.ndt7.android.models.ClientResponse;

public final class DataConverter {

    private DataConverter() {
    }

    /** Bytes per microsecond times eight is megabits per second; two decimals. */
    public static String convertToMbps(ClientResponse clientResponse) {
        return String.format(Locale.US, "%.2f", clientResponse.appInfo.numBytes / clientResponse.appInfo.elapsedTime * 8);
    }
}
