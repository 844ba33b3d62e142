/*
 * Hashes a string's bytes, in the platform default charset, with MD5 and returns the digest as
 * lowercase hex, or null if anything throws.
 */
package ru.pelraro.android.mytracker.utils;

import java.security.MessageDigest;

public class Md5Hasher {

    public static String md5(String source) {
        try {
            MessageDigest m = MessageDigest.getInstance("md5");
            m.update(source.getBytes());
            byte[] digest = m.digest();
            StringBuilder hash = new StringBuilder();
            for(int i=0; i<digest.length; i++) {
                // On a byte, %02X gives two digits and prints negative bytes as their unsigned
                // value, so 16 bytes give 32 characters.
                hash.append(String.format("%02X", digest[i]));
            }
            return hash.toString().toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }

}
