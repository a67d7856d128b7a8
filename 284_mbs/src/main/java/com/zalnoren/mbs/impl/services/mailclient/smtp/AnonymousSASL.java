/*
 * Answers an ANONYMOUS exchange with the Base64 of the "user" property's bytes plus CRLF, ignoring
 * the server response; "user" must be set.
 */
package com.zalnoren.mbs.impl.services.mailclient.smtp;

import com.zalnoren.mbs.services.mailclient.smtp.SASL;
import com.zalnoren.util.encode.Base64;

import java.util.Properties;

public class AnonymousSASL implements SASL {
    public String getResponse(Properties props, String serverResponse) {
        
        String sRW = new String(Base64.encode(props.getProperty("user").getBytes(), -1));
        sRW = sRW.concat("\r\n");
        
        return sRW;
    }
    
    public String getID(){
        return "ANONYMOUS";
    }
}
