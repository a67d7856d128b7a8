package com.zalnoren.mbs.impl.services.http.jsp;

import com.zalnoren.mbs.impl.services.http.HttpOutputStream;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;
import com.zalnoren.util.io.CharacterWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * An extended PrintWriter that writes directly into a byte buffer from
 * which in turn (via a thin wrapper) might be written directly to the
 * HttpServletResponse's output stream. This is used only in case implicit
 * objects might be used inside the JSP to create writers, pass them over etc.
 * Ensures consistency.
 */
public class JspMagicWriterImpl extends PrintWriter implements JspMagicWriter {
  /**
   * All access to the writer and to the flags below is serialized on this object, so mixed byte
   * and character writes from different threads keep their order.
   */
  private CharacterWriter chw;
  private HttpOutputStream os;
  private boolean error = false, charsToFlush = false;

  /**
   * @param chw intermediate character writer converting character data to
   *            bytes.
   * @param os actual output stream wrapper.
   */
  public JspMagicWriterImpl(CharacterWriter chw, HttpOutputStream os) {
    super(chw, true); // autoflush not used!
    this.chw = chw;
    this.os = os;
  }

  public void write(byte[] bytes, int start, int len) throws IOException {
    synchronized (chw) {
      // Flush any character data to the byte buffer first!!!
      try {
        // Set while flushing so that the pending characters reach the byte buffer without the
        // buffer being pushed on to the real response stream.
        os.doNotFlush = true;
        try {
          // Pending characters must reach the byte buffer before the raw bytes, otherwise text
          // written earlier would appear after these bytes.
          flush();
        } finally {
          os.doNotFlush = false;
        }
    // Don't call flush() - byte buffer not closed and contents not written
    // down to actual output stream!
      os.write(bytes, start, len);
  
      } catch (IOException ioe) {
        // An IOException is not rethrown; as with PrintWriter it only sets the error flag reported
        // by checkError().
        error = true;
      }
    }
  }

  public void write(byte[] bytes) throws IOException {
    write(bytes, 0, bytes.length);
  }

  /**
   * Every character write marks pending data, so flush() knows there is something to pass on to
   * the byte buffer.
   */
  public void write(int c) {
    synchronized (chw) {
      try {
        ((Writer) chw).write(c);
        charsToFlush = true;
      } catch (IOException ioe) {
        error = true;
      }
    }
  }

  public void write(char[] buf, int off, int len) {
    synchronized (chw) {
      try {
        chw.write(buf, off, len);
        charsToFlush = true;
      } catch (IOException ioe) {
        error = true;
      }
    }
  }

  public void write(char[] buf) {
    write(buf, 0, buf.length);
  }

  public void write(String s) {
    synchronized (chw) {
      try {
        ((Writer) chw).write(s);
        charsToFlush = true;
      } catch (IOException ioe) {
        error = true;
      }
    }
  }

  public void write(String s,int off,int len) {
    synchronized (chw) {
      try {
        ((Writer) chw).write(s, off, len);
        charsToFlush = true;
      } catch (IOException ioe) {
        error = true;
      }
    }
  }

  public void flush() {
    synchronized (chw) {
      try {
        // The flush is skipped when nothing was written since the last one, so repeated or nested
        // flushes add no extra work.
        if (charsToFlush) {
          chw.flush();
          charsToFlush = false;
        }
      } catch (IOException ioe) {
        error = true;
      }
    }
  }

  public void close() {
    synchronized (chw) {
      try {
        chw.close();
      } catch (IOException ioe) {
        error = true;
      }
    }
  }

  public boolean checkError() {
    // Pending characters are flushed first, so a write failure that only shows up while flushing
    // is still reported here.
    flush();
    return error;
  }

  // Copied from PrintWriter
  public void print(boolean b) {
    write(b ? "true" : "false");
  }

  public void print(char c) {
    write(String.valueOf(c));
  }

  public void print(int i) {
    write(String.valueOf(i));
  }

  public void print(long l) {
    write(String.valueOf(l));
  }

  public void print(float f) {
      write(String.valueOf(f));
  }

  public void print(double d) {
    write(String.valueOf(d));
  }

  public void print(char[] s) {
    write(s);
  }

  public void print(String s) {
    // A null string prints as "null", the same as PrintWriter.
    write(s == null ? "null" : s);
  }

  public void print(Object obj) {
    write(String.valueOf(obj));
  }

  public void println() {
    write(JspFactoryImpl.lineSeparator);
  }

  /**
   * The lock is reentrant, so holding it across print and separator keeps another thread's output
   * from landing between the value and the line end.
   */
  public void println(boolean x) {
    synchronized (chw) {
      print(x);
      write(JspFactoryImpl.lineSeparator);
    }
  }

  public void println(char x) {
    synchronized (chw) {
      print(x);
      write(JspFactoryImpl.lineSeparator);
    }
  }

  public void println(int x) {
    synchronized (chw) {
      print(x);
      write(JspFactoryImpl.lineSeparator);
    }
  }

  public void println(long x) {
    synchronized (chw) {
      print(x);
      write(JspFactoryImpl.lineSeparator);
    }
  }

  public void println(float x) {
    synchronized (chw) {
      print(x);
      write(JspFactoryImpl.lineSeparator);
    }
  }

  public void println(double x) {
    synchronized (chw) {
      print(x);
      write(JspFactoryImpl.lineSeparator);
    }
  }

  public void println(char[] x) {
    synchronized (chw) {
      print(x);
      write(JspFactoryImpl.lineSeparator);
    }
  }

  public void println(String x) {
    synchronized (chw) {
      print(x);
      write(JspFactoryImpl.lineSeparator);
    }
  }

  public void println(Object x) {
    synchronized (chw) {
      print(x);
      write(JspFactoryImpl.lineSeparator);
    }
  }
}
