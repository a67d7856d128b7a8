package com.zalnoren.mbs.impl.services.da.common.bundle.handling;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers.Parser;

import java.util.Map;

/**
 * A builder used to provide a parser for the <code>BundleHandler</code> to be built.
 *
 * @param <U> The actual type for UIDs.
 * @param <T> The actual type for items.
 */
public interface ParsableBuilder <U, T> {

	///////////////////
	// public methods
	///////////////////

	/**
	 * Provides a <code>Parser</code> to the builder to add parser for the <code>BundleHandler</code> to
	 * be built.
	 *
	 * @param parser The parser to provide to the builder.
	 * @param identifier the identifier to use together with the parser.
	 * @return Next stage of this builder.
	 */
	public LogBuilder <U, T> parser (Parser <T> parser, Identifier <U, T> identifier);

	/**
	 * Provides a parser returning an <code>Iterable</code> of items to the builder to add a parser for the
	 * <code>BundleHandler</code> to be built.
	 *
	 * @param parser The parser to provide to the builder.
	 * @param identifier the identifier to use together with the parser.
	 * @return Next stage of this builder.
	 */
	public LogBuilder <U, T> iterableParser (Parser <? extends Iterable <T>> parser, Identifier <U, T> identifier);

	/**
	 * Provides a <code>Parser</code> returning a <code>Map</code> to the builder to add a parser for the
	 * <code>BundleHandler</code> to be built. The map returned upon parsing shall map between U and T.
	 *
	 * @param parser The parser to provide to the builder.
	 * @return Next stage of this builder.
	 */
	public LogBuilder <U, T> mapParser (Parser <Map <U, T>> parser);
}
