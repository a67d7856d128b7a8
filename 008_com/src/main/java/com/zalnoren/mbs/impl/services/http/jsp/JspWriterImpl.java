package com.zalnoren.mbs.impl.services.http.jsp;

import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.jsp.JspWriter;

/**
 * If the actual JSP's out variable is the servlet's PrintWriter itself,
 * then the Servlet API may be violated - even the content-length (if *is*
 * set) has been flushed with the headers; if, for example, the contents
 * is larger that the content-length provided, the connection must be reset.
 * Therefore, an extended version of the JspWriter is provided - one that
 * sets a flag whether it has been used or not. The same applies for a
 * buffered writer below flushed field. The flag is not entirely correct
 * as the HttpServletResponse might be used within a tag to obtain a writer.
 *
 */
public class JspWriterImpl extends JspWriter implements JspMagicWriter {
  /**
   * Any output, flush or close sets this flag; forward() reads it to refuse forwarding once an
   * unbuffered page has written something.
   */
  boolean used = false;
  private PrintWriter pw;

  /**
   * @param pw - the actual PrintWriter all output is delegated to.
   */
  protected JspWriterImpl(int bufferSize,boolean autoFlush,PrintWriter pw) {
    // The size is passed on only so that getBufferSize() reports it; no buffer is allocated, and
    // output goes straight to the print writer.
    super(bufferSize,autoFlush); // buffer size ignored!
    this.pw = pw;
  }

  public void write(char[] chars,int off,int len) throws IOException {
    pw.write(chars,off,len);
    used = true;
  }

  /**
   * The wrapped writer must implement JspMagicWriter, or a ClassCastException is thrown here
   * before anything is written.
   */
  public void write(byte[] bytes,int start,int len) throws IOException {
    ((JspMagicWriter) pw).write(bytes,start,len);
    used = true;
  }

  public void write(byte[] bytes) throws IOException {
    ((JspMagicWriter) pw).write(bytes);
    used = true;
  }

  public void newLine() throws IOException {
    // Line separators come from the wrapped writer, so the separator used depends on that writer.
    pw.println();
    used = true;
  }

  public void print(boolean b) throws IOException {
    pw.print(b);
    used = true;
  }

   public void print(char c) throws IOException {
     pw.print(c);
     used = true;
   }

   public void print(int i) throws IOException {
     pw.print(i);
     used = true;
   }

   public void print(long l) throws IOException {
     pw.print(l);
     used = true;
   }

   public void print(float f) throws IOException {
     pw.print(f);
     used = true;
   }

   public void print(double d) throws IOException {
     pw.print(d);
     used = true;
   }

   public void print(char[] s) throws IOException {
     pw.print(s);
     used = true;
   }

   public void print(String s) throws IOException {
     pw.print(s);
     used = true;
   }

   public void print(Object obj) throws IOException {
     pw.print(obj);
     used = true;
   }

   public void println() throws IOException {
     pw.println();
     used = true;
   }

   public void println(boolean x) throws IOException {
     pw.println(x);
     used = true;
   }

   public void println(char x) throws IOException {
     pw.println(x);
     used = true;
   }

   public void println(int x) throws IOException {
     pw.println(x);
     used = true;
   }

   public void println(long x) throws IOException {
     pw.println(x);
     used = true;
   }

   public void println(float x) throws IOException {
     pw.println(x);
     used = true;
   }

   public void println(double x) throws IOException {
     pw.println(x);
     used = true;
   }

   public void println(char[] x) throws IOException {
     pw.println(x);
     used = true;
   }

   public void println(String x) throws IOException {
     pw.println(x);
     used = true;
   }

   public void println(Object x) throws IOException {
     pw.println(x);
     used = true;
   }

   /**
    * Without a buffer, output may already be on its way to the client, so it cannot be taken back;
    * both clear methods always throw.
    */
   public void clear() throws IOException {
     throw new IllegalStateException("Page is not buffered - there's nothing to clear!");
   }

   public void clearBuffer() throws IOException {
     throw new IllegalStateException("Page is not buffered - there's nothing to clear!");
   }

   public void flush() throws IOException {
     pw.flush();
     // A flush counts as use, because it may commit the response.
     used = true;
   }

   public void close() throws IOException {
     pw.close();
     used = true;
   }

   /**
    * Returns 0 (nothing remaining) since there is no buffer to speak of.
	*/
   public int getRemaining() {
     return 0;
   }
}
