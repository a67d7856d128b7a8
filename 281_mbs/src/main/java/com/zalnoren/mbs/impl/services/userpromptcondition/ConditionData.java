package com.zalnoren.mbs.impl.services.userpromptcondition;

import com.zalnoren.mbs.services.userpromptcondition.NLS;

import java.util.StringTokenizer;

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
    // StringTokenizer skips empty tokens and treats '|' only as a separator, so an empty field or
    // a '|' inside any text field changes the count and the line is rejected.
    StringTokenizer tokens = new StringTokenizer(buff, "|");
    if (tokens.countTokens() != 6) {
      throw new IllegalArgumentException(NLS.fmt("Wrong line to decode: {0}", buff));
    }
    // Both numeric fields throw NumberFormatException on non-numeric text; the trailing newline
    // from code() must be trimmed first, or "2\n" fails parseInt.
    bundleID = Long.parseLong(tokens.nextToken());
    levels = tokens.nextToken();
    catalogName = tokens.nextToken();
    message = tokens.nextToken();
    answer = tokens.nextToken();
    status = Integer.parseInt(tokens.nextToken());
  }

  public String toString() {
    // Adds the identity hash so two records with equal fields can still be told apart in logs.
    return "ConditionData@" + Integer.toHexString(hashCode()) + "|" + code();
  }
}
