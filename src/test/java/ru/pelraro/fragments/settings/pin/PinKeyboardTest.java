package ru.pelraro.fragments.settings.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A PIN is checked by comparing what the keyboard collected with the PIN stored as text: the
 * keyboard reports exactly one PIN once four digits are typed, and that PIN equals the stored one
 * with the same digits in the same order, whatever happens later to the keyboard's own list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinKeyboardTest {

    private final View[] mKeys = new View[10];
    private final ArrayList<PinCode> mEntered = new ArrayList<>();
    private PinKeyboard mKeyboard;

    @Before
    public void setUp() {
        LinearLayout root = new LinearLayout(RuntimeEnvironment.getApplication());
        int[] ids = new int[10];
        for (int i = 0; i < 10; i++) {
            Button key = new Button(RuntimeEnvironment.getApplication());
            ids[i] = 1000 + i;
            key.setId(ids[i]);
            root.addView(key);
            mKeys[i] = key;
        }
        mKeyboard = new PinKeyboard(root, ids);
        mKeyboard.setPinListener(new PinKeyboard.PinEnteredListener() {
            @Override
            public void onPinEntered(PinCode pinCode) {
                mEntered.add(pinCode);
            }
        });
    }

    private void type(int... digits) {
        for (int digit : digits) {
            mKeys[digit].performClick();
        }
    }

    @Test
    public void fourDigitsGiveTheStoredPin() {
        type(1, 9, 0, 7);
        assertEquals(1, mEntered.size());
        assertEquals(new PinCode("1907"), mEntered.get(0));
        assertEquals(new PinCode("1907").hashCode(), mEntered.get(0).hashCode());
        assertNotEquals(new PinCode("1970"), mEntered.get(0));
    }

    @Test
    public void fewerDigitsReportNothingAndMoreAreIgnored() {
        type(4, 4, 4);
        assertEquals(0, mEntered.size());
        type(4, 5);
        assertEquals(1, mEntered.size());
        assertEquals("4444", mEntered.get(0).getPin());
    }

    @Test
    public void deletedDigitIsNotPartOfThePin() {
        type(1, 2);
        mKeyboard.deleteLast();
        type(3, 4, 5);
        assertEquals(new PinCode("1345"), mEntered.get(0));
    }

    @Test
    public void pinKeepsItsDigitsWhenTheListChanges() {
        ArrayList<Character> digits = new ArrayList<>(Arrays.asList('0', '0', '1', '2'));
        PinCode pin = new PinCode(digits);
        digits.set(0, '9');
        assertEquals(new PinCode("0012"), pin);
    }
}
