// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.utils.sec;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DesEncryption {
    private static final String PREFIX = "{DES}";
    private static final SecretKeySpec KEY = new SecretKeySpec("hStub#7k".getBytes(StandardCharsets.US_ASCII), "DES");

    public String encrypt(String plain) throws GeneralSecurityException {
        return PREFIX + Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    public String decrypt(String encrypted) throws GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(encrypted.substring(PREFIX.length()));
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8);
    }

    public static boolean isEncrypted(String text) {
        return text != null && text.startsWith(PREFIX);
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
        c.init(mode, KEY);
        return c;
    }
}
