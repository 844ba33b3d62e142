package ru.pelraro.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started in a new, cleared task when access to the mail is refused (the PIN was not entered, an
 * access event was cancelled): it closes at once, which leaves the task empty, so no screen of
 * the mail stays reachable.
 */
public class ClearTaskActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
