/*
 * Records which tariff a subscription is on, as a stored series of integer tariff ids. It listens
 * for property-change events from a source item named by itemTariffUid and itemTariffPropertyName,
 * and setCurrentTariff takes a tariff item uid; both feed sendObjectItemToMeasureStorage. When the
 * id differs from the current one, that method stores it and then setCurrentTariffInternal finds
 * the TariffMeasureItem whose subscriptionUid is this uid and whose tariffId matches. It then
 * updates currentTariff, currentTariffId and lastTariffChangeDate and notifies each change.
 * getTariffsChangesHistory merges the stored id series with the cost history of each linked
 * tariff, and a clean unregister also removes those tariff items.
 */
package com.welvera.domovea.measures.services.impl;

import com.welvera.domovea.measures.enums.EnergyType;
import com.welvera.domovea.measures.enums.SubscriptionType;
import com.welvera.domovea.measures.result.TariffHistoryWithCostDataResult;
import com.welvera.domovea.measures.result.impl.TariffHistoryWithCostDataResultImpl;
import com.welvera.domovea.measures.services.SubscriptionMeasureItem;
import com.welvera.domovea.measures.services.TariffMeasureItem;
import com.welvera.domovea.measures.services.admin.impl.MeasuresAdminImpl;
import com.welvera.domovea.statistics.enums.PeriodAggregateType;
import com.welvera.domovea.statistics.result.NumberDataResult;
import com.welvera.domovea.statistics.result.item.NumberItemDataResult;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;
import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;

import org.joda.time.DateTime;
import org.osgi.framework.InvalidSyntaxException;

public class SubscriptionMeasureItemImpl extends AbstractMeasureItem implements SubscriptionMeasureItem {

  private static final String PROPERTY_CURRENT_TARIFF_ID = "currentTariffId";

  /**
   * Name shared by the annotation and the notifications for the raw epoch-millisecond date; the
   * formatted string form is notified under lastTariffChangeDate instead.
   */
  private static final String PROPERTY_LAST_TARIFF_CHANGE_DATE_LONG = "lastTariffChangeDateLong";

  @PropertyOption(name = "energyType", isPersistable = true, isRegistrationProperty = true)
  private EnergyType energyType;

  /**
   * Uid of the item whose property changes carry the tariff id; together with
   * itemTariffPropertyName it builds the event filter.
   */
  @PropertyOption(name = "itemTariffUid", isPersistable = true)
  private String itemTariffUid;

  @PropertyOption(name = "itemTariffPropertyName", isPersistable = true)
  private String itemTariffPropertyName;

  /**
   * Uid of the tariff item matched to currentTariffId for this subscription; null when no match
   * was found or after a reset.
   */
  @PropertyOption(name = "currentTariff", isPersistable = true, isRegistrationProperty = true)
  private String currentTariffUid;

  @PropertyOption(name = "subscriptionType", isPersistable = true, isRegistrationProperty = true)
  private SubscriptionType subscriptionType;

  @PropertyOption(name = "currentTariffId", isPersistable = true, isRegistrationProperty = true)
  private Integer currentTariffId;

  /**
   * Epoch milliseconds of the last recorded tariff switch, taken from the clock at the switch, not
   * from the event.
   */
  @PropertyOption(name = PROPERTY_LAST_TARIFF_CHANGE_DATE_LONG, isPersistable = true)
  private Long lastTariffChangeDate;

  // Constructor
  public SubscriptionMeasureItemImpl(String uid, Map<String, ?> properties, MeasuresAdminImpl factory) {
    super(uid, "OTHER", properties, factory, false);
  }

  @Override
  protected Map<String, String> getEventHandlerProperties() {
    Map<String, String> properties = new HashMap<>();
    // Returns an empty map unless the item is recording and a source item is set.
    if (getIsRecording() && itemTariffUid != null) {
      properties.put(getEventTopic(), getEventFilter());
    }
    return properties;
  }

  @Override
  public EnergyType getEnergyType() {
    return energyType;
  }

  @Override
  public String getEventTopic() {
    return "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED";
  }

  @Override
  public String getEventFilter() {
    // For example, itemTariffUid "m1" and property name "tariff" give
    // (&(uid=m1)(property.name=tariff)).
    return String.format("(&(%1$s=%2$s)(%3$s=%4$s))", "uid", itemTariffUid,
        "property.name", itemTariffPropertyName);
  }

  // Specify the object item name to get from service event
  @Override
  public String[] getObjectsNames() {
    return new String[] { "property.value.new" };
  }

  public String getItemTariffUid() {
    return itemTariffUid;
  }

  public String getItemTariffPropertyName() {
    return itemTariffPropertyName;
  }

