/*
 * Holds the list of UserFunction entries that JAXB reads from and writes to the userfunction
 * elements of the catalog namespace.
 */
package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserFunctions", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {
    "userfunction"
})
public class UserFunctions {

    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected List<UserFunction> userfunction;

    // Creates the list on first call, so it never returns null; there is no setter, so callers add
    // or remove entries through this live list.
    public List<UserFunction> getUserfunction() {
        if (userfunction == null) {
            userfunction = new ArrayList<UserFunction>();
        }
        return this.userfunction;
    }
}
