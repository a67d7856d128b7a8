package com.welvera.txa100.easy.dao;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.FunctionalBlock;
import com.welvera.easy.channel.model.LocalizationChannel;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.FunctionOfChannel;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Channels are reached through this contract; the lookups return Channel objects already linked to
 * their DataPoints, as the existing getChannels and getChannel comments state.
 */
public interface ChannelDAO {
	
	/**
	 * @param final Map<String, Object> properties - All the attributes from the {@link Channel} entity that can be used to filter the list of channels
	 * @return List<{@link Channel}> - A list according to the setup predicates.
	 * Makes the correlation between the {@link Channel} and its {@link DataPoint}s
	 */
	List<Channel> getChannels(final Map<String, Object> properties);
	
	/**
	 * @param final Long id - The Identifier of the channel
	 * @return {@link Channel} - The channel associated with the ID
	 * Makes the correlation between the {@link Channel} and its {@link DataPoint}s
	 */
	Channel getChannel(final Long id);
	
	boolean contains(Long id);
	
	/**
	 * Parameter names are kept as declared. platformId is a boxed Integer while deviceId and
	 * productCatalogId are primitive ints, so only platformId can be passed as null.
	 */
	Collection<FunctionalBlock> createFunctionnalBlock(MappableChannel channel, ChannelCatalog channelCatalog, Integer platformId, int deviceId, int productCatalogId, ChannelOfProduct channelOfProduct);
	
	void create(Channel channel);
	
	/**
	 * Takes no argument, so the whole set of entries held by this DAO is its scope, not a single
	 * channel.
	 */
	void removeFromCacheAndPersistence();
	
	/**
	 * Remove the Channel with the given Id, all its Datapoints are also removed. Links containing any of these Datapoints are also deleted
	 * Events are sent to notify the deletion of the Channel and the Links
	 * @param id - The id of the Channel to delete
	 * @param isDeleteTheCurrentInstallationFromCacheAndPersistence The current Installation can be modified in the use case If the removeChannel is called by the delivery
	 */
	void removeChannel(Long id, boolean isDeleteTheCurrentInstallationFromCacheAndPersistence) throws ChannelException;
	
	/**
	 * Remove a list of channel, all their Datapoints are also removed. Links containing any of this Datapoints are also deleted
	 * Events are sent to notify the deletion of the channels + the links
	 * 
	 * @param channelIdList - The list of the Channel to delete
	 * @param isDeleteTheCurrentInstallationFromCacheAndPersistence The current Installation can be modified in the use case if the removeChannel is called by the delivery
	 */
	void removeChannels(List<Channel> channelIdList, boolean isDeleteTheCurrentInstallationFromCacheAndPersistence) throws ChannelException;

	/**
	 * Counterpart of updateChannelInConfigurationAndSendEvent. Choose between them by whether an
	 * event must follow the update.
	 */
	void updateChannelInConfiguration(Channel channel) throws ChannelException;
	
	void updateChannelInConfigurationAndSendEvent(Channel channel) throws ChannelException;

	/**
	 * Called by delivery COB to addChannels to all cache : 
	 * 	- In memory in the cached installation
	 * 	- In memory in the ChannelCache
	 * 	- In memory in the GroupAddressCache
	 *  - In Persistence if it was not done during the persitent configuration loading
	 * @param queryTemplate
	 */
	void addChannel(Map<String, Object> queryTemplate);
	
	boolean isChannelExists(Long id);
	
	/**
	 * platformSpecificDatas is an untyped map, so its keys and value types form a contract shared
	 * with the implementation.
	 */
	Channel createChannel(ChannelOfProduct channelOfProduct, Map<String, Object> platformSpecificDatas);

	/**
	 * The platformId is added to the parameters so that the datapoints created can possibly inherit it from there
	 * To determine it, use the FunctionalBlockHelper::getGenuineFBOfCatalogChannel() or the ProductCatalog::getProductPlatformId(productCatalogId)
	 * @param channelCatalog
	 * @param deviceId
	 * @param productCatalogId
	 * @param platformId
	 */
	
	Map<Long, Parameter> createParameters(final ChannelCatalog channelCatalog, int deviceId, int productCatalogId, int platformId);

	/**
	 * Takes no argument, so it reloads the full set of channels held by this DAO.
	 */
	void loadFromPersistence();

	List<FunctionOfChannel> getFunctionsOfChannel(Channel channel);

	/**
	 * Both the channel and one of its DataPoints are passed, so the datapoint is expected to
	 * belong to that channel.
	 */
	void updateDatapointGroupAddresses(Channel channel, DataPoint datapoint) throws ChannelException;

	List<DataPoint> getTransmittersByAddress(GroupAddress gotAddress);

	Channel getChannelOfDatapoint(Long dpId);

	LocalizationChannel getLocalizationChannel(Product associatedProduct) throws ProductException;
	
	/**
	 * Gets the Channel with the given id, with the given properties
	 * @param id
	 * @param properties
	 */
	Channel getChannel(Long id, Map<String, Object> properties) throws ChannelException;
	
	/**
	 * Remove all the Channels associated with the productId, all their Datapoints are also removed. Links containing any of these Datapoints are also deleted
	 * Events are sent to notify the deletion of the Channels, of the Datapoints, the links(-> to the datapoints) and the group addresses
	 * @param productId - The Id of the Product
	 * @param modifyCurrentInstallation - The current Installation can be modified in the use case if the removeChannel is called by the delivery
	 */
	void removeChannelsByProductId(Long productId, boolean modifyCurrentInstallation);

	DataPoint getDatapointById(Long datapointId);

	
	/**
	 * One overload takes a single GroupAddress and one takes a Collection. Callers with several
	 * addresses can use the collection form instead of looping.
	 */
	List<Channel> getChannelsByAddress(GroupAddress groupAddress);

	List<Channel> getChannelsByAddress(Collection<GroupAddress> groupAddresses);

	/**
	 * Lookup by serial number, distinct from the group address lookups above.
	 */
	List<Channel> getChannelsByAddressSerialNumber(SerialNumber serialnumber);
	
	/**
	 * Updates all the Channels present in the given List into the cached installation
	 * @param channelsList - The List of Channel to update
	 */
	void updateChannels(List<Channel> channelsList) throws ChannelException;
	
	/**
	 * Creates all the Channels that can be created from the source channel Id of the given Context.
	 * @param channelContext - A Map with the context, normmaly because we received an HLI group Object with some RequestedChanges that contain
	 *	* The source channelId that must implement the createChannels function
	 * 	* The productId of the Producct to assign the new Channels to 
	 * @return A list of all the created Channels
	 */
	List<Channel> createChannelsFromContext(final Map<String,Object> channelContext);
	
	/**
	 * Takes a Channel instance rather than an id, unlike most lookups here.
	 */
	boolean isDisplayed(final Channel channel);

	Collection<GroupAddress> getGroupAddresses(Long channelId);

	/**
	 * The location is passed as a plain String. ProductDAO has an updateLocation with the same
	 * shape.
	 */
	void updateLocation(Long channelId, String newLocation);

	void initialize();
	
}
