/*
 * Wraps the inherited product state in a concrete product that adds a commercial reference and
 * derives its labels and a parameter map from it. The copy constructor rebuilds a product from any
 * Product through the inherited fields. getShortReadonlyName and getDiplayedName join the
 * commercial reference and index with " - ". equals compares a fixed subset of those fields.
 * getParamsFromProduct flattens the product into "product.*" keys, turning enums into their int
 * codes and nested values into strings.
 */
package com.welvera.easy.product.model;

import com.hg.osgi.fwk.utils.validation.EnumWithIntValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductImpl extends MappableProductImpl implements Product {

    private static final long serialVersionUID = 3333120447048677614L;

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Typed as Object but only ever used in string concatenation, where it yields " - ", e.g.
     * reference "ABC" and index 3 give "ABC - 3".
     */
    private static final Object SEPARATOR = " - ";

    private String commercialReference;

    public ProductImpl() {
    }

    public ProductImpl(SerialNumber serialNumber, MediaType media) {
        super(serialNumber, media);
    }

    /**
     * Serial number and media go through the two-argument constructor, then the other fields are
     * assigned directly; commercial reference, name, usage, landmark and location are not copied
     * here.
     */
    public ProductImpl(Product product) {
        this(product.getSerialNumber(), product.getMedia());
        this.id = product.getId();
        this.individualAddress = product.getIndividualAddress();
        this.dd2 = product.getDD2();
        this.productCatalogReference = product.getProductCatalogReference();
        this.state = product.getState();
        this.index = product.getIndex();
        this.version = product.getVersion();
        this.eModeObjectIndex = product.geteModeObjectIndex();
    }

    @Override
    public String getCommercialReference() {
        return commercialReference;
    }

    @Override
    public void setCommercialReference(String commercialReference) {
        this.commercialReference = commercialReference;
    }

    @Override
    public String getShortReadonlyName() {
        // Plain concatenation, so a null commercial reference shows up as the text "null", e.g.
        // "null - 2".
        return getCommercialReference() + SEPARATOR + getIndex();
    }

    @Override
    public String toString() {
        return "AbstractProduct [name= " + name + ", usage= " + usage + ", landmark= " + landmark + ", location= " + location +
                ", profile=" + profile + ", media=" + media + ", id=" + id + ", serialNumber="
                + serialNumber + ", individualAddress=" + individualAddress + ", version=" + version + "]";
    }

    @Override
    public ProductCatalogReference getDD2ProductCatalogReference() {
        // The catalog reference comes from the dd2 object, not from the productCatalogReference
        // field, and is null when no dd2 is set.
        if (dd2 != null) {
            return dd2.getProductCatalogReference();
        } 
        return null;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ProductImpl)) {
            return false;
        }
        ProductImpl other = (ProductImpl) obj;

        // The non-short-circuit &= evaluates every comparison; id, version, state, commercial
        // reference and catalog reference take no part in equality.
        boolean equals = Objects.equals(media, other.media) && Objects.equals(profile, other.profile);
        equals &= Objects.equals(serialNumber, other.serialNumber);
        equals &= Objects.equals(individualAddress, other.individualAddress);
        equals &= Objects.equals(dd2, other.dd2);
        equals &= Objects.equals(name, other.name);
        equals &= Objects.equals(usage, other.usage);
        equals &= Objects.equals(landmark, other.landmark);
        equals &= Objects.equals(location, other.location);
        equals &= Objects.equals(index, other.index);
        return equals;
    }

    @Override
    public Map<String, Object> getParamsFromProduct(boolean rollback) {
        Map<String, Object> params = new HashMap<>();
        params.put("product.id", getId());
        params.put("product.name", getDiplayedName());
        params.put("product.media", getEnumIntValue(getMedia()));
        params.put("product.profile", getEnumIntValue(getProfile()));
        params.put("product.serialNumber", getSerialNumber() == null ? null : getSerialNumber().toString());
        params.put("product.address", getIndividualAddress() == null ? null : getIndividualAddress().getAddress());
        params.put("product.catalogRef",
            getDD2ProductCatalogReference() == null ? null : getDD2ProductCatalogReference().toString());
        params.put("product.usage", getUsage() == null ? null : getUsage());
        params.put("product.status", getEnumIntValue(getState()));
        if( getDD2() != null ) {
            params.put("product.channelInfo", getDD2().getRawChannelInfo());
        }
        // This key has no "product." prefix, unlike the others in the map.
        params.put("configurationObjectIndex", getConfigurationObjectIndex() == null ? null : getConfigurationObjectIndex().toString());
        if (rollback) {
            params.put("force", true);
        }
        return params;
    }

    @Override
    public String getDiplayedName() {
        // A null or empty name falls back to the same "reference - index" form as the short name,
        // read from the fields rather than the getters.
        if (name == null || name.isEmpty()) {
            return commercialReference + SEPARATOR + index;
        } else {
            return getName();
        }
    }

    /**
     * Null-safe mapping of any EnumWithIntValue to its int code, so absent enums become null map
     * values.
     */
    private Integer getEnumIntValue(EnumWithIntValue enumWithIntValue) {
        return enumWithIntValue == null ? null : enumWithIntValue.getIntValue();
    }
}
