/*
 * OSGi component behind the DeviceMapper service that builds Domovea devices from products and
 * channels using a mapping catalog loaded from a bundle resource. activate creates one
 * ProductMapper and one ChannelMapper over that catalog, then reads the maxdevices and
 * addressvalidator settings and pushes the parsed group-address ranges to both mappers; modified
 * repeats only the last two steps. convert groups channels by their owning product and tries
 * product-level mapping first, falling back to channel-by-channel mapping when that yields no
 * device, while counting devices against the limit. The synchronized conversion methods reset the
 * mappers and the shared counter first, while the query methods work through DAO and catalog
 * lookups without that reset.
 */
package com.welvera.knxng.domovea.mapping.mapper.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.knxng.domovea.mapping.DatapointExportType;
import com.welvera.knxng.domovea.mapping.DeviceMapper;
import com.welvera.knxng.domovea.mapping.catalog.DomoveaDevice;
import com.welvera.knxng.domovea.mapping.catalog.Mapping;
import com.welvera.knxng.domovea.mapping.constants.DomoveaMapperConstants;
import com.welvera.knxng.domovea.mapping.entity.Device;
import com.welvera.knxng.domovea.mapping.exception.DomoveaMappingException;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The two properties are the defaults read by readParameters: maxdevices is the device limit, and
 * addressvalidator is a list of min;max pairs separated by colons.
 */
@Component(metatype = true)
@Service(DeviceMapper.class)
@Properties({
		@Property(label = "maxdevices", description = "The maximum number of devices an export can create.", name = "maxdevices", intValue = 500),
		@Property(label = "addressvalidator", name = "addressvalidator", description = "The regular expression used to check if a group address is a domovea group address.", value ="5120;12287:13312;16383")
})
public class DeviceMapperImpl implements DeviceMapper {

	private Logger logger = LoggerFactory.getLogger(DeviceMapperImpl.class);

	private static final String MAX_DEVICE_ERROR = "DeviceMapper: The max number of domovea devices has been reached, stop exporting channels.";

	@Reference
	private CatalogService catalogService;

	@Reference
	private KnxCouplerDAO knxCouplerDAO;

	@Reference
	private ChannelDAO channelDao;

	// Running total for the current convert call; initMappers resets it to 0, and it is compared
	// with maxDevices before each product is processed.
	private int deviceCounter = 0;
	/** The max number of devices. */
	private int maxDevices;

	/** The group address ranges, min to max. */
	private Map<Integer, Integer> groupAddressRanges = new HashMap<Integer, Integer>();
	// Both mappers are created in activate and share one catalog loader, so every method that uses
	// them depends on activation having run.
	private ProductMapper productMapper;
	private ChannelMapper channelMapper;

	@Activate
	protected void activate(BundleContext bc, Map<String, Object> conf)
	{
		// load starts the catalog parsing and returns at once; readers going through
		// getDomoveaCatalog wait up to the loader's timeout.
		DomoveaCatalogLoader domoveaCatalogLoader = new DomoveaCatalogLoader( bc.getBundle()
				.getResource( "mapping/MappingCatalog.xml" ) ).load();
		productMapper = new ProductMapper(channelDao, catalogService, knxCouplerDAO, domoveaCatalogLoader);
		channelMapper = new ChannelMapper(channelDao, catalogService, knxCouplerDAO, domoveaCatalogLoader);
		readParameters( conf);
		// Hands both mappers the same map instance that readGroupAddressRanges has just cleared
		// and refilled.
		setGroupAddressRanges(groupAddressRanges);
	}

	@Modified
	protected void modified( Map<String, Object> conf )
	{
		readParameters( conf );
		setGroupAddressRanges(groupAddressRanges);
	}

	// Keys absent from the configuration leave the previous values untouched, so a modified call
	// without maxdevices keeps the old limit. The maxdevices value must arrive as an Integer for
	// the cast to succeed.
	private void readParameters( Map<String, Object> conf )
	{
		if( conf != null )
		{
			if( conf.containsKey( "maxdevices" ) )
				maxDevices = ((Integer)conf.get( "maxdevices" )).intValue();
			if( conf.containsKey( "addressvalidator" ) )
				readGroupAddressRanges( (String)conf.get( "addressvalidator" ) );

		}
	}

