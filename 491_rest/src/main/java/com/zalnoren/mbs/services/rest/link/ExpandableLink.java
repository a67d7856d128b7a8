package com.zalnoren.mbs.services.rest.link;

import com.zalnoren.mbs.services.rest.BasicResource;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a link to any RESTful web resource. In case the client decides to follow the link it makes another
 * request to get the actual representation and the representation will be returned in this object.
 */
@XmlType(name = "xlink")
@XmlRootElement(name = "xlink")
public class ExpandableLink extends BasicResource {

}
