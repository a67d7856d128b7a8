/*
 * Carries a service's implementation and specification versions plus the lists of versions it is
 * compatible with, bound to a JAXB version element through its annotated getters.
 */
package com.zalnoren.mbs.services.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "version")
@XmlRootElement(name = "version")
public class VersionResource extends BasicResource {
	
	private String implementationVersion;
	private String specificationVersion;
	/**
	 * Arrays are stored and returned as the same reference, so a caller that changes one also
	 * changes this resource.
	 */
	private String[] compatibleSpecificationVersions;
	private String[] compatibleImplementationVersions;
	
	// transient
	@XmlTransient
	private boolean satisfied;
	
	/**
	 * The two single versions are declared required in the binding, while the two compatibility
	 * arrays are optional.
	 */
	@XmlElement(name = "implementationVersion", required = true)
	public String getImplementationVersion() {
		return implementationVersion;
	}
	public void setImplementationVersion(String implementationVersion) {
		this.implementationVersion = implementationVersion;
	}
	
	@XmlElement(name = "specificationVersion", required = true)
	public String getSpecificationVersion() {
		return specificationVersion;
	}
	public void setSpecificationVersion(String specificationVersion) {
		this.specificationVersion = specificationVersion;
	}
	
	/**
	 * A null array is left out of the marshalled output.
	 */
	@XmlElement(name = "compatibleSpecificationVersions", required = false)
	public String[] getCompatibleSpecificationVersions() {
		return compatibleSpecificationVersions;
	}
	public void setCompatibleSpecificationVersions(
			String[] compatibleSpecificationsVersions) {
		this.compatibleSpecificationVersions = compatibleSpecificationsVersions;
	}
	
	@XmlElement(name = "compatibleImplementationVersions", required = false)
	public String[] getCompatibleImplementationVersions() {
		return compatibleImplementationVersions;
	}
	public void setCompatibleImplementationVersions(
			String[] compatibleImplementationVersions) {
		this.compatibleImplementationVersions = compatibleImplementationVersions;
	}
}
