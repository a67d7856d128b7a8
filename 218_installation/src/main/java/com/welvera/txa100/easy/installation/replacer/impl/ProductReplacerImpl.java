/*
 * Replaces one configured product with another by giving the old product's record the new device's
 * identity. The target product record is removed, the source device is factory reset on the bus,
 * and the source channels are hidden from export. The source Product and its channels are then
 * mutated to carry the target's serial number, individual address, version and channel context,
 * and RF addresses are rewritten. After that the updated product is persisted and downloaded,
 * export is restored, and events are posted. Most sub-step failures are only logged, so replace
 * continues after them.
 */
package com.welvera.txa100.easy.installation.replacer.impl;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.LocalizationChannel;
import com.welvera.easy.dao.coupler.exception.KnxCouplerException;
import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.installation.exception.MasterResetException;
import com.welvera.easy.installation.model.FactoryResetType;
import com.welvera.easy.link.model.GroupLink;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.knxng.services.installation.DownloadInstallationService;
import com.welvera.txa100.easy.channel.ChannelManager;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.GroupLinkDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.dao.utils.ProductChannelsCreator;
import com.welvera.txa100.easy.installation.replacer.ProductReplacer;
import com.welvera.txa100.easy.product.ProductRemoverService;
import com.welvera.txa100.easy.product.ResetProductKnxService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ProductReplacer.class)
public class ProductReplacerImpl implements ProductReplacer {

	private final Logger logger;
	@Reference
	private ResetProductKnxService resetProductKnxService;
	@Reference
	private KnxCouplerDAO knxCouplerDAO;

	@Reference
	private ProductRemoverService productRemoverService;

	@Reference
	private ChannelDAO channelDAO;
	@Reference
	private ChannelManager channelManager;

	@Reference
	ProductDAO productDAO;

	@Reference
	private GroupLinkDAO linkDao;

	@Reference
	private DownloadInstallationService downloadInstallationService;

	@Reference
	private ProductChannelsCreator productChannelsCreator;

	@Reference
	private EventAdmin eventAdmin;

	public ProductReplacerImpl() {
		logger = LoggerFactory.getLogger(getClass());
	}

	/**
	 * If either id has no product the call returns silently. Otherwise the REPLACE event is posted
	 * before any check on channels, so it is sent even when no replacement follows.
	 */
	public void replace(Long idSource, Long idTarget) throws ProductException {

		Product sourceProduct = productDAO.findById(idSource);
		Product targetProduct = productDAO.findById(idTarget);

		if (sourceProduct != null && targetProduct != null) {

			sendProductReplaceEvent(sourceProduct, targetProduct);

			List<Channel> sourceChannels = getChannels(idSource);
			List<Channel> targetChannels = getChannels(idTarget);

			// A target with no channels gets them built synchronously, so the re-read on the next
			// line sees them.
			if (targetChannels.isEmpty()) {
				productChannelsCreator.createChannelsSynchronously(targetProduct, null);
				targetChannels = getChannels(idTarget);
			}

			// Both lists must be non-empty, which guarantees that createNewChannels and
			// replaceSerialNumberInRfAddresses can read a first channel.
			if (!sourceChannels.isEmpty() && !targetChannels.isEmpty()) {

				// The target record is removed before its values are used; the later steps read
				// them from the targetProduct and targetChannels objects already loaded in memory.
				removeNewProductFromConfiguration(targetProduct);

				resetOldProductOnBus(sourceProduct);
				Collection<Long> exportedSourceChannels = removeDevicesFromDomovea(sourceChannels);

				// The returned product is the source object itself, so newProduct.getId() equals
				// idSource and the download below targets the source record with the target's
				// identity.
				Product newProduct = createNewProduct(sourceProduct, sourceChannels, targetProduct, targetChannels);

				downloadInstallationService.downloadProduct(newProduct.getId());

				// Re-export runs only after the download, using the ids recorded when export was
				// switched off.
				addDevicesToDomovea(sourceChannels, exportedSourceChannels);

				eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/UPDATED", newProduct.getParamsFromProduct(false)));
			}
		}
	}

	private void removeNewProductFromConfiguration(Product targetProduct) throws ProductException {

		// FactoryResetType.NONE removes the target only from the configuration, without resetting
		// that device.
		productRemoverService.removeProduct(targetProduct.getId(), FactoryResetType.NONE);

	}

