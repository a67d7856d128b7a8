package com.welvera.domovea.migration.service.impl;

import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.mapping.exception.MappingUnmarshalException;
import com.welvera.domovea.mapping.service.MappingService;
import com.welvera.domovea.measures.enums.EnergyType;
import com.welvera.domovea.measures.enums.Period;
import com.welvera.domovea.measures.enums.SubscriptionType;
import com.welvera.domovea.measures.result.item.TariffHistoryWithCostItemDataResult;
import com.welvera.domovea.measures.services.DeviceMeasureItem;
import com.welvera.domovea.measures.services.EnergyMeasureItem;
import com.welvera.domovea.measures.services.MinMaxMeasureItem;
import com.welvera.domovea.measures.services.SubscriptionMeasureItem;
import com.welvera.domovea.measures.services.TariffMeasureItem;
import com.welvera.domovea.measures.services.admin.MeasuresAdmin;
import com.welvera.domovea.migration.domov1.ddb.ContentDataXml;
import com.welvera.domovea.migration.domov1.ddb.ContentXml;
import com.welvera.domovea.migration.domov1.ddb.DomoveaV1;
import com.welvera.domovea.migration.domov1.ddb.DomoveaV1Configuration;
import com.welvera.domovea.migration.domov1.ddb.measure.MeasureV1;
import com.welvera.domovea.migration.domov1.ddb.measure.SubscriptionV1;
import com.welvera.domovea.migration.domov1.ddb.measure.TariffV1;
import com.welvera.domovea.migration.domov1.ddb.measure.data.DataV1;
import com.welvera.domovea.migration.domov1.ddb.measure.data.extrema.ExtremaDataV1;
import com.welvera.domovea.migration.domov1.ddb.measure.data.generic.GenericDayDataV1;
import com.welvera.domovea.migration.domov1.ddb.measure.data.generic.SubscriptionContentDataV1;
import com.welvera.domovea.migration.domov1.ddb.measure.data.generic.TariffContentDataV1;
import com.welvera.domovea.migration.domov1.ddb.measure.data.index.IndexDataV1;
import com.welvera.domovea.migration.domov1.ddb.measure.data.minmax.MinMaxDataV1;
import com.welvera.domovea.migration.measure.ExtremaMeasureCalculator;
import com.welvera.domovea.migration.measure.IndexMeasureCalculator;
import com.welvera.domovea.migration.measure.MeasureCalculator;
import com.welvera.domovea.migration.measure.MinMaxMeasureCalculator;
import com.welvera.domovea.migration.service.ImportDomoveaV1Service;
import com.welvera.domovea.migration.utils.JAXBUnmarshalUtils;
import com.welvera.domovea.migration.utils.UnmarshalException;
import com.welvera.domovea.utils.enums.ExternalSourceEnum;
import com.hg.osgi.fwk.database.data.IntegerMeasureItem;
import com.hg.osgi.fwk.database.data.MeasureItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.joda.time.DateTime;
import org.joda.time.IllegalInstantException;
import org.json.JSONObject;
import org.slf4j.event.Level;

@SuppressWarnings("deprecation")
public class DomoveaV1MeasureImportProcess extends AbstractImportProcess {

	/** The constant IMPORT_MEASURES_INDEX. */
	public static final int IMPORT_MEASURES_INDEX = 40;
	/** The constant IMPORT_MEASURES_WEIGHT. */
	public static final int IMPORT_MEASURES_WEIGHT = 150;
	/** The constant IMPORT_MEASURES_LABEL. */
	public static final String IMPORT_MEASURES_LABEL = "SERVER.IMPORT.D1.IMPORTMEASURES.LABEL";

	/** The constant IMPORT_MEASURES_DATA_INDEX. */
	public static final int IMPORT_MEASURES_DATA_INDEX = 41;
	/** The constant IMPORT_MEASURES_DATA_WEIGHT. */
	public static final int IMPORT_MEASURES_DATA_WEIGHT = 1500;
	/** The constant IMPORT_MEASURES_DATA_LABEL. */
	public static final String IMPORT_MEASURES_DATA_LABEL = "SERVER.IMPORT.D1.IMPORTMEASURESDATA.LABEL";

	/** The mapping service */
	private MappingService mappingService;
	/** The measure admin service */
	private MeasuresAdmin measureAdmin;

	/** The map subscription V2 id subscription V1. */
	private Map<Integer, SubscriptionMeasureItem> subscriptionV2ById;
	/** The subscriptions current tariff id list. */
	private Map<Integer, Integer> subscriptionIdCurrentTariffId;

	/** The map tariff item V2 id tariff item V1 */
	private Map<Integer, TariffMeasureItem> tariffV2ById;
	/** The tariff cost by its id V1. */
	private Map<Integer, Double> tariffCostV1ByTariffId;

	/** The devices V2 with urn V1 key. */
	private Map<String, CommonDeviceFunctional> devicesV2ByUrnV1;

	/** The device measure V2 list with V1 id key. */
	private Map<Integer, DeviceMeasureItem> deviceMeasureV2ById;

	/** The migration folder */
	private Path migrationFolder;
	/** The zip file */
	private File migrationFile;

	/** The measures imported count. */
	private int measuresImportedCount;

	/** The measures data total count */
	private int measuresDataTotalCount;
	/** The measures data imported count. */
	private int measuresDataImportedCount;

