/*
 * Builds RfFilter values from four routing flags. The no-argument constructor starts every flag
 * false, the copying constructor starts from an existing filter, and each with method and
 * withFilter can only turn flags on, never off. build may be called repeatedly, each call
 * returning a new RfFilter holding the current flags.
 */
package com.welvera.txa100.knx.communication.coupler;

public class RfFilterBuilder {
	private boolean systemBroadcastAllowed;
	private boolean p2pBroadcastRouted;
	private boolean groupMulticastRoute;
	private boolean localizationMode;

	public RfFilterBuilder() {
		initValues();
	}

	/**
	 * Calls the getters of filter, so a null filter throws NullPointerException.
	 */
	public RfFilterBuilder(RfFilter filter) {
		this.systemBroadcastAllowed = filter.isSystemBroadcastAllowed();
		this.p2pBroadcastRouted = filter.isP2pBroadcastRouted();
		this.groupMulticastRoute = filter.isGroupMulticastRoute();
		this.localizationMode = filter.isLocalizationMode();
	}

	/**
	 * Fields are false by default already; this makes the starting state explicit.
	 */
	private void initValues() {
		this.systemBroadcastAllowed = false;
		this.p2pBroadcastRouted = false;
		this.groupMulticastRoute = false;
		this.localizationMode = false;
	}

	public RfFilterBuilder withSystemBroadcastAllowed() {
		this.systemBroadcastAllowed = true;
		return this;
	}

	public RfFilterBuilder withP2pBroadcastRouted() {
		this.p2pBroadcastRouted = true;
		return this;
	}

	public RfFilterBuilder withGroupMulticastRoute() {
		this.groupMulticastRoute = true;
		return this;
	}

	public RfFilterBuilder withLocalizationMode() {
		this.localizationMode = true;
		return this;
	}

	/**
	 * Merges by logical OR. For example, a builder with only p2pBroadcastRouted set, merged with a
	 * filter that has only localizationMode, ends with those two true and the other two false. A
	 * null filter throws NullPointerException.
	 */
	public RfFilterBuilder withFilter(RfFilter filter) {
		this.systemBroadcastAllowed = this.systemBroadcastAllowed || filter.isSystemBroadcastAllowed();
		this.p2pBroadcastRouted = this.p2pBroadcastRouted || filter.isP2pBroadcastRouted();
		this.groupMulticastRoute = this.groupMulticastRoute || filter.isGroupMulticastRoute();
		this.localizationMode = this.localizationMode || filter.isLocalizationMode();
		return this;
	}

	public RfFilter build() {
		return new RfFilter(systemBroadcastAllowed, p2pBroadcastRouted, groupMulticastRoute, localizationMode);
	}

}
