/*
 * JAXB binding for a Project element: Installation children read from an Installations wrapper,
 * plus one ProjectInformation child, alongside what AbstractJAXBIdName binds.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class Project extends AbstractJAXBIdName {

	/**
	 * Installation items are matched only inside the Installations wrapper, so an Installation
	 * placed directly under the project is not collected here.
	 */
	@XmlElementWrapper(name = "Installations")
	@XmlElement(name = "Installation")
	private List<Installation> installations;

	@XmlElement(name = "ProjectInformation")
	private ProjectInformation projectInformation;

	public List<Installation> getInstallations() {
		return ObjectUtils.clone(installations);
	}

	public ProjectInformation getProjectInformation() {
		return projectInformation;
	}
}