	/**
	 * Instantiates a new Domovea v 1 measure import process.
	 *
	 * @param importDomoveaV1Service
	 *            the import service
	 * @param mappingService
	 *            the mapping service
	 * @param measureAdmin
	 *            the measure admin service
	 * @param devicesV2ByUrnV1
	 *            the device V2 list with V1 urn key
	 */
	public DomoveaV1MeasureImportProcess(final ImportDomoveaV1Service importDomoveaV1Service, final MappingService mappingService, final MeasuresAdmin measureAdmin,
			final Map<String, CommonDeviceFunctional> devicesV2ByUrnV1) {
		super(importDomoveaV1Service);
		this.mappingService = mappingService;
		this.measureAdmin = measureAdmin;
		this.subscriptionV2ById = new HashMap<>();
		this.tariffV2ById = new HashMap<>();
		this.tariffCostV1ByTariffId = new HashMap<>();
		this.deviceMeasureV2ById = new HashMap<>();
		this.subscriptionIdCurrentTariffId = new HashMap<>();

		this.devicesV2ByUrnV1 = devicesV2ByUrnV1;
	}

	/**
	 * Start process.
	 *
	 * @param database
	 *            the database
	 */
	public void startProcess(final DomoveaV1 database) {
		// Requires the full setup before startProcessData. The maps filled here, V1 id to V2 item,
		// are the only link the data import has to the created items.
		startProgressStep(IMPORT_MEASURES_INDEX);

		int count = 0;
		this.measuresImportedCount = 0;
		count += database.getSubscriptions() != null ? database.getSubscriptions().size() : 0;
		count += database.getTariffs() != null ? database.getTariffs().size() : 0;
		count += database.getMeasures() != null ? database.getMeasures().size() : 0;
		// The configuration counts as one extra step, so the maximum is one more than the sum of
		// subscriptions, tariffs and measures. A null list counts as zero.
		setProgressStepMax(IMPORT_MEASURES_INDEX, count + 1); // + conf as one

		importConfigurationV1(database.getDomoveaV1Configuration());
		importSubscriptionsV1(database.getSubscriptions());
		importTariffsV1(database.getTariffs());
		// Measures come after subscriptions, because a measure takes its subscription UID and
		// energy type from subscriptionV2ById.
		importMeasuresV1(database.getMeasures());

		// Runs after all tariffs exist. A subscription whose current tariff id matches no imported
		// tariff keeps no current tariff.
		linkCurrentTariffToSubscription();

		// Adds one progress step for the configuration, which matches the +1 added to the maximum
		// above.
		countMeasureImported();
		stopProgressStep(IMPORT_MEASURES_INDEX);
		completeProgressStep(IMPORT_MEASURES_INDEX);
	}

	/**
	 * Start process data.
	 *
	 * @param migrationFolder
	 *            the domovea folder path from extracted the domovea.zip file
	 * @param migrationFile
	 *            the domovea.zip file (or exported DB)
	 */
	public void startProcessData(final Path migrationFolder, final File migrationFile) {
		startProgressStep(IMPORT_MEASURES_DATA_INDEX);

		this.migrationFile = migrationFile;
		this.migrationFolder = migrationFolder;

		this.measuresDataTotalCount = 0;
		this.measuresDataImportedCount = 0;

		// Tariffs are loaded before subscriptions and measures. Subscription data maps V1 tariff
		// ids through tariffV2ById, and energy measures read each subscription's tariff change
		// history through IndexMeasureCalculator. Changing this order would leave those lookups
		// empty.
		importTariffsDataV1();
		importSubscriptionsDataV1();
		importMeasuresDataV1();

		stopProgressStep(IMPORT_MEASURES_DATA_INDEX);
		completeProgressStep(IMPORT_MEASURES_DATA_INDEX);
	}

	/*
	 * Private Methods
	 */

	/** Import configuration V1 *************************************************************************************************************/

	/**
	 * Import configuration v 1.
	 *
	 * @param conf
	 *            the conf
	 */
	private void importConfigurationV1(final DomoveaV1Configuration conf) {
		if (conf != null) {

			// set currency
			String currencyCode = null;
			try {
				currencyCode = this.mappingService.getCurrencyCodeV2(conf.getCurrency());
			} catch (final MappingUnmarshalException e) {
				log(Level.ERROR, String.format("Cannot get subscription name : %s", e.getMessage()), e);
			}
			// A failed or empty mapping lookup falls back to "EUR".
			if (currencyCode == null)
				currencyCode = "EUR"; // default is "EUR"

			this.measureAdmin.setCurrencyCode(currencyCode);

			// set gaz coefficient
			Double gasCoefficient = conf.getGasCoefficient();
			if (gasCoefficient == null)
				gasCoefficient = MeasuresAdmin.DEFAULT_GAS_CONVERSION_RATE; // default
			// coefficient
			this.measureAdmin.setGasConversionRate(gasCoefficient);

		}
	}

	/**
	 * Import subscriptions V1.
	 *
	 * @param subscriptions
	 *            the subscriptions
	 */
	private void importSubscriptionsV1(final List<SubscriptionV1> subscriptions) {
		if (subscriptions != null) {
			int cpt = 0;

			for (final SubscriptionV1 subscription : subscriptions) {
				cpt++;
				// The step is counted before importing, so progress advances even when this item
				// fails to import.
				countMeasureImported();
				logResult(Level.INFO, String.format("Subscription %d/%d - Importing %s", cpt, subscriptions.size(), subscription.getName()));

				try {
					final String energyTypeV2 = this.mappingService.getMeasureDataTypeByTypeV1(subscription.getEnergyType());
					importSubscriptionV1(subscription, energyTypeV2);
				} catch (final MappingUnmarshalException me) {
					log(Level.ERROR, String.format("Subscription %s can't be imported : %s", subscription.getName(), me.getMessage()), me);
				}

			}
		}
	}

