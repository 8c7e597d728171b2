package com.melsania.utils.cypher.builtIn;

import com.melsania.utils.StringUtilities;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Common
{
	protected Cipher cipher;
	protected SecretKeySpec secretKey;
	protected AlgorithmParameterSpec parameters;

	public Common(String technique, byte[] keyData) throws Exception
	{
		cipher = Cipher.getInstance(technique);

		// The key algorithm is the part before the first "/", e.g. "DES" for "DES/CBC/NoPadding".
		// An empty result falls back to the whole technique.
		String algorithm = StringUtilities.substringBefore(technique, "/");
		if (algorithm.length() == 0)
			algorithm = technique;

		secretKey = new SecretKeySpec(keyData, algorithm);

		// A mode that takes an IV (e.g. CBC) gets the same all-zero IV on both sides, so that
		// what one Encryptor writes a Decryptor of the same technique and key reads back.
		if (cipher.getParameters() != null)
			parameters = new IvParameterSpec(new byte[cipher.getBlockSize()]);
	}
}
