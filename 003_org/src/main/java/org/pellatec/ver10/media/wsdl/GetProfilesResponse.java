/*
 * JAXB-mapped root element holding a sequence of Profile entries. JAXB fills the field directly
 * under field access, and Java code reaches the list only through getProfiles.
 */
package org.pellatec.ver10.media.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.Profile;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = {
    "profiles"
})
@XmlRootElement(name = "GetProfilesResponse", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetProfilesResponse {

    @XmlElement(name = "Profiles", namespace = "http://www.pellatec.org/ver10/media/wsdl")
    protected List<Profile> profiles;

    // Creates an empty list on the first call so the result is never null. With no setter, entries
    // are added to the returned list itself.
    public List<Profile> getProfiles() {
        if (profiles == null) {
            profiles = new ArrayList<Profile>();
        }
        return this.profiles;
    }

}
