package com.zalnoren.syncml.common.protocol;

/**
 * <code>IdGenerator</code> interface is used to implement the  Identifiers
 * generation.
 */
public interface IdGenerator {
	/**
	 * The <i>next</i> method results in the generation of a next
	 * identifier.
	 * 
	 * @return a unique <code>String</code> identifier.
	 */
	String next();

	/**
	 * The <i>reset</i> method results in the resetting of the generated
	 * identifiers.
	 */
	void reset();

	/**
	 * The <i>current</i> method results the current identifier.
	 * @return the current unique identifier.
	 */
	String current();
}
