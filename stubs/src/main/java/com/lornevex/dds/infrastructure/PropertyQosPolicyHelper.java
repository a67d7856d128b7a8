// Stand-in for the DDS middleware API, not served: helpers that add and look up QoS properties.
package com.lornevex.dds.infrastructure;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Base64;

/** Adds, replaces and looks up properties of a PropertyQosPolicy. */
public final class PropertyQosPolicyHelper {
    private PropertyQosPolicyHelper() { }

    /** Adds a property; a name that is already there is refused. */
    public static void add_property(PropertyQosPolicy policy, String name, String value, boolean propagate) {
        if (lookup_property(policy, name) != null) {
            throw new RETCODE_PRECONDITION_NOT_MET("property already set: " + name);
        }
        Property_t p = new Property_t();
        p.name = name;
        p.value = value;
        p.propagate = propagate;
        policy.value.add(p);
    }

    /** Sets a property, adding it or replacing its value. */
    public static void assert_property(PropertyQosPolicy policy, String name, String value, boolean propagate) {
        Property_t p = lookup_property(policy, name);
        if (p == null) {
            add_property(policy, name, value, propagate);
        } else {
            p.value = value;
            p.propagate = propagate;
        }
    }

    /** @return the property of that name, or null */
    public static Property_t lookup_property(PropertyQosPolicy policy, String name) {
        for (Object o : policy.value) {
            if (((Property_t) o).name.equals(name)) {
                return (Property_t) o;
            }
        }
        return null;
    }

    /** Sets the certificate and key properties of a secure transport plugin (PEM text). */
    public static void configure_pki_secure_transport_properties(PropertyQosPolicy policy, String prefix,
            Certificate[] caCerts, Certificate[] peerCertChain, PrivateKey privateKey) {
        try {
            assert_property(policy, prefix + ".tls.verify.ca_file", pem("CERTIFICATE", caCerts), false);
            assert_property(policy, prefix + ".tls.identity.certificate_chain", pem("CERTIFICATE", peerCertChain), false);
            assert_property(policy, prefix + ".tls.identity.private_key",
                    pem("PRIVATE KEY", privateKey.getEncoded()), false);
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new RETCODE_ERROR("cannot encode certificate: " + e.getMessage());
        }
    }

    private static String pem(String kind, Certificate[] certs) throws java.security.cert.CertificateEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Certificate c : certs) {
            sb.append(pem(kind, c.getEncoded()));
        }
        return sb.toString();
    }

    private static String pem(String kind, byte[] der) {
        return "-----BEGIN " + kind + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END " + kind + "-----\n";
    }
}
