/*
 * Collects written bytes in memory and creates a 1024-byte ByteArrayOutputStream on the first
 * write, so a stream that is never written holds no buffer.
 */
package com.zalnoren.mbs.impl.services.http;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * OutputStream for a response 
 * that writes in memory
 * 
 */
class ResponseOutputStream extends OutputStream {
    
    ByteArrayOutputStream baos;
    Response response;
    
    
    public void write(int b) {
        if( baos == null )
            baos = new ByteArrayOutputStream( 1024 );
        
        baos.write( b );
    }
    
    /**
     * off and len go to ByteArrayOutputStream unchecked, and it throws for a range outside b.
     */
    public void write(byte[] b, int off, int len) {
        if( baos == null )
            baos = new ByteArrayOutputStream( 1024 );
        
        baos.write(b, off, len);
    }


}
