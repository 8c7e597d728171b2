package com.melsania.utils;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Encodes bytes as hexadecimal text, two digits a byte, and decodes such text
 * back to bytes.
 */
public class HexCoder
{
    private HexCoder()
    {
    }

    /**
     * Decodes hexadecimal text into bytes.
     * @param hex an even number of hexadecimal digits
     * @return the bytes
     * @throws IllegalArgumentException if the text is not hexadecimal
     */
    public static byte[] decode(String hex)
    {
        try
        {
            return Hex.decodeHex(hex.toCharArray());
        }
        catch (DecoderException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Encodes bytes as lower-case hexadecimal text.
     * @param bytes the bytes
     * @return two hexadecimal digits a byte
     */
    public static String encode(byte[] bytes)
    {
        return new String(Hex.encodeHex(bytes));
    }
}
