/*
 * Provides the measures shell command group, built on AnnotatedCommands, for restarting the
 * measure database stack, listing measure items and starting or stopping their recording.
 * restartDatabase drives four admin services in a fixed order: stop recording, close aggregators,
 * measures and storage sets, optionally wait, initialize them in mirrored order, then restart
 * recording for the UIDs that were stopped. list finds MeasureItem services through FIUtils and
 * prints each as an indented tree with printLevel, and with -s descends into the MeasureService
 * and Aggregator services sharing its target. All admins come from the five-argument constructor;
 * the one-argument one leaves them null.
 */
package com.welvera.domovea.tools.measures.commands;

import com.welvera.domovea.measures.services.MeasureItem;
import com.welvera.domovea.measures.services.admin.MeasuresAdmin;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.hg.osgi.fwk.database.aggregate.Aggregator;
import com.hg.osgi.fwk.database.aggregate.PeriodAggregate;
import com.hg.osgi.fwk.database.aggregate.services.AggregatorAdmin;
import com.hg.osgi.fwk.database.measure.services.MeasureAdmin;
import com.hg.osgi.fwk.database.measure.services.MeasureService;
import com.hg.osgi.fwk.database.storage.services.StorageSetAdmin;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;

public class MeasuresCommands extends AbstractCommands {

	private static final String GROUP_NAME = "measures";
	private static final String GROUP_DESCRIPTION = "Commands for managing Measures.";

	/**
	 * Optional in restartDatabase, which skips stopping and restarting recording when it is null;
	 * start and stop call it directly.
	 */
	private MeasuresAdmin fimMeasuresAdmin;
	
	private MeasureAdmin fwkMeasureAdmin;
	
	private AggregatorAdmin fwkAggregatorAdmin;
	
	private StorageSetAdmin fwkStorageSetAdmin;

	/**
	 * Creates the measures command group.
	 * 
	 * @param bc
	 *            {@link BundleContext}
	 */
	public MeasuresCommands(final BundleContext bc) {
		super(bc, GROUP_NAME, GROUP_DESCRIPTION);
	}

	/**
	 * Wires the four admin services; the group name and description are fixed by the one-argument
	 * constructor it delegates to.
	 */
	public MeasuresCommands(BundleContext bundleContext, MeasuresAdmin fimMeasuresAdmin,
			MeasureAdmin persistenceMeasureAdmin, AggregatorAdmin persistenceAggregatorAdmin,
			StorageSetAdmin storageSetAdmin) {
		this(bundleContext);
		this.fimMeasuresAdmin = fimMeasuresAdmin;
		this.fwkAggregatorAdmin = persistenceAggregatorAdmin;
		this.fwkMeasureAdmin = persistenceMeasureAdmin;
		this.fwkStorageSetAdmin = storageSetAdmin;
	}

	@Command(description = "Restart MeasureService and Aggregators.", aliases = "rsdb")
	public void restartDatabase(
			@Option(name = "p", def = "false", description = "Wait for 60s after closing database.") boolean pause) {
		
		println("Stopping measures...");
		// Stays null when there is no measures admin; otherwise holds the UIDs whose recording was
		// stopped, so only those are restarted at the end.
		List<String> uidsStopped = null;
		if(this.fimMeasuresAdmin != null){
			uidsStopped = fimMeasuresAdmin.stopRecordingMeasures();
		}
		
		println("Closing database measure...");
		// Closes aggregators first, then measures, then storage sets; initialization below runs
		// the same three in reverse.
		this.fwkAggregatorAdmin.close();
		this.fwkMeasureAdmin.close();
		this.fwkStorageSetAdmin.close();
		
		if(pause){
			try {
				println("Waiting 60s...");
				// 60000 ms is the 60 s promised by the -p option.
				Thread.sleep(60000);
			} catch (InterruptedException ie) {
				// An interrupted wait only prints its message; the database is still reinitialized
				// and recording restarted.
				println(ie.getMessage());
			}
		}
		
		println("Initializing database measure...");
		this.fwkStorageSetAdmin.initialize();
		this.fwkMeasureAdmin.initialize();
		this.fwkAggregatorAdmin.initialize();
		
		println("Starting measures...");
		if(this.fimMeasuresAdmin != null){
			fimMeasuresAdmin.startRecordingMeasures(uidsStopped);
		}
	}

	@Command(description = "List all measures items.", aliases = "ls")
	public void list(
			@Option(name = "s", def = "false", description = "Show measure storage.") boolean showStorage,
			@Option(name = "d", def = "false", description = "Device uid.") boolean byDeviceUid,
			@Argument(description = "String for substring matching or (LDAP) filter.", required = false) String filter) {
		// With -d the argument becomes a deviceUid match wrapped in wildcards, so "abc" gives the
		// pattern *abc*; with no argument String.format yields *null*.
		if(byDeviceUid){
			filter = LdapFilterUtils.stringEqual("deviceUid", String.format("*%s*", filter));
		}
		listMeasureItem(filter, showStorage);
	}

