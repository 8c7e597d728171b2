package com.melsania.utils.cypher.interfaces;

/**
 * Declares the encrypt method
 */
public interface Encryptor
{
	/**
	 * Encrypts the given data
	 *
	 * @param plainData the plain data to encode
	 * @return the encrypted data
	 * @throws Exception thrown if theres a problem encryting data
	 */
	byte[] encrypt(byte[] plainData) throws Exception;
}
