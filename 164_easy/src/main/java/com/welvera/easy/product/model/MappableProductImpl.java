/*
 * Holds the persistent state of one product and converts it to and from a flat attribute map.
 * toMap writes each non-null field under a fixed key, almost all as strings, and keeps the DD2
 * channel info as the raw value from getRawChannelInfo. fromMap reads the same keys back in three
 * steps: it validates the whole map, applies the technical fields (profile, media, serial number,
 * address, version, catalog and RF data), then applies the editable labels. A failure partway
 * through fromMap leaves the fields set before it already overwritten. equals compares only the
 * random long id given at construction, while hashCode is computed from ten descriptive fields.
 */
package com.welvera.easy.product.model;

import com.google.common.base.Strings;
import com.welvera.easy.address.model.DD2;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.model.RelearningState;
import com.welvera.txa100.requestresponse.common.entity.ProductState;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.services.topology.TopologyConstants;
import com.hg.osgi.fwk.utils.validation.EnumUtils;
import com.hg.osgi.fwk.utils.validation.ValidationException;
import com.zalnoren.mbs.services.knx.KnxUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This class represents a product and executes basic operations on it. It can be extended to include
 * TP or FEC properties.
 *   
 */
public class MappableProductImpl implements MappableProduct {

    /** serialVersionUID */
    private static final long serialVersionUID = 6518888107453793760L;
    
    /** Logger */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /** Message */
    private static final String PROPERTY_IN_THE_MAP_NOT_VALID = "AbstractProduct fromMap : A property in the map is not valid.";

    /** profile */
    protected ProductProfile profile;

    /** media */
    protected MediaType media;

    /** id */
    protected long id;

    /** serialNumber */
    protected SerialNumber serialNumber;

    /** individualAddress */
    protected IndividualAddress individualAddress;

    /** DD2 */
    protected DD2 dd2;

    /** createDate */
    protected DateTime createDate;

    /** index */
    protected Integer index;

    /** version */
    protected Integer version;

    /** state */
    protected ProductState state;

    /** name */
    protected String name;

    /** usage */
    protected String usage;

    /** landmark */
    protected String landmark;

    /** location */
    protected String location;

    /** needsAMSync */
    protected boolean needsAMSync;

    /** isNew */
    protected boolean isNew;

    /** configurationObjectIndex */
    private Integer configurationObjectIndex = 5;

    /** productCatalogReference */
    protected String productCatalogReference;

    /** eModeObjectIndex */
    protected Integer eModeObjectIndex;

    /** isRepeatable */
    protected boolean isRepeatable;

    /** isRepeater */
    protected boolean isRepeater;

     /** canBeReplaced */
     private boolean canBeReplaced = true;

    /** canDuplicate */
    private boolean canDuplicate = true;

    /** isRfMixte */
    private boolean isRfMixte;
    
    /** isRfUnidir */
    private boolean isRfUnidir;

    /** relearningState */
    private RelearningState relearningState = RelearningState.OK;

    /** occupationLinkMax */
    private int occupationLinkMax;

    /** needRestartAfterDwld */
    protected boolean needRestartAfterDwld;

    /**
     * simple constructor
     */
    public MappableProductImpl() {
        super();

        // Each new instance gets a random id taken from the upper 64 bits of a random UUID, and
        // the current time as its creation date. Two products built this way compare unequal
        // unless setId later gives them the same id.
        this.id = UUID.randomUUID().getMostSignificantBits();
        this.createDate = new DateTime();
        this.state = ProductState.OK;
        this.needsAMSync = false;
        this.isNew = false;
        this.isRfMixte = false;
        this.isRfUnidir = false;
        this.needRestartAfterDwld = false;
    }

    /**
     * @param serialNumber
     * @param media
     */
    public MappableProductImpl(SerialNumber serialNumber, MediaType media) {
        // Runs the no-argument constructor first, so the random id, the creation date and the OK
        // state are kept before serial number and media are filled in.
        this();
        this.serialNumber = serialNumber;
        this.media = media;
        this.isRfMixte = false;
        this.isRfUnidir = false;
    }

    /** {@inheritDoc} */
    @Override
    public ProductProfile getProfile() {
        return this.profile;
    }

    /** {@inheritDoc} */
    @Override
    public void setProfile(ProductProfile profile) {
        this.profile = profile;
    }

