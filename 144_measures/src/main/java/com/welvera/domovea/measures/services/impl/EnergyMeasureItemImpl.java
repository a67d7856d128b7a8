/*
 * Tracks a device's energy consumption per tariff, holding hour, day, week, month and year maps
 * keyed by tariff id, along with a day cost and a day tendency measured against yesterday, and
 * publishes every change as a property event. On registration, initValues loads the current
 * periods and yesterday's figures from the statistics service. After that, aggregator ITEM_ADDED
 * events and period-rollover events go through updatePeriodValues, which zero-fills the
 * subscription's tariffs before storing. Device property events either record a reading, tagged
 * with the current tariff id, or update that tariff id. Tariff cost events and setSubscriptionUid
 * recompute the day cost, and getEnergyHistory merges stored consumption with the tariff cost
 * histories.
 */
package com.welvera.domovea.measures.services.impl;

import com.welvera.domovea.measures.enums.EnergyType;
import com.welvera.domovea.measures.enums.Period;
import com.welvera.domovea.measures.result.EnergyHistoryWithCostDataResult;
import com.welvera.domovea.measures.result.impl.EnergyHistoryWithCostDataResultImpl;
import com.welvera.domovea.measures.services.EnergyMeasureItem;
import com.welvera.domovea.measures.services.SubscriptionMeasureItem;
import com.welvera.domovea.measures.services.TariffMeasureItem;
import com.welvera.domovea.measures.services.admin.impl.MeasuresAdminImpl;
import com.welvera.domovea.statistics.enums.PeriodAggregateType;
import com.welvera.domovea.statistics.result.IndexesDataResult;
import com.welvera.domovea.statistics.result.item.IndexesItemDataResult;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.MathUtils;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.event.Event;

/**
 * Implementation of the {@link com.welvera.domovea.measures.services.EnergyMeasureItem} service.
 */
public class EnergyMeasureItemImpl extends AbstractDeviceMeasureItem implements EnergyMeasureItem {

	// ***************
	// *** PROPERTIES
	// ***************

	@PropertyOption(name = "subscriptionUid", isPersistable = true)
	private String subscriptionUid;

	/**
	 * Name of the device property whose PROPERTY_CHANGED events carry the active tariff id; when
	 * set, getEventFilter also listens for it.
	 */
	@PropertyOption(name = "tariffPropertyName", isPersistable = true)
	private String tariffPropertyName;

	/**
	 * Last Integer tariff id received through tariffPropertyName; it stays null until the first
	 * such event and then takes precedence over the subscription's current tariff in getTariffId.
	 */
	private Integer tariffId;

	/**
	 * Tariff id used to tag stored readings when neither tariffId nor the subscription gives one.
	 */
	public static final int TARIFF_UNKNOWN_ID = -1;

	/**
	 * Scales raw electricity consumption before it is multiplied by a tariff cost, in both
	 * updateDayCost and pushTariffCostHistoryInternal; 2500 becomes 2.5.
	 */
	private static final double FACTOR_KWH_WH_CONVERT = 0.001;

	/**
	 * Running consumption per period, keyed by tariff id; null until initValues or resetData fills
	 * them, and each is replaced whole, never edited in place.
	 */
	private Map<Integer, Double> hourValues;
	private Map<Integer, Double> dayValues;
	private Map<Integer, Double> weekValues;
	private Map<Integer, Double> monthValues;
	private Map<Integer, Double> yearValues;

	/**
	 * Percentage of today's consumption against yesterday up to the same time, rounded; null when
	 * both days are zero or after resetData.
	 */
	private Double tendencyDay;
	private Double costDay;

	/**
	 * Yesterday's consumption per HOUR bucket, keyed by timestamp, each value already summed over
	 * tariffs; refreshed on each day rollover.
	 */
	private NavigableMap<Long, Double> yesterdayHoursValues;

	/**
	 * Yesterday's per-reading deltas for the hour matching the moment this was last refreshed;
	 * refreshed on each hour rollover so updateDayTendency can count the partial hour.
	 */
	private NavigableMap<Long, Double> yesterdayLastHourValues;

