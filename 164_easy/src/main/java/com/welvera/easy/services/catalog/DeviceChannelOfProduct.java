/*
 * JAXB-bound description of one channel of a product in the catalog XML namespace. Two byte-array
 * fields are carried in XML as hexadecimal text through HexBinaryAdapter, and the rest map to
 * plain elements in propOrder order. Functions are wrapped in a nested element whose children form
 * a list of FunctionOfChannel, so reaching them takes two steps, getFunctions() then
 * getFunction().
 */
package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceChannelOfProduct", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {
    "objectIndex",
    "name",
    "nbDatapoint",
    "containerSize",
    "propertyId",
    "index",
    "functions"
})
public class DeviceChannelOfProduct {
    // HexBinaryAdapter converts between byte[] and hex text, and type = String.class tells JAXB
    // the XML side is a string; for example, the bytes 0x01, 0xAF marshal as "01AF".
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] objectIndex;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected String name;
    // Boxed, so an absent element stays null, unlike containerSize and index, which fall back to
    // 0.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected Integer nbDatapoint;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected int containerSize;
    // Uses the same hex conversion as objectIndex, but the element is marked required in the
    // schema.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true, type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] propertyId;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected int index;
    // Stays null when the wrapper element is absent, so callers must check getFunctions() before
    // calling getFunction() on it.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected DeviceChannelOfProduct.Functions functions;

    // Returns the stored array itself, so changes made by the caller alter this object; the same
    // applies to getPropertyId.
    public byte[] getObjectIndex() {
        return objectIndex;
    }

    public void setObjectIndex(byte[] value) {
        this.objectIndex = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Integer getNbDatapoint() {
        return nbDatapoint;
    }

    public void setNbDatapoint(Integer value) {
        this.nbDatapoint = value;
    }

    public int getContainerSize() {
        return containerSize;
    }

    public void setContainerSize(int value) {
        this.containerSize = value;
    }

    public byte[] getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(byte[] value) {
        this.propertyId = value;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int value) {
        this.index = value;
    }

    public DeviceChannelOfProduct.Functions getFunctions() {
        return functions;
    }

    public void setFunctions(DeviceChannelOfProduct.Functions value) {
        this.functions = value;
    }

    // Anonymous nested type for the functions wrapper; each child element named function becomes
    // one list entry.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"function"})
    public static class Functions {
        @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
        protected List<FunctionOfChannel> function;

        // Lazily creates the list so it is never null; the returned list is live, and entries are
        // added through it rather than through a setter.
        public List<FunctionOfChannel> getFunction() {
            if (function == null) {
                function = new ArrayList<FunctionOfChannel>();
            }
            return this.function;
        }

    }

}
