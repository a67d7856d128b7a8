package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Attachments.
 */
@XmlRootElement(name = "Attachements")
public class AttachementsV1 {

    /**
     * Constructor.
     */
    public AttachementsV1() {
        // Do not need to instantiate anything
    }

    /* Fields */
    @XmlElementWrapper(name = "CamerasID")
    @XmlElement(name = "CameraID")
    private List<String> cameras;

    /**
     * Tell whether the attachments contain cameras.
     *
     * @return true, if successful
     */
    public boolean hasCameras() {
        // Both a missing wrapper and an empty "CamerasID" wrapper count as having no cameras.
        return (cameras != null && !cameras.isEmpty());
    }
}
