/*
 * Records, for each thread, a tree of the class and method pairs it enters, plus any throwables
 * and debug messages. When the outermost call returns, the tree is printed to standard error if an
 * error was recorded or full dumps are enabled. enter pushes a node onto the calling thread's
 * ThreadInfo, creating and registering it on first entry. leave pops that node; when the depth
 * count falls to zero it prints as needed, removes the thread's entry and clears the tree. println
 * adds a leaf message and marks the tree to be printed on cleanup.
 */
package com.zalnoren.mbs.impl.services.application.container;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

// this is only for debbuging the OAT execution flow
public class Pin {
  /**
   * Both switches are read from framework properties once, when the class loads; debug turns
   * tracing on, and dumpAll prints every finished tree instead of only those with errors.
   */
  static boolean debug = false;
  static boolean dumpAll = false;
  static {
    debug = PropertyUtils.getBoolean(Activator.fBc,
                                     "mbs.oat.pin.enable"); //$NON-NLS-1$
    dumpAll = PropertyUtils.getBoolean(Activator.fBc,
                                       "mbs.oat.pin.dumpall"); //$NON-NLS-1$
    if (debug)
      System.out.println("PIN is enabled"); //$NON-NLS-1$
    if (dumpAll)
      System.out.println("FULL dumps"); //$NON-NLS-1$
    else if (debug)
      System.out.println("dumping only on exceptions"); //$NON-NLS-1$
  }
  /**
   * Maps each traced Thread to its ThreadInfo; each thread reads and writes only its own entry.
   */
  private static Hashtable thread2info = new Hashtable(10);

  /**
   * One node of the trace tree; its children are nested Trace nodes or recorded Throwables, kept
   * in call order.
   */
  static class Trace {
    String klass;
    String method;
    Vector childs;
    Trace parent;
    boolean dumpOnOut = false;
    Trace(String cl, String mt) {
      this.klass = cl;
      this.method = mt;
    }

    /**
     * Adds a new child node linked back to this one and returns it; ThreadInfo moves its cursor to
     * that child.
     */
    Trace createChild(String cl, String mt) {
      Trace c = new Trace(cl, mt);
      c.parent = this;
      if (this.childs == null)
        this.childs = new Vector(10);
      this.childs.addElement(c);
      return c;
    }

    /**
     * Throwables are stored as leaves with no parent link and are printed as stack traces.
     */
    void createChild(Throwable tw) {
      if (this.childs == null)
        this.childs = new Vector(10);
      this.childs.addElement(tw);
    }

    /**
     * Clears the children depth-first, dropping the links between the nodes of the tree.
     */
    public void clear() {
      if (this.childs != null) {
        for (int i = 0; i < this.childs.size(); i++) {
          Object el = this.childs.elementAt(i);
          if (el instanceof Trace) {
            Trace t = (Trace) el;
            t.clear();
          }
        }
        this.childs.removeAllElements();
      }
    }

