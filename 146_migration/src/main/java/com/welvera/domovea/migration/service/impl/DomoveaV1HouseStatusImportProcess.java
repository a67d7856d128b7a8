/*
 * Imports version-one house statuses as HomeStatus items built by the factory, each carrying its
 * converted scheduled triggers. When the V1 count is within the factory's maximum, existing home
 * statuses are cleared first; a larger count aborts with IllegalStateException. Each import
 * records the V1 id against both the new UID and the HomeStatus object. linkSequencesToHomeStatus
 * reads the object map, so it depends on startProcess having run first, and other steps can read
 * the UID map through its getter.
 */
package com.welvera.domovea.migration.service.impl;

import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.homestatus.HomeStatus;
import com.welvera.domovea.automation.homestatus.services.HomeStatusFactory;
import com.welvera.domovea.migration.domov1.ddb.DomoveaV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.AbstractElementRelationScheduledTriggerV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.ScheduledTriggerV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.housestatus.HouseStatusRelationScheduledTriggerV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.housestatus.HouseStatusV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.housestatus.SequenceRelationHouseStatusV1;
import com.welvera.domovea.migration.service.ImportService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.event.Level;

public class DomoveaV1HouseStatusImportProcess extends AbstractAutomatismImportProcess {
	/**
	 * The name id of import process step to import home status
	 */
	public static final int IMPORT_HOMESTATUS_INDEX = 50;

	/**
	 * The weight for import process step label
	 */
	public static final int IMPORT_HOMESTATUS_WEIGHT = 100;

	/**
	 * The import label
	 */
	public static final String IMPORT_HOMESTATUS_LABEL = "SERVER.IMPORT.D1.IMPORTHOMESTATUS.LABEL";

	/**
	 * The name id of import process step to link sequences and home status
	 */
	public static final int IMPORT_LINK_SEQUENCES_HOMESTATUS_INDEX = 54;

	/**
	 * The weight for import process step label
	 */
	public static final int IMPORT_LINK_SEQUENCES_HOMESTATUS_WEIGHT = 150;

	public static final String IMPORT_LINK_SEQUENCES_HOMESTATUS_LABEL = "SERVER.IMPORT.D1.LINKSEQUENCESHOMESTATUS.LABEL";

	private HomeStatusFactory homeStatusFactory;

	/**
	 * V1 house status id to the V2 UID; the getter returns this map itself.
	 */
	private Map<Integer, String> homeStatusV2ByHouseStatusV1;

	/**
	 * V1 house status id to the created HomeStatus, used when sequences are attached.
	 */
	private Map<Integer, HomeStatus> homeStatusByHouseStatusV1;

	public DomoveaV1HouseStatusImportProcess(ImportService importService, HomeStatusFactory homeStatusFactory) {
		super(importService);
		this.homeStatusFactory = homeStatusFactory;
		this.homeStatusV2ByHouseStatusV1 = new HashMap<>();
		this.homeStatusByHouseStatusV1 = new HashMap<>();
	}

	/**
	 * A null database does nothing beyond opening and closing the progress step.
	 */
	public void startProcess(DomoveaV1 database) {
		int cpt = 0;
		startProgressStep(IMPORT_HOMESTATUS_INDEX);
		if (database != null) {
			List<HouseStatusV1> allHouseStatus = database.getHouseStatus();
			List<HouseStatusRelationScheduledTriggerV1> allRelations = database
					.getHouseStatusRelationScheduledTriggers();
			List<ScheduledTriggerV1> allScheduledTriggers = database.getScheduledTrigger();
			setProgressStepMax(IMPORT_HOMESTATUS_INDEX, allHouseStatus != null ? allHouseStatus.size() : 0);

			// clean previous home statuses
			if (allHouseStatus == null || allHouseStatus.size() <= homeStatusFactory.getMaximumNumberHomeStatus()) {
				homeStatusFactory.cleanAll();
			}

			if (allHouseStatus != null && allHouseStatus.size() <= homeStatusFactory.getMaximumNumberHomeStatus()) {
				for (HouseStatusV1 houseStatus : allHouseStatus) {
					cpt++;
					logResult(Level.INFO, String.format("HouseStatus %d/%d - Importing %s", cpt, allHouseStatus.size(),
							houseStatus.getName()));
					importHouseStatus(cpt, houseStatus, allRelations, allScheduledTriggers);
					setProgressStep(IMPORT_HOMESTATUS_INDEX, cpt);
				}
			} else if (allHouseStatus != null) {
				String message = String.format(
						"Impossible to import Home status V1 because the maximum number in V2 is %s",
						homeStatusFactory.getMaximumNumberHomeStatus());
				logResult(Level.ERROR, message);
				throw new IllegalStateException(message);
			}

		}
		stopProgressStep(IMPORT_HOMESTATUS_INDEX);
		completeProgressStep(IMPORT_HOMESTATUS_INDEX);
	}

