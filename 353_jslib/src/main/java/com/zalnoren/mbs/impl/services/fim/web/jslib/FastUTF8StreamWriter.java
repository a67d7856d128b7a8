package com.zalnoren.mbs.impl.services.fim.web.jslib;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Writer that encodes chars straight to UTF-8 bytes one at a time, with no buffer; a high
 * surrogate is held until the next char arrives.
 */
public final class FastUTF8StreamWriter extends Writer
{

    public FastUTF8StreamWriter( OutputStream out ) throws IOException 
    {
        if (out == null) {
            throw new IllegalArgumentException( "out" );
        }
        this.out = out;
    }
    
    public void write( char[] cbuf ) throws IOException
    {
        for (int i=0;i<cbuf.length;i++) {
            write( cbuf[i] );
        }
    }

    public void write( char[] cbuf, int off, int len ) throws IOException
    {
        for (int i=off,e=off+len;i<e;i++) {
            write( cbuf[i] );
        }
    }

    public void write( String str ) throws IOException
    {
        for (int i=0;i<str.length();i++) {
            write( str.charAt( i ) );
        }
    }

    public void write( String str, int off, int len ) throws IOException
    {
        for (int i=off,e=off+len;i<e;i++) {
            write( str.charAt( i ) );
        }
    }

    public Writer append( CharSequence csq ) throws IOException
    {
        if (csq == null) {
            csq = "null";
        }
        for (int i=0;i<csq.length();i++) {
            write( csq.charAt( i ) );
        }
        return this;
    }

    public Writer append( CharSequence csq, int start, int end ) throws IOException
    {
        if (csq == null) {
            csq = "null";
        }
        for (int i=start;i<end;i++) {
            write( csq.charAt( i ) );
        }
        return this;
    }

    public Writer append( char c ) throws IOException
    {
        write( c );
        return this;
    }

    public void flush() throws IOException
    {
        out.flush();
    }

    public void close() throws IOException
    {
        // Only flushes; the wrapped stream stays open, and its owner is responsible for closing
        // it.
        out.flush();
    }

    
    // private
    
    private final OutputStream out;
    /**
     * Zero means no surrogate is pending; otherwise it holds the first half of a pair waiting for
     * its partner.
     */
    private char highSurrogate;
    
    
    @Override
    public void write( int c ) throws IOException
    {
        if ( highSurrogate != 0 )
        {// outputting low surrogate
            final char h = highSurrogate;
            final int l = c;
            
            // The partner must fit in one char before it can be combined; larger ints are
            // rejected.
            if ( l > Character.MAX_VALUE ) {
                String msg = "Cannot encode cp H:0x" + Integer.toHexString(h)
                            + " L:0x" + Integer.toHexString( l );
                throw new CharConversionException( msg );
            }
            
            // A partner that is not a low surrogate is not combined: the pending surrogate is
            // written on its own as three bytes and the partner is then written normally.
            if ( !Character.isLowSurrogate( (char) l ) ) {
                out.write( (h >> 12) | 0xE0 ); // 4 bits
                out.write( ((h >> 6) & 0x3F) | 0x80 ); // 6 bits
                out.write( (h & 0x3F) | 0x80 ); // 6 bits
                highSurrogate = (char) 0;
                write( l );
                return;
            }
            
            // Example: pending 0xD83D followed by 0xDE00 gives code point 0x1F600.
            c = Character.toCodePoint( h, (char) l );
            
            // The combined value is still checked to be within the Unicode range.
            if ( !Character.isValidCodePoint( c ) ) {
                String msg = "Cannot encode cp H:0x" + Integer.toHexString(h)
                            + " L:0x" + Integer.toHexString( l );
                throw new CharConversionException( msg );
            }
    
            // Four-byte form for code points above 0xFFFF; for 0x1F600 the bytes are F0 9F 98 80.
            out.write( (c >> 18) | 0xF0 ); // 3 bits
            out.write( ((c >> 12) & 0x3F) | 0x80 ); // 6 bits
            out.write( ((c >> 6) & 0x3F) | 0x80 ); // 6 bits
            out.write( (c & 0x3F) | 0x80 ); // 6 bits
            
            // Cleared only after a successful write; if an exception is thrown, the pending
            // surrogate stays set.
            highSurrogate = (char) 0;
            return;
        }
        
        // high and low surrogates are used only for UTF16/32 chars and we do
        // not have to check if they are valid words.
        // Some systems allow unpaired surrogate pairs to pass through the
        // UTF-8 encoder just like any other code point. This allows
        // text to be stored from systems
        // that do not enforce strict UTF-16 processing. In cases where UTF-8
        // is assumed to represent only valid UTF-16, these systems allow valid
        // UTF-16 to be
        // converted to UTF-8, and then back to UTF-16 without loss. However,
        // any unpaired surrogates in the original UTF-16 stream will be lost,
        // when encoded
        // by such a system, because the surrogate numbers are not otherwise
        // available outside their roles in UTF-16 surrogate pairs.
        // But, the CESU-8-like misinterpretation of the 3-byte encoding to
        // mean UTF-16
        // does have some use in real practice. It basically allows
        // UTF-16 strings to be treated as UTF-8 to be entered and output,
        // without performing
        // validity checks for "enforcement" of valid UTF-16. This can be a tiny
        // win in speed without any downside except lack of enforcement, and so
        // is useful in the few cases where real UTF-16 enforcement is not
        // required, and the stream is known to be valid UTF-16
        // (or at least don't contain unpaired surrogate encodings).
        if ( c < 0x80 )
        {
            out.write( c );
            return;
        } else if ( c < 0x800 )
        {
            out.write( (c >> 6) | 0xC0 ); // 5 bits
            out.write( (c & 0x3F) | 0x80 ); // 6 bits
            return;
        } else
        if ( c <= 0xFFFF )
        {
            // Only a high surrogate is held as pending; a lone low surrogate is written as three
            // bytes like any other char.
            if (Character.isHighSurrogate((char) c))
            {
                highSurrogate = (char)c;
                return;
            } else {
                out.write( (c >> 12) | 0xE0 ); // 4 bits
                out.write( ((c >> 6) & 0x3F) | 0x80 ); // 6 bits
                out.write( (c & 0x3F) | 0x80 ); // 6 bits
                return;
            }
        } else
        {
            // Reached only through write(int) with a value above 0xFFFF; values from the
            // char-based methods always fit in a char.
            throw new CharConversionException("Cannot encode value: 0x" + Integer.toHexString(c));
        }
    }
    
}
