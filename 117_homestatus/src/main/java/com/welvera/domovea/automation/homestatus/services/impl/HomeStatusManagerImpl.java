/*
 * Keeps the home status items through the base manager and derives the current one from item
 * states rather than from a stored uid. Setting a new current item marks every other
 * HomeStatusImpl DISABLE and the chosen one ENABLE. It then reports the old and new uid to the
 * base class. The two schedule queries merge every item's dates into one list ordered by date
 * time.
 */
package com.welvera.domovea.automation.homestatus.services.impl;

import com.welvera.domovea.automation.commons.descriptor.ScheduledDateDescriptor;
import com.welvera.domovea.automation.homestatus.HomeStatus;
import com.welvera.domovea.automation.homestatus.enums.HomeStatusState;
import com.welvera.domovea.automation.homestatus.impl.HomeStatusImpl;
import com.welvera.domovea.automation.homestatus.services.HomeStatusManager;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItemManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.osgi.service.component.annotations.Component;

/**
 * Manager of the home status items: the current home status is the one item whose state is
 * ENABLE; making another one current disables all the others.
 */
@Component(service = {})
public class HomeStatusManagerImpl extends AbstractExtendedFunctionalItemManager<HomeStatus> implements HomeStatusManager {

	public HomeStatusManagerImpl() {
		super(HOME_STATUS_MANAGER_UID);
	}

	@Override
	protected Class<HomeStatus> functionalItemClass() {
		return HomeStatus.class;
	}

	@Override
	public HomeStatus getCurrentHomeStatus() {
		// Returns the first ENABLE item in getAllItems order. If several are enabled, that order
		// decides which one wins. If none is enabled, the method returns null.
		for (HomeStatus homeStatus : getAllItems()) {
			if (HomeStatusState.ENABLE.equals(homeStatus.getState())) {
				return homeStatus;
			}
		}
		return null;
	}

	@Override
	public synchronized void setCurrentHomeStatus(String uid) {
		HomeStatus newCurrent = getItemByUid(uid);
		if (newCurrent == null) {
			throw new IllegalArgumentException("Home status not exist : " + uid);
		}
		// Read before any state changes. Afterwards the lookup would already find the new item and
		// lose the old uid.
		String oldUid = getCurrentHomeStatusUID();
		for (HomeStatus homeStatus : getAllItems()) {
			// Only HomeStatusImpl exposes setState. Items of any other HomeStatus type keep their
			// state, so they could stay ENABLE.
			if (homeStatus instanceof HomeStatusImpl && !homeStatus.getUID().equals(uid)) {
				((HomeStatusImpl) homeStatus).setState(HomeStatusState.DISABLE);
			}
		}
		if (newCurrent instanceof HomeStatusImpl) {
			((HomeStatusImpl) newCurrent).setState(HomeStatusState.ENABLE);
		}
		// Fired even when uid equals oldUid, for example when the current item is selected again.
		propertyChanged(PROPERTY_CURRENT_HOME_STATUS, uid, oldUid);
	}

	@Override
	public String getCurrentHomeStatusUID() {
		HomeStatus current = getCurrentHomeStatus();
		return current != null ? current.getUID() : null;
	}

	@Override
	public List<ScheduledDateDescriptor> getScheduledDates(String beginDateYYYYMMDD, String endDateYYYYMMDD) {
		List<ScheduledDateDescriptor> result = new ArrayList<>();
		for (HomeStatus homeStatus : getAllItems()) {
			result.addAll(homeStatus.getScheduledDates(beginDateYYYYMMDD, endDateYYYYMMDD));
		}
		result.sort((item1, item2) -> item1.getDateTime().compareTo(item2.getDateTime()));
		return result;
	}

	@Override
	public List<ScheduledDateDescriptor> getNextScheduledDates(int occurrencesToFind) {
		List<ScheduledDateDescriptor> result = new ArrayList<>();
		for (HomeStatus homeStatus : getAllItems()) {
			result.addAll(homeStatus.getNextScheduledDates(occurrencesToFind));
		}
		result.sort((item1, item2) -> item1.getDateTime().compareTo(item2.getDateTime()));
		// Every item is asked for occurrencesToFind dates, so the merged list can hold more than
		// that. Only the earliest occurrencesToFind are kept after sorting. For example, two items
		// returning 3 dates each with a limit of 3 keep 3 of the 6.
		return result.stream().limit(occurrencesToFind).collect(Collectors.toList());
	}
}