	// Parses colon-separated min;max pairs into the map and replaces its previous content. The
	// default "5120;12287:13312;16383" stores 5120 mapped to 12287 and 13312 mapped to 16383. A
	// null string leaves the map empty, and pieces without exactly one semicolon are skipped. A
	// non-numeric piece is logged and skipped without stopping the others, and a repeated min
	// keeps the last max.
	private void readGroupAddressRanges( String ranges )
	{
		groupAddressRanges.clear();
		if( ranges == null )
			return;

		// getting min and max group addresses.
		String[] groupAddressRangeArray = ranges.split( ":" );
		for( String addressRange : groupAddressRangeArray )
		{
			String[] groupAddressRange = addressRange.split( ";" );
			if( groupAddressRange.length == 2 )
				try
				{
					groupAddressRanges.put(
							Integer.parseInt( groupAddressRange[0] ),
							Integer.parseInt( groupAddressRange[1] ) );
					logger.debug( "DomoveaExportManager: group address range min:{} max:{}.",
							groupAddressRange[0],
							groupAddressRange[1] );
				}
				catch( NumberFormatException e )
				{
					logger.error(
							"DomoveaExportManager: An error occured while trying to get group address ranges.",
							e );
				}
		}
	}

	// Null lists raise InvalidParameterException, and channels without a matching product are
	// dropped by sortByProduct. The limit is checked before each product, so with a limit of 500 a
	// counter at 498 lets a product adding 5 devices finish at 503, and the exception comes on the
	// next product. Products are taken in HashMap order, which is unspecified.
	public synchronized Map<Integer, List<Device>> convert( final List<Product> products, final List<Channel> channels )
			throws DomoveaMappingException
	{
		if( products == null )
		{
			logger.error( "DeviceMapper: The products list can not be null." );
			throw new InvalidParameterException( "The products parameter can not be null." );
		}

		if( channels == null )
		{
			logger.error( "DeviceMapper: The channels list can not be null." );
			throw new InvalidParameterException( "The channels parameter can not be null." );
		}
		Map<Integer, List<Device>> devicesInGroups = new HashMap<Integer, List<Device>>();
		Map<Product, List<Channel>> channelsByProduct = sortByProduct(products, channels);

		initMappers();

		for( Map.Entry<Product, List<Channel>> entry : channelsByProduct.entrySet() )
		{
			if(deviceCounter < maxDevices){
				int convertedProductCounter = productMapper.convertProduct(entry.getKey(), entry.getValue(), devicesInGroups);
				// A product that yields no device through productMapper is retried channel by
				// channel with domoveaVersion "v1".
				if ( convertedProductCounter == 0 ) {
					deviceCounter += convertChannelByChannel(entry.getKey(), entry.getValue(), devicesInGroups);
				}else {
					deviceCounter+= convertedProductCounter;
				}
			} else {
				logger.error(MAX_DEVICE_ERROR);
				throw new DomoveaMappingException(MAX_DEVICE_ERROR);
			}
		}

		return devicesInGroups;
	}

	// Runs at the start of every synchronized conversion method so that the counter and the mapper
	// state start fresh.
	private void initMappers() throws DomoveaMappingException {
		deviceCounter = 0;
		channelMapper.init();
		productMapper.init();
	}

	// Counts only the devices made for this product. The limit check compares that local count,
	// not deviceCounter, and the caller adds the returned count to the running total.
	private int convertChannelByChannel(Product product, List<Channel> channels, Map<Integer, List<Device>> devicesInGroups) throws DomoveaMappingException {
		int devicesCounter = 0;
		for (Channel channel : channels){
			if(devicesCounter < maxDevices){
				devicesCounter += channelMapper.processChannel(product, channel, devicesInGroups, "v1");
			} else {
				logger.error(MAX_DEVICE_ERROR);
				throw new DomoveaMappingException(MAX_DEVICE_ERROR);
			}
		}
		return devicesCounter;
	}

