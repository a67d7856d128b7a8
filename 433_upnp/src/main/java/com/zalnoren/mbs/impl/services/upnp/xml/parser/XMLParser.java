/*
 * Pulls XML element events one at a time from an InputStream, decoding characters through
 * Is2CharTransformer and appending them to the growing CharSet buffer doc, which all substrings
 * are cut from. The init method must run first: it scans for an XML declaration to learn the
 * encoding and rewinds to the first real tag. Each getNextTag call then reports one tag with its
 * name, namespace prefix, attributes and text. To tell an element with text from a parent element,
 * processData reads one tag ahead and parks it in the nextTag, nextProps and nextOpenClose fields
 * for the following call. A linked stack of Tag nodes holds the open parents so close tags can be
 * matched.
 */
package com.zalnoren.mbs.impl.services.upnp.xml.parser;

import com.zalnoren.mbs.impl.services.upnp.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class XMLParser {

  /**
   * The document to be parsed
   */
  private CharSet doc;

  /**
   * The stream that holds the document
   */
  private InputStream is;

  /**
   * The current position in doc
   */
  private int rollBack = 0;

  /**
   * The encoding as String::Charset
   */
  private CharSet encoding;

  /**
   * Static characters sets
   */
  private static final CharSet EMPTY_SET = new CharSet();

  /**
   * Key looked up in the declaration's attributes to find the encoding value.
   */
  private static final CharSet ENC = new CharSet();

  /**
   * Compared with the lower-cased declaration name in init.
   */
  private static final CharSet XML = new CharSet();

  /**
   * Key that getWord and parseTag produce for a lone '/' before '>', as in <a x=1 />;
   * parseCloseOpen reads it as an open-close marker.
   */
  private static final CharSet SLASH = new CharSet();

  /**
   * Prefix expected after '<' for a CDATA section, checked one character at a time by checkCDATA.
   */
  private static final char[] CDATA_B = {'!', '[', 'C', 'D', 'A', 'T', 'A', '['};

  /**
   * Terminator of a CDATA section; checkCDATA tolerates extra ']' before the final '>'.
   */
  private static final char[] CDATA_E = {']', ']', '>'};

  // Tag open not closed
  public static final int TAG_ERROR_NOTCLOSED = -2;

  // Unexpected end of document
  public static final int TAG_ERROR_ENDOFSTREAM = -1;

  // Document is not well formed
  public static final int XML_ERROR_NOT_WELL_FORMATED = -3;

  // Tag open only
  public static final int TAG_OPEN = 0;

  // Tag close only
  public static final int TAG_CLOSE = 1;

  // Open-Close tag
  public static final int TAG_OPEN_CLOSE = 2;

  /**
   * For support of TAG_OPEN_CLOSE nextTag, nextProps, nextOpenClose, newProps
   */
  // The tag as CharSet
  private CharSet nextTag = null;

  // The properties as Map
  private Map nextProps = null;

  // Is it TAG_OPEN_CLOSE
  private int nextOpenClose = -1;

  // Placeholder of the extracted properties
  private final Map newProps = new HashMap(2);

  private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.parser.XMLParser");

  /**
   * Init the XML interpretator with document
   *
   * @param is - The XML document as stream
   */
  public int init(InputStream is, String knowEncoding, int contentLength) throws IOException {
    // The decoder is recreated for every document; encId starts as the id of the caller's encoding
    // hint, which may be UNKNOWN.
    i2c = new Is2CharTransformer();
    encId = Is2CharTransformer.getEncodingID(knowEncoding);

    // The encoding field is only set here when the hint is recognised; otherwise it keeps its
    // earlier value until a declaration supplies one.
    if (encId != Is2CharTransformer.UNKNOWN) {
      encoding = new CharSet(knowEncoding);
    }
    // The buffer must exist before any readChar call, because readChar returns -1 while doc is
    // null.
    initDoc(contentLength);
    this.is = is;

    int x = readChar(); // read till min XML <?xml version="1.0"
    // encoding="UTF-8
    while (x != -1) {
      if (x == '<') {
        x = readChar();
        if (x == '?') {
          // begin is the index of the first character after "<?", since length() equals the
          // current read position.
          int begin = length();
          x = readChar();
          while (x != '?' && x != -1) {
            x = readChar();
          }
          if (x == -1) {
            continue;
          }
          // The character after the closing '?' is read but not checked; it is cut off together
          // with the '?' by the "- 2" below.
          int z = readChar();
          if (z == -1) {
            return TAG_ERROR_ENDOFSTREAM;
          }
          // For <?xml version=1.0 encoding=UTF-8?> this yields "xml version=1.0 encoding=utf-8".
          // Lower-casing applies to the value as well.
          CharSet comment = doc.subSet(begin, length() - begin - 2).trim().toLowerCase();
          CharSet tag = new CharSet();
          newProps.clear();
          parseTag(comment, 0, tag, newProps);
          tag = tag.trimToSame();
          // Only a declaration named xml with an encoding attribute ends the scan early. Other
          // processing instructions, or a declaration without encoding, let the scan go on to the
          // next '<'.
          if (tag.equals(XML)) {
            CharSet enc = (CharSet) newProps.get(ENC);
            if (enc != null) {
              encoding = enc.detachFromParent();
              encId = Is2CharTransformer.getEncodingID(enc);

              return encId;
            }
          }
        } else {
          // re-read the last two characters on the next readChar calls
          rollBack = -2;

          // Returns the id from the hint, which may be UNKNOWN; the two replayed characters let
          // getNextTag see the '<' again.
          return encId;
        }
      } else if (x > -1) {
        x = readChar();
      }
    }
    return TAG_ERROR_ENDOFSTREAM;
  }

  /**
   * Finalize and release all of the occupied memory for the document
   *
   * @throws IOException
   */
  public void close(boolean fullclose) throws IOException {
    doc.destroy();
    doc = null;
    newProps.clear();
    if (fullclose) {
      is.close();
    }
  }

  /**
   * Gets the encoding as String.::CharSet
   *
   * @return The encoding
   */
  public CharSet getEncoding() {
    return encoding;
  }

  /**
   * Get the next XML open/close tag
   *
   * @param tag The found tag is return with this parameter.
   * @param nameSpace The NS part of the found tag
   * @param props The properties map
   * @param data The data part of the found tag
   * @return TAG_OPEN, TAG_CLOSE, TAG_OPEN_CLOSE, TAG_ERROR
   */
  public int getNextTag(CharSet tag, CharSet nameSpace, Map props, CharSet data)
      throws IOException {
    int x;

    tag.clear();
    nameSpace.clear();
    data.clear();
    // A pending tag exists when the previous call's lookahead in processData found an opening tag
    // after the text. It is reported now without reading the stream.
    if (nextTag != null) {
      tag.copyFrom(nextTag);
      // nextProps is the same object as newProps, so its entries are copied into the caller's map
      // before the shared map is cleared.
      if (!nextProps.isEmpty()) {
        Iterator en = nextProps.keySet().iterator();

        while (en.hasNext()) {
          Object key = en.next();
          Object v = nextProps.get(key);

          props.put(key, v);
        }
        nextProps.clear();
      }

      tag.flatten();

      // The codes add up as TAG_OPEN 0, TAG_CLOSE 1 and TAG_OPEN_CLOSE 2. Thus 0 gives open only,
      // 1 gives close only, and 2 gives both.
      boolean close = nextOpenClose > 0;
      boolean open = nextOpenClose > TAG_CLOSE || nextOpenClose == TAG_OPEN;
      int spos = (nextOpenClose == TAG_CLOSE ? 1 : 0);

      nextTag = null;
      nextProps = null;
      nextOpenClose = -1;

      parseNS(tag, nameSpace, spos);
      if (close) {
        if (open) {
          // empty tag - <x /> or single tag <x>
          return TAG_OPEN_CLOSE;
        }
        if (peek(tag, nameSpace)) {
          pop();

          return TAG_CLOSE;
        }

        return TAG_ERROR_NOTCLOSED;
      }

      return processData(data, tag, nameSpace);
    }

    // Characters outside tags are skipped here. Text content is collected by readData only after
    // an opening tag has been reported.
    x = readChar(); // read till min XML <?xml version="1.0"
    // encoding="UTF-8
    while (x != -1) {
      if (x == '<') {
        int spos = length();

        x = readChar();
        while (x != -1 && x != '>') {
          x = readChar();
        }
        if (x == -1) {
          return TAG_ERROR_ENDOFSTREAM;
        }
        // spos is the index just after '<', so allTag is the raw text between '<' and '>', e.g.
        // "s:Body xmlns:s=x".
        CharSet allTag = doc.subSet(spos, length() - spos - 1).trimToSame();

        // Declarations and comments starting with '!' are dropped and the scan continues at the
        // next character. The DOCTYPE check handles an internal subset in brackets.
        if (allTag.charAt(0) == '!') {
          if (allTag.startsWith("!DOCTYPE", false)) {
            while (x != '>' && x != -1) {
              x = readChar();
              if (x == '[') {
                x = readChar();
                while (x != ']' && x != -1) {
                  x = readChar();
                }
              }
            }
          }
          allTag.destroy();
          x = readChar();

          continue;
        } else if (allTag.charAt(0) == '?') {
          allTag.destroy();
          x = readChar();
          continue;
        }

        // Example: "br/" becomes tag "br" with key "/" in props. parseCloseOpen then classifies it
        // as TAG_OPEN_CLOSE and removes the "/" key.
        parseTag(allTag, 0, tag, props);
        tag.flatten();

        int i = parseCloseOpen(tag, props);
        boolean close = i > TAG_OPEN;
        boolean open = (i > TAG_CLOSE) || (i == TAG_OPEN);

        spos = i == TAG_CLOSE ? 1 : 0;
        parseNS(tag, nameSpace, 0);
        if (close) {
          if (open) {
            // empty tag - <x /> or single tag <x>
            return TAG_OPEN_CLOSE;
          }
          // A close tag is accepted only when it matches both name and namespace on top of the
          // stack. It is popped in that case; otherwise the stack is left untouched.
          if (peek(tag, nameSpace)) {
            pop();

            return TAG_CLOSE;
          }

          return TAG_ERROR_NOTCLOSED;
        }

        return processData(data, tag, nameSpace);
      }
      x = readChar();
    }
    return TAG_ERROR_ENDOFSTREAM;
  }

  public String getDocument() {
    return doc.toString();
  }

  private int encId = Is2CharTransformer.UNKNOWN;

  private Is2CharTransformer i2c;

  /**
   * The top element of the XML tree
   */
  private Tag root;

  static {
    EMPTY_SET.append("");
    ENC.append("encoding");
    XML.append("xml");
    SLASH.append('/');
  }

  /**
   * Initialize the document vector with defined size or default
   *
   * @param contentLength
   */
  private void initDoc(int contentLength) {
    int fragmentLength = 1024;
    int fragmentCount = 7;

    if (contentLength > 0) {
      fragmentLength = contentLength;
      fragmentCount = 1;
    }

    doc = new CharSet(fragmentLength, fragmentCount, 1);
  }

  /**
   * Processing the data of the TAG
   *
   * @param data
   * @param tag
   * @param ns
   * @return
   * @throws IOException
   */
  private int processData(CharSet data, CharSet tag, CharSet ns) throws IOException {
    // readData stops after consuming the '<' of the next tag and fills data with text and CDATA
    // content found before it.
    if (readData(data) != -1) {

      int i = 0;
      int x = 0;
      int c = 0;

      boolean nothing = true;

      while (c < data.length() && nothing) {
        nothing = data.charAt(c) <= 32;
        c++;
      }
      // checkCDATA has rewound one character, so this read returns the first character after '<'
      // and spos marks it.
      x = readChar();

      int spos = length() - 1;

      while (x != -1 && x != '>') {
        x = readChar();
      }

      if (x != -1) {

        CharSet xTag = doc.subSet(spos, length() - spos - 1).trimToSame();
        CharSet newTag = new CharSet();

        newProps.clear();
        parseTag(xTag, 0, newTag, newProps);
        i = parseCloseOpen(newTag, newProps);

        // For <a>text</a>, the close tag matches the current tag, so the whole element is reported
        // as TAG_OPEN_CLOSE with data set. Nothing is pushed, so no pop is needed.
        if (i == TAG_CLOSE) {
          CharSet newNs = new CharSet();

          parseNS(newTag, newNs, 0);
          if (newTag.equals(tag) && newNs.equals(ns)) {
            return TAG_OPEN_CLOSE;
          }

          return TAG_ERROR_NOTCLOSED;

        } else {
          // tag open
          nextTag = newTag;
          nextProps = newProps;
          nextOpenClose = i;
          push(tag.duplicate(), ns.duplicate()); // added in case of data
          // exists beetwen open &
          // close tag

          return TAG_OPEN;
        }
      } else {
        return TAG_ERROR_ENDOFSTREAM;
      }
    }

    return TAG_ERROR_ENDOFSTREAM;
  }


  /**
   * Check if a TAG is close opened type
   *
   * @param tag the untrimmed tag
   * @return the Type TAG_OPEN, TAG_CLOSE, TAG_OPEN_CLOSE
   */
  private int parseCloseOpen(CharSet tag, Map props) {
    // A leading '/' is removed by moving the view one character right within its parent buffer,
    // e.g. "/a" becomes "a" with result TAG_CLOSE.
    boolean close = tag.charAt(0) == '/';

    if (close) {
      tag.parentOffset++;
      tag.iLength--;
    }
    boolean open = false;
    int i = TAG_OPEN;

    if (tag.charAt(tag.length() - 1) == '/') {
      close = open = true;
      tag.iLength--;
    }
    if (props.get(SLASH) != null) {
      close = open = true;
      props.remove(SLASH);
    }
    // The result is the sum of both flags. Close alone gives 1, open alone gives 0 (i stays
    // TAG_OPEN), and both give 2.
    i += close ? TAG_CLOSE : TAG_OPEN;
    i += open ? TAG_CLOSE : TAG_OPEN;

    return i;
  }

  /**
   * Split the NS from the TAG
   *
   * @param tag With NS
   * @param ns The NS will be set to this set
   */
  private void parseNS(CharSet tag, CharSet ns, int offset) {
    // Only the first ':' counts: "s:Envelope" yields ns "s" and tag "Envelope". Without a ':' both
    // are left unchanged, so ns stays as the caller cleared it.
    for (int i = offset; i < tag.length(); i++) {
      if (tag.charAt(i) == ':') {
        ns.setParent(tag, offset, i - offset).flatten();
        tag.parentOffset += i + 1;
        tag.iLength -= i + 1;
        return;
      }
    }
  }

  /**
   * Read the data section
   *
   * @param data The data section if exists
   * @throws IOException
   */
  private int readData(CharSet data) throws IOException {
    // dataB is the index of the first character after the tag's '>', and dataE ends up at the
    // index of the next '<'.
    int x = readChar(); // check for CDATA

    int dataB = length() - 1;
    int dataE = 0;

    while (x != -1 && x != '<') {
      x = readChar();
    }
    dataE = length() - 1;
    if (x != -1) {
      // The text is kept as a view into doc rather than a copy; an empty range leaves data as
      // cleared by getNextTag.
      if ((dataE - dataB) > 0) {
        data.setParent(doc, dataB, dataE - dataB);
      }

      // Check and Extract CDATA
      int cd = checkCDATA(data);

      // Any negative result from checkCDATA, including XML_ERROR_NOT_WELL_FORMATED, is reported as
      // end of stream.
      if (cd < 0) {
        return -1;
      } else if (cd > 0) {
        // we have more data
        boolean go = true;

        // After a CDATA section, comment or processing instruction, text continues until the next
        // '<'. Each piece is appended and checked again until a plain tag follows.
        while (go) {
          x = readChar();
          dataB = length() - 1;
          while (x != -1 && x != '<') {
            x = readChar();
          }
          if (x == -1) {
            return -1;
          }
          dataE = length() - 1;
          if ((dataE - dataB) > 0) {
            CharSet tData = doc.subSet(dataB, dataE - dataB);
            data.append(tData);
          }
          x = checkCDATA(data);
          if (x < 0) {
            return -1;
          } else if (x > 0) {
            continue; // another data block
          }
          go = false;
        }
        // Data made only of whitespace is discarded, but only on the CDATA path; plain text is
        // kept as is.
        if ((data.length() > 0) && (data.trim().length() < 1)) {
          // if no we have data only with space(s)
          data.clear();
        }
      }
    } else {
      return -1;
    }
    return 0;
  }

  /**
   * Check if there is an upcoming CDATA section. If yes its extracted directly. If not it rolls
   * back to a valid position
   *
   * @param data A Char set to append to if CDATA is found
   * @throws IOException
   * @return 0 - NO CDATA | 1 - CDATA exctracted | -1 - hit the end of stream
   */
  private int checkCDATA(CharSet data) throws IOException {
    // roll is the number of characters to rewind on return. It is -1 when the character after '<'
    // starts an ordinary tag, so processData reads that character again.
    int dataB = 0;
    int dataE = 0;
    int x = readChar();
    int roll = -1;

    if (x == CDATA_B[0]) {
      // <!CDATA[ -dataB check
      roll = 0;
      int zz = 0;
      boolean cdata = false;

      // zz counts how many characters of "![CDATA[" matched before the first mismatch.
      while (zz < CDATA_B.length && (cdata = x == CDATA_B[zz])) {
        x = readChar();
        zz++;
      }

      // ]]> - dataE check
      if (cdata) {
        dataB = length() - 1;
        zz = 0;
        while (zz < CDATA_E.length && x != -1) {
          if (x == CDATA_E[zz]) {
            zz++;
            x = readChar();
            if (x == CDATA_E[zz]) {
              zz++;
              do {
                x = readChar();
              } while (x == CDATA_E[1]);
              if (x == CDATA_E[zz]) {
                zz++;
                // dataE points at the first ']' of "]]>", so only the section body is appended.
                // For "<![CDATA[ab]]>" the appended text is "ab".
                dataE = length() - CDATA_E.length;
                data.convertToSuperSet().append(doc.subSet(dataB, dataE - dataB));
                return 1;
              }
              zz = 0;
            } else {
              zz = 0;
            }
          }
          zz = 0;
          x = readChar();
        }
        if (x == -1) {
          return -1;
        }
      } else {
        // "<!--" starts a comment. It is skipped up to "-->", while a "--" not followed by '>'
        // inside it is reported as not well formed.
        if (x == '-') {
          roll = 0;
          x = readChar();
          if (x != '-') {
            return XML_ERROR_NOT_WELL_FORMATED; // error
          }
          x = readChar();
          zz = 0;
          while (zz < 3 && x > -1) {
            if (x == '-') {
              zz++;
              x = readChar();
              if (x == '-') {
                zz++;
                x = readChar();
                if (x == '>') {
                  return 1;
                }

                return XML_ERROR_NOT_WELL_FORMATED;
              }
              zz--;
            }
            x = readChar();
          }
          zz = 0;
        } else {
          // Neither CDATA nor a comment, so the position moves back by the matched prefix length.
          rollBack += (-zz) + roll;
          return 0;
        }
      }
    } else if (x == '?') {
      int zz = 0;
      for (x = readChar(); zz < 2 && x > -1; x = readChar()) {
        if (x == '?') {
          zz++;
          x = readChar();
          if (x == '>') {
            return 1;
          }
          zz--;
        }
      }
    }
    rollBack += roll;
    return 0;
  }

  /**
   * Extract the TAG and its defined properties
   *
   * @param src The source CharSet
   * @param offset The offset in source where the search should be started
   * @param tag A CharSeq that holds the Tag
   * @param props - Map with all key=value properties
   */
  private void parseTag(CharSet src, int offset, CharSet tag, Map props) {
    // Attributes are split on whitespace and '='. Values are taken as the raw word, with any
    // quotes kept and no further parsing in this method.
    int pos = getWord(src, offset, tag);

    tag.trimToSame().flatten();
    while (pos < src.length()) {
      CharSet key = new CharSet();

      pos = getWord(src, pos, key);
      key.flatten();
      if (pos < src.length()) {
        // get the next char
        while (pos < src.length() && (src.charAt(pos) <= 32)) {
          pos++;
        }
        // A key followed by '=' takes the next word as its value; a key without '=' maps to
        // EMPTY_SET.
        if (src.charAt(pos) == '=') {
          CharSet value = new CharSet();

          pos = getWord(src, pos, value);
          props.put(key, value.flatten());
        } else {
          props.put(key, EMPTY_SET);
        }
      } else {
        props.put(key, EMPTY_SET);
      }
    }
  }

  /**
   * Extract a word from CharSet
   *
   * @param src The source CharSet
   * @param offset The offset in source where the search should be started
   * @param dest A CharSet with no parent where the word will be copied to
   * @return The new position of offset
   */
  private int getWord(CharSet src, int offset, CharSet dest) {
    // Leading whitespace, '?' and '=' are skipped. For the word, the scan stops at whitespace, '?'
    // or '='. Reaching the last index makes i equal to the length, so the last character is
    // included.
    int i = offset;
    char x = src.charAt(i);

    while (i < (src.length() - 1) && (x <= 32 || x == '?' || x == '=')) {
      ++i;
      x = src.charAt(i);
    }
    if (i == (src.length() - 1) && (x <= 32 || x == '?' || x == '=' || x == '/')) {
      i = src.length();
    }

    offset = i;
    while (i < (src.length() - 1) && x > 32 && x != '?' && x != '=') {
      ++i;
      x = src.charAt(i);
    }
    if (i == (src.length() - 1)) {
      i = src.length();
    }

    if (i > offset) {
      // Trailing '/' is dropped: in "br/" the word becomes "br" and 2 is returned. The next call
      // then yields the single "/" through the branch below.
      if (x == '/') {
        i--; // catch a close tag '/' case like <Tag xmlns="xxx" />
      }
      dest.setParent(src, offset, i - offset);
    } else {
      if (x == '/') {
        dest.setParent(src, i - 1, 1);
      } else {
        dest.setParent(EMPTY_SET, 0, 0);
      }
    }

    return i;
  }

  /**
   * Read character from the document. If needed the document is supplement with additional blocks
   * from the a data stream
   *
   * @return The read character or -1
   * @throws IOException
   */
  private int readChar() throws IOException {
    int x = -1;

    if (doc != null) {
      // A negative rollBack replays buffered characters, counting up to zero. At zero or above,
      // new characters are decoded from the stream and appended to doc.
      if (rollBack > -1) {
        x = i2c.getChar(is, encId);
        if (x != -1) {
          doc.append((char) x);
        }
      } else {
        x = doc.charAt(doc.length() + rollBack++);
      }
    }

    return x;
  }

  /**
   * Get the current position of doc
   *
   * @return The position
   */
  private int length() {
    // Read position in doc: the buffer length minus any characters still to be replayed.
    return doc.length() + rollBack;
  }

  // The tree management
  /**
   * Push new tag in the tree
   *
   * @param tag - The tag
   * @param ns - The namespace of the tag
   */
  private void push(CharSet tag, CharSet ns) {
    // Logs a trace with a stack when a namespace with length -1 is pushed; the tag is pushed
    // anyway.
    if (ns.iLength == -1) {
      Logger.trace(
          2,
          "XMLParser.java",
          557,
          "XMLParser",
          "push",
          "The char set length is -1",
          new Exception());
    }

    // root is the top of the stack and next points to the enclosing element, so the newest open
    // tag is always checked first.
    if (root == null) {
      root = new Tag();
      root.tag = tag;
      root.ns = ns;
    } else {
      Tag x = new Tag();

      x.tag = tag;
      x.ns = ns;
      x.next = root;
      root = x;
    }
  }

  /**
   * Remove the parent tag form top
   */
  private void pop() {
    // The popped tag and namespace are destroyed, so callers must not keep using the CharSets they
    // pushed.
    if (root != null) {
      Tag tmp = root;

      root = root.next;
      tmp.tag.destroy();
      tmp.tag = null;
      tmp.ns.destroy();
      tmp.ns = null;
    }
  }

  /**
   * Check the tag on the branch top
   *
   * @param tag The tag to compare with the top
   * @param ns The ns to compare with the top
   * @return true (Exist) or false
   */
  private boolean peek(CharSet tag, CharSet ns) {
    // With an empty stack every close tag is unmatched, and getNextTag reports
    // TAG_ERROR_NOTCLOSED.
    if (root != null) {
      return root.tag.equals(tag) && root.ns.equals(ns);
    }

    return false;
  }

  /**
   * Branch of the XML tree
   */
  class Tag {
    /**
     * The tag
     */
    public CharSet tag;

    /**
     * The namespace of the tag
     */
    public CharSet ns;

    /**
     * The parent tag if exists
     */
    public Tag next;
  }
}