	/**
	 * Import subscription V1.
	 *
	 * @param subscriptionV1
	 *            the subscription V1 to import
	 * @param energyTypeV2
	 *            the energy type V2
	 */
	private void importSubscriptionV1(final SubscriptionV1 subscriptionV1, final String energyTypeV2) {

		final Map<String, String> creationPropertiesV2 = new HashMap<>();
		creationPropertiesV2.put("measureType", "SUBSCRIPTION");

		if ((subscriptionV1.getName() != null) && !subscriptionV1.getName().isEmpty()) {
			String name = subscriptionV1.getName();
			try {
				name = this.mappingService.getTranslationKeysV2(subscriptionV1.getName());
			} catch (final MappingUnmarshalException e) {
				log(Level.ERROR, String.format("Cannot get subscription name : %s", e.getMessage()), e);
			}
			creationPropertiesV2.put("itemName", name);
		}

		if ((subscriptionV1.getDescription() != null) && !subscriptionV1.getDescription().isEmpty()) {
			creationPropertiesV2.put("itemDescription", subscriptionV1.getDescription());
		}

		creationPropertiesV2.put("externalId", Integer.toString(subscriptionV1.getId()));
		creationPropertiesV2.put("externalSourceId", ExternalSourceEnum.DOMOVEA_V1.toString());

		creationPropertiesV2.put("energyType", energyTypeV2);

		// getIsProduction is unboxed here. This relies on a non-null value.
		creationPropertiesV2.put("subscriptionType", subscriptionV1.getIsProduction() ? SubscriptionType.PRODUCTION.getSubscriptionType()
				: SubscriptionType.CONSUMPTION.getSubscriptionType());

		if ((subscriptionV1.getDeviceTariffUrn() != null) && !subscriptionV1.getDeviceTariffUrn().isEmpty()) {
			final CommonDeviceFunctional itemTariffUid = getDeviceV2ByUrn(subscriptionV1.getDeviceTariffUrn());
			if (itemTariffUid != null) {
				creationPropertiesV2.put("itemTariffUid", itemTariffUid.getUID());
				logResult(Level.INFO, String.format("Set tariff item : %s (old urn: %s) to subscription.", itemTariffUid.getUID(), subscriptionV1.getDeviceTariffUrn()));
			} else {
				logResult(Level.ERROR, String.format("Cannot found device V2 with old urn %s", subscriptionV1.getDeviceTariffUrn()));
			}
		}

		final Map<String, String> additionalInformation = new HashMap<>();
		additionalInformation.put("importV1", new JSONObject(subscriptionV1).toString());
		creationPropertiesV2.put("itemAdditionalInformation", new JSONObject(additionalInformation).toString());

		SubscriptionMeasureItem subscriptionV2 = null;
		try {
			subscriptionV2 = (SubscriptionMeasureItem) this.measureAdmin.createMeasure(creationPropertiesV2);
		} catch (final IllegalArgumentException | IllegalStateException e) {
			log(Level.ERROR, String.format("Subscription %s can't be imported : %s", subscriptionV1.getName(), e.getMessage()), e);
		}

		// Save in maps the linked subscriptions V1 et V2
		if (subscriptionV2 != null) {
			this.subscriptionV2ById.put(subscriptionV1.getId(), subscriptionV2);
			// The current tariff id is stored now but only applied in
			// linkCurrentTariffToSubscription, once the tariffs have been created.
			this.subscriptionIdCurrentTariffId.put(subscriptionV1.getId(), subscriptionV1.getCurrentTariffId());
			logResult(Level.INFO, String.format("Subscription %s successfully imported as %s", subscriptionV1.getName(), subscriptionV2.getUID()));
		}
	}

	/**
	 * Import tariffs list V1.
	 *
	 * @param tariffs
	 *            the tariffs
	 */
	private void importTariffsV1(final List<TariffV1> tariffs) {
		if (tariffs != null) {
			int cpt = 0;

			for (final TariffV1 tariff : tariffs) {
				cpt++;
				countMeasureImported();
				logResult(Level.INFO, String.format("Tariff %d/%d - Importing %s", cpt, tariffs.size(), tariff.getName()));

				importTariffV1(tariff);

			}
		}
	}

	/**
	 * Import tariff V1.
	 *
	 * @param tariffV1
	 *            the tariff V1 to import
	 */
	private void importTariffV1(final TariffV1 tariffV1) {

		// get V2 subscription linked from the V1 subscription Id
		final SubscriptionMeasureItem subscriptionV2 = getSubscriptionV2ById(tariffV1.getSubscriptionId());

		// A tariff whose V1 subscription failed or was missing is skipped. It then never enters
		// tariffV2ById, so later lookups for it return null.
		if (subscriptionV2 != null) {

			final Map<String, String> creationPropertiesV2 = new HashMap<>();
			creationPropertiesV2.put("measureType", "TARIFF");

			if ((tariffV1.getName() != null) && !tariffV1.getName().isEmpty()) {
				String name = tariffV1.getName();
				try {
					name = this.mappingService.getTranslationKeysV2(tariffV1.getName());
				} catch (final MappingUnmarshalException e) {
					log(Level.ERROR, String.format("Cannot get tariff name : %s", e.getMessage()), e);
				}
				creationPropertiesV2.put("itemName", name);
			}

			creationPropertiesV2.put("externalId", Integer.toString(tariffV1.getId()));
			creationPropertiesV2.put("externalSourceId", ExternalSourceEnum.DOMOVEA_V1.toString());

			creationPropertiesV2.put("subscriptionUid", subscriptionV2.getUID());
			creationPropertiesV2.put("tariffId", String.valueOf(tariffV1.getDeviceTariffId()));

			final Map<String, String> additionalInformation = new HashMap<>();
			additionalInformation.put("importV1", new JSONObject(tariffV1).toString());
			creationPropertiesV2.put("itemAdditionalInformation", new JSONObject(additionalInformation).toString());

			TariffMeasureItem tariffV2 = null;
			try {
				tariffV2 = (TariffMeasureItem) this.measureAdmin.createMeasure(creationPropertiesV2);
			} catch (final IllegalArgumentException | IllegalStateException e) {
				log(Level.ERROR, String.format("Tariff %s can't be imported : %s", tariffV1.getName(), e.getMessage()), e);
			}

			// Save in maps the linked tariffs V1 et V2
			if (tariffV2 != null) {
				this.tariffV2ById.put(tariffV1.getId(), tariffV2);
				this.tariffCostV1ByTariffId.put(tariffV1.getId(), tariffV1.getCost());
				logResult(Level.INFO, String.format("Tariff %s imported successfully as %s", tariffV1.getName(), tariffV2.getUID()));
			}
		} else {
			logResult(Level.ERROR, String.format("Cannot find subscription V1 with id : %d", tariffV1.getSubscriptionId()));
		}
	}

