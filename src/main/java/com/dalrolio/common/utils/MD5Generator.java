package com.dalrolio.common.utils;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class MD5Generator {

    /**
     * The request signature: the lower-case hex MD5 of every pair's name followed by its value,
     * in list order, a null value counting as "".
     */
    public static String getSignature(List<MyValuePair> pairs) {
        StringBuilder text = new StringBuilder();
        for (MyValuePair pair : pairs) {
            text.append(pair.name).append(pair.value == null ? "" : pair.value);
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(
                    text.toString().getBytes(Charset.forName("UTF-8")));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
