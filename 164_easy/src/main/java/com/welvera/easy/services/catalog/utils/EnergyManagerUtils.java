/*
 * Builds a static table of linked energy manager channels once, at class load, and serves lookups
 * from it by meta type. Each Link is reordered so its first endpoint has the lower-ordinal type.
 * addToMap then files the second endpoint under the first endpoint's type and channel index. As a
 * result the table only works in one direction: BA never comes first, so it has no entry, and
 * MASTER 38 does not list MASTER 37.
 */
package com.welvera.easy.services.catalog.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class to extract energy manager links
 *
 */
public class EnergyManagerUtils {
	/**
	 * initializeConfiguration assigns this field itself before calling addToMap, which needs it to
	 * be non-null, and then returns the same map, which is assigned again here.
	 */
	private static Map<EnergyManagerProductMetaType, Map<Integer, List<EnergyManagerEndPoint>>> configuration = initializeConfiguration();

	private EnergyManagerUtils() {
	}

	private static Map<EnergyManagerProductMetaType, Map<Integer, List<EnergyManagerEndPoint>>> initializeConfiguration() {
		configuration = new HashMap<>();
		// Call order sets the order of endpoints within each list, and master links are added
		// before slave links.
		configureMasterEnergyManager();
		configureSlaveEnergyManager();
		return configuration;
	}

	/**
	 * Slave channels 38, 39, 40 and 42 each gain one BA endpoint. They are stored under the SLAVE
	 * key because SLAVE ranks before BA.
	 */
	private static void configureSlaveEnergyManager() {
		// Slave vs BA
		addToMap(new Link(EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER, 38,
				EnergyManagerProductMetaType.BA_ENERGY_MANAGER, 48));
		addToMap(new Link(EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER, 39,
				EnergyManagerProductMetaType.BA_ENERGY_MANAGER, 49));
		addToMap(new Link(EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER, 40,
				EnergyManagerProductMetaType.BA_ENERGY_MANAGER, 50));
		addToMap(new Link(EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER, 42,
				EnergyManagerProductMetaType.BA_ENERGY_MANAGER, 58));

	}

	/**
	 * Master channel 37 collects nine endpoints in call order: MASTER 38 to 41, SLAVE 37 to 40,
	 * and BA 43. Each other master index listed here gets one endpoint.
	 */
	private static void configureMasterEnergyManager() {
		// Master vs Master
		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 37,
				EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 38));
		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 37,
				EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 39));
		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 37,
				EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 40));
		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 37,
				EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 41));
		// Master vs Slave
		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 37,
				EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER, 37));
		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 37,
				EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER, 38));
		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 37,
				EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER, 39));
		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 37,
				EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER, 40));
		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 42,
				EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER, 41));
		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 45,
				EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER, 43));
		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 46,
				EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER, 44));
		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 47,
				EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER, 45));
		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 48,
				EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER, 46));
		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 49,
				EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER, 47));
		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 50,
				EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER, 48));
		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 53,
				EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER, 49));

		// Master vs BA
		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 37,
				EnergyManagerProductMetaType.BA_ENERGY_MANAGER, 43));
		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 38,
				EnergyManagerProductMetaType.BA_ENERGY_MANAGER, 44));
		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 39,
				EnergyManagerProductMetaType.BA_ENERGY_MANAGER, 45));
		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 40,
				EnergyManagerProductMetaType.BA_ENERGY_MANAGER, 46));
		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 41,
				EnergyManagerProductMetaType.BA_ENERGY_MANAGER, 47));

		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 44,
				EnergyManagerProductMetaType.BA_ENERGY_MANAGER, 52));
		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 42,
				EnergyManagerProductMetaType.BA_ENERGY_MANAGER, 55));

		addToMap(new Link(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, 43,
				EnergyManagerProductMetaType.BA_ENERGY_MANAGER, 57));
	}

	/**Provides a map of all the endpoints which must be linked together according to the provided meta type.
	 * It contains all the endpoints that are linked to the current meta type, keyed by channel index.
	 * If no endpoints are supposed to be linked to the provided meta type, then it returns a null result.
	 */
	public static Map<Integer, List<EnergyManagerEndPoint>> getLinksToCreate(final EnergyManagerProductMetaType energyManagerType) {
		// Returns the shared inner map itself, so a caller that modifies it changes the table seen
		// by every later lookup.
		return configuration.get(energyManagerType);
	}

	private static void addToMap(final Link link) {
		// The type map and the index list are fetched or created, then both are put back
		// unconditionally so that newly created containers get stored.
		Map<Integer, List<EnergyManagerEndPoint>> conf = configuration.get(link.getEndPoint1().getEnergyManagerType());
		if (conf == null) {
			conf = new HashMap<>();
		}
		List<EnergyManagerEndPoint> endpoints = conf.get(link.getEndPoint1().getChannelIndex());
		if (endpoints == null) {
			endpoints = new ArrayList<>();
		}
		// Duplicates are not filtered, so adding the same link twice lists its endpoint twice.
		endpoints.add(link.getEndPoint2());
		conf.put(link.getEndPoint1().getChannelIndex(), endpoints);
		configuration.put(link.getEndPoint1().getEnergyManagerType(), conf);
	}

	/**
	 * Represents a link between two endpoints. <br> 
	 * Must be independent of the creation order. Point1 must always
	 * have a greater priority than Point2. 
	 */
	private static class Link {
		private final EnergyManagerEndPoint endPoint1;
		private final EnergyManagerEndPoint endPoint2;

		private Link(final EnergyManagerProductMetaType energyManagerType1, final int channelIndex1,
				final EnergyManagerProductMetaType energyManagerType2, final int channelIndex2) {
			this(new EnergyManagerEndPoint(energyManagerType1, channelIndex1),
					new EnergyManagerEndPoint(energyManagerType2, channelIndex2));
		}

		/**
		 * For a pair such as BA and MASTER given in either order, MASTER (ordinal 0) becomes
		 * endPoint1. Equal types keep the order in which they were given.
		 */
		private Link(final EnergyManagerEndPoint endPoint1, final EnergyManagerEndPoint endPoint2) {
			if (endPoint1.getEnergyManagerType().ordinal() <= endPoint2.getEnergyManagerType().ordinal()) {
				this.endPoint1 = endPoint1;
				this.endPoint2 = endPoint2;
			} else {
				this.endPoint1 = endPoint2;
				this.endPoint2 = endPoint1;
			}
		}

		private EnergyManagerEndPoint getEndPoint1() {
			return endPoint1;
		}

		private EnergyManagerEndPoint getEndPoint2() {
			return endPoint2;
		}
	}

	/**
	 * Delegates to the enum lookup, which returns null for an unknown reference.
	 */
	public static EnergyManagerProductMetaType extractEnergyManagerTypeFromProductRef(final String productRef) {
		return EnergyManagerProductMetaType.fromProductRef(productRef);
	}
}
