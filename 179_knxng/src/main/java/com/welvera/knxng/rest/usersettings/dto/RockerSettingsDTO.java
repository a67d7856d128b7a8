package com.welvera.knxng.rest.usersettings.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

/**
 * Contains the settings for the rockers related to UI
 * 
 *
 */
public class RockerSettingsDTO implements Serializable {
	
	private static final long serialVersionUID = 7469192893938142142L;

    /**
     * The JSON and XML name is all lower case, so renaming the field leaves the wire format
     * unchanged.
     */
    @SerializedName("rockeractivated")
    @XmlElement(name="rockeractivated")
	private boolean rockerActivated = false;
	
	/**
	 * Creates the object
	 */
	public RockerSettingsDTO() {}
	
	/**
	 * Creates the object
	 * @param rockerActivated true to make UI visible
	 */
	public RockerSettingsDTO(boolean rockerActivated) {
		// Only this constructor is used by the GET handler to report the manager's state.
		this.rockerActivated = rockerActivated;
	}
	
	/**
	 * Setter of this attribute
	 * @param value true if the rocker is activated
	 */
	public void setRockerActivated( boolean value ) {
		this.rockerActivated = value;
	}
	
	/**
	 * Getter of this attribute
	 * @return true if the rocker is activated
	 */
	public boolean isRockerActivated() {
		return this.rockerActivated;
	}
}