	/**
	 * Import measures list V1.
	 *
	 * @param measures
	 *            the measures list
	 */
	private void importMeasuresV1(final List<MeasureV1> measures) {
		if (measures != null) {
			int cpt = 0;

			for (final MeasureV1 measure : measures) {
				cpt++;
				countMeasureImported();
				logResult(Level.INFO, String.format("Measure %d/%d - Importing %s", cpt, measures.size(), measure.getName()));

				// A disabled measure still counts toward progress, but no V2 item is created for
				// it.
				if (measure.isEnabled())
					importMeasureV1(measure);
			}
		}
	}

	/**
	 * Import measure V1.
	 *
	 * @param measureV1
	 *            the measure to import
	 */
	private void importMeasureV1(final MeasureV1 measureV1) {

		final Map<String, String> creationPropertiesV2 = new HashMap<>();

		// MEASURE TYPE
		String measureType = null;
		try {
			measureType = this.mappingService.getMeasureDataTypeByTypeV1(measureV1.getEnergyType());
		} catch (final MappingUnmarshalException me) {
			log(Level.ERROR, String.format("Cannot get measure data type from mapping service : %s", me.getMessage()), me);
		}
		if (measureType != null) {

			creationPropertiesV2.put("measureType", measureType);

			// The item is created without recording, so history can be written first. Recording
			// starts in importMeasuresDataV1 after the data is added.
			creationPropertiesV2.put("isRecording", Boolean.FALSE.toString());

			if ((measureV1.getName() != null) && !measureV1.getName().isEmpty())
				creationPropertiesV2.put("itemName", measureV1.getName());

			creationPropertiesV2.put("externalId", Integer.toString(measureV1.getId()));
			creationPropertiesV2.put("externalSourceId", ExternalSourceEnum.DOMOVEA_V1.toString());

			if ((measureV1.getDeviceUrn() != null) && !measureV1.getDeviceUrn().isEmpty()) {
				final CommonDeviceFunctional deviceV2 = getDeviceV2ByUrn(measureV1.getDeviceUrn());
				if (deviceV2 != null) {
					creationPropertiesV2.put("deviceUid", deviceV2.getUID());
				}
			}

			// A subscription id of 0 means no subscription. When a subscription is found, its
			// energy type replaces the measure type mapped from V1.
			if (measureV1.getSubscriptionId() != 0) {
				final SubscriptionMeasureItem subscriptionV2 = getSubscriptionV2ById(measureV1.getSubscriptionId());
				if (subscriptionV2 != null) {
					creationPropertiesV2.put("subscriptionUid", subscriptionV2.getUID());
					creationPropertiesV2.put("measureType", subscriptionV2.getEnergyType().getEnergyType());
				}
			}

			final Map<String, String> additionalInformation = new HashMap<>();
			additionalInformation.put("importV1", new JSONObject(measureV1).toString());
			creationPropertiesV2.put("itemAdditionalInformation", new JSONObject(additionalInformation).toString());

			DeviceMeasureItem measureV2 = null;
			try {
				measureV2 = (DeviceMeasureItem) this.measureAdmin.createMeasure(creationPropertiesV2);
			} catch (final IllegalArgumentException | IllegalStateException e) {
				log(Level.ERROR, String.format("Measure can't be imported : %s", e.getMessage()), e);
			}

			// Save in maps the linked measures V1 et V2
			if (measureV2 != null) {
				this.deviceMeasureV2ById.put(measureV1.getId(), measureV2);
				logResult(Level.INFO, String.format("Measure %s imported successfully as %s", measureV1.getName(), measureV2.getUID()));
			}
		} else {
			logResult(Level.WARN, String.format("No match V2 found for the measure type V1 : %d", measureV1.getMeasureType()));
		}
	}

	/**
	 * Link current tariff to subscription.
	 */
	private void linkCurrentTariffToSubscription() {
		if (this.subscriptionIdCurrentTariffId != null) {
			for (final Entry<Integer, Integer> entry : this.subscriptionIdCurrentTariffId.entrySet()) {
				final SubscriptionMeasureItem subscriptionV2 = getSubscriptionV2ById(entry.getKey());
				final TariffMeasureItem tariffV2 = getTariffV2ById(entry.getValue());

				if ((subscriptionV2 != null) && (tariffV2 != null))
					try {
						logResult(Level.INFO,
								String.format("Set tariff %s (%s) as current tariff to the %s subscription.", tariffV2.getUID(), tariffV2.getItemName(), subscriptionV2.getUID()));
						subscriptionV2.setCurrentTariff(tariffV2.getUID());
					} catch (final IllegalArgumentException e) {
						log(Level.ERROR, String.format("Cannot set tariff %s (%s) as current tariff to the %s subscription : %s.", tariffV2.getUID(), tariffV2.getItemName(),
								subscriptionV2.getUID(), e.getMessage()), e);
					}
			}
		}
	}

