/*
 * Wraps one channel for the report generator. The channel's name and its input or output flags
 * come straight from the channel. The product names, locations, use or user function, linked flag
 * and translated parameters are filled in by setters and addParameter. The two display getters
 * pick the user function over the use.
 */
package com.welvera.easy.services.reportgenerator.data;

import com.welvera.easy.channel.model.Channel;
import com.hg.osgi.fwk.services.reportgenerator.ReportDO;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A channel as the report shows it: the channel, its product's names and reference, its
 * location, its use or user function, its translated parameters and whether it is linked.
 */
public class ChannelReportDO implements ReportDO {

	/**
	 * Final and never replaced. getName, isInput and isOutput read it directly, so they need a
	 * non-null channel.
	 */
	private final Channel channel;
	private String productDefaultName;
	private String productName;
	private String productCommercialReference;
	private String translatedLocation;
	private String completeTranslatedLocationsPath;
	private UseReportDO translatedUse;
	private FunctionReportDO translatedFunction;
	/**
	 * false until setLinked is called.
	 */
	private boolean linked;
	/**
	 * A LinkedHashMap keeps insertion order. Adding an existing name again replaces its value but
	 * keeps its first position.
	 */
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	/**
	 * @param channel the reported channel
	 */
	public ChannelReportDO(Channel channel) {
		this.channel = channel;
	}

	public Channel getChannel() {
		return channel;
	}

	public String getName() {
		return channel.getName();
	}

	public boolean isInput() {
		return channel.isInput();
	}

	public boolean isOutput() {
		return channel.isOutput();
	}

	public String getProductDefaultName() {
		return productDefaultName;
	}

	public void setProductDefaultName(String productDefaultName) {
		this.productDefaultName = productDefaultName;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductCommercialReference() {
		return productCommercialReference;
	}

	public void setProductCommercialReference(String productCommercialReference) {
		this.productCommercialReference = productCommercialReference;
	}

	public String getTranslatedLocation() {
		return translatedLocation;
	}

	public void setTranslatedLocation(String translatedLocation) {
		this.translatedLocation = translatedLocation;
	}

	public String getCompleteTranslatedLocationsPath() {
		return completeTranslatedLocationsPath;
	}

	public void setCompleteTranslatedLocationsPath(String completeTranslatedLocationsPath) {
		this.completeTranslatedLocationsPath = completeTranslatedLocationsPath;
	}

	public UseReportDO getTranslatedUse() {
		return translatedUse;
	}

	public void setTranslatedUse(UseReportDO translatedUse) {
		this.translatedUse = translatedUse;
	}

	public FunctionReportDO getTranslatedFunction() {
		return translatedFunction;
	}

	public void setTranslatedFunction(FunctionReportDO translatedFunction) {
		this.translatedFunction = translatedFunction;
	}

	/** @return the user function's name when the channel has one, else its use's name (or null) */
	public String getDisplayUseOrFunction() {
		// The function wins whenever it is set, even if its translated name is null. The use is
		// consulted only when no function is set.
		if (translatedFunction != null) {
			return translatedFunction.getTranslatedFunction();
		}
		return translatedUse == null ? null : translatedUse.getTranslatedUse();
	}

	/** @return the user function's icon when the channel has one, else its use's icon (or null) */
	public String getDisplayIcon() {
		// Uses the same order as getDisplayUseOrFunction, so the icon always comes from the same
		// object as the displayed name.
		if (translatedFunction != null) {
			return translatedFunction.getIcon();
		}
		return translatedUse == null ? null : translatedUse.getIcon();
	}

	public boolean isLinked() {
		return linked;
	}

	public void setLinked(boolean linked) {
		this.linked = linked;
	}

	/**
	 * @param name translated parameter name
	 * @param value translated value
	 */
	public void addParameter(String name, String value) {
		// A later call with the same name overwrites the earlier value.
		parameters.put(name, value);
	}

	/** @return the translated parameters, in the order they were added */
	public Map<String, String> getParametersTranslatedValues() {
		// Returns the internal map itself, not a copy, so changes made through it show in this
		// object.
		return parameters;
	}
}
