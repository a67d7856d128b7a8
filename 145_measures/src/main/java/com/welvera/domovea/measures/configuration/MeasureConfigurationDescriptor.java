/*
 * Converts a measure's configuration between MeasureConfiguration and a flat descriptor. One
 * constructor reads a MeasureConfiguration, the @Constructor one takes every value by name, and
 * toMeasureConfiguration builds a MeasureConfiguration back. Sampling is held flattened as one
 * item count, one delay and an array of strategy names, instead of a list of sampling
 * configurations. The strategies array is cloned on the way in through the named constructor and
 * the setter, and on the way out through the getter, so callers never hold the internal array.
 */
package com.welvera.domovea.measures.configuration;

import com.hg.osgi.fwk.database.measure.MeasureConfiguration;
import com.hg.osgi.fwk.database.sampling.SamplingConfiguration;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Measure configuration
 * 
 *
 */
public class MeasureConfigurationDescriptor extends AbstractConfigurationDescriptor
{
    /**
     * Sampling period
     */
    private Integer samplingPeriod;
    private static final String PROPERTY_SAMPLING_PERIOD = "samplingPeriod";

    /**
     * The status of the measure.
     */
    private String status;
    private static final String PROPERTY_STATUS = "status";

    /**
     * Target of the measure
     */
    private String target;
    private static final String PROPERTY_TARGET = "target";

    /**
     * Measure data type
     */
    private String measureDataType;
    private static final String PROPERTY_MEASURE_DATA_TYPE = "measureDataType";

    /**
     * The measure is periodic or not
     */
    private boolean periodic;
    private static final String PROPERTY_PERIODIC = "periodic";

    /**
     * The sampling combination
     */
    private String samplingCombination;
    private static final String PROPERTY_SAMPLING_COMBINAISON = "samplingCombination";

    /**
     * Sampling configuration
     */
    private Integer numberOfItems;
    private static final String PROPERTY_NUMBER_OF_ITEMS = "numberOfItems";
    private Integer delayBetweenTwoSamples;
    private static final String PROPERTY_DELAY_BETWEEN_TWO_SAMPLES = "delayBetweenTwoSamples";
    /**
     * Stays null when built from a MeasureConfiguration without sampling entries. The named
     * constructor and the setter store an empty array instead of null.
     */
    private String[] samplingStrategies;
    private static final String PROPERTY_SAMPLING_STRATEGIES = "samplingStrategies";

    /**
     * The storage behavior of the measure
     */
    private String storageBehavior;
    private static final String PROPERTY_STORAGE_BEHAVIOR = "storageBehavior";

    /**
     * The measure id becomes the descriptor id, and the validity period, read as a long, becomes
     * validity.
     */
    public MeasureConfigurationDescriptor(MeasureConfiguration conf)
    {
        super(conf.getMeasureId(), conf.getStorageSetId(), conf.getMaxCapacity(), conf.getValidityPeriodAsLong(),
                conf.isSendingEvents(), conf.isCacheEnabled());
        // The measure-only values are copied as returned, nulls included.
        this.samplingPeriod = conf.getSamplingPeriod();
        this.status = conf.getStatus();
        this.target = conf.getTarget();
        this.periodic = conf.isPeriodic();
        this.samplingCombination = conf.getSamplingCombination();
        this.storageBehavior = conf.getStorageBehavior();
        this.measureDataType = conf.getMeasureDataType();
        // With a null or empty sampling list, numberOfItems, delayBetweenTwoSamples and
        // samplingStrategies all stay null.
        if (conf.getSamplingConfiguration() != null && !conf.getSamplingConfiguration().isEmpty())
        {
            List<String> strategies = new ArrayList<>();
            // Only the first entry supplies the item count and the delay; the others contribute
            // just their strategy. For entries (10, 5, a) and (20, 6, b), the result is 10, 5 and
            // [a, b], so 20 and 6 are dropped.
            this.numberOfItems = conf.getSamplingConfiguration().get(0).getNumberOfItems();
            this.delayBetweenTwoSamples = conf.getSamplingConfiguration().get(0).getDelayBetweenTwoSamples();

            for(SamplingConfiguration sc : conf.getSamplingConfiguration())
            {
                strategies.add(sc.getSamplingStrategy());
            }

            // Strategy names keep the list order, and a null strategy stays in the array as null.
            this.samplingStrategies = strategies.toArray(new String[0]);
        }
    }



