/*
 * A phone-number EditText that reformats its text on every edit into "+code" followed by digit
 * groups split by a space and dashes, places the cursor after the edited digit, and reports
 * through PhoneTextLengthChanged whether the local part has a valid length. The watcher calls
 * formatPhone, which splits off a country code found by CountryCode, formats the rest with
 * formatNumber and joins both; setTextAndCursor writes the result with the watcher detached.
 * previousText is shared between the watcher and formatPhone. Static helpers reuse the same
 * formatting for hints and masking.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.registration.ui.CheckEditTextInterface;
import ru.pelraro.registration.ui.CountryCode;
import ru.pelraro.registration.ui.ICheckable;
import ru.pelraro.registration.ui.PhoneTextLengthChanged;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "PhoneEditor")
public class PhoneEditor extends EditText implements CheckEditTextInterface {

    private final static Log LOG = Log.getLog(PhoneEditor.class);

    private PhoneTextLengthChanged lengthListener;

    /**
     * Last text the watcher or formatPhone produced; the deletion branch only reformats when it is
     * non-empty.
     */
    private String previousText = "";

    private ICheckable checkCallback;

    public PhoneEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpView();
    }

    public PhoneEditor(final Context context) {
        this(context, null);
    }

    public PhoneEditor(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public void setLengthChangedListener(final PhoneTextLengthChanged listener) {
        lengthListener = listener;
    }

    public void setUpView() {
        setInputType(InputType.TYPE_CLASS_PHONE);
        addTextChangedListener(phoneTextWatcher);
        setOnFocusChangeListener(focusListener);
        setHint(getDefaultHint(getContext()));
    }

    /**
     * The hint uses placeholder digits in the same layout the formatter produces.
     */
    public static String getDefaultHint(final Context context) {
        final CountryCode code = detectCountry(context);

        // A locale that matches no CountryCode gets placeholder digits for the code too; otherwise
        // the real code is shown.
        final String countryHint =
                (code == CountryCode.DEFAULT) ? buildPlaceholder(code.getPhoneCodeLength()) : String.valueOf(code
                        .getCode());
        final String phoneHint = buildPlaceholder(code.getPhoneNumberLength());

        final String formattedPhoneHint = formatNumber(code, phoneHint);

        return joinPhone(countryHint, formattedPhoneHint);
    }

    /**
     * Repeats "1234567890" and cuts it to length: 12 gives "1234567890" plus "12"; zero or less
     * gives an empty string.
     */
    private static String buildPlaceholder(final int length) {
        final String seed = "1234567890";

        final StringBuilder hint = new StringBuilder();
        while (hint.length() < length) {
            hint.append(seed.substring(0, Math.min(seed.length(), length - hint.length())));
        }

        return hint.toString();
    }

    /**
     * Keeps only ASCII digits, country code included: "+7 916 123-45-67" becomes "79161234567".
     */
    public String getRawNumber() {
        final String text = getText().toString();

        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                builder.append(c);
            }
        }

        return builder.toString();
    }

    TextWatcher phoneTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            String entered = "" + s;

            // With no check callback, or one returning false, every non-digit is dropped and the
            // digits are written back with the cursor at the end before formatting continues.
            if (!isCheck()) {
                final StringBuilder sb = new StringBuilder();
                final Pattern p = Pattern.compile("[0-9]+");
                final Matcher matcher = p.matcher(entered);
                while (matcher.find()) {
                    sb.append(matcher.group(0));
                }
                entered = sb.toString();

                setTextAndCursor(entered, entered.length());
            }

            // One character removed past index 0 is treated as a backspace; any other change,
            // typing or paste, goes to the full reformat below.
            if (before == 1 && start > 0) {
                if (previousText.length() > 0 && entered.length() > 0) {
                    final char lastChar = entered.charAt(entered.length() - 1);
                    // If the deletion left a separator at the end, it is removed too, so
                    // backspacing the digit after "123-" yields "123".
                    if (lastChar == ' ' || lastChar == '-') {
                        entered = entered.substring(0, entered.length() - 1);

                        setTextAndCursor(entered, entered.length());
                    } else {
                        String format = formatPhone(entered);
                        if (!TextUtils.isEmpty(format)) {
                            char newLastChar = format.charAt(format.length() - 1);
                            if (newLastChar == ' ' || newLastChar == '-') {
                                format = format.substring(0, entered.length() - 1);
                            }
                            // The cursor stays where the character was deleted, capped at the new
                            // length.
                            setTextAndCursor(format, Math.min(start, format.length()));
                        }
                    }
                }
                previousText = entered;
            } else {
                final String formatted = formatPhone(entered);

                if (formatted != null) {
                    // A two-character result such as "+7" is treated as the bare code, with the
                    // cursor at the end.
                    if (formatted.length() == 2) {
                        setTextAndCursor(formatted, formatted.length());
                    } else {
                        if (start + 1 > formatted.length()) {
                            setTextAndCursor(formatted, formatted.length());
                        } else {
                            // If the char at start is a separator added by formatting, the cursor
                            // jumps over it: typing a fourth local digit after "+7 916" gives "+7
                            // 916 1" and cursor 8, after the new digit.
                            final char c = formatted.charAt(start);
                            if (c == ' ' || c == '-') {
                                setTextAndCursor(formatted, start + 2);
                            } else {
                                setTextAndCursor(formatted, start + 1);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void setTextAndCursor(final String entered, final int position) {
        // The watcher is detached so setText here does not re-enter onTextChanged.
        removeTextChangedListener(phoneTextWatcher);
        setText(entered);
        setSelection(position);
        addTextChangedListener(phoneTextWatcher);
    }

    private OnFocusChangeListener focusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            // On focus of an empty field, prefills "+" and the locale's country code unless the
            // locale matched no CountryCode.
            if (hasFocus && getText().toString().equals("")) {
                final CountryCode code = PhoneEditor.detectCountry(PhoneEditor.this.getContext());
                if (code != CountryCode.DEFAULT) {
                    final String countryCode = "+" + code.getCode();
                    setText(countryCode);
                    setSelection(countryCode.length());
                }
            }
        }
    };

    /**
     * Returns "" for empty input or a lone "0", "+" when normalization leaves no digits, and null
     * when CountryCode reports a code length of zero. Example with a one-digit code: "79161234567"
     * gives code "7", local "9161234567" and "+7 916 123-45-67".
     */
    private String formatPhone(String phoneNumber) {
        final String formattedPhone;
        if (phoneNumber.length() == 0 || phoneNumber.equals("0")) {
            formattedPhone = "";
        } else {
            phoneNumber = "+" + normalizeNumber(phoneNumber);
            int length = phoneNumber.length();

            if (length > 1) {
                phoneNumber = phoneNumber.substring(1, length);

                final CountryCode countryCode = CountryCode.getCountryCode(phoneNumber);
                // Capped by the digit count, so a number shorter than its country code is taken
                // whole as the code with an empty local part.
                final int countryCodeLength = Math.min(countryCode.getPhoneCodeLength() - 1, phoneNumber.length() - 1);
                String formatted = null;

                boolean validate = false;

                if (countryCodeLength != -1) {
                    String code = phoneNumber.substring(0, countryCodeLength + 1);
                    phoneNumber = phoneNumber.substring(countryCodeLength + 1, phoneNumber.length());

                    if ((phoneNumber.length() >= getMinLength(countryCode) && phoneNumber.length() <= maxPhoneLength(countryCode))) {
                        validate = true;
                    } else {
                        validate = false;
                    }
                    // checkLength reports false for any length under the maximum before the true
                    // report below, so for a length from 5 up to the maximum the listener's last
                    // call is true, and over the maximum no call is made.
                    checkLength(countryCode, phoneNumber.length());

                    final String innerNumber = formatNumber(countryCode, phoneNumber);
                    formatted = joinPhone(code, innerNumber);
                    if (validate && lengthListener != null) {
                        lengthListener.onPhoneValidationChanged(true);
                    }

                    previousText = formatted;
                } else {
                    if (lengthListener != null) {
                        lengthListener.onPhoneValidationChanged(false);
                    }
                }

                formattedPhone = formatted;
            } else {
                formattedPhone = phoneNumber;
            }
        }
        return formattedPhone;
    }

    /**
     * Strips spaces, dashes and plus signs, then leading zeros: "+00 7 916" becomes "7916".
     */
    private static String normalizeNumber(String phoneNumber) {
        phoneNumber = phoneNumber.replaceAll(" ", "").replaceAll("-", "").replaceAll("\\+", "");
        while (phoneNumber.startsWith("0")) {
            phoneNumber = phoneNumber.substring(1);
        }

        return phoneNumber;
    }

    /**
     * Formats the same way as the watcher but without listener calls, then replaces the last n
     * digits from the right, skipping separators; with a one-digit code and a maximum of at least
     * ten, n = 4 and '*' turn "79161234567" into "+7 916 123-**-**". If fewer digits exist, all
     * are replaced.
     */
    public static String maskLastDigits(String phoneNumber, final int n, final char replacement) {
        phoneNumber = normalizeNumber(phoneNumber);

        final CountryCode countryCode = CountryCode.getCountryCode(phoneNumber);
        final int countryCodeLength = Math.min(countryCode.getPhoneCodeLength() - 1, phoneNumber.length() - 1);

        if (countryCodeLength != -1) {
            String code = phoneNumber.substring(0, countryCodeLength + 1);
            phoneNumber = phoneNumber.substring(countryCodeLength + 1, phoneNumber.length());

            final String innerNumber = formatNumber(countryCode, phoneNumber);
            phoneNumber = joinPhone(code, innerNumber);
        }

        int maskedCount = 0;
        for (int currentIndex = phoneNumber.length() - 1; (maskedCount < n) && (currentIndex >= 0); currentIndex--) {
            if ((phoneNumber.charAt(currentIndex) >= '0') && (phoneNumber.charAt(currentIndex) <= '9')) {
                phoneNumber =
                        phoneNumber.substring(0, currentIndex) + replacement
                                + ((currentIndex != phoneNumber.length() - 1) ? phoneNumber.substring(currentIndex + 1, phoneNumber.length()) : "");
                ++maskedCount;
            }
        }
        return phoneNumber;
    }

    /**
     * An empty rest yields just "+" and the code, with no trailing space.
     */
    public static String joinPhone(final String code, final String rest) {
        if (rest.equals("")) {
            return "+" + code;
        } else {
            return "+" + code + " " + rest;
        }
    }

    /**
     * Inserts a space before local digit 3 and dashes before digits 6 and 8, giving "916
     * 123-45-67", and stops after maxPhoneLength digits.
     */
    private static String formatNumber(final CountryCode countryCode, final String phoneNumber) {
        StringBuilder temp = new StringBuilder();

        for (int i = 0; i < phoneNumber.length(); i++) {
            if (i == 3) {
                temp.append(" ");
            }
            if (i == 6 || i == 8) {
                temp.append("-");
            }
            temp.append(phoneNumber.charAt(i));

            if (i == maxPhoneLength(countryCode) - 1) {
                break;
            }
        }
        return temp.toString();
    }

    private int getMinLength(final CountryCode countryCode) {
        return 5;
    }

    /**
     * A null country code allows up to 15 digits.
     */
    private static int maxPhoneLength(final CountryCode countryCode) {
        return countryCode == null ? 15 : countryCode.getPhoneNumberLength();
    }

    public void checkLength(final CountryCode countryCode, final int length) {
        if ((length < maxPhoneLength(countryCode))) {
            if (lengthListener != null) {
                lengthListener.onPhoneValidationChanged(false);
            }
        }
    }

    /**
     * Looks up the enum constant named after the locale's country code, in the form "RU"; a
     * country with no matching constant, or an empty one, falls back to DEFAULT.
     */
    public static CountryCode detectCountry(final Context context) {
        final String countryId = context.getResources().getConfiguration().locale.getCountry();
        CountryCode countryCode = CountryCode.DEFAULT;
        try {
            countryCode = CountryCode.valueOf(countryId);
        } catch (IllegalArgumentException e) {
        }
        return countryCode;
    }

    @Override
    public void setOnCheck(ICheckable callback) {
        this.checkCallback = callback;
    }

    @Override
    public boolean isCheck() {
        // With no callback registered this is false, which makes the watcher strip non-digits.
        return checkCallback != null ? checkCallback.onCheck(this) : false;
    }
}
