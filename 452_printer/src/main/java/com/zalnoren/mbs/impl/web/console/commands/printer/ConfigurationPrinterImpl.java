/*
 * Adds the output of a configured list of parser commands to the web console's configuration
 * report under a configurable title. The constructor registers the instance as a
 * ConfigurationPrinter at once, configurationChanged swaps the title and commands without
 * registering again, and close unregisters it. While printing, parser output passes through a
 * nested stream that filters it before it reaches the console's writer.
 */
package com.zalnoren.mbs.impl.web.console.commands.printer;

import com.zalnoren.util.parser.ParserService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.felix.webconsole.ConfigurationPrinter;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class ConfigurationPrinterImpl implements ConfigurationPrinter {

  private BundleContext bc;
  private ServiceRegistration reg; 
  private ParserService parserService;
  private String title;
  private String[] commands;
  /**
   * CR LF, compared against the first output chunk of each command so that a leading blank line is
   * dropped.
   */
  static final String nl = new String(new byte[] {13, 10});

  protected ConfigurationPrinterImpl(BundleContext bc, ParserService parserService, String title, String[] commands) {
    this.bc = bc;
    this.parserService = parserService;
    this.title = title;
    this.commands = commands;
    reg = bc.registerService((configurationPrinterClass == null ? configurationPrinterClass = loadClass("org.apache.felix.webconsole.ConfigurationPrinter") : configurationPrinterClass).getName(), this, null);
  }

  protected void configurationChanged(String title, String[] commands) {
    this.title = title;
    this.commands = commands;
  }

  public String getTitle() {
    return title;
  }

  public void printConfiguration(PrintWriter printWriter) {
    // Each print takes its own parser instance, points it at the filtering stream and releases it
    // after all commands have run.
    ParserService parserService = this.parserService.getInstance();
    PrinterOutputStream pos = new PrinterOutputStream(printWriter);
    parserService.setOutputStream(pos);

    for (int i = 0; i < commands.length; i++) {
      printWriter.println(commands[i]);
      printWriter.println("------------------");
      // Re-arms the leading blank line check for this command's output.
      pos.first = true;
      parserService.parseCommand(commands[i]);
      printWriter.println();
    }
    parserService.release();
  }

  protected void close() {
    reg.unregister();
    this.parserService = null;
  }

  static Class configurationPrinterClass;

  static Class loadClass(String className){
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static class PrinterOutputStream extends OutputStream {
    PrintWriter printWriter;
    String prevLine;
    boolean first;
    PrinterOutputStream(PrintWriter printWriter) {
      first = true;
      this.printWriter = printWriter;
    }
    /**
     * Single bytes skip the filter and go straight to the writer.
     */
    public void write(int i) throws IOException {
      printWriter.write(i);
    }
    public void write(byte buf[]) throws IOException {
      // Bytes are decoded with the platform default charset.
      printData(new String (buf));
    }

    public void write(byte buf[], int off, int len) throws IOException {
      printData(new String (buf, off, len));
    }

    /**
     * Each chunk is held back one step and written only when the next chunk arrives, while a ">$"
     * chunk discards the held chunk and is not written itself. For chunks "a", "b", ">$" only "a"
     * is printed, and a chunk still held when output ends is never written.
     */
    void printData(String line) {
      if (first) {
        first = false;
        if (line.equals(nl))
          return;
      }
      if (!line.equals(">$")) {
        if (prevLine != null) {
          printWriter.write(prevLine);
        }
        prevLine = line;
      } else {
        prevLine = null;
      }
    }

    public void flush() {
      printWriter.flush();
    }
  }
}
