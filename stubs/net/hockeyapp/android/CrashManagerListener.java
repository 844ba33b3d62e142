/*
 * Stand-in for HockeyApp's CrashManagerListener (a crash reporting service; nothing is sent).
 */
package net.hockeyapp.android;

public abstract class CrashManagerListener extends c {
}
