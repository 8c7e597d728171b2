package com.melsania.utils;

import org.apache.log4j.Logger;

/**
 * A set of useful static string utilities.
 */

public class StringUtilities
{
    static final Logger cat = Logger.getLogger(StringUtilities.class);
    static final boolean debug = cat.isDebugEnabled();

   
    private StringUtilities()
    {}


    /**
     * return a lower case version of this string.
     */
    public static String toLower(String string)
    {
        return string.toLowerCase();
    }
    
    
    /**
     * return the string's length.
     *
     */
     public static int getStringLength(String string)
     {
         return string.length();
     }


    /**
     * return an upper case version of this string.
     */
    public static String toUpper(String string)
    {
        return string.toUpperCase();
    }

    
    /**
     * return an string's upper case version as follows:  "foo bar" becomes "Foo Bar".
     */
    public static String toTitleCase(String s) {
    
        // Only a letter starts a word. A leading digit or punctuation does not mark the start, so
        // "1st place" becomes "1St Place" and "foo-bar baz" becomes "Foo-bar Baz".
        s = s.trim().toLowerCase();
        char[] c = s.toCharArray();
    
        boolean found = false;
        for ( int i = 0; i < c.length; i++ ) {
        	if ( !found && Character.isLetter(c[i]) ) {
                c[i] = Character.toUpperCase(c[i]);
                found = true;
            }
            else if ( Character.isWhitespace(c[i]) ) {
                found = false;
            }
        }
        
        return String.valueOf(c);
    }

    
    /**
     * check if needle is located in haystack.
     */
    public static boolean locate(String needle, String haystack)
    {
        return (haystack.indexOf(needle)!=-1);
    }


    /**
     * Do a case-insensitive search of the 'searchStr' in 'originalStr' and swap for the replacement string provided.
     *
     */
    public static String replace(String originalStr, String searchStr, String replaceStr) {

        // The search runs on lower-case copies while the cuts are made on the original, so the
        // text outside each match keeps its case: replacing "foo" in "Foo fOO" with "bar" gives
        // "bar bar".
        String lowerStr = originalStr.toLowerCase();
        String lowerSearchStr = searchStr.toLowerCase();

        int startIndex = lowerStr.indexOf(lowerSearchStr);

        // An empty search string would match everywhere and never end, so it replaces nothing.
        while (startIndex != -1 && searchStr.length() > 0) {
            String firstPart = originalStr.substring(0, startIndex);
            String secondPart = originalStr.substring(startIndex + searchStr.length(), originalStr.length());

            StringBuffer buf = new StringBuffer(firstPart.length() + secondPart.length() + replaceStr.length());
            buf.append(firstPart).append(replaceStr).append(secondPart);
            originalStr = buf.toString();

            // The string has changed, so the lower-case copy must be rebuilt before searching
            // again.
            lowerStr = originalStr.toLowerCase();
            lowerSearchStr = searchStr.toLowerCase();

            // Searching resumes after the inserted text, so a replacement that itself contains
            // searchStr is not replaced again.
            startIndex = lowerStr.indexOf(lowerSearchStr, startIndex + replaceStr.length());
        }
        return originalStr;
    }


    /**
     * Remove every occurrence of a character from the target string, so removing
     * 'a' from "aaaab" would return the string "b".
     * Returns "" for a null or empty string.
*/
    public static String removeChar ( String string, char r )
    {
        if (string == null || string.length() == 0)
            return "";
            
        char[] old = string.toCharArray();
        int length = old.length;
        // The output buffer is as long as the input; count marks how much of it holds kept
        // characters.
        char[] young = new char[length];
        
        int count = 0;
        
        for ( int i = 0; i < length; i++ ) 
            if ( old[i] != r )
                young[count++] = old[i];
                
            return new String ( young, 0, count );
    }


    /**
     * Gives the String property, equivalent to String.trim(); "" for null.
     */
    public static String trim(String string) {
        return (string != null) ? string.trim() : "";
    }


