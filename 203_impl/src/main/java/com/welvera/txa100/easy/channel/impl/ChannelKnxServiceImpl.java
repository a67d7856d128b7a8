/*
 * Turns channel operations into bus requests and hands them to the injected request manager.
 * Writes of labels, functions, localization addresses, parameters and group address removals are
 * queued with addRequest and return without waiting. Reads of labels, a parameter value and group
 * addresses use processRequestSynchronously, check that the returned event has the FINISHED topic,
 * then take their result from its "responseProperties" map. Depending on the method, failures are
 * logged and dropped or rethrown as ChannelException with a request, parameter, service or
 * relearning code. Private parameters also need the catalog service, which supplies the default
 * values and sizes from the product's channel definition.
 */
package com.welvera.txa100.easy.channel.impl;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.GenericChannel;
import com.welvera.easy.channel.model.LocalizationChannel;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.PrivateParameters;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.txa100.easy.channel.ChannelKnxService;
import com.welvera.txa100.request.factory.ChannelRequestFactory;
import com.welvera.txa100.request.factory.LinkRequestFactory;
import com.welvera.txa100.request.factory.LocalizationRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseExceptionCode;
import com.hg.osgi.fwk.services.topology.TopologyConstants;
import com.hg.osgi.fwk.utils.exception.EntityException;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * allow to access services which have to be provided by the projet easy to send KNX frames
 *
 */
@Component
@Service(ChannelKnxService.class)
public class ChannelKnxServiceImpl implements ChannelKnxService {

    /**
     * getClass() is used, so log entries carry the runtime class name.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Shared texts for exceptions and log lines, so the read paths report failures with the same
     * wording.
     */
    private static final String IMPOSSIBLE_TO_ADD_REQUEST_LOGMESSAGE = "Impossible to add request";
    private static final String NO_EVENT_RECEIVED = "No event received";

    /**
     * manager of requests to the bus
     */
    @Reference
    RequestManager requestManager;

    /**
     * catalog of all products
     */
    @Reference
    CatalogService catalogService;

    /**
     * Queues a label write only for FEC products; every other profile returns without doing
     * anything. A failure to queue is logged and not propagated, so the method returns normally
     * either way.
     */
    @Override
    public void updateChannelLabels(final Channel channel, final Map<String, Object> modifiedLabels, final boolean blackListProductIfFailed) {

        // only FEC device have labels
        if (ProductProfile.FEC.equals(channel.getProductProfile())) {

            // Device-level channels and a null or empty label map send nothing.
            if (!channel.isDevice() && modifiedLabels != null && !modifiedLabels.isEmpty()) {

                // push the modified labels to the remote device
                final Request createLabelWriteRequest = ChannelRequestFactory.createLabelWriteRequest(channel, modifiedLabels, blackListProductIfFailed);
                try {
                    // feed the request manager
                    requestManager.addRequest(createLabelWriteRequest);
                } catch (final RequestResponseException e) {

                    // no request triggered, so do not wait for confirmation event
                    logger.error("error while adding request to request manager", e);
                }
            }
        }
    }

    /**
     * The request combines the channel's own function parameter with the user-supplied parameters
     * and is tagged with cachedChannelId. Unlike the label path, a queuing failure is rethrown as
     * REQUEST_ERROR.
     */
    @Override
    public void setFunctionOnBus(final GenericChannel channel, final Collection<Parameter> userFunctionParameters, final Long cachedChannelId)
            throws ChannelException {

        // create the request

        final Request request = ChannelRequestFactory.createSetFunctionRequest(channel, cachedChannelId, channel.getFunctionParameter(), userFunctionParameters);

        try {

            // feed the request manager
            requestManager.addRequest(request);

        } catch (final RequestResponseException e) {

            throw new ChannelException(IMPOSSIBLE_TO_ADD_REQUEST_LOGMESSAGE, e, ChannelExceptionCode.REQUEST_ERROR);
        }
    }

