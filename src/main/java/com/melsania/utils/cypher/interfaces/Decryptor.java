package com.melsania.utils.cypher.interfaces;

/**
 * Declares the decrypt method
 */
public interface Decryptor
{
	/**
	 * Decrypts the given data
	 *
	 * @param cypherData the encrypted data
	 * @return the plain data
	 * @throws Exception thrown if theres a problem decrypting data
	 */
	byte[] decrypt(byte[] cypherData) throws Exception;
}
