package com.blankj.utilcode.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 * Stand-in for utilcode (com.blankj:utilcode), which is not served before AndroidX: only the
 * members this app calls.
 */
public final class EncryptUtils {

    public static String encryptMD5ToString(String data) {
        return hexDigest("MD5", data);
    }

    public static String encryptSHA1ToString(String data) {
        return hexDigest("SHA-1", data);
    }

    private static String hexDigest(String algorithm, String data) {
        // Only null yields "" here; an empty string still gets hashed, whereas utilcode returns ""
        // for empty input too.
        if (data == null) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
