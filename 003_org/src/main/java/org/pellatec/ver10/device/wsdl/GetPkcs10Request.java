/*
 * Request element that asks for a PKCS#10 request for a given certificate ID. It can also carry an
 * optional subject string and optional binary attributes. The propOrder setting fixes the XML
 * order as CertificateID, then Subject, then Attributes, whatever order the setters are called in.
 */
package org.pellatec.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.pellatec.ver10.schema.BinaryData;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = {"certificateID", "subject", "attributes"})
@XmlRootElement(name = "GetPkcs10Request", namespace = "http://www.pellatec.org/ver10/device/wsdl")
public class GetPkcs10Request
{

	// CollapsedStringAdapter trims the ends and folds each inner run of whitespace into one space
	// when the value is read, so " cert  1 " arrives as "cert 1". The binding declares the field
	// as an xs:token.
	@XmlElement(name = "CertificateID", namespace = "http://www.pellatec.org/ver10/device/wsdl", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "token")
	protected String certificateID;

	// No adapter is applied here, so whitespace in the subject is kept exactly as sent. The field
	// stays null when the element is absent.
	@XmlElement(name = "Subject", namespace = "http://www.pellatec.org/ver10/device/wsdl")
	protected String subject;

	@XmlElement(name = "Attributes", namespace = "http://www.pellatec.org/ver10/device/wsdl")
	protected BinaryData attributes;

	public String getCertificateID()
	{
		return this.certificateID;
	}

	public void setCertificateID(String value)
	{
		this.certificateID = value;
	}

	public String getSubject()
	{
		return this.subject;
	}

	public void setSubject(String value)
	{
		this.subject = value;
	}

	public BinaryData getAttributes()
	{
		return this.attributes;
	}

	public void setAttributes(BinaryData value)
	{
		this.attributes = value;
	}
}