	/**
	 * Sorts the channels and the products in a common structure.
	 */
	private Map<Product, List<Channel>> sortByProduct(List<Product> products, List<Channel> channels)
	{
		// Channels whose product cannot be found are dropped, and each list keeps the input order
		// of its channels. Products are HashMap keys, so their equals and hashCode decide the
		// grouping.
		Map<Product, List<Channel>> channelsByProduct = new HashMap<Product, List<Channel>>();
		for( Channel channel : channels )
		{
			Product product = getProductByChannel( products, channel );
			if( product != null )
			{
				List<Channel> channelsList = null;
				if( (channelsList = channelsByProduct.get( product )) == null )
				{
					channelsList = new ArrayList<Channel>();
					channelsByProduct.put( product, channelsList );
				}
				channelsList.add( channel );
			}
		}
		return channelsByProduct;
	}

	private Product getProductByChannel(List<Product> products, Channel channel)
	{
		// The product.id context entry must be a Long for the cast; products are scanned linearly
		// and the first equal id wins, while a missing key or no match gives null.
		if (channel.getContext().containsKey("product.id"))
		{
			long productId = (Long) channel.getContext().get("product.id");
			for (Product prd : products)
			{
				if (prd.getId() == productId)
					return prd;
			}
		}
		return null;
	}

	/**
	 * This method must be called before model conversion.
	 */
	protected void setGroupAddressRanges(Map<Integer, Integer> groupAddressRanges)
	{
		channelMapper.setGroupAddressRanges(groupAddressRanges);
		productMapper.setGroupAddressRanges(groupAddressRanges);
	}

	@Override
	public Map<Integer, Integer> getDeviceIds(Product product)
	{
		// Builds one entry per device that productMapper reports for the product, keyed by the
		// first element of the pair from getIds; a repeated key keeps the last value. The
		// product's channels are reloaded from the DAO on every iteration.
		Map<Integer, Integer> deviceIds = new HashMap<Integer, Integer>();
		for (DomoveaDevice device : productMapper.getDevices(product)) {
			Map.Entry<Integer, Integer> domoveaIds = productMapper.getIds( product, getChannels(product), device);
			deviceIds.put( domoveaIds.getKey(), domoveaIds.getValue() );
		}
		return deviceIds;
	}

	public boolean isADevice(Product product)
	{
		
		// True when productMapper lists at least one device for the product.
		return productMapper.getDevices(product) != null && !productMapper.getDevices(product).isEmpty();
			
	}

	public boolean isADevice(Channel channel)
	{
		
		// Channel queries use domoveaVersion "v2" while the convert fallback uses "v1", so a
		// channel can match different catalog entries here than during export.
		return channelMapper.getDomoveaDevice(channel, "v2") != null;
	}

	public boolean isExported(Channel channel)
	{
		// Unlike ChannelMapper.isADevice, this also requires the channel to have a function.
		return channel != null && channel.isExportable() && channel.hasAFunction();
	}

	public int countExportedChannels(Product product)
	{
		// Counts the DAO channels filtered by the product id that pass isExported; a null product
		// gives 0.
		int exportedChannelsCount = 0;
		if (product != null)
		{
			Map<String, Object> filter = new ChannelFilterBuilder().withProductIds(Arrays.asList(product.getId())).build();
			for (Channel channel : channelDao.getChannels(filter))
			{
				if (isExported(channel))
				{
					exportedChannelsCount++;
				}
			}
		}
		return exportedChannelsCount;
	}

	private List<Channel> getChannels(Product product )
	{
		Map<String, Object> filters =new ChannelFilterBuilder().withProductIds(Arrays.asList(product.getId())).build();
		return channelDao.getChannels(filters);
	}

	@Override
	public Integer getDeviceId(Channel channel)
	{
		return channelMapper.getDeviceId(channel);
	}

