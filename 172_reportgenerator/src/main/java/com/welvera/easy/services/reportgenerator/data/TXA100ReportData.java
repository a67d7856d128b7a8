/*
 * Declares the data an installation report is built from. It covers products as a list and input
 * and output channels as maps keyed by id, plus the links between channel ids. It also holds group
 * address translations, the installer, the customer's installation, the software version and the
 * coupler configuration. The shouldAppend flags and the layout strategy getters expose which pages
 * and orders apply, and the sort methods take the comparators that reorder products and channels.
 */
package com.welvera.easy.services.reportgenerator.data;

import com.welvera.easy.dao.coupler.model.CouplerConfiguration;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.knxng.services.installation.entity.Installer;
import com.hg.osgi.fwk.services.platform.SoftwareVersion;
import com.hg.osgi.fwk.services.reportgenerator.ReportData;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The data of an installation report: products, input and output channels with their links,
 * group address translations, installer and version, and the report's page and order choices.
 */
public interface TXA100ReportData extends ReportData {

	boolean shouldAppendProductPage();

	boolean shouldAppendInputChannelsPage();

	boolean shouldAppendOutputChannelsPage();

	boolean shouldAppendInputChannelsDetailsPage();

	boolean shouldAppendOutputChannelsDetailsPage();

	void setProductReportDO(List<ProductReportDO> productsReportDO);

	List<ProductReportDO> getProductReportDO();

	ProductReportDO getProductReportDOById(Long id);

	/**
	 * Channels come back as maps keyed by their Long id, while products come as a list, so
	 * products have their own by-id lookup.
	 */
	Map<Long, ChannelReportDO> getInputChannelsReportDO();

	void addOutputChannelReportDO(ChannelReportDO outputChannelReportDO);

	void addInputChannelReportDO(ChannelReportDO inputChannelReportDO);

	Map<Long, ChannelReportDO> getOutputChannelsReportDO();

	ChannelReportDO getChannelReportDOById(Long id);

	void setInstallationReportDO(InstallationReportDO installationReportDO);

	InstallationReportDO getInstallationReportDO();

	/**
	 * Takes one input channel id and the collection of output channel ids linked to it; the two
	 * lookups below return these ids as lists.
	 */
	void addLink(Long inputChannelId, Collection<Long> outputChannelsId);

	List<Long> getOutputChannelsIdByInputChannelId(Long inputChannelId);

	List<Long> getInputChannelsIdByOutputChannelId(Long outputChannelId);

	String getLanguage();

	int getProductsSize();

	String[] getAvailableLayoutStrategiesKeys();

	/**
	 * The comparator works on ProductReportDO, so a Product comparator such as
	 * RfMixteAndIAProductComparator has to be applied through getProduct().
	 */
	void sortProducts(Comparator<ProductReportDO> comparator);

	void sortInputChannels(Comparator<ChannelReportDO> comparator);

	void sortOutputChannels(Comparator<ChannelReportDO> comparator);

	ReportLayoutStrategy getInputChannelLayoutStrategy();

	ReportLayoutStrategy getOutputChannelLayoutStrategy();

	ReportLayoutStrategy getProductLayoutStrategy();

	String getInstallerName();

	String getInstallerEmail();

	String getInstallerCompany();

	String getInstallerMobilePhoneNumber();

	String getInstallerPhoneNumber();

	String getInstallerAddress1();

	String getInstallerAddress2();

	String getInstallerZipCode();

	String getInstallerCity();

	/**
	 * Takes the Installer entity whole, whereas the nine getInstaller accessors above each return
	 * a single String.
	 */
	void setInstaller(Installer installer);

	List<ChannelReportDO> getChannelReportDOById(List<Long> ids);

	boolean hasInputChannels();

	boolean hasOutputChannels();

	boolean hasProducts();

	/**
	 * A map can hold several extended addresses with the same GroupAddress value, and the lookup
	 * below returns a Collection rather than one address.
	 */
	void setTranslations(Map<ExtendedGroupAddress, GroupAddress> translations);

	Collection<GroupAddress> getAllTranslatedGroupAddresses(GroupAddress groupAddress);

	SoftwareVersion getSoftwareVersion();

	void setSoftwareVersion(SoftwareVersion softwareVersion);

	void setCouplerConfiguration(CouplerConfiguration couplerConfiguration);

	CouplerConfiguration getCouplerConfiguration();
}
