package com.welvera.domovea.devices.objects;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.utils.StringUtils;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;

/**
 * Structure representing an alarm zone
 */
public class AlarmZone implements Cloneable {
	/* PUBLIC PROPERTIES */
	
	// Alarm zone name property name
	public static final String PROPERTY_NAME = "name";
	
	// Active property name
	public static final String PROPERTY_ISACTIVE = "isActive";
	
	// Alarm zone status property name
	public static final String PROPERTY_STATUS = "status";
	
	/* PRIVATE FIELDS */
	
	// Generic alarm name field
	private String name;
	
	// IsActive property status field
	private boolean isActive;
	
	// Alarm zone status field
	@PropertyReset
	private Boolean status;
	
	/**
	 * Complete constructor
	 * 
	 * @param name Alarm zone name
	 * @param isActive Active status
	 * @param status Alarm zone status
	 */
	@Constructor({PROPERTY_NAME, PROPERTY_ISACTIVE, PROPERTY_STATUS})
	public AlarmZone(String name, boolean isActive, Boolean status) {
		// The constructor takes the name as given, without the truncation setName applies, so a
		// name built here can be longer than one set later.
		this.name = name;
		this.isActive = isActive;
		this.status = status;
	}
	
	/**
	 * @return Bean name
	 */
	@Getter(PROPERTY_NAME)
	@Description("Get bean name")
	public final String getName() {
		return this.name;
	}
	
	/**
	 * Modify bean name 
	 * 
	 * @param name User defined new bean name
	 */
	public final void setName(String name) {
		// Names set after construction go through trunkStringProperty, so the stored name may
		// differ from the argument.
		this.name = StringUtils.trunkStringProperty(name);
	}

	/**
	 * @return Active status
	 */
	@Getter(PROPERTY_ISACTIVE)
	@Description("Get active status")
	public final boolean getIsActive() {
		return this.isActive;
	}
	
	/**
	 * Modify active status
	 * 
	 * @param active User defined new active status
	 */
	public final void setIsActive(boolean active) {
		this.isActive = active;
	}
	
	/**
	 * @return Zone alarm status
	 */
	@Getter(PROPERTY_STATUS)
	@Description("Get zone alarm status")
	public Boolean getStatus() {
		return this.status;
	}
	
	/**
	 * Alias for getStatus
	 * 
	 * @return Status alias
	 */
	public Boolean getIsArmed() {
		// Returns exactly what getStatus returns, including null, so the status can be read under
		// either name.
		return getStatus();
	}
	
	/**
	 * Define new status
	 * 
	 * @param pStatus New status
	 */
	public void setStatus(Boolean pStatus) {
		this.status = pStatus;
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
    public String toString() {
    	return "AlarmZone: [" + PROPERTY_NAME + ": " + this.name + "] ["
    			+ PROPERTY_ISACTIVE + ": " + this.isActive + "] ["
    			+ PROPERTY_STATUS + ": " + this.status + "]";
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    public AlarmZone clone() {
    	// Builds a new zone from the same three values; the name is passed back through the
    	// constructor, so no truncation is applied.
    	return new AlarmZone(this.name, this.isActive, this.status);
    }
}
