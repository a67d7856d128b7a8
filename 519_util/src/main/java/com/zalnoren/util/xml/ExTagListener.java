package com.zalnoren.util.xml;

/**
 * Receives the elements of a document read by {@link XMLParser#parseXML}.
 */
public interface ExTagListener {

	/**
	 * Called when an element opens; its attributes are known, its children and text not yet.
	 *
	 * @param tag the element
	 * @throws IllegalArgumentException to stop parsing because the document is not acceptable
	 */
	void startTag(Tag tag) throws IllegalArgumentException;

	/**
	 * Called when an element closes, with all its children and text.
	 *
	 * @param tag the element
	 * @throws IllegalArgumentException to stop parsing because the document is not acceptable
	 */
	void endTag(Tag tag) throws IllegalArgumentException;
}
