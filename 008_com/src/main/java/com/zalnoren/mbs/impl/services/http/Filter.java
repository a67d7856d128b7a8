/*
 * Expands ${key} placeholders in text written through it and passes everything else to the servlet
 * response writer. Each character runs through a small state machine held in fields, so a
 * placeholder can span several write calls. A backslash before '$' stops expansion. When a closing
 * brace ends a placeholder, translate looks up the key in the alias registry, the request or the
 * session and writes the value HTML- or JSON-escaped. Expanded output goes through the inherited
 * single-character write, which skips the state machine, so values are never scanned again for
 * placeholders.
 */
package com.zalnoren.mbs.impl.services.http;

import java.io.FilterWriter;
import java.io.IOException;
import java.util.TreeMap;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class Filter extends FilterWriter {

  /**
   * Scanner states: plain text, just saw '$', collecting a key after '${', and just saw a
   * backslash.
   */
  private static final int STATE_NULL      = 0;
  private static final int STATE_DOLLAR    = 1;
  private static final int STATE_BUFFERING = 2;
  private static final int STATE_ESCAPE    = 3;

  /**
   * Collects the key between '${' and '}'; translate empties it before each expansion.
   */
  private final StringBuffer lineBuffer = new StringBuffer();
  private int state = STATE_NULL;
  private HttpServletRequest request;

  protected Filter(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    super(resp.getWriter());
    request = req;
  }

  /**
   * Example: "a${x}b" writes 'a', buffers "x", expands it on '}', then writes 'b'. "$5" writes
   * both characters only once the '5' shows the '$' did not start a placeholder.
   */
  public void write(int c) throws IOException {
    switch (state) {
    case STATE_NULL:
      if (c == '$') {
        state = STATE_DOLLAR;
      } else if (c == '\\') {
        state = STATE_ESCAPE;
      } else {
        out.write(c);
      }
      break;
    case STATE_DOLLAR:
      if (c == '{') {
        state = STATE_BUFFERING;
      } else {
        state = STATE_NULL;
        out.write('$');
        out.write(c);
      }
      break;
    case STATE_BUFFERING:
      if (c == '}') {
        state = STATE_NULL;
        translate();
      } else {
        lineBuffer.append((char) c);
      }
      break;
    // Only '$' loses its backslash: "\${x}" comes out as a literal "${x}", while a backslash
    // before any other character is kept.
    case STATE_ESCAPE:
      state = STATE_NULL;
      if (c != '$') out.write('\\');
      out.write(c);
      break;
    }
  }
  
  /**
   * Sends each character through write(int) so placeholders are found in bulk writes too.
   */
  public void write(char[] cbuf, int off, int len) throws IOException {
    final int n = off + len;
    for (int i = off; i < n; ++i) {
      write(cbuf[i]);
    }
  }

  public void write(String str, int off, int len) throws IOException {
    final int n = off + len;
    for (int i = off; i < n; ++i) {
      write(str.charAt(i));
    }
  }
  
  private void translate() throws IOException {
    String key = lineBuffer.toString();
    // Cleared before expanding so the next placeholder starts with an empty key.
    lineBuffer.delete(0, lineBuffer.length()); 
    if ("http.aliases.json".equals(key)) {
      // Copying into a TreeMap sorts the alias keys, so the list always comes out in key order.
      Object[] aliases = new TreeMap(HttpActivator.defHttpServiceFactory.aliases).keySet().toArray();
      super.write('[');
      for (int i = 0, len = aliases.length; i < len; i++) {
        writeJson(aliases[i].toString());
        if (i < len - 1) super.write(',');
      }
      super.write(']');
    } else if ("http.aliases.li".equals(key)) {
      Object[] aliases = new TreeMap(HttpActivator.defHttpServiceFactory.aliases).keySet().toArray();
      for (int i = 0, len = aliases.length; i < len; i++) {
        wr("<li><a href=\"");
        wr(aliases[i].toString());
        wr("\">");
        wr(aliases[i].toString());
        wr("</a></li>");
      }
    } else if ("referer".equals(key)) {
      // Falls back from the referer parameter to the redirect target stored by the login flow,
      // then to the Referer header, then to an empty string.
      String referer = request.getParameter("referer");
      if (null == referer) {
        referer = (String)request.getAttribute(LoginPage.REDIRECT_ATTR);
      }
      if (null == referer) {
        referer = request.getHeader("referer");
      }
      if (null == referer) {
        referer = "";
      }
      writeHtml(referer);
    } else {
      // Any other key is looked up as a request parameter, then as a request attribute, then as a
      // session attribute; getSession() creates a session if none exists.
      Object val = request.getParameter(key);
      if (null == val) {
        val = request.getAttribute(key);
      }
      if (null == val) {
        val = request.getSession().getAttribute(key);
      }
      if (null == val) {
        val = "";
      }
      writeHtml(val.toString());
    }
  }

  /**
   * Replaces the five HTML-significant characters with entities, so a value can sit in element
   * text or a quoted attribute without changing the markup.
   */
  private void writeHtml(String str) throws IOException {
    for (int i = 0, len = str.length(); i < len; i++) {
      char c = str.charAt(i);
      switch (c) {
      case '&':  wr("&amp;");  break;
      case '<':  wr("&lt;");   break;
      case '>':  wr("&gt;");   break;
      case '\"': wr("&quot;"); break;
      case '\'': wr("&#39;");  break;
      default:   super.write(c);
      }
    }
  }
  
  private void wr(String str) throws IOException {
    for (int i = 0, len = str.length(); i < len; i++) {
      super.write(str.charAt(i));
    }
  }

  /**
   * Writes value as a quoted JSON string; null or empty input gives "".
   */
  private void writeJson(String value) throws IOException {
    if (value == null || value.length() == 0) {
      wr("\"\"");
      return;
    }

    char b;
    char c = 0;
    String hhhh;
    int i;
    int len = value.length();

    super.write('\"');
    for (i = 0; i < len; i += 1) {
      b = c;
      c = value.charAt(i);
      switch (c) {
      case '\\':
      case '\"':
        super.write('\\');
        super.write(c);
        break;
      case '/':
        // b holds the previous character, so the slash in "</" is written as "<\/".
        if (b == '<') {
          super.write('\\');
        }
        super.write(c);
        break;
      case '\b':
        wr("\\b");
        break;
      case '\t':
        wr("\\t");
        break;
      case '\n':
        wr("\\n");
        break;
      case '\f':
        wr("\\f");
        break;
      case '\r':
        wr("\\r");
        break;
      default:
        if (c < ' ') {
          hhhh = "000" + Integer.toHexString(c);
          wr("\\u");
          wr(hhhh.substring(hhhh.length() - 4));
        } else {
          super.write(c);
        }
      }
    }
    super.write('\"');
  }
}
