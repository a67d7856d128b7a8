package com.zalnoren.mbs.impl.services.deploymentadmin.security;

/* In this code we consider that a* == a*b. */
class NameFilter {
    private final String pattern;

    NameFilter(String pattern) {
	    // Trimmed, so a blank name is rejected as empty.
	    this.pattern = pattern.trim();
	    if (0 == this.pattern.length()) {
	        throw new IllegalArgumentException(Messages.EMPTY_DP_NAME);
	    }
    }
    /*   p: aa*bb*cc      ap : aa*b*bbccdd          
     *   p: *ccc          ap : *ccdd  
     *   p: ?b            ap : ?*b
     *   p: #1-aa-2-cc    pa : #1-aa-2-cc-3*
     */
    public boolean match(String otherPattern) {
        
        StringBuffer thisPatternBuffer = new StringBuffer(pattern);
        StringBuffer otherPatternBuffer = new StringBuffer(otherPattern);
        
        for (;;)  {
            //this pattern consumed: match only if the other one is consumed too
            if (thisPatternBuffer.length() <= 0) {
                return (otherPatternBuffer.length() <= 0);
            }
            
            char thisPatternFirstChar = thisPatternBuffer.charAt(0);
            
            //if "*" is first char
            if (thisPatternFirstChar == '*') {
                //we can skip all "*" after
                cleanUpNextAsterisks(thisPatternBuffer);
                
                if (otherPatternBuffer.length() > 0 && '*' == otherPatternBuffer.charAt(0)) {
                    // A run of '*' at the front of the other pattern is covered by this '*' and
                    // dropped.
                    cleanUpNextAsterisks(otherPatternBuffer);
                    otherPatternBuffer.deleteCharAt(0);
                }

                //is there any char or "*" after "*"
                String aa = getStringAfterAsterisk(thisPatternBuffer);
                if (0 == aa.length()) {
                    // A trailing '*' matches whatever remains.
                    return true;
                }
                //try to find the part after "*" in the other pattern
                int pos = findString(aa, otherPatternBuffer);
                if (pos >= 0 && aa.length() + 1 == thisPatternBuffer.length()) {
                    // The last part must end the other pattern, so it is taken at the end.
                    pos = otherPatternBuffer.length() - aa.length();
                }
                if (pos < 0) {
                    return false;
                }
                thisPatternBuffer.deleteCharAt(0);
                if (0 != aa.length()) {
                    // The '*' is replaced by the skipped chars ("xx" above), so the next passes
                    // compare "xxbc" literally.
                    thisPatternBuffer.insert(0, otherPatternBuffer.substring(0, pos));
                } else {
           	        thisPatternBuffer.insert(0, otherPatternBuffer);
                }
                continue;
            } 
                
            if (otherPatternBuffer.length() <= 0) {
                return false;
            }
            char otherPatternFirstChar = otherPatternBuffer.charAt(0);
            if ((thisPatternFirstChar != otherPatternFirstChar) 
                   && (thisPatternFirstChar != '?')) {
                return false;
            }
            thisPatternBuffer.deleteCharAt(0);
            otherPatternBuffer.deleteCharAt(0);
        } 
    }

    private static void cleanUpNextAsterisks(StringBuffer p) {
        // Collapses "***" to "*", keeping the one at index 0.
        while ((p.length() > 1) && ('*' == p.charAt(1))) {
            p.deleteCharAt(1);
        }
    }

    private static String getStringAfterAsterisk(StringBuffer ap) {
        int i = 1;
        int size = ap.length();
        for (; i < size; i++) {
            if ('*' == ap.charAt(i)) {
                break;
            }
        }
        // Text between the leading '*' and the next '*' or the end; empty when the '*' is last.
        return (1 == i) ? "" : ap.substring(1, i); //$NON-NLS-1$
    }
    
    private static int findString(String afterAsterix, StringBuffer s) {
        // Number of start positions to try. It is zero or less when afterAsterix is longer than s,
        // which gives -1.
        int length = s.length() - afterAsterix.length() + 1; 
        for (int i = 0; i < length; i++) {
            boolean matchFail = false;
            for (int j = 0; j < afterAsterix.length(); j++) {
                if ((s.charAt(i + j) != afterAsterix.charAt(j))
                    && (afterAsterix.charAt(j) != '?')) {
                    matchFail = true;
                    break;
                }
            }
            if (!matchFail) {
                return i;
            }
        }
        return -1;
    }
    
}