	/** Import measure data V1 **************************************************************************************************************/

	/**
	 * Import measures data V1.
	 */
	private void importMeasuresDataV1() {

		// unmarshal the measure content file
		ContentXml historiesMetadata = null;
		try {
			historiesMetadata = JAXBUnmarshalUtils.unmarshalXmlFileInZip(this.migrationFile, "Measures/content.xml", ContentXml.class);
		} catch (final UnmarshalException e) {
			log(Level.ERROR, "Cannot unmarshall measures data content xml.", e);
		}

		// get histories data files then import data
		if (historiesMetadata != null) {
			// Adds to the total rather than replacing it. The tariff and subscription counts added
			// earlier in startProcessData remain part of the maximum.
			countMeasureDataTotal(this.deviceMeasureV2ById.size());
			for (final Entry<Integer, DeviceMeasureItem> dmiE : this.deviceMeasureV2ById.entrySet()) {
				final DeviceMeasureItem dmi = dmiE.getValue();

				logResult(Level.INFO, String.format("Import %s %s data", dmi.getUID(), dmi.getMeasureType()));

				final List<ContentDataXml> hsM = historiesMetadata.getDatasByMeasureIdV1(dmiE.getKey());

				if ((hsM != null) && !hsM.isEmpty())
					addComputedData(dmi, hsM);

				// Recording starts even when no history was found, so every imported measure ends
				// up recording.
				dmi.startRecording();

				countMeasureDataImported();
			}
		}
	}

	/**
	 * Add computed data.
	 *
	 * @param dmi
	 *            the device measure to add data
	 * @param hsM
	 *            the content data metadata
	 */
	@SuppressWarnings("unchecked")
	private void addComputedData(final DeviceMeasureItem dmi, final List<ContentDataXml> hsM) {
		MeasureCalculator measureCalculator = null;
		Class<?> clazz = null;
		// A MinMax item with type "TEMPERATURE" reads min/max data files. Any other MinMax item
		// reads extrema files.
		if (dmi instanceof MinMaxMeasureItem) {
			if ("TEMPERATURE".equals(dmi.getMeasureType())) {
				clazz = MinMaxDataV1.class;
				measureCalculator = new MinMaxMeasureCalculator(dmi.getMeasureDataType().getMeasureDataType());
			} else {
				clazz = ExtremaDataV1.class;
				measureCalculator = new ExtremaMeasureCalculator(dmi.getMeasureDataType().getMeasureDataType());
			}

		} else if (dmi instanceof EnergyMeasureItem) {
			clazz = IndexDataV1.class;
			final EnergyMeasureItem emi = (EnergyMeasureItem) dmi;
			final SubscriptionMeasureItem smi = getSubscriptionV2ByUID(emi.getSubscriptionUid());
			NavigableMap<Long, TariffHistoryWithCostItemDataResult> history = null;
			try {
				if (smi != null) {
					history = smi.getTariffsChangesHistory().getMapDataInternal();
				}
			} catch (final IllegalArgumentException e) {
				log(Level.ERROR, String.format("Cannot get subscription measure service : %s.", emi.getSubscriptionUid()), e);
			}

			// history is null when the subscription is unknown or its lookup threw. The calculator
			// is still created with that null value.
			measureCalculator = new IndexMeasureCalculator(history, this.tariffV2ById);
		}

		// clazz is set only when measureCalculator is set. Any other item type imports nothing and
		// logs a warning.
		if (clazz != null) {
			for (final ContentDataXml hM : hsM) {

				// A history file that fails to extract or unmarshal is passed on as null.
				measureCalculator.addDataV1((DataV1<? extends Number>) unmarshalHistoryXml(hM.getLocation(), clazz));

			}
			// Aggregates for each period are written hour through year. The current, still-open
			// period is initialised separately so later recording continues from it.
			addPeriodRawData(dmi, Period.HOUR, measureCalculator.getHourMeasureItems(), measureCalculator.getCurrentPeriodHourMeasureItems());
			addPeriodRawData(dmi, Period.DAY, measureCalculator.getDayMeasureItems(), measureCalculator.getCurrentPeriodDayMeasureItems());
			addPeriodRawData(dmi, Period.WEEK, measureCalculator.getWeekMeasureItems(), measureCalculator.getCurrentPeriodWeekMeasureItems());
			addPeriodRawData(dmi, Period.MONTH, measureCalculator.getMonthMeasureItems(), measureCalculator.getCurrentPeriodMonthMeasureItems());
			addPeriodRawData(dmi, Period.YEAR, measureCalculator.getYearMeasureItems(), measureCalculator.getCurrentPeriodYearMeasureItems());

			final List<MeasureItem> items = measureCalculator.getMeasureItems();
			if (items != null) {
				final int cpt = dmi.addRawData(items);
				logResult(Level.INFO, String.format("%d item datas imported", cpt));
			}
		} else {
			logResult(Level.WARN, "Nothing imported - Not implemented.");
		}
	}