    @Override
    public void writeLocalizationGroupAddresses(final LocalizationChannel localizationChannel) {

        // Create request to write localization group addresses
        final Request requestWrite = LocalizationRequestFactory.createWriteLocalizationGroupAddressesRequest(localizationChannel);
        // Any EntityException raised while queuing is logged and not propagated to the caller.
        try {
            // Send request
            requestManager.addRequest(requestWrite);
        } catch (final EntityException e) {
            logger.error("Error when preconfiguring localization group addresses", e);
            // no request triggered, so do not wait for confirmation event
        }

    }

    /**
     * Picks one of three request kinds from the parameter's flags, tested in order. MAMC comes
     * first, so a parameter that is both MAMC and private goes out as a single-parameter write. A
     * private parameter sends the whole private block, and anything else sends the channel's
     * public parameters. Only the MAMC path uses the given parameter itself.
     */
    @Override
    public void setParameter(final Channel channel, final Parameter parameter) throws ChannelException {
        logger.debug("start setting parameter");

        // A null parameter is rejected as PARAMETER_ERROR before any request is built.
        if (parameter == null) {
            throw new ChannelException("No parameter to set", ChannelExceptionCode.PARAMETER_ERROR);
        }

        try {

            if (parameter.isMamc()) { // single MAMC parameter
                setMamcParameter(channel, parameter);

            } else if (parameter.isPrivate()) { // private parameters
                setPrivateParameters(channel);

            } else { // public parameters
                setPublicParameters(channel);
            }

        } catch (final RequestResponseException e) {

            // Only the MAMC and public paths throw RequestResponseException here; the private path
            // already raises ChannelException, which passes through unchanged.
            throw new ChannelException(IMPOSSIBLE_TO_ADD_REQUEST_LOGMESSAGE, e, ChannelExceptionCode.REQUEST_ERROR);
        }
        logger.debug("end setting parameter");
    }

    private void setPublicParameters(final Channel channel) throws RequestResponseException {

        final Request requestParameter = ChannelRequestFactory.createParameterRequest(channel);
        requestManager.addRequest(requestParameter);
    }

    /**
     * Takes the default values and sizes from the product's catalog definition, then sends the
     * functional block's private parameters as one request. If no definition matches,
     * SERVICE_ERROR is thrown before anything is queued.
     */
    private void setPrivateParameters(final Channel channel) throws ChannelException {

        final ChannelOfProduct channelOfProduct = getChannelOfProduct(channel);

        if (channelOfProduct == null) {
            throw new ChannelException("channel type not found for product", ChannelExceptionCode.SERVICE_ERROR);
        }

        try {
            final PrivateParameters privateParametersCatalog = channelOfProduct.getPrivateParameters();

            final Request request = ChannelRequestFactory.createPrivateParameterRequest(channel,
                    channel.getFunctionalBlock().getPrivateParameters(), privateParametersCatalog.getDefaultValues(),
                    privateParametersCatalog.getParameterSize());

            requestManager.addRequest(request);

        } catch (final RequestResponseException e) {
            throw new ChannelException("channel type not found for product", e, ChannelExceptionCode.SERVICE_ERROR);
        }

    }

    private void setMamcParameter(final Channel channel, final Parameter parameter) throws RequestResponseException {
        final Request requestParameter = ChannelRequestFactory.createSingleParameterRequest(channel, parameter);
        requestManager.addRequest(requestParameter);
    }

    /**
     * Sends every parameter of the channel with as few requests as possible. Each MAMC parameter
     * gets its own write, while the first private and the first public parameter each trigger one
     * block write for their whole group, and later ones of that group are skipped. Example:
     * [public, MAMC, public, private] gives a public block, a MAMC write and a private block,
     * three requests.
     */
    public void setParameters(final Channel channel) {
        final List<Parameter> parameters = channel.getParameterList();
        boolean privateParametersSet = false, publicParametersSet = false;

        // The catch sits outside the loop, so the first failure stops it and the remaining
        // parameters are not sent; the error is only logged.
        try {
            for (final Parameter parameter : parameters) {
                if (parameter.isMamc()) {
                    setMamcParameter(channel, parameter);

                } else if (parameter.isPrivate() && !privateParametersSet) {
                    privateParametersSet = true;
                    setPrivateParameters(channel);

                } else if (!parameter.isPrivate() && !publicParametersSet) {
                    publicParametersSet = true;
                    setPublicParameters(channel);
                }
            }
        } catch (final RequestResponseException | ChannelException e) {
            logger.error("Impossible to update parameters of channel", e);
        }
    }

