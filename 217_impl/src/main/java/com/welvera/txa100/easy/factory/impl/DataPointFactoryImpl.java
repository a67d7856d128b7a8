/*
 * Turns catalog datapoint descriptions into DataPoint model objects, keyed by each DataPoint's id.
 * One create takes the catalog function matching an AJS and keeps the datapoints of one subunit.
 * The other takes the datapoints of a device channel's first function. Both build their objects
 * through createDatapoints. createPrivateDataPoints does the same for a product's private
 * datapoints, then shifts each DPT number down by baseOffset.
 */
package com.welvera.txa100.easy.factory.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.welvera.easy.channel.constants.ChannelConstants;
import com.welvera.easy.channel.model.ConnectionCode;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.ConnectionCodeCatalog;
import com.welvera.easy.services.catalog.DatapointOfChannel;
import com.welvera.easy.services.catalog.DeviceChannelOfProduct;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.PrivateDatapoints;
import com.welvera.easy.services.catalog.filtering.FunctionOfChannelByAJSPredicate;
import com.welvera.txa100.easy.factory.DataPointFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DataPointFactoryImpl implements DataPointFactory {

	@Override
	public Map<Long, DataPoint> create(ChannelCatalog channelCatalog, Integer ajs, Integer subunit) {
		Collection<DatapointOfChannel> datapointsOfChannel = getDatapointsOfChannel(channelCatalog, ajs, subunit);
		return createDatapoints(datapointsOfChannel);		
	}
	
	@Override
	public Map<Long, DataPoint> create(DeviceChannelOfProduct deviceChannelOfProduct) {
		Collection<DatapointOfChannel> datapointsOfChannel = getDatapointsOfDeviceChannel(deviceChannelOfProduct);
		return createDatapoints(datapointsOfChannel);		
	}

	private Map<Long, DataPoint> createDatapoints(Collection<DatapointOfChannel> datapointsOfChannel) {
		Map<Long, DataPoint> datapoints = new HashMap<Long, DataPoint>();
		if (datapointsOfChannel != null) {
			for (final DatapointOfChannel datapointOfChannel : datapointsOfChannel) {
				DataPoint dataPoint = createDatapoint(datapointOfChannel);
				// When two datapoints share an id, the later one replaces the earlier in the map.
				datapoints.put(dataPoint.getId(), dataPoint);
			}
		}
		return datapoints;
	}

	private DataPoint createDatapoint(final DatapointOfChannel datapointOfChannel) {
		DataPoint dataPoint = new DataPoint(datapointOfChannel.getName());
		dataPoint.setDptNumber(datapointOfChannel.getDPTNumber());
		dataPoint.setSubUnit(datapointOfChannel.getSubUnit());
		// Input and output come from the same flag, so at most one is true; any flag other than
		// "I" or "O" leaves both false.
		dataPoint.setInput("I".equals(datapointOfChannel.getFlag()));
		dataPoint.setOutput("O".equals(datapointOfChannel.getFlag()));
		dataPoint.setSupervisable(datapointOfChannel.isIsDomovea());
		dataPoint.setCatalogId(datapointOfChannel.getId());
		addConnectionCodes(dataPoint, datapointOfChannel);
		return dataPoint;
	}

	private Collection<DatapointOfChannel> getDatapointsOfDeviceChannel(DeviceChannelOfProduct deviceChannelOfProduct) {
		Collection<DatapointOfChannel> datapoints = null;
		// getFunctions() is used without a null check, so the device channel must have a functions
		// element. Only the first function's datapoints are used. The method returns null when
		// there is no function or no datapoints, and createDatapoints treats that as empty.
		Collection<FunctionOfChannel> functionParametersOfChannel = deviceChannelOfProduct.getFunctions().getFunction();
		if(!functionParametersOfChannel.isEmpty()) {
			FunctionOfChannel functionParameterOfChannel = functionParametersOfChannel.iterator().next();
			if (functionParameterOfChannel.getDatapoints() != null) {
				datapoints = functionParameterOfChannel.getDatapoints().getDatapoint();
			}
		}	
		return datapoints;
	}
	
	private Collection<DatapointOfChannel> getDatapointsOfChannel(ChannelCatalog channelCatalog, Integer ajs,
			Integer subunit) {
		return getDatapointsOfFunction(getFunctionOfChannel(channelCatalog, ajs), subunit);
	}

	private Collection<DatapointOfChannel> getDatapointsOfFunction(FunctionOfChannel functionParametersOfChannel,
			Integer subunit) {
		Collection<DatapointOfChannel> datapoints = new ArrayList<DatapointOfChannel>();
		if (functionParametersOfChannel != null && functionParametersOfChannel.getDatapoints() != null) {
			for (final DatapointOfChannel datapointOfChannel : functionParametersOfChannel.getDatapoints()
					.getDatapoint()) {
				// A null subunit or CHANNEL_UNDEFINED_SUBUNIT turns off the filter and keeps every
				// datapoint of the function.
				if(subunit != null && !ChannelConstants.CHANNEL_UNDEFINED_SUBUNIT.equals(subunit)) {
					if (subunit.intValue() == datapointOfChannel.getSubUnit()) {
						datapoints.add(datapointOfChannel);
					}	
				} else {
					datapoints.add(datapointOfChannel);
				}
			}
		}
		return datapoints;
	}

	private FunctionOfChannel getFunctionOfChannel(ChannelCatalog channelCatalog, Integer ajs) {
		Collection<FunctionOfChannel> functionParametersOfChannel = new ArrayList<FunctionOfChannel>();
		if (ajs != null) {
			// The raw cast fits the catalog predicate to Guava's Predicate type.
			// Collections2.filter returns a live filtered view, which addAll then copies into the
			// list.
			Predicate<FunctionOfChannel> functionParameterPredicate = (Predicate) new FunctionOfChannelByAJSPredicate(
					Arrays.asList(ajs));
			functionParametersOfChannel.addAll(Collections2.filter(channelCatalog.getFunctions().getFunction(),
					functionParameterPredicate));
		} else {
			// When ajs is null, every function is a candidate, so the first function in catalog
			// order is used.
			functionParametersOfChannel.addAll(channelCatalog.getFunctions().getFunction());
		}

		// Returns the first match in catalog order, or null when none matches;
		// getDatapointsOfFunction turns a null into an empty collection.
		if (!functionParametersOfChannel.isEmpty()) {
			return functionParametersOfChannel.iterator().next();
		}
		return null;
	}

	private void addConnectionCodes(DataPoint datapoint, DatapointOfChannel datapointOfChannel) {
		Collection<ConnectionCode> connectionCodes = new ArrayList<ConnectionCode>();
		// Each catalog code becomes a new ConnectionCode that holds only its value.
		for (final ConnectionCodeCatalog connectionCodeCatalog : datapointOfChannel.getConnectionCode()) {
			ConnectionCode connectionCode = new ConnectionCode();
			connectionCode.setCode(connectionCodeCatalog.value());
			connectionCodes.add(connectionCode);
		}
		datapoint.setConnectionCodes(connectionCodes);
	}

    @Override
    public Map<Long, DataPoint> createPrivateDataPoints(ChannelOfProduct channelOfProduct, Integer baseOffset) {
        Map<Long, DataPoint> privateDataPointMap = new HashMap<Long, DataPoint>();
        PrivateDatapoints privateDataPoints = channelOfProduct.getPrivateDatapoints();
        if (privateDataPoints != null && privateDataPoints.getDatapoint() != null) {
            Map<Long, DataPoint> privateDatapoints = createDatapoints(privateDataPoints.getDatapoint());
            for (DataPoint dataPoint : privateDatapoints.values()) {
                // Example: DPT number 1050 with baseOffset 1000 becomes 50; baseOffset is unboxed,
                // so it must not be null.
                dataPoint.setDptNumber(dataPoint.getDptNumber() - baseOffset);
            }
            // The result is always a map, and empty when the product has no private datapoints.
            privateDataPointMap.putAll(privateDatapoints);
        }
        return privateDataPointMap;
    }

}
