/*
 * Stand-in for caldroid's listener (the app's fork, called by shortened names): a(date, view) is
 * told of the day the user tapped.
 */
package com.roomorama.caldroid;

import android.view.View;

import java.util.Date;

public abstract class c {
    public abstract void a(Date date, View view);
}
