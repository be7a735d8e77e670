/*
 * Stand-in for ndt7's AppInfo (see NDTTest in this directory): bytes moved and the time taken, in microseconds.
 */
package net.measurementlab.ndt7.android.models;

public final class AppInfo {

    public final long elapsedTime;
    public final double numBytes;

    public AppInfo(long elapsedTime, double numBytes) {
        this.elapsedTime = elapsedTime;
        this.numBytes = numBytes;
    }
}
