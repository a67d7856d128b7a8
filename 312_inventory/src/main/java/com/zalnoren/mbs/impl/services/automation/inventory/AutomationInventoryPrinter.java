/*
 * Adds an "Automation" section to the Felix inventory by running the bound automation command
 * service and capturing its console output. print wraps the inventory's PrintWriter in a
 * PrintStream through the inner WriterOutputStream. For rules, templates and handlers in turn, it
 * writes a star-framed header, then an "ls" listing and a "d" detail dump. OSGi injects and
 * withdraws the command service; while it is absent, print only logs an error. The requested
 * format and zip flag are ignored.
 */
package com.zalnoren.mbs.impl.services.automation.inventory;

import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;

import org.apache.felix.inventory.Format;
import org.apache.felix.inventory.InventoryPrinter;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(//
		service = InventoryPrinter.class, //
		property = { //
				"felix.inventory.printer.title=Automation", //
				"felix.inventory.printer.name=Automation", //
		}, //
		immediate = true)
public class AutomationInventoryPrinter implements InventoryPrinter {
	private static final Logger LOGGER = LoggerFactory.getLogger(AutomationInventoryPrinter.class);
	private static final int HEADER_LENGTH = 80;
	// Argument arrays passed to both "ls" and "d" to choose which kind of entry each command
	// reports.
	private static final String[] RULES = { "-r" };
	private static final String[] TEMPLATES = { "-t" };
	private static final String[] HANDLERS = { "-h" };

	private PluggableCommands automationCommands;

	// The rule engine (282) also registers a group "atm", without the commands called below.
	@Reference(service = PluggableCommands.class, target = "(&(group=atm)(component.name=com.zalnoren.mbs.impl.services.automation.commands.annotated.AutomationCommands))")
	protected void setPluggableCommands(PluggableCommands pluggableCommands) {
		this.automationCommands = pluggableCommands;
	}

	protected void unsetPluggableCommands(PluggableCommands pluggableCommands) {
		// Clears the field whichever instance is being unbound, so print falls back to logging an
		// error.
		this.automationCommands = null;
	}

	@Override
	public void print(PrintWriter printWriter, Format format, boolean isZip) {
		if (this.automationCommands != null) {
			// Wrapping lets commands that write to a PrintStream send their output into the
			// inventory's writer.
			PrintStream stream = new PrintStream(new WriterOutputStream(printWriter));
			insertHeader(stream, "LIST OF RULES");
			this.automationCommands.executeCommand("ls", RULES, stream);
			insertHeader(stream, "DETAILS OF RULES");
			this.automationCommands.executeCommand("d", RULES, stream);
			insertHeader(stream, "LIST OF TEMPLATES");
			this.automationCommands.executeCommand("ls", TEMPLATES, stream);
			insertHeader(stream, "DETAILS OF TEMPLATES");
			this.automationCommands.executeCommand("d", TEMPLATES, stream);
			insertHeader(stream, "LIST OF HANDLERS");
			this.automationCommands.executeCommand("ls", HANDLERS, stream);
			insertHeader(stream, "DETAILS OF HANDLERS");
			this.automationCommands.executeCommand("d", HANDLERS, stream);
			// Pushes everything gathered in printWriter onward once all six sections are written.
			printWriter.flush();
		} else {
			LOGGER.error("[AutomationInventory] Automation commands service is not available.");
		}
	}

	private static void insertHeader(PrintStream stream, String title) {
		// Example: "LIST OF RULES" has 13 characters, so (80 - 13) / 2 = 33 stars go on each side,
		// for an 81-character line. A title longer than 80 characters gives a negative count and
		// no stars.
		int numberOfChars = (HEADER_LENGTH - title.length()) / 2;

		StringBuilder headerbuilder = new StringBuilder();
		appendChars(headerbuilder, numberOfChars);
		headerbuilder.append(' ');
		headerbuilder.append(title);
		headerbuilder.append(' ');
		appendChars(headerbuilder, numberOfChars);
		headerbuilder.append('\n');

		// Together with the appended '\n', println leaves a blank line after each header.
		stream.println(headerbuilder.toString());
	}

	private static void appendChars(StringBuilder builder, int numberOfChars) {
		for (int i = 0; i < numberOfChars; i++) {
			builder.append('*');
		}
	}

	// Forwards bytes written to it into the wrapped writer; closing leaves the writer open.
	private class WriterOutputStream extends OutputStream {
		private final Writer writer;

		WriterOutputStream(Writer writer) {
			this.writer = writer;
		}

		@Override
		public void write(int b) throws IOException {
			// Routes single bytes through the array overload so all decoding happens in one place.
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Each chunk is decoded on its own using the platform default charset.
			this.writer.write(new String(b, off, len));
		}

		@Override
		public void flush() throws IOException {
			this.writer.flush();
		}

		@Override
		public void close() throws IOException {
		}
	}

}