	/**
	 * Import tariffs data V1.
	 */
	private void importTariffsDataV1() {

		// unmarshal the tariff content file
		ContentXml historiesMetadata = null;
		try {
			historiesMetadata = JAXBUnmarshalUtils.unmarshalXmlFileInZip(this.migrationFile, "Tariffs/content.xml", ContentXml.class);
		} catch (final UnmarshalException e) {
			log(Level.ERROR, "Cannot unmarshall tariff content xml.", e);
		}

		// get histories data folder then import data
		if (historiesMetadata != null) {
			countMeasureDataTotal(historiesMetadata.getDatas().size());
			for (final ContentDataXml historyMetadata : historiesMetadata.getDatas()) {
				importTariffDataV1(historyMetadata);

				countMeasureDataImported();
			}
		}

		// set current costs for tariff without historical data
		for (final Entry<Integer, Double> costByTariffId : this.tariffCostV1ByTariffId.entrySet()) {
			final TariffMeasureItem tariffV2 = getTariffV2ById(costByTariffId.getKey());
			if (tariffV2 != null) {
				Double cost = costByTariffId.getValue();

				// Cost V1 is €/m3 => we need to have cost in €/kl (>1000)
				final SubscriptionMeasureItem smi = getSubscriptionV2ByUID(tariffV2.getSubscriptionUid());
				// Water costs are multiplied by 1000. For example, a V1 cost of 3.2 becomes 3200.
				if ((smi != null) && EnergyType.WATER.equalsMode(smi.getEnergyType()))
					cost = cost * 1000;

				tariffV2.setTariffCost(new DateTime(0), cost);
			}
		}
	}

	/**
	 * Import tariff data V1.
	 *
	 * @param historyMetadata
	 *            the content data metadata
	 */
	private void importTariffDataV1(final ContentDataXml historyMetadata) {

		// getting the linked tariff V2 to save the cost
		final TariffMeasureItem tariffV2 = getTariffV2ById(Integer.parseInt(historyMetadata.getId()));
		if (tariffV2 != null) {

			// extracting Data file file
			extractFile(this.migrationFile, String.format("Tariffs/%s", historyMetadata.getLocation()));
			final File contentDataFile = asMigrationFile("_temp/" + String.format("Tariffs/%s", historyMetadata.getLocation()));

			// get histories data folder then import data
			TariffContentDataV1 costHistory = null;
			if (contentDataFile != null)
				try {
					// The extracted history file is itself a zip. Its single payload is the entry
					// named "0", which is read with the same zip helper as the outer archive.
					costHistory = JAXBUnmarshalUtils.unmarshalXmlFileInZip(contentDataFile, "0", TariffContentDataV1.class);
				} catch (final UnmarshalException e) {
					log(Level.ERROR, "Cannot unmarshall tariff data content xml.", e);
				}

			// load data
			if (costHistory != null) {
				final List<GenericDayDataV1> datas = costHistory.getCostDayData();
				boolean hasCost = false;
				for (final GenericDayDataV1 data : datas) {
					// Only the last value of each day is kept as that day's cost. Earlier changes
					// within the same day are dropped.
					Entry<Long, Number> lastCost = null; // save only the last
					// cost of the day
					try {
						lastCost = data.getValues().lastEntry();
					} catch (final ParseException e) {
						log(Level.ERROR, String.format("Tariff %s data content file error : %s", historyMetadata.getLocation(), e.getMessage()), e);
					}
					try {
						if (lastCost != null) {
							Double cost = lastCost.getValue().doubleValue();

							// Cost V1 is €/m3 => we need to have cost in €/kl
							// (>1000)
							final SubscriptionMeasureItem smi = getSubscriptionV2ByUID(tariffV2.getSubscriptionUid());
							// This is the same water ×1000 conversion as in the fallback loop. It
							// must stay consistent with that loop so historical and fallback costs
							// use one unit.
							if ((smi != null) && EnergyType.WATER.equalsMode(smi.getEnergyType()))
								cost = cost * 1000;

							tariffV2.setTariffCost(data.getDate(), cost);
							hasCost = true;
							logResult(Level.INFO, String.format("Insert cost %.4f at %s for %s", cost, data.getDate().toString(), tariffV2.getUID()));
						}
					} catch (final IllegalInstantException e) {
						log(Level.WARN, String.format("Illegal instant exception, data ignored : %s", e.getMessage()), e);
					}
				}

				// A tariff that received at least one dated cost is removed from
				// tariffCostV1ByTariffId. The fallback loop in importTariffsDataV1 therefore does
				// not overwrite its history with the single V1 cost at epoch.
				if (hasCost) {
					// remove the list because the costs are stored in V2
					this.tariffCostV1ByTariffId.remove(Integer.parseInt(historyMetadata.getId()));
				}
			}

		} else {
			logResult(Level.WARN, String.format("No tariff avalaible for tariff history %s", historyMetadata.getId()));
		}
	}

	/**
	 * Import subscriptions data V1.
	 */
	private void importSubscriptionsDataV1() {

		// unmarshal the subscription content file
		ContentXml historiesMetadata = null;
		try {
			historiesMetadata = JAXBUnmarshalUtils.unmarshalXmlFileInZip(this.migrationFile, "Subscriptions/content.xml", ContentXml.class);
		} catch (final UnmarshalException e) {
			log(Level.ERROR, "Cannot unmarshall subscriptions content xml.", e);
		}

		// get histories data folder then import data
		if (historiesMetadata != null) {
			countMeasureDataTotal(historiesMetadata.getDatas().size());
			for (final ContentDataXml historyMetadata : historiesMetadata.getDatas()) {
				importSubscriptionDataV1(historyMetadata);

				countMeasureDataImported();
			}
		}

	}

