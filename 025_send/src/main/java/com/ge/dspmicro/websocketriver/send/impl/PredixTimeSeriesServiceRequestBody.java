package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.machinegateway.types.PDataType;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.river.api.RiverException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines the format of Predix Time Series WebSocket service requests.
 */
public class PredixTimeSeriesServiceRequestBody {

	private long messageId;

	private List<PredixTimeSeriesServiceEntry> body;

	// Localized messages, used by PredixTimeSeriesServiceEntry for error reporting
	private static final WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();

	/**
	 * Standard getter.
	 *
	 * @return the messageId
	 */
	public long getMessageId() {
		return messageId;
	}

	/**
	 * Standard setter.
	 *
	 * @param messageId the messageId to set
	 */
	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	/**
	 * Standard getter.
	 *
	 * @return the body
	 */
	public List<PredixTimeSeriesServiceEntry> getBody() {
		return body;
	}

	/**
	 * Standard setter.
	 *
	 * @param body the body to set
	 */
	public void setBody(List<PredixTimeSeriesServiceEntry> body) {
		this.body = body;
	}

	/**
	 * Defines the format for each of the timeseries entries in the body of a Predix Time Series WebSocket service
	 * request.
	 */
	public static class PredixTimeSeriesServiceEntry {

		private String name;

		private List<Number[]> datapoints;

		private Map<String, String> attributes;

		/**
		 * Standard getter.
		 *
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * Standard setter.
		 *
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Standard getter.
		 *
		 * @return the datapoints
		 */
		public List<Number[]> getDatapoints() {
			return datapoints;
		}

		/**
		 * Standard setter.
		 *
		 * @param datapoints the datapoints to set
		 */
		public void setDatapoints(List<Number[]> datapoints) {
			this.datapoints = datapoints;
		}

		/**
		 * Standard getter.
		 *
		 * @return the attributes
		 */
		public Map<String, String> getAttributes() {
			return attributes;
		}

		/**
		 * Standard setter.
		 *
		 * @param attributes the attributes to set
		 */
		public void setAttributes(Map<String, String> attributes) {
			this.attributes = attributes;
		}

		/**
		 * Converts an instance of a {@link PDataValue} object to an instance of this class.
		 *
		 * @param pData a {@link PDataValue} object
		 * @return a converted {@link PredixTimeSeriesServiceEntry} object
		 */
		public static PredixTimeSeriesServiceEntry fromPDataValue(PDataValue pData) {

			PredixTimeSeriesServiceEntry pDataTimeSeriesEntry = new PredixTimeSeriesServiceEntry();
			List<Number[]> dataPoints = new ArrayList<Number[]>();
			Map<String, String> attributes = new HashMap<String, String>();

			// Convert to acceptable format for Predix Time Series service
			// Only int, long, short, double, and float types are supported
			PDataType type = PDataType.typeOf(pData.getEnvelope().getValue());
			Number value;
			if (type.equals(PDataType.DOUBLE) || type.equals(PDataType.FLOAT)) {
				// Send as a double
				value = Double.valueOf(pData.getValue().toString());
			} else if (type.equals(PDataType.LONG) || type.equals(PDataType.SHORT) || type.equals(PDataType.INTEGER)) {
				// Send as a long
				value = Long.valueOf(pData.getValue().toString());
			} else {
				// Unsupported for this type of WebSocket service
				throw new RiverException(_resources.getString("PredixTimeSeriesServiceRequestBody.unsupported_data",
						pData.getValue().toString()));
			}
			dataPoints.add(new Number[] { Long.valueOf(pData.getTimestamp().getTimeMilliseconds()), value });

			// Create attributes
			attributes.put("address", pData.getAddress().toString());
			attributes.put("category", pData.getCategory().toString());
			attributes.put("datatype", PDataType.typeOf(pData.getEnvelope().getValue()).toString());
			if (pData.getQuality() != null) {
				String quality = pData.getQuality().toString();
				if (quality.contains(" ")) {
					quality = quality.substring(0, quality.indexOf(" "));
				}
				attributes.put("quality", quality);
			}

			// Update time series entry
			pDataTimeSeriesEntry.setName(pData.getNodeName());
			pDataTimeSeriesEntry.setDatapoints(dataPoints);
			pDataTimeSeriesEntry.setAttributes(attributes);

			return pDataTimeSeriesEntry;
		}
	}
}
