package com.zalnoren.mbs.impl.services.http;

/**
 * Separates functionality related with the Pattern class
 */
interface PatternAbstract {
  	/** 
  	 * Tells us wheather s matches the pattern. 
  	 * @param s the string to be examined
  	 * @return true if it does, false if it does not
  	 */
    public boolean match(String s);
}
