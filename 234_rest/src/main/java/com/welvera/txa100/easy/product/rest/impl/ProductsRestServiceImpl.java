package com.welvera.txa100.easy.product.rest.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.dto.ParameterChannelDTO;
import com.welvera.easy.installation.model.FactoryResetType;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.filter.ProductFilterBuilder;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.installation.DownloadInstallationService;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.installation.download.DownloadInstallationManager;
import com.welvera.txa100.easy.installation.relearning.RelearningManager;
import com.welvera.txa100.easy.installation.replacer.ProductReplacer;
import com.welvera.txa100.easy.installation.reset.ResetManager;
import com.welvera.txa100.easy.product.ProductManagerExposed;
import com.welvera.txa100.easy.product.ProductRemoverService;
import com.welvera.txa100.easy.product.rest.ProductsRestService;
import com.welvera.txa100.easy.product.rest.dto.ProductDTO;
import com.welvera.txa100.easy.product.rest.dto.ProductsDuplicateDTO;
import com.welvera.txa100.easy.product.rest.mapper.ProductMapper;
import com.hg.osgi.fwk.jaxrsconnector.header.ETagCache;
import com.hg.osgi.fwk.services.translation.TranslationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Implementation of ProductsRestService.
 */
@Path("/v1/easy/products/")
@Component(immediate=true)
@Properties(value = {
		@Property(name = "javax.ws.rs", boolValue = true),
		@Property(name = "WebAppConfig.Category", value = "REST"),
		@Property(name = "WebAppConfig.FrontAlias", value = "/v1/easy/products/"),
		@Property(name = "WebAppConfig.Name", value = "REST locations")
})
@Service
public class ProductsRestServiceImpl implements ProductsRestService {

	/**
	 * Product manager
	 */
	@Reference
	ProductManagerExposed productManager;

	/**
	 * Reset Manager
	 */
	@Reference
	ResetManager resetManager;

	/**
	 * ChannelDAO
	 */
	@Reference
	ChannelDAO channelDao;

	/**
	 * {@code TranslationManager} instance.
	 */
	@Reference
	private TranslationManager translationManager;

	/**
	 * {@code ProductRemoverService} instance.
	 */
	@Reference
	ProductRemoverService productRemoverService;

	/**
	 * {@code relearningManager} instance.
	 */
	@Reference
	RelearningManager relearningManager;

	/**
	 * {@code downloadInstallationManager} instance.
	 */
	@Reference
	DownloadInstallationManager downloadInstallationManager;

	/**
	 * {@code downloadInstallationService} instance.
	 */
	@Reference
	private DownloadInstallationService downloadInstallationService;

	/**
	 * {@code productDAO} instance.
	 */
	@Reference
	private ProductDAO productDAO;

	/**
	 * {@code productReplacer} instance.
	 */
	@Reference
	private ProductReplacer productReplacer;

	/**
	 * Mapper between product and DTO
	 */
	private final ProductMapper productMapper = new ProductMapper();