    /**
     * Each name in the annotation matches the parameter in the same position, so both lists must
     * be changed together.
     */
    @Constructor({PROPERTY_ID, PROPERTY_STORAGE_ID,PROPERTY_MAX_CAPACITY,PROPERTY_SAMPLING_PERIOD,PROPERTY_VALIDITY, PROPERTY_STATUS,PROPERTY_TARGET,PROPERTY_PERIODIC,PROPERTY_SAMPLING_COMBINAISON, PROPERTY_NUMBER_OF_ITEMS,PROPERTY_DELAY_BETWEEN_TWO_SAMPLES,PROPERTY_SAMPLING_STRATEGIES,PROPERTY_STORAGE_BEHAVIOR, PROPERTY_SENDING_EVENTS,PROPERTY_MEASURE_DATA_TYPE,PROPERTY_CACHE_ENABLED})
    public MeasureConfigurationDescriptor(Long id, Integer storageSetId,Integer maxCapacity, Integer samplingPeriod, Long validity, String status,
            String target, Boolean periodic, String samplingCombination, Integer numberOfItems, Integer delayBetweenTwoSamples,
            String[] samplingStrategies, String storageBehavior, boolean sendingEvents, String measureDataType, boolean cacheEnabled)

    {
        super(id,storageSetId,maxCapacity,validity,sendingEvents, cacheEnabled);
        this.samplingPeriod = samplingPeriod;

        this.status = status;

        this.target = target;

        // periodic arrives as a Boolean and is unboxed into a primitive field, so a null value
        // throws NullPointerException here.
        this.periodic = periodic;

        this.samplingCombination = samplingCombination;

        this.numberOfItems = numberOfItems;
        this.delayBetweenTwoSamples = delayBetweenTwoSamples;
        if(samplingStrategies != null){
            // Copying keeps later changes to the caller's array out of this object; a null array
            // becomes an empty one.
            this.samplingStrategies = samplingStrategies.clone();
        }
        else{
            this.samplingStrategies=new String[0];
        }

        this.storageBehavior = storageBehavior;

        this.measureDataType = measureDataType;
    }

    /**
     * @return the samplingPeriod
     */
    @Getter(PROPERTY_SAMPLING_PERIOD)
    public Integer getSamplingPeriod()
    {
        return samplingPeriod;
    }

    /**
     * @param samplingPeriod
     *            the samplingPeriod to set
     */
    @Setter(PROPERTY_SAMPLING_PERIOD)
    public void setSamplingPeriod(Integer samplingPeriod)
    {
        this.samplingPeriod = samplingPeriod;
    }

    /**
     * @return the status
     */
    @Getter(PROPERTY_STATUS)
    public String getStatus()
    {
        return status;
    }

