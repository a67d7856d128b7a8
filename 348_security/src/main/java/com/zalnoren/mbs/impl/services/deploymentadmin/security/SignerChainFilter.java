package com.zalnoren.mbs.impl.services.deploymentadmin.security;

import com.zalnoren.util.propertiesfile.NLS;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.FrameworkUtil;

/**
 * The signer part of a deployment permission filter: a chain of distinguished names separated by
 * ';', e.g. "-; CN=Bill, O=ACME, C=US". A DN of the chain is "*" (any one DN) or "key=value"
 * parts separated by ',' whose values may hold '*'; "-" (any number of DNs) may only start or end
 * the chain. A signer chain matches as the OSGi DN chain matching rules say.
 */
class SignerChainFilter {
    private final String pattern;

    SignerChainFilter(String pattern) {
        // The trimmed pattern is both checked here and passed to the framework match.
        this.pattern = pattern.trim();
        String[] dns = split(this.pattern);
        for (int i = 0; i < dns.length; i++) {
            String dn = dns[i];
            if ("-".equals(dn)) {
                // "-" may only be first or last: "-; CN=A" passes, "CN=A; -; CN=B" is rejected.
                if (i != 0 && i != dns.length - 1) {
                    throw new IllegalArgumentException(Messages.ILLEGAL_CHAR_FOUND);
                }
            } else if (!"*".equals(dn)) {
                checkDN(dn);
            }
        }
    }

    /**
     * Whether the signer chain (DNs separated by ';') matches this filter; a missing chain never
     * does.
     */
    boolean match(String signerChain) {
        if (signerChain == null) {
            return false;
        }
        String[] dns = split(signerChain.trim());
        List chain = new ArrayList(dns.length);
        for (int i = 0; i < dns.length; i++) {
            chain.add(dns[i]);
        }
        try {
            // Any chain or pattern the framework rejects counts as no match rather than an error.
            return FrameworkUtil.matchDistinguishedNameChain(pattern, chain);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Checks "key=value, key=value" (or a lone "*" part): keys are letters, digits and '.'.
     */
    private static void checkDN(String dn) {
        String[] parts = dn.split(",");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if ("*".equals(part)) {
                continue;
            }
            int eq = part.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException(Messages.INVALID_SIGNER_FORM);
            }
            String key = part.substring(0, eq).trim();
            if (key.length() == 0) {
                throw new IllegalArgumentException(NLS.fmt(Messages.ILLEGAL_CHAR, "="));
            }
            for (int j = 0; j < key.length(); j++) {
                char c = key.charAt(j);
                if (!Character.isLetterOrDigit(c) && c != '.') {
                    throw new IllegalArgumentException(NLS.fmt(Messages.ILLEGAL_KEY, key));
                }
            }
        }
    }

    /** Splits at ';' not escaped by '\', trimming each DN. */
    private static String[] split(String chain) {
        List result = new ArrayList();
        int start = 0;
        for (int i = 0; i < chain.length(); i++) {
            char c = chain.charAt(i);
            if (c == '\\') {
                // A backslash skips the next character, so "\;" stays inside a DN.
                i++;
            } else if (c == ';') {
                result.add(chain.substring(start, i).trim());
                start = i + 1;
            }
        }
        // The last piece is always added, so "" gives one empty DN and "A;" ends with one.
        result.add(chain.substring(start).trim());
        return (String[]) result.toArray(new String[result.size()]);
    }
}
