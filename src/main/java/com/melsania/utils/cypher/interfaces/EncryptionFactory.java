package com.melsania.utils.cypher.interfaces;

/**
 * Declaration of the encryption factory. Allows a central holder to get hold of Encryptor, or Decryptor
 * instances whilst minimizing the coupling between systems.
 * <p/>
 * Both methods set the crypto technique, e.g. DES, and the Key value to use.
 */
public interface EncryptionFactory
{
	/**
	 * @param technique the Java standard algorithm name and optional feedback and padding mechanisms
	 *                   i.e. DES/CBC/NoPadding
	 * @param key  the raw bytes for the key e.g. 0x123556abcd as a byte[]
	 * @return an Encryptor
	 * @throws Exception if the technique cannot be created or has a problem with the key value
	 */
	Encryptor getEncryptor(String technique, byte[] key) throws Exception;

	/**
	 * @param technique the Java standard algorithm name and optional feedback and padding mechanisms
	 *                   i.e. DES/CBC/NoPadding
	 * @param key  the raw bytes for the key e.g. 0x123556abcd as a byte[]
	 * @return a Decryptor
	 * @throws Exception if the technique cannot be created or has a problem with the key value
	 */
	Decryptor getDecryptor(String technique, byte[] key) throws Exception;
}
