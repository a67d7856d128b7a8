/*
 * Binary measure item for one device property. It listens to changes of that property and reads
 * stored boolean history back from the statistics service. Both aggregator and date-change
 * subscriptions are turned off.
 */
package com.welvera.domovea.measures.services.impl;

import com.welvera.domovea.measures.services.BinaryMeasureItem;
import com.welvera.domovea.measures.services.admin.impl.MeasuresAdminImpl;
import com.welvera.domovea.statistics.enums.PeriodAggregateType;
import com.welvera.domovea.statistics.result.BooleanDataResult;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * Implementation of the {@link BinaryMeasureItem} interface
 * which compute the binary values of the target (On/Off or True/False etc)
 */

public class BinaryMeasureItemImpl extends AbstractDeviceMeasureItem implements BinaryMeasureItem {

	public BinaryMeasureItemImpl(final String uid, final Map<String, ?> properties, final MeasuresAdminImpl factory) {
		super(uid, "BINARY", properties, factory, false, false);
	}

	@Override
	public String getEventFilter() {
		// Matches events whose uid is the device uid and whose property.name is the measured
		// property, for example (&(uid=d7)(property.name=state)).
		return String.format("(&(%1$s=%2$s)(%3$s=%4$s))",
				"uid",
				this.getDeviceUid(),
				"property.name",
				this.getDevicePropertyName());
	}

	public BooleanDataResult getBinaryData(final String beginPeriodDate, final String endPeriodDate) {
		// The permission check and the statistics service check run before any query.
		this.checkFIPermission("ADMIN_MEASURES", "EXEC");

		this.checkStatisticsService();

		// The factory turns the two date strings into the start and end bounds, dates[0] and
		// dates[1], of the item-level query.
		final DateTime[] dates = myFactory.convertAndOrderDateToStatisticsRequest(PeriodAggregateType.ITEM, beginPeriodDate, endPeriodDate);
		return myFactory.getStatisticsService().getBooleanData(PeriodAggregateType.ITEM, dates[0], dates[1], this.getTargetId(), false);
	}
}
