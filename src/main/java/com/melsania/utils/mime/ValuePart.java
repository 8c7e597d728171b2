package com.melsania.utils.mime;

import java.util.HashMap;

/**
 * This class encapsulates a simple text field in a multipart/form-data
 * request.
 *
 */
public class ValuePart
extends Part
{
  private String value;

  /**
   * Creates a new ValuePart object.
   * @param headers MIME headers
   * @param data byte array holding part data (including MIME headers)
   * @param start offset of beginning of part
   * @param end offset after end of part
   */
  public ValuePart(HashMap headers, byte[] data, int start, int end)
  {
    super(headers, data, start, end);
    value = new String(data, start, end - start);
  }

  /**
   * Get the value of the part.
   * 
   * @return (String) value of part
   */
  public String getValue()
  {
    return value;
  }
}
