/*
 * JAXB root element that names one profile by its token string, bound as a single required
 * ProfileToken child.
 */
package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = {
    "profileToken"
})
@XmlRootElement(name = "GetSnapshotUri", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetSnapshotUri {

    // Required in the mapping but not checked here: the setter accepts null or an empty string
    // unchanged, so validity rests on the caller.
    @XmlElement(name = "ProfileToken", namespace = "http://www.pellatec.org/ver10/media/wsdl", required = true)
    protected String profileToken;

    public String getProfileToken() {
        return profileToken;
    }

    public void setProfileToken(String value) {
        this.profileToken = value;
    }

}
