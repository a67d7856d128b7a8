package com.zalnoren.mbs.services.deploymentadmin;

/**
 *
 * Structure, that represents a Delivered Component for a Bundle defined
 *
 */
public class DeliveredComponent {

	/* stores descriptor of the component */
	private final String description;

	/* stores identifier of the component */
	private final String id;

	/* stores location of the component */
	private final String location;

	/**
	 * Constructor stores values in fields
	 *
	 * @param description - descriptor of the component
	 * @param id - identifier of the component
	 * @param location - of the component
	 */
	public DeliveredComponent(String description, String id, String location) {
		// Values are stored as given, null included. All three fields are final, so an instance
		// never changes.
		this.description = description;
		this.id = id;
		this.location = location;
	}

	/**
	 * @return component ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return component description
	 */
	public String getDescriptor() {
		// Returns the description passed to the constructor.
		return description;
	}

	/**
	 * @return component location
	 */
	public String getLocation() {
		return location;
	}

}
