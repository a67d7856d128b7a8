/*
 * Collects everything a PDF configuration report needs: products, input and output channels, the
 * links between channels, installation and installer details, group-address translations, and page
 * and layout options read from the report description map. Products must be registered through
 * setProductReportDO before channels are added, because each channel is attached to its product by
 * product id. Channels must also be added before addLink, because only known channels are marked
 * as linked. Products and channels sit in insertion-ordered maps, so the sort methods can reorder
 * them in place and later reads follow the chosen layout.
 */
package com.welvera.easy.services.reportgenerator.data.impl;

import com.google.common.base.Strings;
import com.welvera.easy.dao.coupler.model.CouplerConfiguration;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.services.reportgenerator.data.ChannelReportDO;
import com.welvera.easy.services.reportgenerator.data.InstallationReportDO;
import com.welvera.easy.services.reportgenerator.data.ProductReportDO;
import com.welvera.easy.services.reportgenerator.data.ReportLayoutStrategy;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.utils.SortUtils;
import com.welvera.knxng.services.installation.entity.Address;
import com.welvera.knxng.services.installation.entity.Installer;
import com.hg.osgi.fwk.services.platform.SoftwareVersion;
import com.hg.osgi.fwk.services.reportgenerator.entity.AbstractReportDataImpl;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Container representing all the data needed to generate a user report for his
 * configuration.
 * <p>
 */
public class TXA100ReportDataImpl extends AbstractReportDataImpl implements TXA100ReportData {

	/**
	 * Description keys that hold the product, input channel and output channel ordering; the same
	 * strings are read by getLayoutStrategy.
	 */
	static final String[] AVAILABLE_LAYOUT_STRATEGIES_KEYS = { "productorder", "inputchannelorder", "outputchannelorder" };

	private static final String REPORT_EXTENSION = ".pdf";
	private static final String TMP_REPORT_EXTENSION = ".tmpreport" + REPORT_EXTENSION;

	/**
	 * Keyed by product id; must stay a LinkedHashMap because sortProducts casts to that type, and
	 * any other map type makes it throw ClassCastException.
	 */
	private Map<Long, ProductReportDO> productsReportDO;
	private Map<Long, ChannelReportDO> inputChannelsReportDO;
	private Map<Long, ChannelReportDO> outputChannelsReportDO;
	/**
	 * Holds input and output channels together so getChannelReportDOById can find a channel
	 * without knowing its direction; order is irrelevant here, so a HashMap is enough.
	 */
	private Map<Long, ChannelReportDO> allChannelsReportDO;
	private Map<ExtendedGroupAddress, GroupAddress> translations;
	/**
	 * Inverse of translations, rebuilt by reverseTranslations: each plain group address maps to
	 * every extended address that translates to it.
	 */
	private Map<GroupAddress, Collection<ExtendedGroupAddress>> reversedTranslation;
	private InstallationReportDO installationReportDO;
	private Map<Long, List<Long>> inputToOutputs;
	/**
	 * Inverse of inputToOutputs, built up one output at a time by addLink.
	 */
	private Map<Long, List<Long>> ouputToInputs;
	private String language;
	private Installer installer;
	private SoftwareVersion softwareVersion;
	private CouplerConfiguration couplerConfiguration;

	public TXA100ReportDataImpl(Map<String, String> reportDescription) {
		super(reportDescription);
		// The three ordered maps are created as LinkedHashMap so the casts in the sort methods
		// hold.
		productsReportDO = new LinkedHashMap<Long, ProductReportDO>();
		inputChannelsReportDO = new LinkedHashMap<Long, ChannelReportDO>();
		outputChannelsReportDO = new LinkedHashMap<Long, ChannelReportDO>();
		allChannelsReportDO = new HashMap<Long, ChannelReportDO>();
		translations = new HashMap<ExtendedGroupAddress, GroupAddress>();
		reversedTranslation = new HashMap<GroupAddress, Collection<ExtendedGroupAddress>>();
		inputToOutputs = new HashMap<Long, List<Long>>();
		ouputToInputs = new HashMap<Long, List<Long>>();
		this.language = reportDescription.get("language");
	}

	@Override
	public boolean shouldAppendProductPage() {
		// Boolean.valueOf yields true only for "true" in any letter case; a missing key gives
		// null, which yields false, so a page is left out unless explicitly requested.
		return Boolean.valueOf(getReportDescription().get("products"));
	}

	@Override
	public boolean shouldAppendInputChannelsPage() {
		return Boolean.valueOf(getReportDescription().get("inputchannels"));
	}