    /**
     * returns true if the string is in upper case, false if not.
     */
    public static boolean isUpper(String string) {
        return (string == null || string.length() == 0) ? false : string.equals(string.toUpperCase());
    }


    /**
     * returns true if the string is in lower case, false if not.
     */
    public static boolean isLower(String string) {
        return (string == null || string.length() == 0) ? false : string.equals(string.toLowerCase());
    }

    
    /**
     * If the string is entirely upper case, returns it in lower case with the first
     * letter and the first letter after each '.' converted to upper case; otherwise
     * returns the string unchanged.
     */
    public static String toSentence(String string) {
    
        if (string == null || string.length() == 0) 
            return "";
            
        if ( string.equals(string.toUpperCase()) ) {
            string = string.toLowerCase();

            char[] c = string.toCharArray();
            int l = c.length;
            
            // Start of string
            c[0] = Character.toUpperCase( c[0] );
            
            int search = string.indexOf(".");
            
            while ( search != -1 ) {
                // After a '.', the next character is capitalised unless it is whitespace, in which
                // case the one after it is tried: "HELLO. WORLD" gives "Hello. World".
                if ( ( l > search + 1 ) && ( !Character.isWhitespace( c[search+1] ) ) )
                    c[search+1] = Character.toUpperCase( c[search+1] );
                    
                else if ( ( l > search + 2 ) && ( !Character.isWhitespace( c[search+2] ) ) ) 
                    c[search+2] = Character.toUpperCase( c[search+2] );
                    
                // Searching from search+1 always moves forward, and a '.' in the last position
                // ends the loop.
                if ( l > search+1 )
                    search = string.indexOf(".",search+1);
                else
                    search = -1;
            }
            
            string = new String(c);
        }
        
        
        return string;
    }


    /**
     * Returns a toInt() of a string, handling nulls and NumberFormatExceptions as well.  
     *
     */	
    public static int toInt ( String x )
    {
        if ( x == null )
        {
            return 0;
        }
        else
        {
            try
            {
                return Integer.parseInt ( x );
            }
            catch ( NumberFormatException e ) {
                // Unparseable text returns 0, so "0" and "abc" give the same result.
                return 0;
            }
        }
    }   


    /**
     * Return the difference between two string representations of an integer
     *
     */
    public static long diffNumeric(String n1, String n2) {

        try {
            // Each value is parsed as an int and widened to long before subtracting, so the
            // difference cannot overflow: "2147483647" minus "-1" gives 2147483648.
            long l1 = Integer.parseInt(n1);
            long l2 = Integer.parseInt(n2);
            return l1 - l2;
        } catch (Exception e) {
        
            // Return -1 if either value is not a valid integer.
            return -1;
        } 
    }


    /**
     * return the string parameter padded by the appender string until the length reaches the max_length param.
     */
    public static String paddingBefore(String str1, String appender, int max_length) {

        // The whole appender is prepended on each pass, so a multi-character appender can
        // overshoot: padding "7" with "00" to length 4 gives "00007".
        while (str1.length() < max_length) {
            str1 = appender + str1;
    
        }
        return str1;
    }


    /**
     *  return a copy of the string from start to end. It's [start,end):
     *  the end element's char is not included.
     */
    public static String substring(String str1, int start, int end) {
        return new String(str1.substring(start, end));
    }


    /**
     *  return a copy of the string in text before the first occurrence of string ss.
     */
    public static String substringBefore(String text, String ss) {

        int place = text.indexOf(ss);

        if (place == -1)
            return "";
            
        return text.substring(0,place);
    }



	/**
     *  return a copy of the string in text after the first occurrence of string ss.
     */
    public static String substringAfter(String text, String ss) {

        int place = text.indexOf(ss);

        if (place == -1)
            return "";

        return text.substring(place+ss.length());
    }

    
    /**
     *  return a copy of the rightmost characters from this string
     *
     *	str1 :  the parent string
     *	positionFromEnd : a number of characters to the end of the string (counted from end)
     */
    public static String rightSubstring(String str1, int positionFromEnd) {
        
        // positionFromEnd must lie between 0 and the string's length. A larger value gives a
        // negative start, and substring throws.
        int start = str1.length() - (positionFromEnd);
        return new String(str1.substring(start));
    }
    


