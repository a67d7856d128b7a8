/*
 * Stand-in for the OPC UA Java stack (OPC Foundation), not served: only what the OPC UA machine adapter and the
 * client SDK stand-in use.
 */
package org.opcfoundation.ua.builtintypes;

/** A human-readable text. */
public class LocalizedText {

	private final String text;

	public LocalizedText(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
