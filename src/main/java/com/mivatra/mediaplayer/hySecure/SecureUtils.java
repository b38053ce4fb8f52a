package com.mivatra.mediaplayer.hySecure;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request encryption: "data" and "params" are sealed with AES-GCM under a 128-bit key taken from the
 * SHA-256 of the Authorization header value. Each text is Base64 of a random 12-byte IV followed by
 * the ciphertext.
 */
public class SecureUtils {
    public static void encryptAndAddHeader(Map<String, String> prepare, Map<String, String> headers) {
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest(headers.get("Authorization").getBytes(StandardCharsets.UTF_8)), 16);
            prepare.put("data", encrypt(key, prepare.get("data")));
            prepare.put("fullURL", prepare.get("url") + "?params=" + URLEncoder.encode(encrypt(key, prepare.get("params")), "UTF-8"));
            headers.put("X-Encrypted", "AES-GCM");
        } catch (Exception e) {
            throw new IllegalStateException("加密失败", e);
        }
    }

    private static String encrypt(byte[] key, String text) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }
}
