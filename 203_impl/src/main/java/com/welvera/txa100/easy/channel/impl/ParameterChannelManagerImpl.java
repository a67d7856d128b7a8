package com.welvera.txa100.easy.channel.impl;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.channel.filter.ResourceFilterParameterChannel;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.channel.model.RestartType;
import com.welvera.easy.channel.parameters.ParameterValuesValidator;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ParameterCatalog;
import com.welvera.txa100.easy.channel.ChannelKnxService;
import com.welvera.txa100.easy.channel.ParameterChannelManager;
import com.welvera.txa100.easy.channel.ProductKnxService;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.link.AutomaticLinkService;
import com.welvera.txa100.easy.link.MamcSwitchService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service manages the channel parameter
 * 
 */
@Component
@Service(ParameterChannelManager.class)
public class ParameterChannelManagerImpl implements ParameterChannelManager {
	
	private final Logger logger = LoggerFactory.getLogger(this.getClass());	

	@Reference
	private ChannelDAO channelDAO;
	@Reference
	private ChannelKnxService channelKnxService;
	@Reference
	private MamcSwitchService mamcSwitchService;
	@Reference
	private AutomaticLinkService automaticLinkService;
	@Reference
	EventAdmin eventAdminService;
	@Reference
	ProductKnxService productKnxService;

	@Reference
	CatalogService catalogService;
	
	/**
	 * Returns the filtered parameters of one channel, or of all channels when no id is given.
	 */
	public List<Parameter> getParameters( Long channelId, Map<String, Object> filter) {
		List<Channel> channels = new ArrayList<Channel>();
		// A null id selects every channel, because a null filter is passed to the DAO.
		if (channelId == null) {
			channels.addAll(channelDAO.getChannels(null));
		} else {
			channels.add(channelDAO.getChannel(channelId));
		}

		ArrayList<Parameter> params = new ArrayList<Parameter>();
		for (final Channel channel : channels) {

			final Collection<Parameter> filteredParam = new ResourceFilterParameterChannel().filter(channel.getParameterList(), filter);
			params.addAll(filteredParam);
		}

		return new ArrayList<Parameter>(params);
	}