    /**
     * Queues one removal request per group address of the data point, each tagged
     * linkAction=removeGroupAddress. An empty address set queues nothing. A failure for one
     * address is logged and the loop moves on to the next.
     */
    public void removeGroupAddressOnBus(final Channel channel, final DataPoint datapoint) throws ChannelException {

        final Set<GroupAddress> removedGroupAddressSet = datapoint.getAddressSet();

        for (final GroupAddress groupAddress : removedGroupAddressSet) {
            try {
                final Request request = LinkRequestFactory.createRemoveGroupAddressRequest(channel, datapoint.getDptNumber(), datapoint.getCatalogId(),
                        groupAddress);
                request.putProperty("linkAction", "removeGroupAddress");
                requestManager.addRequest(request);
            } catch (final RequestResponseException e) {
                logger.error("error occurs when adding the request through requestManager " + datapoint.getId(), e);
                // no request triggered, so do not wait for confirmation event
            }
        }
    }

    /**
     * Non-FEC products and device-level channels are not read from the bus; their location is set
     * to the topology root instead.
     */
    public void readLabelsFromBus(final MappableChannel channel) throws ChannelException {

        // 1. call request factory
        // 2. add request to request manager
        // 3. wait for terminal response and update the channel with the read labels

        // only FEC device have labels
        if (ProductProfile.FEC.equals(channel.getProductProfile()) && !channel.isDevice()) {
            final Request request = ChannelRequestFactory.createReadLabelsRequest(channel);
            // Blocks until the request manager returns an event. Only a FINISHED topic updates the
            // channel; any other topic leaves it unchanged and raises no error.
            try {
                // communicate and wait for response
                final Event event = requestManager.processRequestSynchronously(request);

                // check the reception of the event
                if ("com/welvera/knxng/services/requestEvent/Request/FINISHED".equals(event.getTopic())) {
                    // retrieve the output parameters
                    final Map<String, Object> labels = extractLabelsFromEvent(event);

                    // update the items
                    channel.updateProperties(labels);
                }

            } catch (final RequestResponseException e) {
                // A missing response and other request failures both carry REQUEST_ERROR and
                // differ only in the message.
                if (RequestResponseExceptionCode.RESPONSE_NOT_RECEIVED.equals(e.getExceptionCode())) {
                    throw new ChannelException(NO_EVENT_RECEIVED, e, ChannelExceptionCode.REQUEST_ERROR);
                }
                throw new ChannelException("error while adding request in queue", e, ChannelExceptionCode.REQUEST_ERROR);
            }

        } else {
            // update the location to ROOT
            channel.setLocation(TopologyConstants.ROOT_ID.toString());
        }

    }

