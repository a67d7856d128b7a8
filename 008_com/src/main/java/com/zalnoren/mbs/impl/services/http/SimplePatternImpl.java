package com.zalnoren.mbs.impl.services.http;

/**
 * This class represents a simple pattern implementation. It implements only equals and .*
 */
class SimplePatternImpl implements PatternAbstract {

  /** the pattern */
  String pattern;

  /**
   * Constructor to create a SimplePattern
   * 
   * @param pattern
   *          the corresponding pattern
   */
  public SimplePatternImpl(String pattern) {
    this.pattern = pattern;
  }

  /**
   * match method for determination if a String is matching
   */
  public boolean match(String val) {
    // ".*" matches any value; any other pattern matches only an exactly equal string.
    return pattern.equals(".*") || pattern.equals(val);
  }
}
