package com.melsania.utils.cypher.builtIn;

import javax.crypto.Cipher;

/**
 * Built-in example of an object able to encrypt data
 * @see EncryptionFactory
 */
public class Encryptor extends Common implements com.melsania.utils.cypher.interfaces.Encryptor
{

    /**
     * Instantiates the Encryptor to encrypt using the specified algorithm and key
     * @param algorithm a Java Cryptography Extension legal algorithm
     * @param key the valid key to encrypt the content with
     * @throws Exception if the specified algorithm and/or key are invalid
     */
    public Encryptor(String algorithm, byte[] key) throws Exception
    {
        // The superclass constructor sets up cipher and secretKey, which the init below relies on.
        super(algorithm, key);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameters);
    }

    /**
     * Encrypts the given data
     * @param encrypted the data to encrypt
     * @return the encrypted data, as specified by the algorithm and key used
     * when instantiating this Encryptor
     * @throws Exception if there was any problem with the content format
     */
    @Override
    public byte[] encrypt(byte[] encrypted) throws Exception
    {
        // doFinal returns the cipher to its initialised state, so one Encryptor can encrypt
        // several messages in turn, though not concurrently.
        return cipher.doFinal(encrypted);
    }
}
