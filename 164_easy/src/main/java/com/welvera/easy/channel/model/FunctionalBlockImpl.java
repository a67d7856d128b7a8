/*
 * Holds a block's data points and parameters in maps keyed by id and turns them into and out of
 * nested persistence maps. fromMap fills both maps from stored entries, reusing a present data
 * point with the same id. mergePersistenceToCatalog is called on a catalog block with the
 * persisted one: it takes the persisted id, merges data points matched by catalog id while
 * dropping those of another subunit, then replaces the parameters by persisted ones matched by
 * name or address.
 */
package com.welvera.easy.channel.model;

import com.welvera.easy.channel.constants.ChannelConstants;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FunctionalBlockImpl implements FunctionalBlock {

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * getMapParameters and getParameters hand out this live map; mergeParameters swaps in a new
	 * map, so a map obtained earlier stops reflecting the block.
	 */
	private Map<Long, Parameter> parameters = new HashMap<>();

	private Map<Long, DataPoint> dataPoints = new HashMap<>();

	/**
	 * Random until setId or a merge replaces it with the persisted id; equality and hashing use it
	 * alone.
	 */
	private Long id = UUID.randomUUID().getMostSignificantBits();

	@Override
	public Collection<DataPoint> getDataPoints() {
		return dataPoints.values();
	}

	@Override
	public Collection<Parameter> getParameters() {
		return parameters.values();
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(id);
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (!(obj instanceof FunctionalBlockImpl)) {
			return false;
		}
		FunctionalBlockImpl other = (FunctionalBlockImpl) obj;
		return Objects.equals(id, other.id);
	}

	@Override
	public Parameter getParameter(Long id) {
		return parameters.get(id);
	}

	@Override
	public DataPoint getDataPoint(Long dataPointId) {
		return dataPoints.get(dataPointId);
	}

	@Override
	public DataPoint getDataPointByCatalogId(Integer catalogId) {
		// catalogId must not be null; data points without one never match, and with several
		// matches the last one iterated is returned, in HashMap order.
		DataPoint goodDp = null;
		for (DataPoint dp : dataPoints.values()) {
			if (catalogId.equals(dp.getCatalogId())) {
				goodDp = dp;
			}
		}
		return goodDp;
	}

	@Override
	public boolean containsDatapointWithGroupAddress() {
		for (DataPoint dp : dataPoints.values()) {
			if (!dp.getAddressSet().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "FunctionalBlock [id=" + id + ", dataPoints=" + dataPoints + ", parameters=" + parameters;
	}

	@Override
	public Map<Long, Parameter> getMapParameters() {
		return parameters;
	}

	@Override
	public Map<Long, DataPoint> getMapDataPoints() {
		return dataPoints;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> attributesMap = new HashMap<>();
		Map<String, Object> datapointsMap = new HashMap<>();
		for (Map.Entry<Long, DataPoint> entry : dataPoints.entrySet()) {
			DataPoint datapoint = entry.getValue();
			datapointsMap.put(datapoint.getId().toString(), datapoint.toMap());
		}
		attributesMap.put("datapoints", datapointsMap);
		Map<String, Object> parametersMap = new HashMap<>();
		for (Map.Entry<Long, Parameter> entry : parameters.entrySet()) {
			Parameter parameter = entry.getValue();
			parametersMap.put(parameter.getId().toString(), parameter.toMap());
		}
		// The key is spelled "Parameters" with a capital P; fromMap reads the same key.
		attributesMap.put("Parameters", parametersMap);
		return attributesMap;
	}

	@Override
	public void fromMap(Map<String, Object> properties) throws PersistenceException {
		// Both the "datapoints" and "Parameters" maps must be present; existing entries are not
		// cleared, so data points or parameters absent from the stored map remain.
		Map<String, Object> datapointsFromPersistenceMap = (Map<String, Object>) properties
				.get("datapoints");

		for (Map.Entry<String, Object> entryFromPersistence : datapointsFromPersistenceMap.entrySet()) {
			Long datapointId = Long.valueOf(entryFromPersistence.getKey());
			DataPoint dataPointFromFunctionalBlock = getDataPoint(datapointId);
			DataPoint dtpointFromPersistence = null;
			if (dataPointFromFunctionalBlock == null) {
				// we create a default datapoint, we will set the right name
				// when we will merge with catalog
				dtpointFromPersistence = new DataPoint("defaultName");
				dtpointFromPersistence.setId(datapointId);
			} else {
				dtpointFromPersistence = dataPointFromFunctionalBlock;
			}
			// DataPoint.fromMap overwrites the placeholder name with the stored one and reloads
			// the addresses of a reused data point.
			dtpointFromPersistence.fromMap((Map<String, Object>) entryFromPersistence.getValue());
			dataPoints.put(dtpointFromPersistence.getId(), dtpointFromPersistence);
		}

		Map<String, Object> parametersFromPersistenceMap = (Map<String, Object>) properties
				.get("Parameters");
		for (Map.Entry<String, Object> entryFromPersistence : parametersFromPersistenceMap.entrySet()) {
			// Parameters, unlike data points, are always rebuilt as new ParameterImpl objects,
			// replacing any held under the same id.
			Parameter parameterFromPersistence = new ParameterImpl(Long.valueOf(entryFromPersistence.getKey()));
			parameterFromPersistence.fromMap((Map<String, Object>) entryFromPersistence.getValue());
			parameters.put(Long.valueOf(entryFromPersistence.getKey()), parameterFromPersistence);
		}
	}

	public String getConfigurable() {
		return "FunctionalBlocks";
	}

	public String getNodeName() {
		return id.toString();
	}

	@Override
	public void mergePersistenceToCatalog(FunctionalBlock persistenceFunctionalBlock, Integer persistenceSubunit) {
		// The id is taken first, then data points are merged, then parameters.
		this.id = persistenceFunctionalBlock.getId();
		mergeDatapoints(persistenceFunctionalBlock, persistenceSubunit);
		mergeParameters(persistenceFunctionalBlock);
	}

	private void mergeParameters(FunctionalBlock persistenceFunctionalBlock) {
		Map<Long, Parameter> mergedParameters = new HashMap<>();
		// Only catalog parameters with a persisted match survive: name is tried first, then
		// address; the persisted object absorbs the catalog one via mergeCatalogInParameter and is
		// stored under its own id. A catalog parameter with no match is dropped.
		for (Map.Entry<Long, Parameter> entry : parameters.entrySet()) {
			Parameter persistenceParameter = findParameterByName(entry.getValue().getName(),
					persistenceFunctionalBlock);
			if (persistenceParameter == null) {
				persistenceParameter = findParameterByAddress(entry.getValue(),
						persistenceFunctionalBlock.getParameters());
			}
			if (persistenceParameter != null) {
				persistenceParameter.mergeCatalogInParameter(entry.getValue());
				mergedParameters.put(persistenceParameter.getId(), persistenceParameter);
			}
		}
		parameters = mergedParameters;
	}

	private Parameter findParameterByAddress(Parameter parameter, Collection<Parameter> persistenceParameters) {
		if (parameter != null && !CollectionUtils.isNullOrEmpty(persistenceParameters)) {
			for (Parameter persistenceParameter : persistenceParameters) {
				// A match needs an equal start index, bit offset and private flag; the first
				// persisted parameter that matches in iteration order is returned.
				if (Objects.equals(parameter.getStartIndex(), persistenceParameter.getStartIndex())
						&& Objects.equals(parameter.getBitOffset(), persistenceParameter.getBitOffset())
						&& Objects.equals(parameter.isPrivate(), persistenceParameter.isPrivate())) {
					return persistenceParameter;
				}
			}
		}
		return null;
	}

	private void mergeDatapoints(FunctionalBlock persistenceFunctionalBlock, Integer persistenceSubunit) {
		Collection<Long> differentSubUnitDtpIds = new ArrayList<>();
		// With no persisted data points, nothing is merged or removed. Otherwise, when the
		// persisted subunit is set and is not CHANNEL_UNDEFINED_SUBUNIT, catalog data points of
		// another subunit are marked; e.g. persisted subunit 2 with catalog subunits 1 and 2 marks
		// the subunit 1 data point and merges the other by catalog id.
		if (!CollectionUtils.isNullOrEmpty(persistenceFunctionalBlock.getDataPoints())) {
			for (Map.Entry<Long, DataPoint> catalogDatapoint : dataPoints.entrySet()) {
				if (persistenceSubunit != null && !ChannelConstants.CHANNEL_UNDEFINED_SUBUNIT.equals(persistenceSubunit)
						&& catalogDatapoint.getValue().getSubUnit() != persistenceSubunit.intValue()) {
					differentSubUnitDtpIds.add(catalogDatapoint.getKey());
					
					logger.debug("catalog channel is not merged beacaus its subunit {} is different from persistence {}", catalogDatapoint.getValue().getSubUnit(), persistenceSubunit);
				} else {
					DataPoint persistenceDataPoint = persistenceFunctionalBlock
							.getDataPointByCatalogId(catalogDatapoint.getValue().getCatalogId());
					if (persistenceDataPoint != null) {
						catalogDatapoint.getValue().mergePersistenceToCatalog(persistenceDataPoint);
					} else {
						// An unmatched catalog data point is logged and kept unchanged.
						logger.error("no datapoint of name " + catalogDatapoint.getKey()
								+ " in functional block of id " + persistenceFunctionalBlock.getId() + " in config tree");
					}
				}
			}
		}
		// Removal waits until the loop ends, since removing from dataPoints while iterating its
		// entry set would throw ConcurrentModificationException.
		for (Long differentSubUnitDtpId : differentSubUnitDtpIds) {
			dataPoints.remove(differentSubUnitDtpId);
		}
	}

	private Parameter findParameterByName(String name, FunctionalBlock persistenceFunctionalBlock) {
		// A null name matches nothing, which hands the search on to the address lookup.
		if (name != null) {
			for (Parameter param : persistenceFunctionalBlock.getParameters()) {
				if (name.equals(param.getName())) {
					return param;
				}
			}
		}
		return null;
	}

	@Override
	public void setParameters(Collection<Parameter> parameters) {
		// Replaces the content in place, keyed by each parameter's id; with duplicate ids the last
		// wins, and null leaves the map empty.
		this.parameters.clear();
		if (parameters != null) {
			for (Parameter parameter : parameters) {
				this.parameters.put(parameter.getId(), parameter);
			}
		}
	}

	@Override
	public void setDataPoints(Collection<? extends DataPoint> dataPoints) {
		this.dataPoints.clear();
		if (dataPoints != null) {
			for (DataPoint dataPoint : dataPoints) {
				this.dataPoints.put(dataPoint.getId(), dataPoint);
			}
		}
	}

	@Override
	public List<Parameter> getPrivateParameters() {
		// Builds a new list on each call, so changing it does not alter the block.
		List<Parameter> privateParameters = new ArrayList<>();
		for (Parameter parameter : parameters.values()) {
			if (parameter.isPrivate()) {
				privateParameters.add(parameter);
			}
		}
		return privateParameters;
	}
}
