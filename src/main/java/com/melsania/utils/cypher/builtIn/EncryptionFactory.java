package com.melsania.utils.cypher.builtIn;

/**
 * Builds compatible Encryptor / Decryptors based on this example class.
 */
public class EncryptionFactory implements com.melsania.utils.cypher.interfaces.EncryptionFactory
{

    /**
     * Returns an Decryptor that can decrypt the given technique using the specified key
     * @param technique a technique as supported by this EncoderFactory
     * @param key the valid key for the specified encryption technique
     * @return a valid Decryptor
     */
    @Override
    public com.melsania.utils.cypher.interfaces.Decryptor getDecryptor(String technique, byte[] key) throws Exception
    {
        // The technique is passed straight through as the algorithm; each call builds a new
        // Decryptor with its own cipher, so Decryptors are never shared between callers.
        return new Decryptor(technique, key);
    }

    /**
     * Returns an Encryptor that can encrypt the given technique using the specified key
     * @param technique a technique as supported by this EncoderFactory
     * @param key the valid key for the specified encryption technique
     * @return a valid Encryptor
     */
    @Override
    public com.melsania.utils.cypher.interfaces.Encryptor getEncryptor(String technique, byte[] key) throws Exception
    {
        // The technique is passed straight through as the algorithm; each call builds a new
        // Encryptor with its own cipher, so Encryptors are never shared between callers.
        return new Encryptor(technique, key);
    }
}
