package com.melsania.utils.cypher.builtIn;

import com.melsania.utils.StringUtilities;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Common
{
	protected Cipher cipher;
	protected SecretKeySpec secretKey;

	public Common(String technique, byte[] keyData) throws Exception
	{
		cipher = Cipher.getInstance(technique);

		// The key algorithm is the part before the first "/", e.g. "DES" for "DES/CBC/NoPadding".
		// An empty result falls back to the whole technique.
		String algorithm = StringUtilities.substringBefore(technique, "/");
		if (algorithm.length() == 0)
			algorithm = technique;

		secretKey = new SecretKeySpec(keyData, algorithm);
	}
}