    /**
     * Reads one parameter synchronously, writes the read value into parameterToRead and returns
     * that object's value. A non-FINISHED topic, a missing response or a queuing failure all
     * become RELEARNING_AJS_ERROR.
     */
    public BigDecimal readParameterValueFromBus(final Channel channel, final Parameter parameterToRead, final BundleContext bc) throws ChannelException {

        final Request request = ChannelRequestFactory.createReadParameterRequest(channel, channel.getProductIndividualAddress(), parameterToRead);

        // Captured before the read because readParameterfromRequest overwrites the parameter's
        // value; it is used only to log how the read value differs.
        final BigDecimal defaultValue = parameterToRead.getValue();

        try {

            // communicate and wait for response
            final Event event = requestManager.processRequestSynchronously(request);

            // check the reception of the event
            if (!"com/welvera/knxng/services/requestEvent/Request/FINISHED".equals(event.getTopic())) {
                final String message = "Could not read the parameter " + parameterToRead.getName() + " from the channel " + channel.getId();
                logger.error(message);
                // Thrown inside the try, but the catch below handles only
                // RequestResponseException, so this exception leaves the method as is.
                throw new ChannelException(message, ChannelExceptionCode.RELEARNING_AJS_ERROR);
            }

            // extract the read value
            readParameterfromRequest(parameterToRead, defaultValue, event);

        } catch (final RequestResponseException e) {

            if (RequestResponseExceptionCode.RESPONSE_NOT_RECEIVED.equals(e.getExceptionCode())) {
                logger.error(NO_EVENT_RECEIVED, e);
                throw new ChannelException(NO_EVENT_RECEIVED, e, ChannelExceptionCode.RELEARNING_AJS_ERROR);
            }
            logger.error(IMPOSSIBLE_TO_ADD_REQUEST_LOGMESSAGE, e);
            throw new ChannelException(IMPOSSIBLE_TO_ADD_REQUEST_LOGMESSAGE, e, ChannelExceptionCode.RELEARNING_AJS_ERROR);
        }

        // If the event held no parameter, the value is left as it was and the value from before
        // the read is returned.
        return parameterToRead.getValue();
    }

    /**
     * Overwrites the value with whatever the response holds, null included. Example: default 10
     * and read 12 set the value to 12 and log the difference; default null and read 5 set 5 and
     * log the null-default line; equal values log nothing.
     */
    private void readParameterfromRequest(final Parameter parameterToRead, final BigDecimal defaultValue, final Event event) {
        BigDecimal readValue;// retrieve the output parameters
        final Parameter parameter = extractParameterFromEvent(event);

        if (parameter != null) {
            readValue = parameter.getValue();

            // set the read parameter in the channel
            parameterToRead.setValue(readValue);

            if (defaultValue == null && readValue != null) {
                logger.debug("Default value of {} parameter is null but readValue is {}", parameterToRead.getNameRef(), readValue.toString());
            } else if (defaultValue != null && !defaultValue.equals(readValue)) {
                logger.debug("Value of {} parameter was already set (value {}, default {}) ", parameterToRead.getNameRef(),
                        String.valueOf(parameterToRead.getValue()), defaultValue.toString());
            }
        }
    }

    /**
     * Returns the map found under "groupAddress" in the response, keyed by Integer, or null when
     * the response has no properties or no such entry. Every failure, including a non-FINISHED
     * topic, becomes RELEARNING_GROUP_ADDRESS_ERROR.
     */
    public Map<Integer, Set<GroupAddress>> readGroupAddress(final Channel channel) throws ChannelException {

        Map<Integer, Set<GroupAddress>> groupAddress = null;
        final Request request = ChannelRequestFactory.createReadGroupAddressRequest(channel);

        try {

            // communicate and wait for response
            final Event event = requestManager.processRequestSynchronously(request);

            // check the reception of the event
            if (!"com/welvera/knxng/services/requestEvent/Request/FINISHED".equals(event.getTopic())) {
                throw new ChannelException("Error during execution of read group address request", ChannelExceptionCode.RELEARNING_GROUP_ADDRESS_ERROR);
            }
            groupAddress = extractGroupAddressFromEvent(event);
        } catch (final RequestResponseException e) {
            if (RequestResponseExceptionCode.RESPONSE_NOT_RECEIVED.equals(e.getExceptionCode())) {
                logger.error(NO_EVENT_RECEIVED, e);
                throw new ChannelException(NO_EVENT_RECEIVED, ChannelExceptionCode.RELEARNING_GROUP_ADDRESS_ERROR);
            }
            logger.error(IMPOSSIBLE_TO_ADD_REQUEST_LOGMESSAGE, e);
            throw new ChannelException(IMPOSSIBLE_TO_ADD_REQUEST_LOGMESSAGE, ChannelExceptionCode.RELEARNING_GROUP_ADDRESS_ERROR);
        }
        return groupAddress;
    }

