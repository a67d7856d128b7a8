/*
 * OSGi component, declared with Felix SCR annotations, that publishes the EasyFactory service.
 * activate builds the channels, group link and product factories once. The functional block and
 * parameter factories come from the channels factory. The catalog service comes through the
 * reference and is handed to the channels factory at activation.
 */
package com.welvera.txa100.easy.factory.impl;

import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.txa100.easy.factory.ChannelsFactory;
import com.welvera.txa100.easy.factory.EasyFactory;
import com.welvera.txa100.easy.factory.FunctionalBlockFactory;
import com.welvera.txa100.easy.factory.GroupLinkFactory;
import com.welvera.txa100.easy.factory.ParameterFactory;
import com.welvera.txa100.easy.factory.ProductFactory;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
public class EasyFactoryImpl implements EasyFactory {
	
	@Reference
	private CatalogService catalogService;

	private ChannelsFactory channelsFactory;
	
	private GroupLinkFactory groupLinkFactory;
	
	private ProductFactory productFactory;
	
	@Activate
	protected void activate() {
		// catalogService must already be bound here; as a plain @Reference it is bound before
		// activation.
		channelsFactory = new ChannelsFactoryImpl(catalogService);		
		groupLinkFactory = new GroupLinkFactoryImpl();
		productFactory = new ProductFactoryImpl();
	}

	public ChannelsFactory getChannelsFactory() {
		return channelsFactory;
	}
	
	public GroupLinkFactory getGroupLinkFactory() {
		return groupLinkFactory;
	}

	public ProductFactory getProductFactory() {
		return productFactory;
	}

	public FunctionalBlockFactory getFunctionalBlockFactory() {
		// Delegates to the channels factory, so this getter and getParameterFactory work only
		// after activate has run.
		return channelsFactory.getFunctionalBlockFactory();
	}
	
	public ParameterFactory getParameterFactory() {
		return channelsFactory.getParameterFactory();
	}

	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}
	
	protected void unbindCatalogService(CatalogService service) {
		// Clears the field only when the service being unbound is the current one, so unbinding an
		// older instance after a rebind keeps the newer one.
		if (this.catalogService == service) {
			this.catalogService = null;
        }
	}
	
}
