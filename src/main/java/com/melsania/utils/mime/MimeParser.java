/*
 * Reads a whole multipart/form-data request body into memory and splits it into parts while the
 * object is being built. The constructor first picks the content type, checks it and takes the
 * boundary marker from it. It then reads the body up to a byte limit and scans it for each
 * boundary. The bytes between two boundaries go to a PartFactory with three offsets: where the
 * part starts, where its headers end and where its body ends. Only non-null results are kept, and
 * getCount and getBodyPart read that list afterwards.
 */
package com.melsania.utils.mime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

public class MimeParser {
    
    private static byte[] CRCR     = { 13, 13 };
    private static byte[] LFLF     = { 10, 10 };
    private static byte[] CRLFCRLF = { 10, 13, 10, 13 };
    private static byte[] LFCRLFCR = { 13, 10, 13, 10 };
    
    /**
     * The four two- and four-byte CR/LF runs that may end a part's header block, held as strings
     * so findHeaderBoundary can search the decoded content for them.
     */
    private static String[] BOUNDARIES = {
        
        new String(CRCR),
        new String(LFLF),
        new String(CRLFCRLF),
        new String(LFCRLFCR)
    };
    
    /**
     * Parts in the order they appear in the body; filled only by the constructor.
     */
    private ArrayList parts;
    
    public MimeParser(HttpServletRequest request) throws IOException {
        
        // Uses an 8192-byte read buffer, and Integer.MAX_VALUE as the limit, so size is in
        // practice not checked.
        this(request, 8192, Integer.MAX_VALUE);
    }
    
    /**
     * Each check throws IOException before any body bytes are read, so a request that is not
     * multipart or has no boundary consumes nothing from the input stream.
     */
    public MimeParser(HttpServletRequest request, int bufsize, int limit) throws IOException {
        
        
        String contentType = getContentType(request);
        
        if (contentType == null) {
            
            throw new IOException("Unable to determine HTTP request content type.");
        }
        
        if (!contentType.toLowerCase().startsWith("multipart/form-data")) {
            
            throw new IOException("HTTP request content type is not multipart/form-data");
        }
        
        String boundary = getMultipartBoundary(contentType);
        
        if (boundary == null) {
            
            throw new IOException("Unable to determine MIME multipart boundary marker.");
        }
        
        // The full body is held in memory at once, so limit is the only bound on memory use.
        byte[] content = read(request, bufsize, limit);
        
        parts = parse(content, boundary);
    }
    
    /**
     * Prefers whichever of the raw header and the container's content type is non-null, and
     * returns null only when both are missing.
     */
    private String getContentType(HttpServletRequest request) {
        
        String type1 = request.getHeader("Content-Type");
        String type2 = request.getContentType();
        
        if ((type1 == null) && (type2 != null)) {
            
            return type2;
        }
        else if ((type2 == null) && (type1 != null)) {
            
            return type1;
        }
        else if ((type2 == null) && (type1 == null)) {
            
            return null;
        }
        else {
            
            // When both are present the longer one wins, so "multipart/form-data; boundary=abc" is
            // chosen over a bare "multipart/form-data".
            return ((type1.length() > type2.length()) ? type1 : type2);
        }
    }
    
    private String getMultipartBoundary(String contentType) {
        
        int start = contentType.lastIndexOf("boundary=");
        
        if (start == -1) {
            
            return null;
        }
        
        // 9 is the length of "boundary=", so the value starts right after the equals sign and runs
        // to the end of the header.
        String boundary = contentType.substring(start + 9);
        
        // A quoted value is cut between the opening quote and the last quote, so boundary="abc"
        // yields abc.
        if (boundary.charAt(0) == '"') {
            
            int end = boundary.lastIndexOf('"');
            
            boundary = boundary.substring(1, end);
        }
        
        // Boundary lines in the body carry two leading hyphens, so abc becomes the search string
        // --abc.
        return "--" + boundary;
    }
    