	@Override
	public boolean shouldAppendOutputChannelsPage() {
		return Boolean.valueOf(getReportDescription().get("outputchannels"));
	}

	@Override
	public boolean shouldAppendInputChannelsDetailsPage() {
		return Boolean.valueOf(getReportDescription().get("inputchannelsdetails"));
	}

	@Override
	public boolean shouldAppendOutputChannelsDetailsPage() {
		return Boolean.valueOf(getReportDescription().get("outputchannelsdetails"));
	}

	@Override
	public void setProductReportDO(List<ProductReportDO> productsReportDO) {
		// Replaces earlier products rather than merging with them; a repeated product id keeps the
		// first position and the last value.
		this.productsReportDO.clear();
		for (ProductReportDO productReportDO : productsReportDO) {
			this.productsReportDO.put(productReportDO.getProduct().getId(), productReportDO);
		}
	}

	@Override
	public List<ProductReportDO> getProductReportDO() {
		// Returns a new list in the current map order, so the caller may change the list without
		// touching the stored map.
		return new ArrayList<ProductReportDO>(productsReportDO.values());
	}

	@Override
	public ProductReportDO getProductReportDOById(Long id) {
		return productsReportDO.get(id);
	}

	private void addToAllChannelsReportDO(final ChannelReportDO channelReportDO) {
		allChannelsReportDO.put(channelReportDO.getChannel().getId(), channelReportDO);
	}

	@Override
	public Map<Long, ChannelReportDO> getInputChannelsReportDO() {
		// Returns the live map rather than a copy, so changes made by callers affect this report.
		return inputChannelsReportDO;
	}

	@Override
	public void addOutputChannelReportDO(ChannelReportDO outputChannelReportDO) {
		// Adds the translated use to the owning product, which must already be registered; an
		// unknown product id gives null here and the call throws NullPointerException.
		outputChannelsReportDO.put(outputChannelReportDO.getChannel().getId(), outputChannelReportDO);
		addToAllChannelsReportDO(outputChannelReportDO);

		// Adds the channel's translated use to the product found by the channel's product id.
		getProductReportDOById(outputChannelReportDO.getChannel().getProductId()).addTranslatedUse(
				outputChannelReportDO.getTranslatedUse());
	}

	@Override
	public void addInputChannelReportDO(ChannelReportDO inputChannelReportDO) {
		inputChannelsReportDO.put(inputChannelReportDO.getChannel().getId(), inputChannelReportDO);
		addToAllChannelsReportDO(inputChannelReportDO);

		getProductReportDOById(inputChannelReportDO.getChannel().getProductId()).addTranslatedUse(
				inputChannelReportDO.getTranslatedUse());
	}

	@Override
	public Map<Long, ChannelReportDO> getOutputChannelsReportDO() {
		return outputChannelsReportDO;
	}

	@Override
	public ChannelReportDO getChannelReportDOById(Long id) {
		return allChannelsReportDO.get(id);
	}

	@Override
	public void setInstallationReportDO(InstallationReportDO installationReportDO) {
		this.installationReportDO = installationReportDO;
	}

	@Override
	public InstallationReportDO getInstallationReportDO() {
		return installationReportDO;
	}

	@Override
	public void addLink(Long inputChannelId, Collection<Long> outputChannelsId) {
		// Any earlier output list for this input is replaced, while the reverse lists are only
		// appended to; calling twice for the same pair adds the input id twice to that output's
		// list.
		tagChannelAsLinked(inputChannelId);
		inputToOutputs.put(inputChannelId, new ArrayList<Long>(outputChannelsId));

		for (Long id : outputChannelsId) {
			tagChannelAsLinked(id);
			List<Long> inputs = ouputToInputs.get(id);
			if (inputs == null) {
				inputs = new ArrayList<Long>();
			}
			// A new list is stored on first use; later calls extend the list already held in the
			// map.
			inputs.add(inputChannelId);
			ouputToInputs.put(id, inputs);
		}
	}

	private void tagChannelAsLinked(Long channelId) {
		// The input map is searched before the output map; an id found in neither is skipped, so
		// linking channels before adding them leaves them unmarked.
		ChannelReportDO channelReportDO = inputChannelsReportDO.get(channelId);
		if (channelReportDO == null) {
			channelReportDO = outputChannelsReportDO.get(channelId);
		}
		if (channelReportDO != null) {
			channelReportDO.setLinked(true);
		}
	}

	@Override
	public List<Long> getOutputChannelsIdByInputChannelId(Long inputChannelId) {
		// Returns null, not an empty list, for an input that was never passed to addLink.
		return inputToOutputs.get(inputChannelId);
	}

