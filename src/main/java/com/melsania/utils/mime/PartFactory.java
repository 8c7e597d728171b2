/*
 * Turns a multipart byte range into a Part: bytes from start to header are parsed as ASCII
 * headers, and a content-disposition containing filename= selects FilePart over ValuePart, each
 * given the body from header to end.
 */
package com.melsania.utils.mime;

import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

public class PartFactory
{

	PartFactory()
  {
  }

  public Part newPart(byte[] content, int start, int header, int end)
  throws IOException
  {
    // Ranges under 10 bytes give null.
    if (end - start < 10)
      return null;
    String head = new String(content, start, header - start, "ASCII");
    HashMap headers = parseHeaders(head);
    String disp = (String) headers.get("content-disposition");
    if (disp.indexOf("filename=") > -1)
      return new FilePart(headers, content, header, end);
    else
      return new ValuePart(headers, content, header, end);
  }

  private HashMap parseHeaders(String headers)
  {
    HashMap map = new HashMap();
    // Bytes 10 and 13 each act as a delimiter, so CRLF or LF endings both split lines and blank
    // lines are skipped.
    String CRLF = new String(new byte[]{10,13});
    StringTokenizer tokens = new StringTokenizer(headers, CRLF);
    while (tokens.hasMoreTokens()) {
      String token = tokens.nextToken();
      int colon = token.indexOf(':');
      if (colon > -1) {
        String name = token.substring(0, colon).toLowerCase();
        // Drops the colon and one following character, so "Content-Type: text/plain" maps to
        // "text/plain".
        String value = token.substring(colon + 2);
        map.put(name, value);
      }
    }
    return map;
  }

}
