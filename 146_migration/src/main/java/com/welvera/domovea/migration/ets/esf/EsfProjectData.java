/*
 * Result of one EsfFileParser run: the header line as the project name, plus the lines that
 * matched. Both the getter and the setter pass the list through ObjectUtils.clone.
 */
package com.welvera.domovea.migration.ets.esf;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

public class EsfProjectData {

	String projectName;
	List<EsfLineData> projectDataLines;

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public List<EsfLineData> getProjectDataLines() {
		return ObjectUtils.clone(projectDataLines);
	}

	public void setProjectDataLines(List<EsfLineData> projectDataLines) {
		this.projectDataLines = ObjectUtils.clone(projectDataLines);
	}

}
