/*
 * Collects security feature flags: eight Boolean capability elements plus an Extension that nests
 * SecurityCapabilitiesExtension for more flags. JAXB binds each field directly, so an element
 * missing from a response leaves its field null, and a null field is left out when the object is
 * written. Callers reading a flag must treat null as unknown, since unboxing it throws
 * NullPointerException.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's SecurityCapabilities element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "SecurityCapabilities")
public class SecurityCapabilities {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "AccessPolicyConfig")
  protected Boolean accessPolicyConfig;

  /**
   * Leads to SecurityCapabilitiesExtension, which holds TLS1.0 and a further nested extension; a
   * null here hides those values as well.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Extension")
  protected SecurityCapabilitiesExtension extension;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "KerberosToken")
  protected Boolean kerberosToken;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "OnboardKeyGeneration")
  protected Boolean onboardKeyGeneration;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "RELToken")
  protected Boolean relToken;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "SAMLToken")
  protected Boolean samlToken;

  /**
   * Element names with dots cannot be Java identifiers, so the fields drop the dot; the annotation
   * name is what appears on the wire.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "TLS1.1")
  protected Boolean TLS11;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "TLS1.2")
  protected Boolean TLS12;

  /**
   * Same rule: the element name keeps its dot while the field is x509Token.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "X.509Token")
  protected Boolean x509Token;

  /**
   * Returns the boxed value unchanged, so null comes back when the element was absent.
   */
  public Boolean isAccessPolicyConfig() {
    return accessPolicyConfig;
  }

  public void setAccessPolicyConfig(Boolean value) {
    accessPolicyConfig = value;
  }

  public SecurityCapabilitiesExtension getExtension() {
    return extension;
  }

  public void setExtension(SecurityCapabilitiesExtension value) {
    extension = value;
  }

  public Boolean isKerberosToken() {
    return kerberosToken;
  }

  public void setKerberosToken(Boolean value) {
    kerberosToken = value;
  }

  public Boolean isOnboardKeyGeneration() {
    return onboardKeyGeneration;
  }

  public void setOnboardKeyGeneration(Boolean value) {
    onboardKeyGeneration = value;
  }

  public Boolean isRELToken() {
    return relToken;
  }

  public void setRELToken(Boolean value) {
    relToken = value;
  }

  public Boolean isSAMLToken() {
    return samlToken;
  }

  public void setSAMLToken(Boolean value) {
    samlToken = value;
  }

  public Boolean isTLS11() {
    return TLS11;
  }

  public void setTLS11(Boolean value) {
    TLS11 = value;
  }

  public Boolean isTLS12() {
    return TLS12;
  }

  public void setTLS12(Boolean value) {
    TLS12 = value;
  }

  public Boolean isX509Token() {
    return x509Token;
  }

  public void setX509Token(Boolean value) {
    x509Token = value;
  }
}