	/**
	 * Collects the status's triggers through its relations and converts each one; conversions that
	 * return null are dropped. The status is then built from a property map and recorded in both
	 * maps.
	 */
	private void importHouseStatus(int cpt, HouseStatusV1 houseStatus,
			List<HouseStatusRelationScheduledTriggerV1> allRelations, List<ScheduledTriggerV1> allScheduledTriggers) {
		if (houseStatus != null) {
			// find corresponding triggers
			List<ScheduledTriggerV1> triggersV1 = getTriggersCorresponding(houseStatus.getId(), allRelations,
					allScheduledTriggers);
			List<TriggerDescriptor> triggersV2 = new ArrayList<>();
			for (ScheduledTriggerV1 scheduledTriggerV1 : triggersV1) {
				TriggerDescriptor triggerV2 = DomoveaV1TriggerConverter.convertToTrigger(scheduledTriggerV1,
						importService);
				if (triggerV2 != null) {
					triggersV2.add(triggerV2);
				}
			}

			Map<String, Object> properties = new HashMap<>();
			// cpt is the 1-based position in the V1 list, so the first four statuses get false and
			// the fifth onward get true, for example cpt 4 gives false and cpt 5 gives true.
			properties.put("isRemovable", cpt >= 5);
			properties.put("triggers", triggersV2);
			properties.put("itemName", houseStatus.getName());
			properties.put("itemDescription", houseStatus.getDescription());

			HomeStatus homeStatus = (HomeStatus) homeStatusFactory.create(HomeStatus.class.getName(), properties);

			homeStatusV2ByHouseStatusV1.put(houseStatus.getId(), homeStatus.getUID());
			homeStatusByHouseStatusV1.put(houseStatus.getId(), homeStatus);
		}

	}

	/**
	 * Return the scheduled triggers in relation of the house status
	 * 
	 * @param houseStatusId    the house status id to seek
	 * @param allRelations           all relations
	 * @param allScheduledTriggers all available scheduled triggers
	 * @return the list of triggers attached to house status
	 */
	private List<ScheduledTriggerV1> getTriggersCorresponding(final int houseStatusId,
			final List<HouseStatusRelationScheduledTriggerV1> allRelations,
			final List<ScheduledTriggerV1> allScheduledTriggers) {
		// Keeps only the relations whose house status id matches, then lets the inherited
		// getScheduledTriggerV1 resolve them against all triggers; a null relation list passes an
		// empty list instead.
		List<ScheduledTriggerV1> result = new ArrayList<>();

		List<AbstractElementRelationScheduledTriggerV1> relationsCorresponding = new ArrayList<>();
		if (allRelations != null) {
			relationsCorresponding = allRelations.stream().filter(relation -> relation.getHouseStatusId() == houseStatusId)
					.collect(Collectors.toList());
		}

		result.addAll(getScheduledTriggerV1(relationsCorresponding, allScheduledTriggers));
		return result;
	}

	public Map<Integer, String> getHomeStatusV2ByHouseStatusV1() {
		return homeStatusV2ByHouseStatusV1;
	}

	/**
	 * With a null link list the step still starts and completes, but no maximum is set.
	 */
	public void linkSequencesToHomeStatus(List<SequenceRelationHouseStatusV1> sequenceHomeStatusLinks,
			Map<Integer, String> sequencesV2) {
		startProgressStep(IMPORT_LINK_SEQUENCES_HOMESTATUS_INDEX);
		if (sequenceHomeStatusLinks != null) {
			int cpt = 0;
			setProgressStepMax(IMPORT_LINK_SEQUENCES_HOMESTATUS_INDEX, sequenceHomeStatusLinks.size());
			for (SequenceRelationHouseStatusV1 link : sequenceHomeStatusLinks) {
				cpt++;
				log(Level.INFO, String.format("Link sequence to home status %d/%d", cpt, sequenceHomeStatusLinks.size()));

				linkSequenceToHomeStatus(link, sequencesV2);
				setProgressStep(IMPORT_LINK_SEQUENCES_HOMESTATUS_INDEX, cpt);
			}
		}

		stopProgressStep(IMPORT_LINK_SEQUENCES_HOMESTATUS_INDEX);
		completeProgressStep(IMPORT_LINK_SEQUENCES_HOMESTATUS_INDEX);
	}

	private void linkSequenceToHomeStatus(SequenceRelationHouseStatusV1 link, Map<Integer, String> sequencesV2) {
		String sequenceV2 = sequencesV2.get(link.getSequenceId());
		if (sequenceV2 != null && !sequenceV2.isEmpty()) {
			HomeStatus homeStatus = homeStatusByHouseStatusV1.get(link.getHouseStatusId());

			// Only allowed links whose start value is 1 or 3 are added to the status's play list;
			// any other link is logged as a warning and left out.
			if (link.getAllowed() && (link.getStart() == 1 || link.getStart() == 3)) {
				// this sequence is enabled when home status is activated
				homeStatus.addSequenceToPlay(sequenceV2);
				log(Level.INFO, String.format("Sequence %s (%d) linked successfully to HomeStatus %s (%d)", sequenceV2,
						link.getSequenceId(), homeStatus.getUID(), link.getHouseStatusId()));
			} else {
				log(Level.WARN,
						String.format("Sequence %s (%d) is not configure to play when home status %s (%d) is actived.",
								sequenceV2, link.getSequenceId(), homeStatus.getUID(), link.getHouseStatusId()));
			}
		} else {
			// A missing or empty V2 sequence id means the link is logged as an error and skipped.
			log(Level.ERROR, String.format("No sequence v2 found for sequence id v1 : %d", link.getSequenceId()));
		}
	}
}
