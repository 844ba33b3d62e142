/*
 * Stand-in for the Facebook SDK's callback manager, called here by its shortened name
 * (d.a.a() creates one, a(requestCode, resultCode, data) hands on an activity result). A result
 * is taken only by a callback registered for its request code, and the app registers none.
 */
package com.facebook;

import android.content.Intent;

public interface d {
    boolean a(int requestCode, int resultCode, Intent data);

    class a {
        public static d a() {
            return new d() {
                @Override
                public boolean a(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
