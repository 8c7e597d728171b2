/*
 * Loads the built-in EncryptionFactory by class name through CryptoLoader and checks AES and DES
 * encrypt-then-decrypt round trips. An unknown class name must give ClassNotFoundException, and a
 * key of the wrong length must give InvalidKeyException. CryptoLoader.main is also run as a
 * command line with standard output captured, to check that the hex it encrypts decrypts back to
 * the input.
 */
package com.melsania.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsania.utils.cypher.CryptoLoader;
import com.melsania.utils.cypher.interfaces.EncryptionFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CryptoTest {

    private static final String FACTORY = "com.melsania.utils.cypher.builtIn.EncryptionFactory";

    @Test
    public void roundTripsThroughTheBuiltInFactory() throws Exception {
        EncryptionFactory factory = CryptoLoader.getEncyptionFactory(FACTORY);
        // The text is 32 bytes, a whole number of blocks for both AES (16) and DES (8), which
        // DES/CBC/NoPadding needs.
        byte[] text = "sixteen byte msg and a bit more!".getBytes("UTF-8");

        // 32 hex digits give the 16-byte key used for AES; the 16 digits below give the 8-byte key
        // DES takes.
        byte[] aesKey = HexCoder.decode("009e604a6e419cd6a010ed980eea3d8a");
        byte[] sealed = factory.getEncryptor("AES/ECB/PKCS5Padding", aesKey).encrypt(text);
        assertArrayEquals(text, factory.getDecryptor("AES/ECB/PKCS5Padding", aesKey).decrypt(sealed));

        byte[] desKey = HexCoder.decode("0123456789abcdef");
        sealed = factory.getEncryptor("DES/CBC/NoPadding", desKey).encrypt(text);
        assertArrayEquals(text, factory.getDecryptor("DES/CBC/NoPadding", desKey).decrypt(sealed));
    }

    @Test(expected = ClassNotFoundException.class)
    public void refusesAnUnknownFactory() throws Exception {
        CryptoLoader.getEncyptionFactory("com.melsania.NoSuchFactory");
    }

    @Test(expected = java.security.InvalidKeyException.class)
    public void refusesABadKey() throws Exception {
        // A 3-byte key is no valid AES size, so getEncryptor throws before any data is encrypted.
        CryptoLoader.getEncyptionFactory(FACTORY).getEncryptor("AES/ECB/PKCS5Padding", new byte[3]);
    }

    /**
     * Swaps System.out for a UTF-8 buffer while main runs and restores it in finally. It returns
     * the trimmed text after "Encoded: "; the 9 is that label's length.
     */
    private static String run(String... args) throws Exception {
        PrintStream before = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            CryptoLoader.main(args);
        }
        finally {
            System.setOut(before);
        }
        String printed = out.toString("UTF-8");
        return printed.substring(printed.indexOf("Encoded: ") + 9).trim();
    }

    @Test
    public void commandLineDecryptsWhatItEncrypted() throws Exception {
        String key = "0123456789abcdef";
        // "eight!!!" is 8 bytes, exactly one DES block, as NoPadding needs; main takes its data as
        // hex.
        String plain = HexCoder.encode("eight!!!".getBytes("UTF-8"));
        String sealed = run(FACTORY, "DES/CBC/NoPadding", key, plain, "encrypt");
        // One 8-byte block encrypts to 8 bytes, printed as 16 lowercase hex digits.
        assertTrue(sealed.matches("[0-9a-f]{16}"));
        assertEquals(plain, run(FACTORY, "DES/CBC/NoPadding", key, sealed, "decrypt"));
    }
}
