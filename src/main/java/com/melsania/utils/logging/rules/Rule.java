package com.melsania.utils.logging.rules;

import org.w3c.dom.Document;

/**
 * A masking rule for logged XML. Each implementation has one match mode and either rewrites
 * matching values in the document or returns a replacement value.
 */
public interface Rule {
    /**
     * These are the values returned by getMatchMode. They tell callers what kind of name to pass
     * to match.
     */
    public static final int MATCH_ELEMENT     = 0;
    public static final int MATCH_ATTRIBUTE   = 1;
    public static final int MATCH_XPATH       = 2;
    /**
     * Attempt to match the rule against the given string. The way in which the
     * string is applied depends on the type of rule.
     * @param string the string to match
     * @return true if the rule maches the given string
     */
    public boolean match(String string);
    /**
     * Match against an element, attribute or XPath expression?
     * @return {@link #MATCH_ELEMENT}, {@link #MATCH_ATTRIBUTE} or {@link #MATCH_XPATH}.
     */
    public int getMatchMode();
    /**
     * Apply the rule to the document handed in.
     * @param doc the document to process
     */
    public void apply(Document doc);
    /**
     * Apply the rule to the value associated with the element name or 
     * attribute given if the name matched a rule.
     * @param name the element or attribute name
     * @param value the value
     * @return the new value or null if no change to be made
     */
    public String apply(String name, String value);
    /**
     * Get the rule ID.
     * @return the ID of the rule of a default ID like "#1" or "#2"
     */
    public String getID();
}
