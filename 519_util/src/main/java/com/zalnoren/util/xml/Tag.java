package com.zalnoren.util.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One element of a parsed XML document: its name, attributes, child elements, text content and
 * the line where it starts.
 */
public class Tag {

	private final String name;
	private final Map<String, String> attributes;
	private final int line;
	private final List<Tag> children = new ArrayList<Tag>();
	private final StringBuilder content = new StringBuilder();

	Tag(String name, Map<String, String> attributes, int line) {
		this.name = name;
		this.attributes = attributes != null ? attributes : new HashMap<String, String>();
		this.line = line;
	}

	/** @return the element name as written, with its prefix if any */
	public String getName() {
		return name;
	}

	/** @return the value of the attribute, or null if the element has none of that name */
	public String getAttribute(String attributeName) {
		return attributes.get(attributeName);
	}

	/** @return the number of child elements */
	public int size() {
		return children.size();
	}

	/** @return the child element at the index, in document order */
	public Tag getTagAt(int index) {
		return children.get(index);
	}

	/** @return the element's own text, trimmed; empty if it has none */
	public String getContent() {
		return content.toString().trim();
	}

	/** @return the line of the document where the element starts */
	public int getLine() {
		return line;
	}

	void addTag(Tag child) {
		children.add(child);
	}

	void addContent(char[] ch, int start, int length) {
		content.append(ch, start, length);
	}
}
