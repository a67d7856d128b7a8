/*
 * Holds one instance each of four SASL classes in a fixed order and serves them as an array copy
 * or by lookup on their getID value.
 */
package com.zalnoren.mbs.impl.services.mailclient.smtp;

import com.zalnoren.mbs.services.mailclient.smtp.SASL;

import java.util.Vector;

public class DefaultSASLFactory implements SASLFactory {
    /**
     * Order is CramMD5SASL, LoginSASL, PlainSASL, AnonymousSASL, which is also the order
     * getAvailableSASLs returns.
     */
    Vector recognizedSecurityMethods = new Vector();

    public DefaultSASLFactory(){
        SASL tmp;
        
        tmp = new CramMD5SASL();
        recognizedSecurityMethods.addElement(tmp);
        
        tmp = new LoginSASL();
        recognizedSecurityMethods.addElement(tmp);
        
        tmp = new PlainSASL();
        recognizedSecurityMethods.addElement(tmp);
        
        tmp = new AnonymousSASL();
        recognizedSecurityMethods.addElement(tmp);
    }

    public SASL[] getAvailableSASLs(){
        SASL[] methods = new SASL[recognizedSecurityMethods.size()];
        // A new array per call, so callers can change it without touching the vector.
        recognizedSecurityMethods.copyInto(methods);
        return methods;
    }
    
    public SASL getSASL(String id){
       for (int i = 0, size = recognizedSecurityMethods.size(); i < size; i++) {
            SASL method = (SASL)recognizedSecurityMethods.get(i);
            // The first match wins and the comparison is case-sensitive, so "plain" returns null;
            // a null id matches nothing and also yields null.
            if (method.getID().equals(id)) {
                return method;
            }
        }
        
        return null;
    }
}
