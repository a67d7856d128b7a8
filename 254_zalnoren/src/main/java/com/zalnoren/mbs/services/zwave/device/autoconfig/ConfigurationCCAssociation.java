package com.zalnoren.mbs.services.zwave.device.autoconfig;

/**
 * This class indicates the association groups the node to be received associations for or groups the node to be auto configured to send automatically reports to.
 * In groups indicates the groups IDs that the node defines.
 * 
 * Example of group:
 * <br>
 * 	int[] groups = new int[]
 * <br>
 * 	{
 * <br>
 * 		0,
 * <br>
 * 		1,	
 * <br>
 * 	}; 
 * <br>
 * For such given groups the node will receive associations.
 * <p>
 * Setting allGroups to <code>true</code> means that the node's all groups will be auto configured to send automatically reports to the controller. 
 *  
 * <p>
 * Setting allGroups to <code>false </code> and groups to <code>null</code> means that a node won't be auto configured.
 *
 * @see ConfigurationCCWakeUp
 * @see ConfigurationCCConfig
 * @see ZWaveDeviceConfigurator
 * @see ZWaveDeviceConfigurationProvider
 * 
 */
public class ConfigurationCCAssociation extends ZWaveCommandClassConfig {
	
	/**
	 * The IDs of the groups this node defines.
	 * 
	 * @see #ConfigurationCCAssociation(int[])
	 */
	public final int[] groups;
	
	/**
	 * Set whether the node can report the all its groups to the controller
	 * 
	 * @see #ConfigurationCCAssociation(boolean)
	 */
	public final boolean allGroups;

	/**
	 * Constructs ConfigurationCCAssociation object for assigning the node for associations to the groups, that are passed as parameter.
	 * Sets allGroups to <code>false</code>.
	 * 
	 * @param groups the supported groups by this node
	 */
	public ConfigurationCCAssociation(int[] groups) {
		// Groups given this way are always paired with allGroups false, so only the listed group
		// IDs are configured; a null array here yields a config that does nothing.
		this(false, groups);
	}

	/**
	 * Constructs ConfigurationCCAssociation object for auto configuration of the node for sending automatically reports for changing the value from all its groups to the controller.
	 * Sets <b>groups</b> to <code>null</code>.
	 * 
	 * @param allGroups set whether the node will be auto configured to send the changing state to the controller
	 */
	public ConfigurationCCAssociation(boolean allGroups) {
		// Groups is always null here, so allGroups alone decides; passing false yields a config
		// that does nothing.
		this(allGroups, null);
	}
	
	/**
	 * Constructs ConfigurationCCAssociation object for auto configuration of the node. 
	 * 
	 * @param allGroups set whether the node will be auto configured to send the changing state to the controller.
	 * @param groups the supported groups by this node. Can be <code>null</code> if sets allGroups to <code>true</code>.
	 */
	public ConfigurationCCAssociation(boolean allGroups, int[] groups) {
		// 133 is the Association command class id
		super(133);
		// The array is stored as given, not copied, so later changes by the caller show through
		// this final field.
		this.groups = groups;		
		// Both fields may be set together through this constructor; the class does not check that
		// they agree.
		this.allGroups = allGroups;
	}

}
