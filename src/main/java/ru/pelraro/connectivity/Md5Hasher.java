package ru.pelraro.connectivity;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a text (its UTF-8 bytes) as 32 lower-case hex digits.
 */
public final class Md5Hasher {

    private Md5Hasher() {
    }

    public static String md5(String source) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] bytes;
        try {
            bytes = source.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder hash = new StringBuilder();
        for (byte b : digest.digest(bytes)) {
            hash.append(String.format("%02x", b & 0xff));
        }
        return hash.toString();
    }

    /**
     * @return the MD5 of the text, or null for a null text or when MD5 is not available.
     */
    public static String md5OrNull(String source) {
        if (source == null) {
            return null;
        }
        try {
            return md5(source);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