	private void resetOldProductOnBus(Product sourceProduct) {
		try {
			// A MasterResetException is logged and the replacement continues even if the old
			// device was not reset.
			resetProductKnxService.factoryReset(sourceProduct, false);
		} catch (MasterResetException e) {
			logger.error("error while reseting product", e);
		}
	}

	/**
	 * Re-enables export only for channels whose id was collected by removeDevicesFromDomovea. For
	 * example, with channels 5, 6 and 7, of which only 6 was exportable, only 6 is updated here.
	 */
	private void addDevicesToDomovea(List<Channel> channels, Collection<Long> exportedChannels) {

		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("isExportable", true);

		for (Channel channel : channels) {

			if (exportedChannels.contains(channel.getId())) {
				try {
					channelManager.updateChannel(channel.getId(), properties);
				} catch (ChannelException e) {
					logger.error("error while exporting device to domovea", e);
				}
			}

		}
	}

	/**
	 * Records each exportable channel's id before the update attempt, so an id is kept even if
	 * switching off its export failed.
	 */
	private Collection<Long> removeDevicesFromDomovea(List<Channel> channels) {

		Collection<Long> exportedChannels = new ArrayList<Long>();
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("isExportable", false);

		for (Channel channel : channels) {
			if (channel.isExportable()) {
				exportedChannels.add(channel.getId());
				try {
					channelManager.updateChannel(channel.getId(), properties);
				} catch (ChannelException e) {
					logger.error("error while not exporting device to domovea", e);
				}
			}
		}
		return exportedChannels;
	}

	private void sendProductReplaceEvent(Product sourceProduct, Product targetProduct) {

		Map<String, Object> props = new HashMap<String, Object>();
		// Carries names and serial numbers of both products. It is posted through
		// EventAdmin.postEvent, which delivers asynchronously.
		props.put("product.name.source", sourceProduct.getDiplayedName());
		props.put("product.serialnumber.source", sourceProduct.getSerialNumber().toString());
		props.put("product.name.target", targetProduct.getDiplayedName());
		props.put("product.serialnumber.target", targetProduct.getSerialNumber().toString());

		eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/REPLACE", props));

	}

	private List<Channel> getChannels(Long productId) {
		Map<String, Object> channelsFilter = new HashMap<String, Object>();
		// Filters by product id through a single-element list under the product.id key.
		channelsFilter.put("product.id", Arrays.asList(productId));
		List<Channel> channels = channelDAO.getChannels(channelsFilter);
		return channels;
	}

	private Product createNewProduct(Product sourceProduct, List<Channel> sourceChannels, Product targetProduct, List<Channel> targetChannels) throws ProductException {

		// Must be captured before the next call, which overwrites the source product's serial
		// number with the target's. Without this, the old value for the address rewrite would be
		// lost.
		SerialNumber oldSerialNumber = sourceProduct.getSerialNumber();

		Product newProduct = createNewProduct(sourceProduct, targetProduct);
		List<Channel> newChannels = createNewChannels(sourceChannels, targetChannels);

		// Runs before persistence, so the rewritten addresses are saved together with the
		// channels.
		replaceSerialNumberInRfAddresses(newChannels, oldSerialNumber, newProduct.getSerialNumber());

		updateInConfigurationAndNotify(newProduct, newChannels);
		return newProduct;
	}

	private void updateInConfigurationAndNotify(Product newProduct, List<Channel> newChannels) {
		try {
			// Product and channel updates are attempted independently, and a failure in either is
			// only logged.
			productDAO.update(newProduct);
		} catch (DAOException e) {
			logger.error("error while cloning product in persistence", e);
		}

		try {
			channelDAO.updateChannels(newChannels);
		} catch (ChannelException e) {
			logger.error("error while cloning channel in persistence", e);
		}
	}

	private void replaceSerialNumberInRfAddresses(List<Channel> newChannels, SerialNumber replacedSerialNumber, SerialNumber newSerialNumber) {
		// Only the first channel's media type is checked, and all channels follow that branch.
		// Non-RF products skip every serial-number rewrite.
		Channel firstChannel = newChannels.get(0);

		if (firstChannel.getMediaType().equals(MediaType.RF)) {
			replaceSerialNumberInChannelsAddresses(replacedSerialNumber, newSerialNumber, newChannels);
			replaceSerialNumberInGroupLinks(replacedSerialNumber, newSerialNumber);
			replaceSerialNumberInTranslations(replacedSerialNumber, newSerialNumber);
		}
	}