	/**
	 * Constructor. Call by the factory when creating the service.
	 *
	 * @param uid        The uid of the service
	 * @param properties The properties from the FI
	 * @param factory    The factory
	 */
	public EnergyMeasureItemImpl(String uid, Map<String, ?> properties, MeasuresAdminImpl factory) {
		super(uid, "ENERGY", properties, factory, true, true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void registerCallback() {
		// The period maps are filled only once the base registration has run, so initValues can
		// reach the factory's statistics service.
		super.registerCallback();
		initValues();
	}

	@Override
	protected void subscribeToMainEvent() {
		// While recording, the base class chooses the events to follow; otherwise only tariff
		// property changes of the linked subscription are followed, which is enough to keep the
		// day cost current.
		if (getIsRecording())
			super.subscribeToMainEvent();
		else
			subscribeTo("com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED", getTariffCostChangeFilter());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void unsubscribeToMainEvent() {
		if (subscriptionUid != null)
			subscribeTo("com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED", getTariffCostChangeFilter());
		else
			super.unsubscribeToMainEvent();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getEventFilter() {
		// Each condition is a complete LDAP filter and the list is OR-ed. For device D, property P
		// and tariff property T, the first condition reads
		// (&(uid=D)(|(property.name=P)(property.name=T))).
		List<String> conditions = new ArrayList<>();

		if (tariffPropertyName != null)
			conditions.add(String.format("(&(%1$s=%2$s)(|(%3$s=%4$s)(%5$s=%6$s)))", "uid", getDeviceUid(),
					"property.name", getDevicePropertyName(), "property.name", tariffPropertyName));
		else
			conditions.add(String.format("(&(%1$s=%2$s)(%3$s=%4$s))", "uid", getDeviceUid(), "property.name", getDevicePropertyName()));

		// Adds the tariff-item filter so currentTariffCost changes reach
		// handlePropertyChangedEvent.
		if (subscriptionUid != null)
			conditions.add(getTariffCostChangeFilter());

		return LdapFilterUtils.stringWithOperatorOr(conditions);
	}

	private String getTariffCostChangeFilter() {
		// Matches TARIFF measure items whose subscriptionUid equals this measure's, which are the
		// same items newAggregateIndexValues and updateDayCost enumerate.
		String mesureTypeFilter = LdapFilterUtils.stringEqual("measureType", "TARIFF");
		String subscriptionUidFilter = LdapFilterUtils.stringEqual("subscriptionUid", subscriptionUid);
		return LdapFilterUtils.stringWithOperatorAnd(mesureTypeFilter, subscriptionUidFilter);
	}

	public String getSubscriptionUid() {
		return subscriptionUid;
	}

	public void setSubscriptionUid(String newSubscriptionUid) {
		// Changing the subscription needs ADMIN_MEASURES EXEC permission; a null uid skips
		// validation and unlinks the measure.
		checkFIPermission("ADMIN_MEASURES", "EXEC");

		if (newSubscriptionUid != null) {
			EnergyType targetSubscriptionEnergyType = null;

			try {
				// A filter syntax error is only logged, which leaves the type null, so it ends in
				// the same "not exist" exception as a missing subscription.
				targetSubscriptionEnergyType = FIUtils.runServiceByFilter(LdapFilterUtils.stringEqual("uid", newSubscriptionUid),
						SubscriptionMeasureItem.class, bundleContext, subscription -> subscription.getEnergyType());
			} catch (InvalidSyntaxException e1) {
				logError(String.format("[EnergyMeasureItemImpl] setSubscriptionUid : %s", newSubscriptionUid), e1);
			}

			if (targetSubscriptionEnergyType == null)
				throw new IllegalArgumentException(String.format("Subscription %s not exist.", newSubscriptionUid));

			// The subscription's energy type must match this measure's type through equalsMode;
			// otherwise nothing is changed.
			if (!targetSubscriptionEnergyType.equalsMode(measureType))
				throw new IllegalArgumentException(String.format("Can not set a %s subscription type for this measure.", targetSubscriptionEnergyType.getEnergyType()));
		}

		// The field is assigned before resubscribing and recomputing the cost, because both read
		// subscriptionUid to build their filters.
		String oldValue = subscriptionUid;
		subscriptionUid = newSubscriptionUid;

		// On réabonne l'évènement principal.
		this.subscribeToMainEvent();

		// MAJ du tarif du jour.
		updateDayCost();

		propertyChanged("subscriptionUid", subscriptionUid, oldValue, false);
	}

	/**
	 * Each getter builds a new String-keyed copy for callers; it returns null, not an empty map,
	 * until the period has been initialised.
	 */
	public Map<String, Double> getHourValues() {
		return hourValues != null ? convertToMapKeyString(hourValues) : null;
	}

	public Map<String, Double> getDayValues() {
		return dayValues != null ? convertToMapKeyString(dayValues) : null;
	}

	public Map<String, Double> getWeekValues() {
		return weekValues != null ? convertToMapKeyString(weekValues) : null;
	}

	public Map<String, Double> getMonthValues() {
		return monthValues != null ? convertToMapKeyString(monthValues) : null;
	}

	public Map<String, Double> getYearValues() {
		return yearValues != null ? convertToMapKeyString(yearValues) : null;
	}

	/**
	 * The totals add up every tariff's value in the matching period map, so a reset period reports
	 * 0.0 while an uninitialised one reports null.
	 */
	public Double getHourTotalValue() {
		return hourValues != null ? sumMapValues(hourValues) : null;
	}

	public Double getDayTotalValue() {
		return dayValues != null ? sumMapValues(dayValues) : null;
	}

	public Double getWeekTotalValue() {
		return weekValues != null ? sumMapValues(weekValues) : null;
	}

	public Double getMonthTotalValue() {
		return monthValues != null ? sumMapValues(monthValues) : null;
	}

	public Double getYearTotalValue() {
		return yearValues != null ? sumMapValues(yearValues) : null;
	}

	public Double getDayCostTotalValue() {
		return costDay;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void handleDatetimeChangeEvent(String period) {
		// Rollover events start a new period with an empty increment, so updatePeriodValues leaves
		// only the zero entries of the subscription's tariffs.
		logDebug("handleDatetimeChangeEvent : {}", period);

		Period p = null;

		if ("hour".equals(period)) {
			p = Period.HOUR;
			// On each new hour, yesterday's readings for that same hour are reloaded so the
			// tendency can count the partial hour.
			initYesdertayUncompletedHourValues();
		} else if ("day".equals(period)) {
			p = Period.DAY;
			// On each new day, yesterday's hourly totals are reloaded; the DAY branch below then
			// also recomputes the tendency and the cost.
			initYesdertayCompleteHoursValues();
		} else if ("week".equals(period)) {
			p = Period.WEEK;
		} else if ("month".equals(period)) {
			p = Period.MONTH;
		} else if ("year".equals(period)) {
			p = Period.YEAR;
		}

		if (p != null)
			updatePeriodValues(p, new HashMap<>());
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void handleAggregatorEvent(Event event) {
		// Only ITEM_ADDED events are handled; other topics are ignored without logging.
		if ("com/welvera/services/datahistory/AggregatorEvent/ITEM_ADDED".equals(event.getTopic())) {
			if (event.getProperty("value") instanceof Map) {
				// The map is read as tariff id to consumption for the period named by the event's
				// kind property, and it replaces that period's values after zero-filling.
				Map<Integer, Double> values = (Map<Integer, Double>) event.getProperty("value");
				Period period = Period.getPeriodTypeFromString(event.getProperty("kind").toString());
				logDebug("handleAggregatorEvent, aggregate : {} value {}.", period, values);
				updatePeriodValues(period, values);
			} else {
				logDebug("handleAggregatorEvent data type received not supported.");
			}
		}
	}

	// ***************
	// *** INTERNAL
	// ***************

	/**
	 * {@inheritDoc}
	 * Surcharge :
	 * Ajoute le tarif en cours à l'objet envoyé.
	 */
	@Override
	protected void sendObjectItemToMeasureStorage(Object obj) {
		// Each stored reading is wrapped as a one-entry map keyed by the current tariff id, e.g.
		// {3: reading}, or {-1: reading} when no tariff is known; null readings are only logged.
		if (obj != null) {
			Map<Integer, Object> valueWithTariff = new HashMap<>();
			valueWithTariff.put(getTariffId(), obj);
			super.sendObjectItemToMeasureStorage(valueWithTariff);
		} else {
			logDebug("sendObjectItemToMeasureStorage : try to send null value to database.");
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * Update all aggregate value with a empty map.
	 */
	@Override
	public void resetData() {
		// Empty maps rather than null make every period total 0.0, and the tendency and cost are
		// cleared to null, each firing an event only if it changed.
		super.resetData();

		updateHourValues(new HashMap<>());
		updateDayValues(new HashMap<>());
		updateWeekValues(new HashMap<>());
		updateMonthValues(new HashMap<>());
		updateYearValues(new HashMap<>());

		propertyTendencyDayChanged(null);
		propertyCostDayChanged(null);
	}

	/**
	 * Retourne une nouvelle Map pour les valeures agrégées.
	 * Parcourt tous les tarif de la subsription courante pour mise à 0 les valeurs initiales.
	 *
	 * @return
	 */
	private Map<Integer, Double> newAggregateIndexValues() {
		// The subscription's tariffs are pre-set to 0.0 so every tariff appears in the published
		// maps; with tariffs 1 and 2 and an increment of {1: 40.0}, updatePeriodValues yields {1:
		// 40.0, 2: 0.0}. Without a subscription the map stays empty.
		Map<Integer, Double> result = new HashMap<>();

		if (subscriptionUid != null)
			try {
				String tariffFilter = LdapFilterUtils.stringEqual("subscriptionUid", subscriptionUid);
				FIUtils.forEachServiceByFilter(tariffFilter, TariffMeasureItem.class, bundleContext, tariff -> result.put(tariff.getTariffId(), 0.0d));
			} catch (InvalidSyntaxException e) {
				logError("newAggregateIndexValues InvalidSyntaxException", e);
			}

		return result;
	}

	/**
	 * Retourne le tariff ID actuel de la topologie.
	 *
	 * @return
	 */
	private int getTariffId() {
		// Resolution order is the tariff id last received from the device, then the subscription's
		// current tariff, then TARIFF_UNKNOWN_ID with a warning.
		Integer currentTariffId = null;
		if (tariffId != null) {
			currentTariffId = tariffId;
		} else if (subscriptionUid != null) {
			try {
				currentTariffId = FIUtils.runServiceByFilter(LdapFilterUtils.stringEqual("uid", subscriptionUid),
						SubscriptionMeasureItem.class, bundleContext, subscription -> subscription.getCurrentTariffId());
			} catch (InvalidSyntaxException e) {
				logError("getCurrentTariffId InvalidSyntaxException", e);
			}
		}

		// pas de subscription id ou bien souscription sans tariffId.
		if (currentTariffId == null) {
			logWarn(String.format("No tariff found for the %s measure.", getUID()));
			currentTariffId = EnergyMeasureItemImpl.TARIFF_UNKNOWN_ID;
		}

		return currentTariffId;
	}

	/**
	 * Converti une HashMap<Integer, Double> en HashMap<String, Double>
	 * convertion du tarifId de type Integer en String.
	 *
	 * @param values
	 * @return
	 */
	private Map<String, Double> convertToMapKeyString(Map<Integer, Double> values) {
		// Integer keys become their decimal text, e.g. {1: 2.5} becomes {"1": 2.5}; values are
		// carried over unchanged.
		Map<String, Double> convertedValues = new HashMap<>();

		for (Map.Entry<Integer, Double> index : values.entrySet())
			convertedValues.put(index.getKey().toString(), index.getValue());

		return convertedValues;
	}

	/**
	 * Retourn la somme des value de la map.
	 *
	 * @param mapValues
	 * @return
	 */
	private Double sumMapValues(Map<Integer, Double> mapValues) {
		// A null map gives null and an empty map gives 0.0; null values are skipped, so {1: 2.0,
		// 2: null} sums to 2.0.
		Double sum = null;
		if (mapValues != null) {
			sum = 0.0;
			for (Double d : mapValues.values()) {
				if (d != null)
					sum += d;
			}
		}

		return sum;
	}

	/**
	 * Mise à jour d'une période.
	 *
	 * @param period    période à mettre à jour.
	 * @param newValues Données à incrémenter.
	 */
	private void updatePeriodValues(Period period, Map<Integer, Double> newValues) {
		// Incoming values override the zero defaults key by key; tariffs not in the subscription
		// are kept as sent.
		Map<Integer, Double> values = newAggregateIndexValues();
		values.putAll(newValues);

		// Only DAY has follow-ups, because the tendency and the cost both read dayValues and must
		// see the new map.
		switch (period) {
			case HOUR: updateHourValues(values); break;
			case DAY:
				updateDayValues(values);
				updateDayTendency();
				updateDayCost();
				break;
			case WEEK: updateWeekValues(values); break;
			case MONTH: updateMonthValues(values); break;
			case YEAR: updateYearValues(values); break;
			default: /* do nothing. */
		}
	}

	/**
	 * Mise à jour des valeurs de l'heure.
	 *
	 * @param newValues
	 */
	private void updateHourValues(Map<Integer, Double> newValues) {
		// The previous total is computed before any event fires, so listeners receive both old and
		// new values for the map and for its total; the other period updaters follow the same
		// order.
		Map<Integer, Double> oldValues = hourValues;
		hourValues = newValues;
		Double oldConsumptionValue = sumMapValues(oldValues);
		propertyMapValueChanged("hourValues", hourValues, oldValues);
		propertyChanged("hourTotalValue", sumMapValues(hourValues), oldConsumptionValue, false);
	}

	/**
	 * Mise à jour des valeurs du jour.
	 *
	 * @param newValues
	 */
	private void updateDayValues(Map<Integer, Double> newValues) {
		Map<Integer, Double> oldValues = dayValues;
		dayValues = newValues;
		Double oldConsumptionValue = sumMapValues(oldValues);
		propertyMapValueChanged("dayValues", dayValues, oldValues);
		propertyChanged("dayTotalValue", sumMapValues(dayValues), oldConsumptionValue, false);
	}

	/**
	 * Mise à jour des valeurs de la semaine.
	 *
	 * @param newValues
	 */
	private void updateWeekValues(Map<Integer, Double> newValues) {
		Map<Integer, Double> oldValues = weekValues;
		weekValues = newValues;
		Double oldConsumptionValue = sumMapValues(oldValues);
		propertyMapValueChanged("weekValues", weekValues, oldValues);
		propertyChanged("weekTotalValue", sumMapValues(weekValues), oldConsumptionValue, false);
	}

	/**
	 * Mise à jour des valeurs du mois.
	 *
	 * @param newValues
	 */
	private void updateMonthValues(Map<Integer, Double> newValues) {
		Map<Integer, Double> oldValues = monthValues;
		monthValues = newValues;
		Double oldConsumptionValue = sumMapValues(oldValues);
		propertyMapValueChanged("monthValues", monthValues, oldValues);
		propertyChanged("monthTotalValue", sumMapValues(monthValues), oldConsumptionValue, false);
	}

	/**
	 * Mise à jour des valeurs de l'année.
	 *
	 * @param newValues
	 */
	private void updateYearValues(Map<Integer, Double> newValues) {
		Map<Integer, Double> oldValues = yearValues;
		yearValues = newValues;
		Double oldConsumptionValue = sumMapValues(oldValues);
		propertyMapValueChanged("yearValues", yearValues, oldValues);
		propertyChanged("yearTotalValue", sumMapValues(yearValues), oldConsumptionValue, false);
	}

	/**
	 * Lance un évènement de changement de propriété.
	 * Converti les maps en Map<String, Double>.
	 *
	 * @param property
	 * @param newValues
	 * @param oldValues
	 */
	private void propertyMapValueChanged(String property, Map<Integer, Double> newValues, Map<Integer, Double> oldValues) {
		// Listeners always see String-keyed copies, matching what getHourValues and the other
		// getters return.
		propertyChanged(property, newValues != null ? convertToMapKeyString(newValues) : null, oldValues != null ? convertToMapKeyString(oldValues) : null, false);
	}

	public EnergyHistoryWithCostDataResult getEnergyHistory(PeriodAggregateType period, String beginPeriodDate, String endPeriodDate) {
		// History needs ADMIN_MEASURES EXEC permission and a statistics service; ITEM granularity
		// is rejected before any query.
		checkFIPermission("ADMIN_MEASURES", "EXEC");
		checkStatisticsService();

		if (PeriodAggregateType.ITEM.equals(period)) {
			throw new IllegalArgumentException("Request by ITEM is not implemented yet.");
		}

		// The factory returns the two parsed dates in order; dates[0] is the start and dates[1]
		// the end for both the result and the query.
		DateTime[] dates = myFactory.convertAndOrderDateToStatisticsRequest(period, beginPeriodDate, endPeriodDate);
		EnergyHistoryWithCostDataResultImpl resultEnergyWithCostHistory = new EnergyHistoryWithCostDataResultImpl(period, dates[0], dates[1]);
		// If the statistics service returns null, the result keeps only its period and bounds,
		// with no consumption and no costs.
		IndexesDataResult energyHistory = myFactory.getStatisticsService().getIndexesData(period, dates[0], dates[1], getTargetId(), true);

		if (energyHistory != null) {
			// Ajoute les consommations.
			resultEnergyWithCostHistory.pushIndexesConsumption(energyHistory);

			// Cost histories need the linked subscription's tariffs, so without one only
			// consumption is returned.
			if (subscriptionUid != null) {
				pushTariffCostHistoryInternal(resultEnergyWithCostHistory);
			}
		}

		return resultEnergyWithCostHistory;
	}

	/**
	 * Ajoute l'historique des coûts des tarifs au résultat.
	 *
	 * @param resultEnergyWithCostHistory
	 */
	private void pushTariffCostHistoryInternal(EnergyHistoryWithCostDataResultImpl resultEnergyWithCostHistory) {
		try {
			// The energy type is read once so the lambda can choose, for every tariff, whether to
			// scale by FACTOR_KWH_WH_CONVERT; a filter error is logged and adds no costs.
			EnergyType energyType = FIUtils.runServiceByFilter(LdapFilterUtils.stringEqual("uid", subscriptionUid),
					SubscriptionMeasureItem.class, bundleContext, subscription -> subscription.getEnergyType());

			FIUtils.forEachServiceByFilter(LdapFilterUtils.stringEqual("subscriptionUid", subscriptionUid),
					TariffMeasureItem.class, bundleContext, tariff -> {
						if (EnergyType.ELECTRICITY.equals(energyType)) {
							resultEnergyWithCostHistory.pushTariffCostHistory(tariff.getTariffId(), tariff.getTariffCostHistory(), FACTOR_KWH_WH_CONVERT);
						} else {
							resultEnergyWithCostHistory.pushTariffCostHistory(tariff.getTariffId(), tariff.getTariffCostHistory());
						}
					});
		} catch (InvalidSyntaxException e) {
			logError("pushTariffCostHistoryInternal InvalidSyntaxException", e);
		}
	}

	@Override
	protected void handlePropertyChangedEvent(Event event) {
		// Events without a property name are ignored. The device property goes to the base class,
		// the tariff property updates tariffId, and currentTariffCost changes from tariff items
		// recompute the cost.
		if (event.containsProperty("property.name")) {
			String propertyName = (String) event.getProperty("property.name");

			if (propertyName.equals(getDevicePropertyName())) {
				super.handlePropertyChangedEvent(event);
			} else if (propertyName.equals(tariffPropertyName)) {
				Object obj = event.getProperty("property.value.new");
				// A non-Integer or null value keeps the previous tariffId, so later readings stay
				// tagged with the last valid id.
				if (obj != null && obj instanceof Integer) {
					logDebug("handlePropertyChangedEvent : received a tariff id : {}.", obj.toString());
					tariffId = (Integer) obj;
				} else {
					logWarn("handlePropertyChangedEvent : received a tariff id in a wrong type or null.");
				}
			} else if (propertyName.equals("currentTariffCost")) {
				handleTariffCostChanged();
			} else {
				logWarn("handlePropertyChangedEvent : unknow {} property handled", propertyName);
			}
		}
	}

	public Double getDayTendency() {
		return tendencyDay;
	}

	/**
	 * Initialiser les valeurs d'hier.
	 */
	private void initYesdertayCompleteHoursValues() {
		// Fetches yesterday from its first to its last instant at HOUR granularity; each timestamp
		// key holds the sum of that bucket's tariff values.
		yesterdayHoursValues = new TreeMap<>();
		DateTime yesterdayFirstDayInstant = DateTimeUtil.getFirstInstantOfDay(DateTimeUtil.getNow().minusDays(1));
		DateTime yesterdayLastDayInstant = DateTimeUtil.getLastInstantOfDay(DateTimeUtil.getNow().minusDays(1));
		yesterdayHoursValues.putAll(getConsumptionValuesFromDataBase(PeriodAggregateType.HOUR, yesterdayFirstDayInstant, yesterdayLastDayInstant));
		logDebug("initYesdertayCompleteHoursValues - init {} values by HOUR : {}", yesterdayFirstDayInstant.toString(), yesterdayHoursValues.toString());
	}

	/**
	 * Initialiser les valeurs d'une heure incomplete d'hier.
	 */
	private void initYesdertayUncompletedHourValues() {
		yesterdayLastHourValues = new TreeMap<>();
		// Covers the hour of yesterday that contains the current time of day, at ITEM granularity,
		// so each value is a delta between successive readings.
		DateTime yesterdayFirstHourInstant = DateTimeUtil.getFirstInstantOfHour(DateTimeUtil.getNow().minusDays(1));
		DateTime yesterdayLastHourInstant = DateTimeUtil.getLastInstantOfHour(DateTimeUtil.getNow().minusDays(1));
		yesterdayLastHourValues.putAll(getConsumptionValuesFromDataBase(PeriodAggregateType.ITEM, yesterdayFirstHourInstant, yesterdayLastHourInstant));
		logDebug("initYesdertayUncompleteHourValues - init {} values by ITEM : {}", yesterdayFirstHourInstant.toString(), yesterdayLastHourValues.toString());
	}


	/**
	 * Récupérer les données de consommation pour une période donnée.
	 *
	 * @param period
	 * @param begin
	 * @param end
	 * @return
	 */
	private NavigableMap<Long, Double> getConsumptionValuesFromDataBase(PeriodAggregateType period, DateTime begin, DateTime end) {
		NavigableMap<Long, Double> result = new TreeMap<>();
		NavigableMap<Long, IndexesItemDataResult> energyHistory = getIndexesDataResultFromDataBase(period, begin, end);
		// ITEM data holds raw readings and is differenced, while aggregated data already holds
		// consumption and is only summed across tariffs.
		if (PeriodAggregateType.ITEM.equals(period)) {
			result = getSubstractItemHistory(energyHistory);
		} else {
			result = getSumAggregatorHistory(energyHistory);
		}

		return result;
	}

	/**
	 * Faire la somme des consommation par tarif.
	 *
	 * @param energyHistory
	 * @return
	 */
	private NavigableMap<Long, Double> getSumAggregatorHistory(NavigableMap<Long, IndexesItemDataResult> energyHistory) {
		NavigableMap<Long, Double> result = new TreeMap<>();

		for (Map.Entry<Long, IndexesItemDataResult> item : energyHistory.entrySet()) {
			if (item.getValue() != null) {
				// Entries with a null value are skipped; every other key is kept even if its
				// tariffs sum to 0.0.
				Double itemConsumption = sumMapValues(item.getValue().getRawIndexes());
				result.put(item.getKey(), itemConsumption);
			}
		}

		return result;
	}

	/**
	 * Faire la soustration des consommation par tarif.
	 *
	 * @param energyHistory
	 * @return
	 */
	private NavigableMap<Long, Double> getSubstractItemHistory(NavigableMap<Long, IndexesItemDataResult> energyHistory) {
		// Result is keyed by timestamp only, so when one entry holds several tariffs their deltas
		// are summed at that key. The first reading seen for a tariff yields 0.0 because there is
		// no earlier index to subtract from.
		NavigableMap<Long, Double> result = new TreeMap<>();
		// Example for one tariff 1: readings 100 then 104 then {1: 110, 2: 50} give 0.0, 4.0, then
		// 6.0 + 0.0 = 6.0, since tariff 2's first reading adds nothing.
		Map<Integer, Double> previousValueByTariff = new HashMap<>();

		for (Map.Entry<Long, IndexesItemDataResult> item : energyHistory.entrySet()) {
			if (item.getValue() != null) {
				for (Map.Entry<Integer, Double> cbt : item.getValue().getRawIndexes().entrySet()) {
					if (previousValueByTariff.containsKey(cbt.getKey())) {
						Double previous = previousValueByTariff.get(cbt.getKey());
						result.merge(item.getKey(), cbt.getValue() - previous, Double::sum);
					} else {
						result.merge(item.getKey(), 0.0d, Double::sum);
					}
					previousValueByTariff.put(cbt.getKey(), cbt.getValue());
				}
			}
		}
		return result;
	}

	/**
	 * Récupérer les données de consommation totale par index du compteur pour une période donnée.
	 *
	 * @param period
	 * @param begin
	 * @param end
	 * @return
	 */
	private Map<Integer, Double> getTotalIndexesConsumptionValuesFromDataBase(PeriodAggregateType period, DateTime begin, DateTime end) {
		// Adds each tariff's values across all buckets of the range; buckets {1: 3.0} and {1: 2.0,
		// 2: 1.0} give {1: 5.0, 2: 1.0}.
		Map<Integer, Double> result = new HashMap<>();
		NavigableMap<Long, IndexesItemDataResult> energyHistory = getIndexesDataResultFromDataBase(period, begin, end);
		for (Map.Entry<Long, IndexesItemDataResult> item : energyHistory.entrySet()) {
			for (Map.Entry<Integer, Double> c : item.getValue().getRawIndexes().entrySet()) {
				if (result.containsKey(c.getKey())) {
					result.put(c.getKey(), result.get(c.getKey()) + c.getValue());
				} else {
					result.put(c.getKey(), c.getValue());
				}
			}
		}

		return result;
	}

	/**
	 * Récupérer un map d'index par période de temps.
	 *
	 * @param period
	 * @param begin
	 * @param end
	 * @return
	 */
	private NavigableMap<Long, IndexesItemDataResult> getIndexesDataResultFromDataBase(PeriodAggregateType period, DateTime begin, DateTime end) {
		// An empty map is returned when the statistics service is absent or returns null, so
		// callers can iterate without checks.
		NavigableMap<Long, IndexesItemDataResult> result = new TreeMap<>();

		if (myFactory.getStatisticsService() != null) {
			IndexesDataResult energyHistory = myFactory.getStatisticsService().getIndexesData(period, begin, end, getTargetId(), true);
			if (energyHistory != null) {
				result = energyHistory.getMapDataInternal();
			}
		}
		return result;
	}


	/**
	 * Initial et MAJ du tarif du jour.
	 */
	private void updateDayCost() {
		Double cost = null;

		// Without a subscription or day values the cost stays null. Once at least one tariff is
		// found, it starts at 0.0 even if no consumption matches.
		if (dayValues != null && subscriptionUid != null) {
			String filter = LdapFilterUtils.stringEqual("subscriptionUid", subscriptionUid);
			Map<Integer, Double> mapTariffs = new HashMap<>();
			try {
				// Collects the current cost of each tariff of the subscription; a filter error is
				// logged and leaves the map empty, so the cost stays null.
				FIUtils.forEachServiceByFilter(filter, TariffMeasureItem.class, bundleContext, tariff -> mapTariffs.put(tariff.getTariffId(), tariff.getCurrentTariffCost()));
			} catch (InvalidSyntaxException e) {
				logError("updateDayCost invalid filter {}", filter, e);
			}

			for (Map.Entry<Integer, Double> tariff : mapTariffs.entrySet()) {
				if (cost == null) {
					cost = 0.0d;
				}
				Double consumption = dayValues.get(tariff.getKey());
				if (consumption != null && tariff.getValue() != null) {
					// For electricity the consumption is scaled first: 2500 on a tariff costing
					// 0.2 adds 2.5 × 0.2 = 0.5; other types multiply directly. A tariff with no
					// day entry or no cost adds nothing.
					if (EnergyType.ELECTRICITY.equalsMode(measureType)) {
						cost += (consumption * FACTOR_KWH_WH_CONVERT) * tariff.getValue();
					} else {
						cost += (consumption * tariff.getValue());
					}
				}
			}
		}

		// The sum goes through MathUtils.roundDoubleValue with 2 as the precision argument before
		// it is published.
		if (cost != null)
			cost = MathUtils.roundDoubleValue(cost, 2);

		propertyCostDayChanged(cost);
	}

	/**
	 * Mise à jour de la tendance de la journée.
	 */
	private void updateDayTendency() {
		// On récupère les données d'hier.
		initYesterdayValues();

		// On calcule la consommation d'hier jusqu'à maintenant.
		// yesterday hours from 00:00 to X:00 + yesterday current hour from X:00 to actual.
		DateTime today = DateTimeUtil.getNow();
		// The same time of day yesterday bounds the comparison window, so today is compared with
		// an equal stretch of yesterday.
		DateTime yesterday = today.minusDays(1);
		double yesterdayConsumption = 0d;

		if (yesterdayHoursValues != null && yesterdayLastHourValues != null) {
			// At 14:30 this keeps hourly keys strictly below yesterday 13:30, then adds reading
			// deltas keyed before yesterday 14:30 from the hour held in yesterdayLastHourValues.
			NavigableMap<Long, Double> subYesterdayCompleteHoursValues = yesterdayHoursValues.headMap(yesterday.minusHours(1).getMillis(), false);
			if (subYesterdayCompleteHoursValues != null) {
				yesterdayConsumption += subYesterdayCompleteHoursValues.values().stream().mapToDouble(Double::doubleValue).sum();
				if (logger.isDebugEnabled()) {
					logDebug("updateDayTendency - yesterday {} to {} : {}",
							DateTimeUtil.getFirstInstantOfDay(yesterday), DateTimeUtil.getLastInstantOfHour(yesterday.minusHours(1)), subYesterdayCompleteHoursValues.toString());
				}
			}
			NavigableMap<Long, Double> subYesterdayValues = yesterdayLastHourValues.headMap(yesterday.getMillis(), false);
			if (subYesterdayValues != null) {
				yesterdayConsumption += subYesterdayValues.values().stream().mapToDouble(Double::doubleValue).sum();
				if (logger.isDebugEnabled()) {
					logDebug("updateDayTendency - yesterday {} to {} : {}",
							DateTimeUtil.getFirstInstantOfHour(yesterday), yesterday, subYesterdayValues.toString());
				}
			}
		} else {
			logDebug("Can not update tendency, yesterday values are null.");
		}

		// Today's consumption is the total of dayValues over all tariffs.
		double todayConsumption = (dayValues != null ? sumMapValues(dayValues) : 0d);

		Double result = null;
		// With yesterday at 10 and today at 12, the tendency is 1200 / 10 - 100 = 20. With
		// yesterday at zero and today above zero, it is set to 100; with both zero it stays null.
		if (!MathUtils.isEqual(yesterdayConsumption, 0d)) {
			result = ((todayConsumption * 100) / yesterdayConsumption) - 100;
		} else if(!MathUtils.isEqual(todayConsumption, 0d)) {
			result = 100d;
		}

		logDebug("updateDayTendency - yesterdayConsumption : {}, todayConsumption : {}, tendency : {}",
				yesterdayConsumption, todayConsumption, result);

		if (result != null) {
			result = MathUtils.roundDoubleValue(result, 2);
		}

		// update de la valeur
		propertyTendencyDayChanged(result);
	}

	/**
	 * Initialiser les valeurs d'hier si celles-ci sont null.
	 */
	private void initYesterdayValues() {
		// Each set loads only while null, so rollover reloads are not repeated here.
		if (yesterdayHoursValues == null) {
			initYesdertayCompleteHoursValues();
		}

		if (yesterdayLastHourValues == null) {
			initYesdertayUncompletedHourValues();
		}
	}

	/**
	 * Initialiser les valeurs de tout les aggregateurs.
	 */
	private void initValues() {
		// Without a statistics service nothing is loaded and every period stays null. Each period
		// runs from its first to its last instant around the current time.
		if (myFactory.getStatisticsService() != null) {
			DateTime begin = DateTimeUtil.getFirstInstantOfHour(DateTimeUtil.getNow());
			DateTime end = DateTimeUtil.getLastInstantOfHour(begin);
			// Day values are stored before the tendency and cost are computed below, because both
			// read dayValues.
			updateHourValues(getTotalIndexesConsumptionValuesFromDataBase(PeriodAggregateType.HOUR, begin, end));

			begin = DateTimeUtil.getFirstInstantOfDay(DateTimeUtil.getNow());
			end = DateTimeUtil.getLastInstantOfDay(begin);
			updateDayValues(getTotalIndexesConsumptionValuesFromDataBase(PeriodAggregateType.DAY, begin, end));

			begin = DateTimeUtil.getFirstInstantOfWeek(DateTimeUtil.getNow());
			end = DateTimeUtil.getLastInstantOfWeek(begin);
			updateWeekValues(getTotalIndexesConsumptionValuesFromDataBase(PeriodAggregateType.WEEK, begin, end));

			begin = DateTimeUtil.getFirstInstantOfMonth(DateTimeUtil.getNow());
			end = DateTimeUtil.getLastInstantOfMonth(begin);
			updateMonthValues(getTotalIndexesConsumptionValuesFromDataBase(PeriodAggregateType.MONTH, begin, end));

			begin = DateTimeUtil.getFirstInstantOfYear(DateTimeUtil.getNow());
			end = DateTimeUtil.getLastInstantOfYear(begin);
			updateYearValues(getTotalIndexesConsumptionValuesFromDataBase(PeriodAggregateType.YEAR, begin, end));

			// récupération des valeurs d'hier.
			initYesterdayValues();

			// Calcul de la tendance et du cout du jour.
			updateDayTendency();
			updateDayCost();

		}
	}

	/**
	 * Mise à jour de la tendance du jour.
	 *
	 * @param newValue
	 */
	private void propertyTendencyDayChanged(Double newValue) {
		// An event fires only when MathUtils.isEqual reports a difference, so repeated identical
		// values stay silent.
		if (!MathUtils.isEqual(newValue, tendencyDay)) {
			Double oldTendencyDay = tendencyDay;
			tendencyDay = newValue;
			propertyChanged("dayTendency", tendencyDay, oldTendencyDay, false);
		}
	}

	/**
	 * Mise à jour du cout du jours.
	 *
	 * @param newValue
	 */
	private void propertyCostDayChanged(Double newValue) {
		// Fires dayCostTotalValue only on a change reported by MathUtils.isEqual, as for the
		// tendency.
		if (!MathUtils.isEqual(newValue, costDay)) {
			Double oldCostDay = costDay;
			costDay = newValue;
			propertyChanged("dayCostTotalValue", costDay, oldCostDay, false);
		}
	}

	/**
	 * Mise à jour de cout du jour si l'un des tarif évolue.
	 */
	private void handleTariffCostChanged() {
		// A tariff's price change only affects the cost; consumption maps and the tendency are
		// left as they are.
		updateDayCost();
	}
}
