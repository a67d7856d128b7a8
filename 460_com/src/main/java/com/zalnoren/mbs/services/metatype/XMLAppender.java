package com.zalnoren.mbs.services.metatype;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes one metatype XML document for {@link MetaDataXMLGenerator}: the root element of the OSGi
 * or of the proprietary format, then the elements, attributes, text, new lines and indentation the
 * generator asks for, UTF-8 encoded, into a {@link MetaDataXMLResource}.
 */
class XMLAppender {

	private final ByteArrayOutputStream baos = new ByteArrayOutputStream();
	/**
	 * The writer buffers inside its encoder, so finish must flush it before the byte buffer is
	 * handed out.
	 */
	private final Writer out = new OutputStreamWriter(baos, java.nio.charset.StandardCharsets.UTF_8);
	private final List<String> open = new ArrayList<String>();
	/**
	 * True while the last start tag still lacks its '>': attributes can still be added, and an
	 * element with no content can end as "/>".
	 */
	private boolean inStartTag;

	/** A new appender with an empty document. */
	static XMLAppender getInstance() {
		return new XMLAppender();
	}

	/** Writes the XML declaration and opens the root element of the format. */
	void begin(boolean osgi) throws IOException {
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		if (osgi) {
			writeStartElement("metatype:MetaData");
			attribute("xmlns:metatype", "http://www.osgi.org/xmlns/metatype/v1.2.0");
		} else {
			writeStartElement("metatype-provider");
		}
	}

	void writeStartElement(String name) throws IOException {
		closeStartTag();
		out.write('<');
		out.write(name);
		open.add(name);
		inStartTag = true;
	}

	/** Adds an attribute to the element just started. */
	void attribute(String name, String value) throws IOException {
		out.write(' ');
		out.write(name);
		out.write("=\"");
		// & is replaced first, so the entities added by the later replacements are not escaped
		// twice: "a<b&c" becomes "a&lt;b&amp;c".
		out.write(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
		out.write('"');
	}

	/** Writes text; entity references such as "&amp;string;" are kept as they are. */
	void text(String text) throws IOException {
		closeStartTag();
		// "A & B" becomes "A &amp; B", while "&amp;" or "&#38;" stay as written.
		out.write(text.replaceAll("&(?![A-Za-z#][A-Za-z0-9]*;)", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
	}

	/** Ends the element opened last; an element without content is written as empty tag. */
	void writeEndElement() throws IOException {
		// Throws IndexOutOfBoundsException when no element is open.
		String name = open.remove(open.size() - 1);
		if (inStartTag) {
			out.write("/>");
			inStartTag = false;
		} else {
			out.write("</");
			out.write(name);
			out.write('>');
		}
	}

	void nl() throws IOException {
		closeStartTag();
		out.write('\n');
	}

	/** Writes <code>level</code> tabs. */
	void indent(int level) throws IOException {
		closeStartTag();
		for (int i = 0; i < level; i++) {
			out.write('\t');
		}
	}

	/** Closes the elements still open, the root among them, and hands out the document. */
	MetaDataXMLResource finish() throws IOException {
		while (!open.isEmpty()) {
			writeEndElement();
		}
		out.write('\n');
		out.flush();
		return new MetaDataXMLResource(baos);
	}

	private void closeStartTag() throws IOException {
		if (inStartTag) {
			out.write('>');
			inStartTag = false;
		}
	}
}