	@Override
	public List<Long> getInputChannelsIdByOutputChannelId(Long outputChannelId) {
		return ouputToInputs.get(outputChannelId);
	}

	@Override
	public String getLanguage() {
		return language;
	}

	@Override
	public int getProductsSize() {
		// Counts distinct product ids, so a product id given twice in setProductReportDO counts
		// once.
		return CollectionUtils.isMapNullOrEmpty(productsReportDO) ? 0 : productsReportDO.keySet().size();
	}

	@Override
	public String[] getAvailableLayoutStrategiesKeys() {
		return AVAILABLE_LAYOUT_STRATEGIES_KEYS;
	}

	@Override
	public void sortProducts(Comparator<ProductReportDO> comparator) {
		// The cast depends on the constructor creating a LinkedHashMap; SortUtils reorders that
		// map in place.
		SortUtils.sortMap((LinkedHashMap<Long, ProductReportDO>) productsReportDO, comparator);
	}

	@Override
	public void sortInputChannels(Comparator<ChannelReportDO> comparator) {
		SortUtils.sortMap((LinkedHashMap<Long, ChannelReportDO>) inputChannelsReportDO, comparator);
	}

	@Override
	public void sortOutputChannels(Comparator<ChannelReportDO> comparator) {
		SortUtils.sortMap((LinkedHashMap<Long, ChannelReportDO>) outputChannelsReportDO, comparator);
	}

	private ReportLayoutStrategy getLayoutStrategy(String layoutStrategyKey) {
		String layoutStrategyAsString = getReportDescription().get(layoutStrategyKey);
		// A missing or empty value is replaced by NONE and written back into the description, so
		// later reads of the same key find the stored value.
		if (Strings.isNullOrEmpty(layoutStrategyAsString)) {
			layoutStrategyAsString = ReportLayoutStrategy.NONE.getValue();
			getReportDescription().put(layoutStrategyKey, layoutStrategyAsString);
		}
		return ReportLayoutStrategy.getEnum(layoutStrategyAsString);
	}

	@Override
	public ReportLayoutStrategy getInputChannelLayoutStrategy() {
		return getLayoutStrategy("inputchannelorder");
	}

	@Override
	public ReportLayoutStrategy getOutputChannelLayoutStrategy() {
		return getLayoutStrategy("outputchannelorder");
	}

	@Override
	public ReportLayoutStrategy getProductLayoutStrategy() {
		return getLayoutStrategy("productorder");
	}

	private String replaceEmptyStringIfNeeded(String inputString, String emptyStringReplacement) {
		if (Strings.isNullOrEmpty(inputString)) {
			return emptyStringReplacement;
		}
		return inputString;
	}

	public String getFileName() {
		// Always returns the fixed string ".tmpreport.pdf", with no installation name in front.
		return TMP_REPORT_EXTENSION;
	}

	@Override
	public String getInstallerName() {
		String installerName = (installer != null) ? installer.getName() : null;
		// Contact fields fall back to "--" when there is no installer or the value is null or
		// empty; the address fields below fall back to "" instead.
		return replaceEmptyStringIfNeeded(installerName, "--");
	}

	@Override
	public String getInstallerEmail() {
		String installerEmail = (installer != null) ? installer.getEmail() : null;
		return replaceEmptyStringIfNeeded(installerEmail, "--");
	}

	@Override
	public String getInstallerCompany() {
		String installerCompany = (installer != null) ? installer.getCompany() : null;
		return replaceEmptyStringIfNeeded(installerCompany, "--");
	}

	@Override
	public String getInstallerMobilePhoneNumber() {
		String installerMobilePhoneNumber = (installer != null) ? installer.getMobilePhoneNumber() : null;
		return replaceEmptyStringIfNeeded(installerMobilePhoneNumber, "--");
	}

	@Override
	public String getInstallerPhoneNumber() {
		String installerPhoneNumber = (installer != null) ? installer.getPhoneNumber() : null;
		return replaceEmptyStringIfNeeded(installerPhoneNumber, "--");
	}

	private Address getInstallerAddress() {
		// Null when no installer has been set, so each address getter checks it before reading a
		// field.
		return installer != null ? installer.getAddress() : null;
	}

	@Override
	public String getInstallerAddress1() {
		Address address = getInstallerAddress();
		return replaceEmptyStringIfNeeded(address != null ? address.getFirst() : null, "");
	}

	@Override
	public String getInstallerAddress2() {
		Address address = getInstallerAddress();
		return replaceEmptyStringIfNeeded(address != null ? address.getSecond() : null, "");
	}

