/*
 * Content filter that turns each placeholder key, read with getLineBuffer, into output text
 * written through wr. Known keys become the HTML-escaped referer, the platform state string given
 * to the constructor, or a fixed servlet base path. Unknown keys are written back unchanged.
 */
package com.zalnoren.mbs.impl.services.http.extender;

import com.zalnoren.mbs.services.http.ContentFilter;

import java.io.IOException;
import java.io.OutputStream;

class ContentFilterImpl extends ContentFilter {
	String ref;
	String psState;

	ContentFilterImpl( OutputStream os, String ref, String psState ) {
		super( os );
		this.ref = ref;
		this.psState = psState;
	}

	public void translate() throws IOException {
		String key = getLineBuffer();
		String val = key;

		// Only the referer goes through escapeHtml; for example, a referer of x"y is written as
		// x&quot;y.
		if ( key.equals( "mbs.http.error.referer" ) ) {
			val = escapeHtml( ref );
		} else if ( key.equals( "mbs.http.ps" ) ) {
			val = psState;
		} else if ( key.equals( "mbs.http.servlet.base" ) ) {
			val = "/system/http";
		}

		wr( val );
	}

	/**
	 * Escapes the five HTML-sensitive characters; for example a<b becomes a&lt;b.
	 */
	private static String escapeHtml( String v ) {
		if ( v == null ) {
			return null;
		}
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
}
