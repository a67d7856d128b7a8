/*
 * Compiles the pattern once in the constructor and reuses it for every match.
 */
package com.zalnoren.mbs.impl.services.http;

import java.util.regex.Pattern;

class RegexPatternImpl implements PatternAbstract{
    Pattern pattern;
    public RegexPatternImpl(String pat){
        pattern = Pattern.compile(pat);
    }
    public boolean match(String s){
        // matches() needs the whole string to fit, not just a part.
        return pattern.matcher(s).matches();
    }
}
