/*
 * Validates a password through a chain of checks in which the first failure wins. The chain tests
 * emptiness, length 6–40, equality with the login set through setLogin, digits only, digits and
 * dots only, repetition of the first three characters, and a fixed list of common passwords. It
 * then rejects any character outside printable ASCII and lists those characters.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ru.pelraro.resources.R;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "PasswordValidator")
public class PasswordValidator extends BaseStringValidator {

    private static final Log LOG = Log.getLog(PasswordValidator.class);

    /**
     * Stays null until setLogin is called, and a null login never equals the password, so that
     * check is skipped.
     */
    private String login;

    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final int MAX_PASSWORD_LENGTH = 40;

    private static final String[] BAD_PASSWORDS = {
            "qwerty", "1q2w3e", "1q2w3e4r", "q1w2e3", "q1w2e3r4", "123qwe", "qazwsx",
            "qazwsxedc", "qweasd", "qweasdzxc", "asdfgh", "asdfghjkl", "zxcvbn", "gfhjkm",
            "qwerty123", "password"
    };

    public PasswordValidator(Context context) {
        super(context);
    }

    @Override
    public Result getValidationResult(String passwordText) {
        Result result;
        if (TextUtils.isEmpty(passwordText)) {
            result = new ResStrResult(R.string.password_empty);
        } else if (passwordText.length() < MIN_PASSWORD_LENGTH) {
            result = new ResStrResult(R.string.password_too_short);
        } else if (passwordText.length() > MAX_PASSWORD_LENGTH) {
            result = new ResStrResult(R.string.password_too_long);
        } else if (passwordText.equals(login)) {
            result = new ResStrResult(R.string.password_equals_login);
        } else if (Pattern.compile("[0-9]+").matcher(passwordText).matches()) {
            result = new ResStrResult(R.string.password_only_digits);
        } else if (Pattern.compile("[0-9\\.]+").matcher(passwordText).matches()) {
            result = new ResStrResult(R.string.password_too_simple);
        } else if (!isSimplePassword(passwordText)) {
            result = new ResStrResult(R.string.password_too_simple);
        } else {
            // This branch returns directly on a list hit instead of assigning result. The
            // comparison is exact and case-sensitive, so "Qwerty" passes.
            for(int i = 0; i < BAD_PASSWORDS.length; i++) {
                if (passwordText.equals(BAD_PASSWORDS[i])) {
                    return new ResStrResult(R.string.password_too_simple);
                }
            }
            List<String> invalidChars = new ArrayList<String>();
            for (int i = 0; i < passwordText.length(); i++) {
                char ch = passwordText.charAt(i);
                String invalidChar = (ch == ' ') ? getSpaceLabel() : String.valueOf(ch);
                // Allows only '!' through '~', so a space, a control character or any non-ASCII
                // letter is rejected. A space is shown by its label.
                if (((ch < '!') || (ch > '~')) && !invalidChars.contains(invalidChar)) {
                    invalidChars.add(invalidChar);
                }
            }
            if (invalidChars.size() > 0) {
                result = new InvalidCharsResult(R.string.password_invalid_chars, invalidChars);
            } else {
                result = new OkResult();
            }
        }
        return result;
    }

    // Returns false for passwords that mostly repeat their first three characters.
    public boolean isSimplePassword(String passwd) {
        boolean res = false;
        boolean isValid = false;
        // The first three characters form the set that the rest of the password is compared
        // against.
        char[] ch = new char[3];
        ch[0] = passwd.charAt(0);
        ch[1] = passwd.charAt(1);
        ch[2] = passwd.charAt(2);
        // Takes the characters from index 3 up to but not including the last one. For "aaaaaaz"
        // this is "aaa", which is entirely 'a', so the method returns false.
        String tmp = passwd.substring(3, passwd.length()-1);
        int tmpSizeIn = tmp.length();
        for(int i = 0; i < ch.length; i++) {
            int chIn  = getNumCh(tmp, ch[i]);
            if(chIn == tmpSizeIn) {
                return res;
            }
        }
        // Takes the characters from index 4 to the end.
        String tmp2 = passwd.substring(4, passwd.length());
        int tmp2SizeIn = tmp2.length();
        for(int i = 0; i < ch.length; i++) {
            int chIn  = getNumCh(tmp2, ch[i]);
            if(chIn == tmp2SizeIn) {
                return res;
            }
        }
        // Final test: if every character from index 3 onward is one of the first three, the
        // password is simple. "abcabcab" gives "abcab", which is all in {a,b,c}, so it returns
        // false. "abcabx" stops at 'x' and returns true.
        String tmp3 = passwd.substring(3, passwd.length());
        for(int i = 0; i < tmp3.length(); i++) {
            char c = tmp3.charAt(i);
            isValid = false;
            for(int k = 0; k < ch.length; k++) {
                if(ch[k] == c){
                    isValid = true;
                }
            }
            if(!isValid){
                break;
            }
            else{
                if(i == tmp3.length()-1){
                    return res;
                }
            }
        }
        return true;
    }

    /**
     * Counts occurrences of ch in s. The checks above compare this count to the length to detect a
     * substring made of one repeated character.
     */
    public int getNumCh(String s, char ch) {
        int n = 0;
        for(int i = 0; i < s.length(); i++) {
            if(s.charAt(i) == ch) {
                n++;
            }
        }
        return n;
    }

    public void setLogin(String login) {
        this.login = login;
    }
}
