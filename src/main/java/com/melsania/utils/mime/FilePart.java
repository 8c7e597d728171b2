package com.melsania.utils.mime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * This class encapsulates an uploaded file in a multipart/form-data
 * request.
 *
 */
public class FilePart
extends Part
{
  private InputStream stream;
	/**
	 * Creates a new FilePart object.
   *
   * @param headers  MIME headers
   * @param data     byte array holding file data (including MIME headers)
   * @param start    offset of beginning of file
   * @param end      offset after end of file 
	 */
	public FilePart(HashMap headers, byte[] data, int start, int end)
	{
		super(headers, data, start, end);
    stream = new ByteArrayInputStream(data, start, end - start);
	}

  /**
   * Get the InputStream providing access to the file part data.
   * 
   * @return Returns an InputStream.
   */
  public InputStream getInputStream()
  {
    return stream;
  }
}
