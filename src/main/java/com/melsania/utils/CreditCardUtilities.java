package com.melsania.utils;

import org.apache.log4j.Logger;

/**<p> Contains <code>maskCreditCard</code> which turns a string such
 *    as <code>"5544301298723456"</code> into <code>"************3456"</code>.
 *
 *<p> This can be used to hide credit card numbers in log files.
 *
 */

public class CreditCardUtilities{

  static final Logger cat  = Logger.getLogger(CreditCardUtilities.class);
  static final boolean debug = cat.isDebugEnabled();

  /**
   * Static methods only, so it cannot be instantiated.
   */
  private CreditCardUtilities(){}

  /** turns a string such as <code>"5544301298723456"</code> into
   * <code>"************3456"</code>
   * 
   * @param plainCreditCard string representing a credit card number
   *            (possibly complete already)
   * @return a string with all but the last four characters replaced by stars,
   *         or an empty string for null or empty input
   */
  public static String maskCreditCard(String plainCreditCard){
    if(plainCreditCard==null||plainCreditCard.length()==0) {
      return "";
    }
    
    final int l = plainCreditCard.length();
    // Four characters or fewer are returned unchanged, since nothing would be left to mask.
    if(l <= 4)return plainCreditCard;
    
    char []ca = plainCreditCard.toCharArray();
    // For example, length 16 gives n = 12: positions 0 to 11 become stars and the last four stay.
    // Spaces and dashes count as characters too.
    for(int p = 0, n = ca.length-4; p < n; p += 1) {
      ca[p] = '*';
    }
    
    String s = new String(ca);
    return s;
  }
}