	public DatapointExportType getDomoveaExportType( final Channel channel, final DataPoint dataPoint )
	{
		// A null channel or data point, or a non-supervisable data point, stays NOT_EXPORTED.
		// Every other data point is EXPORTED unless a mapping keyed by its catalog id marks it
		// GROUP_COMMANDED.
		DatapointExportType exportType = DatapointExportType.NOT_EXPORTED;

		if( channel != null && dataPoint != null && dataPoint.isSupervisable() )
		{
			exportType = DatapointExportType.EXPORTED;
			DomoveaDevice domoveaDevice = channelMapper.getDomoveaDevice(channel, "v2");
			if( domoveaDevice != null && domoveaDevice.getMappings() != null )
			{
				// Catalog ids are compared as strings, so a data point catalog id of 42 matches a
				// mapping input key of "42".
				final String catalogId = String.valueOf(dataPoint.getCatalogId());
				for( Mapping mapping : domoveaDevice.getMappings().getMapping() )
				{
					if( Objects.equals( mapping.getInputKey(), catalogId ) )
					{
						// GROUP_COMMANDED needs an output channel, an input data point, and a
						// device basic type whose GROUP_COMMANDED_DEVICE_TYPES entry lists this
						// catalog id.
						if( channel.isOutput() && dataPoint.isInput() && isGroupCommanded( domoveaDevice, catalogId ) )
						{
							exportType = DatapointExportType.GROUP_COMMANDED;
							break;
						}

					}
				}
			}
		}
		return exportType;
	}

	private boolean isGroupCommanded( final DomoveaDevice domoveaDevice, final String catalogId )
	{
		// A basic type absent from the constant map gives false; otherwise its value is cast to a
		// raw Collection for the contains check.
		return DomoveaMapperConstants.GROUP_COMMANDED_DEVICE_TYPES.containsKey( domoveaDevice.getBasicType() )
				&& ((Collection) DomoveaMapperConstants.GROUP_COMMANDED_DEVICE_TYPES.get( domoveaDevice.getBasicType() ))
						.contains( catalogId );
	}

	// Reinitializes the mappers and then builds a single channel device with domoveaVersion "v2";
	// null means no catalog match, a rejected mapping or no group address.
	public synchronized Device getChannelDevice(Product product, Channel channel) throws DomoveaMappingException {
		initMappers();
		return channelMapper.createDevice(product, channel, "v2");
	}

	// Loads all channels of the product from the DAO and lets productMapper build the devices; a
	// null product raises DomoveaMappingException instead of returning an empty collection.
	public synchronized Collection<Device> getProductDevices(Product product) throws DomoveaMappingException {
		if (product != null){
			initMappers();
			Map<String, Object> filters = new ChannelFilterBuilder().withProductIds(Arrays.asList(product.getId())).build();
			List<Channel> channels = channelDao.getChannels(filters);
			return productMapper.createDevicesFromProduct(product, channels);
		} else {
			throw new DomoveaMappingException("null product");
		}
	}

	/*
	 * ******************************************************************************************* 
	 * SERVICES
	 * *********************************************************
	 */

	public boolean isExported(Product product)
	{
		// A product counts as exported when at least one of its DAO channels passes isExported.
		return countExportedChannels(product) > 0;
	}

	@Override
	public boolean isAnExportedDevice(Channel channel)
	{
		return isADevice( channel ) && isExported( channel );
	}

	@Override
	public boolean isAnExportedDevice(Product product)
	{
		return isADevice( product ) && isExported( product );
	}

	/*
	 * ******************************************************************************************* 
	 * OSGI BIND
	 * **************************************************************
	 */

	protected void bindCatalogService(final CatalogService catalogService)
	{
		this.catalogService = catalogService;
	}

	// Each unbind clears its field only when the departing service is the one currently held, so a
	// replacement bound beforehand is kept.
	protected void unbindCatalogService(final CatalogService service)
	{
		if (this.catalogService == service)
			this.catalogService = null;
	}

	protected void bindKnxCouplerDAO(final KnxCouplerDAO knxCouplerDAO)
	{
		this.knxCouplerDAO = knxCouplerDAO;
	}

	protected void unbindKnxCouplerDAO(final KnxCouplerDAO dao)
	{
		if (this.knxCouplerDAO == dao)
			this.knxCouplerDAO = null;
	}

	protected void bindChannelDao(final ChannelDAO channelDao)
	{
		this.channelDao = channelDao;
	}

	protected void unbindChannelDao(final ChannelDAO dao)
	{
		if (this.channelDao == dao)
			this.channelDao = null;
	}

}
