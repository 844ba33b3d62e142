/*
 * Stand-in for HockeyApp's crash manager listener base, called here by its shortened name
 * (e() user id, f() description, g() contact, i() auto-upload). A crash reporting service: no
 * report is sent from here.
 */
package net.hockeyapp.android;

public abstract class c {
    public String e() {
        return null;
    }

    public String f() {
        return null;
    }

    public String g() {
        return null;
    }

    public boolean i() {
        return false;
    }
}
