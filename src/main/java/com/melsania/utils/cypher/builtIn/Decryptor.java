package com.melsania.utils.cypher.builtIn;

import javax.crypto.Cipher;

/**
 * Built-in example of an object able to decrypt data
 * @see EncryptionFactory
 */
public class Decryptor extends Common implements com.melsania.utils.cypher.interfaces.Decryptor
{

    /**
     * Instantiates the Decryptor to decrypt using the specified algorithm and key
     * @param algorithm a Java Cryptography Extension legal algorithm
     * @param key the valid key to decrypt the content with
     * @throws Exception if the specified algorithm and/or key are invalid
     */
    public Decryptor(String algorithm, byte[] key) throws Exception
    {
        // The superclass constructor sets up cipher and secretKey, which the init below relies on.
        super(algorithm, key);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, parameters);
    }

    /**
     * Decrypts the given content
     * @param encrypted the data to decrypt; it must have been encrypted using
     * the same algorithm and key as specified when instantiating this Decryptor
     * @return the decrypted data
     * @throws Exception if there was any problem with the content format
     */
    @Override
    public byte[] decrypt(byte[] encrypted) throws Exception
    {
        // doFinal returns the cipher to its initialised state, so one Decryptor can decrypt
        // several messages in turn, though not concurrently.
        return cipher.doFinal(encrypted);
    }
}