	/**
	 * Every ExtendedGroupAddress carrying the old serial number is replaced in its data point by
	 * one with the same address and the new serial number. Plain GroupAddress entries are left as
	 * they are.
	 */
	private void replaceSerialNumberInChannelsAddresses(SerialNumber replacedSerialNumber, SerialNumber newSerialNumber, List<Channel> channels) {

		for (Channel channel : channels) {
			for (DataPoint dataPoint : channel.getFunctionalBlock().getDataPoints()) {
				for (GroupAddress address : dataPoint.getAddressSet()) {
					if (address instanceof ExtendedGroupAddress && ((ExtendedGroupAddress) address).getSerialNumber().equals(replacedSerialNumber)) {
						dataPoint.remove(address);
						dataPoint.add(new ExtendedGroupAddress(address.getAddress(), newSerialNumber));
					}
				}

			}
		}
	}

	private void replaceSerialNumberInTranslations(SerialNumber replacedSerialNumber, SerialNumber newSerialNumber) {

		// Without a coupler configuration there are no translations to rewrite.
		if (knxCouplerDAO.getConfiguration() == null) {
			return;
		}

		boolean isCouplerModified = false;

		Map<ExtendedGroupAddress, GroupAddress> translations = knxCouplerDAO.getConfiguration().getTranslations();
		// The loop runs over a copy because entries are removed from and added to the live map
		// during iteration.
		Map<ExtendedGroupAddress, GroupAddress> translationsCopy = new HashMap<ExtendedGroupAddress, GroupAddress>(translations);

		for (Map.Entry<ExtendedGroupAddress, GroupAddress> translation : translationsCopy.entrySet()) {

			ExtendedGroupAddress rfGroupAddress = translation.getKey();
			// For example, a key with address A and the old serial becomes a key with address A
			// and the new serial, mapped to the same TP group address.
			if (rfGroupAddress.getSerialNumber().equals(replacedSerialNumber)) {
				ExtendedGroupAddress newRfGroupAddress = new ExtendedGroupAddress(rfGroupAddress.getAddress(), newSerialNumber);
				GroupAddress tpGroupAddress = translation.getValue();
				translations.remove(rfGroupAddress);
				translations.put(newRfGroupAddress, tpGroupAddress);
				isCouplerModified = true;
			}
		}

		// The coupler is saved and downloaded only when at least one key changed. The download
		// runs even when the save threw and was logged.
		if (isCouplerModified) {
			try {
				knxCouplerDAO.saveConfiguration();
			} catch (KnxCouplerException e) {
				logger.error("impossible to remove translation", e);
			}
			downloadInstallationService.downloadCoupler();
		}

	}

	private void replaceSerialNumberInGroupLinks(SerialNumber replacedSerialNumber, SerialNumber newSerialNumber) {
		Collection<GroupLink> modifiedGroupLinks = new ArrayList<GroupLink>();

		// Every group link is scanned, and only those that replaceAddressInGroupLink reports as
		// changed are collected. The update is called even when the collection is empty.
		for (GroupLink groupLink : linkDao.findAll()) {
			if (replaceAddressInGroupLink(replacedSerialNumber, newSerialNumber, groupLink)) {
				modifiedGroupLinks.add(groupLink);
			}
		}

		try {
			linkDao.update(modifiedGroupLinks);
		} catch (DAOException e) {
			logger.error("error while updating group link in configuration", e);
		}

	}

	/**
	 * Input and output addresses are checked separately, so a link can have one side, both sides
	 * or neither rewritten. The result is true if any link in the group changed.
	 */
	private boolean replaceAddressInGroupLink(SerialNumber replacedSerialNumber, SerialNumber newSerialNumber, GroupLink groupLink) {
		boolean isGroupLinkModified = false;
		for (Link link : groupLink.getLinks()) {

			GroupAddress inputGroupAddress = link.getInputGroupAddress();
			if (inputGroupAddress instanceof ExtendedGroupAddress && ((ExtendedGroupAddress) inputGroupAddress).getSerialNumber().equals(replacedSerialNumber)) {
				link.setInputGroupAddress(new ExtendedGroupAddress(inputGroupAddress.getAddress(), newSerialNumber));
				isGroupLinkModified = true;
			}

			GroupAddress outputGroupAddress = link.getOutputGroupAddress();
			if (outputGroupAddress instanceof ExtendedGroupAddress && ((ExtendedGroupAddress) outputGroupAddress).getSerialNumber().equals(replacedSerialNumber)) {
				link.setOutputGroupAddress(new ExtendedGroupAddress(outputGroupAddress.getAddress(), newSerialNumber));
				isGroupLinkModified = true;
			}
		}
		return isGroupLinkModified;
	}