    /**
     * Renders the path from the root down to this node, one tab-indented class.method per line, by
     * recursing through parent.
     */
    public String toString() {
      if (this.parent != null) {
        StringBuffer sb = new StringBuffer(10);
        sb.append(this.parent).append('\r').append('\n').append('\t').append(
            this.klass).append('.').append(this.method);
        return sb.toString();
      } else {
        return "\t" + this.klass + "." + this.method; //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
  }

  static class ThreadInfo {
    Thread source;
    Trace base;
    Trace c;
    /**
     * Nesting depth, raised by each in(cl, mt) and lowered by each out(); Pin.leave removes the
     * thread's entry once it reaches zero or below.
     */
    int count = 0;
    /**
     * Last throwable recorded; a non-null value makes Pin.leave print the tree.
     */
    Throwable error = null;
    /**
     * Set by Pin.println so that the tree is printed when clean() runs.
     */
    boolean dumpOnClean = false;

    public void setDumpOnOut() {
      this.c.dumpOnOut = true;
    }

    /**
     * A throwable that is the same reference as the last one recorded is skipped, so one error
     * reported through several enter(Throwable) calls in a row appears only once.
     */
    public void in(Throwable tw) {
      if (tw != this.error) {
        this.c.createChild(tw);
        this.error = tw;
      }
    }

    /**
     * The first call creates the root; a later call made after the cursor returned to null starts
     * a new node but does not replace base.
     */
    public void in(String cl, String mt) {
      if (this.c == null) {
        this.c = new Trace(cl, mt);
        this.count++;
        if (this.base == null)
          this.base = this.c;
      } else {
        this.count++;
        this.c = this.c.createChild(cl, mt);
      }
    }

    /**
     * Moves the cursor to its parent; a node marked dumpOnOut prints the whole tree as it is left.
     */
    public void out() {
      this.count--;
      if (this.c != null) {
        if (this.c.dumpOnOut)
          System.err.println(this);
        this.c = this.c.parent;
      }

    }

    public void clean() {
      if (this.dumpOnClean)
        System.err.println(this);
      this.source = null;
      if (this.base != null)
        this.base.clear();
      this.base = null;
      this.c = null;
    }

    public String toString() {
      if (this.base != null) {
        StringBuffer sb = new StringBuffer(10);
        sb.append(this.source).append('\r').append("\n"); //$NON-NLS-1$
        toString(this.base, sb, ""); //$NON-NLS-1$
        return sb.toString();
      }
      return ""; //$NON-NLS-1$
    }

    /**
     * Writes the tree as nested tags, indenting two spaces per level; for example, A.a calling B.b
     * gives <A.a>, then "  <B.b />", then </A.a>.
     */
    private static void toString(Trace tr, StringBuffer sb, String prep) {
      sb.append(prep).append('<').append(tr.klass).append('.').append(
          tr.method);
      if (tr.childs != null) {
        sb.append('>').append('\r').append('\n');
        for (int i = 0; i < tr.childs.size(); i++) {
          Object ch = tr.childs.elementAt(i);
          if (ch instanceof Throwable) {
            // Each stack trace is captured with printStackTrace into a byte buffer so that it sits
            // inside the text.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(bos);
            Throwable z = (Throwable) ch;
            z.printStackTrace(ps);
            ps.flush();
            sb
                .append('\r')
                .append('\n')
                .append(bos.toString())
                .append('\r')
                .append('\n');
            try {
              ps.close();
            } catch (Exception e1) {
              //ignore
            }
          } else {
            Trace t = (Trace) ch;
            toString(t, sb, prep.concat("  ")); //$NON-NLS-1$
          }
        }
        sb.append(prep).append('<').append('/').append(tr.klass).append('.')
            .append(tr.method).append('>').append('\r').append('\n');
      } else
        sb.append(' ').append('/').append('>').append('\r').append('\n');
    }
  }

  public static void dump() {
    ThreadInfo ti = (ThreadInfo) thread2info.get(Thread.currentThread());
    if (ti != null) {
      System.err.println(ti);
    }
  }
  /**
   * Records a throwable under the current node only if this thread is already being traced.
   */
  public static void enter(Throwable tw) {
    ThreadInfo ti = (ThreadInfo) thread2info.get(Thread.currentThread());
    if (ti != null)
      ti.in(tw);
  }
  /**
   * The first enter on a thread creates its ThreadInfo, with the entered node as root.
   */
  public static void enter(String a, String b) {
    ThreadInfo ti = (ThreadInfo) thread2info.get(Thread.currentThread());
    if (ti != null)
      ti.in(a, b);
    else {
      ti = new ThreadInfo();
      ti.in(a, b);
      ti.source = Thread.currentThread();
      thread2info.put(ti.source, ti);
    }
  }

  public static void leave() {
    ThreadInfo ti = (ThreadInfo) thread2info.get(Thread.currentThread());
    if (ti != null) {
      ti.out();
      // When the outermost frame is left, the tree is printed if a throwable was recorded or
      // dumpAll is set, and then the entry is removed and cleared; for example, enter, enter,
      // leave, leave takes count through 1, 2, 1, 0.
      if (ti.count <= 0) {
        if (ti.error != null) {
          // debug only
          System.err.println(ti);
        } else if (dumpAll)
          System.err.println(ti);
        thread2info.remove(Thread.currentThread());
        ti.clean();
      }
    }
  }

  /**
   * With pin tracing on, a traced thread gets the message as a [DUMP] leaf under its current node,
   * and its tree is printed on cleanup; an untraced thread prints the message prefixed with NO
   * PIN. With tracing off, the message goes straight to standard output.
   */
  public static void println(String msg) {
    if (debug) {
      ThreadInfo ti = (ThreadInfo) thread2info.get(Thread.currentThread());
      if (ti != null) {
        ti.in("[DUMP]", msg); //$NON-NLS-1$
        ti.out();
        ti.dumpOnClean = true;
      } else
        System.out.println(NLS.fmt("NO PIN - {0}", msg)); //$NON-NLS-1$
    } else
      System.out.println(msg);
  }
}