    /**
     * @param status
     *            the status to set
     */
    @Setter(PROPERTY_STATUS)
    public void setStatus(String status)
    {
        this.status = status;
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
     * @return the periodic
     */
    @Getter(PROPERTY_PERIODIC)
    public Boolean getIsPeriodic()
    {
        // Boxes the primitive field, so the result is never null.
        return periodic;
    }

    /**
     * @param periodic
     *            the periodic to set
     */
    @Setter(PROPERTY_PERIODIC)
    public void setIsPeriodic(Boolean periodic)
    {
        // A null argument throws NullPointerException when unboxed into the field.
        this.periodic = periodic;
    }

    /**
     * @return the samplingCombination
     */
    @Getter(PROPERTY_SAMPLING_COMBINAISON)
    public String getSamplingCombination()
    {
        return samplingCombination;
    }

    /**
     * @param samplingCombination
     *            the samplingCombination to set
     */
    @Setter(PROPERTY_SAMPLING_COMBINAISON)
    public void setSamplingCombination(String samplingCombination)
    {
        this.samplingCombination = samplingCombination;
    }

    /**
     * @return the numberOfItems
     */
    @Getter(PROPERTY_NUMBER_OF_ITEMS)
    public Integer getNumberOfItems()
    {
        return numberOfItems;
    }

    /**
     * @param numberOfItems
     *            the numberOfItems to set
     */
    @Setter(PROPERTY_NUMBER_OF_ITEMS)
    public void setNumberOfItems(Integer numberOfItems)
    {
        this.numberOfItems = numberOfItems;
    }

    /**
     * @return the delayBetweenTwoSamples
     */
    @Getter(PROPERTY_DELAY_BETWEEN_TWO_SAMPLES)
    public Integer getDelayBetweenTwoSamples()
    {
        return delayBetweenTwoSamples;
    }

    /**
     * @param delayBetweenTwoSamples
     *            the delayBetweenTwoSamples to set
     */
    @Setter(PROPERTY_DELAY_BETWEEN_TWO_SAMPLES)
    public void setDelayBetweenTwoSamples(Integer delayBetweenTwoSamples)
    {
        this.delayBetweenTwoSamples = delayBetweenTwoSamples;
    }

    /**
     * @return the samplingStrategies
     */
    @Getter(PROPERTY_SAMPLING_STRATEGIES)
    public String[] getSamplingStrategy()
    {
        if(samplingStrategies != null){
            // A fresh copy is returned each time, so changing it affects neither this descriptor
            // nor toMeasureConfiguration.
            return samplingStrategies.clone();
        }
        else{
            // Reached only when the MeasureConfiguration constructor left the array null; callers
            // get an empty array instead.
            return new String[0];
        }
    }

    /**
     * @param samplingStrategies
     *            the samplingStrategies to set
     */
    @Setter(PROPERTY_SAMPLING_STRATEGIES)
    public void setSamplingStrategy(String[] samplingStrategies)
    {
        if(samplingStrategies != null){
            // Follows the same copy-or-empty rule as the named constructor.
            this.samplingStrategies = samplingStrategies.clone();
        }
        else{
            this.samplingStrategies=new String[0];
        }
    }

    /**
     * @return the storageBehavior
     */
    @Getter(PROPERTY_STORAGE_BEHAVIOR)
    public String getStorageBehavior()
    {
        return storageBehavior;
    }

    /**
     * @param storageBehavior
     *            the storageBehavior to set
     */
    @Setter(PROPERTY_STORAGE_BEHAVIOR)
    public void setStorageBehavior(String storageBehavior)
    {
        this.storageBehavior = storageBehavior;
    }

    /**
     * @return the measureDataType
     */
    @Getter(PROPERTY_MEASURE_DATA_TYPE)
    public String getMeasureDataType()
    {
        return measureDataType;
    }

    /**
     * @param measureDataType
     *            the measureDataType to set
     */
    @Setter(PROPERTY_MEASURE_DATA_TYPE)
    public void setMeasureDataType(String measureDataType)
    {
        this.measureDataType = measureDataType;
    }

    public MeasureConfiguration toMeasureConfiguration()
    {
        // An empty list, not null, is passed on when there are no strategies.
        List<SamplingConfiguration> samplingConfigurations =new ArrayList<>();
        if(samplingStrategies != null){
            for(String s : samplingStrategies){
                // Every entry gets the same numberOfItems and delay, so [a, b] with 10 and 5
                // yields (10, 5, a) and (10, 5, b). Combined with the first-entry rule of the
                // reading constructor, a round trip keeps only the first entry's count and delay.
                SamplingConfiguration samplingConfiguration = new SamplingConfiguration(numberOfItems, delayBetweenTwoSamples,
                        s);
                samplingConfigurations.add(samplingConfiguration);
            }
        }
        // Arguments follow the order of the named constructor, with numberOfItems,
        // delayBetweenTwoSamples and the strategies replaced by the single built list.
        return new MeasureConfiguration(this.getId(), this.getStorageSetId(), this.getMaxCapacity(), this.samplingPeriod, this.getValidity(), 
                this.status, this.target, this.periodic, this.samplingCombination, samplingConfigurations, this.storageBehavior, this.getIsSendingEvents(), this.measureDataType, this.getIsCacheEnabled());
    }


}