	/**
	 * Mutates and returns the source product rather than building a new object. Its id and other
	 * fields stay, and only the serial number, individual address and version come from the
	 * target.
	 */
	private Product createNewProduct(Product sourceProduct, Product targetProduct) {
		sourceProduct.setSerialNumber(targetProduct.getSerialNumber());
		sourceProduct.setIndividualAddress(targetProduct.getIndividualAddress());
		sourceProduct.setVersion(targetProduct.getVersion());

		return sourceProduct;
	}

	private List<Channel> createNewChannels(List<Channel> sourceChannels, List<Channel> targetChannels) {
		// Only the first target channel's context is used. Its product.id is overwritten with the
		// source product id, and that same map object is then given to every source channel.
		Map<String, Object> targetContext = targetChannels.iterator().next().getContext();
		targetContext.put("product.id", sourceChannels.iterator().next().getProductId());

		for (Channel sourceChannel : sourceChannels) {
			sourceChannel.setContext(targetContext);
			// For localization channels, the personal group address is set from the product's
			// individual address. At this point that address is already the target's, assigned by
			// createNewProduct.
			if (sourceChannel instanceof LocalizationChannel) {

				((LocalizationChannel) sourceChannel).setLocalizationModePersoGroupAddress(sourceChannel.getProductIndividualAddress().getAddress());
			}

		}

		return sourceChannels;
	}

	/**
	 * Each bind method stores the injected service, and its matching unbind clears the field only
	 * when the departing instance is the one held. The same pattern repeats for all ten references
	 * below.
	 */
	protected void bindResetProductKnxService(ResetProductKnxService resetProductKnxService) {
		this.resetProductKnxService = resetProductKnxService;
	}

	protected void unbindResetProductKnxService(ResetProductKnxService resetProductKnxService) {
		if (this.resetProductKnxService == resetProductKnxService) {
			this.resetProductKnxService = null;
		}
	}

	protected void bindKnxCouplerDAO(KnxCouplerDAO knxCouplerDAO) {
		this.knxCouplerDAO = knxCouplerDAO;
	}

	protected void unbindKnxCouplerDAO(KnxCouplerDAO knxCouplerDAO) {
		if (this.knxCouplerDAO == knxCouplerDAO) {
			this.knxCouplerDAO = null;
		}
	}

	protected void bindProductRemoverService(ProductRemoverService productRemoverService) {
		this.productRemoverService = productRemoverService;
	}

	protected void unbindProductRemoverService(ProductRemoverService productRemoverService) {
		if (this.productRemoverService == productRemoverService) {
			this.productRemoverService = null;
		}
	}

	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	protected void unbindChannelDAO(ChannelDAO channelDAO) {
		if (this.channelDAO == channelDAO) {
			this.channelDAO = null;
		}
	}

	protected void bindChannelManager(ChannelManager channelManager) {
		this.channelManager = channelManager;
	}

	protected void unbindChannelManager(ChannelManager channelManager) {
		if (this.channelManager == channelManager) {
			this.channelManager = null;
		}
	}

	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	protected void unbindProductDAO(ProductDAO productDAO) {
		if (this.productDAO == productDAO) {
			this.productDAO = null;
		}
	}

	protected void bindLinkDao(GroupLinkDAO linkDao) {
		this.linkDao = linkDao;
	}

	protected void unbindLinkDao(GroupLinkDAO linkDao) {
		if (this.linkDao == linkDao) {
			this.linkDao = null;
		}
	}

	protected void bindDownloadInstallationService(DownloadInstallationService downloadInstallationService) {
		this.downloadInstallationService = downloadInstallationService;
	}

	protected void unbindDownloadInstallationService(DownloadInstallationService downloadInstallationService) {
		if (this.downloadInstallationService == downloadInstallationService) {
			this.downloadInstallationService = null;
		}
	}

	protected void bindProductChannelsCreator(ProductChannelsCreator productChannelsCreator) {
		this.productChannelsCreator = productChannelsCreator;
	}

	protected void unbindProductChannelsCreator(ProductChannelsCreator productChannelsCreator) {
		if (this.productChannelsCreator == productChannelsCreator) {
			this.productChannelsCreator = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

}