	@Command(description = "Start measures recording.")
	public void start(@Option(name = "e", def = "false", description = "Only subscribe to event handler.") boolean onlyEventHandler) {
		// -e only subscribes the measures to the event handler; without it recording of all
		// measures starts.
		if (onlyEventHandler) {
			println("Subscribe measures to event handler...");
			fimMeasuresAdmin.startAllMeasuresEventHandler();
		} else {
			println("Start measures recording...");
			fimMeasuresAdmin.startRecordingAllMeasures();
		}
		println("Done.");
	}

	@Command(description = "Stop measures recording.")
	public void stop(@Option(name = "e", def = "false", description = "Only unsubscribe to event handler.") boolean onlyEventHandler) {
		if (onlyEventHandler) {
			println("Unsubscribe measures to event handler...");
			fimMeasuresAdmin.stopAllMeasuresEventHandler();
		} else {
			println("Stop measures recording...");
			// The list of stopped UIDs returned here is not kept.
			fimMeasuresAdmin.stopRecordingMeasures();
		}
		println("Done.");
	}

	/**
	 * Prints, for each MeasureService matching the filter, its type, status and configuration at
	 * levels 3 and 4, then every Aggregator whose target equals the service's target at levels 4
	 * to 7. Level 3 renders as four spaces and three dashes, since printIndentation pads 3*level-5
	 * spaces before level dashes.
	 */
	private void listStorageSetInfo(String filter) {
		try {
			FIUtils.forEachServiceByFilter(filter, MeasureService.class, bundleContext, (service) -> {
				MeasureService storage = service;
				printLevel(3, "Data type", storage.getMeasureDataType());
				printLevel(3, "Status", storage.getStatus());
				printLevel(3, "Configuration");
				printLevel(4, "StorageSetId", storage.getConfiguration().getStorageSetId());
				printLevel(4, "IsSendingEvents", storage.getConfiguration().isSendingEvents());
				printLevel(3, "Aggregators");
				try {
					FIUtils.forEachServiceByFilter(LdapFilterUtils.stringEqual("target", storage.getConfiguration().getTarget()),
							Aggregator.class, bundleContext, (given) -> {
								Aggregator aggregator = given;
								printLevel(4, "Id", aggregator.getId());
								printLevel(5, "Status", aggregator.getStatus());
								printLevel(5, "StorageSetId", aggregator.getMeasureStorageSetId());
								printLevel(5, "Target", aggregator.getTarget());
								printLevel(5, "Kind", aggregator.getKind());
								printLevel(6, "Configuration");
								printLevel(7, "UpdateMode", aggregator.getConfiguration().getUpdateMode());
								printLevel(7, "IsSendingEvents", aggregator.getConfiguration().isSendingEvents());
								printLevel(6, "Periods");
								// One line per period aggregate; an aggregator without periods
								// prints only the Periods heading.
								for (PeriodAggregate period : aggregator.getPeriodAggregates()) {
									printLevel(7, "PeriodKind", period.getKind());
								}
							});
				} catch (InvalidSyntaxException e) {
					println(String.format("Invalid filter : %s", filter));
				}
			});
		} catch (InvalidSyntaxException e) {
			println(String.format("Invalid filter : %s", filter));
		}
	}

	/**
	 * Prints each matching MeasureItem as a block opened by a dash line: UID at level 1, its
	 * attributes at level 2 and its target under Storage at level 3, followed by a blank line.
	 */
	private void listMeasureItem(String filter, boolean showStorage) {
		try {
			FIUtils.forEachServiceByFilter(filter, MeasureItem.class, bundleContext, (given) -> {
				MeasureItem measure = given;
				dashLine();
				printLevel(1, "UID", measure.getUID());
				printLevel(2, "measureType", measure.getMeasureType());
				printLevel(2, "isRecording", measure.getIsRecording());
				printLevel(2, "eventTopic", measure.getEventTopic());
				printLevel(2, "filter", measure.getEventFilter());
				printLevel(2, "objectsNames", measure.getObjectsNames());
				printLevel(2, "Storage");
				printLevel(3, "target", measure.getTargetId());
				if (showStorage) {
					// Storage details are looked up by target equality, so they appear only for
					// MeasureService instances registered with the same target.
					listStorageSetInfo(LdapFilterUtils.stringEqual("target", measure.getTargetId()));
				}
				println("");
			});
		} catch (InvalidSyntaxException e) {
			// An invalid filter ends the listing with one message instead of an exception.
			println(String.format("Invalid filter : %s", filter));
		}
	}
}
