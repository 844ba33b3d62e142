/*
 * Joins strings with commas and no spaces, for example {"a","b"} to "a,b", and an empty array to
 * "".
 */
package ru.pelraro.android.mytracker.utils;

public class StringArrays {

    public static String join(String[] arr) {
        String line = null;
        for(String s : arr) {
            line = line == null ? s : line + "," + s;
        }
        return line == null ? "" : line;
    }

}
