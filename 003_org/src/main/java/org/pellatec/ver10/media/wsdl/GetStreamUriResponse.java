/*
 * JAXB root element wrapping one MediaUri child, shaped the same as the snapshot response. The
 * getter and setter just hand the stored reference in and out.
 */
package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.MediaUri;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = {
    "mediaUri"
})
@XmlRootElement(name = "GetStreamUriResponse", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetStreamUriResponse {

    // Required in the binding, yet null until set, and nothing here checks the value.
    @XmlElement(name = "MediaUri", namespace = "http://www.pellatec.org/ver10/media/wsdl", required = true)
    protected MediaUri mediaUri;

    public MediaUri getMediaUri() {
        return mediaUri;
    }

    public void setMediaUri(MediaUri value) {
        this.mediaUri = value;
    }

}