	/* (non-Javadoc)
	 * @see com.welvera.txa100.easy.channel.ParameterChannelManager#duplicateParameterOnChannels(java.util.List, java.util.Map)
	 */
	@Override
	public void duplicateParameterOnChannels(final List<Channel> channels, final Map<String, Object> parameterProperties) throws ChannelException{
		// A null list is a no-op. An empty list also changes nothing.
		if (channels == null) {
			return;
		}
		
		// With no "name" entry, every lookup below throws, so every channel is skipped and nothing
		// is saved.
		final String parameterName = (String) parameterProperties.get("name");
		
		for (final Channel channel : channels) {
			Parameter parameter = null;
			try {
				parameter = findParameterInChannelByName(parameterName, channel);
			} catch (ChannelException ex) {
				logger.info("Impossible to find the parameter for the channel", ex);
				continue;
			}
				
			if (parameter != null) {
				// set the Channel Id to update
				parameterProperties.put("channel.id", channel.getId());
				// The caller's map is modified. After the loop it holds the channel id and
				// parameter id of the last channel that was saved.
				parameterProperties.put("id", parameter.getId());
				saveParameter(channel, parameter, parameterProperties) ;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.welvera.txa100.easy.channel.ParameterChannelManager#updateParameter(java.lang.Long, java.util.Map)
	 */
	@Override
	public synchronized void updateParameter(final Long channelId, final Map<String, Object> properties) throws ChannelException {
		final Channel channel = channelDAO.getChannel(channelId, properties);
		// The channel id is written into the caller's map, so it is part of the
		// ChannelParameterEvent payload posted by saveParameter.
		properties.put("channel.id", channel.getId() );
		
		final Parameter parameter = getParameter(properties.get("id"), channel);
		saveParameter(channel, parameter, properties);
		
		// notify that the channel parameters were updated
		eventAdminService.postEvent(new Event("com/welvera/knxng/services/channel/ChannelEvent/UPDATED", ChannelEventUtils.getParameterUpdatedEventProperties(channel)));
	}
	
	/**
	 * Finds the parameter of the channel; the id may be given as a String or a Long.
	 */
	private Parameter getParameter(final Object parameterIdProperty, final Channel channel) throws ChannelException {
		Long parameterId = null;
		if (parameterIdProperty instanceof String) {
			// A non-numeric String throws NumberFormatException. Any type other than String or
			// Long throws ClassCastException. A missing id ends as PARAMETER_NOT_FOUND.
			parameterId = Long.valueOf((String) parameterIdProperty);
		} else {
			parameterId = (Long) parameterIdProperty;
		}
		
		return findParameterInChannel(parameterId, channel);
	}
	
	/**
	 * Applies the new value of the parameter when it is valid and differs from the current one.
	 */
	private void saveParameter(final Channel channel, Parameter parameter, final Map<String, Object> properties) throws ChannelException {
		
		// The "value" property is a label, and the catalog maps it to the stored value. A catalog
		// value that is not numeric throws NumberFormatException here.
		final BigDecimal newValue = new BigDecimal(getParameterValueFromCatalog(properties, parameter));
		final BigDecimal oldValue = parameter.getValue();
		
		final boolean isValidParameter = validateParameter(parameter.getNameRef(), newValue);
		
		// BigDecimal.equals also compares scale. For example, 1.0 and 1.00 count as different
		// here, so the update runs. A null old value always counts as a change.
		if (isValidParameter && !newValue.equals(oldValue)) {

			// When the MAMC switch handles the change, the parameter value is not set here.
			boolean mamcDone = mamcSwitchService.switchMamcChannels(channel, parameter, newValue, oldValue, false);

			// If it was not a mamc switch on parameter, let's perform a basic channelparameter update
			if (!mamcDone) {
				parameter.setValue( newValue );
				channelKnxService.setParameter(channel, parameter);
			}

			// The channel is persisted before the event is posted, so listeners read the new
			// value.
			channelDAO.updateChannelInConfiguration(channel);
			logger.debug("send Event {0}", new Object[]{"com/welvera/knxng/services/channelparameter/ChannelParameterEvent/UPDATED"});
			eventAdminService.postEvent(new Event("com/welvera/knxng/services/channelparameter/ChannelParameterEvent/UPDATED", properties ));

			automaticLinkService.createOrUpdateAutolinks(channel);
			// The channel is saved a second time so that changes made by the autolink step are
			// stored too.
			channelDAO.updateChannelInConfiguration(channel);

			final RestartType restartType = parameter.getRestartType();
			// Only NONE skips the restart. A null restart type still calls restartProduct.
			if (! RestartType.NONE.equals(restartType)) {
				productKnxService.restartProduct(channel, restartType);
			}
			
		} else {
			// This is also logged when a valid value equals the current one. In both cases nothing
			// is saved and no event is sent.
			logger.warn("The parameter is not valid");
		}
	}
	
	/**
	 * Checks the value against the enum or hex values of the catalog parameter.
	 */
	private boolean validateParameter (final String parameterNameRef, final BigDecimal value ) throws ChannelException{
		// If the catalog has no entry for the name, the value is accepted.
		boolean valid = true;
		
		final Collection<ParameterCatalog> parametersCatalog = catalogService.getParameters(Arrays.asList(parameterNameRef));
		if (!parametersCatalog.isEmpty()) {
			// Only the first catalog entry is checked. Enum values take precedence over hex
			// values.
			final ParameterCatalog parameterCatalog = parametersCatalog.iterator().next();	
			if ( !parameterCatalog.getEnumValue().isEmpty() ) {
				valid &= ParameterValuesValidator.validate(value, parameterCatalog.getEnumValue() );
			} else if ( parameterCatalog.getHexValue() != null ) {
				valid &= ParameterValuesValidator.validate(value, parameterCatalog.getHexValue() );
			} else {
				// A catalog entry with neither enum nor hex values rejects every value.
				valid &= false;
			}
		}
		
		return valid;
		
	}
	
	/**
	 * Resolves the catalog value matching the label given in the properties.
	 */
	private String getParameterValueFromCatalog(final Map<String, Object> properties, final Parameter parameter) throws ChannelException{
		
		final String label = (String) properties.get("value");
		final String value = catalogService.getParameterValue(parameter.getNameRef(), label);
	
		// An unknown label stops the save before validation, and nothing is changed.
		if (value == null)
			throw new ChannelException("Value of parameter " + label + " not found in the catalog", ChannelExceptionCode.PARAMETER_ERROR);
		
		return value; 
	}

	/**
	 * Finds a parameter of the channel by id.
	 */
	private Parameter findParameterInChannel(final Long id, final Channel channel) throws ChannelException {
		Parameter result = null;
		// A null id is reported as not found rather than matched.
		if (id != null) {
			for (final Parameter param : channel.getParameterList()) {
				if (id.equals(param.getId())) {
					result = param;
					break;
				}
			}
		}
		
		if (result != null) {
			return result;
		} else {
			logger.warn("The parameter not found");
			throw new ChannelException("The parameter is not found", ChannelExceptionCode.PARAMETER_NOT_FOUND);
		}
	}
	
	/**
	 * Finds a parameter of the channel by name.
	 */
	private Parameter findParameterInChannelByName(final String parameterName, final Channel channel) throws ChannelException {
		Parameter result = null;
		if (parameterName != null && channel != null) {
			for (final Parameter param : channel.getParameterList()) {
				if (parameterName.equals(param.getName())) {
					result = param;
					break;
				}
			}
		}
		
		// This method never returns null. Every miss, including a null name or channel, throws
		// PARAMETER_NOT_FOUND.
		if (result != null) {
			return result;
		} else {
			logger.warn("The parameter not found");
			throw new ChannelException("The parameter is not found", ChannelExceptionCode.PARAMETER_NOT_FOUND);
		}
	}

	/**
	 * Binds the {@link ChannelDAO} service.
	 * @param channelDAO
	 */
	protected void bindChannelDAO(final ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	/**
	 * Unbinds the {@link ChannelDAO} service.
	 * @param dao
	 */
	protected void unbindChannelDAO(final ChannelDAO dao) {
		// The field is cleared only if it still holds this instance, so a late unbind of a
		// replaced service does not drop the newer one.
		if (channelDAO == dao) {
			channelDAO = null;
		}
	}

	/**
	 * Binds the {@link ChannelKnxService} service.
	 * @param channelKnxService
	 */
	protected void bindChannelKnxService(final ChannelKnxService channelKnxService) {
		this.channelKnxService = channelKnxService;
	}

	/**
	 * Unbinds the {@link ChannelKnxService} service.
	 * @param service
	 */
	protected void unbindChannelKnxService(final ChannelKnxService service) {
		if (channelKnxService == service) {
			channelKnxService = null;
		}
	}

	/**
	 * Bind {@link MamcSwitchService}
	 * @param mamcSwitchService
	 */
	protected void bindMamcSwitchService(final MamcSwitchService mamcSwitchService) {
		this.mamcSwitchService = mamcSwitchService;
	}

	/**
	 * Unbind {@link MamcSwitchService}
	 * @param service
	 */
	protected void unbindMamcSwitchService(final MamcSwitchService service) {
		if (mamcSwitchService == service) {
			mamcSwitchService = null;
		}
	}

	/**
	 * Bind {@link AutomaticLinkService}
	 * @param automaticLinkService
	 */
	protected void bindAutomaticLinkService(final AutomaticLinkService automaticLinkService) {
		this.automaticLinkService = automaticLinkService;
	}

	/**
	 * Unbind {@link AutomaticLinkService}
	 * @param service
	 */
	protected void unbindAutomaticLinkService(final AutomaticLinkService service) {
		if (automaticLinkService == service) {
			automaticLinkService = null;
		}
	}

	/**
	 * Bind {@link EventAdmin} 
	 *
	 * @param eventAdminService
	 */
	protected void bindEventAdminService(final EventAdmin eventAdminService) {
		this.eventAdminService = eventAdminService;
	}

	/**
	 * Unbind {@link EventAdmin} 
	 *
	 * @param admin
	 */
	protected void unbindEventAdminService(final EventAdmin admin) {
		if (eventAdminService == admin) {
			eventAdminService = null;
		}
	}

	/**
	 * Binds the {@link ProductKnxService} service.
	 * @param productKnxService
	 */
	protected void bindProductKnxService(final ProductKnxService productKnxService) {
		this.productKnxService = productKnxService;
	}

	/**
	 * Unbinds the {@link ProductKnxService} service.
	 * @param service
	 */
	protected void unbindProductKnxService(final ProductKnxService service) {
		if (productKnxService == service) {
			productKnxService = null;
		}
	}

	/**
	 * Binds the {@link CatalogService} service.
	 * @param catalogService
	 */
	protected void bindCatalogService(final CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	/**
	 * Unbinds the {@link CatalogService} service.
	 * @param service
	 */
	protected void unbindCatalogService(final CatalogService service) {
		if (catalogService == service) {
			catalogService = null;
		}
	}
}