    /**
     * Extraction of the parameter from the terminal response
     */
    private synchronized Parameter extractParameterFromEvent(final Event event) {
        // Returns null unless the topic is FINISHED and the response map holds a "parameter"
        // entry; the cast throws ClassCastException if that entry is not a Parameter.
        Parameter param = null;

        // step 1 : get the response
        if ("com/welvera/knxng/services/requestEvent/Request/FINISHED".equals(event.getTopic())) {
            // get the terminal response
            @SuppressWarnings("unchecked")
            final Map<String, Object> responseProperties = (Map<String, Object>) event.getProperty("responseProperties");
            if (responseProperties != null) {
                param = (Parameter) responseProperties.get("parameter");
            }
        }
        return param;
    }

    /**
     * retrieve labels map from event
     * 
     * @param event
     * 
     * @return the labels map
     */
    private Map<String, Object> extractLabelsFromEvent(final Event event) {
        // Returns the whole response map as the labels, with nothing filtered out, so every
        // response property reaches updateProperties; the result is null if the event has no
        // responseProperties.
        @SuppressWarnings("unchecked")
        final Map<String, Object> result = (Map<String, Object>) event.getProperty("responseProperties");

        return result;
    }

    /**
     * Extraction of the group address from the terminal response
     */
    private synchronized Map<Integer, Set<GroupAddress>> extractGroupAddressFromEvent(final Event event) {
        // Does not test the topic itself; readGroupAddress checks for FINISHED before calling it.
        Map<Integer, Set<GroupAddress>> groupAddress = null;

        // step 1 : get the response
        @SuppressWarnings("unchecked")
        final Map<String, Object> responseProperties = (Map<String, Object>) event.getProperty("responseProperties");

        if (responseProperties != null) {
            groupAddress = (Map<Integer, Set<GroupAddress>>) responseProperties.get("groupAddress");
        }
        return groupAddress;
    }

    /**
     * returns the channel of product associated to the given channel
     * 
     * @param channel
     *            : the channel
     * @return the matching channel of product, or null if none matches
     */
    private ChannelOfProduct getChannelOfProduct(final Channel channel) throws ChannelException {
        // The product is looked up by the catalog reference and channel info stored in the
        // channel's context map. Its channel list is then scanned for the entry whose channel
        // reference bytes equal the bytes of the channel's catalog reference; the first match
        // wins, and null comes back if none matches.
        final ProductCatalog productCatalog = catalogService.getProduct((String) channel.getContext().get("product.catalogRef"),
                (byte[]) channel.getContext().get("product.channelInfo"));

        final List<ChannelOfProduct> channelsOfProduct = productCatalog.getChannels().getChannel();
        ChannelOfProduct channelOfProduct = null;
        for (final ChannelOfProduct channelOfProductItem : channelsOfProduct) {
            if (Arrays.equals(channelOfProductItem.getChannelref(), channel.getChannelCatalogReference().getBytes())) {
                channelOfProduct = channelOfProductItem;
                break;
            }
        }
        return channelOfProduct;
    }

    /* bindings of injected services */

    /**
     * @param requestManager
     *            the requestManager to set
     */
    protected void bindRequestManager(final RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    /**
     * Clears only when the departing instance is the one held, so a late unbind does not drop a
     * newer binding.
     */
    protected void unbindRequestManager(final RequestManager manager) {
        if (requestManager == manager) {
            requestManager = null;
        }
    }

    protected void bindCatalogService(final CatalogService catalogService) {
        this.catalogService = catalogService;
    }

    /**
     * Same guard as for the request manager, so a newer catalog service survives the unbind of an
     * older one.
     */
    protected void unbindCatalogService(final CatalogService service) {
        if (catalogService == service) {
            catalogService = null;
        }
    }

}
