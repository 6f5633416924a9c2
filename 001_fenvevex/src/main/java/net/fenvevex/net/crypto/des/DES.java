/*
 * DES for the login credentials and the stored password: the first eight bytes of the key text,
 * padded with zeros when shorter, are the key, and cipher text travels as Base64 so it is safe on
 * the serial line.
 */
package net.fenvevex.net.crypto.des;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DES {

    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        DESKeySpec spec = new DESKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8));
        Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
        c.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(spec));
        return c;
    }

    public static String encryptPT(String key, String PT) {
        try {
            byte[] ct = cipher(Cipher.ENCRYPT_MODE, key).doFinal(PT.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ct);
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public static String decryptCT(String key, String CT) {
        try {
            byte[] pt = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(CT));
            return new String(pt, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
