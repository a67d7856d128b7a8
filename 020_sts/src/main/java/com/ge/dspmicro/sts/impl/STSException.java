/*
 * Checked exception whose message becomes the OAuth error code in the auth response.
 */
package com.ge.dspmicro.sts.impl;

public class STSException extends Exception{
    private static final long serialVersionUID = 1L;
    
    public STSException(String message)
    {
        super(message);
    }

}
