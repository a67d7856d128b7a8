/*
 * Lists the security features a device reports: mostly optional flags, three numeric limits and
 * one repeated list of method codes. All scalar fields are boxed, so an absent element leaves
 * null, distinct from false or zero, and null fields are omitted on output. Lacking a root-element
 * annotation, the type appears only nested inside another element.
 */
package org.pellatec.ver10.device.wsdl;

import java.util.List;
import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's SecurityCapabilities element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "SecurityCapabilities")
public class SecurityCapabilities {

  /**
   * Flags start null in a new instance; JAXB relies on the implicit no-argument constructor, so
   * adding any other constructor requires declaring a no-argument one as well.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "AccessPolicyConfig")
  protected Boolean accessPolicyConfig;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "DefaultAccessPolicy")
  protected Boolean defaultAccessPolicy;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "Dot1X")
  protected Boolean dot1X;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "HttpDigest")
  protected Boolean httpDigest;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "KerberosToken")
  protected Boolean kerberosToken;

  /**
   * Limits are Integer: an absent element leaves null, so check before unboxing; an element with
   * text 0 gives 0, which is a reported value, not a missing one.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "MaxPasswordLength")
  protected Integer maxPasswordLength;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "MaxUserNameLength")
  protected Integer maxUserNameLength;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "MaxUsers")
  protected Integer maxUsers;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "OnboardKeyGeneration")
  protected Boolean onboardKeyGeneration;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "RELToken")
  protected Boolean relToken;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "RemoteUserHandling")
  protected Boolean remoteUserHandling;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "SAMLToken")
  protected Boolean samlToken;

  /**
   * A repeated element bound to a list: two SupportedEAPMethods elements with texts 1 and 2
   * unmarshal to [1, 2] in document order, and on output each entry becomes its own element.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "SupportedEAPMethods")
  protected List<Integer> supportedEAPMethods;

  /**
   * Element names such as TLS1.0 contain a dot, which XML names allow but Java identifiers do not,
   * so the field name differs and only this annotation ties the two together; keep it when
   * renaming.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "TLS1.0")
  protected Boolean TLS10;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "TLS1.1")
  protected Boolean TLS11;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "TLS1.2")
  protected Boolean TLS12;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "UsernameToken")
  protected Boolean usernameToken;

  /**
   * Likewise the X.509Token element maps to x509Token only through the annotation's name.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "X.509Token")
  protected Boolean x509Token;

  public Boolean isAccessPolicyConfig() {
    return accessPolicyConfig;
  }

  public void setAccessPolicyConfig(Boolean value) {
    accessPolicyConfig = value;
  }

  public Boolean isDefaultAccessPolicy() {
    return defaultAccessPolicy;
  }

  public void setDefaultAccessPolicy(Boolean value) {
    defaultAccessPolicy = value;
  }

  public Boolean isDot1X() {
    return dot1X;
  }

  public void setDot1X(Boolean value) {
    dot1X = value;
  }

  public Boolean isHttpDigest() {
    return httpDigest;
  }

  public void setHttpDigest(Boolean value) {
    httpDigest = value;
  }

  public Boolean isKerberosToken() {
    return kerberosToken;
  }

  public void setKerberosToken(Boolean value) {
    kerberosToken = value;
  }

  public Integer getMaxPasswordLength() {
    return maxPasswordLength;
  }

  public void setMaxPasswordLength(Integer value) {
    maxPasswordLength = value;
  }

  public Integer getMaxUserNameLength() {
    return maxUserNameLength;
  }

  public void setMaxUserNameLength(Integer value) {
    maxUserNameLength = value;
  }

  public Integer getMaxUsers() {
    return maxUsers;
  }

  public void setMaxUsers(Integer value) {
    maxUsers = value;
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

  public Boolean isRemoteUserHandling() {
    return remoteUserHandling;
  }

  public void setRemoteUserHandling(Boolean value) {
    remoteUserHandling = value;
  }

  public Boolean isSAMLToken() {
    return samlToken;
  }

  public void setSAMLToken(Boolean value) {
    samlToken = value;
  }

  /**
   * Returns the field itself and has no setter beside it; the list can be null when no
   * SupportedEAPMethods element was read, so callers must check for null before iterating or
   * adding.
   */
  public List<Integer> getSupportedEAPMethods() {
    return supportedEAPMethods;
  }

  public Boolean isTLS10() {
    return TLS10;
  }

  public void setTLS10(Boolean value) {
    TLS10 = value;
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

  public Boolean isUsernameToken() {
    return usernameToken;
  }

  public void setUsernameToken(Boolean value) {
    usernameToken = value;
  }

  /**
   * Each is-accessor returns the boxed value unchanged; a caller wanting false for an absent
   * element can use Boolean.TRUE.equals on the result.
   */
  public Boolean isX509Token() {
    return x509Token;
  }

  public void setX509Token(Boolean value) {
    x509Token = value;
  }
}
