package ru.pelraro.fragments.settings.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import gmail.google.mail.app.R;

/**
 * The PIN screen's keyboard: it reports the PIN only once four digits are typed, without the
 * digits deleted; here the new PIN goes to the confirmation step.
 */
@RunWith(RobolectricTestRunner.class)
public class PinKeyboardTest {

    @Test
    public void deletedDigitIsNotPartOfThePin() {
        final PinChangeActivity screen = Robolectric.buildActivity(PinChangeActivity.class,
                new Intent("action_set_pin").setClass(RuntimeEnvironment.getApplication(), PinChangeActivity.class)).setup().get();
        Fragment set = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        for (int key : new int[] {R.id.button1, R.id.button2, R.id.delete_button, R.id.button3, R.id.button4}) {
            screen.findViewById(key).performClick();
        }
        ShadowLooper.idleMainLooper();
        assertSame(set, screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        screen.findViewById(R.id.button5).performClick();
        ShadowLooper.idleMainLooper();
        Fragment confirm = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("1345", confirm.getArguments().getString("extra_entered_first_pin_code"));
    }
}
