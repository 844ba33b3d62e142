package ru.pelraro.fragments.settings.pin;

import static org.junit.Assert.assertEquals;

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

/**
 * A PIN is checked by comparing what the keyboard collected with the PIN stored as text: the
 * keyboard reports exactly one PIN once four digits are typed, without the digits deleted.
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
}
