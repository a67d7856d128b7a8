/*
 * Holds the cost of one tariff of a subscription, identified by subscriptionUid and tariffId, as a
 * dated series of costs. It subscribes to no events; the only writers are setCurrentTariffCost and
 * the two setTariffCost calls. Each write checks that the cost is non-null, non-negative and has
 * at most four decimals, rounds it and stores it dated at 00:00 of its effective day.
 * currentTariffCost and its change date then follow unless the new date is earlier than the last
 * change. getTariffCostHistory reads the whole stored series back.
 */
package com.welvera.domovea.measures.services.impl;

import com.welvera.domovea.measures.services.TariffMeasureItem;
import com.welvera.domovea.measures.services.admin.impl.MeasuresAdminImpl;
import com.welvera.domovea.statistics.enums.PeriodAggregateType;
import com.welvera.domovea.statistics.result.NumberDataResult;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;
import com.welvera.domovea.utils.MathUtils;
import com.welvera.domovea.utils.exceptions.UpgradeDowngradeException;
import com.hg.osgi.fwk.database.data.DoubleMeasureItem;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

import org.joda.time.DateTime;

public class TariffMeasureItemImpl extends AbstractMeasureItem implements TariffMeasureItem {

  private static final String PROPERTY_DATE_LONG_CURRENT_TARIFF_COST_CHANGE = "currentTariffCostDateLongChange";

  @PropertyOption(name = "subscriptionUid", isPersistable = true, isRegistrationProperty = true)
  private String subscriptionUid;

  /**
   * Unique within a subscription, as setTariffId checks through the factory before changing it.
   */
  @PropertyOption(name = "tariffId", isPersistable = true, isRegistrationProperty = true)
  private int tariffId;

  /**
   * Starts at 0 after a reset, since a primitive cannot be cleared to null.
   */
  @PropertyOption(name = "currentTariffCost", isPersistable = true)
  private double currentTariffCost;

  /**
   * Milliseconds of 00:00 on the day from which currentTariffCost applies; null before any cost is
   * set and after a reset.
   */
  @PropertyOption(name = PROPERTY_DATE_LONG_CURRENT_TARIFF_COST_CHANGE, isPersistable = true)
  private Long currentTariffCostDateChange;

  // constants
  private static final double MIN_COST_VALUE = 0.0;
  /**
   * Four decimals: 0.1234 is accepted and 0.12345 is rejected.
   */
  private static final int COST_PRECISION = 4;
  private static final String PROPERTY_TARIFF_SCHEDULED_UID = "tariffScheduledUid";

  public TariffMeasureItemImpl(String uid, Map<String, ?> properties, MeasuresAdminImpl factory) {
    super(uid, "OTHER", properties, factory, false);
  }

  @Override
  public void upgradeVersion(int toVersion) throws UpgradeDowngradeException {
    // Version 2 deletes the tariffScheduledUid property; other versions go to the base class.
    switch (toVersion) {
    case 2:
      deleteProperty(PROPERTY_TARIFF_SCHEDULED_UID);
      break;

    default:
      super.upgradeVersion(toVersion);
      break;
    }
  }

  @Override
  public Double getCurrentTariffCost() {
    return currentTariffCost;
  }

  /**
   * @param value the current tariff cost changed by the user
   */
  public void setCurrentTariffCost(Double value) {
    checkFIPermission("ADMIN_MEASURES", "EXEC");

    // The null and sign checks come first, so a null value never reaches the precision check.
    if (value == null || value < MIN_COST_VALUE) {
      throw new IllegalArgumentException("Cost value can't be null or negative.");
    } else if (MathUtils.isDoublePrecisionSuperiorTo(value, COST_PRECISION)) {
      throw new IllegalArgumentException("The precision is 0.0001 for the cost value.");
    } else if (!value.equals(this.currentTariffCost)) {
      // Dated at the first instant of today, so several changes on one day share one timestamp.
      DateTime dateNow = DateTimeUtil.getFirstInstantOfDay(DateTime.now());
      setTariffCostInternal(dateNow, value);
      currentTariffPropertyChanged(value);
      dateCurrentTariffCostChangePropertyChanged(dateNow.getMillis());
    }
  }

  /**
   * Sets the tariff cost from the given date
   *
   * @param since date in the YYYY-MM-dd format
   * @param value the tariff cost value
   */
  public void setTariffCost(String since, Double value) {
    checkFIPermission("ADMIN_MEASURES", "EXEC");
    if (since == null) {
      throw new IllegalArgumentException("The field 'since' cannot be null.");
    }
    // Null or negative costs are rejected later, in setTariffCostInternal.
    if (MathUtils.isDoublePrecisionSuperiorTo(value, COST_PRECISION)) {
      throw new IllegalArgumentException("The precision is 0.0001 for the cost value.");
    }
    DateTime formattedSince = DateTimeUtil.getDateTime("YYYY-MM-dd", since);
    setTariffCost(formattedSince, value);
  }

