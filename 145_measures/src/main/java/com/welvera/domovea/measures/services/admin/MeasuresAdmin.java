package com.welvera.domovea.measures.services.admin;

import com.welvera.domovea.measures.configuration.MeasureTypeBean;
import com.welvera.domovea.measures.configuration.SubscriptionTemplateBean;
import com.welvera.domovea.measures.services.MeasureItem;
import com.welvera.domovea.measures.services.SubscriptionMeasureItem;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemAdmin;
import com.welvera.domovea.utils.services.ResettableService;
import com.hg.osgi.fwk.database.storage.services.StorageSetAdmin;
import com.hg.osgi.fwk.utils.swagger.SwaggerReturnTypes;
import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Manage the factories for measures. Provide mainly two features :
 * <ul>
 * <li>Manage all provided measure types</li>
 * <li>Manage creation operation by factory: Create and edit measure items.</li>
 * </ul>
 */
@Item
@Name("Functional Measure Item Factory")
@Version("1.0.2")
@SwaggerUID(value = "fim:measures:MeasuresAdmin", prefixOperationId = "measuresAdmin")
public interface MeasuresAdmin
		extends
			ExtendedFunctionalItemAdmin<MeasureItem>,
			ResettableService {
	/** Default value of m3 to kWh conversion code **/
	final static Double DEFAULT_GAS_CONVERSION_RATE = 11.0;

	// Default value for currency
	final static String DEFAULT_CURRENCY = "EUR";

	@Property(access = "RWE")
	@Description("Determines the gas conversion rate.")
	@Numeric(min = "0", step = "0.01")
	final static String PROPERTY_GAS_CONVERSION_RATE = "gasConversionRate";

	/**
	 * Read and written through getCurrencyCode and setCurrencyCode, whose parameter is described
	 * as an ISO 4217 code. DEFAULT_CURRENCY, "EUR", is in that form.
	 */
	@Property(access = "RWE")
	@Description("Determines the currency code for energy measures.")
	final static String PROPERTY_CURRENCY_CODE = "currencyCode";

	/**
	 * Read-only: there is no setter for this property. The collection comes from getTemplates, and
	 * a template id from it is what createSubscriptionByTemplateId and setSubscriptionTemplate
	 * expect.
	 */
	@Property(access = "R")
	@Description("List of templates availables.")
	final static String PROPERTY_TEMPLATES = "templates";

	/**
	 * Read-only like the templates property, with getMeasureTypes as its only getter. A measure
	 * type id can be checked against a device component with getIsMeasureTypeAvailable.
	 */
	@Property(access = "R")
	@Description("List of measure types availables.")
	final static String PROPERTY_MEASURE_TYPES = "measureTypes";

	/** Automatic creation of measure **/
	@Property(access = "RWE")
	@Description("Determines if the measures admin create a measure"
			+ " when a device is created.")
	final static String PROPERTY_AUTOMATIC_MEASURE_CREATION = "automaticMeasureCreation";

	/**
	 * Provide the storage set used by the admin
	 * 
	 * @return the storage set admin of the measure
	 */
	public StorageSetAdmin getStorageSetAdmin();

	/**
	 * Returns a boxed Double, so callers should not rely on a primitive value;
	 * DEFAULT_GAS_CONVERSION_RATE is declared as a Double for the same reason.
	 */
	@Getter(PROPERTY_GAS_CONVERSION_RATE)
	public Double getGasConversionRate();

	/**
	 * The parameter carries the same min and step as the property declaration. Keep the two
	 * annotations in step so the property and the setter accept the same values.
	 */
	@Setter(PROPERTY_GAS_CONVERSION_RATE)
	public void setGasConversionRate(
			@Numeric(min = "0", step = "0.01") Double gasConversionRate);

	/**
	 * Paired with setCurrencyCode through the PROPERTY_CURRENCY_CODE key. Renaming the constant's
	 * value changes the exposed property name for both accessors.
	 */
	@Getter(PROPERTY_CURRENCY_CODE)
	public String getCurrencyCode();

	/**
	 * The "RWE" access declared on the property makes this value writable, unlike the read-only
	 * templates and measure types.
	 */
	@Setter(PROPERTY_CURRENCY_CODE)
	public void setCurrencyCode(
			@Description("The currency according to the ISO 4217.") String currency);

	/**
	 * Get templates available for creating new subscription
	 * 
	 * @return a list of templates
	 */
	@Getter(PROPERTY_TEMPLATES)
	@SwaggerReturnTypes({Collection.class, SubscriptionTemplateBean.class})
	public Collection<SubscriptionTemplateBean> getTemplates();

	@Getter(PROPERTY_MEASURE_TYPES)
	@SwaggerReturnTypes({Collection.class, MeasureTypeBean.class})
	public Collection<MeasureTypeBean> getMeasureTypes();

	/**
	 * Set the automatic creation of measures when a device is created
	 * 
	 * @param automaticMeasureCreation
	 *            true to enable the automatic creation
	 */
	@Setter(PROPERTY_AUTOMATIC_MEASURE_CREATION)
	public void setAutomaticMeasureCreation(boolean automaticMeasureCreation);

	/**
	 * Get the automatic creation of measures when a device is created
	 * 
	 * @return true if the automatic creation is enabled
	 */
	@Getter(PROPERTY_AUTOMATIC_MEASURE_CREATION)
	@SwaggerReturnTypes(Boolean.class)
	public boolean getAutomaticMeasureCreation();

	/**
	 * Method for get if the measure type is available on device component
	 * 
	 * @param measureType
	 *            the id of measure type
	 * 
	 * @return true if the measure type is available
	 */
	public boolean getIsMeasureTypeAvailable(String measureType);

	/**
	 * Create a Measure by configuration map. This item is not started by
	 * default. To start you must call start action of item or request operation
	 * of subscription itself.
	 * 
	 * @param configuration
	 *            The measure configuration.
	 * @return The new, unstarted measure or <code>null</code> if the
	 *         configuration map is not valid.
	 */
	@Operation
	@Description("Create a measure item by measure type.")
	public MeasureItem createMeasure(
			@Description("The configuration set.") Map<String, String> configuration);

	/**
	 * Create a SubscriptionMeasureItem from a template
	 * 
	 * @param templateId
	 *            the id of template
	 * 
	 * @return the measure item created by the template or null
	 */
	@Operation
	@Description("Create a the subscription by a template id.")
	public SubscriptionMeasureItem createSubscriptionByTemplateId(
			@Description("The template id for create the new subscription.") String templateId);

	/**
	 * Set a template to a created subscription
	 * 
	 * @param subscriptionId
	 *            the id of subscription
	 * @param templateId
	 *            the id of template
	 */
	@Operation
	@Description("Set a template to a subscription.")
	public void setSubscriptionTemplate(
			@Description("The subscription identifier.") String subscriptionId,
			@Description("The template id for create the new subscription.") String templateId);

	/**
	 * Method for start recording all measures and subscription
	 */
	@Operation
	@Description("Start recording all measures.")
	public void startRecordingAllMeasures();

	/**
	 * Method for start recording the given measures.
	 * 
	 * @param measureIDs
	 *            the ID of measures to start
	 */
	public void startRecordingMeasures(List<String> measureIDs);

	/**
	 * Method for stop recording all measures and subscription
	 * 
	 * @return the list of stopped measures.
	 */
	@Operation
	@Description("Stop recording all recording measures.")
	public List<String> stopRecordingMeasures();

	/**
	 * Stop the AllMeasureTypeevent handler
	 */
	public void stopAllMeasuresEventHandler();

	/**
	 * Start the AllMeasureTypeevent handler
	 */
	public void startAllMeasuresEventHandler();

	/**
	 * Clean action method by the measure target
	 * 
	 * @param target
	 *            the cleaned target
	 */
	public void cleanDatabaseByTarget(String target);

	/**
	 * Get the max number of item per requests
	 * 
	 * @return the max number of item per requests
	 */
	public int getMaxItemsPerRequest();

	/**
	 * Get the max number of measures
	 * 
	 * @return the max number of measures
	 */
	public int getMaxNumberOfMeasures();

	/**
	 * Get max number of tariff per subscriptions
	 * 
	 * @return the max number of tariff per subscriptions
	 */
	public int getMaxNumberOfTariffPerSubscription();

	/**
	 * Get the max number of subscriptions
	 * 
	 * @return the max number of subscriptions
	 */
	public int getMaxNumberOfSubscription();
}
