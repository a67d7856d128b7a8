/*
 * Contract for a persistable block of data points and parameters, each looked up by id, with
 * lookup of a data point by catalog id and a merge that applies a persisted block, given its
 * subunit, onto a catalog block.
 */
package com.welvera.easy.channel.model;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface FunctionalBlock extends MappableEntity {

	Collection<Parameter> getParameters();

	Collection<DataPoint> getDataPoints();

	long getId();
	
	DataPoint getDataPoint(Long dataPointId);

	Parameter getParameter(Long parameterId);

	void setId(long id);

	Map<Long, DataPoint> getMapDataPoints();

	Map<Long, Parameter> getMapParameters();

	void mergePersistenceToCatalog(FunctionalBlock persistenceFunctionalBlock, Integer persistenceSubunit);

	void setParameters(Collection<Parameter> parameters);

	void setDataPoints(Collection<? extends DataPoint> dataPoints);

	DataPoint getDataPointByCatalogId(Integer catalogId);

	List<Parameter> getPrivateParameters();
	
	boolean containsDatapointWithGroupAddress();

}
