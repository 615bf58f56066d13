/* Stand-in for the product's security utility (outside code, not available here): AES-GCM with a key kept beside the value. */
package com.adventnet.me.itom.framework;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

public class ITOMSecurityUtil {
    private static final ITOMSecurityUtil INSTANCE = new ITOMSecurityUtil();
    private final SecureRandom random = new SecureRandom();

    public static ITOMSecurityUtil getInstance() {
        return INSTANCE;
    }

    /** Returns {key, value}: a new key and the text encrypted with it, both Base64. */
    public String[] encryptWithNewKey(String text) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] value = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
        return new String[]{Base64.getEncoder().encodeToString(key.getEncoded()), Base64.getEncoder().encodeToString(value)};
    }

    public String decryptWithKey(String key, String value) throws Exception {
        byte[] data = Base64.getDecoder().decode(value);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"), new GCMParameterSpec(128, data, 0, 12));
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }
}
