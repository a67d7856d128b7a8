/*
 * JAXB-mapped M2M root representation that holds five optional discovery links, one per service
 * area. Each getter binds its link to an element name taken from M2MResourceFields, and a null
 * link is left out of the output.
 */
package com.zalnoren.mbs.services.rest.m2m;

import com.zalnoren.mbs.services.rest.BasicResource;
import com.zalnoren.mbs.services.rest.link.DiscoveryLink;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Represents M2M services on the specific gateway.
 * </p>
 */
@XmlRootElement(name = "m2m")
@XmlType(name = "m2m")
public class M2MResource extends BasicResource {

    private DiscoveryLink dm;
    private DiscoveryLink gm;
    private DiscoveryLink am;
    private DiscoveryLink fim;
    private DiscoveryLink re;
    @XmlTransient
    private boolean satisfied;


    /**
     * JAXB needs this no-argument constructor to create the object while unmarshalling.
     */
    public M2MResource() {
    	// no-op
    }

    /**
     * The element name comes from M2MResourceFields, so renaming a constant there changes the wire
     * name of this link.
     */
    @XmlElement(name = M2MResourceFields.DM, required = false)
    public DiscoveryLink getDm() {
        return this.dm;
    }

    public void setDm(DiscoveryLink dm) {
        this.dm = dm;
    }

    @XmlElement(name = M2MResourceFields.GM, required = false)
	public DiscoveryLink getGm() {
		return gm;
	}

	public void setGm(DiscoveryLink gm) {
		this.gm = gm;
	}

	@XmlElement(name = M2MResourceFields.AM, required = false)
	public DiscoveryLink getAm() {
		return am;
	}

	public void setAm(DiscoveryLink am) {
		this.am = am;
	}

	@XmlElement(name = M2MResourceFields.FIM, required = false)
	public DiscoveryLink getFim() {
		return fim;
	}

	public void setFim(DiscoveryLink fim) {
		this.fim = fim;
	}

	@XmlElement(name = M2MResourceFields.RE, required = false)
	public DiscoveryLink getRe() {
		return re;
	}

	public void setRe(DiscoveryLink re) {
		this.re = re;
	}
}
