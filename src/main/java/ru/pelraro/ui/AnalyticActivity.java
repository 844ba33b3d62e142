/*
 * Base activity that reports start and stop to AnalyticsManager and guards against launch intents
 * whose extras cannot be unpacked. It also maps activity results to RequestCode values and routes
 * back key presses through a BackKeyTracker.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import java.io.InvalidClassException;

import ru.pelraro.BackKeyTracker;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.util.AnalyticsManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "AnalyticActivity")
public abstract class AnalyticActivity extends AppCompatActivity {

    private BackKeyTracker keyShortcutHandler = new BackKeyTracker();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sanitizeIntent(getIntent());
    }

    protected void sanitizeIntent(Intent intent) {
        try {
            if (intent.getExtras() != null) {
                // Reading the key set forces the extras to be unparcelled, so a bad extra fails
                // here rather than later.
                intent.getExtras().keySet();
            }
        } catch (RuntimeException ex) {
            // A failure caused by InvalidClassException, or any failure on API 18 or lower, swaps
            // in a copy without extras; other failures propagate.
            if (ex.getCause() instanceof InvalidClassException || Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                setIntent(copyIntentWithoutExtras(intent));
            } else {
                throw ex;
            }
        }
    }

    private Intent copyIntentWithoutExtras(Intent intent) {
        // Only the action, flags and categories are copied. Data, type, component and all extras
        // are dropped.
        Intent copy = new Intent();
        copy.setAction(intent.getAction());
        copy.setFlags(intent.getFlags());
        if (intent.getCategories() != null) {
            for (String category : intent.getCategories()) {
                copy.addCategory(category);
            }
        }
        return copy;
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.trackActivityStart(this);
    }

    @Override
    protected void onStop() {
        // Stop is tracked before super.onStop, mirroring start, which is tracked after
        // super.onStart.
        AnalyticsManager.trackActivityStop(this);
        super.onStop();
    }

    public void applyOrientationSetting() {
        setRequestedOrientation(BaseSettingsActivity.getScreenOrientation(this));
    }

    /**
     * Final, so subclasses receive results only through onRequestResult, with the raw code already
     * turned into a RequestCode by RequestCode.from.
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onRequestResult(RequestCode.from(requestCode), resultCode, data);
    }

    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // do nothing
    }

    public void startActivityForRequest(Intent data, RequestCode requestCode) {
        startActivityForResult(data, requestCode.id());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A back key release that the tracker handles is consumed; otherwise normal key handling
        // runs. onKeyDown marks the press so the tracker can pair it with this release.
        return keyShortcutHandler.handleBackKey(event, this) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        keyShortcutHandler.markBackKeyDown(event);
        return super.onKeyDown(keyCode, event);
    }

}
