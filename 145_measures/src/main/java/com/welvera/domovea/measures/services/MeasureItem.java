/*
 * Defines the base measure item that the device, generic, subscription and tariff items extend: a
 * read-only measure type, a data type, a recording flag with start and stop operations, a reset
 * operation, and methods that feed raw measure rows into the item, with or without a period.
 * Members without @Getter or @Operation carry no binding annotation and are plain interface
 * methods.
 */
package com.welvera.domovea.measures.services;

import com.welvera.domovea.measures.configuration.MeasureConfigurationDescriptor;
import com.welvera.domovea.measures.enums.MeasureDataType;
import com.welvera.domovea.measures.enums.Period;
import com.welvera.domovea.utils.services.FunctionalItemWithExternalId;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;

/**
 * Abstract functional item to define a generic measure
 * 
 */
@Item
@Name("Measure Functionnal Item")
@Description("Measure functionnal item")
@Version("1.4.0")
public interface MeasureItem extends FunctionalItemWithExternalId {

	/* ------------- PROPERTY ------------- */

	@Property(access = "R")
	@Description("Determines the measure type.")
	final static String PROPERTY_MEASURE_TYPE = "measureType";

	final static String PROPERTY_EVENT_TOPIC = "eventTopic";
	final static String PROPERTY_EVENT_FILTER = "eventFilter";
	final static String PROPERTY_OBJECTS_NAMES = "objectsNames";

	@Property(access = "RE")
	@Description("Determines the measure data type.")
	final static String PROPERTY_MEASURE_DATA_TYPE = "measureDataType";

	final static String PROPERTY_STORAGE_ID = "measureStorageId";

	final static String PROPERTY_TARGET_ID = "measureTargetId";

	final static String PROPERTY_AGGREGATORS_STORAGE_ID = "aggregatorsStorageId";

	final static String PROPERTY_AGGREGATORS_CONFIGURATION = "aggregatorsConfiguration";
	
	final static String PROPERTY_MEASURE_CONFIGURATION = "measureConfiguration";

	@Property(access = "RE")
	@Description("Determines the measure is recording or not.")
	final static String PROPERTY_IS_RECORDING = "isRecording";

	/* ------------- GETTER ------------- */

	@Getter(PROPERTY_MEASURE_TYPE)
	public String getMeasureType();

	public String[] getObjectsNames();

	@Getter(PROPERTY_MEASURE_DATA_TYPE)
	public MeasureDataType getMeasureDataType();

	public Integer getStorageId();

	public String getTargetId();

	public String getEventFilter();

	public String getEventTopic();

	/**
	 * The getter and setter differ in name: the getter ends in Descriptor, while the setter uses
	 * measureConfiguration, the string held by PROPERTY_MEASURE_CONFIGURATION.
	 */
	public MeasureConfigurationDescriptor getMeasureConfigurationDescriptor();

	public void setMeasureConfiguration(final MeasureConfigurationDescriptor measureConfiguration);

	/**
	 * Returns a primitive boolean, so unlike the Double and Integer getters it cannot return null.
	 */
	@Getter(PROPERTY_IS_RECORDING)
	public boolean getIsRecording();

	/* ------------- OPERATION ------------- */

	@Operation
	@Description("Start recording.")
	public void startRecording();

	@Operation
	@Description("Stop recording.")
	public void stopRecording();

	public void startEventHandler();

	public void stopEventHandler();

	@Operation
	@Description("Reset all datas.")
	public void resetData();

	/**
	 * The database row type is written fully qualified because its simple name MeasureItem clashes
	 * with this interface's name.
	 */
	public int addRawData(Period period, List<com.hg.osgi.fwk.database.data.MeasureItem> measureItems);

	public void initPeriodData(Period period, List<com.hg.osgi.fwk.database.data.MeasureItem> measureItems);

	public int addRawData(List<com.hg.osgi.fwk.database.data.MeasureItem> measureItems);
}
