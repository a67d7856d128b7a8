/*
 * Checks how many times XML tags occurred against occurrence rules, throwing
 * XmlPullParserException with the file name in the message when a count breaks its rule. check
 * tests one count against a Strategy. checkOr and checkXor test a pair of tags, each allowed at
 * most once: checkOr needs at least one of them present and checkXor needs exactly one. The class
 * has only static methods and cannot be instantiated.
 */
package com.zalnoren.mbs.impl.services.da.common.xml.validator;

import org.xmlpull.v1.XmlPullParserException;

public class XMLTagValidator {

    private static final String ONE_OR_MANY_ERROR_MSG = "There should be at least one tag ";
    private static final String ZERO_OR_ONE_ERROR_MSG = "There should zero or one occurrence of the tag ";
    private static final String ZERO_OR_MANY_ERROR_MSG = "There shouldn't be negative occurrences of tag ";
    private static final String MANDATORY_ERROR_MSG = "There should exactly one occurrence of the tag ";
    private static final String OR_XOR_MORE_ERROR_MSG = "There should be no more than one occurrence of the tag ";
    private static final String OR_XOR_MISSING_ERROR_MSG = "There should be at least one of the tags: ";
    private static final String XOR_BOTH_ERROR_MSG = "It is not allowed to have both tags ";

    /**
     * Throws so that no instance can be created, even through reflection.
     */
    private XMLTagValidator() {
        throw new AssertionError();
    }

    /**
     * Throws unless count fits the strategy: MANDATORY needs exactly 1, ONE_OR_MANY at least 1,
     * ZERO_OR_ONE 0 or 1, and ZERO_OR_MANY rejects only negative counts; for example count 2 with
     * ZERO_OR_ONE throws.
     */
    public static void check(String fileName, int count, Strategy strategy, String tag) throws XmlPullParserException {

        switch (strategy) {
        case MANDATORY:
            if (count != 1) {
                throw new XmlPullParserException("Invalid XML tree in file '" + fileName + "'. " +
                        MANDATORY_ERROR_MSG + tag);
            }
            break;
        case ONE_OR_MANY:
            if (count < 1) {
                throw new XmlPullParserException("Invalid XML tree in file '" + fileName + "'. " +
                        ONE_OR_MANY_ERROR_MSG + tag);
            }
            break;
        case ZERO_OR_ONE:
            if (count != 1 && count != 0) {
                throw new XmlPullParserException("Invalid XML tree in file '" + fileName + "'. " +
                        ZERO_OR_ONE_ERROR_MSG + tag);
            }
            break;
        case ZERO_OR_MANY:
            if (count < 0) {
                throw new XmlPullParserException("Invalid XML tree in file '" + fileName + "'. " +
                        ZERO_OR_MANY_ERROR_MSG + tag);
            }
            break;

        // All four current Strategy constants are handled above; a null strategy fails with
        // NullPointerException at the switch before it can reach this branch.
        default:
            throw new XmlPullParserException("Invalid XML tree");

        }
    }

    public static void checkOr(String fileName, int firstCounter, int secondCounter, 
            String firstTag, String secondTag) throws XmlPullParserException {

        int counter = 0;

        // More than one occurrence of either tag is rejected first, so the counting below only
        // sees counts of at most 1.
        if (firstCounter > 1) {
            throw new XmlPullParserException("Invalid XML tree in file '" + fileName
                    + "'. " + OR_XOR_MORE_ERROR_MSG + firstTag);
        }

        if (secondCounter > 1) {
            throw new XmlPullParserException("Invalid XML tree in file '" + fileName
                    + "'. " + OR_XOR_MORE_ERROR_MSG + secondTag);
        }

        // counter becomes 1 when either tag occurs exactly once and cannot reach 2, because the
        // second tag is looked at only when the first is not present; e.g. counts (1,1) give 1 and
        // pass, while (0,0) give 0 and throw.
        if (firstCounter == 1) { 
            counter++;
        } else {
            if (secondCounter == 1) {
                counter++;
            }
        }

        if (counter != 1 && counter != 2) {
            throw new XmlPullParserException("Invalid XML tree in file '" + fileName
                    + "'. " + OR_XOR_MISSING_ERROR_MSG + firstTag + " or " + secondTag);
        }
    }
    
    public static void checkXor(String fileName, int firstCounter, int secondCounter, 
            String firstTag, String secondTag) throws XmlPullParserException {

        // Same limit of one per tag as checkOr, then both present and both absent are each
        // rejected; e.g. (1,0) and (0,1) pass, while (1,1) and (0,0) throw.
        if (firstCounter > 1) {
            throw new XmlPullParserException("Invalid XML tree in file '" 
                    + fileName + "'. " + OR_XOR_MORE_ERROR_MSG + firstTag);
        }

        if (secondCounter > 1) {
            throw new XmlPullParserException("Invalid XML tree in file '" 
                    + fileName + "'. " + OR_XOR_MORE_ERROR_MSG + secondTag);
        }

        if (firstCounter == 1 && secondCounter == 1) {
            throw new XmlPullParserException("Invalid XML tree in file '" 
                    + fileName + "'. " + XOR_BOTH_ERROR_MSG + firstTag + " and " + secondTag);
        }

        if (firstCounter == 0 && secondCounter == 0) {
            throw new XmlPullParserException("Invalid XML tree in file '" 
                    + fileName + "'. " + OR_XOR_MISSING_ERROR_MSG + firstTag + " or " + secondTag);
        }
    }
}
