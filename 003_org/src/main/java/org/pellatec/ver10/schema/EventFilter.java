package org.pellatec.ver10.schema;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

import org.oasis_open.docs.wsn.b_2.FilterType;

/**
* <pre>
* &lt;complexType name="EventFilter">
*   &lt;complexContent>
*     &lt;extension base="{http://docs.oasis-open.org/wsn/b-2}FilterType">
*       &lt;anyAttribute/>
*     &lt;/extension>
*   &lt;/complexContent>
* &lt;/complexType>
* </pre>
*/
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EventFilter", namespace = "http://www.pellatec.org/ver10/schema")
public class EventFilter extends FilterType {

    /**
     * This class adds no elements of its own; everything beyond the inherited filter content is
     * carried as extra attributes in this map.
     */
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    /**
     * Gets a map that contains attributes that aren't bound to any typed property on this class.
     * 
     * <p>
     * the map is keyed by the name of the attribute and
     * the value is the string value of the attribute.
     * 
     * the map returned by this method is live, and you can add new attribute
     * by updating the map directly. Because of this design, there's no setter.
     * 
     * 
     * @return
     * always non-null
     */
    public Map<QName, String> getOtherAttributes() {
        // Changes made to the returned map are written out on the next marshal, because the same
        // instance is returned each time.
        return otherAttributes;
    }

}