    /** {@inheritDoc} */
    @Override
    public MediaType getMedia() {
        return this.media;
    }

    /** {@inheritDoc} */
    @Override
    public void setMedia(MediaType media) {
        this.media = media;
    }

    /** {@inheritDoc} */
    @Override
    public long getId() {
        return this.id;
    }

    /** {@inheritDoc} */
    @Override
    public void setId(long id) {
        this.id = id;
    }

    /** {@inheritDoc} */
    @Override
    public SerialNumber getSerialNumber() {
        return this.serialNumber;
    }

    /** {@inheritDoc} */
    @Override
    public void setSerialNumber(SerialNumber serialNumber) {
        this.serialNumber = serialNumber;
    }

    /** {@inheritDoc} */
    @Override
    public IndividualAddress getIndividualAddress() {
        return this.individualAddress;
    }

    /** {@inheritDoc} */
    @Override
    public void setIndividualAddress(IndividualAddress individualAddress) {
        this.individualAddress = individualAddress;
    }

    /** {@inheritDoc} */
    @Override
    public DD2 getDD2() {
        return this.dd2;
    }

    /** {@inheritDoc} */
    @Override
    public void setDD2(DD2 dd2) {
        this.dd2 = dd2;
    }

    /** {@inheritDoc} */
    @Override
    public DateTime getCreateDate() {
        return this.createDate;
    }

    /** {@inheritDoc} */
    @Override
    public void setCreateDate(DateTime createDate) {
        this.createDate = createDate;
    }

    /** {@inheritDoc} */
    @Override
    public Integer getIndex() {
        return this.index;
    }

    /** {@inheritDoc} */
    @Override
    public void setIndex(Integer index) {
        this.index = index;
    }

    /** {@inheritDoc} */
    @Override
    public Integer getVersion() {
        return this.version;
    }

    /** {@inheritDoc} */
    @Override
    public void setVersion(Integer version) {
        this.version = version;
    }

    /** {@inheritDoc} */
    @Override
    public ProductState getState() {
        return this.state;
    }

    /** {@inheritDoc} */
    @Override
    public void setState(ProductState state) {
        this.state = state;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return this.name;
    }

    /** {@inheritDoc} */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    /** {@inheritDoc} */
    @Override
    public String getUsage() {
        return this.usage;
    }

    /** {@inheritDoc} */
    @Override
    public void setUsage(String usage) {
        this.usage = usage;
    }

    /** {@inheritDoc} */
    @Override
    public String getLandmark() {
        return this.landmark;
    }

    /** {@inheritDoc} */
    @Override
    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    /** {@inheritDoc} */
    @Override
    public String getLocation() {
        return this.location;
    }

