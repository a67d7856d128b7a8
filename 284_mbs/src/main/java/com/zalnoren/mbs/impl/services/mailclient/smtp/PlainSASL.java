/*
 * Builds the single PLAIN response from the "user" and "pass" properties, ignoring the server
 * response, and returns it Base64-encoded with a trailing CRLF.
 */
package com.zalnoren.mbs.impl.services.mailclient.smtp;

import com.zalnoren.mbs.services.mailclient.smtp.SASL;
import com.zalnoren.util.encode.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

public class PlainSASL implements SASL {

    public String getID(){
        return "PLAIN";
    }
    public String getResponse(Properties props, String serverResponse) {
        
        String user = props.getProperty("user");
        String pass = props.getProperty("pass");
        
        // PLAIN message: NUL, user (UTF-8), NUL, password (UTF-8).
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try{
            out.write(0);
            out.write(StringUtil.convertStringToUTF8(user));
            out.write(0);
            out.write(StringUtil.convertStringToUTF8(pass));
        } catch (IOException e){
            // not thrown by ByteArrayOutputStream
        }
        
        // Example: user "a" and pass "b" give bytes 00 61 00 62, whose standard Base64 is
        // AGEAYg==, so the method returns "AGEAYg==\r\n".
        byte[] encoded = Base64.encode(out.toByteArray(), -1);
        
        String sRW = new String(encoded).concat("\r\n");
        
        return sRW;
    }
}