  public String getLastTariffChangeDate() {
    if (lastTariffChangeDate == null) {
      return null;
    }
    // Formats the stored milliseconds with a time-zone offset, so callers get a string rather than
    // the raw long.
    return DateTimeUtil.getDateTimeAsString(lastTariffChangeDate, "YYYY-MM-dd'T'HH:mm:ssZZ");
  }

  public void setItemTariffUid(String value) {
    checkFIPermission("ADMIN_MEASURES", "EXEC");
    // Setting the same value, including null over null, returns without resubscribing or
    // notifying.
    if (Objects.deepEquals(value, itemTariffUid)) {
      return;
    }
    // check exist
    if (value != null && !FIUtils.hasItemByUid(value, FunctionalItem.class, bundleContext)) {
      throw new IllegalArgumentException(
          String.format("%s isn't a available item tariff.", value));
    }
    // The field swap and the subscribe or unsubscribe call happen together under the shared lock.
    synchronized (lock) {
      String oldValue = itemTariffUid;
      itemTariffUid = value;
      if (itemTariffUid != null) {
        subscribeToMainEvent();
      } else {
        unsubscribeToMainEvent();
      }
      propertyChanged("itemTariffUid", itemTariffUid, oldValue, false);
    }
  }

  @Override
  public void setCurrentTariff(String value) {
    checkFIPermission("ADMIN_MEASURES", "EXEC");

    Integer tariff = null;
    try {
      // The filter matches a tariff item by uid only, not by subscription; an invalid filter is
      // logged and leaves tariff null, which ends in the exception below.
      tariff = FIUtils.runServiceByFilter(LdapFilterUtils.stringEqual("uid", value),
          TariffMeasureItem.class, bundleContext, item -> item.getTariffId());
    } catch (InvalidSyntaxException e) {
      logWarn("setCurrentTariffInternal invalid syntax", e);
    }

    if (tariff != null) {
      // Takes the same path as an event value, so an id equal to the current one is ignored
      // without error.
      sendObjectItemToMeasureStorage(tariff);
    } else {
      throw new IllegalArgumentException("Specified tariff not found for current subscription.");
    }
  }

  /**
   * The value for SubscriptionMeasureItem is the 'CurrentTariffId' as an 'Integer'
   */
  @Override
  protected void sendObjectItemToMeasureStorage(Object obj) {
    // if object item is another case, do nothing
    if (obj instanceof Integer) {
      // Values that are not Integer are dropped.
      Integer tariffId = (Integer) obj;
      // Set the property value according current tariff id and send it to storage
      if (!Objects.deepEquals(currentTariffId, tariffId)) {
        // The id is stored before the in-memory state changes; an unchanged id, such as 3 arriving
        // while currentTariffId is 3, stores nothing and keeps the old change date.
        super.sendObjectItemToMeasureStorage(obj);
        setCurrentTariffInternal(tariffId);
      }
    }
  }

  /**
   *
   * @return the FI uid associated with the current tariff
   */
  public String getCurrentTariff() {
    return currentTariffUid;
  }

  @Override
  public Integer getCurrentTariffId() {
    return currentTariffId;
  }

  @Override
  @CoverageIgnore(reason = "trivial")
  protected String createTarget() {
    return uid + "/" + measureType;
  }

  public SubscriptionType getSubscriptionType() {
    return subscriptionType;
  }

  public void setSubscriptionType(SubscriptionType value) {
    // A null type is rejected, and an unchanged type sends no notification.
    checkNotNull(value, "subscriptionType");
    if (subscriptionType != value) {
      SubscriptionType oldValue = subscriptionType;
      subscriptionType = value;
      propertyChanged("subscriptionType", subscriptionType, oldValue, false);
    }
  }

  public TariffHistoryWithCostDataResult getTariffsChangesHistory() {
    checkFIPermission("ADMIN_MEASURES", "EXEC");
    checkStatisticsService();

    // From epoch 0 to the end of today, which covers every stored point.
    DateTime beginDateTime = new DateTime(0);
    DateTime endDateTime = DateTimeUtil.getLastInstantOfDay(DateTime.now());
    TariffHistoryWithCostDataResultImpl resultTariffWithCostHistory = new TariffHistoryWithCostDataResultImpl(beginDateTime,
        endDateTime);

    NumberDataResult tariffHistory = myFactory.getStatisticsService().getValueData(PeriodAggregateType.ITEM, beginDateTime,
        endDateTime, getTargetId(), false);

    if (tariffHistory != null) {
      // Each stored point is a tariff switch, pushed with its time and the id truncated to int.
      for (NumberItemDataResult itemTariffHistory : tariffHistory.getData()) {
        resultTariffWithCostHistory.pushTariffChange(itemTariffHistory.getDateAsObject().getMillis(),
            itemTariffHistory.getValue().intValue());
      }

      try {
        // Cost histories are read only when a tariff history was returned; each tariff item linked
        // to this subscription contributes its costs.
        FIUtils.forEachServiceByFilter(LdapFilterUtils.stringEqual("subscriptionUid", uid),
            TariffMeasureItem.class, bundleContext, item -> {
              TariffMeasureItem tariff = item;
              NumberDataResult tariffCost = tariff.getTariffCostHistory();
              if (tariffCost != null) {
                NavigableMap<Long, NumberItemDataResult> mapTariffCost = tariffCost.getMapDataInternal();
                for (Map.Entry<Long, NumberItemDataResult> entryTariffCost : mapTariffCost.entrySet()) {
                  // Each cost runs until the next cost's key; for keys 1000 and 5000, the first
                  // entry ends at 5000 and the second gets null as an open end.
                  Long nextDateMillis = mapTariffCost.higherKey(entryTariffCost.getKey());
                  resultTariffWithCostHistory.pushTariffCost(entryTariffCost.getValue().getDateAsObject().getMillis(),
                      nextDateMillis, tariff.getTariffId(), entryTariffCost.getValue().getValue());
                }
              }
            });
      } catch (InvalidSyntaxException e) {
        logWarn("unregister with clean invalid syntax", e);
      }
    }

    return resultTariffWithCostHistory;
  }

