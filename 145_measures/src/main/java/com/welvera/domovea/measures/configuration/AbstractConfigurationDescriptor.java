/*
 * Holds the settings that measure and aggregator descriptors share: an id, a storage set id, a
 * maximum capacity, a validity value and two flags. Each field has a matching name constant, and
 * each accessor carries a @Getter or @Setter annotation holding that constant. The accessor is
 * therefore tied to a property name rather than to its method name. Subclasses pass the six shared
 * values up through the single constructor and reuse the constants in their own @Constructor name
 * lists.
 */
package com.welvera.domovea.measures.configuration;

import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Setter;

public abstract class AbstractConfigurationDescriptor
{

    private Long id;
    public final static String PROPERTY_ID = "id";
    private Integer storageSetId;
    protected final static String PROPERTY_STORAGE_ID = "storageSetId";

    private Integer maxCapacity;
    protected final static String PROPERTY_MAX_CAPACITY = "maxCapacity";

    private Long validity;
    protected final static String PROPERTY_VALIDITY = "validity";

    private boolean sendingEvents = false;
    protected final static String PROPERTY_SENDING_EVENTS= "sendingEvents";

    private boolean cacheEnabled = false;
    protected final static String PROPERTY_CACHE_ENABLED= "cacheEnabled";

    /**
     * The boxed values may be null and are stored as given. The two flags are primitives, so they
     * always hold a value, and this constructor overwrites their false initializers.
     */
    public AbstractConfigurationDescriptor(Long id, Integer storageSetId, Integer maxCapacity, Long validity,
            boolean sendingEvents, boolean cacheEnabled)
    {
        super();
        this.id = id;
        this.storageSetId = storageSetId;
        this.maxCapacity = maxCapacity;
        this.validity = validity;
        this.sendingEvents = sendingEvents;
        this.cacheEnabled = cacheEnabled;
    }


    /**
     * Each accessor below is tagged with its field's name constant. getIsSendingEvents and
     * getIsCacheEnabled are bound to sendingEvents and cacheEnabled by their annotations, not by
     * their method names, so renaming a constant's value changes the property name for every
     * subclass too.
     */
    @Getter(PROPERTY_ID)
    public Long getId()
    {
        return id;
    }


    @Setter(PROPERTY_ID)
    public void setId(Long id)
    {
        this.id = id;
    }


    /**
     * @return the storageSetId
     */
    @Getter(PROPERTY_STORAGE_ID)
    public Integer getStorageSetId()
    {
        return storageSetId;
    }

    /**
     * @param storageSetId
     *            the storageSetId to set
     */
    @Setter(PROPERTY_STORAGE_ID)
    public void setStorageSetId(Integer storageSetId)
    {
        this.storageSetId = storageSetId;
    }

    /**
     * @return the validity
     */
    @Getter(PROPERTY_VALIDITY)
    public Long getValidity()
    {
        return validity;
    }

    /**
     * @param validity
     *            the validity to set
     */
    @Setter(PROPERTY_VALIDITY)
    public void setValidity(Long validity)
    {
        this.validity = validity;
    }

    /**
     * @return the maxCapacity
     */
    @Getter(PROPERTY_MAX_CAPACITY)
    public Integer getMaxCapacity()
    {
        return maxCapacity;
    }

    /**
     * @param maxCapacity
     *            the maxCapacity to set
     */
    @Setter(PROPERTY_MAX_CAPACITY)
    public void setMaxCapacity(Integer maxCapacity)
    {
        this.maxCapacity = maxCapacity;
    }

    /**
     * @return the sendingEvents
     */
    @Getter(PROPERTY_SENDING_EVENTS)
    public boolean getIsSendingEvents()
    {
        return sendingEvents;
    }

    /**
     * @param sendingEvents
     *            the sendingEvents to set
     */
    @Setter(PROPERTY_SENDING_EVENTS)
    public void setIsSendingEvents(boolean sendingEvents)
    {
        this.sendingEvents = sendingEvents;
    }

    /**
     * @return the cacheEnabled
     */
    @Getter(PROPERTY_CACHE_ENABLED)
    public boolean getIsCacheEnabled()
    {
        return cacheEnabled;
    }

    /**
     * @param cacheEnabled
     *            the cacheEnabled to set
     */
    @Setter(PROPERTY_CACHE_ENABLED)
    public void setIsCacheEnabled(boolean cacheEnabled)
    {
        this.cacheEnabled = cacheEnabled;
    }
}