	@Override
	public String getInstallerZipCode() {
		Address address = getInstallerAddress();
		return replaceEmptyStringIfNeeded(address != null ? address.getPostalCode() : null, "");
	}

	@Override
	public String getInstallerCity() {
		Address address = getInstallerAddress();
		return replaceEmptyStringIfNeeded(address != null ? address.getCity() : null, "");
	}

	@Override
	public void setInstaller(Installer installer) {
		this.installer = installer;
	}

	@Override
	public List<ChannelReportDO> getChannelReportDOById(List<Long> ids) {
		List<ChannelReportDO> channelReports = new ArrayList<ChannelReportDO>();
		// Ids that are not known are skipped, so the result can be shorter than ids; the order of
		// the remaining entries follows ids.
		for (Long id : ids) {
			if (getChannelReportDOById(id) != null) {
				channelReports.add(getChannelReportDOById(id));
			}
		}
		return channelReports;
	}

	@Override
	public boolean hasInputChannels() {
		return !CollectionUtils.isMapNullOrEmpty(inputChannelsReportDO);
	}

	@Override
	public boolean hasOutputChannels() {
		return !CollectionUtils.isMapNullOrEmpty(outputChannelsReportDO);
	}

	@Override
	public boolean hasProducts() {
		return !CollectionUtils.isMapNullOrEmpty(productsReportDO);
	}

	@Override
	public void setTranslations(Map<ExtendedGroupAddress, GroupAddress> translations) {
		// Keeps the caller's map reference; the reverse map is rebuilt only for a non-empty map,
		// and an earlier reverse map is left in place when the new one is empty.
		// getAllTranslatedGroupAddresses returns early in that case, so the old reverse map is
		// never read.
		this.translations = translations;
		if (!CollectionUtils.isMapNullOrEmpty(this.translations)) {
			reverseTranslations();
		}
	}

	private void reverseTranslations() {
		reversedTranslation.clear();

		// Example: translations {E1->G, E2->G, E3->H} produce {G:{E1,E2}, H:{E3}}; a HashSet
		// ignores an extended address that is added again.
		for (ExtendedGroupAddress extendedGroupAddress : translations.keySet()) {
			GroupAddress groupAddress = translations.get(extendedGroupAddress);
			Collection<ExtendedGroupAddress> reversedGroupAddresses = reversedTranslation.get(groupAddress);

			// An empty set already in the map is replaced by a new set rather than reused, which
			// gives the same result.
			if (CollectionUtils.isNullOrEmpty(reversedGroupAddresses)) {
				reversedGroupAddresses = new HashSet<ExtendedGroupAddress>();
			}

			reversedGroupAddresses.add(extendedGroupAddress);
			reversedTranslation.put(groupAddress, reversedGroupAddresses);
		}
	}

	@Override
	public Collection<GroupAddress> getAllTranslatedGroupAddresses(GroupAddress groupAddress) {
		// A new set is built on every call, so callers get an empty collection instead of null
		// when nothing matches.
		Collection<GroupAddress> translatedGroupAddresses = new HashSet<GroupAddress>();

		if (CollectionUtils.isMapNullOrEmpty(translations)) {
			return translatedGroupAddresses;
		}

		// An extended address has one translation, found in the forward map; a plain address can
		// have many extended addresses, found in the reverse map.
		if (groupAddress instanceof ExtendedGroupAddress) {
			GroupAddress uniqueTranslatedGroupAddress = translations.get(groupAddress);
			if (uniqueTranslatedGroupAddress != null) {
				translatedGroupAddresses.add(uniqueTranslatedGroupAddress);
			}
		} else {
			Collection<ExtendedGroupAddress> groupAddresses = reversedTranslation.get(groupAddress);
			if (!CollectionUtils.isNullOrEmpty(groupAddresses)) {
				translatedGroupAddresses.addAll(groupAddresses);
			}
		}

		return translatedGroupAddresses;
	}

	public String getDisplayName() {
		// Requires setInstallationReportDO to have been called first; otherwise
		// installationReportDO is null and this line throws NullPointerException.
		return installationReportDO.getInstallation().getName() + REPORT_EXTENSION;
	}

	@Override
	public SoftwareVersion getSoftwareVersion() {
		return softwareVersion;
	}

	@Override
	public void setSoftwareVersion(SoftwareVersion softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	@Override
	public void setCouplerConfiguration(CouplerConfiguration couplerConfiguration) {
		this.couplerConfiguration = couplerConfiguration;
	}

	@Override
	public CouplerConfiguration getCouplerConfiguration() {
		return couplerConfiguration;
	}

}
