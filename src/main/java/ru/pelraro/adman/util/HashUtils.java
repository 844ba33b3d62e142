package ru.pelraro.adman.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes of device identifiers, so that the raw values never leave the device.
 */
public final class HashUtils {

    private HashUtils() {
    }

    /**
     * @return the SHA-1 of the text's UTF-8 bytes as 40 lower-case hex digits.
     */
    public static String hash(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder result = new StringBuilder();
        for (byte b : digest.digest(bytes)) {
            result.append(String.format("%02x", b & 0xff));
        }
        return result.toString();
    }
}