	/**
	 * Import subscription data V1.
	 *
	 * @param historyMetadata
	 *            the subscription data metadata
	 */
	private void importSubscriptionDataV1(final ContentDataXml historyMetadata) {
		// getting the linked subscription V2 to save the tariff ids
		final SubscriptionMeasureItem subscriptionV2 = getSubscriptionV2ById(Integer.parseInt(historyMetadata.getId()));

		if (subscriptionV2 != null) {

			logResult(Level.INFO, String.format("Import %s subscription data", subscriptionV2.getUID()));

			// extracting Data file file
			extractFile(this.migrationFile, String.format("Subscriptions/%s", historyMetadata.getLocation()));
			final File contentDataFile = asMigrationFile("_temp/" + String.format("Subscriptions/%s", historyMetadata.getLocation()));

			// get histories data folder then import data
			SubscriptionContentDataV1 tariffChangeHistory = null;
			if (contentDataFile != null)
				try {
					tariffChangeHistory = JAXBUnmarshalUtils.unmarshalXmlFileInZip(contentDataFile, "0", SubscriptionContentDataV1.class);

				} catch (final UnmarshalException e) {
					log(Level.ERROR, String.format("Cannot unsmarshal : %s", "_temp/" + String.format("Subscriptions/%s", historyMetadata.getLocation())), e);
				}

			if (tariffChangeHistory != null) {

				final List<GenericDayDataV1> datas = tariffChangeHistory.getTariffChangeDayData();
				final List<MeasureItem> measureItemToAdd = new ArrayList<>();

				// A ParseException or an invalid local instant, such as a time in a daylight
				// saving gap, skips only the rest of that day. Items already gathered from earlier
				// days are still added.
				for (final GenericDayDataV1 data : datas)
					try {

						// add items
						for (final Entry<Long, Number> entry : data.getValues().entrySet()) {

							// get the tariff id mapped to the tariff item V1 id
							final TariffMeasureItem tmi = getTariffV2ById(entry.getValue().intValue());
							// A V1 tariff id with no imported V2 tariff is still stored, with
							// index -1, so the time point of the change is not lost.
							int tariffIndex = -1;
							if (tmi != null)
								tariffIndex = tmi.getTariffId();

							// The entry key is an offset added to the day's date. For example, day
							// D plus 3600000 gives D plus one hour, assuming the key is in
							// milliseconds.
							final IntegerMeasureItem measureItem = new IntegerMeasureItem(data.getDate().plus(entry.getKey()), tariffIndex);
							measureItemToAdd.add(measureItem);
						}

					} catch (final ParseException e) {
						log(Level.WARN, String.format("Parse error : %s", e.getMessage()), e);
					} catch (final IllegalInstantException e) {
						log(Level.WARN, String.format("Illegal instant exception, data ignored : %s", e.getMessage()), e);
					}

				try {
					final int dataImported = subscriptionV2.addRawData(measureItemToAdd);
					logResult(Level.INFO, String.format("%d datas imported", dataImported));
				} catch (final IllegalStateException e) {
					log(Level.ERROR, e.getMessage(), e);
				}

			}

		} else {
			logResult(Level.WARN, String.format("No tariff avalaible for tariff history %s", historyMetadata.getId()));
		}

	}

	/**
	 * Add the period raw data and initialise the current period data.
	 *
	 * @param dmi
	 *            the measure
	 * @param period
	 *            the period to add
	 * @param periodRawData
	 *            the list of raw data to add
	 * @param currentPeriodMeasureItem
	 *            the current period data
	 */
	private void addPeriodRawData(final com.welvera.domovea.measures.services.MeasureItem dmi, final Period period, final List<MeasureItem> periodRawData,
			final List<MeasureItem> currentPeriodMeasureItem) {
		// Empty or null lists are skipped independently. A measure can therefore get a current
		// period with no closed periods, or the reverse.
		if ((periodRawData != null) && !periodRawData.isEmpty()) {
			final int cpt = dmi.addRawData(period, periodRawData);
			logResult(Level.INFO, String.format("%d %s datas imported", cpt, period.getPeriod()));
		}

		if ((currentPeriodMeasureItem != null) && !currentPeriodMeasureItem.isEmpty()) {
			dmi.initPeriodData(period, currentPeriodMeasureItem);
			logResult(Level.INFO, String.format("%s current period initiated", period.getPeriod()));
		}
	}

	/**
	 * Gets the device map as V2 with urn V1.
	 *
	 * @param urn
	 *            the urn V1
	 * @return the device V2
	 */
	private CommonDeviceFunctional getDeviceV2ByUrn(final String urn) {
		CommonDeviceFunctional result = null;
		// A null map or an unknown URN gives null. Callers then leave the device or tariff link
		// out.
		if ((this.devicesV2ByUrnV1 != null) && this.devicesV2ByUrnV1.containsKey(urn))
			result = this.devicesV2ByUrnV1.get(urn);

		return result;
	}

	/**
	 * Gets the subscription V2.
	 *
	 * @param id
	 *            the id V1
	 * @return the subscription V2
	 */
	public SubscriptionMeasureItem getSubscriptionV2ById(final int id) {
		SubscriptionMeasureItem result = null;
		if (this.subscriptionV2ById.containsKey(id))
			result = this.subscriptionV2ById.get(id);

		return result;
	}

	/**
	 * Gets the subscription V2 by UID.
	 *
	 * @param uid
	 *            the uid
	 * @return the subscription V2
	 */
	private SubscriptionMeasureItem getSubscriptionV2ByUID(final String uid) {
		SubscriptionMeasureItem result = null;

		// Linear scan by UID with no early exit, so if two items share a UID the last one found
		// wins. A null uid never matches.
		for (final Entry<Integer, SubscriptionMeasureItem> s : this.subscriptionV2ById.entrySet()) {
			if (s.getValue().getUID().equals(uid))
				result = s.getValue();
		}

		return result;
	}

