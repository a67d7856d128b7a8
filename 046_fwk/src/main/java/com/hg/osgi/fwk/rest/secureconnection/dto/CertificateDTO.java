/*
 * Flat carrier for an HTTPS certificate's identity, fingerprints, validity window and kind, all
 * held as strings. Instances are normally built from a CertificateData and serialized through the
 * @XmlElement names on the getters. The no-arg constructor and the setters let a binding framework
 * create and fill an instance. No value is checked or normalized here.
 */
package com.hg.osgi.fwk.rest.secureconnection.dto;

import com.hg.osgi.fwk.services.secureconnection.CertificateData;
import com.hg.osgi.fwk.utils.date.DateTimeMapper;

import javax.xml.bind.annotation.XmlElement;

public class CertificateDTO {

	/**
	 * Each field stays null unless the copying constructor or a setter fills it.
	 */
	private String commonName;
	private String organization;
	private String organizationUnit;
	private String serialNumber;
	private String fingerprintSHA1;
	private String fingerprintSHA256;
	/**
	 * The validity bounds hold the DateTimeMapper.asString form of the source values rather than
	 * date objects, so clients must parse these strings themselves.
	 */
	private String validityStart;
	private String validityStop;
	private String certificateKind;
	

	/**
	 * Lets a binding framework create an empty instance before calling the setters.
	 */
	public CertificateDTO() {

	}

	/**
	 * A null source does not fail: it yields an instance with every field null, which a REST
	 * caller receives as an empty certificate.
	 */
	public CertificateDTO(CertificateData certificateData) {
		if (certificateData != null) {
			this.commonName = certificateData.getCommonName();
			this.certificateKind = certificateData.getCertificateKind();
			this.fingerprintSHA1 = certificateData.getFingerprintSHA1();
			this.fingerprintSHA256 = certificateData.getFingerprintSHA256();
			this.organization = certificateData.getOrganization();
			this.organizationUnit = certificateData.getOrganizationUnit();
			this.serialNumber = certificateData.getSerialNumber();
			this.validityStart = DateTimeMapper.asString(certificateData.getValidityStart());
			this.validityStop = DateTimeMapper.asString(certificateData.getValidityStop());
		}
	}
	
	/**
	 * The lowercase element names, such as commonname and kind, set the wire format. Renaming a
	 * Java property leaves the format unchanged, but editing these names changes what clients see.
	 */
	@XmlElement(name="commonname", required=false)
	public String getCommonName() {
		return commonName;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	@XmlElement(name="organization", required=false)
	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	@XmlElement(name="organizationunit", required=false)
	public String getOrganizationUnit() {
		return organizationUnit;
	}

	public void setOrganizationUnit(String organizationUnit) {
		this.organizationUnit = organizationUnit;
	}

	@XmlElement(name="serialnumber", required=false)
	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	@XmlElement(name="fingerprintsha1", required=false)
	public String getFingerprintSHA1() {
		return fingerprintSHA1;
	}

	public void setFingerprintSHA1(String fingerprintSHA1) {
		this.fingerprintSHA1 = fingerprintSHA1;
	}

	@XmlElement(name="fingerprintsha256", required=false)
	public String getFingerprintSHA256() {
		return fingerprintSHA256;
	}

	public void setFingerprintSHA256(String fingerprintSHA256) {
		this.fingerprintSHA256 = fingerprintSHA256;
	}

	@XmlElement(name="validitystart", required=false)
	public String getValidityStart() {
		return validityStart;
	}

	public void setValidityStart(String validityStart) {
		this.validityStart = validityStart;
	}

	@XmlElement(name="validitystop", required=false)
	public String getValidityStop() {
		return validityStop;
	}

	public void setValidityStop(String validityStop) {
		this.validityStop = validityStop;
	}

	@XmlElement(name="kind", required=false)
	public String getCertificateKind() {
		return certificateKind;
	}

	public void setCertificateKind(String certificateKind) {
		this.certificateKind = certificateKind;
	}
}