	/**
     * Return the result of concatenating two String objects.  A new String object is
     * created from the two String objects.  The original two String objects are unchanged.
     *
     */
    public static String concat(String str1, String str2)
    {
        return str1.concat(str2);
    }




    /**
     * Return the result of concatenating two float objects.  A new String object is
     * created from the two String objects by taking the toString() value of each of the
     * two floats then concatenating the values
     *
     */
     public static String concat(float num1, float num2)
     {
         return concat(Float.toString(num1), Float.toString(num2));
     }
     
     
    /**
     * Return the result of concatenating two number (double) objects.  A new String object is
     * created from the two String objects by taking the toString() value of each of the
     * two numbers then concatenating the values
     *
     */
     public static String concat(double num1, double num2)
     {
         return concat(Double.toString(num1), Double.toString(num2));
     }    


    /**
     * Return the result of concatenating a String and a float.  A new String object is
     * created from the two String objects, by taking the toString() value of the float then
     * concatenating the values.  The original String objects are unchanged.
     *
     */
     public static String concat(String str, float num)
     {
         return concat(str, Float.toString(num));
     }
     
        
    /**
     * Return the result of concatenating a String and a number.  A new String object is
     * created from the two String objects, by taking the toString() value of the double then
     * concatenating the values.  The original String objects are unchanged.
     *
     */
     public static String concat(String str, double num)
     {
         return concat(str, Double.toString(num));
     }
   
   


    /**
     * Return the result of concatenating a float and a String.  A new String object is
     * created from the two String objects, by taking the toString() value of the float then
     * concatenating the values.  The original String objects are unchanged.
     *
     */
     public static String concat(float num, String str)
     {
         return concat(Float.toString(num), str);
     }

     
    /**
     * Return the result of concatenating a number and a String.  A new String object is
     * created from the two String objects, by taking the toString() value of the double then
     * concatenating the values.  The original String objects are unchanged.
     *
     */
     public static String concat(double num, String str)
     {
         return concat(Double.toString(num), str);
     }     




    /**
     * Removes all non letters from a string. Will pass back an empty string ("") if no 'a' - 'z' or 'A' - 'Z' is found.
     *
     */
	public static String lettersOnly(String string) 
	{
		char[] chars = string.toCharArray();

		StringBuffer buf = new StringBuffer();
		for (int i=0; i < chars.length; i++)
		{
			char c = chars[i];
			// Only ASCII letters are kept, so accented and other non-ASCII letters are removed
			// too. A null string throws.
			if ( c >= 'a' && c <= 'z' ) buf.append(c);
			if ( c >= 'A' && c <= 'Z' ) buf.append(c);
		}
		return buf.toString();
	}

	

    /**
     * Convenience method to wrap String.indexOf().
     * Returns true if needle String is found within haystack String;
     * false if not.
     */
    public static boolean contains(String haystack, String needle)
    {
        if (haystack == null || needle == null)
        {
            return false;
        }
        return (haystack.indexOf(needle) > -1);
    }



    /**
     * Convenience method to wrap String.indexOf().
     * Returns the first occurrence of needle String found within haystack String.
     */    
    public static int indexOf(String haystack, String needle)
    {
        return ((haystack == null || needle == null)) ? -1 : haystack.indexOf(needle);
    }


    /** 
     * Return number of occurrences of needle found in the haystack 
     */	
    public static int countOccurrences( final String haystack, final char needle )
    {
        int count = 0;
    
        // A null haystack throws here, unlike contains() and indexOf(), which return false and -1.
        for (int i = 0; i < haystack.length(); ++i)
        {
           if (haystack.charAt(i) == needle)
           {
               ++count;
           }
        }
    
        return count;
    }


}
