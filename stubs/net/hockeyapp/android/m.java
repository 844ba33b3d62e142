/*
 * Stand-in for HockeyApp's update manager, called here by its shortened name: a(activity, appId)
 * would look for a new beta build on the service; no service is reached, so no update is offered.
 */
package net.hockeyapp.android;

import android.app.Activity;

public class m {
    public static void a(Activity activity, String appId) {
    }
}
