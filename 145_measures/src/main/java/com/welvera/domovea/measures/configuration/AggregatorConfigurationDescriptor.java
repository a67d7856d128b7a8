/*
 * Describes an aggregator's configuration as a flat object: the shared descriptor settings plus a
 * target, an update mode, a kind, an in-memory flag and a map from period kind to storage id. It
 * can be built from an Aggregator, copying its configuration values and listing each of its period
 * aggregates. It can also be built from raw values, where the @Constructor form also accepts the
 * periods map. hasPeriod and getStorageSetIdByPeriod answer lookups from that map.
 */
package com.welvera.domovea.measures.configuration;

import com.hg.osgi.fwk.database.aggregate.Aggregator;
import com.hg.osgi.fwk.database.aggregate.PeriodAggregate;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Setter;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is a simple object to put in param and in return of agregator calls instead of explicit parameters
 *
 */
public class AggregatorConfigurationDescriptor extends AbstractConfigurationDescriptor
{
    private String target;
    private static final String PROPERTY_TARGET = "target";

    private String updateMode;
    private static final String PROPERTY_UPDATE_MODE = "updateMode";

    private String kind;
    private static final String PROPERTY_KIND = "kind";

    private boolean inMemory;
    private static final String PROPERTY_IN_MEMORY = "inMemory";

    private Map<String,Integer>periods = new HashMap<>();
    private static final String PROPERTY_PERIODS = "periods";

    /**
     * @param measureStorageSetId
     * @param target
     * @param updateMode
     * @param kind
     * @param inMemory
     * @param sendingEvents
     * @param cacheEnabled
     * @param maximumSize
     * @param dueTimeAsLong
     */

    public AggregatorConfigurationDescriptor(Long id, Integer measureStorageSetId, String target, String updateMode,
            String kind, boolean inMemory, boolean sendingEvents, boolean cacheEnabled, Integer maximumSize, Long dueTimeAsLong)
    {
        // maximumSize is passed up as the shared maxCapacity and dueTimeAsLong as validity,
        // matching the MAX_CAPACITY and VALIDITY slots of the @Constructor list below.
        super(id,measureStorageSetId,maximumSize,dueTimeAsLong,sendingEvents, cacheEnabled);

        this.target =target;
        this.updateMode =updateMode;
        this.kind =kind;
        this.inMemory = inMemory;


    }

    /**
     * @param measureStorageSetId
     * @param target
     * @param updateMode
     * @param kind
     * @param inMemory
     * @param sendingEvents
     * @param cacheEnabled
     * @param maximumSize
     * @param dueTimeAsLong
     */
    @Constructor({PROPERTY_ID,PROPERTY_STORAGE_ID,PROPERTY_TARGET,PROPERTY_UPDATE_MODE,PROPERTY_KIND,PROPERTY_IN_MEMORY,PROPERTY_SENDING_EVENTS,PROPERTY_CACHE_ENABLED,PROPERTY_MAX_CAPACITY,PROPERTY_VALIDITY,PROPERTY_PERIODS})
    public AggregatorConfigurationDescriptor(Long id, Integer measureStorageSetId, String target, String updateMode,
            String kind, boolean inMemory, boolean sendingEvents, boolean cacheEnabled, Integer maximumSize, Long dueTimeAsLong, Map<String,Integer>periods)
    {
        // Each name in the annotation matches the parameter in the same position, with periods
        // last. A non-null map is kept as the same instance, so later changes by the caller show
        // through getPeriods and the lookups.
        this(id,measureStorageSetId,target,updateMode,kind,inMemory,sendingEvents,cacheEnabled,maximumSize,dueTimeAsLong);
        if(periods != null)
            this.periods = periods;
    }

    public AggregatorConfigurationDescriptor(Aggregator aggr)
    {
        // A null aggr or a null configuration throws NullPointerException while these arguments
        // are evaluated, before any field is set.
        this(aggr.getConfiguration().getId(),
                aggr.getConfiguration().getMeasureStorageSetId(),
                aggr.getConfiguration().getTarget(),
                aggr.getConfiguration().getUpdateMode(),
                aggr.getConfiguration().getKind(),
                aggr.getConfiguration().isInMemory(),
                aggr.getConfiguration().isSendingEvents(),
                aggr.getConfiguration().isCached(),
                aggr.getConfiguration().getMaximumSize(),
                aggr.getConfiguration().getDueTimeAsLong());
        if (aggr.getPeriodAggregates() != null)
        {
            for (PeriodAggregate p: aggr.getPeriodAggregates())
            {
                // Each period aggregate maps its kind to its storage id; if two share a kind, the
                // later one in iteration order replaces the earlier. A null list leaves the map
                // empty.
                this.periods.put(p.getKind(), p.getStorageId());
            }
        }
    }

    /**
     * @return the kind
     */
    @Getter(PROPERTY_KIND)
    public String getKind()
    {
        return kind;
    }

    /**
     * @param kind the kind to set
     */
    @Setter(PROPERTY_KIND)
    public void setKind(String kind)
    {
        this.kind = kind;
    }

    /**
     * @return the inMemory
     */
    @Getter(PROPERTY_IN_MEMORY)
    public boolean getIsInMemory()
    {
        return inMemory;
    }

    /**
     * @param inMemory the inMemory to set
     */
    @Setter(PROPERTY_IN_MEMORY)
    public void setInMemory(boolean inMemory)
    {
        this.inMemory = inMemory;
    }

    /**
     * @return the target
     */
    @Getter(PROPERTY_TARGET)
    public String getTarget()
    {
        return target;
    }

    /**
     * @param target
     *            the target to set
     */
    @Setter(PROPERTY_TARGET)
    public void setTarget(String target)
    {
        this.target = target;
    }

    /**
     * @return the updateMode
     */
    @Getter(PROPERTY_UPDATE_MODE)
    public String getUpdateMode()
    {
        return updateMode;
    }

    /**
     * @param updateMode
     *            the updateMode to set
     */
    @Setter(PROPERTY_UPDATE_MODE)
    public void setUpdateMode(String updateMode)
    {
        this.updateMode = updateMode;
    }

    /**
     * @return the periods
     */
    @Getter(PROPERTY_PERIODS)
    public Map<String,Integer> getPeriods()
    {
        // Returns the live map, not a copy, so changes made through it alter what hasPeriod and
        // getStorageSetIdByPeriod report.
        return periods;
    }

    public boolean hasPeriod(String period)
    {
        // True for any kind present as a key, even one stored with a null storage id.
        return periods.containsKey(period);
    }

    public Integer getStorageSetIdByPeriod(String period)
    {
        // Returns null both for an unknown kind and for a kind stored with a null id; hasPeriod
        // tells the two apart.
        return this.periods.get(period);
    }
}