  public void setTariffCost(DateTime since, Double value) {
    if (since == null) {
      throw new IllegalArgumentException("The field 'since' cannot be null.");
    }
    // Rebuilt at 00:00 in the default time zone, dropping the time of day and the zone of the
    // given DateTime.
    DateTime formattedSince = new DateTime(since.getYear(), since.getMonthOfYear(), since.getDayOfMonth(), 0, 0);

    setTariffCostInternal(formattedSince, value);
    // if setTariffCost is set at the past, the current tariff cost is not changed
    if (currentTariffCostDateChange == null || currentTariffCostDateChange <= formattedSince.getMillis()) {
      currentTariffPropertyChanged(value);
      dateCurrentTariffCostChangePropertyChanged(formattedSince.getMillis());
    }
  }

  public String getCurrentTariffCostDateChange() {
    if (currentTariffCostDateChange != null) {
      return DateTimeUtil.getDateTimeAsString(currentTariffCostDateChange, "YYYY-MM-dd'T'HH:mm:ssZZ");
    } else {
      return null;
    }
  }

  public String getSubscriptionUid() {
    return subscriptionUid;
  }

  @Override
  public Integer getTariffId() {
    return tariffId;
  }

  public void setTariffId(Integer newTariffId) {
    // An id already in use for this subscription is rejected before the field changes.
    if (this.myFactory.isTariffIdExist(subscriptionUid, newTariffId)) {
      throw new IllegalStateException(String.format("Tariff id %d already exist for the %s subscription.", newTariffId, subscriptionUid));
    }
    int oldTariff = this.tariffId;
    this.tariffId = newTariffId;
    this.propertyChanged("tariffId", this.tariffId, oldTariff, false);
  }

  @Override
  public String getEventTopic() {
    // Nothing to subscribe, the events are manually set by the admin for set the tariffs cost
    return null;
  }

  @Override
  public String getEventFilter() {
    // Nothing to subscribe, the events are manually set by the admin for set the tariffs cost
    return null;
  }

  // Specify the object item name to get from service event
  @Override
  public String[] getObjectsNames() {
    // Nothing to subscribe, the events are manually set by the admin for set the tariffs cost
    return new String[0];
  }

  @Override
  @CoverageIgnore(reason = "trivial")
  protected String createTarget() {
    return uid + "/" + measureType;
  }

  @Override
  public void resetData() {
    super.resetData();
    // Assign the old value before changing it
    Long oldCurrentTariffCostDateChange = currentTariffCostDateChange;
    this.currentTariffCostDateChange = null;
    double oldCost = this.currentTariffCost;
    this.currentTariffCost = 0;
    this.propertyChanged("currentTariffCost", this.currentTariffCost, oldCost, false);
    this.propertyChanged("currentTariffCostDateChange", getCurrentTariffCostDateChange(),
        DateTimeUtil.getDateTimeAsString(oldCurrentTariffCostDateChange, "YYYY-MM-dd'T'HH:mm:ssZZ"), false);
    this.propertyChanged(PROPERTY_DATE_LONG_CURRENT_TARIFF_COST_CHANGE, this.currentTariffCostDateChange,
        oldCurrentTariffCostDateChange, false);
  }

  @Override
  public NumberDataResult getTariffCostHistory() {
    checkFIPermission("ADMIN_MEASURES", "EXEC");
    checkStatisticsService();

    // From epoch 0 to the end of today, so every stored cost is returned.
    DateTime beginDateTime = new DateTime(0);
    DateTime endDateTime = DateTimeUtil.getLastInstantOfDay(DateTime.now());

    return myFactory.getStatisticsService().getValueData(PeriodAggregateType.ITEM, beginDateTime, endDateTime, getTargetId(),
        false);
  }

  /**
   * Private method for changing the date of the current tariff cost change
   *
   * @param millis the date of the current tariff cost changes (format millisecond)
   */
  private void dateCurrentTariffCostChangePropertyChanged(Long millis) {
    Long oldCurrentTariffCostDateChange = currentTariffCostDateChange;
    this.currentTariffCostDateChange = millis;
    // Notifies the date both as a formatted string and as raw milliseconds under separate property
    // names.
    this.propertyChanged("currentTariffCostDateChange", getCurrentTariffCostDateChange(),
        DateTimeUtil.getDateTimeAsString(oldCurrentTariffCostDateChange, "YYYY-MM-dd'T'HH:mm:ssZZ"), false);
    this.propertyChanged(PROPERTY_DATE_LONG_CURRENT_TARIFF_COST_CHANGE, this.currentTariffCostDateChange,
        oldCurrentTariffCostDateChange, false);
  }

  private void setTariffCostInternal(DateTime since, Double value) {
    if (value == null || value < MIN_COST_VALUE) {
      throw new IllegalArgumentException("Cost value can't be null or negative.");
    }
    // Rounded to four decimals after validation and stored as one dated measure at the given
    // instant.
    Double roundedValue = MathUtils.roundDoubleValue(value, COST_PRECISION);
    DoubleMeasureItem dmi = new DoubleMeasureItem(since, roundedValue);
    sendMeasureItemToMeasureStorage(dmi, true);
  }

  private void currentTariffPropertyChanged(Double value) {
    Double oldTariffCost = this.currentTariffCost;
    this.currentTariffCost = value;
    this.propertyChanged("currentTariffCost", value, oldTariffCost, false);
  }
}
