package com.hg.osgi.fwk.services.secureconnection;

import org.joda.time.DateTime;

/**
 * Mutable holder for the fields describing one certificate. Every field may stay null, since the
 * no-argument constructor and the three-argument one leave the rest unset and no setter checks its
 * argument.
 */
public class CertificateData {

    private String commonName;
    private String organization;
    private String organizationUnit;
    private String serialNumber;
    private String fingerprintSHA1;
    private String fingerprintSHA256;
    /**
     * Joda DateTime values are immutable, so sharing the instance passed in cannot let the caller
     * change the stored validity bounds.
     */
    private DateTime validityStart;
    private DateTime validityStop;
    /**
     * Kept as a plain String rather than an enum, so any value can be stored; CertificateKind only
     * supplies the known constant.
     */
    private String certificateKind;

    /**
     * Default constructor.
     */
    public CertificateData() {
    }

    /**
     * Constructor.
     * 
     * @param commonName
     *            Certificate common name.
     * @param organization
     *            Certificate organization.
     * @param organizationUnit
     *            Certificate organization unit.
     */
    public CertificateData(String commonName,
            String organization, String organizationUnit) {
        // Delegates to the empty constructor, which sets nothing, so the fields not assigned below
        // keep their null defaults.
        this();
        this.commonName = commonName;
        this.organization = organization;
        this.organizationUnit = organizationUnit;
    }

    /**
     * Constructor.
     * 
     * @param commonName
     *            Certificate common name.
     * @param organization
     *            Certificate organization.
     * @param organizationUnit
     *            Certificate organization unit.
     * @param serialNumber
     *            Certificate serial number.
     * @param fingerprintSHA1
     *            Certificate fingerprint SHA1.
     * @param fingerprintSHA256
     *            Certificate fingerprint SHA256.
     * @param validityStart
     *            Certificate validity start.
     * @param validityStop
     *            Certificate validity stop.
     * @param certificateKind
     *            Certificate kind (see CertificateKind)
     */
    public CertificateData(String commonName,
            String organization, String organizationUnit, String serialNumber,
            String fingerprintSHA1, String fingerprintSHA256,
            DateTime validityStart, DateTime validityStop,
            String certificateKind) {
        // Reuses the three-argument constructor for the subject fields, so those assignments live
        // in one place.
        this(commonName, organization, organizationUnit);
        this.serialNumber = serialNumber;
        this.fingerprintSHA1 = fingerprintSHA1;
        this.fingerprintSHA256 = fingerprintSHA256;
        // Start and stop are stored as given; nothing checks that start precedes stop or that
        // either is non-null.
        this.validityStart = validityStart;
        this.validityStop = validityStop;
        this.certificateKind = certificateKind;
    }

    /**
     * @return the commonName
     */
    public String getCommonName() {
        return commonName;
    }

    /**
     * @param commonName
     *            the commonName to set
     */
    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    /**
     * @return the organization
     */
    public String getOrganization() {
        return organization;
    }

    /**
     * @param organization
     *            the organization to set
     */
    public void setOrganization(String organization) {
        this.organization = organization;
    }

    /**
     * @return the organizationUnit
     */
    public String getOrganizationUnit() {
        return organizationUnit;
    }

    /**
     * @param organizationUnit
     *            the organizationUnit to set
     */
    public void setOrganizationUnit(String organizationUnit) {
        this.organizationUnit = organizationUnit;
    }

    /**
     * @return the serialNumber
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @param serialNumber
     *            the serialNumber to set
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * @return the fingerprintSHA1
     */
    public String getFingerprintSHA1() {
        return fingerprintSHA1;
    }

    /**
     * @param fingerprintSHA1
     *            the fingerprintSHA1 to set
     */
    public void setFingerprintSHA1(String fingerprintSHA1) {
        this.fingerprintSHA1 = fingerprintSHA1;
    }

    /**
     * Holds the SHA-256 fingerprint as a String, like the SHA-1 one; its formatting is decided by
     * whoever sets it.
     */
    public String getFingerprintSHA256() {
        return fingerprintSHA256;
    }

    public void setFingerprintSHA256(String fingerprintSHA256) {
        this.fingerprintSHA256 = fingerprintSHA256;
    }

    /**
     * @return the validityStart
     */
    public DateTime getValidityStart() {
        return validityStart;
    }

    /**
     * @param validityStart
     *            the validityStart to set
     */
    public void setValidityStart(DateTime validityStart) {
        this.validityStart = validityStart;
    }

    /**
     * @return the validityStop
     */
    public DateTime getValidityStop() {
        return validityStop;
    }

    /**
     * @param validityStop
     *            the validityStop to set
     */
    public void setValidityStop(DateTime validityStop) {
        this.validityStop = validityStop;
    }

    /**
     * @return the certificate's kind (see CertificateKind)
     */
    public String getCertificateKind() {
        return certificateKind;
    }

    /**
     * Set the certificate's kind (see CertificateKind).
     * 
     * @param certificateKind
     *            the certificate's kind to set
     */
    public void setCertificateKind(String certificateKind) {
        // Callers should pass a CertificateKind constant such as SELF_SIGNED.
        this.certificateKind = certificateKind;
    }

}
