/*
 * Immutable project record with name, number, free-text description and a nested
 * CustomerDescriptor, exposed through described getters.
 */
package com.hg.hagerpilot.system.application.objects;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;

public class ProjectDescriptor {
	private final String name;
	private final String projectNumber;
	private final String description;
	private final CustomerDescriptor customer;

	/**
	 * The parameter names in this list line up positionally with the constructor arguments, so the
	 * two must change together.
	 */
	@Constructor({ "name", "projectNumber", "description", "customer" })
	public ProjectDescriptor(String name, String projectNumber, String description, CustomerDescriptor customer) {
		this.name = name;
		this.projectNumber = projectNumber;
		this.description = description;
		this.customer = customer;
	}

	@Description("Project's name.")
	public String getName() {
		return name;
	}

	@Description("Project's number.")
	public String getProjectNumber() {
		return projectNumber;
	}

	@Description("Project's description.")
	public String getDescription() {
		return description;
	}

	@Description("Project's customer.")
	public CustomerDescriptor getCustomer() {
		return customer;
	}
}
