/*
 * Encrypts and decrypts strings with the JCA PBEWithMD5AndDES algorithm, using a salt and an
 * iteration count of 20 that are fixed in code, and carries the ciphertext as Base64 text. Because
 * the salt and count never change, the same password and plaintext always give the same
 * ciphertext, which callers rely on to look up encrypted keys.
 */
package kpn.soft.dev.kpnultimate.system;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PasswordCipher {
    private final char[] password;

    public PasswordCipher(char[] password) {
        this.password = password;
    }

    private byte[] getSalt() throws UnsupportedEncodingException {
        // PBEWithMD5AndDES takes an 8-byte salt, so only the first 8 bytes of the constant are
        // used.
        return Arrays.copyOf("DHASJ8347FURYR827486SD".getBytes("utf-8"), 8);
    }

    public String encrypt(String plainText)
            throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        // A null plaintext is encrypted as empty input rather than failing.
        byte[] inputBytes = plainText != null ? plainText.getBytes("utf-8") : new byte[0];
        // Create the key
        KeySpec keySpec = new PBEKeySpec(password);
        // The key is derived again on every call; nothing is cached between calls.
        SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
        cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(getSalt(), 20));
        byte[] encrypted = cipher.doFinal(inputBytes);
        // Returns the Base64 text; turning it into bytes and back does not change the ASCII
        // characters.
        return new String(Base64Codec.encode(encrypted).getBytes(), "utf-8");
    }

    public String decrypt(String input)
            throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] inputBytes = input != null ? Base64Codec.decode(input) : new byte[0];
        // Create the key
        KeySpec keySpec = new PBEKeySpec(password);
        SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
        cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(getSalt(), 20));
        // A wrong password or altered input typically fails here with BadPaddingException, which
        // the caller has to handle.
        byte[] decrypted = cipher.doFinal(inputBytes);
        return new String(decrypted, "utf-8");
    }
}
