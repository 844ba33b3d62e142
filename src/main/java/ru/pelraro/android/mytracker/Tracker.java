/*
 * Contract for a tracker instance: started, told of activity resume and pause, and given event
 * parameter maps.
 */
package ru.pelraro.android.mytracker;

import android.app.Activity;

import java.util.Map;

public interface Tracker {

    public void start();

    public void resume(Activity activity);

    public void trackEvent(Map<String,String> params);

    public void pause(Activity activity);

    public void trackCustomEvent(Map<String,String> params);

}
