package com.melsania.utils.mime;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class Part
{
  private HashMap headers;
  private String name, filename;

	/**
	 * Creates a new Part object.
	 * @param headers
	 * @param data byte array containing MIME part text
	 * @param start Offset of beginning of part
	 * @param end	Offset after end of part
	 */
	protected Part(HashMap headers, byte[] data, int start, int end)
	{
    this.headers = headers;
    String disposition = (String) headers.get("content-disposition");
    StringTokenizer tokens = new StringTokenizer(disposition, ";");
    while (tokens.hasMoreTokens()) {
      String token = tokens.nextToken();
      int eq = token.indexOf('=');
      if (eq < 0) continue;
      String name = token.substring(0,eq).trim();
      String value = token.substring(eq+1).trim();
      if (value.charAt(0) == '"')
      	value = value.substring(1,value.length()-1);
      if (name.toLowerCase().equals("name")) this.name = value;
      else if (name.toLowerCase().equals("filename")) this.filename = value;
    }
	}

  public Map getHeaders()
  {
    return headers;
  }

  public String getName()
  {
    return name;
  }

  public String getFileName()
  {
    return filename;
  }

}
