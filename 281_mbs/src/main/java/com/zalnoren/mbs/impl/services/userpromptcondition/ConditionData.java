package com.zalnoren.mbs.impl.services.userpromptcondition;

import com.zalnoren.mbs.services.userpromptcondition.NLS;

/**
 * One persisted prompt answer: the code() line format is
 * bundleID|levels|catalogName|message|answer|status followed by a newline, and decode() reads
 * exactly that back.
 */
class ConditionData {
  long bundleID;
  String levels;
  String catalogName;
  String message;
  String answer;
  int status;
  
  ConditionData(long bId, String l, String c, String m, String a, int s) {
    bundleID = bId;
    levels = l;
    catalogName = c;
    message = m;
    answer = a;
    status = s;
  }
  
  ConditionData(String buff) {
    decode(buff);
  }
  
  /**
   *   Method returning the condition data as string 
   */
  String code() {
    StringBuffer res = new StringBuffer (128);
    res.append(bundleID).append('|');
    res.append(levels).append('|');
    res.append(catalogName).append('|');
    res.append(message).append('|');
    res.append(answer).append('|');
    res.append(status).append('\n');
        
    return res.toString();
  }
  
  /**
   *   Method setting the condition data from a string 
   */
  private void decode(String buff) {
    // The first three and the last two separators delimit the fields, so empty fields are kept and
    // a '|' inside the message stays part of it; fewer than five separators rejects the line.
    int p1 = buff.indexOf('|');
    int p2 = buff.indexOf('|', p1 + 1);
    int p3 = buff.indexOf('|', p2 + 1);
    int p5 = buff.lastIndexOf('|');
    int p4 = buff.lastIndexOf('|', p5 - 1);
    if (!(p1 >= 0 && p2 > p1 && p3 > p2 && p4 > p3 && p5 > p4)) {
      throw new IllegalArgumentException(NLS.fmt("Wrong line to decode: {0}", buff));
    }
    // Both numeric fields throw NumberFormatException on non-numeric text; the trailing newline
    // from code() must be trimmed first, or "2\n" fails parseInt.
    bundleID = Long.parseLong(buff.substring(0, p1));
    levels = buff.substring(p1 + 1, p2);
    catalogName = buff.substring(p2 + 1, p3);
    message = buff.substring(p3 + 1, p4);
    answer = buff.substring(p4 + 1, p5);
    status = Integer.parseInt(buff.substring(p5 + 1));
  }

  public String toString() {
    // Adds the identity hash so two records with equal fields can still be told apart in logs.
    return "ConditionData@" + Integer.toHexString(hashCode()) + "|" + code();
  }
}
