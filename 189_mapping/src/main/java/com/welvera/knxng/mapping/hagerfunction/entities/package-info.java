/**
 * Puts this package's JAXB-bound elements in one XML namespace, with namespace-qualified local
 * element names.
 */
@XmlSchema(namespace = "http://www.vendor.example/knxng/mapping", elementFormDefault = XmlNsForm.QUALIFIED)
package com.welvera.knxng.mapping.hagerfunction.entities;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
