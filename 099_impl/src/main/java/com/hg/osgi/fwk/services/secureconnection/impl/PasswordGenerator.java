/*
 * Builds random passwords from 130 bits of one shared SecureRandom, written in base 32, at most 26
 * characters.
 */
package com.hg.osgi.fwk.services.secureconnection.impl;

import java.math.BigInteger;
import java.security.SecureRandom;

public class PasswordGenerator {
    private static final SecureRandom PWD_GEN = new SecureRandom();

    private PasswordGenerator(){}  // hide constructor

    public static String generate() {
        return new BigInteger(130, PWD_GEN).toString(32);
    }
}
