package com.welvera.knxng.rest.usersettings.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;

/**
 * Settings related to a user for his/her account in the UI
 *
 */
public final class UserSettingsDTO implements Serializable {

	private static final long serialVersionUID = -8716338049791133466L;

	/**
	 * Gson and JAXB both read and write this key, so it must stay in step with any UI client.
	 */
	@SerializedName("hasbrowsedwizard")
    @XmlElement(name="hasbrowsedwizard")
	private boolean hasBrowsedWizard;

	/**
	 * 
	 * @return true if the user has visited the wizard within the UI
	 */
	public boolean isHasBrowsedWizard() {
		return hasBrowsedWizard;
	}

	/**
	 * 
	 * @param hasBrowsedWizard user has visited the wizard within the UI
	 */
	public void setHasBrowsedWizard(boolean hasBrowsedWizard) {
		this.hasBrowsedWizard = hasBrowsedWizard;
	}

    @Override
	public int hashCode() {
		// Equality and hash depend only on this flag, so two DTOs with the same flag compare
		// equal.
		return Objects.hash(hasBrowsedWizard);
	}

    @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// This check also covers null, so the null check above only returns early.
		if (!(obj instanceof UserSettingsDTO))
			return false;
		UserSettingsDTO other = (UserSettingsDTO) obj;
		return Objects.equals(hasBrowsedWizard, other.hasBrowsedWizard);
	}
	
	
}