  @Override
  public void resetData() {
    // Clears the tariff uid, id and date and notifies each change, with the date sent in both its
    // string and millisecond forms.
    super.resetData();
    Long oldDate = lastTariffChangeDate;
    lastTariffChangeDate = null;
    Integer oldTariffId = currentTariffId;
    currentTariffId = null;
    String oldTariffUid = currentTariffUid;
    currentTariffUid = null;
    this.propertyChanged("currentTariff", currentTariffUid, oldTariffUid, false);
    this.propertyChanged("lastTariffChangeDate",
        getLastTariffChangeDate(), DateTimeUtil.getDateTimeAsString(oldDate, "YYYY-MM-dd'T'HH:mm:ssZZ"), false);
    this.propertyChanged(PROPERTY_CURRENT_TARIFF_ID, currentTariffId, oldTariffId, false);
    this.propertyChanged(PROPERTY_LAST_TARIFF_CHANGE_DATE_LONG, lastTariffChangeDate, oldDate, false);
  }

  @Override
  protected void unregister(boolean clean) {
    if (clean) {
      // Uids are collected first and removed after the lookup ends, so no item is removed during
      // the service iteration.
      List<String> tariffUid = new ArrayList<>();
      try {
        FIUtils.forEachServiceByFilter(LdapFilterUtils.stringEqual("subscriptionUid", this.uid),
            TariffMeasureItem.class, bundleContext, item -> tariffUid.add(item.getUID()));
      } catch (InvalidSyntaxException e) {
        logWarn("unregister with clean invalid syntax", e);
      }

      for (String uid : tariffUid) {
        factory.remove(uid);
      }
    }
    // Linked tariff items are removed before this item's own unregistration.
    super.unregister(clean);
  }

  private void setCurrentTariffInternal(Integer newTariffId) {
    String tariffUid = null;
    try {
      String conditionSubscriptionUid = LdapFilterUtils.stringEqual("subscriptionUid", uid);
      String conditionTariffId = LdapFilterUtils.stringEqual("tariffId",
          String.valueOf(newTariffId));
      // Matches only a tariff item that has both this subscription's uid and the new id; an
      // invalid filter is logged and leaves the uid null.
      tariffUid = FIUtils.runServiceByFilter(
          LdapFilterUtils.stringWithOperatorAnd(conditionSubscriptionUid, conditionTariffId), TariffMeasureItem.class,
          bundleContext, item -> item.getUID());
    } catch (InvalidSyntaxException e) {
      logWarn("setCurrentTariffInternal invalid syntax", e);
    }
    String oldTariff = currentTariffUid;
    this.currentTariffUid = tariffUid;
    // An unknown id is still accepted: the id and date are updated, the uid becomes null and a
    // warning is logged.
    if (this.currentTariffUid == null) {
      this.logWarn("Tariff id {0} unknown for {1} subscription.", newTariffId, this.getUID());
    }
    Long oldDate = lastTariffChangeDate;
    lastTariffChangeDate = DateTimeUtil.getNowAsLong();
    Integer oldTariffId = currentTariffId;
    currentTariffId = newTariffId;
    this.propertyChanged("currentTariff", currentTariffUid, oldTariff, false);
    this.propertyChanged("lastTariffChangeDate",
        getLastTariffChangeDate(), DateTimeUtil.getDateTimeAsString(oldDate, "YYYY-MM-dd'T'HH:mm:ssZZ"), false);
    this.propertyChanged(PROPERTY_CURRENT_TARIFF_ID, currentTariffId, oldTariffId, false);
    this.propertyChanged(PROPERTY_LAST_TARIFF_CHANGE_DATE_LONG, lastTariffChangeDate, oldDate, false);
  }
}