	/**
	 * Gets the tariff V2.
	 *
	 * @param id
	 *            the id V1
	 * @return the tariff V2
	 */
	public TariffMeasureItem getTariffV2ById(final int id) {
		TariffMeasureItem result = null;
		if (this.tariffV2ById.containsKey(id))
			result = this.tariffV2ById.get(id);

		return result;
	}

	/**
	 * Get migration file
	 *
	 * @param filename
	 *            the file name
	 * @return the file as a result
	 */
	private File asMigrationFile(final String filename) {
		if ((filename != null) && !"".equals(filename)) {
			// Both paths are normalized before startsWith, so "a/../.." segments cannot pass the
			// prefix check. A null or empty name returns null, and callers then skip the unmarshal
			// step.
			final Path baseFolder = this.migrationFolder.toAbsolutePath().normalize();
			final Path target = baseFolder.resolve(filename).normalize();
			if (target.startsWith(baseFolder))
				return new File(this.migrationFolder.toFile(), filename);

			logResult(Level.ERROR, String.format("File %s is outside the migration folder", filename));
		}

		return null;
	}

	/**
	 * Count measure imported.
	 */
	private void countMeasureImported() {
		this.measuresImportedCount++;
		setProgressStep(IMPORT_MEASURES_INDEX, this.measuresImportedCount);
	}

	/**
	 * Count measure data total.
	 *
	 * @param size
	 *            the measure data to import
	 */
	private void countMeasureDataTotal(final int size) {
		this.measuresDataTotalCount += size;
		setProgressStepMax(IMPORT_MEASURES_DATA_INDEX, this.measuresDataTotalCount);
	}

	/**
	 * Count measure data imported.
	 */
	private void countMeasureDataImported() {
		this.measuresDataImportedCount++;
		setProgressStep(IMPORT_MEASURES_DATA_INDEX, this.measuresDataImportedCount);
	}

	// HISTORY XML FILES

	/**
	 * Unmarshal history XML.
	 *
	 * @param <T>
	 *            the generic type
	 * @param historyLocation
	 *            the history location
	 * @param clazz
	 *            the object class
	 * @return the object (content DataXml, MeasureItem)
	 */
	private <T> T unmarshalHistoryXml(final String historyLocation, final Class<T> clazz) {
		T result = null;

		// unzip the file in the temp folder to read it after
		extractFile(this.migrationFile, String.format("Measures/%s", historyLocation));
		final File contentDataFile = asMigrationFile("_temp/" + String.format("Measures/%s", historyLocation));

		if (contentDataFile != null)
			try {
				result = JAXBUnmarshalUtils.unmarshalXmlFileInZip(contentDataFile, "0", clazz);

			} catch (final UnmarshalException e) {
				log(Level.ERROR, String.format("Cannot unmarshal : %s", "_temp/" + String.format("Measures/%s", historyLocation)), e);
			}

		return result;
	}

	/**
	 * Extract from the migration zip file the <code>zipFileName</code> into the temp folder
	 *
	 * @param file
	 *            the zip file
	 * @param zipFileName
	 *            the file name to extract from the zip
	 */
	private void extractFile(final File file, final String zipFileName) {
		// The whole archive is scanned on every call, so each history file costs one full pass
		// over the zip entries. Only an entry whose name equals zipFileName exactly is copied; if
		// none matches, nothing is written and no error is logged.
		try (ZipFile zipFile = new ZipFile(file)) {
			final Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				final ZipEntry zipEntry = entries.nextElement();
				final String zipEntryName = zipEntry.getName();

				if (zipEntryName.equals(zipFileName)) {
					final Path tempFolder = this.migrationFolder.resolve("_temp").toAbsolutePath().normalize();
					final Path tempOutPath = tempFolder.resolve(zipFileName).normalize();
					// A name such as "../x" would resolve outside the temp folder once normalized.
					// It is refused here, so only entries under _temp are ever written.
					if (tempOutPath.startsWith(tempFolder)) {
						final File tempOutFile = new File(this.migrationFolder.toFile(), "_temp/" + zipFileName);
						tempOutFile.getParentFile().mkdirs(); // Creating the folder
						// before
						copyZipToFile(zipFile, zipEntry, tempOutFile);
					} else {
						logResult(Level.ERROR, String.format("Cannot extract file %s : outside the temp folder", zipFileName));
					}
				}
			}
		} catch (final IOException e) {
			log(Level.ERROR, String.format("Cannot extract file %s : %s", zipFileName, e.getMessage()), e);
		}
	}

	/**
	 * Copy zip file to folder
	 *
	 * @param zipFile
	 *            The zip file to extract
	 * @param zipEntry
	 *            the file
	 * @param outputFile
	 *            the output file
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void copyZipToFile(final ZipFile zipFile, final ZipEntry zipEntry, final File outputFile) throws IOException {

		// Only the output stream is closed here. The entry's input stream is left to be released
		// when the ZipFile closes.
		try (OutputStream out = new FileOutputStream(outputFile)) {
			copy(zipFile.getInputStream(zipEntry), out);
		}
	}

	/**
	 * Copy from in to out.
	 *
	 * @param in
	 *            the input stream
	 * @param out
	 *            the output stream
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void copy(final InputStream in, final OutputStream out) throws IOException {
		// Copies in 2048-byte chunks until EOF, which read signals with -1. The input stream is
		// not closed here.
		final byte[] buffer = new byte[2048];

		int read = -1;

		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}
}