    private byte[] read(HttpServletRequest request, int bufsize, int limit) throws IOException {
        
        ByteArrayOutputStream ostr = new ByteArrayOutputStream();
        ServletInputStream istr = request.getInputStream();
        byte buffer[] = new byte[bufsize];
        
        int read = 0;
        int total = 0;
        
        // Stops at the first read that returns 0 or -1, which is end of stream.
        while ((read = istr.read(buffer, 0, bufsize)) > 0) {
            
            total += read;
            
            // The total is checked before the chunk is buffered. With limit 10000 and bufsize
            // 8192, a second full chunk brings the total to 16384 and throws without writing it.
            if (total > limit) {
                
                throw new IOException("File upload size limit (" + limit + ") exceeded!");
            }
            
            ostr.write(buffer, 0, read);
        }
        
        return ostr.toByteArray();
    }
    
    /**
     * Returns the offset just past a blank-line separator found strictly between start and end, or
     * end when none qualifies. Each separator's first match at or after start is taken only if it
     * lies below the current index.
     */
    private int findHeaderBoundary(String string, int start, int end) {
        
        int index = end;
        
        for (int i=0; i<BOUNDARIES.length; i++) {
            
            int thisone = string.indexOf(BOUNDARIES[i], start);
            
            if ((thisone > start) && (thisone < end) && (thisone < index)) {
                
                index = thisone + BOUNDARIES[i].length();
            }
        }
        
        return index;
    }
    
    private ArrayList parse(byte data[], String boundary) {
        
        PartFactory factory = new PartFactory();
        ArrayList parts = new ArrayList();
        
        int start = 0;
        int index = 0;
        int end = 0;
        int header = 0;
        int boundarylen = boundary.length();
        
        try {

            // ISO-8859-1 maps each byte to exactly one char, so every index found in content is
            // also a valid offset into data.
            String content = new String(data, "ISO-8859-1");
            
            while((index = content.indexOf(boundary, start)) > -1) {
                
                // The first boundary has nothing before it worth keeping, so any preamble is
                // dropped and the loop only advances past it.
                if (start > 0) {
                    
                    // For "x\r\n--abc", end steps back off the LF and then off the CR, so the
                    // part's body ends right after x.
                    end = index;
                    
                    /* Backtrack over the CRLF that belongs to the boundary */
                    
                    if ((end > start) && (data[end-1] == 10)) {
                        
                        end--;
                    }
                    if ((end > start) && (data[end-1] == 13)) {
                        
                        end--;
                    }
                    
                    if (end > 0) {
                        
                        header = findHeaderBoundary(content, start, end);
                        
                        // start, header and end are byte offsets into data for the part's first
                        // byte, the first body byte and one past its last body byte.
                        com.melsania.utils.mime.Part part = factory.newPart(data, start, header, end);
                        
                        if (part != null) {
                            
                            parts.add(part);
                        }
                    }
                }

                /* Advance to start of next part */
                
                start = index + boundarylen;
                
                // Skips the line break that follows a boundary, so start lands on the first header
                // byte of the next part.
                while ((data[start] == 10) || (data[start] == 13)) {
                    
                    start++;
                }
            }

            /* Create last part from remaining data */
            
            header = findHeaderBoundary(content, start, data.length);
            
            // Whatever follows the last boundary match is offered as one more part, and a null
            // result is dropped.
            com.melsania.utils.mime.Part part = factory.newPart(data, start, header, end);
            
            if (part != null) {
                
                parts.add(part);
            }
            
        } catch (Throwable e) {
            
            // Any failure while scanning is printed, and the parts collected so far are still
            // returned.
            e.printStackTrace();
        }
        
        return parts;
    }
    
    public int getCount() {
        
        return parts.size();
    }
    
    public Part getBodyPart(int index) {
        
        // The index runs from 0 to getCount() - 1; other values make the list throw
        // IndexOutOfBoundsException.
        return (Part)parts.get(index);
    }
}
