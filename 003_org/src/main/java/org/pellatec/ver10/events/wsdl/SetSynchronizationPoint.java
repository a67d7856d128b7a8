package org.pellatec.ver10.events.wsdl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.zalnoren.mbs.impl.services.onvif.data.PortTypePullPoint;
import com.zalnoren.mbs.impl.services.onvif.data.ReferenceParameterizied;
import com.zalnoren.mbs.impl.services.onvif.data.WSAddressing;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@JsonRootName(value="wsdl:SetSynchronizationPoint")
public class SetSynchronizationPoint implements ReferenceParameterizied, WSAddressing, PortTypePullPoint {
	
	/**
	 * Excluded from JSON, so this request serializes with no body content; the list only travels
	 * through the ReferenceParameterizied contract.
	 */
	@JsonIgnore
	protected List<String> referenceParameters;

	@Override
	public List<String> getReferenceParameters() {
		// Null until setReferenceParameters has been called; callers must handle a missing list.
		return referenceParameters;
	}

	public void setReferenceParameters(List<String> referenceParameters) {
		this.referenceParameters = referenceParameters;
	}
	

}