    /** {@inheritDoc} */
    @Override
    public void setLocation(String location) {
        this.location = location;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isNeedsAMSync() {
        return this.needsAMSync;
    }

    /** {@inheritDoc} */
    @Override
    public void setNeedsAMSync(boolean needsAMSync) {
        this.needsAMSync = needsAMSync;
    }

    /** {@inheritDoc} */
    @Override
    public String getProductCatalogReference() {
        return this.productCatalogReference;
    }

    /** {@inheritDoc} */
    @Override
    public void setProductCatalogReference(String productCatalogReference) {
        this.productCatalogReference = productCatalogReference;
    }

    /**
     * Get the persistable table
     * 
     * @return the persistable table
     */
    public final String getConfigurable() {
        // A fixed table name; because the method is final, subclasses cannot store into a
        // different table.
        return "Products";
    }

    /**
     * @return the name of this products
     */
    public String getNodeName() {
        // The node name is the id in decimal, so it can be negative; for example, id -42 yields
        // "-42".
        return String.valueOf(this.id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Only these ten fields take part, so id, state, dates and flags never change the hash;
        // changing, say, the name or the index does.
        return Objects.hash(
                this.name,
                this.usage,
                this.landmark,
                this.location,
                this.media, 
                this.profile, 
                this.serialNumber,
                this.individualAddress,
                this.dd2,
                this.index);
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, Object> toMap() {
        // A HashMap, so key order is not kept, and a field that is null simply has no key.
        Map<String, Object> attributesMap = new HashMap<>();

        addToMapAsString(attributesMap, serialNumber, "SerialNumber");
        addToMapAsString(attributesMap, media, "MediaType");
        addToMapAsString(attributesMap, profile, "ProductProfile");

        // DD2 adds two entries only when it is set: its catalog reference as a string, and its
        // channel info stored as returned, not converted. fromMapCatalogProperties reads that key
        // back with a byte[] cast.
        if (dd2 != null) {
            addToMapAsString(attributesMap, dd2.getProductCatalogReference(), "ProductDD2CatalogReference");
            attributesMap.put("productDD2ChannelInfo", dd2.getRawChannelInfo());
        }
        addToMapAsString(attributesMap, productCatalogReference, "ProductCatalogReference");
        addToMapAsString(attributesMap, individualAddress, "IndividualAddress");
        addToMapAsString(attributesMap, name, "product.name");
        addToMapAsString(attributesMap, usage, "product.usage");
        addToMapAsString(attributesMap, landmark, "product.landmark");
        addToMapAsString(attributesMap, location, "product.location");
        addToMapAsString(attributesMap, state, "ProductState");
        addToMapAsString(attributesMap, createDate, "createDate");
        addToMapAsString(attributesMap, index, "product.index");
        // Primitive flags and counts are boxed, so they are never null and are always written; for
        // example, needsAMSync false becomes "false".
        addToMapAsString(attributesMap, needsAMSync, "needsAMSync");
        addToMapAsString(attributesMap, version, "product.version");
        addToMapAsString(attributesMap, isNew, "product.isNew");
        addToMapAsString(attributesMap, configurationObjectIndex, "configurationObjectIndex");
        addToMapAsString(attributesMap, eModeObjectIndex, "eModeObjectIndex");
        addToMapAsString(attributesMap, isRepeatable, "product.repeatable");
        addToMapAsString(attributesMap, isRepeater, "product.repeater");
        addToMapAsString(attributesMap, canBeReplaced, "canBeReplaced");
        addToMapAsString(attributesMap, canDuplicate, "canDuplicate");
        addToMapAsString(attributesMap, isRfMixte, "product.isRfMixte");
         addToMapAsString(attributesMap, isRfUnidir, "product.isRfUnidir");
        addToMapAsString(attributesMap, relearningState, "relearningState");
        addToMapAsString(attributesMap, occupationLinkMax, "product.occupationMax");
        addToMapAsString(attributesMap, needRestartAfterDwld, "product.restartAfterDl");
        return attributesMap;
    }
    
    /**
     * Add a non-null value to the Map as a String
     * 
     * @param attributesMap
     * @param value
     * @param key
     */
    private void addToMapAsString(Map<String, Object> attributesMap, Object value, String key) {
        // A null is skipped rather than stored. A String goes in unchanged and any other value
        // goes through toString; for example, Integer 3 becomes "3".
        if (value != null) {
            if (value instanceof String) {
                attributesMap.put(key, value);
            } else {
                attributesMap.put(key, value.toString());
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void fromMap(Map<String, Object> properties) throws PersistenceException {
        // Validation runs before any field is touched, so a rejected map, including a null map,
        // leaves this object unchanged.
        if (!isValidProperties(properties)) {
            throw new PersistenceException(PROPERTY_IN_THE_MAP_NOT_VALID);
        }

        // Only ValidationException is wrapped here. The PersistenceException from
        // tryParseIndividualAddress passes through as is, and so do runtime exceptions such as
        // NumberFormatException from number parsing.
        try {
            fromMapTechnicalParams(properties);
        } catch (ValidationException e) {
            throw new PersistenceException(PROPERTY_IN_THE_MAP_NOT_VALID, e);
        }

        // Editable labels are applied last, only once every technical field has been parsed
        // without an exception.
        fromMapModifiableParams(properties);
    }
    
    /**
     * @param properties check all enum that are not valid automaticly in EnumUtils.isInEnum
     */
    private boolean isValidProperties(Map<String, Object> properties) {
        // The checks accumulate with &=, so all of them run and any single failure makes the
        // result false. The one exception is a catalog reference of the wrong length, which
        // returns false at once.
        boolean valid = true;
        if (properties == null) {
            return false;
        }
        // Both enum values are read through a String cast, so a value that is not a String throws
        // ClassCastException instead of making the map invalid.
        valid &= EnumUtils.isInEnum(ProductProfile.class, (String) properties.get("ProductProfile"));
        valid &= EnumUtils.isInEnum(MediaType.class, (String) properties.get("MediaType"));

        String serialNumberFromMap = (String)properties.get("SerialNumber");
        // The serial number is mandatory and must be exactly 12 characters; for example, an
        // 11-character value makes the map invalid.
        valid &= serialNumberFromMap != null && serialNumberFromMap.length() == 12;
        
        String reference = (String)properties.get("ProductDD2CatalogReference");
        // The DD2 catalog reference is optional, but when it is present it must be exactly 10
        // characters long.
        if(reference != null && reference.length() != 10){
            return false;
        }
        
        Object addrObj = properties.get("IndividualAddress");
        // A present address is parsed only to check it; the result is discarded, and any parse
        // failure marks the map invalid. An absent address passes this check but is rejected later
        // by tryParseIndividualAddress.
        if(addrObj != null) {
            try {
                KnxUtil.toAddress((String)addrObj, 3, '.', false);
            } catch (IndexOutOfBoundsException | IllegalArgumentException ex) {
                valid &= false;
            } 
        }
        
        return valid;
    }
    /**
     * @param properties
     * @throws PersistenceException 
     */
    private void fromMapTechnicalParams(Map<String, Object> properties) throws PersistenceException {
        ProductProfile productProfile ;
        // The profile is parsed first and kept in a local variable, because
        // fromMapCatalogProperties needs it to choose the DD2 flag byte.
        productProfile = ProductProfile.valueOf((String) properties.get("ProductProfile"));
        setProfile(productProfile);
        setMedia(MediaType.valueOf((String) properties.get("MediaType")));
        setSerialNumber(new SerialNumber((String) properties.get("SerialNumber")));
        // The address is mandatory at this stage; a null or malformed value stops fromMap with
        // PersistenceException. By then profile, media and serial number are already set.
        setIndividualAddress(tryParseIndividualAddress((String) properties.get("IndividualAddress")));
        fromMapLabelProperties(properties);
        // Optional keys are applied only when present, so an absent key keeps the field's current
        // value rather than resetting it.
        if (properties.get("product.version") != null) {
            Integer versionNumber = Integer.valueOf((String) properties.get("product.version"));
            setVersion(versionNumber);
        }
        if (properties.get("product.isNew") != null) {
            this.isNew = Boolean.valueOf((String) properties.get("product.isNew"));
        }
        fromMapCatalogProperties(properties, productProfile);
        fromMapRfProperties(properties);
        String valueOfRelearningState = (String) properties.get("relearningState");
        // Unlike the other optional keys, a missing relearningState resets the field to OK. An
        // unknown name makes valueOf throw IllegalArgumentException, which fromMap does not catch.
        this.relearningState = valueOfRelearningState != null ? RelearningState.valueOf(valueOfRelearningState) : RelearningState.OK;
        if (properties.get("product.occupationMax") != null) {
            // The Integer is unboxed into the int field; text that is not a number throws
            // NumberFormatException.
            this.occupationLinkMax = Integer.valueOf((String) properties.get("product.occupationMax"));
        }
    }

    /**
     * @param properties
     */
    private void fromMapLabelProperties(Map<String, Object> properties) {
        if (properties.get("createDate") != null) {
            // DateTime.parse reads the ISO text that DateTime.toString produces in toMap, so a
            // date written by toMap can be read back.
            setCreateDate(DateTime.parse((String) properties.get("createDate")));
        }

        // ProductState is optional here; when it is absent, the state keeps its current value, OK
        // for a freshly built instance.
        if (properties.get("ProductState") != null) {
            ProductState productState = ProductState.valueOf((String) properties.get("ProductState"));
            setState(productState);
        }
    }

    /**
     * @param properties
     * @param productProfile
     */
    private void fromMapCatalogProperties(Map<String, Object> properties, ProductProfile productProfile) {
        if (properties.get("configurationObjectIndex") != null) {
            setConfigurationObjectIndex(Integer.valueOf((String) properties.get("configurationObjectIndex")));
        }

        // The reference object is built whether or not its key is present, but its bytes are used
        // only when channel info is present.
        ProductCatalogReference dd2ProductCatalogReference = new ProductCatalogReference((String) properties.get("ProductDD2CatalogReference"));

        if (properties.get("productDD2ChannelInfo") != null) {
            byte[] dd2ChannelInfos = (byte[]) properties.get("productDD2ChannelInfo");
            // A fixed 14-byte buffer filled in order with the reference bytes, one profile flag
            // byte, then the channel info. If these together exceed 14 bytes, put throws
            // BufferOverflowException; if they are shorter, the remaining bytes stay zero.
            byte[] bytes = new byte[14];
            ByteBuffer target = ByteBuffer.wrap(bytes);
            target.put(dd2ProductCatalogReference.getBytes());
            // FEC profile flag byte
            target.put(ProductProfile.FEC.equals(productProfile) ? (byte) -128 : (byte) 0);
            target.put(dd2ChannelInfos);
            // DD2 is rebuilt from the assembled bytes; with no channel info in the map, the
            // existing DD2 is left as it is.
            setDD2(new DD2(bytes));
        }
        if (properties.get("ProductCatalogReference") != null) {
            setProductCatalogReference((String) properties.get("ProductCatalogReference"));
        }
        if (properties.get("needsAMSync") != null) {
            // Boolean.valueOf gives true only for "true" in any letter case; any other text, for
            // example "yes", gives false.
            this.needsAMSync = Boolean.valueOf((String) properties.get("needsAMSync"));
        }

        if (properties.get("eModeObjectIndex") != null) {
            seteModeObjectIndex(Integer.valueOf((String) properties.get("eModeObjectIndex")));
        }
        if (properties.get("product.restartAfterDl") != null) {
            // This flag is read here with the catalog data, while toMap writes it under
            // product.restartAfterDl alongside the other flags.
            this.needRestartAfterDwld = Boolean.valueOf((String) properties.get("product.restartAfterDl"));
        }
    }

    /**
     * @param properties
     */
    private void fromMapRfProperties(Map<String, Object> properties) {
        // The RF flags follow the same rule: set from the map when present, left unchanged when
        // absent.
        if (properties.get("product.repeatable") != null) {
            this.isRepeatable = Boolean.valueOf((String) properties.get("product.repeatable"));
        }

        if (properties.get("product.isRfMixte") != null) {
            this.isRfMixte = Boolean.valueOf((String) properties.get("product.isRfMixte"));
        }

        if (properties.get("product.isRfUnidir") != null) {
            this.isRfUnidir = Boolean.valueOf((String) properties.get("product.isRfUnidir"));
        }
    }

    /**
     * Converts the stored address string. A null value, or an IllegalArgumentException or
     * StringIndexOutOfBoundsException from the constructor, becomes PersistenceException; the bad
     * value is logged first.
     */
    private IndividualAddress tryParseIndividualAddress(String value) throws PersistenceException {
        if (value == null) {
            throw new PersistenceException(PROPERTY_IN_THE_MAP_NOT_VALID);
        }
        IndividualAddress indAddress = null;
        try {
            indAddress = new IndividualAddress(value);
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) { 
            logger.error("incorrect value for the individualAddress" + value, e);
            throw new PersistenceException(PROPERTY_IN_THE_MAP_NOT_VALID);
        }
        return indAddress;
    }

    /**
     * @param properties
     */
    private void fromMapModifiableParams(Map<String, Object> properties) {
        if (properties.get("product.name") != null) {
            setName((String) properties.get("product.name"));
        }

        if (properties.get("product.usage") != null) {
            setUsage((String) properties.get("product.usage"));
        }

        if (properties.get("product.landmark") != null) {
            setLandmark((String) properties.get("product.landmark"));
        }
        // The location is always set: an absent or empty value falls back to the topology root id
        // as a string, so fromMap never leaves the location null.
        String productLocation = getProductLocation(properties);

        setLocation(productLocation);

        if (properties.get("product.index") != null) {
            String indexStr = (String) properties.get("product.index");
            // A non-numeric index throws NumberFormatException, which reaches the caller after
            // every technical field has already been applied.
            setIndex(Integer.valueOf(indexStr));
        }
        
        if (properties.get("product.repeater") != null) {
            this.isRepeater = Boolean.valueOf((String) properties.get("product.repeater"));
        }

        // canBeReplaced and canDuplicate start as true, so only an explicit value other than
        // "true" turns them off.
        if (properties.get("canBeReplaced") != null) {
            String canBeReplaced = (String) properties.get("canBeReplaced");
            setCanBeReplaced(Boolean.valueOf(canBeReplaced));
        }

        if (properties.get("canDuplicate") != null) {
            String canDuplicate = (String) properties.get("canDuplicate");
            setCanDuplicate(Boolean.valueOf(canDuplicate));
        }
        
    }

    /**
     * Product location
     * 
     * @param properties
     * @return String Product location
     */
    private String getProductLocation(Map<String, Object> properties) {
        String productLocation = (String) properties.get("product.location");
        // Strings.isNullOrEmpty treats null and "" alike; whitespace-only text such as " " is kept
        // as the location.
        if (Strings.isNullOrEmpty(productLocation)) {
            productLocation = TopologyConstants.ROOT_ID.toString();
        }
        return productLocation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null. Any MappableProduct implementation with the same id counts
        // as equal, whatever its other fields hold.
        if (!(obj instanceof MappableProduct)) {
            return false;
        }
        return this.id == ((MappableProduct) obj).getId();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isNew() {
        return this.isNew;
    }

    /** {@inheritDoc} */
    @Override
    public void setNew(boolean isNew) {
        // isNew is mapped under product.isNew, and the constructor starts it as false.
        this.isNew = isNew;
    }

    /** {@inheritDoc} */
    @Override
    public Integer getConfigurationObjectIndex() {
        // Starts at 5 unless fromMap or the setter replaces it; a null value here drops the key
        // from toMap.
        return this.configurationObjectIndex;
    }

    /** {@inheritDoc} */
    @Override
    public void setConfigurationObjectIndex(Integer configurationObjectIndex) {
        this.configurationObjectIndex = configurationObjectIndex;
    }

    /** {@inheritDoc} */
    @Override
    public Integer geteModeObjectIndex() {
        return this.eModeObjectIndex;
    }

    /** {@inheritDoc} */
    @Override
    public void seteModeObjectIndex(Integer eModeObjectIndex) {
        // A null value means toMap writes no eModeObjectIndex key, and a later fromMap then keeps
        // whatever value is current.
        this.eModeObjectIndex = eModeObjectIndex;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isRepeatable() {
        return this.isRepeatable;
    }

    /** {@inheritDoc} */
    @Override
    public void setRepeatable(boolean isRepeatable) {
        this.isRepeatable = isRepeatable;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isRepeater() {
        return this.isRepeater;
    }

    /** {@inheritDoc} */
    @Override
    public void setRepeater(boolean isRepeater) {
        this.isRepeater = isRepeater;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCanBeReplaced() {
        return this.canBeReplaced;
    }

    /** {@inheritDoc} */
    @Override
    public void setCanBeReplaced(boolean canBeReplaced) {
        this.canBeReplaced = canBeReplaced;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCanDuplicate() {
        return this.canDuplicate;
    }

    /** {@inheritDoc} */
    @Override
    public void setCanDuplicate(boolean canDuplicate) {
        this.canDuplicate = canDuplicate;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isRfMixte() {
        return this.isRfMixte;
    }

    /** {@inheritDoc} */
    @Override
    public void setRfMixte(boolean isRfMixte) {
        this.isRfMixte = isRfMixte;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isRfUnidir() {
        return this.isRfUnidir;
    }

    /** {@inheritDoc} */
    @Override
    public void setRfUnidir(boolean isRfUnidir) {
        this.isRfUnidir = isRfUnidir;
    }

    /** {@inheritDoc} */
    @Override
    public RelearningState getRelearningState() {
        return this.relearningState;
    }

    /** {@inheritDoc} */
    @Override
    public void setRelearningState(RelearningState relearningState) {
        // Accepts null. toMap then omits relearningState, and a later fromMap of that map resets
        // the field to OK.
        this.relearningState = relearningState;
    }

    /** {@inheritDoc} */
    @Override
    public int getOccupationLinkMax() {
        return this.occupationLinkMax;
    }

    /** {@inheritDoc} */
    @Override
    public void setOccupationLinkMax(int occupationLinkMax) {
        // Written by toMap under product.occupationMax and read back only when that key is
        // present; no range is enforced here.
        this.occupationLinkMax = occupationLinkMax;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isNeedRestartAfterDwld() {
        return this.needRestartAfterDwld;
    }
    /** {@inheritDoc} */
    @Override
    public void setNeedRestartAfterDwld(boolean needRestartAfterDwld) {
        // Stored by toMap as product.restartAfterDl and restored in fromMapCatalogProperties; the
        // constructor starts it as false.
        this.needRestartAfterDwld = needRestartAfterDwld;
    }
}
