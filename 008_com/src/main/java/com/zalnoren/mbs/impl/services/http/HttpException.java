package com.zalnoren.mbs.impl.services.http;

import java.io.IOException;

/**
 * HttpException.
 */
public class HttpException extends IOException {

    /**
     * Error type.
     */
    private int type = -1;
    
    /**
     * Init.
     * @param msg the message
     * @param type the type
     */
    public HttpException(String msg, int type) {
        // Type stays -1 only if a subclass bypasses this constructor; otherwise it is the caller's
        // code.
        super(msg);
        this.type = type;
    }
    
    /**
     * Getter for type field.
     * @return the type
     */
    public int getType() {
        return type;
    }
}