	/**
	 * {@inheritDoc}
	 */
	@Override
	@GET
	@ETagCache
	@Produces(MediaType.APPLICATION_JSON)
	public List<ProductDTO> getProducts(@HeaderParam("language") final String language,
			@QueryParam("id") final List<Long> ids) {
		// Each requested id becomes a filter entry; with no "id" query parameter the list is
		// empty, and what the lookup returns then depends on the filter builder and the DAO.
		return getProductsDTO(language, ids);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@GET
	@ETagCache
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public ProductDTO getProducts(@HeaderParam("language") final String language,
			@PathParam("id") final Long id) {
		// The single-item lookup reuses the list path so both endpoints map and fill channel lists
		// the same way.
		final List<ProductDTO> productDTOs = getProductsDTO(language, Arrays.asList(id));
		// An unknown id yields no product, and null is returned instead of an error.
		if(productDTOs.isEmpty()) {
			return null;
		}
		// Only the first match is returned; an id filter is expected to match at most one product.
		return productDTOs.get(0);
	}

	// The order matters: products are fetched, mapped to DTOs, then each DTO is given its channel
	// lists, because the mapper does not set channels.
	private List<ProductDTO> getProductsDTO(final String language, final List<Long> ids) {
		final ProductFilterBuilder productFilterBuilder = new ProductFilterBuilder();
		final Map<String, Object> filter = productFilterBuilder.withIds(ids).build();
		final List<Product> products = productDAO.find(filter);

		final List<ProductDTO> productDTOs = productMapper.productsToProductDTOs(language, translationManager, products);

		// This runs one channel query per product, so a request for many ids costs that many DAO
		// calls.
		updateChannelsList(productDTOs);

		return productDTOs;
	}

	// Each product's channels are split in two: device channels go to the device list and all
	// others to the channel list, both as id strings.
	private void updateChannelsList(final List<ProductDTO> productDTOs) {
		List<String> channelsID;
		List<String> channelsDeviceID;
		for (final ProductDTO productDTO: productDTOs) {
			final Map<String, Object> filterChannel = new HashMap<>();
			// The DTO holds the id as a string, so it is parsed back to a Long for the channel
			// filter; a non-numeric id would throw NumberFormatException.
			filterChannel.put("product.id", Arrays.asList(Long.valueOf(productDTO.getId())));

			final List<Channel> channels = channelDao.getChannels(filterChannel);
			// Fresh lists are made for every product so no DTO shares or inherits another
			// product's channels.
			channelsID = new ArrayList<>();
			channelsDeviceID = new ArrayList<>();
			for (final Channel channel : channels) {
				if(channel.isDevice()) {
					channelsDeviceID.add(channel.getId().toString());
				} else {
					channelsID.add(channel.getId().toString());
				}
			}

			// Both lists are always set, even if empty, so a product with no channels gets two
			// empty lists rather than null.
			productDTO.setChannelsID(channelsID);
			productDTO.setChannelDeviceId(channelsDeviceID);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@PUT
	@Path("/{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void updateProduct(@PathParam("id") final Long id, final ProductDTO productDTO) throws ProductException {
		// An IllegalArgumentException from the manager is wrapped with a null code, which the
		// exception mapper turns into a 500 response.
		try {
			// The false flag is passed through unchanged; its meaning is defined by the product
			// manager.
			this.productManager.updateProductLight(id, productDTO.getEditableProperties(), false);
		} catch(final IllegalArgumentException e) {
			throw new ProductException(e.getMessage(), e, null);
		}
	}

	/**
	 * Reset all known products
	 */
	@POST
	@Path("/clean")
	public void resetAllProducts() {
		// This only starts the hard reset of known products; the request does not wait for the
		// reset to finish.
		this.resetManager.startHardResetKnownProductsProcess();
	}

	/**
	 * Reset all unknown TP products
	 */
	@POST
	@Path("/resetallunknowntpproducts")
	public void resetAllUnknownTPProducts() {
		resetManager.startHardResetUnknownTpProductsProcess();
	}

	/**
	 * Reset all unknown RF products
	 */
	@POST
	@Path("/resetallunknownrfproducts")
	public void resetAllUnknownRFProducts() {
		resetManager.startHardResetUnknownRfProductsProcess();
	}

	/**
	 * Reset coupler
	 */
	@POST
	@Path("/resetcoupler")
	public void resetCoupler() {
		resetManager.resetCoupler();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@POST
	@Path("/{id}/reset")
	public void resetProduct(@PathParam("id") final Long id) throws ProductException {
		resetManager.resetProduct(id);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@POST
	@Path("/{id}/restart")
	public void restartProduct(@PathParam("id") final Long id) throws ProductException {
		productManager.restartProduct(id);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@DELETE
	@Path("/{id}")
	public void removeProduct(@PathParam("id") final Long id) throws ProductException {
		// Removal always requests the SAFE_MODE factory reset type.
		productRemoverService.removeProduct(id, FactoryResetType.SAFE_MODE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@POST
	@Path("/relearn")
	public void relearn() {
		this.relearningManager.startRelearning();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@POST
	@Path("/duplicate")
	@Consumes(MediaType.APPLICATION_JSON)
	public void duplicate(final ProductsDuplicateDTO productsDuplicate) throws ProductException {
		// The same DTO type carries the source and target ids for both duplicate and replace.
		productManager.duplicate(productsDuplicate.getProductSourceId(),
				productsDuplicate.getProductTargetId());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@POST
	@Path("/replace")
	@Consumes(MediaType.APPLICATION_JSON)
	public void replace(final ProductsDuplicateDTO productsReplace) throws ProductException {
		productReplacer.replace(productsReplace.getProductSourceId(),
				productsReplace.getProductTargetId());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@POST
	@Path("/downloadinstallation")
	public void downloadInstallation() {
		downloadInstallationManager.startDownloadInstallationProcess();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@POST
	@Path("/{id}/downloadinstallation")
	public void downloadProduct(@PathParam("id") final Long id) {
		downloadInstallationService.downloadProduct(id);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@POST
	@Path("/{id}/duplicateparameter")
	public void duplicateParameter(@PathParam("id") final Long id,
			final ParameterChannelDTO parameterDTO) throws ProductException {
		productManager.duplicateParameterOnChannels(id, parameterDTO.getEditableProperties());
	}

    /**
     * Binding method for {@code ProductManagerExposed}.
     *
     * @param productManager the {@code ProductManagerExposed} instance.
     */
    protected void bindProductManager(final ProductManagerExposed productManager) {
        // Each bind method stores the injected service; the matching unbind clears it only if it
        // is the same instance.
        this.productManager = productManager;
    }

    /**
     * Unbinding method for {@code ProductManagerExposed}.
     *
     * @param productManager the {@code ProductManagerExposed} instance.
     */
    protected void unbindProductManager(final ProductManagerExposed productManager) {
        // This identity check keeps an unbind of an outdated instance from clearing a newer
        // binding.
        if (this.productManager == productManager) {
            this.productManager = null;
        }
    }

    /**
     * Binding method for {@code ResetManager}.
     *
     * @param resetManager the {@code ResetManager} instance.
     */
    protected void bindResetManager(final ResetManager resetManager) {
        this.resetManager = resetManager;
    }

    /**
     * Unbinding method for {@code ResetManager}.
     *
     * @param resetManager the {@code ResetManager} instance.
     */
    protected void unbindResetManager(final ResetManager resetManager) {
        if (this.resetManager == resetManager) {
            this.resetManager = null;
        }
    }

    /**
     * Binding method for {@code ChannelDAO}.
     *
     * @param channelDao the {@code ChannelDAO} instance.
     */
    protected void bindChannelDao(final ChannelDAO channelDao) {
        this.channelDao = channelDao;
    }

    /**
     * Unbinding method for {@code ChannelDAO}.
     *
     * @param channelDao the {@code ChannelDAO} instance.
     */
    protected void unbindChannelDao(final ChannelDAO channelDao) {
        if (this.channelDao == channelDao) {
            this.channelDao = null;
        }
    }

    /**
     * Binding method for {@code TranslationManager}.
     *
     * @param translationManager the {@code TranslationManager} instance.
     */
    protected void bindTranslationManager(final TranslationManager translationManager) {
        this.translationManager = translationManager;
    }

    /**
     * Unbinding method for {@code TranslationManager}.
     *
     * @param translationManager the {@code TranslationManager} instance.
     */
    protected void unbindTranslationManager(final TranslationManager translationManager) {
        if (this.translationManager == translationManager) {
            this.translationManager = null;
        }
    }

    /**
     * Binding method for {@code ProductRemoverService}.
     *
     * @param productRemoverService the {@code ProductRemoverService} instance.
     */
    protected void bindProductRemoverService(final ProductRemoverService productRemoverService) {
        this.productRemoverService = productRemoverService;
    }

    /**
     * Unbinding method for {@code ProductRemoverService}.
     *
     * @param productRemoverService the {@code ProductRemoverService} instance.
     */
    protected void unbindProductRemoverService(final ProductRemoverService productRemoverService) {
        if (this.productRemoverService == productRemoverService) {
            this.productRemoverService = null;
        }
    }

    /**
     * Binding method for {@code RelearningManager}.
     *
     * @param relearningManager the {@code RelearningManager} instance.
     */
    protected void bindRelearningManager(final RelearningManager relearningManager) {
        this.relearningManager = relearningManager;
    }

    /**
     * Unbinding method for {@code RelearningManager}.
     *
     * @param relearningManager the {@code RelearningManager} instance.
     */
    protected void unbindRelearningManager(final RelearningManager relearningManager) {
        if (this.relearningManager == relearningManager) {
            this.relearningManager = null;
        }
    }

    /**
     * Binding method for {@code DownloadInstallationManager}.
     *
     * @param downloadInstallationManager the {@code DownloadInstallationManager} instance.
     */
    protected void bindDownloadInstallationManager(final DownloadInstallationManager downloadInstallationManager) {
        this.downloadInstallationManager = downloadInstallationManager;
    }

    /**
     * Unbinding method for {@code DownloadInstallationManager}.
     *
     * @param downloadInstallationManager the {@code DownloadInstallationManager} instance.
     */
    protected void unbindDownloadInstallationManager(final DownloadInstallationManager downloadInstallationManager) {
        if (this.downloadInstallationManager == downloadInstallationManager) {
            this.downloadInstallationManager = null;
        }
    }

    /**
     * Binding method for {@code DownloadInstallationService}.
     *
     * @param downloadInstallationService the {@code DownloadInstallationService} instance.
     */
    protected void bindDownloadInstallationService(final DownloadInstallationService downloadInstallationService) {
        this.downloadInstallationService = downloadInstallationService;
    }

    /**
     * Unbinding method for {@code DownloadInstallationService}.
     *
     * @param downloadInstallationService the {@code DownloadInstallationService} instance.
     */
    protected void unbindDownloadInstallationService(final DownloadInstallationService downloadInstallationService) {
        if (this.downloadInstallationService == downloadInstallationService) {
            this.downloadInstallationService = null;
        }
    }

    /**
     * Binding method for {@code ProductDAO}.
     *
     * @param productDAO the {@code ProductDAO} instance.
     */
    protected void bindProductDAO(final ProductDAO productDAO) {
        this.productDAO = productDAO;
    }

    /**
     * Unbinding method for {@code ProductDAO}.
     *
     * @param productDAO the {@code ProductDAO} instance.
     */
    protected void unbindProductDAO(final ProductDAO productDAO) {
        if (this.productDAO == productDAO) {
            this.productDAO = null;
        }
    }

    /**
     * Binding method for {@code ProductReplacer}.
     *
     * @param productReplacer the {@code ProductReplacer} instance.
     */
    protected void bindProductReplacer(final ProductReplacer productReplacer) {
        this.productReplacer = productReplacer;
    }

    /**
     * Unbinding method for {@code ProductReplacer}.
     *
     * @param productReplacer the {@code ProductReplacer} instance.
     */
    protected void unbindProductReplacer(final ProductReplacer productReplacer) {
        if (this.productReplacer == productReplacer) {
            this.productReplacer = null;
        }
    }
}
