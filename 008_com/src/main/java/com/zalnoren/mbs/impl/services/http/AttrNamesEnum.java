/*
 * Enumerates attribute names, always yielding the temp-dir attribute name first and then the
 * wrapped keys, if any.
 */
package com.zalnoren.mbs.impl.services.http;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class AttrNamesEnum implements Enumeration {
  boolean first = true;
  Enumeration keys;

  AttrNamesEnum(Enumeration keys) {
    this.keys = keys;
  }

  public boolean hasMoreElements() {
    // always provide first key
    return first || (keys != null && keys.hasMoreElements());
  }

  public Object nextElement() {
    if (first) {
      first = false;
      return "javax.servlet.context.tempdir";
    }
    // With no wrapped keys, only the temp-dir name is ever returned.
    if (keys == null) {
      throw new NoSuchElementException();
    }
    return keys.nextElement();
  }
}
