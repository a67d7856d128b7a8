/*
 * Parses an occurrence quantifier string once in the constructor, then answers through
 * matchQuantifier whether a count satisfies it. The constructor tries exact ?, * or + first, then
 * {n}, then {min,max}; the first check that passes picks the handler that parses the numbers and
 * sets type, and any other string throws IllegalArgumentException. type and both bounds are fixed
 * after construction, and toString returns the string exactly as given.
 */
package com.zalnoren.mbs.impl.services.da.daapi.config.data;

/**
 * Quantifier for occurrence counts: ?, *, +, {n} or {min,max}.
 */
public class Quantifier {
    
    /**
     * Negative codes for the parsed form; type holds one of them once construction succeeds.
     */
    private static final byte ZERO_OR_ONE   = -0x01; // ?
    private static final byte ZERO_OR_MANY  = -0x02; // *
    private static final byte ONE_OR_MANY   = -0x03; // +
    private static final byte SINGLE_VALUE  = -0x04; // {\d+}
    private static final byte  MULTI_VALUE  = -0x05; // {\d+,\d+}

    private byte type;
    private int firstValue;
    private int secondValue;
    private String quantifier;
    
    public Quantifier(String quantifier) 
    {
        this.quantifier = quantifier;
        // A null quantifier passes the first check and becomes ONE_OR_MANY. That check uses exact
        // equality, so a padded string such as " +" fails all three checks and throws.
        if (checkSimpleQuantifier(quantifier))
            handleSimpleQuantifier(quantifier);
        else if (checkSingleValue(quantifier))
            handleSingleValue(quantifier);
        else if (checkMultiValue(quantifier))
            handleMultiValue(quantifier);
        else throw new IllegalArgumentException("quantifier should match \\*|\\+| \\? | {\\d+}|{\\d+,\\d+} pattern");
    }
    
    /**
     * Example: "{2,5}" gives firstValue 2 and secondValue 5, so 3 matches and 6 does not; "?"
     * matches only 0 and 1; "*" matches every count, negatives included.
     */
    public boolean matchQuantifier(int occurrences)
    {
        switch (type)
        {
            case ZERO_OR_ONE:
                return ((occurrences == 0) || (occurrences == 1)); 
            case ZERO_OR_MANY:
                return true;
            case ONE_OR_MANY:
                return (occurrences >= 1);
            case SINGLE_VALUE:
                return (occurrences == firstValue);
            case MULTI_VALUE:
                return ((occurrences >= firstValue) && (occurrences <= secondValue));
            default: //not possible
                return false;
        }
    }
    
    @Override
    public String toString()
    {
        return quantifier;
    }
    
    /**
     * True only when the string starts with '{', its first '}' is its last character, and it
     * contains a comma, as in "{2,5}".
     */
    private static boolean checkMultiValue (String quantifier) 
    {
        int openingBracket = quantifier.indexOf('{');
        int closingBracket = quantifier.indexOf('}');
        int common         = quantifier.indexOf(',');
        if ((openingBracket != 0) || (closingBracket != quantifier.length() - 1))
            return false;
        else if ((common != -1) && (openingBracket <= common) && (closingBracket >= common))
            return true;
        else return false;
    }
    
    private void handleMultiValue (String quantifier)
    {
        // Splits at the first comma and trims each part, so "{ 2 , 5 }" parses as 2 and 5; with a
        // second comma, as in "{1,2,3}", the upper part "2,3" fails to parse and is rethrown as
        // IllegalArgumentException.
        String number = quantifier.substring(quantifier.indexOf('{') + 1 , quantifier.indexOf(',')).trim();
        String number2 = quantifier.substring(quantifier.indexOf(',') + 1 , quantifier.indexOf('}')).trim();
        try {
            firstValue = Integer.parseInt(number);
            secondValue = Integer.parseInt(number2);
        }
        catch (NumberFormatException nfe)
        {
            throw new IllegalArgumentException("quantifier should match {\\d+,\\d+}, but were " + number + ' ' + number2);
        }
        // Both bounds must be non-negative and min strictly below max, otherwise construction
        // fails.
        if ((firstValue >= 0) && (secondValue >= 0))
        {
            if (firstValue < secondValue)
                type = MULTI_VALUE;
            else {
                throw new IllegalArgumentException("quantifier should meet {min,max} criteria, where min > max");
            }
        }
        else {
            throw new IllegalArgumentException("quantifier cannot have negative occurrences");
        }
        
    }
    
    /**
     * Same bracket test as checkMultiValue but requires no comma, so "{3}" passes here and "{2,5}"
     * falls through to the multi-value check.
     */
    private static boolean checkSingleValue (String quantifier)
    {
        int openingBracket = quantifier.indexOf('{');
        int closingBracket = quantifier.indexOf('}');
        int common         = quantifier.indexOf(',');
        if ((openingBracket != 0) || (closingBracket != quantifier.length() - 1))
            return false;
        else if (common != -1)
            return false;
        else return true;
    }
    

    private void handleSingleValue(String quantifier)
    {
        // The text between the braces is trimmed before parsing; an empty body as in "{}" fails to
        // parse and is reported as IllegalArgumentException.
        String number = quantifier.substring(quantifier.indexOf('{') + 1 , quantifier.indexOf('}')).trim();
        try {
            firstValue = Integer.parseInt(number);
        }
        catch (NumberFormatException nfe)
        {
            throw new IllegalArgumentException("quantifier should match {\\d+}, but it was " + number);
        }
        if (firstValue > 0)
            type = SINGLE_VALUE;
        else throw new IllegalArgumentException("quantifier cannot have negative occurrences");
    }

    private void handleSimpleQuantifier(String quantifier) {
        // Input is already limited to null, "+", "?" or "*", so null and "+" both map to
        // ONE_OR_MANY and the other two each set their own code.
        if ((quantifier != null) && (!quantifier.trim().equals("+"))) {
           if (quantifier.trim().equals("?"))
               type = ZERO_OR_ONE;
           else if (quantifier.trim().equals("*"))
               type = ZERO_OR_MANY;
        }
        else {
            type = ONE_OR_MANY;
        }
    }
    
    private static boolean checkSimpleQuantifier(String quantifier)
    {
        if ((quantifier == null) || (quantifier.equals("+")) || (quantifier.equals("?")) || (quantifier.equals("*")))
            return true;
        else return false;
    }
}
