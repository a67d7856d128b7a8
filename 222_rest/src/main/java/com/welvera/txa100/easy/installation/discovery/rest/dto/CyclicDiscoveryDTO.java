/*
 * Carries cyclic discovery settings (last start date, enabled flag, period) between the REST layer
 * and the model. Each field is serialized under the same lowercase name, for JSON through Gson and
 * for XML through JAXB.
 */
package com.welvera.txa100.easy.installation.discovery.rest.dto;

import com.google.gson.annotations.SerializedName;
import com.welvera.easy.installation.model.CyclicDiscoveryConfiguration;
import com.hg.osgi.fwk.utils.rest.HasLinkedMappableEntity;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

public final class CyclicDiscoveryDTO implements Serializable, HasLinkedMappableEntity {

    private static final long serialVersionUID = 1214848283697517810L;

    @SerializedName("laststartdate")
    @XmlElement(name = "laststartdate")
    private String          lastStartDate;

    @SerializedName("enabled")
    @XmlElement(name = "enabled")
    private Boolean         enabled;

    @SerializedName("period")
    @XmlElement(name = "period")
    private Long            period;

    public CyclicDiscoveryDTO() {
        super();
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    /**
     * Returns the boxed flag as stored, so it is null until setEnabled or deserialization supplies
     * a value.
     */
    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

	public String getLastStartDate() {
		return lastStartDate;
	}

	public void setLastStartDate(String lastStartDate) {
		this.lastStartDate = lastStartDate;
	}

    /**
     * Names CyclicDiscoveryConfiguration as the model class linked to this DTO through
     * HasLinkedMappableEntity.
     */
    @Override
	public Class<?> getMappableEntityClass() {
		return CyclicDiscoveryConfiguration.class;
	}
}
