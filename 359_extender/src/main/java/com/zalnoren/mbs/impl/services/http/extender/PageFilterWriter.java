/*
 * Content filter that replaces each placeholder key, read with getLineBuffer, by text written
 * through wr. Two keys list the HTTP helper's aliases in sorted order, one as a JSON array and one
 * as HTML list items. The referer key resolves a referring URL, and any other key is looked up in
 * the request and session. Request-derived values are HTML-escaped, and a missing value becomes an
 * empty string.
 */
package com.zalnoren.mbs.impl.services.http.extender;

import com.zalnoren.mbs.services.http.AliasProperties;
import com.zalnoren.mbs.services.http.ContentFilter;
import com.zalnoren.mbs.services.http.HttpHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

/**
 * Content filter that replaces page keys with aliases, the referer or request values.
 */
final  class PageFilterWriter extends ContentFilter {

	private final HttpServletRequest request ;

	private final HttpHelper httpHelper;

	PageFilterWriter( HttpServletRequest request, OutputStream out, HttpHelper httpHelper )
					throws IOException {
		super( out );
		this.request = request;
		this.httpHelper = httpHelper;
	}

	/**
	 * Collects the alias string of each alias property and sorts the array, so the output order
	 * does not depend on registration order.
	 */
	private final String[] getAliases() {
		String [] aliases = null;
		if ( httpHelper != null ) {
			AliasProperties[] aliasProps = httpHelper.getAliases();
			aliases = new String[ aliasProps.length ];
			for ( int i = 0; i < aliasProps.length; i++ ) {
				aliases[ i ] = aliasProps[ i ].getAlias();
			}
			Arrays.sort( aliases );
		}
		return aliases;
	}

	//for concrete http parameter translation
	@Override
	public final void translate() throws IOException {
		String key = getLineBuffer();
		if ( "http.aliases.json".equals( key ) ) {
			String [] aliases = getAliases();
			wr( '[' );
			// Commas go only between elements; for example, aliases b and a produce ["a","b"].
			for ( int i = 0, len = aliases.length; i < len; i++ ) {
				writeJson( aliases[ i ] );
				if ( i < len - 1 ) {
					wr( ',' );
				}
			}
			wr( ']' );
		} else if ( "http.aliases.li".equals( key ) ) {
			String [] aliases = getAliases();
			for ( int i = 0, len = aliases.length; i < len; i++ ) {
				// Each alias becomes a list item linking to itself; for example, /app yields
				// <li><a href="/app">/app</a></li>.
				wr( "<li><a href=\"" );
				wr( aliases[ i ].toString() );
				wr( "\">" );
				wr( aliases[ i ].toString() );
				wr( "</a></li>" );
			}
		} else if ( "referer".equals( key ) ) {
			// The first non-null source wins: the referer parameter, the mbs.http.error.referer
			// parameter, the attribute of that name, and then the HTTP Referer header.
			String referer = request.getParameter( "referer" );
			if ( null == referer ) {
				referer = request.getParameter( "mbs.http.error.referer" );
			}
			if ( null == referer ) {
				referer = (String) request.getAttribute( "mbs.http.error.referer" );
			}
			if ( null == referer ) {
				referer = request.getHeader( "referer" );
			}
			if ( null == referer ) {
				referer = "";
			}
			wr( escapeHtml( referer ) );

		} else {
			// Parameters shadow request attributes, and those shadow session attributes, so a
			// client-supplied parameter hides a session value with the same key.
			Object val = request.getParameter( key );
			if ( null == val ) {
				val = request.getAttribute( key );
			}
			if ( null == val ) {
				val = request.getSession().getAttribute( key );
			}

			if ( null == val ) {
				val = "";
			}
			wr( escapeHtml( val.toString() ) );
		}
	}

	/**
	 * Encodes the HTML special characters of the given text.
	 *
	 * @param v The text to be encoded
	 * @return The encoded text
	 */
	private static String escapeHtml( String v ) {
		if ( v == null ) {
			return null;
		}
		// For example, a<b&"c becomes a&lt;b&amp;&quot;c.
		StringBuilder sb = new StringBuilder( v.length() );
		for ( int i = 0; i < v.length(); i++ ) {
			char c = v.charAt( i );
			switch ( c ) {
				case '<':
					sb.append( "&lt;" );
					break;
				case '>':
					sb.append( "&gt;" );
					break;
				case '&':
					sb.append( "&amp;" );
					break;
				case '"':
					sb.append( "&quot;" );
					break;
				case '\'':
					sb.append( "&#39;" );
					break;
				default:
					sb.append( c );
					break;
			}
		}
		return sb.toString();
	}

	/**
	 * Writes a string representing a JSON parameter value to the output writer.
	 *
	 * @param v The value to be written in the JSON format
	 */
	private final void writeJson( String v ) throws IOException {
		// Both null and empty input produce the empty JSON string "".
		if ( ( v == null ) || ( v.length() == 0 ) ) {
			wr( '"' );
			wr( '"' );
		} else {
			wr( '"' );
			char b;
			char c = 0;
			for ( int i = 0; i < v.length(); i++ ) {
				// b keeps the previous character; it starts at 0, so the first character has no
				// predecessor.
				b = c;
				c = v.charAt( i );
				// escaping for JSON format by default the '/' is not escaped but should be
				//    if it directly follows '<' for security reasons
				switch ( c ) {
					case '"':
					case '\\':
						wr( '\\' );
						wr( c );
						break;
					case '/':
						if ( b == '<' ) {
							wr( '\\' );
						}
						wr( c );
						break;
					case '\b':
						wr( '\\' );
						wr( 'b' );
						break;
					case '\t':
						wr( '\\' );
						wr( 't' );
						break;
					case '\n':
						wr( '\\' );
						wr( 'n' );
						break;
					case '\f':
						wr( '\\' );
						wr( 'f' );
						break;
					case '\r':
						wr( '\\' );
						wr( 'r' );
						break;
					default:
						if ( c < ' ' ) {
							String hexValue = "000" + Integer.toHexString( c );
							wr( '\\' );
							wr( 'u' );
							wr( hexValue.substring( hexValue.length() - 4 ) );
						} else {
							wr( c );
						}
						break;
				}
			}
			wr( '"' );
		}
	}


}
